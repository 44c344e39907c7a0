/*
 * Builds undecorated Swing frames and modal dialogs that draw their own dark, cyan-edged chrome: a
 * title row with logo, title text and close button, thin strips on each edge and corner for
 * resizing, and a center panel for caller content. makeFrame and makeFrameModal assemble the same
 * nested BorderLayout tree into this instance's resizePanel and install it as the window's real
 * content pane. Both also override getContentPane so that callers' add calls land in contentPanel.
 * Because the strips and panels are instance fields, the static factories create a fresh instance
 * for each window. Dragging the title row moves the window through DragWindowListener, and
 * dragging a strip resizes it through SideLabel.
 */
package ovh.leszczu8023.crystal.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public final class CrystalLiteWindow extends JPanel {

	/**
	 * Stroke width of the painted outline and of the title row's empty border; the outline is
	 * drawn at size minus this so it sits on the last pixel, e.g. a 300-pixel-wide panel gets a
	 * rectangle from x 0 to 299.
	 */
	private static final int W = 1;
	/**
	 * One resize strip per edge and corner; each build call places these same instances at the
	 * outer edges of resizePanel or beside the title row.
	 */
	private final SideLabel left = new SideLabel(Side.W);
	private final SideLabel right = new SideLabel(Side.E);
	private final SideLabel top = new SideLabel(Side.N);
	private final SideLabel bottom = new SideLabel(Side.S);
	private final SideLabel topleft = new SideLabel(Side.NW);
	private final SideLabel topright = new SideLabel(Side.NE);
	private final SideLabel bottomleft = new SideLabel(Side.SW);
	private final SideLabel bottomright = new SideLabel(Side.SE);
	/**
	 * Center of the window where caller content goes; getMainContentPane hands it out through each
	 * built window's overridden getContentPane.
	 */
	private final JPanel contentPanel = new JPanel(new BorderLayout());
	/**
	 * Real content pane of the built window; its paintComponent fills the whole area dark and
	 * draws the one-pixel cyan outline that forms the visible window edge.
	 */
	private final JPanel resizePanel = new JPanel(new BorderLayout()) {
		private final Color borderColor = new Color(0, 255, 255);

		@Override
		protected void paintComponent(Graphics g) {
			// Paints on a copy of the Graphics, so the paint change and the dispose leave the
			// caller's context as it was.
			Graphics2D g2 = (Graphics2D) g.create();
			int w = getWidth();
			int h = getHeight();
			g2.setPaint(new Color(24, 24, 24));
			g2.fillRect(0, 0, w, h);
			g2.setPaint(borderColor);
			g2.drawRect(0, 0, w - W, h - W);
			g2.dispose();
		}

	};
	/**
	 * Reassigned by every build call, so getTitleBar returns the label from the latest build on
	 * this instance.
	 */
	private JLabel titleBar;

	public CrystalLiteWindow() {
		super(new BorderLayout());
		add(new JScrollPane(new JTree()));
		setPreferredSize(new Dimension(871, 487));
	}

	/**
	 * Builds a non-modal frame and adds content through the overridden getContentPane, so the
	 * content sits in the center panel inside the custom chrome rather than replacing it.
	 */
	public static JFrame createClFromJFrame(JPanel content, String title, Dimension dim, boolean showMinimize, boolean showCLose) {
		CrystalLiteWindow lite = new CrystalLiteWindow();
		JFrame frame = lite.makeFrame(title);
		frame.getContentPane().add(content);
		return frame;
	}

	/**
	 * Builds an ownerless application-modal dialog, passing the button flags through; showing it
	 * blocks the caller until the dialog is hidden.
	 */
	public static JDialog createClModalFromJFrame(JPanel content, String title, Dimension dim, boolean showMinimize, boolean showCLose) {
		CrystalLiteWindow lite = new CrystalLiteWindow();
		JDialog frame = lite.makeFrameModal(null, title, showMinimize, showCLose);
		frame.getContentPane().add(content);
		return frame;
	}

	/**
	 * Builds a 55 by 30 dark button with a 28-pixel icon. Pressing it posts WINDOW_CLOSING to the
	 * enclosing window, so that window's close operation and listeners decide what happens, as
	 * with a native close button. If the icon read throws an IOException, the trace is printed and
	 * null is returned.
	 */
	private static JButton makeCloseButton() {
		try {
			JButton button = new JButton(new ImageIcon(ImageIO.read(CrystalLiteWindow.class.getResource("/res/close.png")).getScaledInstance(28, 28, Image.SCALE_SMOOTH)));
			button.setPreferredSize(new Dimension(55, 30));
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setContentAreaFilled(false);
			button.setFocusPainted(false);
			button.setBorder(BorderFactory.createEmptyBorder());
			button.setOpaque(true);
			button.setBackground(new Color(38, 38, 38));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JComponent b = (JComponent) e.getSource();
					Container c = b.getTopLevelAncestor();
					if (c instanceof Window) {
						Window w = (Window) c;
						w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
					}
				}

			});
			return button;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;

	}

	protected Container getMainContentPane() {
		return this.contentPanel;
	}

	public JLabel getTitleBar() {
		return titleBar;
	}

	/**
	 * Reads a class-path image and scales it smoothly to x by y pixels; on an IOException it
	 * prints the trace and returns null.
	 */
	private static Image getResource(String path, int x, int y) {
		try {
			return ImageIO.read(CrystalLiteWindow.class.getResource(path)).getScaledInstance(x, y, Image.SCALE_SMOOTH);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Lays out the top strip above the title row, the corners beside them, the side strips and
	 * bottom row around contentPanel, all inside resizePanel; the close button is added only when
	 * showCloseButton is set.
	 */
	public JDialog makeFrameModal(Window owner, String titleText,
			boolean showMinimize, boolean showCloseButton) {
		// setContentPane below installs resizePanel, while this override sends later
		// getContentPane().add calls to contentPanel instead of the outer chrome.
		JDialog frame = new JDialog(owner, titleText, Dialog.ModalityType.APPLICATION_MODAL) {
			@Override
			public Container getContentPane() {
				return getMainContentPane();
			}
		};
		// Without native decoration, the title row and strips built below supply moving, resizing
		// and closing.
		frame.setUndecorated(true);
		frame.setBackground(new Color(24, 24, 24));

		// Icons
		ArrayList<Image> icons = new ArrayList<>();
		// Several icon sizes for the platform to choose from; the 16-pixel one comes from a
		// different file than the larger three.
		icons.add(getResource("/res/logo.png", 16, 16));
		icons.add(getResource("/res/logo_material.png", 24, 24));
		icons.add(getResource("/res/logo_material.png", 32, 32));
		icons.add(getResource("/res/logo_material.png", 64, 64));
		frame.setIconImages(icons);

		JPanel title = new JPanel(new BorderLayout());
		// One listener handles both press and drag, because the drag step needs the point stored
		// at press time.
		MouseInputListener dragListener = new DragWindowListener();
		title.addMouseListener(dragListener);
		title.addMouseMotionListener(dragListener);

		title.setOpaque(false);
		title.setBorder(BorderFactory.createEmptyBorder(W, W, W, W));

		// Title
		titleBar = new JLabel(titleText, SwingConstants.LEFT);
		titleBar.setForeground(new Color(0, 224, 224));
		titleBar.setPreferredSize(new Dimension(140, 30));

		JPanel titleLabelPanel = new JPanel();
		titleLabelPanel.setLayout(new BorderLayout());
		// Alpha 0 makes this background fully transparent.
		titleLabelPanel.setBackground(new Color(24, 24, 24, 0));

		try {
			// Logo icon
			JLabel iconLabel = new JLabel(new ImageIcon(ImageIO.read(CrystalLiteWindow.class.getResource("/res/logo.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
			// The label is 32 pixels wide for a 16-pixel image, leaving space before the title
			// text.
			iconLabel.setPreferredSize(new Dimension(32, 16));
			titleLabelPanel.add(iconLabel, BorderLayout.WEST);
		} catch (IOException ex) {
			// If the logo can't be read, it is logged and the title row shows only the text.
			Logger.getLogger(CrystalLiteWindow.class.getName()).log(Level.SEVERE, null, ex);
		}
		titleLabelPanel.add(titleBar, BorderLayout.CENTER);

		title.add(titleLabelPanel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		if (showCloseButton) {
			buttonPanel.add(makeCloseButton(), BorderLayout.EAST);
		}
		title.add(buttonPanel, BorderLayout.EAST);

		// titlePanel stacks the top strip over the title row, northPanel flanks that with the two
		// top corners, and southPanel lines up the bottom corners with the bottom strip.
		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.add(top, BorderLayout.NORTH);
		titlePanel.add(title, BorderLayout.CENTER);

		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(topleft, BorderLayout.WEST);
		northPanel.add(titlePanel, BorderLayout.CENTER);
		northPanel.add(topright, BorderLayout.EAST);

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(bottomleft, BorderLayout.WEST);
		southPanel.add(bottom, BorderLayout.CENTER);
		southPanel.add(bottomright, BorderLayout.EAST);

		resizePanel.add(left, BorderLayout.WEST);
		resizePanel.add(right, BorderLayout.EAST);
		resizePanel.add(northPanel, BorderLayout.NORTH);
		resizePanel.add(southPanel, BorderLayout.SOUTH);
		resizePanel.add(contentPanel, BorderLayout.CENTER);

		// Non-opaque so the fill and outline painted by resizePanel show through.
		titlePanel.setOpaque(false);
		northPanel.setOpaque(false);
		southPanel.setOpaque(false);
		contentPanel.setOpaque(false);
		resizePanel.setOpaque(false);

		// setContentPane isn't overridden, so resizePanel becomes the real content pane while
		// getContentPane still returns contentPanel.
		frame.setContentPane(resizePanel);
		return frame;
	}

	/**
	 * Same layout as makeFrameModal but non-modal, and the close button is always added.
	 */
	public JFrame makeFrame(String titleText) {
		JFrame frame = new JFrame(titleText) {
			@Override
			public Container getContentPane() {
				return getMainContentPane();
			}
		};
		frame.setUndecorated(true);
		frame.setBackground(new Color(24, 24, 24));

		// Icons
		ArrayList<Image> icons = new ArrayList<>();
		icons.add(getResource("/res/logo.png", 16, 16));
		icons.add(getResource("/res/logo_material.png", 24, 24));
		icons.add(getResource("/res/logo_material.png", 32, 32));
		icons.add(getResource("/res/logo_material.png", 64, 64));
		frame.setIconImages(icons);

		JPanel title = new JPanel(new BorderLayout());
		MouseInputListener dragListener = new DragWindowListener();
		title.addMouseListener(dragListener);
		title.addMouseMotionListener(dragListener);

		title.setOpaque(false);
		title.setBorder(BorderFactory.createEmptyBorder(W, W, W, W));

		// Title
		titleBar = new JLabel(titleText, SwingConstants.LEFT);
		titleBar.setForeground(new Color(0, 224, 224));
		titleBar.setPreferredSize(new Dimension(140, 30));

		JPanel titleLabelPanel = new JPanel();
		titleLabelPanel.setLayout(new BorderLayout());
		titleLabelPanel.setBackground(new Color(24, 24, 24, 0));

		try {
			JLabel iconLabel = new JLabel(new ImageIcon(ImageIO.read(CrystalLiteWindow.class.getResource("/res/logo.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
			iconLabel.setPreferredSize(new Dimension(32, 16));
			titleLabelPanel.add(iconLabel, BorderLayout.WEST);
		} catch (IOException ex) {
			Logger.getLogger(CrystalLiteWindow.class.getName()).log(Level.SEVERE, null, ex);
		}
		titleLabelPanel.add(titleBar, BorderLayout.CENTER);

		title.add(titleLabelPanel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(makeCloseButton(), BorderLayout.EAST);
		title.add(buttonPanel, BorderLayout.EAST);

		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.add(top, BorderLayout.NORTH);
		titlePanel.add(title, BorderLayout.CENTER);

		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(topleft, BorderLayout.WEST);
		northPanel.add(titlePanel, BorderLayout.CENTER);
		northPanel.add(topright, BorderLayout.EAST);

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(bottomleft, BorderLayout.WEST);
		southPanel.add(bottom, BorderLayout.CENTER);
		southPanel.add(bottomright, BorderLayout.EAST);

		resizePanel.add(left, BorderLayout.WEST);
		resizePanel.add(right, BorderLayout.EAST);
		resizePanel.add(northPanel, BorderLayout.NORTH);
		resizePanel.add(southPanel, BorderLayout.SOUTH);
		resizePanel.add(contentPanel, BorderLayout.CENTER);

		titlePanel.setOpaque(false);
		northPanel.setOpaque(false);
		southPanel.setOpaque(false);
		contentPanel.setOpaque(false);
		resizePanel.setOpaque(false);

		frame.setContentPane(resizePanel);
		return frame;
	}

	/**
	 * An edge or corner of the window; its name holds the edges it moves.
	 */
	enum Side {
		/**
		 * Each side carries the AWT cursor shown while the pointer is over its strip.
		 */
		N(Cursor.N_RESIZE_CURSOR), S(Cursor.S_RESIZE_CURSOR), E(Cursor.E_RESIZE_CURSOR), W(Cursor.W_RESIZE_CURSOR),
		NE(Cursor.NE_RESIZE_CURSOR), NW(Cursor.NW_RESIZE_CURSOR), SE(Cursor.SE_RESIZE_CURSOR), SW(Cursor.SW_RESIZE_CURSOR);

		private final int cursor;

		Side(int cursor) {
			this.cursor = cursor;
		}

		/**
		 * True when this side's name contains the compass letter, e.g. NW.moves('W') and
		 * NW.moves('N') are true, NW.moves('E') is false.
		 */
		boolean moves(char edge) {
			return name().indexOf(edge) >= 0;
		}
	}

	/**
	 * A thin strip on an edge or corner that resizes the window from that side when dragged, while
	 * the opposite edges stay where they are.
	 */
	static final class SideLabel extends JLabel {
		private final Side side;
		/**
		 * Screen point and window bounds captured at press; each drag works from these originals
		 * rather than from the previous drag, so errors don't build up.
		 */
		private Point pressed;
		private Rectangle bounds;

		SideLabel(Side side) {
			this.side = side;
			setPreferredSize(new Dimension(4, 4));
			setCursor(Cursor.getPredefinedCursor(side.cursor));
			MouseInputAdapter resizer = new MouseInputAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					pressed = e.getLocationOnScreen();
					bounds = SwingUtilities.getWindowAncestor(SideLabel.this).getBounds();
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					// Example for side W: press at screen x 500 with bounds x 400, width 300;
					// dragging to x 480 gives dx -20, so x becomes 380 and width 320, keeping the
					// right edge at 700.
					int dx = e.getXOnScreen() - pressed.x;
					int dy = e.getYOnScreen() - pressed.y;
					Rectangle r = new Rectangle(bounds);
					// West and north shift the origin and shrink the size by the same amount so
					// the opposite edge stays put; no name holds both W and E or both N and S.
					if (side.moves('W')) {
						r.x += dx;
						r.width -= dx;
					} else if (side.moves('E')) {
						r.width += dx;
					}
					if (side.moves('N')) {
						r.y += dy;
						r.height -= dy;
					} else if (side.moves('S')) {
						r.height += dy;
					}
					SwingUtilities.getWindowAncestor(SideLabel.this).setBounds(r);
				}
			};
			addMouseListener(resizer);
			addMouseMotionListener(resizer);
		}
	}

	/**
	 * Moves the window with a drag of the title row.
	 */
	static final class DragWindowListener extends MouseInputAdapter {
		/**
		 * Press point in the title row's own coordinates.
		 */
		private final Point pressed = new Point();

		@Override
		public void mousePressed(MouseEvent e) {
			pressed.setLocation(e.getPoint());
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// The title row moves with the window, so event coordinates stay relative to it; e.g.
			// press at (10, 5), then a drag at (15, 8) moves the window 5 right and 3 down.
			Window window = SwingUtilities.getWindowAncestor(e.getComponent());
			Point at = window.getLocation();
			window.setLocation(at.x + e.getX() - pressed.x, at.y + e.getY() - pressed.y);
		}
	}
}

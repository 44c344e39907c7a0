/*
 * Fixed 487 by 141 black panel showing a centered white status label above a teal progress bar
 * with its progress text; callers update both through the public jLabel1 and progBar fields.
 */
package ovh.leszczu8023.crystal.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class ProgressPanel extends JPanel {
	public JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JPanel jPanel1;
	public JProgressBar progBar;

	public ProgressPanel() {
		initComponents();
	}

	private void initComponents() {

		jPanel1 = new JPanel();
		jLabel4 = new JLabel();
		jLabel2 = new JLabel();
		jLabel1 = new JLabel();
		jLabel3 = new JLabel();
		progBar = new JProgressBar();

		setBackground(new Color(0, 0, 0));
		setMaximumSize(new Dimension(487, 141));
		setMinimumSize(new Dimension(487, 141));
		setPreferredSize(new Dimension(487, 141));
		setLayout(new GridLayout(1, 0));

		jPanel1.setMaximumSize(new Dimension(487, 141));
		jPanel1.setMinimumSize(new Dimension(487, 141));
		jPanel1.setOpaque(false);
		jPanel1.setPreferredSize(new Dimension(487, 141));
		// Six rows in one column hold five components, so the bottom row stays empty, and the
		// tooltip-only labels in rows one, two and four act as spacers.
		jPanel1.setLayout(new GridLayout(6, 1));


		// Texts come from the res/language bundle; getString throws MissingResourceException when
		// a key is absent.
		ResourceBundle bundle = ResourceBundle.getBundle("res/language");
		jLabel4.setToolTipText(bundle.getString("ProgressPanel.jLabel4.toolTipText"));
		jPanel1.add(jLabel4);

		jLabel2.setToolTipText(bundle.getString("ProgressPanel.jLabel2.toolTipText"));
		jPanel1.add(jLabel2);

		jLabel1.setFont(new Font("Dialog", Font.PLAIN, 14));
		jLabel1.setForeground(new Color(255, 255, 255));
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText(bundle.getString("ProgressPanel.jLabel1.text"));
		// Bottom alignment keeps the text close to the spacer and bar beneath it.
		jLabel1.setVerticalAlignment(SwingConstants.BOTTOM);
		jPanel1.add(jLabel1);

		jLabel3.setToolTipText(bundle.getString("ProgressPanel.jLabel3.toolTipText"));
		jPanel1.add(jLabel3);

		progBar.setBackground(new Color(51, 51, 51));
		progBar.setFont(new Font("Dialog", Font.PLAIN, 12));
		progBar.setForeground(new Color(0, 102, 102));
		progBar.setBorder(null);
		progBar.setBorderPainted(false);
		progBar.setOpaque(false);
		// Draws the progress string on the bar, by default the percent complete.
		progBar.setStringPainted(true);
		jPanel1.add(progBar);
		add(jPanel1);
	}

}

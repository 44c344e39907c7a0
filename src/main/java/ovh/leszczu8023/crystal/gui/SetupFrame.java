/*
 * Setup panel that lets the user confirm installation, optionally into a custom directory, and
 * reports the choice to whoever shows it. A card area first shows a welcome card whose cog button
 * switches to an advanced card with a checkbox, a read-only path field and a browse button.
 * Pressing install records that setup may proceed and the chosen path, then hides the enclosing
 * dialog. The caller reads canInstall and getInstallationPath afterwards. The panel must be shown
 * inside a JDialog, since the install handler casts its root to one.
 */
package ovh.leszczu8023.crystal.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ovh.leszczu8023.crystal.Installer;

public class SetupFrame extends JPanel {

    private File defaultPath;
    /**
     * The path field and the fallback path both start as the parent of workingDir, so workingDir
     * needs a parent directory.
     */
    public SetupFrame(File workingDir) {
        initComponents();
        jTextField1.setText(workingDir.getParentFile().getAbsolutePath());
        defaultPath = workingDir.getParentFile();
    }

    /**
     * Set only by the install handler, so closing the dialog any other way leaves canInstall
     * false.
     */
    private boolean canSetup = false;
    /**
     * Null when the default location was chosen; otherwise the custom directory with
     * Crystal-Launcher appended.
     */
    private File installationPath;

    public boolean canInstall() {
        return canSetup;
    }
    public File getInstallationPath() {
        return installationPath;
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jButton1 = new JButton();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        jButton3 = new JButton();
        jPanel4 = new JPanel();
        jCheckBox1 = new JCheckBox();
        jTextField1 = new JTextField();
        jButton2 = new JButton();
        jLabel1 = new JLabel();

        setMaximumSize(new Dimension(421, 349));
        setMinimumSize(new Dimension(421, 349));
        setPreferredSize(new Dimension(421, 349));
        setLayout(new BorderLayout());

        jPanel1.setBackground(new Color(0, 0, 0));
        jPanel1.setPreferredSize(new Dimension(421, 349));
        // Null layout: every child is placed in pixels with setBounds.
        jPanel1.setLayout(null);

        jButton1.setBackground(new Color(22, 22, 22));
        jButton1.setFont(jButton1.getFont().deriveFont(jButton1.getFont().getStyle() & ~Font.BOLD));
        jButton1.setForeground(new Color(255, 255, 255));
        ResourceBundle bundle = ResourceBundle.getBundle("res/language");
        jButton1.setText(bundle.getString("install"));
        jButton1.setBorder(null);
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);
        jButton1.setBounds(110, 280, 200, 50);

        jPanel2.setBackground(new Color(16, 16, 16));
        // Card stack whose first card added, welcome, is shown first.
        jPanel2.setLayout(new CardLayout());

        jPanel3.setBackground(new Color(16, 16, 16));
        jPanel3.setLayout(null);

        jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getStyle() & ~Font.BOLD));
        jLabel2.setForeground(new Color(255, 255, 255));
        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setText(bundle.getString("SetupFrame.jLabel2.text"));
        jLabel2.setToolTipText(bundle.getString("SetupFrame.jLabel2.toolTipText"));
        jPanel3.add(jLabel2);
        jLabel2.setBounds(0, 10, 420, 70);

        jButton3.setBackground(new Color(16, 16, 16));
        jButton3.setForeground(new Color(16, 16, 16));
        jButton3.setIcon(new ImageIcon(getClass().getResource("/res/cog.png")));
        jButton3.setBorder(null);
        jButton3.setOpaque(false);
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton3);
        jButton3.setBounds(160, 100, 110, 100);

        jPanel2.add(jPanel3, "welcome");

        jPanel4.setBackground(new Color(16, 16, 16));
        jPanel4.setLayout(null);

        jCheckBox1.setFont(jCheckBox1.getFont().deriveFont(jCheckBox1.getFont().getStyle() & ~Font.BOLD));
        jCheckBox1.setForeground(new Color(255, 255, 255));
        jCheckBox1.setText(bundle.getString("customPath"));
        jCheckBox1.setOpaque(false);
        jCheckBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });
        jPanel4.add(jCheckBox1);
        jCheckBox1.setBounds(30, 50, 230, 24);

        jTextField1.setBackground(new Color(44, 44, 44));
        jTextField1.setForeground(new Color(255, 255, 255));
        jTextField1.setBorder(BorderFactory.createLineBorder(new Color(0, 102, 102)));
        // The field stays disabled even in custom mode, so its text changes only through the
        // browse dialog or the checkbox reset.
        jTextField1.setEnabled(false);
        jPanel4.add(jTextField1);
        jTextField1.setBounds(30, 80, 360, 30);

        jButton2.setBackground(new Color(22, 22, 22));
        jButton2.setFont(jButton2.getFont().deriveFont(jButton2.getFont().getStyle() & ~Font.BOLD));
        jButton2.setForeground(new Color(255, 255, 255));
        jButton2.setText(bundle.getString("browse"));
        jButton2.setToolTipText(bundle.getString("SetupFrame.jButton2.toolTipText"));
        jButton2.setBorder(null);
        // Browse starts disabled; the checkbox handler enables it.
        jButton2.setEnabled(false);
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton2);
        jButton2.setBounds(270, 120, 120, 40);

        jPanel2.add(jPanel4, "advanced");
        jPanel4.getAccessibleContext().setAccessibleDescription(bundle.getString("SetupFrame.jPanel4.AccessibleContext.accessibleDescription"));

        jPanel1.add(jPanel2);
        jPanel2.setBounds(0, 40, 420, 220);

        jLabel1.setBackground(new Color(64, 64, 64));
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() & ~Font.BOLD));
        jLabel1.setForeground(new Color(64, 64, 64));
        jLabel1.setText(bundle.getString("SetupFrame.jLabel1.text"));
        jPanel1.add(jLabel1);
        jLabel1.setBounds(10, 330, 30, 15);

        add(jPanel1, java.awt.BorderLayout.CENTER);
    }

    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JCheckBox jCheckBox1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    /**
     * Card holder; jButton3ActionPerformed switches cards by the names welcome and advanced given
     * when they were added.
     */
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JTextField jTextField1;

    /**
     * Opens a directories-only chooser starting at Installer.workingDir and copies the chosen
     * absolute path into the field; cancelling leaves the field unchanged.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(Installer.workingDir);
        int returnVal;
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        returnVal = fc.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            jTextField1.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Browse is enabled only while custom path is ticked; unticking also puts the default path
     * back in the field.
     */
    private void jCheckBox1ActionPerformed(ActionEvent evt) {
        jButton2.setEnabled(jCheckBox1.isSelected());
        if (!jCheckBox1.isSelected())
            jTextField1.setText(defaultPath.getAbsolutePath());
    }

    /**
     * With the box ticked, one trailing slash is dropped and /Crystal-Launcher appended, e.g.
     * /opt/games/ becomes /opt/games/Crystal-Launcher; if resolving its canonical path throws, a
     * message box is shown and the method returns with the dialog still open and canSetup
     * unchanged. Without the box the path is null. Otherwise canSetup becomes true and the root
     * JDialog is hidden, which ends a blocking modal setVisible(true) in the code that showed it.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        if (jCheckBox1.isSelected()) {
            File test = new File(removeEndSlash(jTextField1.getText())+"/Crystal-Launcher");
            try {
                test.getCanonicalPath();
                this.installationPath = test;
            } catch (IOException e) {
                Installer.msgBox(ResourceBundle.getBundle("res/language").getString("writeTestFail"), ResourceBundle.getBundle("res/language").getString("catalodProtected"));
                return;
            }
        }
        else
            this.installationPath = null;
        canSetup = true;
        Component component = (Component) evt.getSource();
        JDialog dialog = (JDialog) SwingUtilities.getRoot(component);
        dialog.setVisible(false);
    }

    private void jButton3ActionPerformed(ActionEvent evt) {
        // Switches to the advanced card by the name it was added under.
        CardLayout cardLayout = (CardLayout) this.jPanel2.getLayout();
        cardLayout.show(this.jPanel2, "advanced");
    }

    /**
     * Removes a single trailing forward slash only; backslashes and further slashes stay.
     */
    private String removeEndSlash(String s) {
        if (s.endsWith("/"))
            s = s.substring(0, s.length()-1);
        return s;
    }
}

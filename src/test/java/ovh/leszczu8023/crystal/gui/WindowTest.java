/*
 * Drives SetupFrame and CrystalLiteWindow with no user present: components are found by walking
 * the component tree, buttons are clicked with doClick, and mouse drags are dispatched straight to
 * the components. The setup test checks which install folder results from each checkbox and
 * path-field state. The close test shows the modal dialog on a separate thread and ends it through
 * a window button. The last test checks frame bounds after a title drag and two corner drags.
 */
package ovh.leszczu8023.crystal.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowTest {

    /**
     * Buttons are matched by the bundle text for a key, so lookups follow whichever language the
     * default locale selects.
     */
    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("res/language");

    /**
     * Depth-first and pre-order, the root included. The same list is returned so callers can write
     * the whole walk as one expression.
     */
    static <T extends Component> List<T> all(Component root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                all(child, type, found);
            }
        }
        return found;
    }

    static JButton button(Component root, String key) {
        for (JButton button : all(root, JButton.class, new ArrayList<>())) {
            // A null key matches the first button with empty text in walk order; if no button
            // matches, the test fails with an AssertionError.
            if (key == null ? button.getText().isEmpty() : BUNDLE.getString(key).equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + key);
    }

    static SetupFrame setup(File workingDir) {
        SetupFrame frame = new SetupFrame(workingDir);
        // The frame is wrapped in a modal dialog but not shown. doClick and the getters work
        // without display, and only the close test makes the dialog visible.
        CrystalLiteWindow.createClModalFromJFrame(frame, "setup", new Dimension(421, 349), false, true);
        return frame;
    }

    @Test
    void installKeepsDefaultFolderOrTakesChosenFolderWithSubfolder(@TempDir Path home) {
        File workingDir = home.resolve("Crystal-Launcher").toFile();
        SetupFrame plain = setup(workingDir);
        button(plain, "install").doClick();
        assertTrue(plain.canInstall());
        assertNull(plain.getInstallationPath());

        SetupFrame custom = setup(workingDir);
        JCheckBox box = all(custom, JCheckBox.class, new ArrayList<>()).get(0);
        JTextField path = all(custom, JTextField.class, new ArrayList<>()).get(0);
        JButton browse = button(custom, "browse");
        // The checkbox's panel stays hidden until the textless button is clicked.
        assertFalse(box.getParent().isVisible());
        button(custom, null).doClick();
        assertTrue(box.getParent().isVisible());

        box.doClick();
        assertTrue(browse.isEnabled());
        // Unticking after typing home/other/ is expected to disable browse and reset the field to
        // home, which is the parent of the default folder.
        path.setText(home.resolve("other") + "/");
        box.doClick();
        assertFalse(browse.isEnabled());
        assertEquals(home.toString(), path.getText());

        box.doClick();
        // With the box ticked, home/other/ is expected to become home/other/Crystal-Launcher: the
        // trailing slash is dropped and the subfolder added.
        path.setText(home.resolve("other") + "/");
        button(custom, "install").doClick();
        assertTrue(custom.canInstall());
        assertEquals(home.resolve("other").resolve("Crystal-Launcher").toFile(), custom.getInstallationPath());
    }

    @Test
    void closeButtonEndsModalDialogWithoutInstall(@TempDir Path home) throws Exception {
        SetupFrame frame = setup(home.resolve("Crystal-Launcher").toFile());
        JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(frame);
        dialog.pack();
        // A modal setVisible blocks until the dialog closes, so it runs on its own thread while
        // this thread polls until the dialog shows.
        Thread shown = new Thread(() -> dialog.setVisible(true));
        shown.start();
        while (!dialog.isShowing()) {
            Thread.sleep(20);
        }
        // Buttons outside the frame belong to the window's own chrome. Clicking each on the event
        // thread is expected to close the dialog, end the showing thread within 5 s and leave
        // canInstall false.
        for (JButton button : all(dialog.getRootPane(), JButton.class, new ArrayList<>())) {
            if (!SwingUtilities.isDescendingFrom(button, frame)) {
                SwingUtilities.invokeAndWait(button::doClick);
            }
        }
        shown.join(5000);
        assertFalse(shown.isAlive());
        assertFalse(frame.canInstall());
    }

    /**
     * Component.dispatchEvent delivers the events synchronously, and the bounds move by (toX -
     * fromX, toY - fromY).
     */
    static void drag(Component part, int fromX, int fromY, int toX, int toY) {
        MouseEvent press = new MouseEvent(part, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, fromX, fromY, 1, false);
        MouseEvent drag = new MouseEvent(part, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, toX, toY, 0, false);
        part.dispatchEvent(press);
        part.dispatchEvent(drag);
    }

    /**
     * Edge and corner labels are told apart only by their cursor type.
     */
    static Component side(JFrame frame, int cursor) {
        for (JPanel panel : all(frame.getRootPane(), JPanel.class, new ArrayList<>())) {
            for (Component child : panel.getComponents()) {
                if (child instanceof CrystalLiteWindow.SideLabel && child.getCursor().getType() == cursor) {
                    return child;
                }
            }
        }
        throw new AssertionError("no side " + cursor);
    }

    @Test
    void titleRowMovesWindowAndEdgesResizeItFromTheirSide() throws Exception {
        JFrame frame = CrystalLiteWindow.createClFromJFrame(new ProgressPanel(), "updater", new Dimension(487, 141), false, true);
        frame.pack();
        frame.setLocation(100, 100);
        frame.setVisible(true);
        while (!frame.isShowing()) {
            Thread.sleep(20);
        }
        Rectangle start = frame.getBounds();

        // Dragging from (5,5) to (25,15) moves the frame by (20,10), from 100,100 to 120,110. A
        // second panel with the listener would move it twice, so the assertion also requires
        // exactly one.
        for (JPanel panel : all(frame.getRootPane(), JPanel.class, new ArrayList<>())) {
            for (Object listener : panel.getMouseMotionListeners()) {
                if (listener instanceof CrystalLiteWindow.DragWindowListener) {
                    drag(panel, 5, 5, 25, 15);
                }
            }
        }
        assertEquals(new Rectangle(120, 110, start.width, start.height), frame.getBounds());

        // Dragging the SE corner by (10,20) grows the size by 10 by 20 and leaves the location
        // unchanged.
        drag(side(frame, Cursor.SE_RESIZE_CURSOR), 1, 1, 11, 21);
        assertEquals(new Rectangle(120, 110, start.width + 10, start.height + 20), frame.getBounds());

        // Dragging the NW corner by (-10,5) moves x to 110 and widens the frame by 10 more, to
        // start + 20. It moves y to 115 and shrinks the height by 5, to start + 15.
        drag(side(frame, Cursor.NW_RESIZE_CURSOR), 1, 1, -9, 6);
        assertEquals(new Rectangle(110, 115, start.width + 20, start.height + 15), frame.getBounds());
        frame.dispose();
    }
}

/*
 * Checks text components on the event thread in two ways. After each theme is installed, a new
 * JTextField must map the platform's menu-shortcut V and C to paste and copy. A right-click must
 * open a popup menu on an ordinary field, but none on a component marked with the jw.ownMenu
 * client property.
 */
package justwrite.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

import org.junit.jupiter.api.Test;

class TextShortcutsTest {

    /**
     * Counts showing JPopupMenus across every window from Window.getWindows, so a menu is counted
     * whether it sits in its own window or inside the frame.
     */
    static long popups() {
        long n = 0;
        for (Window w : Window.getWindows()) {
            n += justwrite.BookEditorTest.find(w, JPopupMenu.class).stream().filter(JPopupMenu::isShowing).count();
        }
        return n;
    }

    @Test
    void textFieldsGetThePlatformKeysAfterEveryThemeAndARightClickMenu() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // This is the platform's menu-shortcut modifier, Command on macOS and Ctrl elsewhere.
            int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            for (Theme theme : Theme.all()) {
                ThemeManager.install(theme);
                // A new field is made for each theme, since a component takes its input map from
                // the look and feel installed when it is created.
                JTextField field = new JTextField();
                assertEquals(DefaultEditorKit.pasteAction,
                        field.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask)));
                assertEquals(DefaultEditorKit.copyAction,
                        field.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask)));
            }
            JFrame frame = new JFrame();
            JTextField field = new JTextField("some words");
            JTextPane own = new JTextPane();
            own.putClientProperty("jw.ownMenu", Boolean.TRUE);
            frame.add(field, BorderLayout.NORTH);
            frame.add(own, BorderLayout.CENTER);
            frame.setSize(300, 200);
            // The frame is shown so both components are showing, because a popup needs a visible
            // invoker.
            frame.setVisible(true);
            // A press with the popup-trigger flag set and button 3 at (5, 5). The marked pane is
            // clicked first, so the count is still zero unless this click opened a menu.
            own.dispatchEvent(new MouseEvent(own, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
            assertEquals(0, popups(), "the editor shows its own menu");
            // The same press on the plain field must now open at least one menu.
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
            assertTrue(popups() > 0);
            frame.dispose();
        });
    }
}

package justwrite.ui;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * The platform's editing keys (Ctrl, or Cmd on a Mac) in every text component, and a Cut, Copy,
 * Paste, Select All menu on right-click. The look and feel rebuilds its key maps whenever it is
 * installed, so {@link ThemeManager} calls {@link #install()} after each install. A component
 * marked with the client property "jw.ownMenu" shows its own menu instead.
 */
final class TextShortcuts {

    private TextShortcuts() {}

    private static final String[] MAPS = {"TextField.focusInputMap", "FormattedTextField.focusInputMap",
            "PasswordField.focusInputMap", "TextArea.focusInputMap", "TextPane.focusInputMap",
            "EditorPane.focusInputMap"};

    private static boolean menuInstalled;

    static void install() {
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        for (String key : MAPS) {
            if (!(UIManager.get(key) instanceof InputMap map)) continue;
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), DefaultEditorKit.copyAction);
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, mask), DefaultEditorKit.cutAction);
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), DefaultEditorKit.pasteAction);
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, mask), DefaultEditorKit.selectAllAction);
        }
        if (!menuInstalled) {
            menuInstalled = true;
            Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                if (e instanceof MouseEvent m && m.isPopupTrigger() && m.getComponent() instanceof JTextComponent text
                        && text.getClientProperty("jw.ownMenu") == null) {
                    showMenu(text, m);
                }
            }, AWTEvent.MOUSE_EVENT_MASK);
        }
    }

    private static void showMenu(JTextComponent text, MouseEvent e) {
        if (!text.isFocusOwner()) text.requestFocusInWindow();
        boolean selected = text.getSelectionStart() != text.getSelectionEnd();
        boolean editable = text.isEditable() && text.isEnabled();
        boolean secret = text instanceof JPasswordField;
        JPopupMenu menu = new JPopupMenu();
        item(menu, "Cut", text::cut, selected && editable && !secret);
        item(menu, "Copy", text::copy, selected && !secret);
        item(menu, "Paste", text::paste, editable);
        menu.addSeparator();
        item(menu, "Select All", text::selectAll, text.getDocument().getLength() > 0);
        menu.show(text, e.getX(), e.getY());
        e.consume();
    }

    private static void item(JPopupMenu menu, String label, Runnable action, boolean enabled) {
        JMenuItem item = new JMenuItem(label);
        item.setEnabled(enabled);
        item.addActionListener(a -> action.run());
        menu.add(item);
    }
}

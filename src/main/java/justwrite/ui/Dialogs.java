package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import justwrite.Files2;

/**
 * The small set of dialogs the app uses, worded the way a person would speak
 * rather than the way a stack trace reads.
 */
public final class Dialogs {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Dialogs() {}

    /** Prompts for a line of text and returns it, or null on cancel. */
    public static String prompt(Component parent, String title, String message, String initial) {
        // A null initial becomes an empty field, so the caller may pass null for "no default".
        JTextField field = new JTextField(initial == null ? "" : initial, 26);
        // Select the contents when the dialog opens, so typing replaces rather than appends.
        field.addAncestorListener(new AncestorListener() {
            @Override public void ancestorAdded(AncestorEvent e) {
                // Deferred until after the dialog lays out and shows; requesting focus while the
                // ancestor is still being added would not stick.
                SwingUtilities.invokeLater(() -> { field.requestFocusInWindow(); field.selectAll(); });
            }
            @Override public void ancestorRemoved(AncestorEvent e) {}
            @Override public void ancestorMoved(AncestorEvent e) {}
        });
        JPanel body = new JPanel(new BorderLayout(0, 8));
        body.setOpaque(false);
        body.add(new JLabel(message), BorderLayout.NORTH);
        body.add(field, BorderLayout.CENTER);

        Object[] options = {"OK", "Cancel"};
        JOptionPane pane = new JOptionPane(body, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                null, options, options[0]);
        // Enter in the field confirms.
        field.addActionListener(e -> pane.setValue(options[0]));
        // The dialog is modal, so this blocks until OK, Cancel, Enter or closing the window.
        Dialog dialog = pane.createDialog(parent, title);
        dialog.setVisible(true);
        dialog.dispose();

        Object choice = pane.getValue();
        // Closing the window leaves a value that is not "OK", so it counts as cancel just like the
        // Cancel button.
        return options[0].equals(choice) ? field.getText() : null;
    }

    /**
     * Asks a question with a confirm and a Cancel button; {@code destructive} shows a
     * warning and makes Cancel the default choice.
     */
    public static boolean confirm(Component parent, String title, String message,
                                  String confirmText, boolean destructive) {
        Object[] options = {confirmText, "Cancel"};
        int msgType = destructive ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE;
        // With custom options the return value is the index of the chosen option, so 0 is the
        // confirm button and -1 means the window was closed.
        int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION,
                msgType, null, options, destructive ? options[1] : options[0]);
        // YES_OPTION is 0, the index of confirmText; Cancel (1) and closing (-1) both give false.
        return choice == JOptionPane.YES_OPTION;
    }

    public static void error(Component parent, String title, String message) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void info(Component parent, String title, String message) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Turns filesystem exceptions into plain English: why it failed and what to do.
     */
    public static String friendly(Throwable t) {
        // A null message falls back to the class name so the checks below never see null.
        String raw = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        String lower = raw.toLowerCase(Locale.ROOT);
        // These checks match the message text, so they run before the type checks; an
        // access-denied NoSuchFileException would get this wording rather than "couldn't be
        // found".
        if (lower.contains("being used by another process") || lower.contains("access is denied")
                || lower.contains("accessdenied")) {
            return "The file is open in another program, or JustWrite isn't allowed to change it.\n"
                    + "Close any program that has it open and try again.\n\n(" + raw + ")";
        }
        if (lower.contains("no space")) {
            return "Your disk is full. Free up some space and try again.";
        }
        if (t instanceof NoSuchFileException) {
            return "A file or folder couldn't be found:\n" + raw;
        }
        if (t instanceof FileAlreadyExistsException) {
            return "Something with that name already exists:\n" + raw;
        }
        return raw;
    }

    // ---- native file dialogs --------------------------------------------------

    /** A native file dialog owned by the window that contains {@code parent}, if any. */
    private static FileDialog fileDialog(Component parent, String title, int mode) {
        // A Window passed in is its own owner; otherwise the nearest containing window is used,
        // and null means an unowned dialog.
        Window owner = parent instanceof Window w ? w :
                parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        // FileDialog has separate Dialog and Frame constructors, so a dialog owner must be matched
        // first.
        if (owner instanceof Dialog d) return new FileDialog(d, title, mode);
        return new FileDialog(owner instanceof Frame f ? f : null, title, mode);
    }

    /** Open a file among the given extensions (no dot), or null. */
    public static File openFile(Component parent, String title, File startDir,
                                List<String> extensions) {
        FileDialog dialog = fileDialog(parent, title, FileDialog.LOAD);
        // A missing or non-directory start folder is ignored and the platform default is used.
        if (startDir != null && startDir.isDirectory()) dialog.setDirectory(startDir.getAbsolutePath());
        StringBuilder hint = new StringBuilder();
        // Builds "*.txt;*.rtf" for extensions ["txt", "rtf"]; an empty list leaves the hint empty.
        for (String ext : extensions) {
            if (hint.length() > 0) hint.append(';');
            hint.append("*.").append(ext);
        }
        // On Windows the wildcard pattern is set as the file name to act as a filter.
        if (isWindows()) dialog.setFile(hint.toString());
        // Also restrict the allowed types through a FilenameFilter.
        dialog.setFilenameFilter((d, name) ->
                extensions.contains(Files2.extension(name)));
        dialog.setVisible(true);
        // The choice stays readable once the dialog's native window is released.
        dialog.dispose();
        // Null file means the user cancelled.
        if (dialog.getFile() == null) return null;
        File chosen = new File(dialog.getDirectory(), dialog.getFile());
        // Returns null when the chosen path is not an existing regular file, such as a typed name
        // that doesn't exist.
        return chosen.isFile() ? chosen : null;
    }

    /**
     * Choose where to save, with {@code extension} guaranteed appended. Asks before
     * replacing an existing file unless the native dialog already did.
     */
    public static File saveFile(Component parent, String title, File startDir,
                                String suggestedName, String extension) {
        FileDialog dialog = fileDialog(parent, title, FileDialog.SAVE);
        if (startDir != null && startDir.isDirectory()) dialog.setDirectory(startDir.getAbsolutePath());
        dialog.setFile(suggestedName);
        dialog.setVisible(true);
        dialog.dispose();
        if (dialog.getFile() == null) return null;

        String name = dialog.getFile();
        // The match ignores case, so "Notes.RTF" keeps its name for extension "rtf" while "notes"
        // becomes "notes.rtf".
        boolean appended = !name.toLowerCase(Locale.ROOT).endsWith("." + extension);
        if (appended) name = name + "." + extension;
        File out = new File(dialog.getDirectory(), name);

        // On Windows and macOS the native dialog has already asked about the name as typed;
        // ask here when the extension was appended or on other platforms.
        boolean dialogAsked = !appended && (isWindows() || isMac());
        // When the native dialog already asked, an existing file is returned without a second
        // question.
        if (dialogAsked || !out.exists()) return out;
        // Destructive mode makes Cancel the default, so pressing Enter does not overwrite.
        if (confirm(parent, "Replace file?",
                "“" + out.getName() + "” already exists.\nDo you want to replace it?",
                "Replace", true)) return out;
        return null;
    }

    /** True when running on Windows. */
    public static boolean isWindows() {
        // Matches any os.name containing "win"; an absent property counts as neither platform.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** True when running on macOS. */
    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }
}

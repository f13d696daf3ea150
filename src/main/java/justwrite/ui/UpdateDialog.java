/*
 * Shows a modal offer for a new release, downloads its file on a background worker when asked, and
 * hands back what the user chose. The constructor builds the layout and wires the buttons, Escape,
 * window closing and the skip label. The two action buttons call go, which finishes at once when
 * an installer file is already known, or otherwise starts a SwingWorker that drives the progress
 * bar and calls finish when done. Cancelling, skipping and finishing all dispose the dialog, which
 * lets showDialog return the last stored Result. The download field is non-null only while a
 * download is running.
 */
package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import justwrite.update.Updater;

/** The window that talks about a new release: what changed, the download, and
 *  the install choice. The user's choice is returned to the caller. */
public final class UpdateDialog extends JDialog {

    /** What the user asked to do. */
    public enum Choice { LATER, SKIP, INSTALL_NOW, INSTALL_ON_EXIT, OPENED }

    /** The reply and the downloaded update file, if any. */
    public record Result(Choice choice, File installer) {}

    private final Updater updater;
    private final Updater.Release release;
    private final boolean automatic;

    private final JProgressBar progress = new JProgressBar();
    private final JLabel status = new JLabel(" ");
    private final JButton primary = new JButton();
    private final JButton secondary = new JButton();
    private final JButton later = new JButton("Not Now");
    private final JLabel skip = new JLabel("Skip this version");

    private File installer;
    /**
     * Starts as LATER with no file, so closing or cancelling without another choice reports LATER.
     */
    private Result result = new Result(Choice.LATER, null);
    /**
     * Set in go and cleared when the worker completes or is cancelled; the skip label checks it to
     * refuse skipping mid-download.
     */
    private SwingWorker<File, Long> download;

    /** {@code installer}, if not null, is an already downloaded update that is
     *  used without downloading again. */
    public UpdateDialog(JFrame owner, Updater updater, Updater.Release release, File installer) {
        super(owner, "Update JustWrite", true);
        this.updater = updater;
        this.release = release;
        this.automatic = Updater.installMode(release) == Updater.InstallMode.AUTOMATIC;
        this.installer = installer;

        // Closing the window is routed through cancel instead of a plain dispose, so a running
        // download is stopped too.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        Theme t = Theme.current();
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBorder(BorderFactory.createEmptyBorder(22, 26, 18, 26));

        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("JustWrite %s is available".formatted(release.version()));
        title.setFont(UIFonts.serif(Font.PLAIN, 22));
        // Size shown in MB with one decimal below 10 and none above, e.g. 5,242,880 bytes gives "
        // · 5.0 MB" and 31,457,280 gives " · 30 MB"; a size of zero or less shows nothing.
        double mb = release.size() / 1_048_576.0;
        String size = release.size() <= 0 ? ""
                : (mb < 10 ? " · %.1f MB".formatted(mb) : " · %.0f MB".formatted(mb));
        JLabel current = new JLabel("You have version 2.1.1%s. Your books and settings are kept."
                .formatted(size));
        current.setForeground(t.muted());
        title.setAlignmentX(LEFT_ALIGNMENT);
        current.setAlignmentX(LEFT_ALIGNMENT);
        head.add(title);
        head.add(Box.createVerticalStrut(4));
        head.add(current);

        JTextArea notes = new JTextArea(release.notes().isBlank()
                ? "Improvements and fixes." : release.notes(), 8, 44);
        notes.setEditable(false);
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setFont(UIFonts.ui(13f));
        notes.setMargin(new Insets(8, 10, 8, 10));
        notes.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(notes, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setPreferredSize(new Dimension(480, 170));
        JLabel notesTitle = new JLabel("WHAT'S NEW");
        notesTitle.setFont(UIFonts.ui(Font.BOLD, 10.5f));
        notesTitle.setForeground(t.faint());

        // Hidden until go starts a download.
        progress.setVisible(false);
        progress.setStringPainted(true);
        status.setFont(UIFonts.ui(12f));
        status.setForeground(t.muted());

        JPanel middle = new JPanel();
        middle.setOpaque(false);
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
        // BoxLayout lines children up by their X alignment, so all four get the same value to sit
        // flush left.
        for (JComponent c : new JComponent[]{notesTitle, scroll, progress, status}) {
            c.setAlignmentX(LEFT_ALIGNMENT);
        }
        middle.add(notesTitle);
        middle.add(Box.createVerticalStrut(6));
        middle.add(scroll);
        middle.add(Box.createVerticalStrut(10));
        middle.add(progress);
        middle.add(Box.createVerticalStrut(4));
        middle.add(status);

        primary.putClientProperty(FlatButtonUI.STYLE, "primary");
        // Automatic installs offer two install timings; otherwise only a download button shows and
        // the secondary button is hidden.
        if (automatic) {
            primary.setText("Install and Restart");
            secondary.setText("Install When I Close JustWrite");
            status.setText("<html>JustWrite will close, install the update and open again. "
                    + "Your work is saved first."
                    + (Updater.needsPermission(release)
                            ? "<br>Windows will ask for permission, as JustWrite is installed "
                              + "where only an administrator can change it."
                            : "")
                    + "</html>");
        } else {
            primary.setText("Download Update");
            secondary.setVisible(false);
            // Lower-casing with Locale.ROOT makes the ".zip" test independent of the default
            // locale, so "UPDATE.ZIP" also matches.
            status.setText(release.fileName().toLowerCase(Locale.ROOT).endsWith(".zip")
                    ? "The update will be downloaded and shown in its folder: "
                      + "unzip it over this copy of JustWrite."
                    : "The update will be downloaded and opened so you can install it.");
        }
        // The primary button's choice depends on the mode fixed at construction: INSTALL_NOW when
        // automatic, OPENED otherwise.
        primary.addActionListener(e -> go(automatic ? Choice.INSTALL_NOW : Choice.OPENED));
        secondary.addActionListener(e -> go(Choice.INSTALL_ON_EXIT));
        later.addActionListener(e -> cancel());

        skip.setFont(UIFonts.ui(12f));
        skip.setForeground(t.muted());
        skip.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        skip.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks are ignored while a download runs; the user must cancel first.
                if (download == null) {
                    result = new Result(Choice.SKIP, null);
                    dispose();
                }
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(later);
        buttons.add(secondary);
        buttons.add(primary);

        JPanel foot = new JPanel(new BorderLayout(12, 0));
        foot.setOpaque(false);
        foot.add(skip, BorderLayout.WEST);
        foot.add(buttons, BorderLayout.EAST);

        root.add(head, BorderLayout.NORTH);
        root.add(middle, BorderLayout.CENTER);
        root.add(foot, BorderLayout.SOUTH);
        setContentPane(root);
        // Enter presses the primary button, and Escape is mapped to the same cancel used by window
        // closing.
        getRootPane().setDefaultButton(primary);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        // Packing before setLocationRelativeTo lets the centering use the final dialog size.
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /**
     * cancel(true) may interrupt the worker thread; the worker's done then sees isCancelled and
     * returns without calling finish, so the result stays as it was.
     */
    private void cancel() {
        if (download != null) {
            download.cancel(true);
            download = null;
        }
        dispose();
    }

    /**
     * With an installer already at hand no download is made; otherwise both install buttons are
     * disabled until the download fails or completes.
     */
    private void go(Choice choice) {
        if (installer != null) {
            finish(choice);
            return;
        }
        primary.setEnabled(false);
        secondary.setEnabled(false);
        progress.setVisible(true);
        // An unknown size (zero or less) gives a moving bar, since no percentage can be computed.
        progress.setIndeterminate(release.size() <= 0);
        progress.setMaximum(100);
        status.setText("Downloading…");
        // Re-packed because the progress bar just became visible and needs room.
        pack();

        download = new SwingWorker<>() {
            @Override
            protected File doInBackground() throws Exception {
                // Each byte count from the callback is published; Swing may batch several into one
                // process call.
                return updater.download(release, got -> publish(got));
            }

            @Override
            protected void process(List<Long> chunks) {
                // Only the newest count matters, so the batch's last element is used.
                long got = chunks.get(chunks.size() - 1);
                if (release.size() > 0) {
                    // For example 3,000,000 of 12,000,000 bytes gives 25; the multiply is done in
                    // long, and Math.min caps the value at 100 if more bytes arrive than
                    // announced.
                    int percent = (int) Math.min(100, got * 100 / release.size());
                    progress.setValue(percent);
                    progress.setString("%.1f of %.1f MB".formatted(
                            got / 1_048_576.0, release.size() / 1_048_576.0));
                }
            }

            @Override
            protected void done() {
                // A cancelled worker must not touch the dialog or finish with a choice after
                // cancel disposed it.
                if (isCancelled()) {
                    return;
                }
                // Clearing the field first lets the skip label work again if the download failed.
                download = null;
                try {
                    installer = get();
                    finish(choice);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // get wraps the download's exception in ExecutionException, so the cause's
                    // message is shown when there is one.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    progress.setVisible(false);
                    status.setText("<html><div style='width:460px'>" + cause.getMessage()
                            + "</div></html>");
                    status.setForeground(Theme.current().danger());
                    // Both buttons are re-enabled so the user can retry, which starts a fresh
                    // worker.
                    primary.setEnabled(true);
                    secondary.setEnabled(true);
                    pack();
                }
            }
        };
        download.execute();
    }

    private void finish(Choice choice) {
        // If opening the file fails, the saved path is shown instead; the result is still OPENED
        // with the file.
        if (choice == Choice.OPENED) {
            try {
                Updater.open(installer);
            } catch (Exception ex) {
                Dialogs.info(this, "Update downloaded",
                        "The update was saved here:\n" + installer.getAbsolutePath());
            }
        }
        result = new Result(choice, installer);
        dispose();
    }

    /**
     * Blocks because the dialog is modal, returning only after one of the dispose paths has run.
     */
    public Result showDialog() {
        setVisible(true);
        return result;
    }
}

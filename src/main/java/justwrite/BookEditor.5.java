package justwrite;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import justwrite.arc.ArcMark;
import justwrite.arc.ArcRegister;
import justwrite.export.ExportOptions;
import justwrite.export.Exporters;
import justwrite.export.Manuscript;
import justwrite.licensing.LicenceManager;
import justwrite.ui.ArcDialog;
import justwrite.ui.BookTargetBar;
import justwrite.ui.BusyOverlay;
import justwrite.ui.ChapterList;
import justwrite.ui.Dialogs;
import justwrite.ui.ExportDialog;
import justwrite.ui.GoalGauge;
import justwrite.ui.GoalsDialog;
import justwrite.ui.LicenceDialog;
import justwrite.ui.Toast;
import justwrite.ui.UndoHistory;

public final class BookEditor extends JFrame {

    /** Per-chapter working state: document, undo history, caret and word tracking. */
    private static final class ChapterSession {
        final DefaultStyledDocument doc;
        final UndoHistory undo = new UndoHistory();
        int caret;
        int top;
        boolean dirty;
        /**
         * -1 means not yet counted. The first count sets the baseline for goal tracking rather
         * than adding to progress.
         */
        int trackedWords = -1;
        boolean baselineKept;
        long lastAutoVersion;
        String sha;
        ChapterSession(DefaultStyledDocument doc) { this.doc = doc; }
    }

    // ---- model ----------------------------------------------------------

    private Book book;
    private String currentChapter; // null when no chapter is open
    private ChapterSession session;
    private final Map<String, ChapterSession> sessions = new HashMap<>();
    private final Map<String, Integer> wordCounts = new HashMap<>();
    private int countGeneration;

    // ---- UI -------------------------------------------------------------

    private final JTextPane editor = new JTextPane();
    private final ChapterList chapterList = new ChapterList(chapterModel);
    private final JLabel bookStats = new JLabel(" ");
    private final BookTargetBar targetBar = new BookTargetBar();
    /**
     * Sidebar header that holds the book stats and the target bar; it is revalidated when the
     * target bar's visibility changes.
     */
    private final JPanel sidebarHeader = new JPanel(new BorderLayout(12, 0));
    private final BusyOverlay busyOverlay = new BusyOverlay();
    private Toast toast;
    private final JLabel chapterWordsLabel = new JLabel(" ");
    private final JLabel bookWordsLabel = new JLabel(" ");

    // Writing goal
    private final ProgressLog progress;
    private final Prefs prefs;
    private ProgressLog.Goal goal;
    private final GoalGauge gauge;
    private final LicenceManager licences;
    private final JButton goalButton = new JButton();

    /** Menu labels for SWATCHES, in the same order. */
    private static final String[] SWATCH_NAMES = {"Grey", "Red", "Orange", "Gold", "Green", "Blue", "Purple", "Plum"};

    // Formatting state
    private final java.util.List<JToggleButton> formatToggles = new java.util.ArrayList<>();
    private JToggleButton boldButton;
    private JToggleButton italicButton;
    private JToggleButton underlineButton;
    private final JToggleButton[] alignButtons = new JToggleButton[4];
    private JButton colorButton;

    private Color swatch;

    private void applyColor(Color color) {
        if (!mayWrite()) return;
        if (session == null) return;
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        StyledDocument doc = editor.getStyledDocument();
        // With no selection, the colour goes into the input attributes, so it applies to the next
        // text typed and the document is unchanged.
        if (start == end) {
            // Nothing selected: the colour becomes the input style
            MutableAttributeSet in = editor.getInputAttributes();
            if (color == null) {
                in.removeAttribute(StyleConstants.Foreground);
            } else {
                StyleConstants.setForeground(in, color);
            }
        } else if (color == null) {
            // null means the normal colour: the foreground attribute is removed rather than set to
            // a colour.
            removeAttribute(doc, start, end, StyleConstants.Foreground);
        } else {
            MutableAttributeSet set = new SimpleAttributeSet();
            StyleConstants.setForeground(set, color);
            // replace=false keeps the run's other character attributes, such as bold.
            doc.setCharacterAttributes(start, end - start, set, false);
        }
        editor.requestFocusInWindow();
        updateFormatState();
    }

    private void showColorMenu() {
        if (!mayWrite()) return;
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        JMenuItem automatic = new JMenuItem("Normal text colour");
        automatic.addActionListener(e -> applyColor(null));
        menu.add(automatic);
        menu.addSeparator();
        // SWATCHES and SWATCH_NAMES are matched by index, so both arrays must keep the same length
        // and order.
        for (int i = 0; i < SWATCHES.length; i++) {
            Color color = SWATCHES[i];
            JMenuItem item = new JMenuItem(SWATCH_NAMES[i], new javax.swing.Icon() {
                @Override public void paintIcon(java.awt.Component c, java.awt.Graphics g,
                                                int x, int y) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(color);
                    g2.fillOval(x, y, 14, 14);
                    g2.dispose();
                }
                @Override public int getIconWidth() { return 14; }
                @Override public int getIconHeight() { return 14; }
            });
            item.addActionListener(e -> applyColor(color));
            menu.add(item);
        }
        menu.addSeparator();
        JMenuItem custom = new JMenuItem("More colours\u2026");
        custom.addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(this, "Text colour",
                    swatch != null ? swatch : SWATCHES[1]);
            if (chosen != null) applyColor(chosen);
        });
        menu.add(custom);
        // When the colour button isn't on screen, the menu is anchored to the editor instead.
        java.awt.Component anchor = colorButton.isShowing() ? colorButton : editor;
        menu.show(anchor, 0, anchor == colorButton ? colorButton.getHeight() + 2 : 20);
    }

    private void clearFormatting() {
        if (!mayWrite()) return;
        if (session == null) return;
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start == end) {
            // Clears the input attributes by removing all of their own entries, so the next text
            // typed is plain.
            editor.getInputAttributes().removeAttributes(editor.getInputAttributes());
        } else {
            StyledDocument doc = editor.getStyledDocument();
            // The character and paragraph resets are one compound edit, so a single undo restores
            // both.
            session.undo.beginCompound();
            try {
                // replace=true drops every character attribute in the range.
                doc.setCharacterAttributes(start, end - start, new SimpleAttributeSet(), true);
                SimpleAttributeSet para = new SimpleAttributeSet();
                StyleConstants.setAlignment(para, StyleConstants.ALIGN_LEFT);
                doc.setParagraphAttributes(start, end - start, para, false);
            } finally {
                session.undo.endCompound();
            }
        }
        updateFormatState();
    }

    private void updateFormatState() {
        if (session == null) {
            for (JToggleButton toggle : formatToggles) {
                toggle.setSelected(false);
            }
            swatch = null;
            colorButton.repaint();
            return;
        }
        StyledDocument doc = editor.getStyledDocument();
        int caret = editor.getSelectionStart();
        AttributeSet attrs;
        // With a selection, the buttons show the styling of the first selected character; with
        // none, they show the style for new text.
        if (caret != editor.getSelectionEnd()) {
            attrs = doc.getCharacterElement(caret).getAttributes();
        } else {
            attrs = editor.getInputAttributes();
        }
        boldButton.setSelected(isOn(attrs, StyleConstants.Bold));
        italicButton.setSelected(isOn(attrs, StyleConstants.Italic));
        underlineButton.setSelected(isOn(attrs, StyleConstants.Underline));
        int alignment = StyleConstants.getAlignment(
                doc.getParagraphElement(editor.getCaretPosition()).getAttributes());
        int[] values = {
                StyleConstants.ALIGN_LEFT, StyleConstants.ALIGN_CENTER,
                StyleConstants.ALIGN_RIGHT, StyleConstants.ALIGN_JUSTIFIED};
        // alignButtons follows the order of values: left, centre, right, justified.
        for (int i = 0; i < 4; i++) {
            alignButtons[i].setSelected(alignment == values[i]);
        }
        Color under = attrs.isDefined(StyleConstants.Foreground)
                ? StyleConstants.getForeground(attrs) : null;
        // The colour button is repainted only when the colour shown actually changes.
        if (!java.util.Objects.equals(under, swatch)) {
            swatch = under;
            colorButton.repaint();
        }
    }

    private void undo() {
        if (!mayWrite()) return;
        if (session == null || !session.undo.canUndo()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        session.undo.undo();
        // Undo and redo change the text, so the chapter is marked dirty either way.
        markDirty(session);
        updateFormatState();
    }

    private void redo() {
        if (!mayWrite()) return;
        if (session == null || !session.undo.canRedo()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        session.undo.redo();
        markDirty(session);
        updateFormatState();
    }

    // ---- word counting --------------------------------------------------

    private int totalWords() {
        int total = 0;
        if (book != null) {
            for (String chapter : book.chapters()) {
                Integer count = wordCounts.get(chapter);
                total += count == null ? 0 : count;
            }
        }
        return total;
    }

    private void updateStats() {
        java.text.NumberFormat format = java.text.NumberFormat.getIntegerInstance();
        if (session != null && currentChapter != null) {
            int words = trackWords(session);
            wordCounts.put(currentChapter, words);
            chapterWordsLabel.setText(format.format(words)
                    + (words == 1 ? " word" : " words") + " in this chapter");
        } else {
            chapterWordsLabel.setText(" ");
        }
        if (book != null) {
            int total = totalWords();
            // A chapter with no entry in wordCounts has not been counted yet, so the total would
            // be too low; "Counting…" is shown until every chapter has an entry.
            boolean counting = wordCounts.size() < book.chapterCount();
            bookWordsLabel.setText(counting ? "Counting\u2026"
                    : format.format(total) + " in the book");
            // The chapter list header carries the book's standing
            int n = book.chapterCount();
            bookStats.setText(n + (n == 1 ? " chapter" : " chapters")
                    + (counting ? "" : " · " + format.format(total) + " words"));
            // Against the stated target, when there is one; skipped while
            // any chapter is still being counted.
            int min = book.targetMin(), max = book.targetMax();
            // The bar is shown only if a minimum or maximum above zero is set. With no target, or
            // while counting, the bar is hidden rather than left showing stale numbers.
            boolean target = (min > 0 || max > 0) && !counting;
            if (target) {
                targetBar.set(total, min, max);
                targetBar.setToolTipText("<html>" + BookTargetBar.summary(total, min, max)
                        + "<br><span style='color:gray'>Click to change the target</span></html>");
            }
            // setVisible and revalidate run only when visibility changes, so the header is not
            // laid out again on every stats update.
            if (targetBar.isVisible() != target) {
                targetBar.setVisible(target);
                sidebarHeader.revalidate();
            }
        } else {
            bookWordsLabel.setText(" ");
            targetBar.setVisible(false);
        }
        chapterList.repaint();
        fitStatusBar();
    }

    /** Counts the open chapter's words and adds any change to the writing
     *  goal's progress. */
    private int trackWords(ChapterSession session) {
        if (session == null) return 0;
        int words;
        try {
            words = RtfStore.countWords(session.doc.getText(0, session.doc.getLength()));
        } catch (BadLocationException e) {
            // If the text can't be read, the last tracked count is returned, or 0 if the chapter
            // has never been counted.
            return Math.max(0, session.trackedWords);
        }
        // The first count only sets the baseline, so words that were already in the chapter when
        // it opened never count as progress.
        if (session.trackedWords < 0) {
            session.trackedWords = words; // first sighting of this chapter
        } else if (words != session.trackedWords) {
            // The change can be negative; deleting words lowers the goal's progress by the same
            // amount. For example, going from 1200 to 1150 words adds -50.
            progress.addWords(words - session.trackedWords);
            session.trackedWords = words;
            refreshGoal();
        }
        return words;
    }

    private void refreshGoal() {
        if (!goal.isSet()) {
            gauge.setVisible(false);
            goalButton.setText("Set a writing goal");
            goalButton.setToolTipText("Track daily, weekly or monthly word or time targets");
            return;
        }
        double fraction = progress.currentProgress(goal);
        String summary = progress.progressText(goal);
        gauge.setVisible(true);
        gauge.setProgress(fraction, "<html>" + summary + " ("
                + (int) Math.floor(fraction * 100) + "%)<br>Goal: "
                + goal.describe() + "<br><span style='color:gray'>Click to change your goal</span></html>");
        // Capitalises the summary for the button label. An empty summary would throw here.
        goalButton.setText(Character.toUpperCase(summary.charAt(0)) + summary.substring(1));
        goalButton.setToolTipText("Goal: " + goal.describe() + " — click to change");
        if (fraction >= 1.0) {
            // Celebrate once per period, not on every keystroke past the finish line
            String period = progress.periodKey(goal);
            // The period key is saved in prefs, so the toast shows once per goal period even
            // across restarts, not on every keystroke past the goal.
            if (!period.equals(prefs.get("goal.celebrated", ""))) {
                prefs.put("goal.celebrated", period);
                toast.show(goal.period().adjective + " goal reached — well done!");
            }
        }
    }

    private void showGoals() {
        // Brings the open chapter's live count and goal progress up to date before the dialog
        // reads them.
        trackWords(session); // count the open chapter before the dialog reads totals
        GoalsDialog dialog = book == null
                ? new GoalsDialog(this, progress, goal)
                : new GoalsDialog(this, progress, goal, book.title(),
                totalWords(), book.targetMin(), book.targetMax());
        ProgressLog.Goal chosen = dialog.choose();
        // The book's target is written only if the dialog was confirmed and a bound changed;
        // cancelling never touches the book file.
        if (chosen != null && book != null
                && (dialog.bookMin() != book.targetMin()
                    || dialog.bookMax() != book.targetMax())) {
            Map<String, String> targets = new HashMap<>();
            // A bound of 0 or less is stored as null, which clears that bound instead of saving
            // "0".
            targets.put("target.min", dialog.bookMin() > 0 ? Integer.toString(dialog.bookMin()) : null);
            targets.put("target.max", dialog.bookMax() > 0 ? Integer.toString(dialog.bookMax()) : null);
            try {
                book.setProperties(targets);
            } catch (IOException e) {
                Dialogs.error(this, "Couldn't save the book's target", Dialogs.friendly(e));
            }
            updateStats();
        }
        if (chosen != null) {
            goal = chosen;
            goal.save(prefs);
            refreshGoal();
            if (goal.isSet()) toast.show("Goal set: " + goal.describe());
        }
    }

    // ---- book status and export ----------------------------------------

    /** Counts every chapter's words off the event thread. */
    private void countWordsInBackground() {
        if (book == null) return;
        // Each run takes a new generation number, so only the newest run's results are applied.
        final int generation = ++countGeneration;
        final Book target = book;
        // Chapter names are copied on the event thread, so the worker never reads the book's live
        // chapter list while it runs.
        final List<String> chapters = new ArrayList<>(target.chapters());
        new SwingWorker<Map<String, Integer>, Void>() {
            @Override protected Map<String, Integer> doInBackground() {
                Map<String, Integer> counts = new HashMap<>();
                for (String chapter : chapters) {
                    // Counted straight from the stored chapter file
                    counts.put(chapter, RtfStore.countWords(target.chapterFile(chapter)));
                }
                return counts;
            }
            @Override protected void done() {
                // Ignored if the book changed while the counts were running
                if (generation != countGeneration || book != target) return;
                try {
                    for (Map.Entry<String, Integer> entry : get().entrySet()) {
                        // Open chapters have their own live count
                        if (!sessions.containsKey(entry.getKey())) {
                            wordCounts.put(entry.getKey(), entry.getValue());
                        }
                    }
                } catch (InterruptedException | ExecutionException ignored) {
                    // The counts just won't be there
                }
                updateStats();
            }
        }.execute();
    }

    private void export() {
        if (book == null || book.chapterCount() == 0) return;
        if (!licences.unlocked()) {
            // The dialog can unlock the licence, so the check runs again afterwards; export goes
            // on only if it is unlocked now.
            showLicence(licences.locked() ? LicenceDialog.Reason.EXPIRED : LicenceDialog.Reason.EXPORT);
            if (!licences.unlocked()) return;
        }
        // The open chapter is saved first, because the export reads chapters from the stored
        // files.
        if (!saveCurrent(true)) return; // never export a chapter's older words
        ExportOptions options = new ExportDialog(this, book, totalWords()).showDialog();
        if (options == null) return;

        File docs = new File(System.getProperty("user.home"), "Documents");
        // The last export folder is reused. The first default is ~/Documents if it exists,
        // otherwise the home folder.
        String defaultDir = prefs.get("exportDir", docs.isDirectory()
                ? docs.getAbsolutePath() : System.getProperty("user.home"));
        String stem = Files2.safeFileName(options.title);
        String suffix = "";
        if (options.format == ExportOptions.Format.PRINT) {
            // The interior is one of two files: name it accordingly
            suffix = " - interior";
        }
        File out = Dialogs.saveFile(this, "Export \u201c" + options.title + "\u201d as " + options.format.label,
                new File(defaultDir), (stem.isEmpty() ? "Book" : stem) + suffix + "." + options.format.extension,
                options.format.extension);
        if (out == null) return;
        prefs.put("exportDir", out.getParent());

        final Book target = book;
        // The chapter count is taken on the event thread, so the progress text does not read the
        // book from the worker.
        final int chapterCount = target.chapterCount();
        setBusy(true, "Exporting \u201c" + options.title + "\u201d as " + options.format.label + "\u2026");
        new SwingWorker<Exporters.Result, String>() {
            @Override protected Exporters.Result doInBackground() throws Exception {
                Manuscript manuscript = Manuscript.fromBook(target, options.title, options.author,
                        done -> publish("Reading chapter " + done + " of " + chapterCount));
                return Exporters.export(manuscript, options, out,
                        done -> publish("Typesetting chapter " + done + " of "
                                + manuscript.chapters().size()));
            }
            @Override protected void process(List<String> detail) {
                // publish calls may be grouped, so only the newest message is shown.
                busyOverlay.setDetail(detail.get(detail.size() - 1));
            }
            @Override protected void done() {
                // The busy overlay is cleared before any result dialog, so it never hides the
                // dialog or blocks input.
                setBusy(false, null);
                try {
                    exportFinished(get(), options);
                } catch (ExecutionException e) {
                    // Report the underlying cause
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    cause.printStackTrace();
                    Dialogs.error(BookEditor.this, "Export failed",
                            "The book couldn't be exported.\n\n" + Dialogs.friendly(cause));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    private void exportFinished(Exporters.Result result, ExportOptions options) {
        // The first file is always the interior, or the only file. A second file is the cover,
        // made only for PRINT.
        File file = result.files().get(0);
        String message;
        if (options.format == ExportOptions.Format.PRINT) {
            StringBuilder text = new StringBuilder();
            // Strips any parenthesised part of the trim label. For example, "6 x 9 in (15.24 x
            // 22.86 cm)" becomes "6 x 9 in".
            text.append("Your print book is ready (").append(result.pages()).append(" pages, ")
                    .append(options.trim.label.replaceAll(" \\(.*\\)", "")).append(", ")
                    .append(options.paper.toString().toLowerCase(java.util.Locale.ROOT)).append(" paper).")
                    .append("\n\nInterior:  ").append(file.getAbsolutePath());
            if (result.files().size() > 1) {
                text.append("\nCover:      ").append(result.files().get(1).getAbsolutePath());
                if (result.spineNote() != null) text.append("\n\n").append(result.spineNote());
            } else if (options.coverWrap) {
                text.append("\n\nNo cover was made because the book has no cover image.");
            }
            text.append("\n\nWhen you upload to ").append(options.service.label)
                    .append(", choose the same trim size and paper colour.");
            if (options.service == ExportOptions.PodService.INGRAM) {
                text.append("\nIngramSpark's cover template will confirm the exact spine width.");
            }
            message = text.toString();
        } else {
            message = "Your book was exported to:\n" + file.getAbsolutePath();
        }
        Object[] choices = {"Open", "Show in Folder", "Done"};
        int choice = JOptionPane.showOptionDialog(this, message, "Export complete",
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, choices, choices[2]);
        try {
            if (choice == 0) {
                Desktop.getDesktop().open(file);
            } else if (choice == 1) {
                showInFolder(file);
            }
        } catch (IOException | RuntimeException e) {
            // Nothing could open the file: say where it is instead
            Dialogs.info(this, "Export complete", "There's no program on this"
                    + " computer that opens ." + Files2.extension(file.getName())
                    + " files.\nThe file is here:\n" + file.getAbsolutePath());
        }
    }

    private void makeArcs() {
        if (book == null || book.chapterCount() == 0) return;
        if (!licences.unlocked()) {
            showLicence(licences.locked()
                    ? LicenceDialog.Reason.EXPIRED : LicenceDialog.Reason.EXPORT);
            if (!licences.unlocked()) return;
        }
        if (!saveCurrent(true)) return; // copies carry the words on screen
        ArcDialog.Request request = ArcDialog.ask(this, book, this::arcSources);
        if (request == null) return;

        final Book target = book;
        final int count = request.emails().size();
        setBusy(true, "Making " + (count == 1 ? "an advance reader copy" : count + " advance reader copies") + "\u2026");
        new SwingWorker<List<File>, String>() {
            @Override protected List<File> doInBackground() throws Exception {
                java.nio.file.Files.createDirectories(request.folder().toPath());
                ArcRegister register = new ArcRegister(target.dir());
                // One register key for the book signs every copy's mark, so any copy can be traced
                // back through this register.
                byte[] key = register.key();
                // The book is read once; each copy gets its own options and mark
                ExportOptions cover = ExportDialog.savedOptions(target, request.format());
                int total = target.chapterCount();
                Manuscript manuscript = Manuscript.fromBook(target, cover.title, cover.author,
                        done -> publish("Reading chapter " + done + " of " + total));
                // All copies made in one run share the same date in their mark and their register
                // entry.
                String made = java.time.LocalDate.now().toString();
                List<File> written = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    String email = request.emails().get(i);
                    publish("Copy " + (i + 1) + " of " + count + ": " + email);
                    // Options are loaded fresh for each copy, so one reader's mark never stays on
                    // the next copy.
                    ExportOptions options = ExportDialog.savedOptions(target, request.format());
                    // The mark ties the copy to its reader, whether or not the email is shown
                    options.arc = ArcMark.create(key, email, made, request.showEmail());
                    File out = new File(request.folder(),
                            ArcDialog.fileName(target.title(), email, request.format().extension));
                    // null progress callback: the per-copy message above is the only progress
                    // shown.
                    Exporters.export(manuscript, options, out, null);
                    // The register entry is added only after that copy's file is written. If a
                    // later copy fails, the earlier entries stay recorded.
                    register.add(new ArcRegister.Copy(made, options.arc.code(), request.format().label,
                            email, out.getName()));
                    written.add(out);
                }
                return written;
            }
            @Override protected void process(List<String> detail) {
                busyOverlay.setDetail(detail.get(detail.size() - 1));
            }
            @Override protected void done() {
                setBusy(false, null);
                try {
                    List<File> written = get();
                    Object[] choices = {"Show in Folder", "Done"};
                    int choice = JOptionPane.showOptionDialog(BookEditor.this,
                            (written.size() == 1 ? "The copy is" : "All " + written.size() + " copies are")
                            + " ready in:\n" + request.folder().getAbsolutePath()
                            + "\n\nEach file is named after the reader it's for, so you can "
                            + "attach the right one to each email.\nIf a copy turns up where "
                            + "it shouldn't, Book \u25b8 Identify a Reader Copy tells you whose "
                            + "it was.", "Advance reader copies", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE, null, choices, choices[0]);
                    if (choice == 0 && !written.isEmpty()) showInFolder(written.get(0));
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    cause.printStackTrace();
                    Dialogs.error(BookEditor.this, "Couldn't make the copies", Dialogs.friendly(cause));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (IOException | RuntimeException e) {
                    // The copies are written; only the folder couldn't be shown
                    Dialogs.info(BookEditor.this, "Advance reader copies",
                            "The copies are in:\n" + request.folder().getAbsolutePath());
                }
            }
        }.execute();
    }

    /**
     * Index 1 is the chooser's first colour when there is no current colour; the order must match
     * SWATCH_NAMES.
     */
    private static final Color[] SWATCHES = {
            new Color(0x5F5A54), new Color(0xB3261E), new Color(0xC0641A),
            new Color(0xB8901A), new Color(0x2E7D32), new Color(0x1F5FAD),
            new Color(0x6A3FA0), new Color(0xA0306E)
    };
}

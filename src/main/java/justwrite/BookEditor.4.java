package justwrite;
import java.awt.CardLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import justwrite.history.Versions;
import justwrite.licensing.LicenceManager;
import justwrite.ui.ChapterList;
import justwrite.ui.CoverViewer;
import justwrite.ui.Dialogs;
import justwrite.ui.FindBar;
import justwrite.ui.LicenceDialog;
import justwrite.ui.Logo;
import justwrite.ui.PromptDialog;
import justwrite.ui.StatusChip;
import justwrite.ui.Theme;
import justwrite.ui.Toast;
import justwrite.ui.UIFonts;
import justwrite.ui.UndoHistory;

public final class BookEditor extends JFrame {

    /** Editing state of one open chapter. */
    private static final class ChapterSession {
        final DefaultStyledDocument doc;
        final UndoHistory undo = new UndoHistory();
        int caret, top;
        boolean dirty;
        int trackedWords = -1;
        /** Whether a baseline version was kept for this session. */
        boolean baselineKept;
        long lastAutoVersion;
        String sha;

        ChapterSession(DefaultStyledDocument doc) {
            this.doc = doc;
        }
    }

    private final Library library;
    private final Prefs prefs;

    private Book book;
    /** Name of the open chapter, or null if none. */
    private String currentChapter;
    private ChapterSession session;
    private final Map<String, ChapterSession> sessions = new HashMap<>();
    /** Word counts of chapters, by chapter name. */
    private final Map<String, Integer> wordCounts = new HashMap<>();
    private boolean updatingList;
    private boolean saveErrorShown;

    private final JTextPane editor = new JTextPane();
    private final JLabel chapterHeading = new JLabel();
    private final StatusChip statusChip = new StatusChip(this::showLabelMenu);
    private final DefaultListModel<String> chapterModel = new DefaultListModel<>();
    private final ChapterList chapterList = new ChapterList(chapterModel);
    private final JButton bookButton = new JButton();
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JPanel emptyPanel = new JPanel(new GridBagLayout());
    private final FindBar findBar;
    private Toast toast;
    private final JLabel saveLabel = new JLabel(" ");

    private final Timer autosaveTimer;

    private final ProgressLog progress;
    private final LicenceManager licences;

    private final DocumentListener statsListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            statsTimer.restart();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            statsTimer.restart();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    };

    private Act newBookAct, newChapterAct, renameBookAct, deleteBookAct, coversAct, detailsAct;

    /* ===== Books ===== */

    private void updateTitle() {
        setTitle((book == null ? "JustWrite" : book.title() + " — JustWrite") + licenceTitle());
    }

    private void showBookMenu() {
        JPopupMenu menu = new JPopupMenu();
        ButtonGroup group = new ButtonGroup();
        for (String folder : library.listBooks()) {
            JRadioButtonMenuItem running = new JRadioButtonMenuItem(library.titleOf(folder),
                    book != null && folder.equals(book.folderName()));
            running.addActionListener(e -> openBook(folder));
            group.add(running);
            menu.add(running);
        }
        if (menu.getComponentCount() > 0) {
            menu.addSeparator();
        }
        menu.add(item(newBookAct));
        if (book != null) {
            menu.add(item(detailsAct));
            menu.add(item(renameBookAct));
            menu.add(item(coversAct));
            menu.addSeparator();
            menu.add(item(deleteBookAct));
        }
        menu.show(bookButton, 0, bookButton.getHeight() + 2);
    }

    private void newBook() {
        if (!mayWrite() || !allowNewBook()) {
            return;
        }
        String title = "";
        String prompt = null;
        while (true) {
            PromptDialog.NewBook nb = PromptDialog.newBook(this, title, prompt);
            if (nb == null) {
                return;
            }
            title = nb.title();
            prompt = nb.prompt();
            // Saves only once the dialog is confirmed; if the save fails, creating the book is
            // dropped.
            if (!saveCurrent(true)) {
                return;
            }
            try {
                Book created = library.create(title);
                created.createChapter("Chapter 1", 0);
                if (prompt != null) {
                    created.setProperty("prompt", prompt);
                }
                setBook(created);
                toast.show("“" + created.title() + "” is ready. Happy writing!");
                return;
            } catch (UserException e) {
                Dialogs.error(this, "New book", e.getMessage());
            } catch (IOException e) {
                Dialogs.error(this, "Couldn't create the book", Dialogs.friendly(e));
                return;
            }
        }
    }

    private void renameBook() {
        if (!mayWrite()) {
            return;
        }
        if (book == null) {
            return;
        }
        String current = book.title();
        while (true) {
            String title = Dialogs.prompt(this, "Rename book", "New name for “" + book.title() + "”:", current);
            // Entering the same title, ignoring surrounding spaces, or cancelling counts as no
            // change.
            if (title == null || title.trim().equals(book.title())) {
                return;
            }
            if (!saveCurrent(true)) {
                return;
            }
            try {
                // Renaming can change the folder name, so the returned Book replaces the old one
                // and lastBook is updated to match.
                book = library.rename(book, title);
                prefs.put("lastBook", book.folderName());
                refreshBookHeader();
                updateTitle();
                toast.show("Renamed to “" + book.title() + "”");
                return;
            } catch (UserException e) {
                Dialogs.error(this, "Rename book", e.getMessage());
                current = title;
            } catch (IOException e) {
                Dialogs.error(this, "Couldn't rename the book",
                        Dialogs.friendly(e) + "\n\nIf the book folder is open in another program, close it and try again.");
                return;
            }
        }
    }

    private void deleteBook() {
        if (!mayWrite()) {
            return;
        }
        if (book == null) {
            return;
        }
        int words = totalWords();
        if (!Dialogs.confirm(this, "Delete book",
                "Move “" + book.title() + "” to the " + Files2.trashName() + "?\n\nThis removes "
                        + "all " + book.chapterCount() + " chapters (" + NumberFormat.getIntegerInstance().format(words)
                        + " words) and its images from JustWrite.\nYou can restore the folder from the "
                        + Files2.trashName() + " if you change your mind.",
                "Delete Book", true)) {
            return;
        }
        // Failure to save is ignored here because the book is being trashed anyway.
        saveCurrent(false);
        String title = book.title();
        try {
            String trashedTo = library.trash(book);
            prefs.put("lastBook", null);
            closeBook();
            List<String> remaining = library.listBooks();
            if (remaining.isEmpty()) {
                showEmpty("welcome");
            } else {
                // After a delete the first remaining book is opened; if none are left the welcome
                // screen is shown.
                openBook(remaining.get(0));
            }
            toast.show("“" + title + "” moved to " + trashedTo);
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't delete the book", Dialogs.friendly(e));
        }
    }

    private void openCovers() {
        if (!mayWrite()) {
            return;
        }
        if (book == null) {
            return;
        }
        new CoverViewer(this, book, this::refreshBookHeader).setVisible(true);
    }

    private void openBookFolder() {
        if (book == null) {
            return;
        }
        try {
            Desktop.getDesktop().open(book.dir());
        } catch (IOException | RuntimeException e) {
            Dialogs.info(this, "Book folder", "Your book is stored in:\n" + book.dir().getAbsolutePath());
        }
    }

    /* ===== Chapters ===== */

    private int currentIndex() {
        return currentChapter == null ? -1 : chapterModel.indexOf(currentChapter);
    }

    private void refreshChapterList(String select) {
        // Guards list-selection handling so that rebuilding the model does not trigger a chapter
        // switch.
        updatingList = true;
        try {
            chapterModel.clear();
            if (book != null) {
                for (String folder : book.chapters()) {
                    chapterModel.addElement(folder);
                }
            }
            if (select != null) {
                chapterList.setSelectedValue(select, true);
            }
        } finally {
            updatingList = false;
        }
    }

    private void selectInList(String folder) {
        // Selection changes made here are programmatic and must not be taken as the user picking a
        // chapter.
        updatingList = true;
        try {
            if (folder == null) {
                chapterList.clearSelection();
            } else {
                chapterList.setSelectedValue(folder, true);
            }
        } finally {
            updatingList = false;
        }
    }

    /** Shows a chapter. Returns false if the switch was cancelled. */
    private boolean showChapter(String folder) {
        if (book == null || folder == null) {
            return false;
        }
        // Choosing the chapter that is already open only syncs the list selection and keeps
        // unsaved edits in memory.
        if (folder.equals(currentChapter) && session != null) {
            selectInList(folder);
            return true;
        }
        // Saving comes first; if it fails the switch is cancelled, so unsaved text is never left
        // behind.
        if (!saveCurrent(true)) {
            return false;
        }
        // Sessions are cached by folder name, so going back to a chapter keeps its document and
        // undo history without reading the file again.
        ChapterSession opened = sessions.get(folder);
        if (opened == null) {
            try {
                opened = openSession(folder);
            } catch (IOException e) {
                Dialogs.error(this, "Couldn't open the chapter",
                        "“" + book.chapterTitle(folder) + "” couldn't be read.\n\n" + Dialogs.friendly(e));
                return false;
            }
        }
        // Stores the outgoing chapter's word count and scroll position before session is replaced.
        if (session != null) {
            trackWords(session);
            rememberView();
        }
        session = opened;
        currentChapter = folder;
        editor.setDocument(opened.doc);
        applyEditorStyle(opened.doc);
        editor.setEditable(!licences.locked());
        // The saved caret may be past the end if the text has shrunk since, so it is clamped to
        // the document length.
        editor.setCaretPosition(Math.min(opened.caret, opened.doc.getLength()));

        chapterHeading.setText(book.chapterTitle(folder));
        statusChip.setStatus(book.chapterStatus(folder));
        refreshVersionButton();
        cards.show(cardPanel, "editor");

        selectInList(folder);
        findBar.documentChanged();
        restoreView(opened);
        try {
            // Writes the property only when it changes; a failed write is ignored because it only
            // affects which chapter opens next time.
            if (!folder.equals(book.property("lastChapter"))) {
                book.setProperty("lastChapter", folder);
            }
        } catch (IOException e) {
        }
        updateStats();
        updateFormatState();
        refreshActions();
        editor.requestFocusInWindow();
        return true;
    }

    private ChapterSession openSession(String folder) throws IOException {
        DefaultStyledDocument doc = RtfStore.read(book.chapterFile(folder));
        ChapterSession opened = new ChapterSession(doc);
        // Clamp the saved view to the document length.
        int[] view = book.viewState(folder);
        // Example: with a saved caret of 900 and a document of 750 characters, the caret becomes
        // 750.
        opened.caret = Math.min(view[0], doc.getLength());
        opened.top = Math.min(view[1], doc.getLength());
        applyEditorStyle(doc);
        // Each edit goes into this session's undo history and marks this session dirty, not
        // whatever session is current when the edit fires.
        doc.addUndoableEditListener(e -> {
            opened.undo.undoableEditHappened(e);
            progress.noteActivity();
            markDirty(opened);
        });
        doc.addDocumentListener(statsListener);
        try {
            int words = RtfStore.countWords(doc.getText(0, doc.getLength()));
            wordCounts.put(folder, words);
            opened.trackedWords = words;
        } catch (BadLocationException ignored) {
        }
        // This hash of the text as loaded is the baseline that later saves compare against.
        opened.sha = Versions.sha256(RtfStore.toBytes(doc));
        sessions.put(folder, opened);
        return opened;
    }

    private void markDirty(ChapterSession s) {
        // True only on the first edit since the last save; the version button is refreshed only on
        // that change from clean to dirty.
        boolean changedStatus = !s.dirty;
        s.dirty = true;
        // Edits to a chapter that is not shown neither restart autosave nor touch the save label.
        if (s == session) {
            autosaveTimer.restart();
            updateSaveLabel();
            if (changedStatus) {
                refreshVersionButton();
            }
        }
    }

    /** Writes the open chapter to disk. Returns false if that failed. */
    private boolean saveCurrent(boolean manual) {
        // Stops the pending autosave first, so a timer firing during this call cannot start a
        // second write of the same chapter.
        autosaveTimer.stop();
        // Word tracking runs even when nothing is saved, which is why it comes before the early
        // return.
        trackWords(session);
        // A clean or missing session counts as success, so callers that switch chapters or books
        // go ahead without writing anything.
        if (session == null || currentChapter == null || book == null || !session.dirty) {
            return true;
        }
        try {
            File target = book.chapterFile(currentChapter);
            // Keep the current file as a version before replacing it.
            keepVersionBeforeEditing(currentChapter, session);
            byte[] data = RtfStore.toBytes(session.doc);
            Files2.writeAtomically(target, data);
            // The dirty flag and hash are updated only after the atomic write succeeds; on failure
            // the session stays dirty, so the next timer tick tries again.
            session.dirty = false;
            session.sha = Versions.sha256(data);
            saveErrorShown = false;
            updateSaveLabel();
            keepAutomaticVersion(currentChapter, session, data);
            refreshVersionButton();
            return true;
        } catch (IOException e) {
            updateSaveLabel("Not saved — retrying", true);
            // Retry after five seconds, then go back to the usual delay.
            autosaveTimer.setInitialDelay(5000);
            autosaveTimer.restart();
            autosaveTimer.setInitialDelay(1200);
            // Show the error once, unless the save was asked for.
            if (manual || !saveErrorShown) {
                saveErrorShown = true;
                Dialogs.error(this, "Couldn't save",
                        "“" + book.chapterTitle(currentChapter) + "” couldn't be saved.\n\n"
                                + Dialogs.friendly(e)
                                + "\n\nYour text is still here. JustWrite will keep trying.");
            }
            return false;
        }
    }

    private void updateSaveLabel() {
        if (session == null) {
            updateSaveLabel(" ", false);
        } else if (session.dirty) {
            updateSaveLabel("Editing…", false);
        } else {
            updateSaveLabel("All changes saved", false);
        }
    }

    private void updateSaveLabel(String text, boolean danger) {
        saveLabel.setText(text);
        saveLabel.setForeground(danger ? Theme.current().danger() : Theme.current().faint());
    }

    /* ===== Chapter management ===== */

    private void newChapter() {
        if (book == null) {
            newBook();
            return;
        }
        if (!mayWrite()) {
            return;
        }
        // Without a licence a book holds at most two chapters; the dialog may unlock, so the check
        // is made again.
        if (!licences.unlocked() && book.chapterCount() >= 2) {
            showLicence(LicenceDialog.Reason.CHAPTER_LIMIT);
            if (!licences.unlocked()) {
                return;
            }
        }
        String suggestion = book.suggestChapterTitle();
        while (true) {
            String title = Dialogs.prompt(this, "New chapter", "Chapter name:", suggestion);
            if (title == null) {
                return;
            }
            if (!saveCurrent(true)) {
                return;
            }
            try {
                // A new chapter goes right after the current one, or at the end when none is
                // selected. Example: with chapter index 2 open it is placed at position 3.
                int position = currentIndex() < 0 ? book.chapterCount() : currentIndex() + 1;
                String created = book.createChapter(title, position);
                refreshChapterList(currentChapter);
                showChapter(created);
                return;
            } catch (UserException e) {
                Dialogs.error(this, "New chapter", e.getMessage());
                suggestion = title;
            } catch (IOException e) {
                Dialogs.error(this, "Couldn't create the chapter", Dialogs.friendly(e));
                return;
            }
        }
    }

    private void renameChapter() {
        if (!mayWrite()) {
            return;
        }
        if (book == null || currentChapter == null) {
            return;
        }
        String original = book.chapterTitle(currentChapter);
        String current = original;
        while (true) {
            String title = Dialogs.prompt(this, "Rename chapter", "New name for “" + original + "”:", current);
            if (title == null || title.trim().equals(original)) {
                return;
            }
            if (!saveCurrent(true)) {
                return;
            }
            try {
                String previous = currentChapter;
                String renamed = book.renameChapter(previous, title);
                // If renaming changed the folder name, the cached session, word count and
                // lastChapter move to the new key; otherwise lookups by the old name would miss.
                if (!renamed.equals(previous)) {
                    // The name changed: move all per-chapter state along.
                    ChapterSession s = sessions.remove(previous);
                    sessions.put(renamed, s);
                    Integer count = wordCounts.remove(previous);
                    if (count != null) {
                        wordCounts.put(renamed, count);
                    }
                    currentChapter = renamed;
                    book.setProperty("lastChapter", renamed);
                }
                refreshChapterList(currentChapter);
                chapterHeading.setText(book.chapterTitle(currentChapter));
                return;
            } catch (UserException e) {
                Dialogs.error(this, "Rename chapter", e.getMessage());
                current = title;
            } catch (IOException e) {
                Dialogs.error(this, "Couldn't rename the chapter", Dialogs.friendly(e));
                return;
            }
        }
    }

    private void deleteChapter() {
        if (!mayWrite()) {
            return;
        }
        if (book == null || currentChapter == null) {
            return;
        }
        String folder = currentChapter;
        String title = book.chapterTitle(folder);
        Integer count = wordCounts.get(folder);
        if (!Dialogs.confirm(this, "Delete chapter",
                "Move “" + title + "”" + (count != null && count != 0
                        ? " (" + NumberFormat.getIntegerInstance().format(count) + " words)" : "")
                        + " to the " + Files2.trashName() + "?\nYou can restore it from there if you change your mind.",
                "Delete Chapter", true)) {
            return;
        }
        saveCurrent(false);
        // The index is read before deleting, so the chapter that moves into this slot is shown
        // next.
        int index = currentIndex();
        try {
            String trashedTo = book.deleteChapter(folder);
            sessions.remove(folder);
            wordCounts.remove(folder);
            session = null;
            currentChapter = null;
            editor.setDocument(new DefaultStyledDocument());
            editor.setEditable(false);
            refreshChapterList(null);
            if (book.chapterCount() == 0) {
                showEmpty("chapters");
            } else {
                // Clamped so that deleting the last chapter opens the new last one. Example:
                // deleting index 4 of 5 leaves 4 chapters, so index 3 opens.
                showChapter(book.chapters().get(Math.min(index, book.chapterCount() - 1)));
            }
            updateStats();
            refreshActions();
            toast.show("“" + title + "” moved to " + trashedTo);
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't delete the chapter", Dialogs.friendly(e));
        }
    }

    private void moveChapter(int delta) {
        int index = currentIndex();
        int target = index + delta;
        // Moves that would go past either end of the list are ignored.
        if (index < 0 || target < 0 || target >= chapterModel.size()) {
            return;
        }
        moveChapterTo(index, target);
    }

    private void moveChapterTo(int from, int to) {
        if (!mayWrite() || book == null) {
            return;
        }
        try {
            String moving = chapterModel.get(from);
            book.moveChapter(from, to);
            // Keeps the open chapter selected; when none is open, the moved chapter is selected.
            refreshChapterList(currentChapter != null ? currentChapter : moving);
            refreshActions();
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't reorder chapters", Dialogs.friendly(e));
            // Rebuilds from the book so the list matches the order on disk after a failed move.
            refreshChapterList(currentChapter);
        }
    }

    private void stepChapter(int delta) {
        int target = currentIndex() + delta;
        if (target >= 0 && target < chapterModel.size()) {
            showChapter(chapterModel.get(target));
        }
    }

    /* ===== Empty states ===== */

    /** Shows the "chapters" empty state, or the welcome screen for any other kind. */
    private void showEmpty(String kind) {
        emptyPanel.removeAll();
        Theme theme = Theme.current();
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JComponent mark = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                int s = 64;
                Logo.paintMark((Graphics2D) g, (getWidth() - s) / 2.0, 0, s);
            }
        };
        mark.setPreferredSize(new Dimension(64, 64));
        mark.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));

        String heading;
        String body;
        JButton primary;
        if (kind.equals("chapters")) {
            heading = "This book is waiting for its first chapter";
            body = "Add a chapter and start writing — JustWrite saves as you go.";
            primary = new JButton(newChapterAct);
            primary.setText("New Chapter");
        } else {
            heading = "Welcome to JustWrite";
            body = "A quiet place to write. Start by creating your first book.";
            primary = new JButton(newBookAct);
            primary.setText("Create a Book");
        }
        primary.putClientProperty("jw.style", "primary");

        JLabel title = new JLabel(heading, SwingConstants.CENTER);
        title.setFont(UIFonts.serif(Font.PLAIN, 24));
        title.setForeground(theme.text());
        JLabel text = new JLabel(body, SwingConstants.CENTER);
        text.setForeground(theme.muted());

        for (JComponent c : new JComponent[] {mark, title, text, primary}) {
            c.setAlignmentX(0.5f);
        }
        panel.add(mark);
        panel.add(Box.createVerticalStrut(22));
        panel.add(title);
        panel.add(Box.createVerticalStrut(8));
        panel.add(text);
        panel.add(Box.createVerticalStrut(22));
        panel.add(primary);
        emptyPanel.add(panel, new GridBagConstraints());
        emptyPanel.revalidate();
        emptyPanel.repaint();

        cards.show(cardPanel, "empty");
        chapterHeading.setText("");
        updateStats();
        refreshActions();
        updateSaveLabel();
    }

    /* ===== Formatting ===== */

    /** True if the attribute's value is actually on; a stored "false" must not count. */
    private boolean isOn(AttributeSet attrs, Object key) {
        Object value = attrs.getAttribute(key);
        // A run can hold the key with Boolean.FALSE, so isDefined alone would count it as on; a
        // null or non-Boolean value counts as off.
        return value instanceof Boolean b && b;
    }

    private void toggleStyle(Object key) {
        if (!mayWrite()) {
            return;
        }
        if (session == null) {
            return;
        }
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        StyledDocument doc = editor.getStyledDocument();
        if (start != end) {
            // "On" only when the whole selection already is.
            boolean on = true;
            // Jumps from run to run rather than character to character; the first run that is not
            // on ends the scan, so a partly styled selection is styled in full.
            for (int i = start; i < end; ) {
                Element run = doc.getCharacterElement(i);
                if (!isOn(run.getAttributes(), key)) {
                    on = false;
                    break;
                }
                i = run.getEndOffset();
            }
            if (on) {
                removeAttribute(doc, start, end, key);
            } else {
                SimpleAttributeSet set = new SimpleAttributeSet();
                set.addAttribute(key, Boolean.TRUE);
                // Merges TRUE into each run (replace is false), so other character attributes in
                // the selection are kept.
                doc.setCharacterAttributes(start, end - start, set, false);
            }
        } else {
            // With no selection the style goes into the input attributes, so it applies only to
            // text typed next and the document is not changed.
            MutableAttributeSet input = editor.getInputAttributes();
            if (isOn(input, key)) {
                input.removeAttribute(key);
            } else {
                input.addAttribute(key, Boolean.TRUE);
            }
        }
        updateFormatState();
    }

    /** Removes an attribute run by run, as one undo step. */
    private void removeAttribute(StyledDocument doc, int start, int end, Object key) {
        // Groups the per-run attribute changes so that one undo brings back the whole selection's
        // style.
        session.undo.beginCompound();
        try {
            int i = start;
            // Walks the selection one character run at a time; runEnd is capped at end so a run
            // reaching past the selection is only partly changed, and the loop always moves
            // forward because runEnd is greater than i.
            while (i < end) {
                Element run = doc.getCharacterElement(i);
                int runEnd = Math.min(run.getEndOffset(), end);
                if (run.getAttributes().isDefined(key)) {
                    SimpleAttributeSet set = new SimpleAttributeSet(run.getAttributes());
                    set.removeAttribute(key);
                    // Replaces the run's attributes with a copy that lacks the key; replace is
                    // true, so leaving the key in place with a false value is not needed for it to
                    // disappear.
                    doc.setCharacterAttributes(i, runEnd - i, set, true);
                }
                i = runEnd;
            }
        } finally {
            session.undo.endCompound();
        }
    }

    private void setAlignment(int alignment) {
        if (!mayWrite()) {
            return;
        }
        if (session == null) {
            return;
        }
        SimpleAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setAlignment(set, alignment);
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        // Paragraph attributes cover every paragraph the selection touches, including the caret's
        // paragraph when nothing is selected.
        editor.getStyledDocument().setParagraphAttributes(start, end - start, set, false);
        updateFormatState();
    }

}

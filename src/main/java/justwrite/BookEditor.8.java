package justwrite;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingWorker;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import justwrite.history.Versions;
import justwrite.licensing.LicenceManager;
import justwrite.ui.BusyOverlay;
import justwrite.ui.ChapterList;
import justwrite.ui.Dialogs;
import justwrite.ui.FindBar;
import justwrite.ui.LicenceDialog;
import justwrite.ui.Toast;
import justwrite.ui.UndoHistory;
import justwrite.ui.VersionsDialog;

// One window that shows one book kept inside a chosen Books Folder.
public final class BookEditor extends JFrame {

    private final Library library;

    /** One open chapter: its own formatted document and its own undo history. */
    private static final class ChapterSession {
        final DefaultStyledDocument doc;
        final UndoHistory undo = new UndoHistory();
        int caret;
        int top; // scroll position, so switching chapters puts you back where you were
        boolean dirty;
        int trackedWords = -1; // the real count last folded into the session's total
        boolean baselineKept; // the entry version of this visit is already in the Versions File
        long lastAutoVersion; // when the last automatic version of this sitting was kept
        String sha; // SHA-256 of the bytes the file last had or was given; null = unknown

        ChapterSession(DefaultStyledDocument doc) { this.doc = doc; }
    }

    private Book book;
    private String currentChapter;
    private ChapterSession session;
    private final Map<String, ChapterSession> sessions = new HashMap<>();
    private final Map<String, Integer> wordCounts = new HashMap<>();
    private final ChapterList chapterList = new ChapterList(chapterModel);
    private final BusyOverlay busyOverlay = new BusyOverlay();
    private Toast toast;
    private final LicenceManager licences;
    private Act saveVersionAct;
    private Act historyAct;

    /** The Version menu's floating menu; rebuilt each time it opens. */
    private void fillVersionMenu(JPopupMenu menu) {
        String chapter = currentChapter;
        Versions versions = book.versions();
        List<Versions.Snapshot> chapterVersions = versions.switchable(chapter);
        // Does the version the current text is based on still exist to name?
        Versions.Snapshot based = session != null && session.sha != null
                ? versions.keptWith(chapter, session.sha) : null;
        JMenuItem save = new JMenuItem(saveVersionAct);
        save.setText("Save as a New Version…");
        menu.add(save);
        JMenuItem name = new JMenuItem(based == null || based.name().isEmpty()
                ? "Name This Version…" : "Rename This Version…");
        name.setEnabled(based != null);
        name.addActionListener(e -> nameVersion(based));
        menu.add(name);
        menu.addSeparator();
        if (!chapterVersions.isEmpty()) {
            JMenuItem switchHeader = new JMenuItem("Switch to:");
            switchHeader.setEnabled(false);
            menu.add(switchHeader);
            int shown = 0;
            for (Versions.Snapshot v : chapterVersions) {
                // At most 15 versions are listed here; the history item's label below uses the
                // same 15 to say when more are available.
                if (shown++ == 15) break; // the dialog holds the long tail
                Versions.Entry entry = v.entry(chapter);
                String label = v.name().isEmpty()
                        ? VersionsDialog.when(v.time())
                        : v.name() + "  ·  " + VersionsDialog.when(v.time());
                label += "  ·  " + NumberFormat.getIntegerInstance().format(entry.words()) + " words";
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(label,
                        based != null && v.id().equals(based.id()));
                if (v.kind() == Versions.Kind.BOOK) item.setToolTipText("From a version of the whole book");
                item.addActionListener(e -> {
                    // Choosing the version already on screen does nothing, so no extra SWITCHED
                    // version is made.
                    if (based == null || !v.id().equals(based.id()))
                        switchChapterVersion(chapter, v, entry);
                });
                menu.add(item);
            }
        } else {
            JMenuItem none = new JMenuItem("No saved versions of this chapter yet");
            none.setEnabled(false);
            menu.add(none);
        }
        menu.addSeparator();
        JMenuItem history = new JMenuItem(historyAct);
        history.setText(chapterVersions.size() > 15 ? "More in Version History…" : "Version History…");
        menu.add(history);
    }

    private void nameVersion(Versions.Snapshot snapshot) {
        if (snapshot == null || !mayWrite()) return;
        String name = Dialogs.prompt(this, "Name this version",
                "<html>A name for the version from " + VersionsDialog.when(snapshot.time())
                        + "<br>(leave it empty to go back to just the date and time):</html>",
                snapshot.name());
        // Null means cancel; an empty name clears the name and the version goes back to its date
        // and time.
        if (name == null) return;
        try {
            book.versions().rename(snapshot, name);
            refreshVersionButton();
        } catch (IOException ex) {
            Dialogs.error(this, "Couldn't name the version", Dialogs.friendly(ex));
        }
    }

    /** Keeps the chapter's current text as a new named version; false if cancelled or it fails. */
    private boolean saveChapterVersion(String chapter, String name) {
        // saveCurrent runs first so the hash and the version cover what is in the editor, not the
        // older file.
        if (book == null || chapter == null || !mayWrite() || !saveCurrent(true)) return false;
        try {
            DefaultStyledDocument doc = chapterDocument(chapter);
            byte[] rtfBytes = RtfStore.toBytes(doc);
            Versions versions = book.versions();
            // The current bytes are hashed first so text that is already a version is never saved
            // twice.
            Versions.Snapshot existing = versions.keptWith(chapter, Versions.sha256(rtfBytes));
            if (existing != null) {
                // A null name means the user asked directly, so they are offered the chance to
                // name the existing version instead of being told only that it exists.
                if (name == null) { // explicit ask: still offer to give it a name
                    if (Dialogs.confirm(this, "Already saved", "This text is already saved as the version “"
                            + versionName(existing) + "”.\nWould you like to give it a name?", "Name It…", false))
                        nameVersion(existing);
                } else if (name.isBlank() || !existing.name().isEmpty()) {
                    toast.show("This text is already saved as the version “" + versionName(existing) + "”");
                } else // already there unnamed, and naming is now wanted
                    versions.rename(existing, name);
                refreshVersionButton();
                return true;
            }
            if (name == null) {
                name = Dialogs.prompt(this, "Save a version",
                        "<html>Saving “" + book.chapterTitle(chapter) + "” as it is now.<br><br>"
                                + "Give this version a name if you like, e.g. “Happy ending”"
                                + " (or leave it<br>empty and it's named by the date and time):</html>", "");
                // Null from the prompt means cancel; an empty string is accepted and leaves the
                // version named by its date and time.
                if (name == null) return false; // cancelled
            }
            Versions.Snapshot snapshot = versions.saveChapter(chapter, book.chapterTitle(chapter),
                    rtfBytes, RtfStore.countWords(textOf(doc)), Versions.Kind.MANUAL, name);
            book.setChapterVersion(chapter, snapshot.id());
            refreshVersionButton();
            toast.show("Version “" + versionName(snapshot) + "” saved");
            return true;
        } catch (IOException ex) {
            Dialogs.error(this, "Couldn't save the version", Dialogs.friendly(ex));
            return false;
        }
    }

    /** Keeps ALL chapters' current text as one named whole-book version; false if cancelled or it fails. */
    private boolean saveBookVersion(String name) {
        if (book == null || !mayWrite() || !saveCurrent(true)) return false;
        // A book with no chapters has nothing to keep, so no empty whole-book version is ever
        // written.
        if (book.chapterCount() == 0) {
            Dialogs.info(this, "Save a version of the book",
                    "This book has no chapters yet, so there's nothing to keep.");
            return false;
        }
        if (name == null) {
            name = Dialogs.prompt(this, "Save a version of the book",
                    "<html>Saving all " + book.chapterCount() + " chapters of “" + book.title()
                            + "” as they are now.<br><br>"
                            + "Give this version a name if you like, e.g. “Sent to my editor”:</html>", "");
            if (name == null) return false; // cancelled
        }
        try {
            java.util.List<Versions.ChapterContent> chapters = new java.util.ArrayList<>();
            // Each chapter's document comes from chapterDocument, which may open chapters that are
            // not shown, so unsaved edits in any chapter are part of the version.
            for (String chapter : book.chapters()) {
                DefaultStyledDocument doc = chapterDocument(chapter);
                chapters.add(new Versions.ChapterContent(chapter, book.chapterTitle(chapter),
                        RtfStore.toBytes(doc), RtfStore.countWords(textOf(doc))));
            }
            Versions.Snapshot snapshot = book.versions().saveBook(chapters, name);
            refreshVersionButton();
            toast.show("A version of the whole book was saved (“" + versionName(snapshot) + "”)");
            return true;
        } catch (IOException ex) {
            Dialogs.error(this, "Couldn't save the version", Dialogs.friendly(ex));
            return false;
        }
    }

    /** Switches a chapter to another version without losing anything:
     *  the current text is kept first (tagged SWITCHED unless already kept), the other version's
     *  content becomes the chapter, and the view becomes that version. Returning later is just
     *  switching back to the earlier one. False if it can't be done or fails. */
    private boolean switchChapterVersion(String chapter, Versions.Snapshot target, Versions.Entry entry) {
        if (book == null || !mayWrite() || !saveCurrent(true)) return false;
        try {
            Versions versions = book.versions();
            DefaultStyledDocument doc = chapterDocument(chapter);
            byte[] rtfBytes = RtfStore.toBytes(doc);
            String currentSha = Versions.sha256(rtfBytes);
            // When the current bytes already hash to the target's content, nothing is kept,
            // written or reopened; the call counts as a success.
            if (currentSha.equals(entry.sha())) return true; // already that version's text
            // The text being left is kept only if no version already holds the same hash, so
            // repeated switching never stores duplicates; it carries the name of the version it
            // was based on, or an empty name.
            if (versions.keptWith(chapter, currentSha) == null) { // keep the text being left
                Versions.Snapshot based = basedOn(chapter);
                versions.saveChapter(chapter, book.chapterTitle(chapter), rtfBytes,
                        RtfStore.countWords(textOf(doc)), Versions.Kind.SWITCHED,
                        based == null ? "" : based.name());
            }
            byte[] content = versions.read(entry.sha());
            // The chapter file is replaced atomically so a failure part way never leaves it half
            // written.
            Files2.writeAtomically(book.chapterFile(chapter), content);
            // Only kept kinds become the chapter's recorded version; for any other kind the link
            // is cleared.
            book.setChapterVersion(chapter, target.kind().kept() ? target.id() : null);
            // The editor is rebuilt from the new file bytes; the old session and its undo history
            // are dropped.
            reopenChapter(chapter);
            toast.show("“" + book.chapterTitle(chapter) + "” is now the version “" + versionName(target) + "”");
            return true;
        } catch (IOException ex) {
            Dialogs.error(this, "Couldn't switch to that version", Dialogs.friendly(ex));
            return false;
        }
    }

    /** Re-reads one chapter's just-restored bytes into a fresh editor, marking the new visit's
     *  baseline as kept and refreshing the sidebar counts and stats. */
    private void reopenChapter(String chapter) {
        ChapterSession old = sessions.remove(chapter);
        // The outgoing session's words are folded into the total only if it was the one on screen,
        // and the current chapter is cleared so showChapter opens the file fresh.
        if (old != null && old == session) {
            trackWords(old);
            session = null;
            currentChapter = null;
        }
        wordCounts.put(chapter, RtfStore.countWords(book.chapterFile(chapter)));
        showChapter(chapter);
        // The restored bytes are already in the Versions File, so the new visit counts its
        // baseline as kept and restarts the automatic-version clock from now.
        if (sessions.get(chapter) != null) {
            sessions.get(chapter).baselineKept = true;
            sessions.get(chapter).lastAutoVersion = System.currentTimeMillis();
        }
        chapterList.repaint();
        updateStats();
    }

    /** Restores a chapter from a version: added at the end under its title in that version,
     *  with that version's content. Quota-respecting;
     *  false if declined, the quota applies, or the restore fails. */
    private boolean bringBackChapter(Versions.Entry entry) {
        if (book == null || !mayWrite()) return false;
        // Without an unlocked licence a book may hold at most two chapters; the licence dialog
        // gets one chance to unlock before giving up.
        if (!licences.unlocked() && book.chapterCount() >= 2) {
            showLicence(LicenceDialog.Reason.CHAPTER_LIMIT);
            if (!licences.unlocked()) return false;
        }
        if (!saveCurrent(true)) return false;
        try {
            byte[] content = book.versions().read(entry.sha());
            String id = book.addChapter(entry.title(), content);
            refreshChapterList(currentChapter);
            // The word count recorded in the version is used, so the new file does not need to be
            // counted again.
            wordCounts.put(id, entry.words());
            showChapter(id);
            refreshActions();
            toast.show("“" + book.chapterTitle(id) + "” is back, at the end of the book");
            return true;
        } catch (IOException | UserException ex) {
            Dialogs.error(this, "Couldn't bring the chapter back",
                    ex instanceof IOException io ? Dialogs.friendly(io) : ex.getMessage());
            return false;
        }
    }

    /** "Make a copy of the book…": the book as it stood in a whole-book version, as a new book
     *  with that version's chapters and titles; the book's details come along and the copy is
     *  then opened. The original is untouched. Suggests which version it was (its name, or the
     *  date it was saved); false if declined, not allowed, or it fails. */
    private boolean copyBookFromVersion(Versions.Snapshot snapshot) {
        if (book == null || !mayWrite() || !allowNewBook()) return false;
        // The suggested name uses the local date of the snapshot in a fixed UK pattern, such as "3
        // Feb 2024", so the format stays the same whatever the system locale.
        String when = java.time.LocalDate.ofInstant(java.time.Instant.ofEpochMilli(snapshot.time()),
                        java.time.ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK));
        String suggestion = book.title() + " (" + (snapshot.name().isEmpty() ? when : snapshot.name()) + ")";
        // The loop asks again only when the name is rejected with a UserException, offering the
        // rejected name again; any IOException or cancel ends it.
        while (true) {
            String name = Dialogs.prompt(this, "Make a copy of the book",
                    "<html>A new book with the chapters as they were in this version.<br>"
                            + "“" + book.title() + "” itself stays as it is.<br><br>Name of the new book:</html>",
                    suggestion);
            if (name == null) return false;
            // Saving happens after the name prompt, so a cancel leaves the open book as it was.
            if (!saveCurrent(true)) return false;
            try {
                Book copy = library.create(name); // throws UserException for a name it can't use
                for (Versions.Entry entry : snapshot.chapters())
                    copy.addChapter(entry.title(), book.versions().read(entry.sha()));
                copyBookDetails(book, copy);
                setBook(copy);
                toast.show("“" + copy.title() + "” is ready: the book as it was " + VersionsDialog.when(snapshot.time()));
                return true;
            } catch (UserException ex) {
                Dialogs.error(this, "Make a copy of the book", ex.getMessage()); // name problem: ask again
                suggestion = name;
            } catch (IOException ex) {
                Dialogs.error(this, "Couldn't make the copy", Dialogs.friendly(ex));
                return false;
            }
        }
    }

    /** Carries the book's settings, images and chapter images across to the copy. */
    private static void copyBookDetails(Book src, Book dst) throws IOException {
        Map<String, String> props = new HashMap<>();
        for (String key : new String[] { "author", "subtitle", "language", "genre", "series",
                "synopsis", "copyright", "target.min", "target.max", "spelling.words" })
            props.put(key, src.property(key));
        File cover = src.coverImage();
        // Images are copied into the new book's folder under the same file names; the cover
        // property records only the cover's file name, which makes sense only because that file
        // was copied with the other images.
        for (File f : src.images())
            Files.copy(f.toPath(), new File(dst.dir(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (cover != null) props.put("cover", cover.getName());
        dst.setProperties(props);
        // listFiles returns null when the folder is missing or unreadable; that case and an empty
        // folder both skip making the chapter images folder in the copy.
        File[] images = src.chapterImagesDir().listFiles(File::isFile);
        if (images != null && images.length > 0) {
            Files.createDirectories(dst.chapterImagesDir().toPath());
            for (File f : images)
                Files.copy(f.toPath(), new File(dst.chapterImagesDir(), f.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void showVersionHistory() {
        if (book == null || currentChapter == null) return;
        saveCurrent(false);
        VersionsDialog.showChapter(this, book, currentChapter, versionHost());
        refreshVersionButton();
    }

    /** Shows the versions of the whole book. */
    private void showBookVersions() {
        if (book == null) return;
        saveCurrent(false);
        VersionsDialog.showBook(this, book, versionHost());
        refreshVersionButton();
    }

    private VersionsDialog.Host versionHost() {
        return new VersionsDialog.Host() {
            @Override public String currentText(String chapter) {
                try {
                    // A chapter that is no longer in the book, or a file that can't be read, gives
                    // null instead of an error.
                    return book.chapters().contains(chapter) ? textOf(chapterDocument(chapter)) : null;
                } catch (IOException e) {
                    return null; // an unreadable file has no current text
                }
            }

            @Override public String currentSha(String chapter) {
                try {
                    return book.chapters().contains(chapter)
                            ? Versions.sha256(RtfStore.toBytes(chapterDocument(chapter))) : null;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override public boolean mayWrite() { return BookEditor.this.mayWrite(); }

            @Override public boolean saveChapterVersion(String chapter, String name) {
                return BookEditor.this.saveChapterVersion(chapter, name);
            }

            @Override public boolean saveBookVersion(String name) {
                return BookEditor.this.saveBookVersion(name);
            }

            @Override public boolean restoreChapter(String chapter, Versions.Snapshot snapshot,
                    Versions.Entry entry) {
                return switchChapterVersion(chapter, snapshot, entry);
            }

            @Override public boolean addChapter(Versions.Entry entry) {
                return bringBackChapter(entry);
            }

            @Override public boolean copyBook(Versions.Snapshot snapshot) {
                return copyBookFromVersion(snapshot);
            }

        };
    }

    /** Find / Replace across every chapter:
     *  adapts the open book (+ live sessions) to the find bar's book scope. */
    private final class BookSearch implements FindBar.BookScope {

        @Override
        public boolean available() {
            return book != null;
        }

        @Override
        public List<String> chapters() {
            return book == null ? List.of() : book.chapters();
        }

        @Override
        public String title(String chapterId) {
            return book == null ? chapterId : book.chapterTitle(chapterId);
        }

        @Override
        public String currentChapter() {
            return currentChapter;
        }

        @Override
        public String openText(String chapterId) {
            // Text of an open chapter; null when it isn't open.
            ChapterSession s = sessions.get(chapterId);
            if (s == null) return null;
            try {
                return s.doc.getText(0, s.doc.getLength());
            } catch (BadLocationException e) {
                return null;
            }
        }

        @Override
        public String readText(String chapterId) throws IOException {
            if (book == null) throw new IOException("No book");
            DefaultStyledDocument doc = RtfStore.read(book.chapterFile(chapterId));
            try {
                return doc.getText(0, doc.getLength());
            } catch (BadLocationException e) {
                throw new IOException(e);
            }
        }

        @Override
        public boolean show(String chapterId) {
            return showChapter(chapterId);
        }

        @Override
        public int replaceAll(String chapterId, String find, String replace) {
            if (book == null) return 0;
            // All replacements in a chapter are one undoable step. Matches are replaced
            // end-first so the earlier offsets stay valid; each replacement keeps the
            // formatting found at the start of the text it replaces.
            ChapterSession live = sessions.get(chapterId);
            try {
                // A chapter not open yet gets a session of its own here, so its edits can be
                // undone like those of an open chapter.
                ChapterSession s = live != null ? live : openSession(chapterId);
                String text = s.doc.getText(0, s.doc.getLength());
                List<int[]> matches = FindBar.findAll(text, find);
                // Nothing is written or versioned when there are no matches, so a search with no
                // hits leaves the chapter and its history as they were.
                if (matches.isEmpty()) return 0;

                // Keep the text as it was before the replace as a version.
                // A failure here never blocks the replace itself.
                try {
                    book.versions().saveChapter(chapterId, book.chapterTitle(chapterId),
                            RtfStore.toBytes(s.doc), RtfStore.countWords(text),
                            Versions.Kind.BEFORE_REPLACE, "");
                } catch (IOException ignored) { }

                // Every replacement in this chapter is grouped into one undo step; the finally
                // below closes the group even if a replace throws part way.
                s.undo.beginCompound();
                try {
                    // Matches are replaced from the last to the first: a replacement of a
                    // different length shifts every offset after it, so working backwards keeps
                    // the still-pending earlier offsets valid. For matches at 2 and 10 with "cat"
                    // becoming "tiger", doing 10 first leaves offset 2 untouched.
                    for (int i = matches.size() - 1; i >= 0; i--) {
                        int[] m = matches.get(i);
                        // The attributes are copied from the first character of the match before
                        // it is removed, so the inserted text keeps that run's formatting even
                        // when the match spans several runs.
                        AttributeSet attrs = s.doc.getCharacterElement(m[0]).getAttributes().copyAttributes();
                        s.doc.replace(m[0], m[1] - m[0], replace, attrs);
                    }
                } finally {
                    s.undo.endCompound();
                }
                // A chapter other than the shown one is written straight back to its file.
                if (s != session) {
                    byte[] bytes = RtfStore.toBytes(s.doc);
                    Files2.writeAtomically(book.chapterFile(chapterId), bytes);
                    s.dirty = false;
                    s.sha = Versions.sha256(bytes);
                    // The word count comes from trackWords, so the sidebar count and the session
                    // total both pick up the change.
                    wordCounts.put(chapterId, trackWords(s));
                }
                updateStats();
                return matches.size();
            } catch (IOException e) {
                Dialogs.error(BookEditor.this, "Couldn't replace in “" + book.chapterTitle(chapterId) + "”", Dialogs.friendly(e));
                return 0;
            } catch (BadLocationException e) {
                return 0;
            }
        }
    }

    private void changeBooksFolder() {
        File current = library.booksDir();
        JFileChooser chooser = new JFileChooser(current.getParentFile());
        chooser.setDialogTitle("Choose where to keep your books");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setApproveButtonText("Use This Folder");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) return;

        File target = chooser.getSelectedFile().getAbsoluteFile();
        Path currentPath = current.toPath().toAbsolutePath().normalize();
        Path targetPath = target.toPath().toAbsolutePath().normalize();
        if (targetPath.equals(currentPath)) {
            toast.show("Your books are already kept in that folder");
            return;
        }
        // A folder inside the current one is refused, because moving the books into it would put
        // them inside their own source folder.
        if (targetPath.startsWith(currentPath)) {
            Dialogs.error(this, "Change books folder",
                    "Please choose a folder outside your current books folder\n(" + current + ").");
            return;
        }
        // A folder with other things but no books in it: offer a new "JustWrite Books"
        // folder inside it instead.
        String[] existing = target.list();
        // target.list() is null when it isn't a readable folder; only a non-empty folder holding
        // no books leads to the offer of a subfolder.
        if (existing != null && existing.length > 0 && Library.countBooks(target) == 0) {
            File usual = new File(target, "JustWrite Books");
            if (Dialogs.confirm(this, "Change books folder",
                    "“" + target.getName() + "” already has other things in it.\n\n"
                            + "Keep your books in a new folder inside it?\n"
                            + usual.getAbsolutePath(),
                    "Use a New Folder", false))
                target = usual;
        }
        // With books in the current folder, it's a choice: move them to the new folder,
        // or just switch and leave them where they are. Without books, just switch.
        boolean move = false;
        int mine = library.listBooks().size();
        if (mine > 0) {
            int otherBooks = Library.countBooks(target);
            Object[] options = { "Move My Books", "Just Switch", "Cancel" };
            int pick = JOptionPane.showOptionDialog(this,
                    "You have " + mine + (mine == 1 ? " book" : " books") + " in\n"
                            + current.getAbsolutePath() + "\n\n"
                            + "Move " + (mine == 1 ? "it" : "them") + " to the new folder?\n"
                            + target.getAbsolutePath()
                            + (otherBooks > 0
                                    ? "\n\nThe new folder already has " + otherBooks + (otherBooks == 1 ? " book" : " books") + "; they'll be kept too."
                                    : "")
                            + "\n\nIf you just switch, your current books stay where they are"
                            + " (switch back any time).",
                    "Change books folder", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // Closing the dialog or pressing Cancel gives neither YES nor NO, and both cancel the
            // change.
            if (pick != JOptionPane.YES_OPTION && pick != JOptionPane.NO_OPTION) return;
            move = pick == JOptionPane.YES_OPTION;
        }
        if (!saveCurrent(true)) return;
        // A final copy of target is needed because the background worker below uses it.
        File destination = target;
        // The book is closed before moving, so no open file is written while its folder is being
        // carried away.
        closeBook();
        if (!move) { // the old books were left alone: this folder simply becomes the folder you work in
            switchBooksFolder(destination, null);
            return;
        }
        setBusy(true, "Moving your books…");
        // Move in the background, naming each book as it is carried across.
        new SwingWorker<Library.MoveResult, String>() {
            @Override
            protected Library.MoveResult doInBackground() throws Exception {
                return library.moveBooksTo(destination,
                        id -> publish("Moving “" + library.titleOf(id) + "”"));
            }

            @Override
            protected void process(List<String> chunks) {
                // Only the newest progress message is shown; earlier ones arriving in the same
                // batch are dropped.
                busyOverlay.setDetail(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                setBusy(false, null);
                try {
                    switchBooksFolder(destination, get());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    // On failure the user is told where the books still are, and a book from that
                    // folder is opened again because the earlier one was closed.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    Dialogs.error(BookEditor.this, "Couldn't move your books",
                            Dialogs.friendly(cause) + "\n\nYour books are still in\n"
                                    + library.booksDir().getAbsolutePath());
                    openInitialBook();
                }
            }
        }.execute();
    }
}

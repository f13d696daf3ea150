package justwrite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import justwrite.history.Versions;
import justwrite.spell.Language;
import justwrite.spell.SpellChecker;
import justwrite.ui.BookDetailsDialog;
import justwrite.ui.BusyOverlay;
import justwrite.ui.Dialogs;
import justwrite.ui.EditorTransferHandler;
import justwrite.ui.Icons;
import justwrite.ui.LanguagesDialog;
import justwrite.ui.PictureSupport;
import justwrite.ui.SpellingController;
import justwrite.ui.Theme;
import justwrite.ui.Toast;
import justwrite.ui.UndoHistory;
import justwrite.ui.VersionsDialog;

public final class BookEditor extends JFrame {

    private final Library library;
    private final Prefs prefs;

    /** Everything the editor holds for one open (and edited) chapter. */
    private static final class ChapterSession {
        final DefaultStyledDocument doc;

        final UndoHistory undo = new UndoHistory();
        int caret;
        int top;
        boolean dirty;
        /** Word count kept up to date while typing. */
        int trackedWords = -1;
        /** The original state was already made a version. */
        boolean baselineKept;
        long lastAutoVersion;
        /** Used to look up a kept version matching the saved text, if any. */
        String sha;

        ChapterSession(DefaultStyledDocument doc) {
            this.doc = doc;
        }
    }

    private Book book;
    private String currentChapter;

    private ChapterSession session;
    /** Open chapters keyed by chapter, so switching away keeps their state. */
    private final Map<String, ChapterSession> sessions = new HashMap<>();

    private final JTextPane editor = new JTextPane();

    /** Opens the version menu. */
    private final JButton versionButton = new JButton();

    /** Shown over the editor while a dictionary downloads. */
    private final BusyOverlay busyOverlay = new BusyOverlay();
    private Toast toast;

    private final SpellChecker spell;
    private final SpellingController spelling;

    /** The language we asked about (or would offer) for the open book. */
    private Language offerLanguage;

    private final Pictures pictures = new Pictures();

    /**
     * Inline pictures inside the chapter text. A picture is an image attribute on one
     * character in its own paragraph, and is saved and loaded like any other paragraph.
     */
    private final class Pictures implements PictureSupport.Host, EditorTransferHandler.Pictures {

        /** Resolves a picture reference; relative paths are looked up in the book. */
        @Override
        public File resolve(ImageRef ref) {
            File f = new File(ref.path());
            if (f.isAbsolute()) {
                return f;
            }
            return book == null ? null : book.chapterImageFile(ref.path());
        }

        /** Opens one undoable step around a whole "inserted N pictures" batch. */
        @Override
        public void beginEdit() {
            if (session != null) {
                session.undo.beginCompound();
            }
        }

        @Override
        public void endEdit() {
            if (session != null) {
                session.undo.endCompound();
            }
        }

        /**
         * Width in 5% steps, between 25% and 100%, when a picture is new to the document.
         * Capped at what the editor column can show, so a large photo can't land wider
         * than the page.
         */
        private int defaultWidth(int naturalPx) {
            Insets in = editor.getInsets();
            // The column is never taken as narrower than 200 px, so a hidden or zero-width editor
            // still gives a usable size.
            int column = Math.max(200, editor.getWidth() - in.left - in.right);
            // A 900 px photo in a 600 px column gives 150%, capped to 100. A 130 px image in the
            // same column gives 21.67%, which rounds to 20 and is then raised to the 25% floor.
            double pct = naturalPx * 100.0 / column;
            return Math.max(25, Math.min(100, (int) Math.round(pct / 5) * 5));
        }

        /**
         * Inserts a finished picture at {@code at}, as its own paragraph, selecting it
         * so the command applies to that picture. Any undo step is the caller's job
         * ({@link #beginEdit} / {@link #endEdit}), so a drag or paste of several
         * pictures stays one step.
         * @return the position in the document just after the inserted picture
         */
        int insert(ImageRef ref, int align, int at) throws BadLocationException {
            var doc = session.doc;
            // Clamps the insert point into [0, length], so an offset left over from a drop or a
            // stale caret can't throw.
            at = Math.max(0, Math.min(at, doc.getLength()));
            String whole = doc.getText(0, doc.getLength());
            // Whether the insert point already sits at a paragraph boundary decides if a newline
            // is needed before the picture, so it always gets a paragraph of its own.
            boolean startsLine = at == 0 || whole.charAt(at - 1) == '\n';
            boolean endsLine = at == whole.length() || whole.charAt(at) == '\n';

            SimpleAttributeSet own = new SimpleAttributeSet();
            int p = at;
            if (!startsLine) {
                doc.insertString(p++, "\n", own);
            }
            SimpleAttributeSet img = new SimpleAttributeSet();
            img.addAttribute(ImageRef.ATTRIBUTE, ref);
            int placed = p;
            doc.insertString(p++, ImageRef.TEXT, img);
            // At the very end of the document a trailing newline is still added, so the picture's
            // paragraph is closed and text typed afterwards starts a new paragraph.
            if (!endsLine || at == whole.length()) {
                doc.insertString(p++, "\n", own);
            }

            SimpleAttributeSet align1 = new SimpleAttributeSet();
            StyleConstants.setAlignment(align1, align);
            // Alignment is set on the picture's paragraph only, found through the picture
            // character at "placed", which leaves the neighbouring text untouched.
            doc.setParagraphAttributes(placed, 1, align1, false);
            editor.select(placed, placed + 1);
            // Two past the picture skips the picture character and its newline. For a picture
            // placed at 10, the next one goes in at 12, clamped to the document length.
            return Math.min(doc.getLength(), placed + 2);
        }

        /**
         * Inserts one or more picture files, one paragraph each, back to back from
         * {@code at}, copying each into the book first. Pictures that can't be read are
         * skipped and reported once at the end rather than aborting the rest.
         * @return whether at least one picture went in
         */
        @Override
        public boolean insertFiles(List<File> files, int at) {
            if (session == null || book == null) {
                return false;
            }
            List<String> failed = new ArrayList<>();
            int inserted = 0;
            beginEdit();
            try {
                // Each insert returns the position after its picture, so several files land in
                // order, one after another, instead of stacking up at the same offset.
                int next = at;
                for (File file : files) {
                    try {
                        BufferedImage image = Images.read(file);
                        String path = book.addChapterImage(image,
                                Files2.stripExtension(file.getName()));
                        next = insert(new ImageRef(path, defaultWidth(image.getWidth())),
                                StyleConstants.ALIGN_CENTER, next);
                        inserted++;
                    } catch (IOException | BadLocationException | RuntimeException e) {
                        failed.add(file.getName());
                    }
                }
            } finally {
                endEdit();
            }
            if (!failed.isEmpty()) {
                Dialogs.error(BookEditor.this, "Couldn't add the picture",
                        "These files couldn't be read as pictures:\n" + String.join("\n", failed));
            }
            if (inserted > 0) {
                editor.requestFocusInWindow();
            }
            return inserted > 0;
        }

        /**
         * Inserts in-memory pixels as a new picture in the book, where there's no file
         * to read. The image is copied into the book first, then inserted like any other
         * picture. Returns whether it went in.
         */
        @Override
        public boolean insertImage(Image image, int at) {
            if (session == null || book == null) {
                return false;
            }
            BufferedImage buffered;
            if (image instanceof BufferedImage b) {
                buffered = b;
            } else {
                int w = image.getWidth(null), h = image.getHeight(null);
                if (w <= 0 || h <= 0) {
                    return false;
                }
                buffered = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = buffered.createGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();
            }
            beginEdit();
            try {
                String path = book.addChapterImage(buffered, "picture");
                insert(new ImageRef(path, defaultWidth(buffered.getWidth())),
                        StyleConstants.ALIGN_CENTER, at);
                return true;
            } catch (IOException | BadLocationException e) {
                Dialogs.error(BookEditor.this, "Couldn't add the picture", Dialogs.friendly(e));
                return false;
            } finally {
                endEdit();
            }
        }

        /** The picture file behind a reference, or null when it's missing. */
        @Override
        public File fileOf(ImageRef ref) {
            File f = resolve(ref);
            return f != null && f.isFile() ? f : null;
        }

        /**
         * Brings a picture from outside into this book by copying it in and repointing
         * the reference at the copy. Returns null when the picture can't be read.
         */
        @Override
        public ImageRef adopt(ImageRef ref) {
            if (book == null) {
                return null;
            }
            File source = new File(ref.path());
            if (!source.isAbsolute()) {
                // Relative paths already point inside the book, so they are returned unchanged.
                return ref;                  // already part of this book
            }
            if (!source.isFile()) {
                return null;                 // the file is missing
            }
            Path bookDir = book.dir().toPath().toAbsolutePath().normalize();
            Path src = source.toPath().toAbsolutePath().normalize();
            // A file already inside the book folder is repointed by a relative path instead of
            // being copied again. Backslashes become "/" so the stored reference is the same on
            // every platform.
            if (src.startsWith(bookDir)) {
                String rel = bookDir.relativize(src).toString().replace('\\', '/');
                return new ImageRef(rel, ref.widthPercent());
            }
            try {
                String path = book.addChapterImage(Images.read(source),
                        Files2.stripExtension(source.getName()));
                return new ImageRef(path, ref.widthPercent());
            } catch (IOException e) {
                return null;
            }
        }

        /** Moves the picture at {@code from} so it lands at {@code to}. */
        @Override
        public void movePicture(int from, int to) {
            if (session == null) {
                return;
            }
            var doc = session.doc;
            ImageRef ref = ImageRef.of(doc.getCharacterElement(from).getAttributes());
            if (ref == null) {
                return;
            }
            int align = StyleConstants.getAlignment(
                    doc.getParagraphElement(from).getAttributes());
            beginEdit();
            try {
                // A Position follows its spot through the removal. Once the picture before "to" is
                // taken out, the plain offset would be off by one or two, but dest.getOffset()
                // stays right.
                Position dest = doc.createPosition(to);
                removePicture(from);
                insert(ref, align, dest.getOffset());
            } catch (BadLocationException ignored) {
                // nothing to move
            } finally {
                endEdit();
            }
        }

        /** Removes the picture at {@code at}, taking its now-empty paragraph with it. */
        private void removePicture(int at) throws BadLocationException {
            var doc = session.doc;
            Element para = doc.getParagraphElement(at);
            // A paragraph of length 2 holds only the picture character and its newline, so the
            // whole paragraph can go.
            boolean own = para.getEndOffset() - para.getStartOffset() == 2;
            // Normally the picture and its own newline are removed. In the document's last
            // paragraph, whose newline is the implicit end mark and can't be removed, the newline
            // before the picture is taken instead.
            if (own && para.getEndOffset() <= doc.getLength()) {
                doc.remove(at, 2);
            } else if (own && at > 0) {
                doc.remove(at - 1, 2);
            } else {
                // A picture that shares its paragraph with text loses only its own character.
                doc.remove(at, 1);
            }
        }

        @Override
        public void showPictureMenu(int at, JTextComponent source, int x, int y) {
            if (session == null) {
                return;
            }
            var doc = session.doc;
            ImageRef ref = ImageRef.of(doc.getCharacterElement(at).getAttributes());
            if (ref == null) {
                return;
            }
            JPopupMenu menu = new JPopupMenu();

            JMenuItem sizeHeading = new JMenuItem("Size");
            sizeHeading.setEnabled(false);
            menu.add(sizeHeading);
            ButtonGroup widths = new ButtonGroup();
            int[] percents = {25, 50, 75, 100};
            String[] widthNames = {"Small (25%)", "Medium (50%)", "Large (75%)", "Full Width"};
            for (int i = 0; i < percents.length; i++) {
                int percent = percents[i];
                JRadioButtonMenuItem item =
                        new JRadioButtonMenuItem(widthNames[i], ref.widthPercent() == percent);
                // Each menu action captures "at" from when the menu opened. It acts on whatever
                // sits there when clicked, and setWidth checks again that a picture is still
                // there.
                item.addActionListener(e -> setWidth(at, percent));
                widths.add(item);
                menu.add(item);
            }
            menu.addSeparator();

            // A justified paragraph shows as left-aligned.
            int current = StyleConstants.getAlignment(
                    doc.getParagraphElement(at).getAttributes());
            ButtonGroup aligns = new ButtonGroup();
            int[] aligned = {StyleConstants.ALIGN_LEFT, StyleConstants.ALIGN_CENTER,
                                     StyleConstants.ALIGN_RIGHT};
            String[] alignNames = {"Align Left", "Centre", "Align Right"};
            for (int i = 0; i < aligned.length; i++) {
                int value = aligned[i];
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(alignNames[i],
                        current == value
                                || (value == StyleConstants.ALIGN_LEFT
                                && current == StyleConstants.ALIGN_JUSTIFIED));
                item.addActionListener(e -> {
                    SimpleAttributeSet a = new SimpleAttributeSet();
                    StyleConstants.setAlignment(a, value);
                    doc.setParagraphAttributes(at, 1, a, false);
                    updateFormatState();
                });
                aligns.add(item);
                menu.add(item);
            }
            menu.addSeparator();

            JMenuItem replace = new JMenuItem("Replace Picture\u2026");
            replace.addActionListener(e -> replacePicture(at, ref));
            menu.add(replace);

            File onDisk = fileOf(ref);
            JMenuItem show = new JMenuItem("Show in Folder");
            show.setEnabled(onDisk != null);
            show.addActionListener(e -> {
                try {
                    showInFolder(onDisk);
                } catch (IOException | RuntimeException ex) {
                    Dialogs.info(BookEditor.this, "Picture",
                            "The picture is stored here:\n" + onDisk.getAbsolutePath());
                }
            });
            menu.add(show);
            menu.addSeparator();

            JMenuItem remove = new JMenuItem("Remove Picture");
            remove.addActionListener(e -> {
                beginEdit();
                try {
                    removePicture(at);
                } catch (BadLocationException ignored) {
                    // nothing to remove
                } finally {
                    endEdit();
                }
            });
            menu.add(remove);

            menu.show(source, x, y);
        }

        private void setWidth(int at, int percent) {
            ImageRef ref = ImageRef.of(session.doc.getCharacterElement(at).getAttributes());
            if (ref == null) {
                return;
            }
            SimpleAttributeSet a = new SimpleAttributeSet();
            // Merging (replace=false) changes only the image attribute, so other character
            // attributes on the picture stay.
            a.addAttribute(ImageRef.ATTRIBUTE, ref.withWidth(percent));
            session.doc.setCharacterAttributes(at, 1, a, false);
            editor.select(at, at + 1);
            editor.repaint();
        }

        /** Swaps the file behind a picture, keeping its position and width. */
        private void replacePicture(int at, ImageRef ref) {
            File file = Dialogs.openFile(BookEditor.this, "Replace the picture",
                    new File(prefs.get("imageDir", System.getProperty("user.home"))),
                    Book.IMAGE_EXTENSIONS);
            if (file == null || book == null) {
                return;
            }
            // The chosen folder is remembered, so the next picker opens in the same place.
            prefs.put("imageDir", file.getParent());
            try {
                String path = book.addChapterImage(Images.read(file),
                        Files2.stripExtension(file.getName()));
                SimpleAttributeSet a = new SimpleAttributeSet();
                a.addAttribute(ImageRef.ATTRIBUTE, new ImageRef(path, ref.widthPercent()));
                session.doc.setCharacterAttributes(at, 1, a, false);
                editor.repaint();
            } catch (IOException e) {
                Dialogs.error(BookEditor.this, "Couldn't use that picture", Dialogs.friendly(e));
            }
        }
    }

    // ━━━━━ language and the dictionary ━━━━━

    private void offerDownload(Language language) {
        // Sizes of 1024 KB or more are shown in MB to one decimal place, for example 2560 KB shows
        // as "2.5 MB".
        String size = language.sizeKb() >= 1024 ? String.format("%.1f MB", language.sizeKb() / 1024.0)
                                                  : language.sizeKb() + " KB";
        Object[] options = {"Download", "Not Now", "Don't Ask Again"};
        int choice = JOptionPane.showOptionDialog(this,
                "This book seems to be written in " + language.name() + ".\n\n"
                        + "Download the " + language.name() + " spelling dictionary (about "
                        + size + ", " + language.licence() + ")?\n"
                        + "It's downloaded once and then works offline.",
                "Spelling dictionary", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);
        // Option index 2 is "Don't Ask Again". The declined language code is stored, so that
        // language isn't offered again. Closing the dialog returns -1, which counts as "Not Now".
        if (choice == 2) {
            prefs.put("spell.declined", language.code());
            offerLanguage = null;
            updateLanguageButton();
            return;
        }
        if (choice != 0) {
            return;
        }

        setBusy(true, "Downloading the " + language.name() + " dictionary…");
        new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                spell.download(language, p -> publish(p));
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                // Progress messages arrive in batches, and only the newest one is worth showing.
                busyOverlay.setDetail(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                // The overlay is cleared before get(), so it goes away whether the download
                // succeeded or failed.
                setBusy(false, null);
                try {
                    get();
                    setBookLanguage(language.code());
                    toast.show(language.name() + " spelling is ready");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // ExecutionException wraps the real failure from doInBackground. Its cause is
                    // shown when there is one.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Dialogs.error(BookEditor.this, "Couldn't download the dictionary",
                            Dialogs.friendly(cause)
                                    + "\n\nCheck your internet connection and try again.");
                }
            }
        }.execute();
    }

    private void showLanguages() {
        new LanguagesDialog(this, spell, language -> {
            // Installing the language that was offered for a book with no language set also sets
            // that language on the book. Any other install only rechecks the text.
            if (book != null && book.language().isEmpty() && offerLanguage != null
                    && offerLanguage.equals(language)) {
                setBookLanguage(language.code());
            } else {
                spelling.recheck();
            }
        }).setVisible(true);
    }

    private void showPersonalDictionary() {
        String edited = editWordList("Personal dictionary",
                "Words you've added with “Add to Dictionary”, one per line. They're accepted "
                        + "in all your books.", spell.personalWords());
        if (edited != null) {
            // Splitting on \R accepts any line ending, whether it was pasted or typed.
            spell.setPersonalWords(List.of(edited.split("\\R")));
            spelling.recheck();
        }
    }

    // ━━━━━ book details ━━━━━

    private void showBookDetails() {
        if (!mayWrite() || book == null) {
            return;
        }
        BookDetailsDialog.Result result = new BookDetailsDialog(this, book,
                spell::isInstalled, this::openCovers).showDialog();
        if (result == null) {
            return;
        }
        // The chapter is saved before a rename, because renaming moves the book folder and unsaved
        // edits must already be on disk.
        if (!saveCurrent(true)) {
            return;
        }
        String oldLanguage = book.language();
        try {
            if (!result.title().equals(book.title())) {
                // The view state is saved under the old book before the rename changes the folder
                // name it is keyed by.
                saveViewState();
                book = library.rename(book, result.title());
                // The new folder name is stored, so "lastBook" still reopens this book.
                prefs.put("lastBook", book.folderName());
            }
            book.setProperties(result.properties());
        } catch (UserException e) {
            Dialogs.error(this, "Book details", e.getMessage());
            return;
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't save the book details",
                    Dialogs.friendly(e) + "\n\nIf the book folder is open in another program, "
                            + "close it and try again.");
            return;
        }
        refreshBookHeader();
        updateTitle();

        // The offer is reset and spelling is rechecked only when the language actually changed. A
        // download is offered only when spellchecking is on and the dictionary is missing.
        if (!oldLanguage.equals(book.language())) {
            offerLanguage = null;
            Language l = Language.byCode(book.language());
            if (l != null && !spell.isInstalled(l)
                    && prefs.getBoolean("spellcheck", true)) {
                offerDownload(l);
            }
            spelling.recheck();
        }
        toast.show("Book details saved");
    }

    // ━━━━━ inline pictures ━━━━━

    /** Opens a file picker and inserts whatever the user chose, at the cursor. */
    private void insertPicture() {
        if (!mayWrite() || session == null || book == null) {
            return;
        }
        File file = Dialogs.openFile(this, "Insert a picture",
                new File(prefs.get("imageDir", System.getProperty("user.home"))),
                Book.IMAGE_EXTENSIONS);
        if (file == null) {
            return;
        }
        prefs.put("imageDir", file.getParent());
        pictures.insertFiles(List.of(file), editor.getSelectionEnd());
        editor.requestFocusInWindow();
    }

    // ━━━━━ versions ━━━━━

    /**
     * Keeps the chapter's file on disk as a version, once per session, before the
     * first edit replaces it.
     */
    private void keepVersionBeforeEditing(String chapter, ChapterSession s) {
        // The flag is set before the file is read, so a failed read isn't retried on every edit of
        // this session.
        if (s.baselineKept) {
            return;
        }
        s.baselineKept = true;
        // Starting the automatic-version clock here means the first AUTO version comes at least 30
        // minutes after the chapter was opened.
        s.lastAutoVersion = System.currentTimeMillis();
        try {
            File file = book.chapterFile(chapter);
            if (!file.isFile()) {
                return;
            }
            var doc = RtfStore.read(file);    // the file on disk, not the session
            book.versions().saveChapter(chapter, book.chapterTitle(chapter),
                    RtfStore.toBytes(doc),
                    RtfStore.countWords(doc.getText(0, doc.getLength())),
                    Versions.Kind.OPENED, "");
        } catch (IOException | BadLocationException | RuntimeException ignored) {
            // best effort
        }
    }

    /** Keeps at most one automatic version every 30 minutes. */
    private void keepAutomaticVersion(String chapter, ChapterSession s, byte[] rtf) {
        long now = System.currentTimeMillis();
        // 1800000 ms is 30 minutes.
        if (now - s.lastAutoVersion < 1800000L) {
            return;
        }
        s.lastAutoVersion = now;
        try {
            book.versions().saveChapter(chapter, book.chapterTitle(chapter), rtf,
                    RtfStore.countWords(s.doc.getText(0, s.doc.getLength())),
                    Versions.Kind.AUTO, "");
        } catch (IOException | BadLocationException | RuntimeException ignored) {
        }
    }

    /** The working copy of a chapter, reading the file only when it isn't already open. */
    private DefaultStyledDocument chapterDocument(String chapter) throws IOException {
        ChapterSession s = sessions.get(chapter);
        // An open session's document may hold unsaved edits. Those are preferred over the file on
        // disk.
        return s != null ? s.doc : RtfStore.read(book.chapterFile(chapter));
    }

    private static String textOf(StyledDocument doc) {
        try {
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    private static String versionName(Versions.Snapshot v) {
        return v.name().isEmpty() ? VersionsDialog.when(v.time()) : v.name();
    }

    /** The version the chapter's working copy was sprung from, when there still is one. */
    private Versions.Snapshot basedOn(String chapter) {
        String id = book.chapterVersion(chapter);
        if (id.isEmpty()) {
            return null;
        }
        for (var v : book.versions().switchable(chapter)) {
            if (v.id().equals(id)) {
                return v;
            }
        }
        return null;
    }

    /** Names the working copy after whatever it's known to be. */
    private void refreshVersionButton() {
        if (book == null || currentChapter == null || session == null) {
            versionButton.setVisible(false);
            return;
        }
        Versions vs = book.versions();
        // An unedited chapter may match a kept version exactly.
        Versions.Snapshot kept = session.dirty || session.sha == null
                ? null : vs.keptWith(currentChapter, session.sha);
        // Otherwise name the version this copy was continued from, marked as edited.
        Versions.Snapshot based = kept != null ? kept : basedOn(currentChapter);
        int others = vs.switchable(currentChapter).size();

        String text;
        if (kept != null) {
            text = "Version: " + versionName(kept);
        } else if (based != null) {
            text = "Version: " + versionName(based) + " (edited)";
        } else if (others == 0) {
            text = "Versions";
        } else {
            text = others + (others == 1 ? " version" : " versions");
        }
        // Keep long version names from widening the button.
        if (text.length() > 48) {
            text = text.substring(0, 46) + "…";
        }
        versionButton.setText(text);
        versionButton.setIcon(Icons.chevronDown());
        versionButton.setHorizontalTextPosition(SwingConstants.LEFT);
        versionButton.setForeground(Theme.current().muted());
        versionButton.setVisible(true);
    }

    private void showVersionMenu() {
        if (book == null || currentChapter == null) {
            return;
        }
        // The chapter is saved first, so the list of versions reflects the current text before a
        // switch.
        saveCurrent(false);
        JPopupMenu menu = new JPopupMenu();
        fillVersionMenu(menu);
        menu.show(versionButton, 0, versionButton.getHeight() + 2);
    }

    /** Builds a submenu whose list of versions is filled each time it opens. */
    private JMenu switchVersionMenu() {
        JMenu menu = new JMenu("Switch to Version");
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // The submenu is rebuilt every time it opens, so it always lists the current
                // chapter's versions instead of stale ones.
                menu.removeAll();
                if (book == null || currentChapter == null) {
                    JMenuItem none = new JMenuItem("Open a chapter first");
                    none.setEnabled(false);
                    menu.add(none);
                } else {
                    saveCurrent(false);
                    fillVersionMenu(menu.getPopupMenu());
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        return menu;
    }

}

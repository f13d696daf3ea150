/*
 * A modal dialog that loads a book's current details into a form, lets the writer edit them and
 * choose a cover, and returns them only when Save passes its title check. The constructor builds
 * the layout and fills the fields from the book. It then attaches document listeners so that
 * refresh keeps the ISBN note and the blurb word count up to date. showDialog blocks in setVisible
 * until the dialog is disposed, then returns the result field. Only save sets that field, so
 * Cancel, Escape, the window's close button and the "Covers & Images…" item all leave it null. The
 * cover choice is kept in the cover field, which the popup menu and addImage change and save
 * writes out by file name.
 */
package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import justwrite.Book;
import justwrite.Images;
import justwrite.Prefs;
import justwrite.spell.Language;

/** The details each book keeps: title, subtitle, author, series, genre, language, ISBN, blurb and the cover image. */
public final class BookDetailsDialog extends JDialog {

    /** What the writer entered: the title the book is known by, and everything else, keyed by property name. */
    public record Result(String title, Map<String, String> properties) {
    }

    /**
     * Presets for the editable genre box. A genre the writer types that is not in this list is
     * still saved, because save reads the editor's text.
     */
    private static final String[] GENRES = {"Literary fiction", "Mystery", "Thriller & suspense", "Crime", "Romance",
            "Fantasy", "Science fiction", "Horror", "Historical fiction", "Adventure", "Young adult", "Children’s",
            "Humour", "Short stories", "Poetry", "Memoir", "Biography", "History", "Self-help", "Business",
            "Health & wellbeing", "Travel", "Cookery", "Religion & spirituality", "Non-fiction"};

    private final Book book;
    private final Runnable manageCovers;
    /**
     * Set only by save. Any other way of closing leaves it null, and showDialog reports that as a
     * cancel.
     */
    private Result result;

    private final JTextField titleField = new JTextField(28);
    private final JTextField subtitleField = new JTextField(28);
    private final JTextField authorField = new JTextField(28);
    private final JTextField seriesField = new JTextField(28);
    private final JComboBox<String> genreCombo = new JComboBox<>(GENRES);
    /**
     * Typed as Object because the first item is a plain string meaning "detect", and every later
     * item is a LanguageItem. save tells them apart with instanceof.
     */
    private final JComboBox<Object> languageCombo = new JComboBox<>();
    private final JTextField isbnField = new JTextField(18);
    private final JLabel isbnNote = new JLabel(" ");
    private final JTextArea synopsisArea = new JTextArea(6, 28);
    private final JLabel synopsisCount = new JLabel(" ");
    private final CoverThumb coverThumb;
    private final JLabel coverName = new JLabel(" ");
    /**
     * The chosen cover image, or null when there is none. Only its file name goes into the saved
     * properties.
     */
    private File cover;

    public BookDetailsDialog(JFrame parent, Book book, Predicate<Language> hasDictionary, Runnable manageCovers) {
        super(parent, "Book details", true);
        this.book = book;
        this.manageCovers = manageCovers;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Theme t = Theme.current();

        // Created here, before the cover panel is assembled and before showCover runs further
        // down, because both of those use coverThumb.
        coverThumb = new CoverThumb(this::showCoverMenu, 104, 152);

        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        JPanel head = new JPanel(new BorderLayout(0, 4)); head.setOpaque(false);
        JLabel title = new JLabel("Book details"); title.setFont(UIFonts.serif(Font.PLAIN, 22));
        JLabel sub = new JLabel("Used for the title page, the copyright page, ebook details and the back cover.");
        sub.setForeground(t.muted());
        head.add(title, BorderLayout.NORTH); head.add(sub, BorderLayout.SOUTH);

        // The fields, in a two-column grid.
        JPanel fields = new JPanel(new GridBagLayout()); fields.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is shared by every row. addRow resets gridx, gridy, weightx and
        // fill for each cell, but anchor and insets carry over, so the NORTHWEST anchor set before
        // the blurb row applies to that row and to any row added after it.
        c.insets = new Insets(4, 0, 4, 12); c.anchor = GridBagConstraints.WEST;
        int y = 0;
        addRow(fields, c, y++, "Title", titleField);
        addRow(fields, c, y++, "Subtitle", subtitleField);
        addRow(fields, c, y++, "Author", authorField);
        addRow(fields, c, y++, "Series", seriesField);
        genreCombo.setEditable(true);                                // a preset to pick, or the writer's own word
        addRow(fields, c, y++, "Genre", genreCombo);
        addRow(fields, c, y++, "Language", languageCombo);

        JPanel isbnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)); isbnRow.setOpaque(false);
        isbnRow.add(isbnField); isbnRow.add(Box.createHorizontalStrut(10));
        isbnNote.setFont(UIFonts.ui(11.5f));
        isbnRow.add(isbnNote);
        addRow(fields, c, y++, "ISBN", isbnRow);

        // The blurb: the paragraph on the back cover and in online stores.
        synopsisArea.setLineWrap(true);
        synopsisArea.setWrapStyleWord(true);
        synopsisArea.setFont(UIFonts.ui(13));
        synopsisArea.setMargin(new Insets(6, 8, 6, 8));
        JScrollPane blurb = new JScrollPane(synopsisArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        blurb.setPreferredSize(new Dimension(360, 128));
        JPanel blurbBox = new JPanel(new BorderLayout(0, 3)); blurbBox.setOpaque(false);
        blurbBox.add(blurb, BorderLayout.CENTER);
        synopsisCount.setFont(UIFonts.ui(11.5f)); synopsisCount.setForeground(t.faint());
        blurbBox.add(synopsisCount, BorderLayout.SOUTH);
        c.anchor = GridBagConstraints.NORTHWEST;                     // a label is fine beside the top of the box
        addRow(fields, c, y++, "Blurb", blurbBox);

        // The cover, to the fields' right.
        JPanel cov = new JPanel(); cov.setOpaque(false); cov.setLayout(new BoxLayout(cov, BoxLayout.Y_AXIS));
        JLabel ch = new JLabel("COVER"); ch.setFont(UIFonts.ui(Font.BOLD, 10.5f)); ch.setForeground(t.faint());
        JButton change = new JButton("Change…"); change.addActionListener(e -> showCoverMenu());
        coverName.setFont(UIFonts.ui(11.5f)); coverName.setForeground(t.muted());
        cov.add(ch); cov.add(Box.createVerticalStrut(8)); cov.add(coverThumb);
        cov.add(Box.createVerticalStrut(6)); cov.add(coverName);
        cov.add(Box.createVerticalStrut(8)); cov.add(change);
        for (JComponent jc : new JComponent[]{ch, coverThumb, coverName, change}) jc.setAlignmentX(LEFT_ALIGNMENT);
        cov.setBorder(BorderFactory.createEmptyBorder(4, 12, 0, 0));

        JPanel body = new JPanel(new BorderLayout(12, 0)); body.setOpaque(false);
        body.add(fields, BorderLayout.CENTER);
        body.add(cov, BorderLayout.EAST);

        // Where the book lives, and the way in or out.
        JLabel where = new JLabel("Stored in " + shortPath(book.dir()));
        where.setFont(UIFonts.ui(11.5f)); where.setForeground(t.faint());
        where.setToolTipText(book.dir().getAbsolutePath());

        JButton cancel = new JButton("Cancel");
        JButton save = new JButton("Save"); save.putClientProperty(FlatButtonUI.STYLE, "primary");
        cancel.addActionListener(e -> dispose());
        save.addActionListener(e -> save());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); buttons.setOpaque(false);
        buttons.add(cancel); buttons.add(save);

        JPanel bottom = new JPanel(new BorderLayout(12, 0)); bottom.setOpaque(false);
        bottom.add(where, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);

        root.add(head, BorderLayout.NORTH);
        root.add(body, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);
        setContentPane(root);

        JRootPane rp = getRootPane();
        rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        // Escape disposes the dialog just as Cancel does, leaving result null.
        rp.getActionMap().put("close", new AbstractAction() { public void actionPerformed(ActionEvent e) { dispose(); } });

        // The values on offer.
        titleField.setText(book.title());
        subtitleField.setText(book.subtitle());
        String author = book.author();
        // A book without its own author starts with the author stored in preferences under
        // "export.author". If the writer saves, that name becomes the book's author.
        authorField.setText(author.isEmpty() ? Prefs.get().get("export.author", "") : author);
        seriesField.setText(book.property("series"));
        // On an editable combo, setSelectedItem shows any string, so a genre that is not in GENRES
        // still appears as it was saved.
        genreCombo.setSelectedItem(book.property("genre"));

        languageCombo.addItem("Detect from the writing");
        // The default selection is the "detect" item. It is replaced only when a language's code
        // equals the book's language, so an empty or unmatched code falls back to detection.
        Object selected = languageCombo.getItemAt(0);
        for (Language lang : Language.ALL) {
            // hasDictionary is asked once per language, while the dialog is built. The "not
            // downloaded" label does not update while the dialog stays open.
            LanguageItem item = new LanguageItem(lang, hasDictionary.test(lang));
            languageCombo.addItem(item);
            if (lang.code().equals(book.language())) selected = item;
        }
        languageCombo.setSelectedItem(selected);
        languageCombo.setToolTipText("Used for spell checking and in ebook details");

        isbnField.setText(book.property("isbn"));
        isbnField.setToolTipText("Leave empty if you don't have one yet. KDP can give you a free ISBN for paperbacks.");

        synopsisArea.setText(book.property("synopsis"));
        // Puts the caret back at the start after setText, so the scroll pane opens on the
        // beginning of a long blurb.
        synopsisArea.setCaretPosition(0);

        cover = book.coverImage();
        showCover();

        // Only insert and remove call refresh, since those are the events that carry text edits.
        // The listeners are added after the fields are filled, so the explicit refresh call below
        // is what sets the note and the word count for the loaded values.
        DocumentListener refresh = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { refresh(); }
            public void removeUpdate(DocumentEvent e) { refresh(); }
            public void changedUpdate(DocumentEvent e) { }
        };
        isbnField.getDocument().addDocumentListener(refresh);
        synopsisArea.getDocument().addDocumentListener(refresh);
        refresh();

        // pack runs before setResizable(false), so the dialog is fixed at the preferred size of
        // its contents.
        getRootPane().setDefaultButton(save);
        pack();
        setResizable(false);
        setLocationRelativeTo(parent);
    }

    /** A language in the language box; notes whether a spelling dictionary is downloaded for it. */
    private record LanguageItem(Language language, boolean installed) {
        @Override public String toString() {
            // The combo box shows toString, which is how the "not downloaded" note reaches the
            // writer.
            return language.name() + (installed ? "" : "  (spelling dictionary not downloaded)");
        }
    }

    /** The label at `gridx=0` and the field at `gridx=1`, on row `gridy`. */
    private static void addRow(JPanel p, GridBagConstraints c, int gridy, String label, JComponent field) {
        // The label column has no weight and no fill, so it keeps its natural width, while the
        // field column takes all the extra width. The top padding on the label applies only to a
        // JPanel field under a NORTHWEST anchor. That is the blurb box. The ISBN row is also a
        // JPanel, but it was added while the anchor was still WEST.
        c.gridy = gridy;
        c.gridx = 0; c.weightx = 0; c.fill = GridBagConstraints.NONE;
        JLabel l = new JLabel(label);
        l.setForeground(Theme.current().muted());
        if (field instanceof JPanel && c.anchor == GridBagConstraints.NORTHWEST)
            l.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));    // sit beside the top of the box
        p.add(l, c);
        c.gridx = 1; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
        p.add(field, c);
    }

    // ----- ISBN

    private void refresh() {
        String raw = isbnField.getText().trim();
        if (raw.isEmpty()) {
            // A single space rather than empty text, so the label keeps the height of one line and
            // the row does not shrink when the note clears.
            isbnNote.setText(" ");
            isbnNote.setIcon(null);
        } else if (isValidIsbn(raw)) {
            // The colour the goal gauge uses for full progress. It is captured in the icon's
            // colour supplier and also used for the text.
            Color good = GoalGauge.colorFor(1, Theme.current());
            isbnNote.setText("Valid ISBN");
            isbnNote.setIcon(Icons.check().sized(12).color(() -> good));
            isbnNote.setForeground(good);
        } else {
            isbnNote.setText("Check this ISBN");
            isbnNote.setIcon(null);
            isbnNote.setForeground(Theme.current().danger());
        }

        String blurb = synopsisArea.getText().strip();
        // The text is stripped first so that leading whitespace cannot produce an empty first
        // token. For example, "  Two   words " strips to "Two   words", which splits into 2. Past
        // 200 words, a warning is appended to the count.
        int words = blurb.isEmpty() ? 0 : blurb.split("\\s+").length;
        synopsisCount.setText(words == 0
                ? "A short description for the back cover and online stores."
                : words + (words == 1 ? " word" : " words") + (words > 200
                        ? " — over 200 words may not fit on the back cover" : ""));
    }

    /** Whether `isbn` is a valid ISBN-10 or ISBN-13 (spaces, dashes and a leading “ISBN” are ignored). */
    public static boolean isValidIsbn(String isbn) {
        // Spaces and dashes are removed and the text is upper-cased, so a prefix such as "isbn: "
        // and a lowercase "x" are both accepted. For example, "ISBN: 978-0-306" becomes
        // "ISBN:978…", and the next line strips the "ISBN" and then the colon.
        String s = isbn.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        if (s.startsWith("ISBN")) s = s.substring(4).replaceFirst("^:", "");
        if (s.matches("\\d{13}")) {
            // ISBN-13 check: digits are weighted 1,3,1,3…, and the total must be a multiple of 10.
            // For 9780306406157 the weighted total is 100, so it is valid.
            int sum = 0;
            for (int i = 0; i < 13; i++) sum += (s.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            return sum % 10 == 0;
        }
        if (s.matches("\\d{9}[\\dX]")) {
            // ISBN-10 check: digits are weighted from 10 down to 1, and the regex lets X (worth
            // 10) appear only in the last place. The total must be divisible by 11. For 0306406152
            // the total is 132, which is 12×11, so it is valid.
            int sum = 0;
            for (int i = 0; i < 10; i++) sum += (s.charAt(i) == 'X' ? 10 : s.charAt(i) - '0') * (10 - i);
            return sum % 11 == 0;
        }
        return false;
    }

    // ----- Cover image

    private void showCover() {
        coverThumb.setImage(cover);
        // Names longer than 22 characters are shortened, and the tooltip keeps the full name. With
        // no cover, the tooltip is removed.
        coverName.setText(cover == null ? "No cover yet" : shorten(cover.getName(), 22));
        coverName.setToolTipText(cover == null ? null : cover.getName());
    }

    /**
     * Paths of 64 characters or fewer are shown whole. Longer paths keep their head and their last
     * two names. For example, with an 80-character path ending in "Books/Novel" (11 characters),
     * the head is 64−11−2 = 51 characters, then "…", a separator and "Books/Novel", giving 64 in
     * total. The head never drops below 3 characters, so a very long tail can push the result past
     * 64.
     */
    private static String shortPath(File dir) {
        String full = dir.getAbsolutePath();
        if (full.length() <= 64) return full;
        File parent = dir.getParentFile();
        String keep = (parent == null ? "" : parent.getName() + File.separator) + dir.getName();
        return full.substring(0, Math.max(3, 64 - keep.length() - 2)) + "…" + File.separator + keep;
    }

    private static String shorten(String s, int max) {
        // The result is at most max characters: max−1 characters plus the ellipsis. With max 22, a
        // 30-character name keeps 21 characters and gets "…".
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    /** Shows the menu of images in the book, to pick the cover from. */
    private void showCoverMenu() {
        // The menu is rebuilt from book.images() on every call, so an image added through addImage
        // appears the next time it opens. Picking an image changes only the dialog's cover field,
        // which is not stored until Save.
        JPopupMenu menu = new JPopupMenu();
        List<File> images = book.images();
        ButtonGroup group = new ButtonGroup();
        for (File image : images) {
            JRadioButtonMenuItem it = new JRadioButtonMenuItem(image.getName(), image.equals(cover));
            it.addActionListener(e -> { cover = image; showCover(); });
            group.add(it);
            menu.add(it);
        }
        if (!images.isEmpty()) menu.addSeparator();
        JMenuItem add = new JMenuItem("Add Image…");
        add.addActionListener(e -> addImage());
        menu.add(add);
        JMenuItem manage = new JMenuItem("Covers & Images…");
        // Disposes this dialog first, so it closes with result still null and any edits in the
        // form are dropped before the other handler runs.
        manage.addActionListener(e -> { dispose(); manageCovers.run(); });
        menu.add(manage);
        // Opens beside the thumbnail's right edge with a 4-pixel gap, level with its top.
        menu.show(coverThumb, coverThumb.getWidth() + 4, 0);
    }

    /** Copies an image into the book and chooses it as the cover. */
    private void addImage() {
        Prefs prefs = Prefs.get();
        // Opens in the folder last used for images, falling back to the home directory the first
        // time.
        File file = Dialogs.openFile(this, "Choose a cover for “" + book.title() + "”",
                new File(prefs.get(Prefs.IMAGE_DIR, System.getProperty("user.home"))), Book.IMAGE_EXTENSIONS);
        if (file == null) return;
        // The folder is remembered as soon as a file is picked, even if reading or adding the
        // image then fails.
        prefs.put(Prefs.IMAGE_DIR, file.getParent());
        try {
            Images.read(file);                                       // validates it, before copying
            // cover changes only when both reading and adding succeed. On an IOException the
            // previous cover stays and an error is shown.
            cover = book.addImage(file);
            showCover();
        } catch (IOException ex) {
            Dialogs.error(this, "Couldn't add the image", Dialogs.friendly(ex));
        }
    }

    // ----- Saving

    private void save() {
        // Runs of whitespace, line breaks included, collapse to single spaces. For example, "  The
        // Long\nWay " becomes "The Long Way". A blank title keeps the dialog open and puts focus
        // back on the title field.
        String newTitle = titleField.getText().replaceAll("\\s+", " ").trim();
        if (newTitle.isEmpty()) {
            Dialogs.error(this, "Book details", "Please enter a title for the book.");
            titleField.requestFocusInWindow();
            return;
        }
        // Every key is written, with an empty string for a cleared value, so the receiver sees
        // each property in a fixed order.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("subtitle", subtitleField.getText().trim());
        out.put("author", authorField.getText().trim());
        out.put("series", seriesField.getText().trim());
        // Reads the editor's current text rather than the selected item, so a genre that was typed
        // but never committed with Enter is still saved.
        Object genre = genreCombo.getEditor().getItem();
        out.put("genre", genre == null ? "" : genre.toString().trim());
        // The "detect" string is not a LanguageItem, so choosing it saves an empty language.
        out.put("language", languageCombo.getSelectedItem() instanceof LanguageItem li ? li.language().code() : "");
        out.put("isbn", isbnField.getText().trim());
        out.put("synopsis", synopsisArea.getText().strip());
        out.put("cover", cover == null ? "" : cover.getName());
        result = new Result(newTitle, out);
        dispose();
    }

    /** Shows the dialog; returns what was entered, or null if cancelled. */
    public Result showDialog() {
        // Blocks here because the dialog is modal, and returns once it has been disposed.
        setVisible(true);
        return result;
    }
}

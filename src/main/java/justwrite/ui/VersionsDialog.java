package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import justwrite.Book;
import justwrite.ImageRef;
import justwrite.RtfStore;
import justwrite.history.TextDiff;
import justwrite.history.Versions;

/**
 * The version history. Pick a saved version, see a preview, and either bring
 * a chapter back to it or make a copy of the book as it was.
 *
 * <p>It opens in one of two modes:
 * <ul>
 * <li><b>For a chapter</b> – {@code file} is the chapter. The list offers that
 *     chapter's versions, and "Switch to This Version" swaps that one
 *     chapter's text.</li>
 * <li><b>For the whole book</b> – {@code file} is {@code null}. The list offers
 *     the whole-book versions. The preview shows one chapter of the chosen
 *     version at a time, which can be switched to or brought back, and the
 *     version can be made into a separate copy of the book.</li>
 * </ul>
 *
 * <p>Changes are measured against the chapter's current text as the host
 * reports it, with removed text struck through and added text highlighted.
 */
public final class VersionsDialog extends JDialog {

    /**
     * What the dialog needs from the screen it was opened for. The dialog only
     * reads the current text and writes through these calls.
     */
    public interface Host {
        /** The text of the chapter as it is now. */
        String currentText(String file);

        /** Whether changes may be written. */
        boolean mayWrite();

        /** Saves the current text of the chapter as a named version. */
        boolean saveChapterVersion(String file, String name);

        /** Saves a named version of the whole book. */
        boolean saveBookVersion(String name);

        /** The sha of what the chapter holds right now, or null. */
        String currentSha(String file);

        /** Puts a chapter's version back into the book, which switches to it. */
        boolean restoreChapter(String file, Versions.Snapshot version, Versions.Entry entry);

        /** Adds a chapter back at the end of the book. */
        boolean addChapter(Versions.Entry entry);

        /** Turns a whole-book version into a separate copy of what it held. */
        boolean copyBook(Versions.Snapshot version);
    }

    public static void showChapter(Window parent, Book book, String file, Host host) {
        new VersionsDialog(parent, book, file, host).setVisible(true);
    }

    public static void showBook(Window parent, Book book, Host host) {
        new VersionsDialog(parent, book, null, host).setVisible(true);
    }

    private final Book book;
    private final Versions versions;
    private final Host host;

    /**
     * The chapter these versions belong to, or {@code null} for a whole-book
     * history. The two modes read different snapshot kinds and preview
     * different pieces of them.
     */
    private final String file;

    private final DefaultListModel<Versions.Snapshot> model = new DefaultListModel<>();
    private final JList<Versions.Snapshot> list = new JList<>(model);

    private final DefaultListModel<Versions.Entry> chapterModel = new DefaultListModel<>();
    private final JList<Versions.Entry> chapterList = new JList<>(chapterModel);
    private final JTextPane preview = new JTextPane();
    private final JCheckBox showChanges = new JCheckBox("Highlight changes since this version", true);
    private final JLabel summary = new JLabel(" ");
    private final JLabel legend = new JLabel();
    private final JButton restore = new JButton();
    private final JButton copyBook = new JButton("Make a Copy of the Book…");
    private final JButton rename = new JButton("Name This Version…");

    /** Cached sha of each chapter's current text, "" when the host has none. */
    private final Map<String, String> shaNow = new HashMap<>();

    private final JPanel emptyNote = new JPanel(new BorderLayout());
    private final JPanel body = new JPanel(new BorderLayout(14, 0));

    private VersionsDialog(Window parent, Book book, String file, Host host) {
        super(parent, file == null
                ? "Versions of “" + book.title() + "”"
                : "Version history", ModalityType.APPLICATION_MODAL);
        this.book = book;
        this.versions = book.versions();
        this.host = host;
        this.file = file;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        build();
        // Reload before pack so the dialog is sized around whichever panel is shown.
        reload(null);
        pack();
        setLocationRelativeTo(parent);
    }

    private void build() {
        Theme theme = Theme.current();
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        JPanel head = new JPanel(new BorderLayout(0, 4));
        head.setOpaque(false);
        JLabel title = new JLabel(file == null
                ? "Versions of the whole book"
                : "Version history of “" + book.chapterTitle(file) + "”");
        title.setFont(UIFonts.serif(Font.PLAIN, 22f));
        JLabel sub = new JLabel(file == null
                ? "<html>Save a version of the whole book before big changes, such as sending it to an editor. You can bring<br>back any chapter from it, or make a separate copy of the book as it was.</html>"
                : "<html>Each version is named by when it was made; give it a name of your own to tell drafts apart.<br>Switching keeps the chapter's current text as a version, so you can always switch back.<br>JustWrite also keeps one when you start changing a chapter and every half hour while you write.</html>");
        sub.setForeground(theme.muted());
        head.add(title, BorderLayout.NORTH);
        head.add(sub, BorderLayout.SOUTH);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new VersionRenderer());
        list.setBackground(theme.paper());
        // Act only when the selection has settled, not on each step of a drag.
        list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) versionSelected(); });
        list.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { popup(e); }
            @Override public void mouseReleased(MouseEvent e) { popup(e); }
        });
        JScrollPane listScroll = scroll(list, new Dimension(270, 420));

        preview.setEditable(false);
        preview.setBackground(theme.paper());
        preview.setForeground(theme.text());
        preview.setFont(UIFonts.serif(Font.PLAIN, 15f));
        preview.setMargin(new Insets(14, 18, 14, 18));
        JScrollPane previewScroll = scroll(preview, new Dimension(560, 420));
        previewScroll.getVerticalScrollBar().setUnitIncrement(24);

        showChanges.setOpaque(false);
        showChanges.addActionListener(e -> showPreview());
        legend.setFont(UIFonts.ui(12f));
        legend.setForeground(theme.muted());
        summary.setFont(UIFonts.ui(12f));
        summary.setForeground(theme.muted());
        JPanel previewBox = new JPanel(new BorderLayout(0, 8));
        previewBox.setOpaque(false);
        JPanel above = new JPanel(new BorderLayout(10, 0));
        above.setOpaque(false);
        above.add(showChanges, BorderLayout.WEST);
        above.add(legend, BorderLayout.EAST);
        previewBox.add(above, BorderLayout.NORTH);
        previewBox.add(previewScroll, BorderLayout.CENTER);
        previewBox.add(summary, BorderLayout.SOUTH);

        if (file == null) {
            chapterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            chapterList.setCellRenderer(new ChapterRenderer());
            chapterList.setBackground(theme.paper());
            chapterList.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) { showPreview(); updateButtons(); }
            });
            JScrollPane chaptersScroll = scroll(chapterList, new Dimension(220, 420));
            JPanel column = new JPanel(new BorderLayout(0, 8));
            column.setOpaque(false);
            JLabel chaptersTitle = new JLabel("CHAPTERS IN THIS VERSION");
            chaptersTitle.setFont(UIFonts.ui(Font.BOLD, 11f));
            chaptersTitle.setForeground(theme.faint());
            column.add(chaptersTitle, BorderLayout.NORTH);
            column.add(chaptersScroll, BorderLayout.CENTER);
            JPanel middle = new JPanel(new BorderLayout(14, 0));
            middle.setOpaque(false);
            middle.add(column, BorderLayout.WEST);
            middle.add(previewBox, BorderLayout.CENTER);
            // In whole-book mode the chapter column is wrapped around the preview, so the body
            // below adds both at once.
            previewBox = middle;
        }

        body.setOpaque(false);
        body.add(listScroll, BorderLayout.WEST);
        body.add(previewBox, BorderLayout.CENTER);

        emptyNote.setOpaque(false);
        JLabel empty = new JLabel(
                file == null
                        ? "<html><div style='text-align:center'>No versions of the whole book yet.<br><br>Save one now, then carry on writing: you can always come back to it.</div></html>"
                        : "<html><div style='text-align:center'>No earlier versions of this chapter yet.<br><br>JustWrite keeps one as soon as you start changing it,<br>or you can save one yourself now.</div></html>",
                SwingConstants.CENTER);
        empty.setForeground(theme.muted());
        // Both modes use the same width so the dialog keeps its size when the body and the empty
        // note are swapped.
        empty.setPreferredSize(new Dimension(file == null ? 840 : 840, 300));
        emptyNote.add(empty, BorderLayout.CENTER);

        JButton saveNow = new JButton(file == null
                ? "Save a Version of the Book…" : "Save a Version Now…");
        saveNow.addActionListener(e -> saveNow());
        restore.putClientProperty(FlatButtonUI.STYLE, "primary");
        restore.addActionListener(e -> restoreSelected());
        copyBook.addActionListener(e -> {
            Versions.Snapshot s = list.getSelectedValue();
            // The dialog closes only if the copy succeeded.
            if (s != null && host.copyBook(s)) dispose();
        });
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new BorderLayout(12, 0));
        buttons.setOpaque(false);
        rename.addActionListener(e -> nameSelected());
        // Saving and naming sit on the left; actions on the selected version on the right.
        JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        leftButtons.setOpaque(false);
        leftButtons.add(saveNow);
        leftButtons.add(rename);
        JPanel rightButtons = new JPanel();
        rightButtons.setLayout(new BoxLayout(rightButtons, BoxLayout.X_AXIS));
        rightButtons.setOpaque(false);
        if (file == null) {
            rightButtons.add(copyBook);
            rightButtons.add(Box.createHorizontalStrut(8));
        }
        rightButtons.add(restore);
        rightButtons.add(Box.createHorizontalStrut(8));
        rightButtons.add(close);
        buttons.add(leftButtons, BorderLayout.WEST);
        buttons.add(rightButtons, BorderLayout.EAST);

        root.add(head, BorderLayout.NORTH);
        root.add(body, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { dispose(); }
        });
    }

    private static JScrollPane scroll(JComponent view, Dimension preferred) {
        JScrollPane s = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        s.setBorder(new RoundedBorder(10, new Insets(4, 4, 4, 4)));
        s.getViewport().setBackground(Theme.current().paper());
        s.setPreferredSize(preferred);
        return s;
    }

    /** (Re)reads the versions for this chapter or this book. */
    private void reload(String selectId) {
        // Clear the cached shas so the "now" marks and the restore button reflect the chapter text
        // after a save, rename or delete.
        shaNow.clear();
        model.clear();
        for (Versions.Snapshot s : file == null
                ? versions.bookVersions() : versions.forChapter(file)) {
            model.addElement(s);
        }
        boolean any = !model.isEmpty();
        Container content = getContentPane();
        // Swap which of the two panels fills the centre, so the empty note and the list never show
        // together; the removal is a no-op when that panel isn't there yet, as on the first call
        // from the constructor.
        content.remove(any ? emptyNote : body);
        content.add(any ? body : emptyNote, BorderLayout.CENTER);
        content.revalidate();
        content.repaint();

        // If selectId is null or no longer listed, the first version is selected, so a freshly
        // saved version (reload(null)) lands on the top row and whatever order Versions returns
        // decides which that is.
        int keep = 0;
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i).id().equals(selectId)) keep = i;
        }
        // Selecting fires versionSelected through the listener, which refills the chapter list and
        // the preview. Setting the same index again fires no event, so updateButtons is called
        // below regardless.
        if (any) { list.setSelectedIndex(keep); list.ensureIndexIsVisible(keep); }
        updateButtons();
    }

    /** Fills the chapter list for the selected whole-book version, then previews. */
    private void versionSelected() {
        if (file == null) {
            chapterModel.clear();
            Versions.Snapshot snapshot = list.getSelectedValue();
            if (snapshot != null) {
                for (Versions.Entry entry : snapshot.chapters()) chapterModel.addElement(entry);
                if (!chapterModel.isEmpty()) chapterList.setSelectedIndex(0);
            }
        }
        showPreview();
        updateButtons();
    }

    /**
     * The entry shown in the preview: in chapter mode the highlighted version of
     * this chapter; in whole-book mode the chapter selected under the highlighted
     * snapshot. Null when nothing is chosen.
     */
    private Versions.Entry selectedEntry() {
        Versions.Snapshot snapshot = list.getSelectedValue();
        if (snapshot == null) return null;
        if (file != null) return snapshot.entry(file);
        return chapterList.getSelectedValue();
    }

    /** The sha of what the chapter holds right now, or "" when the host has none. */
    private String shaNow(String chapterFile) {
        // The host is asked once per chapter per reload; a null answer is stored as "" so it is
        // cached too, and "" never equals a real sha.
        return shaNow.computeIfAbsent(chapterFile, name -> {
            String sha = host.currentSha(name);
            return sha == null ? "" : sha;
        });
    }

    /**
     * Whether the version is what the chapter holds right now. Only chapter
     * mode marks a version as current.
     */
    private boolean isCurrent(Versions.Snapshot snapshot) {
        if (file != null) {
            Versions.Entry entry = snapshot.entry(file);
            // Chapter mode can list whole-book snapshots; one that lacks this chapter returns no
            // entry and is never marked current.
            return entry != null && entry.sha().equals(shaNow(file));
        }
        return false;
    }

    private void nameSelected() {
        Versions.Snapshot snapshot = list.getSelectedValue();
        if (snapshot == null || !host.mayWrite()) return;
        String name = Dialogs.prompt(this, "Name this version",
                "<html>A name for the version from " + when(snapshot.time())
                        + "<br>(leave it empty to go back to just the date and time):</html>",
                snapshot.name());
        // A null name means cancelled; an empty one clears the name back to the date and time.
        if (name == null) return;
        try {
            versions.rename(snapshot, name);
            // Re-select the renamed version so the list stays where it was.
            reload(snapshot.id());
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't name the version", Dialogs.friendly(e));
        }
    }

    private void updateButtons() {
        // In whole-book mode a chapter of the snapshot may since have been removed from the book;
        // then the button brings it back instead of switching.
        Versions.Entry entry = selectedEntry();
        boolean inBook = entry != null && book.chapters().contains(entry.file());
        restore.setText(file != null ? "Switch to This Version"
                : entry != null && !inBook ? "Bring Back This Chapter" : "Switch Chapter to This Version");
        // Switching to the text the chapter already has would change nothing.
        restore.setEnabled(entry != null && (!inBook
                || !entry.sha().equals(shaNow(entry.file()))));
        boolean something = list.getSelectedValue() != null;
        rename.setEnabled(something);
        copyBook.setEnabled(something);
        restore.setToolTipText(entry == null ? null
                : inBook
                ? "Shows this version in the chapter. The text it has now is kept as a version, so you can switch back."
                : "Adds this chapter back to the end of the book");
    }

    /**
     * Builds the right pane: either the chapter as it stood then, or — when the
     * chapter is in the book — that text with the difference marked on top of it.
     */
    private void showPreview() {
        Versions.Entry entry = selectedEntry();
        Theme theme = Theme.current();
        if (entry == null) {
            preview.setDocument(new DefaultStyledDocument());
            summary.setText(" ");
            legend.setText(" ");
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            DefaultStyledDocument doc = RtfStore.read(versions.read(entry.sha()));
            // The comparison needs the chapter's live text, which exists only while the chapter is
            // in the book; otherwise the plain version is shown and the checkbox is disabled.
            String now = book.chapters().contains(entry.file()) ? host.currentText(entry.file()) : null;
            // Both sides go through plain() so a picture compares as the words [picture] rather
            // than as its placeholder text.
            String then = plain(doc.getText(0, doc.getLength()));
            showChanges.setEnabled(now != null);
            if (now != null && showChanges.isSelected()) {
                List<TextDiff.Part> diff = TextDiff.diff(then, plain(now));
                preview.setDocument(diffDocument(diff));
                // counts[0] is words added and counts[1] words removed, as the summary line reads
                // them; both zero means nothing changed.
                int[] counts = TextDiff.wordChanges(diff);
                summary.setText(counts[0] == 0 && counts[1] == 0
                        ? "The same as the chapter now."
                        : "Since this version: " + words(counts[0]) + " added, " + words(counts[1]) + " removed.");
                // The legend takes the same colours as the bands, so it follows the theme; hex()
                // drops alpha, e.g. 0xF8DAD7 gives "f8dad7".
                legend.setText("<html><span style='background:#" + hex(theme.dark() ? REMOVED_DARK : REMOVED_LIGHT)
                        + "'>&nbsp;Removed since&nbsp;</span>&nbsp;&nbsp;"
                        + "<span style='background:#" + hex(theme.dark() ? ADDED_DARK : ADDED_LIGHT)
                        + "'>&nbsp;Added since&nbsp;</span></html>");
            } else {
                // No comparison to draw: show the version as it was, pictures as [picture].
                showPictures(doc);
                preview.setDocument(doc);
                // Reapplied because installing a new document can lose the pane's font.
                preview.setFont(UIFonts.serif(Font.PLAIN, 15f));
                summary.setText(now == null
                        ? "This chapter isn't in the book now."
                        : words(entry.words()) + " in this version.");
                legend.setText(" ");
            }
            // Start each preview at the top rather than wherever the caret was.
            preview.setCaretPosition(0);
        } catch (IOException | BadLocationException ex) {
            preview.setDocument(new DefaultStyledDocument());
            summary.setText("This version couldn't be read: " + ex.getMessage());
            legend.setText(" ");
        } finally {
            // Runs on every path, including the early failures, so the wait cursor never sticks.
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * The chapter's text with every picture's placeholder text written as
     * {@code [picture]}, so the comparison reads it as words.
     */
    private static String plain(String text) {
        return text.replace(ImageRef.TEXT, "[picture]");
    }

    /**
     * Replaces each picture anchor character in the document with the words
     * {@code [picture]}, working from the end so earlier offsets stay valid.
     */
    private static void showPictures(StyledDocument doc) throws BadLocationException {
        String text = doc.getText(0, doc.getLength());
        // Going backwards keeps positions still to be visited unaffected, even though each
        // one-character anchor becomes nine characters.
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == '\ufffc') {
                doc.remove(i, 1);
                doc.insertString(i, "[picture]", null);
            }
        }
    }

    /**
     * Builds a document of the compared text, with removed runs struck through on
     * a red band and added runs on a green band, in the shades for the theme.
     */
    private StyledDocument diffDocument(List<TextDiff.Part> diff) throws BadLocationException {
        Theme theme = Theme.current();
        DefaultStyledDocument doc = new DefaultStyledDocument();
        SimpleAttributeSet removed = new SimpleAttributeSet();
        StyleConstants.setBackground(removed, theme.dark() ? REMOVED_DARK : REMOVED_LIGHT);
        StyleConstants.setStrikeThrough(removed, true);
        SimpleAttributeSet added = new SimpleAttributeSet();
        StyleConstants.setBackground(added, theme.dark() ? ADDED_DARK : ADDED_LIGHT);
        for (TextDiff.Part part : diff) {
            // Each part is appended at the end, so the parts keep their diff order.
            int at = doc.getLength();
            // The switch has no default, so a new Op value makes this fail to compile until it is
            // handled.
            doc.insertString(at, part.text(), switch (part.op()) {
                case REMOVED -> removed;
                case ADDED -> added;
                // Unchanged text gets no attributes and takes the pane's default style.
                case SAME -> null;
            });
        }
        return doc;
    }

    private void saveNow() {
        if (!host.mayWrite()) return;
        String name = Dialogs.prompt(this, "Save a version",
                "<html>A name for this version (optional), e.g. “Before the big rewrite”:</html>", "");
        // A null name means the prompt was cancelled; an empty name still saves an unnamed
        // version.
        if (name == null) return;
        boolean done = file == null ? host.saveBookVersion(name) : host.saveChapterVersion(file, name);
        // Reload only on success so a failed save leaves the list as it was.
        if (done) reload(null);
    }

    private void restoreSelected() {
        Versions.Snapshot snapshot = list.getSelectedValue();
        Versions.Entry entry = selectedEntry();
        if (snapshot == null || entry == null || !host.mayWrite()) return;
        // The same choice updateButtons made for the label: restore in place if the chapter is
        // still in the book, otherwise add it at the end.
        boolean done = book.chapters().contains(entry.file())
                ? host.restoreChapter(entry.file(), snapshot, entry)
                : host.addChapter(entry);
        // The dialog closes after a change to the book, since its cached shas and list would be
        // out of date.
        if (done) dispose();
    }

    private void popup(MouseEvent e) {
        // Both press and release are checked because which one is the popup trigger depends on the
        // platform.
        if (!e.isPopupTrigger()) return;
        int index = list.locationToIndex(e.getPoint());
        if (index < 0) return;
        // Select the row under the pointer first so the menu and nameSelected act on the row
        // clicked.
        list.setSelectedIndex(index);
        Versions.Snapshot snapshot = model.get(index);
        JPopupMenu menu = new JPopupMenu();
        JMenuItem name = new JMenuItem(snapshot.name().isEmpty()
                ? "Name This Version…" : "Rename This Version…");
        name.addActionListener(a -> nameSelected());
        JMenuItem delete = new JMenuItem("Delete This Version…");
        // The snapshot is captured when the menu is built, so the delete acts on the row clicked
        // even if the selection moves.
        delete.addActionListener(a -> {
            if (!host.mayWrite()) return;
            boolean ok = Dialogs.confirm(this, "Delete version",
                    "Delete " + (snapshot.wholeBook()
                            ? "the version of the whole book from " + when(snapshot.time())
                            + " (all " + snapshot.chapters().size() + " of its chapters)"
                            : "the version from " + when(snapshot.time())) + "?\nThis can't be undone.",
                    "Delete", true);
            if (ok) {
                try {
                    versions.delete(snapshot);
                    // The deleted version is gone, so selection falls back to the first row.
                    reload(null);
                } catch (IOException ex) {
                    Dialogs.error(this, "Couldn't delete the version", Dialogs.friendly(ex));
                }
            }
        });
        menu.add(name);
        menu.add(delete);
        menu.show(list, e.getX(), e.getY());
    }

    /** Removed = red band, added = green band, in light and dark shades. */
    private static final Color REMOVED_LIGHT = new Color(0xF8DAD7);
    private static final Color ADDED_LIGHT = new Color(0xD9F0DC);
    private static final Color REMOVED_DARK = new Color(0x5A2A27);
    private static final Color ADDED_DARK = new Color(0x24452B);

    private static String words(int count) {
        return NumberFormat.getIntegerInstance().format(count) + (count == 1 ? " word" : " words");
    }

    private static String hex(Color c) {
        // Mask off the alpha byte and pad to six digits, e.g. 0x24452B gives "24452b" for HTML
        // colours.
        return String.format("%06x", c.getRGB() & 0xFFFFFF);
    }

    /** A friendly date and time: today / yesterday / this year / earlier. */
    public static String when(long millis) {
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        LocalDate today = LocalDate.now();
        // Locale.UK fixes the 24-hour clock and English day and month names whatever the system
        // locale.
        String clock = time.format(DateTimeFormatter.ofPattern("HH:mm", Locale.UK));
        if (time.toLocalDate().equals(today)) return "Today, " + clock;
        if (time.toLocalDate().equals(today.minusDays(1))) return "Yesterday, " + clock;
        if (time.getYear() == today.getYear()) {
            // Within this year the year is left out, e.g. "Tue 4 Mar, 09:15"; older ones read "4
            // Mar 2023, 09:15".
            return time.format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.UK));
        }
        return time.format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.UK));
    }

    private final class VersionRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                                                      boolean sel, boolean focus) {
            // Passing false for focus keeps the default focus border off; the border is set below.
            super.getListCellRendererComponent(l, value, index, sel, false);
            Versions.Snapshot snapshot = (Versions.Snapshot) value;
            Theme t = Theme.current();
            // In chapter mode, a whole-book snapshot is labelled as such.
            String kind = snapshot.kind() == Versions.Kind.BOOK && file != null
                    ? "Whole-book version" : snapshot.kind().label;
            // In chapter mode every listed snapshot comes from forChapter(file), so entry(file) is
            // expected to be present here.
            int words = file == null ? snapshot.words() : snapshot.entry(file).words();
            String thenPart = file == null
                    ? snapshot.chapters().size() + (snapshot.chapters().size() == 1 ? " chapter" : " chapters")
                    + " · " + words(words) : words(words);
            // Only user-given names are escaped; when() output has no HTML characters.
            String headline = snapshot.name().isEmpty() ? when(snapshot.time()) : esc(snapshot.name());
            // A named version shows its time on the second line; an unnamed one already has it as
            // the headline.
            String line = file == null
                    ? (snapshot.name().isEmpty() ? "" : when(snapshot.time()) + " · ") + thenPart
                    : (snapshot.name().isEmpty() ? kind : when(snapshot.time()) + " · " + kind)
                    + " · " + thenPart;
            setText("<html><b>" + headline + "</b>"
                    + (isCurrent(snapshot)
                    ? " <span style='color:#" + hex(t.accent()) + "'>● now</span>" : "")
                    + "<br><span style='color:#" + hex(t.muted()) + "'>" + line + "</span></html>");
            setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
            setBackground(sel ? t.selection() : t.paper());
            setForeground(t.text());
            return this;
        }
    }

    /** One chapter of the picked version: its title, and whether it is in the book now. */
    private final class ChapterRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                                                      boolean sel, boolean focus) {
            super.getListCellRendererComponent(l, value, index, sel, false);
            Versions.Entry entry = (Versions.Entry) value;
            Theme t = Theme.current();
            // Chapters that have left the book are shown in the danger colour instead of a word
            // count.
            boolean inBook = book.chapters().contains(entry.file());
            String chapterPart = inBook ? words(entry.words()) : "not in the book now";
            setText("<html>" + esc(entry.title())
                    + "<br><span style='color:#" + hex(inBook ? t.muted() : t.danger()) + "'>"
                    + chapterPart + "</span></html>");
            setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            setBackground(sel ? t.selection() : t.paper());
            setForeground(t.text());
            return this;
        }
    }

    private static String esc(String s) {
        // The ampersand is replaced first so the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

/*
 * Runs find and replace over a text pane's document, in one of two scopes chosen by a toggle.
 * Typing in Find or editing the document restarts a short timer, and the search it runs collects
 * [start,end) ranges with findAll, paints them through the editor's highlighter and picks a
 * current match; step, replaceCurrent and replaceAll all work off that match list and index. In
 * the whole-book scope, search also starts a SwingWorker that scans every chapter into Hit
 * records, which ResultRow draws in a list, and goToHit maps a chosen hit back onto the editor's
 * matches, switching chapter through BookScope first. A generation counter lets close, an empty
 * query or a newer search discard a worker's late result. The document listener is attached only
 * between open and close.
 */
package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.StyledDocument;

import justwrite.ImageRef;

/**
 * The editor's find / find-and-replace strip. It searches the editor's plain
 * text, case-insensitively where case folding keeps the length.
 *
 * <p>In the whole-book scope every chapter is searched on a background worker,
 * word excerpts fill a scrolling list under the fields, and picking a row jumps
 * there. Open chapters are read from their live text, the rest from disk.
 * Replace-all in that scope goes through {@link BookScope#replaceAll} for each
 * chapter with a match.</p>
 */
public final class FindBar extends JPanel {

    /**
     * The book-wide scope. The whole-book search is only used while this is
     * non-null and its available() is true.
     */
    public interface BookScope {
        boolean available();
        /**
         * The order here drives both the scan order of the book search and which hit counts as
         * after the caret when a search starts.
         */
        List<String> chapters();               // chapters in book order
        String title(String file);             // display title
        /** The open chapter. */
        String currentChapter();
        /** A chapter's live text, or null when not open. */
        String openText(String file);
        /** Reads a chapter's text from disk. */
        String readText(String file) throws IOException;
        /** Switches to the chapter; false on failure. */
        boolean show(String file);
        /** Replaces every match in one chapter and returns how many were replaced. */
        int replaceAll(String file, String find, String replace);
    }

    /** One whole-book match: where it is, plus the word excerpt shown in the list. */
    private record Hit(String file, int start, int end, String snippet,
                       int snippetStart, int snippetEnd) {}

    private final JTextPane editor;
    /**
     * Fetched on each replace-all; a null result means the pass runs without a compound.
     */
    private final Supplier<UndoHistory> history;
    /**
     * Run by close after the bar hides and before the landed match is selected.
     */
    private final Runnable onClose;
    private final BookScope book;             // whole-book track behind the scope toggle

    private final JTextField findField = new JTextField(22);
    private final JTextField replaceField = new JTextField(22);
    private final JLabel count = new JLabel(" ");
    private final JPanel replaceRow;
    private final JToggleButton chapterScope = scopeButton("This chapter");
    private final JToggleButton bookScope = scopeButton("Whole book");
    private final DefaultListModel<Hit> resultModel = new DefaultListModel<>();
    private final JList<Hit> resultList = new JList<>(resultModel);
    private final JScrollPane resultScroll;

    // in-chapter matches: [start,end) in document coordinates
    private final List<int[]> matches = new ArrayList<>();
    /**
     * Handles returned by the highlighter for the highlights this bar painted, so clearHighlights
     * removes only its own; they are not index-aligned with matches, since a range that fails to
     * paint adds no tag.
     */
    private final List<Object> tags = new ArrayList<>();
    /**
     * Index into matches of the focused match, or -1 for none; showCurrent assumes it is in range.
     */
    private int current = -1;

    private final Timer researchTimer;
    private final DocumentListener docListener;
    private StyledDocument watched;           // the document docListener is attached to

    // whole-book track state
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Index into hits, or -1 when the last book search found nothing.
     */
    private int bookCurrent = -1;
    private boolean bookShown;                // bookCurrent's hit is reflected in the editor
    private int searchGeneration;             // bumped to drop a result that lost the race
    private int replacedGeneration;           // the search re-rendering a replace-all keeps its count
    private boolean jumping;                  // a chapter switch from goToHit is in progress

    public FindBar(JTextPane editor, Supplier<UndoHistory> history, Runnable onClose,
                   BookScope book) {
        this.editor = editor;
        this.history = history;
        this.onClose = onClose;
        this.book = book;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.current().border()),
                BorderFactory.createEmptyBorder(6, 12, 6, 12)));

        // row 1 — find
        JPanel findRow = row();
        findField.putClientProperty("JTextField.placeholder", "Find");
        findRow.add(label("Find"));
        findRow.add(findField);
        findRow.add(button(Icons.arrowUp(), "Previous match (Shift+Enter)", e -> step(-1)));
        findRow.add(button(Icons.arrowDown(), "Next match (Enter)", e -> step(1)));
        count.setForeground(Theme.current().muted());
        // A fixed width keeps the row from reflowing as the count text changes length.
        count.setPreferredSize(new Dimension(150, count.getPreferredSize().height));
        findRow.add(count);
        // the scope toggle
        ButtonGroup scope = new ButtonGroup();
        // Grouping makes the two toggles exclusive, and with chapter scope selected at the start
        // exactly one stays on.
        scope.add(chapterScope);
        scope.add(bookScope);
        chapterScope.setSelected(true);
        chapterScope.setToolTipText("Search only the chapter you're in");
        bookScope.setToolTipText("Search every chapter of the book");
        chapterScope.addActionListener(e -> scopeChanged());
        bookScope.addActionListener(e -> scopeChanged());
        JPanel scopePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        scopePanel.setOpaque(false);
        scopePanel.add(chapterScope);
        scopePanel.add(bookScope);
        findRow.add(scopePanel);

        // row 2 — replace
        replaceRow = row();
        replaceRow.add(label("Replace"));
        replaceRow.add(replaceField);
        JButton replaceOne = new JButton("Replace");
        replaceOne.addActionListener(e -> replaceCurrent());
        JButton replaceAll = new JButton("Replace all");
        replaceAll.addActionListener(e -> replaceAll());
        replaceRow.add(replaceOne);
        replaceRow.add(replaceAll);

        // the book-wide track: word excerpts under the search fields
        resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One ResultRow instance paints every row; the fixed 26-pixel height is the row height
        // used when sizing the scroll pane after a search.
        resultList.setCellRenderer(new ResultRow());
        resultList.setFixedCellHeight(26);
        resultList.setOpaque(false);
        resultList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex returns the nearest row even for a click below the last one, so
                // the bounds check keeps such clicks from jumping.
                int row = resultList.locationToIndex(e.getPoint());
                if (row >= 0 && resultList.getCellBounds(row, row).contains(e.getPoint())) {
                    goToHit(row, true);
                }
            }
        });
        resultScroll = new JScrollPane(resultList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        resultScroll.setBorder(BorderFactory.createEmptyBorder(4, 64, 2, 40));
        resultScroll.setOpaque(false);
        resultScroll.getViewport().setOpaque(false);
        // Hidden until a whole-book search with a non-empty query shows it.
        resultScroll.setVisible(false);

        JPanel fields = new JPanel();
        fields.setOpaque(false);
        fields.setLayout(new BoxLayout(fields, BoxLayout.Y_AXIS));
        fields.add(findRow);
        fields.add(replaceRow);

        JPanel left = new JPanel(new BorderLayout());
        left.setOpaque(false);
        left.add(fields, BorderLayout.CENTER);
        JPanel closeCol = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 2));
        closeCol.setOpaque(false);
        closeCol.add(button(Icons.close(), "Close (Esc)", e -> close()));
        left.add(closeCol, BorderLayout.EAST);
        add(left);
        add(resultScroll);

        // Typing re-runs the search after a short pause, so a long document
        // isn't re-walked on every keystroke.
        researchTimer = new Timer(180, e -> search(false));
        researchTimer.setRepeats(false);
        // This listener stays on the Find field for the bar's lifetime, while docListener below is
        // on the editor's document only while the bar is open.
        findField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { researchTimer.restart(); }
            public void removeUpdate(DocumentEvent e) { researchTimer.restart(); }
            public void changedUpdate(DocumentEvent e) { }
        });
        // Re-search whenever the editor's text changes while the bar is open,
        // so the count and highlights are never stale.
        docListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { researchTimer.restart(); }
            public void removeUpdate(DocumentEvent e) { researchTimer.restart(); }
            public void changedUpdate(DocumentEvent e) { }
        };
        // Enter steps forward in Find and replaces the current match in Replace; Shift+Enter and
        // Escape come from keys.
        findField.addActionListener(e -> step(1));
        replaceField.addActionListener(e -> replaceCurrent());
        keys(findField);
        keys(replaceField);

        setVisible(false);
    }

    private static JToggleButton scopeButton(String text) {
        JToggleButton b = new JToggleButton(text);
        b.putClientProperty(FlatButtonUI.STYLE, "toolbar");
        b.setFont(UIFonts.ui(12f));
        b.setFocusable(false);
        return b;
    }

    /**
     * Binds Escape to close and Shift+Enter to the previous match in the field's focused input
     * map, so they act only while that field has focus.
     */
    private void keys(JTextField field) {
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "jw-close");
        field.getActionMap().put("jw-close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { close(); }
        });
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
                "jw-prev");
        field.getActionMap().put("jw-prev", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { step(-1); }
        });
    }

    private static JPanel row() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 3));
        p.setOpaque(false);
        return p;
    }

    private static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setPreferredSize(new Dimension(58, l.getPreferredSize().height));
        l.setForeground(Theme.current().muted());
        return l;
    }

    private static JButton button(Icons.VectorIcon icon, String tip,
                                   ActionListener action) {
        JButton b = new JButton(icon);
        b.putClientProperty(FlatButtonUI.STYLE, "toolbar");
        b.setToolTipText(tip);
        b.setFocusable(false);
        b.addActionListener(action);
        return b;
    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (count != null) {   // guards the super call that runs before fields exist
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.current().border()),
                    BorderFactory.createEmptyBorder(6, 12, 6, 12)));
            count.setForeground(Theme.current().muted());
        }
    }

    /** Shows the bar, seeding Find with the selection and focusing the field. */
    public void open(boolean withReplace) {
        // Seeds Find only with a short single-line selection: not blank, under 80 chars, no
        // newline and no U+FFFC object-replacement character.
        String selected = editor.getSelectedText();
        if (selected != null && !selected.isBlank() && selected.length() < 80
                && !selected.contains("\n") && !selected.contains("\ufffc")) {
            findField.setText(selected);
        }
        replaceRow.setVisible(withReplace);
        setVisible(true);
        // Listening starts before the first search, so edits from here on keep the results
        // current; a bar already open is listening, so its listener is moved rather than doubled.
        detach();
        attach();
        revalidate();
        findField.requestFocusInWindow();
        findField.selectAll();
        // Anchoring at the selection start makes a seeded selection the current match.
        search(true);
    }

    /** Opens the bar with the whole-book scope already chosen. */
    public void openInBook() {
        // setSelected fires no action listener, so open's own search is the one that runs in the
        // new scope.
        bookScope.setSelected(true);
        // The replace row stays only if the bar is already open with it; from a closed bar this
        // opens find-only.
        open(replaceRow.isVisible() && isVisible());
    }

    public boolean isOpen() {
        return isVisible();
    }

    /** Whether the whole-book track is the one searching right now. */
    private boolean wholeBook() {
        // With book null or unavailable the toggle can read whole-book while every path behaves as
        // chapter scope.
        return bookScope.isSelected() && book != null && book.available();
    }

    public void close() {
        if (!isVisible()) return;
        // Remember the current match, so closing the bar selects it in the editor.
        int[] landed = (current >= 0 && current < matches.size()) ? matches.get(current) : null;
        // Highlights come off before the listener and the bar go, and the selection is set last,
        // after onClose has run.
        clearHighlights();
        detach();
        researchTimer.stop();   // a search still waiting on typing must not run on the closed bar
        searchGeneration++;   // a whole-book search may still be running; let it die
        setVisible(false);
        revalidate();
        onClose.run();
        if (landed != null) editor.select(landed[0], landed[1]);
    }

    /** The document was swapped (chapter change) while the bar stays open. */
    public void documentChanged() {
        // Re-attaching moves docListener to the new document. During a goToHit switch the search
        // is skipped because goToHit rebuilds matches itself, and a search here would restart the
        // book worker.
        if (isVisible()) {
            detach();
            attach();
            if (!jumping) search(true);
        }
    }

    /** The scope toggled: re-run the search in the new scope. */
    private void scopeChanged() {
        findField.requestFocusInWindow();   // the clicked toggle must not eat typing
        search(true);
    }

    private void attach() {
        // Only styled documents are watched; for any other document edits trigger no re-search and
        // detach has nothing to remove.
        if (editor.getDocument() instanceof StyledDocument styled) {
            watched = styled;
            styled.addDocumentListener(docListener);
        }
    }

    private void detach() {
        if (watched != null) {
            watched.removeDocumentListener(docListener);
            watched = null;
        }
    }

    /**
     * Moves to the next (direction > 0) or previous match, wrapping. While the
     * book-wide scope is up it walks every chapter's hits.
     */
    public void step(int direction) {
        if (!isVisible()) {
            open(false);
            return;
        }
        if (wholeBook()) {
            // With no hits, as before the first book search finishes, Enter starts a search
            // instead of moving.
            if (hits.isEmpty()) {
                search(true);
                return;
            }
            int n = hits.size();
            // A hit that was only selected in the list, not yet shown, is itself the next stop
            // forward and the one before it backward. Example with 5 hits and bookCurrent 3:
            // unshown gives 3 for Enter and 2 for Shift+Enter; shown gives 4 and 2.
            int next = bookShown ? bookCurrent + direction
                    : (direction > 0 ? bookCurrent : bookCurrent - 1);
            // Adding n before the modulo wraps -1 to the last hit and n to 0.
            goToHit((next + n) % n, false);
            return;
        }
        if (matches.isEmpty()) {
            search(true);
            return;
        }
        int n = matches.size();
        // Wraps both ways: with 4 matches, current 3 and direction 1 gives (3+1+4)%4 = 0; current
        // 0 and direction -1 gives 3.
        current = (current + direction + n) % n;
        showCurrent();
    }

    /**
     * Finds every non-overlapping match of {@code needle} in {@code haystack}
     * and returns the [start, end) ranges.
     */
    public static List<int[]> findAll(String haystack, String needle) {
        List<int[]> out = new ArrayList<>();
        // An empty needle yields no ranges, which also means the loop below always advances.
        if (needle.isEmpty()) return out;
        // Case-folded indices only line up when folding changes nothing in
        // length. Anything where case mapping changes the length degrades to
        // exact matching rather than drifting out of registration with the text.
        String hay = haystack.toLowerCase(Locale.ROOT);
        String ndl = needle.toLowerCase(Locale.ROOT);
        if (hay.length() != haystack.length() || ndl.length() != needle.length()) {
            hay = haystack;
            ndl = needle;
        }
        int from = 0;
        int at;
        while ((at = hay.indexOf(ndl, from)) >= 0) {
            out.add(new int[]{at, at + ndl.length()});
            // Resuming past the whole match keeps ranges disjoint: finding "aa" in "aaaa" gives
            // [0,2) and [2,4), not three overlapping ranges.
            from = at + Math.max(1, ndl.length());
        }
        return out;
    }

    /**
     * Rebuilds the in-chapter matches from the editor's text and, in whole-book scope, restarts
     * the book worker. moveCaret true anchors at the selection start; false keeps the current
     * match's position so typing or edits don't jump the view.
     */
    private void search(boolean moveCaret) {
        clearHighlights();
        matches.clear();
        String query = findField.getText();
        resultScroll.setVisible(wholeBook() && !query.isEmpty());
        if (query.isEmpty()) {
            current = -1;
            hits.clear();
            resultModel.clear();
            searchGeneration++;   // drop a whole-book search still in flight
            count.setText(" ");
            revalidate();
            return;
        }
        String text;
        try {
            text = editor.getDocument().getText(0, editor.getDocument().getLength());
        } catch (BadLocationException e) {
            // A failed read leaves the highlights cleared and matches empty.
            return;
        }
        matches.addAll(findAll(text, query));

        if (wholeBook()) {
            searchBook(query, moveCaret);
            // While the worker runs, the open chapter's matches are all painted soft with no
            // current one, and the count reads Searching.
            if (!matches.isEmpty()) {
                current = -1;
                paintHighlights(false);
            }
            return;
        }

        if (matches.isEmpty()) {
            current = -1;
            count.setText("No matches");
            count.setForeground(Theme.current().danger());
            return;
        }
        count.setForeground(Theme.current().muted());
        // Start at the first match at or after the caret, or after the current
        // match when re-searching.
        int anchor = moveCaret ? editor.getSelectionStart()
                : current >= 0 && current < matches.size() ? matches.get(current)[0]
                : editor.getSelectionStart();
        // The anchor read current's index against the just-rebuilt list: with matches at 10, 30,
        // 50 and current 1, a re-search anchors at 30 and stays there. If that text stopped
        // matching, the shifted next match now at index 1 is taken. With no match at or after the
        // anchor, this falls back to the first.
        current = 0;
        for (int i = 0; i < matches.size(); i++) {
            if (matches.get(i)[0] >= anchor) {
                current = i;
                break;
            }
        }
        showCurrent();
    }

    /**
     * Searches every chapter for {@code query} on a background worker, filling
     * the track with word excerpts. The starting hit is the first one at or
     * after the caret in the open chapter or in a later chapter, else the first.
     */
    private void searchBook(String query, boolean moveCaret) {
        // A new generation makes any older worker's done() a no-op and lets an older walk stop
        // early.
        int generation = ++searchGeneration;
        count.setForeground(Theme.current().muted());
        count.setText("Searching\u2026");
        // Open chapters' texts are gathered here, on the EDT; the rest are
        // read from disk by the worker.
        Map<String, String> open = new LinkedHashMap<>();
        // Copied on the EDT, so the worker walks a list that later changes to the book's list
        // cannot reach.
        List<String> files = new ArrayList<>(book.chapters());
        for (String file : files) {
            open.put(file, book.openText(file));
        }
        Map<String, String> names = new LinkedHashMap<>();
        for (String file : files) {
            names.put(file, book.title(file));
        }
        // The current chapter and caret are captured now, because done() runs later and picks the
        // starting hit relative to where the search began.
        String cur = book.currentChapter();
        int caret = editor.getSelectionStart();
        new SwingWorker<List<Hit>, Void>() {
            @Override
            protected List<Hit> doInBackground() {
                List<Hit> found = new ArrayList<>();
                for (String file : files) {
                    String chapterText = open.get(file);
                    if (chapterText == null) {
                        try {
                            chapterText = book.readText(file);
                        } catch (IOException ex) {
                            continue;   // a missing or broken file leaves the book searchable
                        }
                    }
                    for (int[] range : findAll(chapterText, query)) {
                        found.add(hit(file, chapterText, range[0], range[1]));
                    }
                    // The partial list returned here is then discarded by done()'s generation
                    // check.
                    if (generation != searchGeneration) return found;   // superseded mid-walk
                }
                return found;
            }

            @Override
            protected void done() {
                // Dropped if a newer search, an empty query or close bumped the generation, or if
                // the bar is hidden.
                if (generation != searchGeneration || !isVisible()) return;
                List<Hit> result;
                try {
                    result = get();
                } catch (Exception ex) {
                    // A failed or interrupted worker leaves hits and the list as they were.
                    return;
                }
                // The chapter of the hit that was current before, so a re-search
                // can stay on it.
                String previous = bookCurrent >= 0 && bookCurrent < hits.size() ? hits.get(bookCurrent).file : null;
                hits.clear();
                hits.addAll(result);
                resultModel.clear();
                for (Hit h : hits) resultModel.addElement(h);
                // Distinct chapters among the hits, for the "in N chapters" count.
                int fileCount = (int) hits.stream().map(Hit::file).distinct().count();
                // The search re-rendering a replace-all leaves the "Replaced N" count standing.
                String replaced = generation == replacedGeneration ? count.getText() : null;
                if (hits.isEmpty()) {
                    bookCurrent = -1;
                    if (replaced == null) {
                        count.setText("No matches in the book");
                        count.setForeground(Theme.current().danger());
                    }
                    resultScroll.setVisible(false);
                    revalidate();
                    return;
                }
                resultScroll.setVisible(true);
                // Grow with the hits, capped at six rows.
                resultScroll.setPreferredSize(new Dimension(100, Math.min(6, hits.size()) * 26 + 8));
                revalidate();

                int start = -1;
                // If the current chapter isn't in the list, curIdx is -1 and the first hit wins.
                int curIdx = files.indexOf(cur);
                // Hits in earlier chapters are skipped. The start is the first hit in the current
                // chapter at or after the caret, or else the first hit of any later chapter. On a
                // re-search whose previous hit was in this chapter, the chapter's first hit is
                // taken whatever the caret.
                for (int i = 0; i < hits.size() && start < 0; i++) {
                    Hit h = hits.get(i);
                    int idx = files.indexOf(h.file);
                    if (idx > curIdx) start = i;
                    else if (idx == curIdx
                            && (h.start >= caret || !moveCaret && h.file.equals(previous))) start = i;
                }
                // No hit after the caret anywhere wraps to the first hit of the book.
                bookCurrent = start < 0 ? 0 : start;
                if (hits.get(bookCurrent).file.equals(cur)) {
                    goToHit(bookCurrent, false);   // open chapter: reflect it, don't navigate
                } else {
                    // A hit in another chapter is only selected, not opened; bookShown false makes
                    // the next Enter land on it.
                    resultList.setSelectedIndex(bookCurrent);
                    resultList.ensureIndexIsVisible(bookCurrent);
                    bookShown = false;
                    updateBookCount(fileCount);
                    paintHighlights(false);
                }
                if (replaced != null) count.setText(replaced);
            }
        }.execute();
    }

    /**
     * Builds the word excerpt around one match: up to 40 chars of context
     * before (trimmed to a word boundary), the match, up to 70 after (also on a
     * boundary), with ellipses where text is cut off. The match offsets land in
     * the returned snippet.
     */
    private static Hit hit(String file, String text, int start, int end) {
        int before = start;
        // Example: a match at [100,105) starts context at 60, and if the first space from 60 is at
        // 63 the excerpt begins at 64. The end is min(length, 175), pulled back to the last space
        // at or before it when that lies past the match.
        int from = Math.max(0, start - 40);
        if (from > 0) {
            int space = text.indexOf(' ', from);
            if (space >= 0 && space < start) from = space + 1;   // start on a word
        }
        int to = Math.min(text.length(), end + 70);
        if (to < text.length()) {
            int space = text.lastIndexOf(' ', to);
            if (space > end) to = space;   // end on a word
        }
        // The ellipsis is part of pre, so snippetStart = pre.length() already counts it and
        // ResultRow's substrings split exactly at the match.
        String pre = (from > 0 ? "\u2026" : "") + clean(text.substring(from, before)).stripLeading();
        String match = clean(text.substring(start, end));
        String post = clean(text.substring(end, to)) + (to < text.length() ? "\u2026" : "");
        return new Hit(file, start, end, pre + match + post,
                pre.length(), pre.length() + match.length());
    }

    /** Flattens newlines and image placeholders so an excerpt stays on one row. */
    private static String clean(String s) {
        return s.replace('\n', ' ').replace(ImageRef.TEXT, " ");
    }

    /**
     * The book-scope count; showCurrent leaves the label alone in that scope so this text isn't
     * overwritten.
     */
    private void updateBookCount(int fileCount) {
        count.setForeground(Theme.current().muted());
        count.setText((bookCurrent + 1) + " of " + hits.size() + " in " + fileCount
                + (fileCount == 1 ? " chapter" : " chapters"));
    }

    /**
     * Selects a book hit: opens its chapter if needed, resolves the hit to the
     * matching occurrence in the editor (or the nearest one after it, since the
     * text may have changed since the worker read it) and scrolls there.
     */
    private void goToHit(int index, boolean clicked) {
        // An index outside hits is ignored.
        if (index < 0 || index >= hits.size()) return;
        Hit hit = hits.get(index);
        if (!hit.file.equals(book.currentChapter())) {
            // jumping tells documentChanged, fired by the switch, to re-attach the listener
            // without starting a search; finally clears it even if show throws.
            jumping = true;
            try {
                if (!book.show(hit.file)) return;   // declined or failed: no chapter moved
            } finally {
                jumping = false;
            }
            // The switch replaced the document; re-read it so the hit resolves
            // against the chapter it lives in.
            try {
                String text = editor.getDocument().getText(0, editor.getDocument().getLength());
                matches.clear();
                matches.addAll(findAll(text, findField.getText()));
            } catch (BadLocationException ignored) { }
        }
        // From here the hit counts as shown, even when the editor has no matches left for it.
        bookCurrent = index;
        bookShown = true;
        current = -1;
        // Offsets hold only if the chapter is unchanged since the worker read it. An exact start
        // wins (starts are unique since ranges don't overlap), then the first match after, then
        // the last match. Example: a hit at 200 with matches at 150 and 260 takes 260; with
        // matches at 50 and 150 it takes 150.
        for (int i = 0; i < matches.size(); i++) {
            if (matches.get(i)[0] == hit.start) {
                current = i;
            }
        }
        if (current < 0) for (int i = 0; i < matches.size(); i++) {
            if (matches.get(i)[0] >= hit.start) {
                current = i;
                break;
            }
        }
        if (current < 0 && !matches.isEmpty()) {
            current = matches.size() - 1;
        }
        // A clicked row is already in view; keyboard stepping scrolls the list
        // to the selected row.
        if (clicked) {
            resultList.setSelectedIndex(index);
        } else {
            resultList.setSelectedIndex(index);
            resultList.ensureIndexIsVisible(index);
        }
        // With no matches in the editor, nothing is painted or scrolled; the list selection and
        // count still move.
        if (current >= 0) {
            showCurrent();
        }
        updateBookCount((int) hits.stream().map(Hit::file).distinct().count());
        // A click on the list takes focus, so it goes back to Find to keep Enter stepping.
        if (clicked) {
            findField.requestFocusInWindow();
        }
    }

    /**
     * Paints every match; when {@code spotlit}, the current one is painted in
     * the theme's find colour and the others in that colour blended with the
     * paper.
     */
    private void paintHighlights(boolean spotlit) {
        // Both painters are rebuilt from the current theme on each call, so a theme change shows
        // on the next repaint.
        clearHighlights();
        Theme t = Theme.current();
        Highlighter hl = editor.getHighlighter();
        Highlighter.HighlightPainter soft = new DefaultHighlighter.DefaultHighlightPainter(
                Theme.mix(t.find(), t.paper(), 0.6f));
        Highlighter.HighlightPainter strong = new DefaultHighlighter.DefaultHighlightPainter(t.find());
        for (int i = 0; i < matches.size(); i++) {
            int[] m = matches.get(i);
            try {
                // With spotlit false or current -1, every match gets the soft painter.
                tags.add(hl.addHighlight(m[0], m[1], spotlit && i == current ? strong : soft));
            } catch (BadLocationException ignored) { }
        }
    }

    private void showCurrent() {
        // Precondition: current indexes matches, which every caller ensures before calling.
        paintHighlights(true);
        if (!wholeBook()) {   // the book scope shows its own count
            count.setText((current + 1) + " of " + matches.size());
        }
        int[] m = matches.get(current);
        try {
            Rectangle2D r = editor.modelToView2D(m[0]);
            if (r != null) {
                Rectangle bounds = r.getBounds();
                bounds.grow(0, 120);   // a little context around the match
                editor.scrollRectToVisible(bounds);
            }
        } catch (BadLocationException ignored) { }
    }

    private void clearHighlights() {
        for (Object tag : tags) editor.getHighlighter().removeHighlight(tag);
        tags.clear();
    }

    private void replaceCurrent() {
        // No-op with no current match or a read-only editor.
        if (current < 0 || current >= matches.size() || !editor.isEditable()) return;
        int[] m = matches.get(current);
        // Example, matches at 10, 30, 50 with current 1: after replacing at 30, the rebuilt list's
        // index 1 is the shifted match from 50, so the re-search moves on to it unless the new
        // text still matches at 30.
        replaceAt(m[0], m[1] - m[0]);
        // The document changed; pick the match set back up.
        search(false);
    }

    /**
     * Replaces every match — walking backwards so the ranges ahead of the edit
     * stay valid — in one compound, so the whole pass undoes as a single step.
     */
    private void replaceAll() {
        if (wholeBook()) {
            replaceAllInBook();
            return;
        }
        if (matches.isEmpty() || !editor.isEditable()) return;
        // A null history still lets the replacements run, just outside a compound.
        UndoHistory history = this.history.get();
        if (history != null) history.beginCompound();
        // Taken up front because search(false) below rebuilds matches.
        int made = matches.size();
        try {
            for (int i = matches.size() - 1; i >= 0; i--) {
                int[] m = matches.get(i);
                replaceAt(m[0], m[1] - m[0]);
            }
        } finally {
            if (history != null) history.endCompound();
        }
        search(false);
        // The edits restarted the re-search timer, whose search would write its own count and
        // colour over this one; the search just run has already re-rendered the matches.
        researchTimer.stop();
        count.setForeground(Theme.current().muted());
        count.setText("Replaced " + made);
    }

    /**
     * Replaces every match in every chapter with a hit, after one confirmation
     * that names the counts.
     */
    private void replaceAllInBook() {
        String query = findField.getText();
        // Works off the hits of the last finished search; with none, or a read-only editor,
        // nothing happens.
        if (query.isEmpty() || hits.isEmpty() || !editor.isEditable()) return;
        // Chapters in first-hit order, which is book order since the worker scanned chapters in
        // order.
        List<String> files = hits.stream().map(Hit::file).distinct().toList();
        int total = hits.size();
        String replacement = replaceField.getText();
        // Only a confirmed dialog goes on. The count shown is the worker's hit total, while made
        // below sums what each chapter actually replaced, so the two can differ if texts changed
        // since the search.
        if (!Dialogs.confirm(this, "Replace in the whole book",
                "Replace all " + total + (total == 1 ? " match" : " matches")
                        + " of \u201c" + query + "\u201d with \u201c" + replacement + "\u201d in "
                        + files.size() + (files.size() == 1 ? " chapter" : " chapters")
                        + "?\n\nYou can undo this in each chapter with Undo, and JustWrite keeps a"
                        + " version of each\nchapter first (Chapter \u25B8 Version History).",
                "Replace All", false)) {
            return;
        }
        int made = 0;
        for (String file : files) {
            made += book.replaceAll(file, query, replacement);
        }
        search(false);   // re-render the track against the new texts
        researchTimer.stop();   // restarted by the open chapter's edits, as in replaceAll
        replacedGeneration = searchGeneration;
        count.setForeground(Theme.current().muted());
        count.setText("Replaced " + made);
    }

    /** Replaces one matched range, keeping the formatting at its start. */
    private void replaceAt(int start, int length) {
        // Needs a document that is both an AbstractDocument, for replace with attributes, and a
        // StyledDocument, for the character element; otherwise nothing changes.
        if (!(editor.getDocument() instanceof AbstractDocument ad)
                || !(ad instanceof StyledDocument sd)) return;
        try {
            // Copied so the replacement takes the formatting of the first replaced character.
            AttributeSet keep = sd.getCharacterElement(start).getAttributes().copyAttributes();
            ad.replace(start, length, replaceField.getText(), keep);
        } catch (BadLocationException ignored) { }
    }

    /** The component to focus when the bar takes focus. */
    JComponent focusTarget() {
        return findField;
    }

    /** One track row: chapter title, then the match in its word excerpt. */
    private final class ResultRow extends JComponent implements ListCellRenderer<Hit> {
        /**
         * One component serves every row: the renderer stores the row's hit and selection here and
         * paintComponent draws from them.
         */
        private Hit hit;
        private boolean selected;

        @Override
        public Component getListCellRendererComponent(JList<? extends Hit> list, Hit value,
                                                      int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            hit = value;
            selected = isSelected;
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Theme t = Theme.current();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (selected) {
                g2.setColor(t.selection());
                g2.fillRoundRect(0, 1, getWidth(), getHeight() - 2, 8, 8);
            }
            // Hits only come from the book search, so book is set whenever rows exist; the check
            // still yields an empty title otherwise.
            String title = book == null ? "" : book.title(hit.file);
            g2.setFont(UIFonts.ui(Font.BOLD, 12f));
            FontMetrics tm = g2.getFontMetrics();
            // Titles get a fixed 150-pixel column with 12 pixels of gap, leaving a 138-pixel
            // budget.
            int titleW = 150;
            String shown = title;
            int budget = titleW - 12;
            // Each pass drops two chars and adds an ellipsis, a net cut of one: "Chapter" becomes
            // "Chapt…" then "Chap…" until it fits or one char is left.
            while (shown.length() > 1 && tm.stringWidth(shown) > budget) {
                shown = shown.substring(0, shown.length() - 2) + "\u2026";
            }
            // Centres the text vertically: with a 26-pixel row, a 16-pixel line and a 12-pixel
            // ascent, the baseline is (26-16)/2+12 = 17.
            int baseline = (getHeight() - tm.getHeight()) / 2 + tm.getAscent();
            g2.setColor(selected ? t.accent() : t.muted());
            g2.drawString(shown, 8, baseline);

            g2.setFont(UIFonts.ui(12.5f));
            FontMetrics fm = g2.getFontMetrics();
            // Split at the stored offsets so only the match is drawn bold in the text colour.
            String pre = hit.snippet.substring(0, hit.snippetStart);
            String mid = hit.snippet.substring(hit.snippetStart, hit.snippetEnd);
            String post = hit.snippet.substring(hit.snippetEnd);
            Font midFont = UIFonts.ui(Font.BOLD, 12.5f);
            int x = titleW;
            // Keeps 16 pixels clear at the right edge.
            int right = getWidth() - 16;
            g2.setColor(t.muted());
            g2.drawString(pre, x, baseline);
            x += fm.stringWidth(pre);
            g2.setFont(midFont);
            g2.setColor(t.text());
            g2.drawString(mid, x, baseline);
            x += g2.getFontMetrics().stringWidth(mid);
            // Trim the tail before drawing rather than clipping mid-glyph.
            g2.setFont(UIFonts.ui(12.5f));
            g2.setColor(t.muted());
            // Measured with fm, the regular font set just above, using the same net one-char
            // trimming as the title.
            while (post.length() > 1 && x + fm.stringWidth(post) > right) {
                post = post.substring(0, post.length() - 2) + "\u2026";
            }
            g2.drawString(post, x, baseline);
            g2.dispose();
        }
    }
}

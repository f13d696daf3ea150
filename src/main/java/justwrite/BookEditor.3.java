package justwrite;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import justwrite.ui.AgreementDialog;
import justwrite.ui.ChapterList;
import justwrite.ui.CoverThumb;
import justwrite.ui.Dialogs;
import justwrite.ui.FindBar;
import justwrite.ui.Icons;
import justwrite.ui.PaperPanel;
import justwrite.ui.Theme;
import justwrite.ui.ThemeManager;
import justwrite.ui.Toast;
import justwrite.ui.UIFonts;
import justwrite.ui.UndoHistory;

/** The whole writing window: a page-shaped editor with a chapter sidebar, a book
 *  menu, find/replace, themes and a focus mode. */
@SuppressWarnings("serial")
public final class BookEditor extends JFrame {

    /** One open chapter's editing state: its document, undo history and view position. */
    private static final class ChapterSession {
        final DefaultStyledDocument doc;
        final UndoHistory undo = new UndoHistory();
        int caret, top;
        boolean dirty;
        /**
         * Starts at -1 until a count has been taken for this session.
         */
        int trackedWords = -1;
        boolean baselineKept;
        long lastAutoVersion;
        String sha;
 
        ChapterSession(DefaultStyledDocument doc) { this.doc = doc; }
    }
 
    /**
     * Every Act adds itself to actions in its constructor, so one refresh pass can update the
     * enabled state of all of them. One Act can back items in several menus, so those items always
     * share one enabled state.
     */
    private final class Act extends AbstractAction {
        private final Runnable run;
        private final BooleanSupplier when;
 
        Act(String label, KeyStroke accelerator, BooleanSupplier when, Runnable run) {
            super(label);
            this.run = run;
            this.when = when;
            if (accelerator != null) {
                putValue(ACCELERATOR_KEY, accelerator);
            }
            actions.add(this);
        }
 
        @Override public void actionPerformed(ActionEvent e) {
            // While busy is set, no action runs, even one still shown as enabled. Calls that
            // arrive by accelerator are also checked against isEnabled here.
            if (!busy && isEnabled()) {
                run.run();
            }
        }
 
        void refresh() {
            // A null condition means the action is always enabled.
            setEnabled(when == null || when.getAsBoolean());
        }
    }

    private final Library library;
    private final Prefs prefs;
    private Book book;
    private String currentChapter;
    private ChapterSession session;
    private final Map<String, ChapterSession> sessions = new HashMap<>();
    private final Map<String, Integer> wordCounts = new HashMap<>();
    private boolean focusMode;
    private final ChapterList chapterList = new ChapterList(chapterModel);
    private final JScrollPane chapterScroll;
    private final JButton bookButton = new JButton();
    private final JLabel bookStats = new JLabel(" ");
    private final CoverThumb coverThumb;
    private final JPanel sidebar = new JPanel(new BorderLayout());
    private final JLabel chaptersLabel = new JLabel("CHAPTERS");
    private final JPanel toolbar = new JPanel(new BorderLayout());
    private final JPanel statusBar = new JPanel(new BorderLayout());
    private Toast toast;
    private final JLabel chapterWordsLabel = new JLabel(" ");
    private final JLabel bookWordsLabel = new JLabel(" ");
    private final JLabel zoomLabel = new JLabel();
    private final JLabel copyrightLabel = new JLabel();
    private JButton themeButton;
    private final Map<String, JRadioButtonMenuItem> themeItems = new HashMap<>();
    private final JButton fontButton = new JButton();
    private final JRadioButtonMenuItem[] spacingItems = new JRadioButtonMenuItem[SPACING_IDS.length];
    private JCheckBoxMenuItem autoUpdateItem;
    private boolean installOnExit;
    private Act newBookAct;
    private Act newChapterAct;
    private Act saveAct;
    private Act exportAct;
    private Act openFolderAct;
    private Act quitAct;
    private Act undoAct;
    private Act redoAct;
    private Act findAct;
    private Act replaceAct;
    private Act findNextAct;
    private Act findPrevAct;
    private Act boldAct;
    private Act italicAct;
    private Act underlineAct;
    private Act colorAct;
    private Act clearFormatAct;
    private final Act[] alignActs = new Act[4];
    private Act renameChapterAct;
    private Act deleteChapterAct;
    private Act moveUpAct;
    private Act moveDownAct;
    private Act prevChapterAct;
    private Act nextChapterAct;
    private Act renameBookAct;
    private Act deleteBookAct;
    private Act coversAct;
    private Act zoomInAct;
    private Act zoomOutAct;
    private Act zoomResetAct;
    private Act sidebarAct;
    private Act focusAct;
    private Act shortcutsAct;
    private Act aboutAct;
    private Act fontAct;
    private Act goalsAct;
    private Act findInBookAct;
    private Act detailsAct;
    private Act insertPictureAct;
    private Act booksFolderAct;
    private Act sampleAct;
    private Act licenceAct;
    private Act buyAct;
    private Act updatesAct;
    private Act promptAct;
    private Act arcAct;
    private Act identifyArcAct;
    private Act saveVersionAct;
    private Act historyAct;
    private Act bookVersionAct;
    private Act bookVersionsAct;

    private JMenuBar buildMenuBar() {
        JMenuBar bar = new JMenuBar();

        JMenu file = menu("File", KeyEvent.VK_F);
        file.add(item(newBookAct));
        file.add(item(newChapterAct));
        file.addSeparator();
        file.add(item(saveAct));
        file.add(item(exportAct));
        file.add(item(arcAct));
        file.addSeparator();
        file.add(item(openFolderAct));
        file.add(item(booksFolderAct));
        file.addSeparator();
        file.add(item(quitAct));

        JMenu edit = menu("Edit", KeyEvent.VK_E);
        edit.add(item(undoAct));
        edit.add(item(redoAct));
        edit.addSeparator();
        // This uses the platform's menu shortcut modifier, so Cut, Copy, Paste and Select All
        // follow the usual keys on each system.
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        edit.add(textItem(new DefaultEditorKit.CutAction(), "Cut",
                key(KeyEvent.VK_X, shortcutMask)));
        edit.add(textItem(new DefaultEditorKit.CopyAction(), "Copy",
                key(KeyEvent.VK_C, shortcutMask)));
        edit.add(textItem(new DefaultEditorKit.PasteAction(), "Paste",
                key(KeyEvent.VK_V, shortcutMask)));
        JMenuItem selectAll = new JMenuItem("Select All");
        selectAll.setAccelerator(key(KeyEvent.VK_A, shortcutMask));
        selectAll.addActionListener(e -> {
            // The editor is focused first so that Select All works even when focus is elsewhere,
            // such as in the find bar.
            editor.requestFocusInWindow();
            editor.selectAll();
        });
        edit.add(selectAll);
        edit.addSeparator();
        edit.add(item(findAct));
        edit.add(item(findInBookAct));
        edit.add(item(replaceAct));
        edit.add(item(findNextAct));
        edit.add(item(findPrevAct));
        edit.addSeparator();
        JMenu spelling = new JMenu("Spelling");
        spelling.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) {
                // The Spelling menu is emptied and rebuilt each time it opens, so its entries
                // match the state at that moment.
                spelling.removeAll();
                fillSpellingMenu(spelling.getPopupMenu());
            }

            @Override public void menuDeselected(MenuEvent e) {
            }

            @Override public void menuCanceled(MenuEvent e) {
            }
        });
        edit.add(spelling);

        JMenu format = menu("Format", KeyEvent.VK_O);
        format.add(item(boldAct));
        format.add(item(italicAct));
        format.add(item(underlineAct));
        format.add(item(colorAct));
        format.add(item(clearFormatAct));
        format.addSeparator();
        for (Act align : alignActs) {
            format.add(item(align));
        }
        format.addSeparator();
        format.add(item(insertPictureAct));

        JMenu chapter = menu("Chapter", KeyEvent.VK_C);
        chapter.add(item(newChapterAct));
        chapter.add(item(renameChapterAct));
        chapter.add(item(deleteChapterAct));
        chapter.addSeparator();
        chapter.add(labelMenu(true));
        chapter.addSeparator();
        chapter.add(item(saveVersionAct));
        chapter.add(switchVersionMenu());
        chapter.add(item(historyAct));
        chapter.addSeparator();
        chapter.add(item(moveUpAct));
        chapter.add(item(moveDownAct));
        chapter.addSeparator();
        chapter.add(item(prevChapterAct));
        chapter.add(item(nextChapterAct));

        JMenu bookMenu = menu("Book", KeyEvent.VK_B);
        bookMenu.add(item(newBookAct));
        bookMenu.add(item(detailsAct));
        bookMenu.add(item(renameBookAct));
        bookMenu.add(item(deleteBookAct));
        bookMenu.addSeparator();
        bookMenu.add(item(bookVersionAct));
        bookMenu.add(item(bookVersionsAct));
        bookMenu.addSeparator();
        bookMenu.add(item(promptAct));
        bookMenu.add(item(coversAct));
        bookMenu.add(item(exportAct));
        bookMenu.add(item(arcAct));
        bookMenu.add(item(identifyArcAct));
        bookMenu.addSeparator();
        bookMenu.add(item(openFolderAct));

        JMenu view = menu("View", KeyEvent.VK_V);
        JMenu themes = new JMenu("Theme");
        ButtonGroup themeGroup = new ButtonGroup();
        for (Theme theme : Theme.all()) {
            JRadioButtonMenuItem radio = new JRadioButtonMenuItem(theme.name(),
                    theme == Theme.current());
            radio.addActionListener(e -> setTheme(theme));
            themeGroup.add(radio);
            themes.add(radio);
            themeItems.put(theme.id(), radio);
        }
        view.add(themes);
        view.add(item(fontAct));
        view.add(item(goalsAct));
        JMenu spacing = new JMenu("Line Spacing");
        ButtonGroup spacingGroup = new ButtonGroup();
        for (int i = 0; i < SPACING_IDS.length; i++) {
            int index = i;
            spacingItems[i] = new JRadioButtonMenuItem(SPACING_NAMES[i], i == spacingIndex);
            spacingItems[i].addActionListener(e -> setSpacing(index));
            spacingGroup.add(spacingItems[i]);
            spacing.add(spacingItems[i]);
        }
        view.add(spacing);
        view.addSeparator();
        view.add(item(zoomInAct));
        view.add(item(zoomOutAct));
        view.add(item(zoomResetAct));
        view.addSeparator();
        sidebarItem = new JCheckBoxMenuItem(sidebarAct);
        view.add(sidebarItem);
        focusItem = new JCheckBoxMenuItem(focusAct);
        view.add(focusItem);

        JMenu help = menu("Help", KeyEvent.VK_H);
        help.add(item(shortcutsAct));
        help.add(item(sampleAct));
        // This entry is shown only when JustShuoApp.installed() returns false.
        if (!JustShuoApp.installed()) {
            JMenuItem shuo = new JMenuItem("JustShuo, for Reading Chinese…");
            shuo.addActionListener(e -> browse("https://books.example/justshuo/"));
            help.add(shuo);
        }
        help.addSeparator();
        help.add(item(buyAct));
        help.add(item(licenceAct));
        help.addSeparator();
        help.add(item(updatesAct));
        autoUpdateItem = new JCheckBoxMenuItem("Update JustWrite Automatically",
                prefs.getBoolean("autoUpdate", true));
        autoUpdateItem.addActionListener(e -> {
            prefs.putBoolean("autoUpdate", autoUpdateItem.isSelected());
            // Turning automatic updates off also cancels any install that was waiting for exit.
            if (!autoUpdateItem.isSelected()) {
                installOnExit = false;
                refreshUpdateButton();
            }
        });
        help.add(autoUpdateItem);
        help.addSeparator();
        JMenuItem terms = new JMenuItem("Licence Agreement…");
        terms.addActionListener(e -> AgreementDialog.showAgreement(BookEditor.this));
        help.add(terms);
        JMenuItem notices = new JMenuItem("Open-Source Notices…");
        notices.addActionListener(e -> AgreementDialog.showNotices(BookEditor.this));
        help.add(notices);
        help.addSeparator();
        help.add(item(aboutAct));

        bar.add(file);
        bar.add(edit);
        bar.add(format);
        bar.add(chapter);
        bar.add(bookMenu);
        bar.add(view);
        bar.add(help);
        return bar;
    }

    private static JMenu menu(String title, int mnemonic) {
        JMenu menu = new JMenu(title);
        menu.setMnemonic(mnemonic);
        return menu;
    }

    private static JMenuItem item(Action action) {
        return new JMenuItem(action);
    }

    private JMenuItem textItem(Action action, String title, KeyStroke accelerator) {
        JMenuItem item = new JMenuItem(action);
        // The label and key are set after construction, which replaces the name and accelerator of
        // the editor-kit action.
        item.setText(title);
        item.setAccelerator(accelerator);
        return item;
    }

    private JPopupMenu chapterPopup() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(item(renameChapterAct));
        // labelMenu takes false for the popup and true for the Chapter menu.
        menu.add(labelMenu(false));
        menu.addSeparator();
        menu.add(item(saveVersionAct));
        menu.add(item(historyAct));
        menu.addSeparator();
        menu.add(item(moveUpAct));
        menu.add(item(moveDownAct));
        menu.addSeparator();
        menu.add(item(newChapterAct));
        menu.addSeparator();
        menu.add(item(deleteChapterAct));
        return menu;
    }

    private int stateBeforeFocus;
    private String editorFont;
    private int editorSize;
    private int spacingIndex;
    private final JTextPane editor = new JTextPane();
    private final JLabel chapterHeading = new JLabel();
    private final PaperPanel paper;
    private final JScrollPane paperScroll;
    private final JPanel pageArea = new JPanel(new BorderLayout());

    private void applyThemeColors() {
        Theme t = Theme.current();
        sidebar.setBackground(t.sidebar());
        sidebar.setBorder(new MatteBorder(0, 0, 0, 1, t.border()));
        chapterList.setBackground(t.sidebar());
        chapterScroll.setBackground(t.sidebar());
        toolbar.setBackground(t.chrome());
        toolbar.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, t.border()),
                new EmptyBorder(7, 8, 7, 12)));
        statusBar.setBackground(t.chrome());
        statusBar.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(1, 0, 0, 0, t.border()),
                new EmptyBorder(4, 16, 4, 12)));
        findBar.setBackground(t.chrome());
        cardPanel.setBackground(t.desk());
        pageArea.setBackground(t.desk());
        emptyPanel.setBackground(t.desk());
        paperScroll.getViewport().setBackground(t.desk());
        paperScroll.setBackground(t.desk());
        bookButton.setFont(UIFonts.serif(Font.PLAIN, 17f));
        bookButton.setForeground(t.text());
        bookStats.setForeground(t.muted());
        bookStats.setFont(UIFonts.ui(12f));
        chaptersLabel.setForeground(t.faint());
        for (JLabel label : new JLabel[]{chapterWordsLabel, bookWordsLabel, zoomLabel, copyrightLabel}) {
            label.setForeground(t.muted());
        }
        chapterHeading.setForeground(t.muted());
        editor.setCaretColor(t.accent());
        editor.setSelectionColor(t.textSelection());
        editor.setSelectedTextColor(t.text());
        editor.setForeground(t.text());
        if (themeButton != null) {
            themeButton.setIcon(t.dark() ? Icons.sun() : Icons.moon());
            themeButton.setToolTipText(t.dark() ? "Switch to a light theme" : "Switch to the dark theme");
        }
        updateSaveLabel();
        // Theme colours are written into every cached chapter's default style, not just the
        // visible one.
        for (ChapterSession s : sessions.values()) {
            applyEditorStyle(s.doc);
        }
        refreshPromptBanner();
        refreshVersionButton();
        repaint();
    }

    private void setTheme(Theme theme) {
        // The choice is stored before the theme is installed, so it is kept even if repainting
        // fails.
        prefs.put("theme", theme.id());
        ThemeManager.install(theme);
        applyThemeColors();
        JRadioButtonMenuItem radio = themeItems.get(theme.id());
        // The radio item is selected here because cycleTheme reaches this method without any menu
        // click.
        if (radio != null) {
            radio.setSelected(true);
        }
    }

    private void cycleTheme() {
        List<Theme> all = Theme.all();
        // The index wraps round at the end of the list. With three themes, the one at index 2 is
        // followed by the one at index 0. If the current theme is not in the list, indexOf gives
        // -1, so the first theme is chosen.
        setTheme(all.get((all.indexOf(Theme.current()) + 1) % all.size()));
        toast.show(Theme.current().name() + " theme");
    }

    /**
     * These three arrays are parallel, so the same index picks an id, a menu name and a line
     * spacing value. Keep them the same length and order.
     */
    private static final String[] SPACING_IDS = {"compact", "comfortable", "airy"};
    private static final String[] SPACING_NAMES = {"Compact", "Comfortable", "Airy"};
    /**
     * These values are passed straight to StyleConstants.setLineSpacing.
     */
    private static final float[] SPACING_VALUES = {0.12f, 0.32f, 0.60f};

    private void applyEditorStyle(StyledDocument doc) {
        Style style = doc.getStyle("default");
        // Documents without a "default" style are left untouched.
        if (style == null) {
            return;
        }
        StyleConstants.setFontFamily(style, editorFont);
        StyleConstants.setFontSize(style, editorSize);
        StyleConstants.setLineSpacing(style, SPACING_VALUES[spacingIndex]);
        StyleConstants.setForeground(style, Theme.current().text());
    }

    private void applyEditorSettings() {
        editor.setFont(new Font(editorFont, Font.PLAIN, editorSize));
        // Cached chapter documents are restyled along with the one on screen. This means switching
        // chapters later shows the new settings straight away.
        for (ChapterSession s : sessions.values()) {
            applyEditorStyle(s.doc);
        }
        // The editor may be holding a document that is not in sessions, such as the blank one set
        // when a book opens, so it is styled separately.
        if (editor.getDocument() instanceof StyledDocument doc) {
            applyEditorStyle(doc);
        }
        // The heading is 1.45 times the body size. At 16 pt this gives 23.2, which rounds to 23.
        chapterHeading.setFont(new Font(editorFont, Font.PLAIN, Math.round(editorSize * 1.45f)));
        // The page column width grows with the font size. At 16 pt it is 16 × 36.5 = 584.
        paper.setColumnWidth(Math.round(editorSize * 36.5f));
        zoomLabel.setText(editorSize + " pt");
        fontButton.setText(editorFont);
        paper.revalidate();
        paper.repaint();
    }

    private void setEditorFont(String family) {
        editorFont = family;
        prefs.put("editorFont", family);
        applyEditorSettings();
    }

    private void setEditorSize(int size) {
        // The size is clamped to 12..32. A request for 40 becomes 32, and one for 8 becomes 12.
        size = Math.max(12, Math.min(32, size));
        // If the clamped size has not changed, nothing is written to prefs and no relayout
        // happens. This is the case when zoom is already at a limit.
        if (size == editorSize) {
            return;
        }
        editorSize = size;
        prefs.putInt("editorSize", size);
        applyEditorSettings();
    }

    private void setSpacing(int index) {
        spacingIndex = index;
        prefs.put("lineSpacing", SPACING_IDS[index]);
        spacingItems[index].setSelected(true);
        applyEditorSettings();
    }

    private final FindBar findBar;
    private final JPanel cardPanel = new JPanel(cards);
    private final JPanel emptyPanel = new JPanel(new GridBagLayout());

    private JCheckBoxMenuItem sidebarItem;
    private JCheckBoxMenuItem focusItem;

    private void toggleSidebar() {
        boolean show = !sidebar.isVisible();
        // Focus mode hides the sidebar. Asking for the sidebar while in focus mode therefore
        // leaves focus mode first and always shows it, whatever it was before.
        if (focusMode) {
            toggleFocusMode();
            show = true;
        }
        sidebar.setVisible(show);
        sidebarItem.setSelected(show);
        // The stored value is what focus mode uses to decide whether to bring the sidebar back
        // when it ends.
        prefs.putBoolean("sidebarVisible", show);
        revalidate();
    }

    private void toggleFocusMode() {
        focusMode = !focusMode;
        focusItem.setSelected(focusMode);
        toolbar.setVisible(!focusMode);
        statusBar.setVisible(!focusMode);
        getJMenuBar().setVisible(!focusMode);
        // When focus mode ends, the sidebar comes back only if the user had it shown. Its current
        // visibility is not used.
        sidebar.setVisible(!focusMode && prefs.getBoolean("sidebarVisible", true));
        refreshPromptBanner();
        if (focusMode) {
            // The window state is recorded before maximising, so leaving focus mode can return the
            // window to normal, maximised or any other earlier state.
            stateBeforeFocus = getExtendedState();
            setExtendedState(Frame.MAXIMIZED_BOTH);
            toast.show("Focus mode · press Esc to leave");
        } else {
            setExtendedState(stateBeforeFocus);
        }
        revalidate();
        repaint();
        // Focus is given back to the editor only when a chapter is open.
        if (session != null) {
            editor.requestFocusInWindow();
        }
    }

    public void focusEditor() {
        if (session != null) {
            editor.requestFocusInWindow();
        }
    }

    public void openInitialBook() {
        List<String> books = library.listBooks();
        String last = prefs.get("lastBook", null);
        // The sample is offered only when the library is empty and it has never been installed.
        // The flag is set before the install, so a failed install is not retried on later starts.
        if (books.isEmpty() && !prefs.getBoolean("sampleInstalled", false)) {
            prefs.putBoolean("sampleInstalled", true);
            try {
                openBook(SampleBook.install(library.booksDir()));
                toast.show("Here's a sample book to explore. Start your own from the Book menu.");
                return;
            } catch (IOException e) {
                // If the sample can't be added, fall through and open the library as normal.
                System.err.println("JustWrite: couldn't add the sample book: " + e);
            }
        }
        // The last book is reopened only if it still exists. Otherwise the first book listed is
        // opened, and with no books the welcome screen is shown.
        if (last != null && books.contains(last)) {
            openBook(last);
        } else if (!books.isEmpty()) {
            openBook(books.get(0));
        } else {
            showEmpty("welcome");
        }
    }

    private void openBook(String name) {
        // Reopening the book that is already open does nothing. If saveCurrent(true) returns
        // false, the switch stops and the current book stays open.
        if ((book != null && book.folderName().equals(name)) || !saveCurrent(true)) {
            return;
        }
        try {
            setBook(library.open(name));
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't open the book", Dialogs.friendly(e));
        }
    }

    private void setBook(Book next) {
        // The view state has to be saved while book and sessions still refer to the outgoing book.
        saveViewState();
        book = next;
        sessions.clear();
        session = null;
        currentChapter = null;
        wordCounts.clear();
        findBar.close();
        // Until showChapter runs, the editor holds a blank, read-only document. Edits therefore
        // cannot land in a chapter of the old book.
        editor.setDocument(new DefaultStyledDocument());
        editor.setEditable(false);
        prefs.put("lastBook", next.folderName());

        refreshChapterList(null);
        refreshBookHeader();
        refreshPromptBanner();
        updateTitle();

        if (next.chapterCount() == 0) {
            showEmpty("chapters");
        } else {
            String lastChapter = next.property("lastChapter");
            // The saved last chapter is used only if it is still in the book. If not, the first
            // chapter is opened.
            String first = next.chapters().contains(lastChapter) ? lastChapter
                    : next.chapters().get(0);
            showChapter(first);
        }
        countWordsInBackground();
        refreshActions();
        // Pruning runs on a daemon thread, so a slow prune does not hold up the window and does
        // not keep the program alive at exit. Any failure is ignored.
        Thread tidy = new Thread(() -> {
            try {
                next.versions().prune();
            } catch (IOException | RuntimeException ignored) {
                // housekeeping only; failures are ignored
            }
        }, "JustWrite versions");
        tidy.setDaemon(true);
        tidy.start();
    }

    private void closeBook() {
        saveViewState();
        book = null;
        sessions.clear();
        session = null;
        currentChapter = null;
        wordCounts.clear();
        findBar.close();
        editor.setDocument(new DefaultStyledDocument());
        editor.setEditable(false);
        refreshChapterList(null);
        refreshBookHeader();
        refreshPromptBanner();
        updateTitle();
        // refreshBookHeader only updates the stats when a book is open, so they are cleared here
        // directly.
        updateStats();
        refreshActions();
    }

    private void refreshBookHeader() {
        if (book == null) {
            // The header text depends on whether the library is empty, not just on whether a book
            // is open.
            bookButton.setText(library.listBooks().isEmpty() ? "No books yet" : "Choose a book");
            bookStats.setText(" ");
            coverThumb.setImage(null);
            coverThumb.setVisible(false);
        } else {
            coverThumb.setVisible(true);
            bookButton.setText(book.title());
            coverThumb.setImage(book.coverImage());
            updateStats();
        }
    }

}

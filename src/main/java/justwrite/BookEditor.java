package justwrite;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultStyledDocument;
import justwrite.licensing.LicenceManager;
import justwrite.spell.Language;
import justwrite.spell.SpellChecker;
import justwrite.ui.AgreementDialog;
import justwrite.ui.BookTargetBar;
import justwrite.ui.BusyOverlay;
import justwrite.ui.ChapterList;
import justwrite.ui.CoverThumb;
import justwrite.ui.EditorTransferHandler;
import justwrite.ui.FindBar;
import justwrite.ui.GoalGauge;
import justwrite.ui.Icons;
import justwrite.ui.LicenceDialog;
import justwrite.ui.Logo;
import justwrite.ui.PaperPanel;
import justwrite.ui.PictureSupport;
import justwrite.ui.SpellingController;
import justwrite.ui.StatusChip;
import justwrite.ui.Toast;
import justwrite.ui.UIFonts;
import justwrite.ui.UndoHistory;
import justwrite.update.Updater;

/**
 * The main writing window.
 */
public final class BookEditor extends JFrame {

    private final Library library;
    private final Prefs prefs;

    // Editing state.
    private Book book;
    private String currentChapter;
    private ChapterSession session;
    private final Map<String, ChapterSession> sessions = new HashMap<>();

    /**
     * Everything we remember about one chapter while it is open for editing.
     * Each chapter gets its own document and its own undo history, so editing
     * chapter two never clobbers the undo stack of chapter one.
     */
    private static final class ChapterSession {
        /**
         * Each chapter keeps its own document and undo history, so switching chapters never mixes
         * their edits.
         */
        final DefaultStyledDocument doc;
        final UndoHistory undo = new UndoHistory();
        int caret;
        int top;
        boolean dirty;
        /**
         * -1 means no word count has been taken yet for this session.
         */
        int trackedWords = -1;
        boolean baselineKept;
        long lastAutoVersion;
        String sha;
        ChapterSession(DefaultStyledDocument doc) { this.doc = doc; }
    }

    // Writing progress.
    private final ProgressLog progress;
    private ProgressLog.Goal goal;
    private final GoalGauge gauge;

    private final FindBar findBar;

    // UI.
    private final JTextPane editor = new JTextPane();
    private final PaperPanel paper;
    private final JLabel chapterHeading = new JLabel();
    private final StatusChip statusChip = new StatusChip(this::showLabelMenu);
    private final JButton versionButton = new JButton();
    private final JPanel headingRow = new JPanel(new BorderLayout(12, 0));
    private final JScrollPane paperScroll;
    private final DefaultListModel<String> chapterModel = new DefaultListModel<>();
    private final ChapterList chapterList = new ChapterList(chapterModel);
    private final JScrollPane chapterScroll;
    private final JButton bookButton = new JButton();
    private final JLabel bookStats = new JLabel(" ");
    private final BookTargetBar targetBar = new BookTargetBar();
    private final CoverThumb coverThumb;
    private final JPanel sidebar = new JPanel(new BorderLayout());
    private final JPanel sidebarHeader = new JPanel(new BorderLayout(12, 0));
    private final JLabel chaptersLabel = new JLabel("CHAPTERS");
    private final JPanel toolbar = new JPanel(new BorderLayout());
    private final JPanel statusBar = new JPanel(new BorderLayout());
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JPanel emptyPanel = new JPanel(new GridBagLayout());
    private final BusyOverlay busyOverlay = new BusyOverlay();
    private Toast toast;
    private final JLabel chapterWordsLabel = new JLabel(" ");
    private final JLabel bookWordsLabel = new JLabel(" ");
    private final JLabel saveLabel = new JLabel(" ");
    private final JLabel zoomLabel = new JLabel();

    private final JLabel copyrightLabel = new JLabel();

    private final List<JToggleButton> formatToggles = new ArrayList<>();
    private JToggleButton boldButton, italicButton, underlineButton;
    private final JToggleButton[] alignButtons = new JToggleButton[4];
    private JButton colorButton, themeButton;
    private JCheckBoxMenuItem sidebarItem;
    private JCheckBoxMenuItem focusItem;
    private final Map<String, JRadioButtonMenuItem> themeItems = new HashMap<>();
    private final JButton fontButton = new JButton();
    private final JButton languageButton = new JButton();
    private final JRadioButtonMenuItem[] spacingItems = new JRadioButtonMenuItem[SPACING_IDS.length];
    private final Timer autosaveTimer;
    private final Timer statsTimer;
    private final Timer goalTimer;

    // Spell checking.
    private final SpellChecker spell;
    private final SpellingController spelling;
    private Language offerLanguage;

    // Pictures.
    private final Pictures pictures = new Pictures();

    // Licensing: trial and purchase.
    private final LicenceManager licences;
    private final JButton trialButton = new JButton();
    private final JPanel lockBanner = new JPanel(new BorderLayout(12, 0));
    private final JLabel lockMessage = new JLabel();
    private final JPanel promptBanner = new JPanel(new BorderLayout(12, 0));
    private final JLabel promptLabel = new JLabel();
    private final JButton promptHide = new JButton();
    private final JButton promptMore = new JButton("Another Idea…");

    // True once the expired-licence dialog has been shown this session.
    private boolean lockPrompted;

    // Updates.
    private final Updater updater;
    private final JButton updateButton = new JButton();
    private JCheckBoxMenuItem autoUpdateItem;
    private Updater.Release pendingUpdate;
    private File pendingInstall;
    private boolean installOnExit;
    private boolean updateChecking;
    private long lastUpdateCheck;
    private boolean licenceChecking;
    private long lastLicenceAttempt;

    private final JButton goalButton = new JButton();
    private final JPanel pageArea = new JPanel(new BorderLayout());
    private final DocumentListener statsListener = new DocumentListener() {
        @Override public void insertUpdate(DocumentEvent e) { statsTimer.restart(); }
        @Override public void removeUpdate(DocumentEvent e) { statsTimer.restart(); }
        // Attribute-only changes do not alter word counts, so they are ignored.
        @Override public void changedUpdate(DocumentEvent e) {}
    };

    // Actions, shared by the menu bar and the toolbar so shortcuts have one home.
    private Act newBookAct, newChapterAct, saveAct, exportAct, openFolderAct, quitAct;
    private Act undoAct, redoAct, findAct, replaceAct, findNextAct, findPrevAct;
    private Act boldAct, italicAct, underlineAct, colorAct, clearFormatAct;
    private final Act[] alignActs = new Act[4];
    private Act renameChapterAct, deleteChapterAct, moveUpAct, moveDownAct;
    private Act prevChapterAct, nextChapterAct, renameBookAct, deleteBookAct, coversAct;
    private Act zoomInAct, zoomOutAct, zoomResetAct, sidebarAct, focusAct, escapeAct, shortcutsAct, aboutAct;
    private Act themeCycleAct;
    private Act fontAct, goalsAct, findInBookAct, detailsAct, insertPictureAct, booksFolderAct, sampleAct;
    private Act licenceAct, buyAct, updatesAct, promptAct, arcAct, identifyArcAct;
    private Act saveVersionAct, historyAct, bookVersionAct, bookVersionsAct;

    // Transient state.
    private boolean busy;
    private boolean updatingList;
    private boolean focusMode;
    private int stateBeforeFocus;
    private boolean saveErrorShown;
    private boolean pictureSelected;

    /**
     * 1,800,000 ms is thirty minutes.
     */
    private static final long AUTO_VERSION_MS = 1_800_000L;

    /** The swatches shown in the colour menu, aligned index-for-index with {@link #SWATCH_NAMES}. */
    private static final Color[] SWATCHES = {
            new Color(0x5F5A54), new Color(0xB3261E), new Color(0xC0641A), new Color(0xB8901A),
            new Color(0x2E7D32), new Color(0x1F5FAD), new Color(0x6A3FA0), new Color(0xA0306E),
    };
    private static final String[] SWATCH_NAMES = {
            "Grey", "Red", "Orange", "Gold", "Green", "Blue", "Purple", "Plum",
    };

    private Color swatch;

    private String editorFont;

    private int editorSize;
    private static final int MIN_TEXT_SIZE = 12;
    private static final int MAX_TEXT_SIZE = 32;
    private static final int DEFAULT_TEXT_SIZE = 18;

    /** Three line-spacing options. */
    private static final String[] SPACING_IDS = { "compact", "comfortable", "airy" };
    private static final String[] SPACING_NAMES = { "Compact", "Comfortable", "Airy" };
    private static final float[] SPACING_VALUES = { 0.12f, 0.32f, 0.60f };

    private int spacingIndex;

    // Word counts per chapter, shown in the sidebar.
    private final Map<String, Integer> wordCounts = new HashMap<>();
    private int countGeneration;

    /**
     * A repeatable command: one action feeding both the menu and the toolbar, with its
     * enabled-state refreshed from one place.
     */
    private final class Act extends AbstractAction {
        private final Runnable run;
        private final BooleanSupplier when;

        Act(String name, KeyStroke accelerator, BooleanSupplier when, Runnable run) {
            super(name);
            this.run = run;
            this.when = when;
            if (accelerator != null) putValue(ACCELERATOR_KEY, accelerator);
            // Registering here lets refreshActions update every action from one list; actions must
            // therefore be created after this list is initialised, which field order guarantees.
            actions.add(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Every action is blocked while busy, even if its enabled state has not yet been
            // refreshed.
            if (!busy && isEnabled()) run.run();
        }

        void refresh() {
            // Null means "always available".
            setEnabled(when == null || when.getAsBoolean());
        }
    }

    private final List<Act> actions = new ArrayList<>();

    // ---------- Layout ----------

    /**
     * Builds the writing window. The toolbar, find bar, licence banner and prompt banner are
     * stacked above the page; the sidebar sits to the left.
     */
    public BookEditor(Library library, Prefs prefs) {
        super("JustWrite");
        this.library = library;
        this.prefs = prefs;
        setIconImages(Logo.windowIcons());
        // Closing goes through quit() in the window listener so unsaved work can be handled first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Restore the writer's font and text size, falling back to the defaults.
        editorFont = prefs.get("editorFont", UIFonts.defaultEditorFamily());
        // A saved family that is no longer offered falls back to the default instead of being
        // kept.
        if (!UIFonts.editorFamilies().contains(editorFont)) editorFont = UIFonts.defaultEditorFamily();
        // Clamp the saved size into 12..32; a stored 40 becomes 32 and a stored 8 becomes 12.
        editorSize = Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, prefs.getInt("editorSize", DEFAULT_TEXT_SIZE)));

        // Restore the writer's last choice of spacing, defaulting to Comfortable.
        spacingIndex = 1;
        String saved = prefs.get("lineSpacing", "comfortable");
        for (int i = 0; i < SPACING_IDS.length; i++) if (SPACING_IDS[i].equals(saved)) spacingIndex = i;

        // Autosave runs once, 1.2 seconds after it was last restarted, so a burst of typing
        // produces a single save.
        autosaveTimer = new Timer(1200, e -> saveCurrent(false));
        autosaveTimer.setRepeats(false);
        // Word counts are recomputed 250 ms after the last insert or remove; restarting the timer
        // coalesces rapid edits into one update.
        statsTimer = new Timer(250, e -> updateStats());
        statsTimer.setRepeats(false);
        progress = ProgressLog.open(library.dataFile("writing-progress.tsv"));
        goal = ProgressLog.Goal.load(prefs);
        gauge = new GoalGauge(this::showGoals);

        // Licensing and updates keep their state in the data folder.
        licences = LicenceManager.open(library.dataFile(""), prefs);
        updater = new Updater(library.dataFile(""));
        // Runs every thirty seconds for the life of the window: refreshes the goal, writes pending
        // progress, touches the licence and schedules licence and update checks.
        goalTimer = new Timer(30_000, e -> {
            refreshGoal();
            progress.saveIfDirty();
            licences.touch();
            refreshLicence();
            // When a licence check is due, retry it at most once an hour.
            if (licences.checkDue() && System.currentTimeMillis() - lastLicenceAttempt > 3_600_000L) {
                checkLicence();
            }

            // Look for updates every twelve hours.
            if (System.currentTimeMillis() - lastUpdateCheck > 43_200_000L) {
                checkForUpdates(false);
            }
        });

        spell = new SpellChecker(library.dataFile(""));

        // Pictures live in the document, so the kit, caret and transfer handler share one picture host.
        editor.setEditorKit(new PictureSupport.Kit(pictures));
        editor.setCaret(new PictureSupport.Caret(pictures));
        editor.setTransferHandler(new EditorTransferHandler(pictures));
        editor.setOpaque(false);
        editor.setMargin(new Insets(0, 0, 0, 0));
        editor.setBorder(null);
        editor.putClientProperty("caretWidth", 2);
        // The editor shows its own context menu.
        editor.putClientProperty("jw.ownMenu", Boolean.TRUE);
        // The editor stays read-only until a chapter is opened.
        editor.setEditable(false);
        editor.addCaretListener(e -> {
            updateFormatState();
            // A one-character selection may be a picture; repaint on entering or leaving that
            // state so its outline is drawn or cleared.
            boolean now = e.getMark() - e.getDot() == 1 || e.getDot() - e.getMark() == 1;
            // Repaint when a picture selection starts and also on the event that ends it, so a
            // stale outline is cleared; pictureSelected must be updated after this test, not
            // before.
            if (now || pictureSelected) editor.repaint();
            pictureSelected = now;
        });

        // The editor's context menu.
        editor.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(final MouseEvent e) { if (e.isPopupTrigger()) showEditorMenu(e); }
            @Override public void mouseReleased(final MouseEvent e) { if (e.isPopupTrigger()) showEditorMenu(e); }
        });

        spelling = new SpellingController(editor, spell, new SpellingController.Host() {
            @Override public boolean enabled() { return prefs.getBoolean("spellcheck", true); }
            // With no book open the host reports an empty language and no book words.
            @Override public String bookLanguage() { return book == null ? "" : book.language(); }
            @Override public Set<String> bookWords() {
                return book == null ? Set.of() : book.spellingWords();
            }
            @Override public void checked(final Language chapter, final Language book) {
                // Offer the book's language unless the writer has already declined it.
                offerLanguage = book == null || book.code().equals(prefs.get("spell.declined", "")) ? null : book;
                updateLanguageButton();
            }
        });
        // Spell checking is told whenever the editor's document is replaced, which happens on
        // every chapter switch.
        editor.addPropertyChangeListener("document", e -> spelling.documentChanged());

        chapterHeading.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        chapterHeading.setToolTipText("Click to rename this chapter");
        chapterHeading.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(final MouseEvent e) { renameChapter(); }
        });

        headingRow.setOpaque(false);
        headingRow.add(chapterHeading, BorderLayout.CENTER);
        JPanel meta = new JPanel(new GridBagLayout());
        meta.setOpaque(false);

        versionButton.putClientProperty("jw.style", "link");
        versionButton.setFont(UIFonts.ui(12f));
        versionButton.setFocusable(false);
        versionButton.setToolTipText("Switch between versions of this chapter, or save a new one");
        versionButton.addActionListener(e -> showVersionMenu());
        GridBagConstraints meta2 = new GridBagConstraints();
        meta2.insets = new Insets(0, 0, 0, 14);
        meta.add(versionButton, meta2);
        meta.add(statusChip);
        headingRow.add(meta, BorderLayout.EAST);
        paper = new PaperPanel(headingRow, editor);
        paperScroll = new JScrollPane(paper, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        paperScroll.setBorder(null);
        paperScroll.getVerticalScrollBar().setUnitIncrement(28);

        // The find bar records replacements in the open chapter's undo history, or none when no
        // chapter is open.
        findBar = new FindBar(editor, () -> session == null ? null : session.undo,
                () -> editor.requestFocusInWindow(), new BookSearch());
        coverThumb = new CoverThumb(this::openCovers);
        chapterScroll = new JScrollPane(chapterList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Actions must exist before the sidebar, toolbar and menus are built, since those read the
        // Act fields.
        createActions();
        buildSidebar();
        buildToolbar();
        buildStatusBar();
        setJMenuBar(buildMenuBar());

        JPanel body = new JPanel(new BorderLayout());
        JPanel stack = new JPanel();
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.add(toolbar);
        stack.add(findBar);
        // Banners are built just before they are stacked so they sit below the toolbar and find
        // bar in this order.
        buildLockBanner();
        stack.add(lockBanner);
        buildPromptBanner();
        stack.add(promptBanner);
        body.add(stack, BorderLayout.NORTH);
        cardPanel.add(paperScroll, "editor");
        cardPanel.add(emptyPanel, "empty");
        pageArea.add(cardPanel, BorderLayout.CENTER);
        pageArea.add(gauge, BorderLayout.EAST);
        body.add(pageArea, BorderLayout.CENTER);
        body.add(statusBar, BorderLayout.SOUTH);
        JPanel root = new JPanel(new BorderLayout());
        root.add(sidebar, BorderLayout.WEST);
        root.add(body, BorderLayout.CENTER);
        setContentPane(root);
        setGlassPane(busyOverlay);
        toast = new Toast(getRootPane());
        // Titles fall back to the raw chapter id when no book is open; word counts come straight
        // from the map and may be null.
        chapterList.setProviders(id -> book == null ? id : book.chapterTitle(id), wordCounts::get);
        chapterList.setStatusProvider(id -> book == null ? ChapterStatus.NONE
                : book.chapterStatus(id));
        chapterList.setOnMove(this::moveChapterTo);
        chapterList.addListSelectionListener(e -> {
            // Ignore intermediate drag events and selection changes the code makes itself while
            // rebuilding the list.
            if (e.getValueIsAdjusting() || updatingList) return;
            String chapter = chapterList.getSelectedValue();
            // Re-selecting the chapter already open does nothing.
            if (chapter != null && !chapter.equals(currentChapter)) {
                if (!showChapter(chapter)) {
                    // The switch did not happen, so put the highlight back on the open chapter.
                    selectInList(currentChapter);
                }
            }
        });
        chapterList.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(final MouseEvent e) { maybePopup(e); }
            @Override public void mouseReleased(final MouseEvent e) { maybePopup(e); }
            @Override public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) renameChapter();
            }
            private void maybePopup(final MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int row = chapterList.locationToIndex(e.getPoint());
                // Right-clicking a row selects it first so the popup acts on that chapter; a click
                // below the last row keeps the current selection.
                if (row >= 0) chapterList.setSelectedIndex(row);
                chapterPopup().show(chapterList, e.getX(), e.getY());
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { quit(); }

            @Override public void windowOpened(final WindowEvent e) {
                // Deferred until the window is showing.
                SwingUtilities.invokeLater(() -> {
                    // The agreement is asked for once; declining closes the program.
                    if (prefs.getInt("agreement.version", 0) < 1) {
                        if (!AgreementDialog.ask(BookEditor.this)) {
                            // Flush preferences before exiting, since System.exit skips any later
                            // save.
                            prefs.flush();
                            dispose();
                            System.exit(0);
                            return;
                        }
                        prefs.putInt("agreement.version", 1);
                        prefs.put("agreement.date", LocalDate.now().toString());
                    }

                    // An expired licence is shown first, then any update result from the last run.
                    if (licences.locked()) {
                        // Marking the prompt as shown keeps it from appearing again this session.
                        lockPrompted = true;
                        showLicence(LicenceDialog.Reason.EXPIRED);
                    }
                    Updater.Outcome unannounced = updater.lastResult();
                    if (unannounced != null) showUpdateOutcome(unannounced);
                });
            }

            // Leaving the window saves the chapter and the view state, so switching apps never
            // loses work.
            @Override public void windowDeactivated(WindowEvent e) {
                saveCurrent(false);
                saveViewState();
            }
        });

        applyThemeColors();
        applyEditorSettings();
        restoreBounds();
        // The sidebar is visible by default; the menu item is synced to the restored state.
        sidebar.setVisible(prefs.getBoolean("sidebarVisible", true));
        sidebarItem.setSelected(sidebar.isVisible());
        refreshActions();
        refreshBookHeader();
        showEmpty("welcome");
        refreshGoal();
        refreshLicence();
        goalTimer.start();
        // A licence check already due at start-up runs once the constructor has finished.
        if (licences.checkDue()) {
            SwingUtilities.invokeLater(this::checkLicence);
        }

        // Check for updates quietly, eight seconds after start-up.
        Timer first = new Timer(8_000, e -> checkForUpdates(false));
        first.setRepeats(false);
        first.start();
    }

    private static final int SIDEBAR_WIDTH = 268;

    private void buildSidebar() {
        // Only the width matters here; the height of 100 is stretched by the BorderLayout WEST
        // slot.
        sidebar.setPreferredSize(new Dimension(SIDEBAR_WIDTH, 100));

        bookButton.putClientProperty("jw.style", "link");
        bookButton.setHorizontalAlignment(SwingConstants.LEFT);
        bookButton.setHorizontalTextPosition(SwingConstants.LEFT);
        bookButton.setIcon(Icons.chevronDown().sized(12));
        bookButton.setIconTextGap(6);
        bookButton.setFocusable(false);
        bookButton.setToolTipText("Switch book");
        bookButton.addActionListener(e -> showBookMenu());

        JPanel titleColumn = new JPanel();
        titleColumn.setOpaque(false);
        titleColumn.setLayout(new BoxLayout(titleColumn, BoxLayout.Y_AXIS));
        bookButton.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        bookStats.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        bookStats.setBorder(new EmptyBorder(0, 2, 0, 0));
        titleColumn.add(Box.createVerticalGlue());
        titleColumn.add(bookButton);
        titleColumn.add(Box.createVerticalStrut(2));
        titleColumn.add(bookStats);
        // The progress bar starts hidden.
        targetBar.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        targetBar.setBorder(new EmptyBorder(0, 2, 0, 0));
        // Hidden until a target is known to show.
        targetBar.setVisible(false);
        targetBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        targetBar.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(final MouseEvent e) { showGoals(); }
        });
        titleColumn.add(Box.createVerticalStrut(5));
        titleColumn.add(targetBar);
        titleColumn.add(Box.createVerticalGlue());

        sidebarHeader.setOpaque(false);
        sidebarHeader.setBorder(new EmptyBorder(18, 16, 14, 12));
        sidebarHeader.add(coverThumb, BorderLayout.WEST);
        sidebarHeader.add(titleColumn, BorderLayout.CENTER);

        JPanel chapterHeader = new JPanel(new BorderLayout());
        chapterHeader.setOpaque(false);
        chapterHeader.setBorder(new EmptyBorder(4, 20, 4, 10));
        chaptersLabel.setFont(UIFonts.ui(Font.BOLD, 10.5f));
        chapterHeader.add(chaptersLabel, BorderLayout.WEST);

        JPanel chapterButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        chapterButtons.setOpaque(false);
        chapterButtons.add(iconButton(moveUpAct, Icons.arrowUp(), "Move chapter up"));
        chapterButtons.add(iconButton(moveDownAct, Icons.arrowDown(), "Move chapter down"));
        chapterButtons.add(iconButton(newChapterAct, Icons.plus(), "New chapter"));
        chapterHeader.add(chapterButtons, BorderLayout.EAST);

        JPanel chapterSection = new JPanel(new BorderLayout());
        chapterSection.setOpaque(false);
        chapterSection.add(chapterHeader, BorderLayout.NORTH);
        chapterScroll.setBorder(new EmptyBorder(0, 0, 8, 0));
        chapterScroll.setOpaque(false);
        chapterScroll.getViewport().setOpaque(false);
        chapterSection.add(chapterScroll, BorderLayout.CENTER);

        sidebar.add(sidebarHeader, BorderLayout.NORTH);
        sidebar.add(chapterSection, BorderLayout.CENTER);
    }
}

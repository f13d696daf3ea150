/*
 * The main writing window keeps one book from the library open, lists its chapters in a sidebar,
 * and edits one chapter at a time in a styled text pane. Each chapter opened gets a cached session
 * with its own document, undo history, caret, dirty flag and content hash. Edits reach markDirty
 * through document listeners, which restarts a short autosave timer. saveCurrent then writes the
 * chapter and keeps versions, and most commands that change chapters or books call
 * saveCurrent(true) first and stop if it fails. Commands are Act objects shared by menus, toolbar
 * and window-level key bindings. Long jobs run in SwingWorkers, and licence state gates writing
 * through mayWrite and a read-only editor.
 */
package justwrite;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import justwrite.arc.ArcIdentifier;
import justwrite.arc.ArcMark;
import justwrite.arc.ArcRegister;
import justwrite.export.ExportOptions;
import justwrite.export.Exporters;
import justwrite.export.Manuscript;
import justwrite.history.Versions;
import justwrite.licensing.LicenceManager;
import justwrite.spell.Language;
import justwrite.spell.SpellChecker;
import justwrite.ui.AgreementDialog;
import justwrite.ui.ArcDialog;
import justwrite.ui.BookDetailsDialog;
import justwrite.ui.BookTargetBar;
import justwrite.ui.BusyOverlay;
import justwrite.ui.ChapterList;
import justwrite.ui.CoverThumb;
import justwrite.ui.CoverViewer;
import justwrite.ui.Dialogs;
import justwrite.ui.EditorTransferHandler;
import justwrite.ui.ExportDialog;
import justwrite.ui.FindBar;
import justwrite.ui.FlatButtonUI;
import justwrite.ui.FontPicker;
import justwrite.ui.GoalGauge;
import justwrite.ui.GoalsDialog;
import justwrite.ui.Icons;
import justwrite.ui.LanguagesDialog;
import justwrite.ui.LicenceDialog;
import justwrite.ui.Logo;
import justwrite.ui.PaperPanel;
import justwrite.ui.PictureSupport;
import justwrite.ui.PromptDialog;
import justwrite.ui.SpellingController;
import justwrite.ui.StatusChip;
import justwrite.ui.Theme;
import justwrite.ui.ThemeManager;
import justwrite.ui.Toast;
import justwrite.ui.UIFonts;
import justwrite.ui.UndoHistory;
import justwrite.ui.UpdateDialog;
import justwrite.ui.VersionsDialog;
import justwrite.update.Updater;

/**
 * The main writing window.
 */
public final class BookEditor extends JFrame {

    /**
     * Source of every book folder and data file. Books are opened, created, renamed, trashed and
     * moved through it, and the goal log, licence, updater and spell checker all keep their files
     * in its data folder.
     */
    private final Library library;
    /**
     * Persistent settings. Font, size, spacing, theme, sidebar, window bounds, last book, folders
     * and the various once-only flags are all read from and written back to it.
     */
    private final Prefs prefs;

    // Editing state.
    private Book book;
    /**
     * Key of the open chapter as the book lists it in chapters(). It keys sessions and wordCounts,
     * and is null whenever no chapter is shown; showChapter sets it together with session.
     */
    private String currentChapter;
    /**
     * Session of currentChapter, or null when nothing is open. Most formatting and editing actions
     * are enabled only while it is non-null, and markDirty restarts the autosave timer only for
     * this session.
     */
    private ChapterSession session;
    /**
     * Chapter sessions kept for the open book, keyed like currentChapter. Cleared on every book
     * change, moved to the new key on rename, and dropped on delete or reopen. replaceAll can add
     * sessions for chapters that were never shown.
     */
    private final Map<String, ChapterSession> sessions = new HashMap<>();

    /**
     * Everything we remember about one chapter while it is open for editing.
     * Each chapter gets its own document and its own undo history, so editing
     * chapter two never clobbers the undo stack of chapter one.
     */
    private static final class ChapterSession {
        /**
         * The styled document holding the chapter's text. The editor shows it while this is the
         * current session; otherwise it stays cached so its undo history and unsaved edits survive
         * a chapter switch.
         */
        final DefaultStyledDocument doc;
        /**
         * Undo history for this chapter only. The document's undoable-edit listener feeds it, and
         * compound edits group multi-step changes into one undo.
         */
        final UndoHistory undo = new UndoHistory();
        /**
         * Caret offset to restore when the chapter is shown again. It is clamped to the document
         * length on open and again on show, so a file that shrank on disk cannot leave it out of
         * range.
         */
        int caret;
        /**
         * Character offset at the top of the viewport, measured by topOffset and used by
         * restoreView to scroll back to the same text.
         */
        int top;
        /**
         * True from the first edit until the next successful save. saveCurrent returns immediately
         * while it is false, and refreshVersionButton only matches a kept version while it is
         * false.
         */
        boolean dirty;
        /**
         * Word count last credited to the goal log; -1 means not counted yet. trackWords adds only
         * the difference from this number, so counting a chapter for the first time never counts
         * as writing.
         */
        int trackedWords = -1;
        /**
         * Set once the on-disk file has been kept as an OPENED version for this session, so that
         * version is kept at most once per visit.
         */
        boolean baselineKept;
        /**
         * Time in milliseconds of the last automatic version. keepVersionBeforeEditing also sets
         * it, so the first automatic version comes no sooner than AUTO_VERSION_MS after the first
         * save.
         */
        long lastAutoVersion;
        /**
         * SHA-256 of the chapter's RTF bytes as last read or written. Matching it against kept
         * versions lets an unedited chapter be labelled with the version it equals.
         */
        String sha;
        ChapterSession(DefaultStyledDocument doc) { this.doc = doc; }
    }

    // Writing progress.
    private final ProgressLog progress;
    /**
     * The writing goal loaded from prefs. It is replaced when the goals dialog returns a choice,
     * and refreshGoal reads it to draw the gauge and the status-bar text.
     */
    private ProgressLog.Goal goal;
    /**
     * Goal gauge beside the page; clicking it opens the goals dialog. refreshGoal hides it when no
     * goal is set.
     */
    private final GoalGauge gauge;

    /**
     * Find and replace bar. It searches the shown document or, through BookSearch, the whole book.
     */
    private final FindBar findBar;

    // UI.
    private final JTextPane editor = new JTextPane();
    /**
     * The page component holding the heading row and the editor; applyEditorSettings sets its
     * column width from the text size.
     */
    private final PaperPanel paper;
    private final JLabel chapterHeading = new JLabel();
    /**
     * Chip showing the open chapter's label; clicking it calls showLabelMenu with the chip.
     */
    private final StatusChip statusChip = new StatusChip(this::showLabelMenu);
    private final JButton versionButton = new JButton();
    private final JPanel headingRow = new JPanel(new BorderLayout(12, 0));
    private final JScrollPane paperScroll;
    /**
     * Chapter keys in book order. The list renders titles and counts through providers, so this
     * model only ever holds the keys.
     */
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
    /**
     * Switches the page area between the "editor" card (paperScroll) and the "empty" card
     * (emptyPanel).
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JPanel emptyPanel = new JPanel(new GridBagLayout());
    /**
     * Installed as the glass pane; setBusy starts and stops it around background jobs, and workers
     * set its detail text.
     */
    private final BusyOverlay busyOverlay = new BusyOverlay();
    /**
     * Created only after the root pane exists, which is why it is not final and not built in a
     * field initialiser.
     */
    private Toast toast;
    private final JLabel chapterWordsLabel = new JLabel(" ");
    private final JLabel bookWordsLabel = new JLabel(" ");
    private final JLabel saveLabel = new JLabel(" ");
    private final JLabel zoomLabel = new JLabel();

    private final JLabel copyrightLabel = new JLabel();

    /**
     * Every toggle made by toggle(), so updateFormatState can clear them all when no chapter is
     * open.
     */
    private final List<JToggleButton> formatToggles = new ArrayList<>();
    private JToggleButton boldButton, italicButton, underlineButton;
    /**
     * Left, centre, right and justify, in the same order as alignActs and the StyleConstants
     * alignment values 0 to 3.
     */
    private final JToggleButton[] alignButtons = new JToggleButton[4];
    private JButton colorButton, themeButton;
    private JCheckBoxMenuItem sidebarItem;
    private JCheckBoxMenuItem focusItem;
    private final Map<String, JRadioButtonMenuItem> themeItems = new HashMap<>();
    private final JButton fontButton = new JButton();
    private final JButton languageButton = new JButton();
    /**
     * One radio item per entry of SPACING_IDS, filled by buildMenuBar; setSpacing selects the
     * matching item.
     */
    private final JRadioButtonMenuItem[] spacingItems = new JRadioButtonMenuItem[SPACING_IDS.length];
    /**
     * One-shot 1.2 s timer that saves the open chapter. markDirty restarts it, so it fires 1.2 s
     * after the last edit.
     */
    private final Timer autosaveTimer;
    /**
     * One-shot 250 ms timer that recounts words and refreshes the stats labels.
     */
    private final Timer statsTimer;
    /**
     * Repeating 30 s timer for goal progress, licence refresh and periodic licence and update
     * checks.
     */
    private final Timer goalTimer;

    // Spell checking.
    private final SpellChecker spell;
    /**
     * Runs live spell checking on the editor and asks its host for the book's language and ignore
     * list.
     */
    private final SpellingController spelling;
    /**
     * Language whose dictionary is being offered, or null for no offer. updateLanguageButton and
     * fillSpellingMenu show the offer while it is set.
     */
    private Language offerLanguage;

    // Pictures.
    private final Pictures pictures = new Pictures();

    // Licensing: trial and purchase.
    private final LicenceManager licences;
    /**
     * Status-bar button showing trial or licence state; refreshLicence sets its text and
     * visibility.
     */
    private final JButton trialButton = new JButton();
    /**
     * Banner shown only while writing is locked, stacked under the find bar.
     */
    private final JPanel lockBanner = new JPanel(new BorderLayout(12, 0));
    private final JLabel lockMessage = new JLabel();
    /**
     * Banner showing the book's writing prompt; refreshPromptBanner builds its text and decides
     * whether it shows.
     */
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
    /**
     * Release found by the last check and not skipped. While non-null the update button is
     * visible.
     */
    private Updater.Release pendingUpdate;
    /**
     * Downloaded installer file waiting to run, from the background download or the update dialog.
     */
    private File pendingInstall;
    /**
     * When true, quit passes pendingInstall to exitApp so the installer runs on the way out.
     */
    private boolean installOnExit;
    /**
     * Guards against overlapping update checks; set before the worker starts and cleared in
     * done().
     */
    private boolean updateChecking;
    /**
     * Time of the last update check. goalTimer starts a new check once twelve hours have passed
     * since it.
     */
    private long lastUpdateCheck;
    /**
     * Guards against overlapping licence checks, the same way updateChecking does.
     */
    private boolean licenceChecking;
    /**
     * Time of the last licence check attempt, used to space retries at least an hour apart.
     */
    private long lastLicenceAttempt;

    /**
     * Status-bar link bound to goalsAct; refreshGoal replaces its text with the progress summary.
     */
    private final JButton goalButton = new JButton();
    /**
     * Holds the card panel with the goal gauge to its right.
     */
    private final JPanel pageArea = new JPanel(new BorderLayout());
    /**
     * Shared by every chapter document. Each insert or removal restarts the 250 ms stats timer, so
     * a burst of typing is counted once after it pauses; attribute-only changes are ignored.
     */
    private final DocumentListener statsListener = new DocumentListener() {
        @Override public void insertUpdate(DocumentEvent e) { statsTimer.restart(); }
        @Override public void removeUpdate(DocumentEvent e) { statsTimer.restart(); }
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
    /**
     * Set while the chapter list is changed from code, so the selection listener does not treat it
     * as a click and switch chapters.
     */
    private boolean updatingList;
    private boolean focusMode;
    /**
     * Window state saved on entering focus mode and restored on leaving it.
     */
    private int stateBeforeFocus;
    /**
     * Keeps repeated autosave failures from showing the error dialog more than once until a save
     * succeeds.
     */
    private boolean saveErrorShown;
    /**
     * Whether the selection is exactly one character, which is how a selected picture looks. The
     * caret listener repaints when this changes.
     */
    private boolean pictureSelected;

    /**
     * Thirty minutes in milliseconds, the least gap between automatic versions of one chapter.
     */
    private static final long AUTO_VERSION_MS = 1_800_000L;

    /** The swatches shown in the colour menu, aligned index-for-index with {@link #SWATCH_NAMES}. */
    private static final Color[] SWATCHES = {
            new Color(0x5F5A54), new Color(0xB3261E), new Color(0xC0641A), new Color(0xB8901A),
            new Color(0x2E7D32), new Color(0x1F5FAD), new Color(0x6A3FA0), new Color(0xA0306E),
    };
    /**
     * Display names for the colour menu; index i names SWATCHES[i].
     */
    private static final String[] SWATCH_NAMES = {
            "Grey", "Red", "Orange", "Gold", "Green", "Blue", "Purple", "Plum",
    };

    /**
     * Foreground colour at the caret or selection start, or null for the normal colour. The colour
     * button's icon draws it, and the colour chooser starts from it.
     */
    private Color swatch;

    /**
     * Writing font family. The constructor falls back to the default family when the saved one is
     * not among UIFonts.editorFamilies().
     */
    private String editorFont;

    /**
     * Screen text size in points, kept within MIN_TEXT_SIZE to MAX_TEXT_SIZE.
     */
    private int editorSize;
    private static final int MIN_TEXT_SIZE = 12;
    private static final int MAX_TEXT_SIZE = 32;
    private static final int DEFAULT_TEXT_SIZE = 18;

    /** Three line-spacing options. */
    private static final String[] SPACING_IDS = { "compact", "comfortable", "airy" };
    /**
     * Menu names for SPACING_IDS, index for index.
     */
    private static final String[] SPACING_NAMES = { "Compact", "Comfortable", "Airy" };
    /**
     * Extra line spacing passed to StyleConstants.setLineSpacing, index for index with
     * SPACING_IDS.
     */
    private static final float[] SPACING_VALUES = { 0.12f, 0.32f, 0.60f };

    /**
     * Index of the chosen spacing into the three SPACING arrays; it defaults to 1, Comfortable.
     */
    private int spacingIndex;

    // Word counts per chapter, shown in the sidebar.
    private final Map<String, Integer> wordCounts = new HashMap<>();
    /**
     * Incremented by each background word count. A count whose number no longer matches, or whose
     * book is gone, is dropped.
     */
    private int countGeneration;

    /**
     * A repeatable command: one action feeding both the menu and the toolbar, with its
     * enabled-state refreshed from one place.
     */
    private final class Act extends AbstractAction {
        /**
         * The command body; it runs only when the action is enabled and no background job is busy.
         */
        private final Runnable run;
        /**
         * Availability test re-run by refresh(); null means always enabled.
         */
        private final BooleanSupplier when;

        /**
         * Name becomes the menu text; a non-null accelerator shows in menus and is bound to the
         * window by createActions.
         */
        Act(String name, KeyStroke accelerator, BooleanSupplier when, Runnable run) {
            super(name);
            this.run = run;
            this.when = when;
            if (accelerator != null) putValue(ACCELERATOR_KEY, accelerator);
            // Registering here lets refreshActions update every action from one list; actions must
            // therefore be created after this list is initialised, as they are, in createActions().
            actions.add(this);
        }

        /**
         * Every path into a command goes through here: menu item, toolbar button or key binding.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // A key binding can fire even when the menu item looks disabled, so the checks are
            // repeated here. The busy flag blocks commands while an export or move runs.
            if (!busy && isEnabled()) run.run();
        }

        /**
         * Called for every action by refreshActions after any change to book, chapter, selection
         * order or licence.
         */
        void refresh() {
            // Null means "always available".
            setEnabled(when == null || when.getAsBoolean());
        }
    }

    /**
     * Every Act registers itself here from its constructor, in creation order.
     */
    private final List<Act> actions = new ArrayList<>();

    // ---------- Layout ----------

    /**
     * Builds the writing window. The toolbar, find bar, licence banner and prompt banner are
     * stacked above the page; the sidebar sits to the left.
     */
    public BookEditor(Library library, Prefs prefs) {
        // Window title until updateTitle adds the book title and licence note.
        super("JustWrite");
        this.library = library;
        this.prefs = prefs;
        setIconImages(Logo.windowIcons());
        // Closing runs quit through windowClosing instead, because quitting can be refused while
        // busy or when the last save failed.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Restore the writer's font and text size, falling back to the defaults.
        editorFont = prefs.get(Prefs.EDITOR_FONT, UIFonts.defaultEditorFamily());
        // A saved family that is no longer available falls back to the default rather than making
        // the editor fall back silently.
        if (!UIFonts.editorFamilies().contains(editorFont)) editorFont = UIFonts.defaultEditorFamily();
        // Clamped to 12..32; for example a stored 40 becomes 32 and a stored 8 becomes 12.
        editorSize = Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, prefs.getInt(Prefs.EDITOR_SIZE, DEFAULT_TEXT_SIZE)));

        // Restore the writer's last choice of spacing, defaulting to Comfortable.
        spacingIndex = 1;
        String saved = prefs.get(Prefs.LINE_SPACING, "comfortable");
        // An unknown saved value matches nothing and leaves spacingIndex at 1.
        for (int i = 0; i < SPACING_IDS.length; i++) if (SPACING_IDS[i].equals(saved)) spacingIndex = i;

        // One-shot, restarted by markDirty; passes false so a failed automatic save reports only
        // once.
        autosaveTimer = new Timer(1200, e -> saveCurrent(false));
        autosaveTimer.setRepeats(false);
        // One-shot; statsListener restarts it on each text change.
        statsTimer = new Timer(250, e -> updateStats());
        statsTimer.setRepeats(false);
        // The progress log is kept as a TSV file in the data folder.
        progress = ProgressLog.open(library.dataFile("writing-progress.tsv"));
        goal = ProgressLog.Goal.load(prefs);
        // Clicking the gauge opens the goals dialog.
        gauge = new GoalGauge(this::showGoals);

        // Licensing and updates keep their state in the data folder.
        licences = LicenceManager.open(library.dataFile(""), prefs);
        // Keeps its state in the data folder.
        updater = new Updater(library.dataFile(""));
        // Runs every 30 seconds: updates goal progress, saves the log if it changed, refreshes the
        // licence display, and starts due licence and update checks.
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

        // The spell checker keeps dictionaries and the personal word list in the data folder.
        spell = new SpellChecker(library.dataFile(""));

        // Pictures live in the document, so the kit, caret and transfer handler share one picture host.
        editor.setEditorKit(new PictureSupport.Kit(pictures));
        // The caret from the picture host draws the selection outline around a selected picture.
        editor.setCaret(new PictureSupport.Caret(pictures));
        // Drops and pastes of pictures go through the picture host, which copies them into the
        // book.
        editor.setTransferHandler(new EditorTransferHandler(pictures));
        // Not opaque, so the paper panel behind it shows through as the page.
        editor.setOpaque(false);
        editor.setMargin(new Insets(0, 0, 0, 0));
        editor.setBorder(null);
        editor.putClientProperty("caretWidth", 2);
        // The editor shows its own context menu.
        editor.putClientProperty("jw.ownMenu", Boolean.TRUE);
        // Read-only until showChapter opens a chapter; the locked licence keeps it read-only.
        editor.setEditable(false);
        // Each caret move refreshes the toolbar toggles and colour swatch. A one-character
        // selection, for example mark 10 and dot 11, counts as a possible picture.
        editor.addCaretListener(e -> {
            updateFormatState();
            // A one-character selection may be a picture; repaint on entering or leaving that
            // state so its outline is drawn or cleared.
            boolean now = e.getMark() - e.getDot() == 1 || e.getDot() - e.getMark() == 1;
            if (now || pictureSelected) editor.repaint();
            pictureSelected = now;
        });

        // The editor's context menu.
        editor.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(final MouseEvent e) { if (e.isPopupTrigger()) showEditorMenu(e); }
            @Override public void mouseReleased(final MouseEvent e) { if (e.isPopupTrigger()) showEditorMenu(e); }
        });

        // The host supplies the on/off setting, the book's language code, the book's ignore list,
        // and receives the detected chapter and book languages.
        spelling = new SpellingController(editor, spell, new SpellingController.Host() {
            @Override public boolean enabled() { return prefs.getBoolean(Prefs.SPELLING, true); }
            @Override public String bookLanguage() { return book == null ? "" : book.language(); }
            @Override public Set<String> bookWords() {
                return book == null ? Set.of() : book.spellingWords();
            }
            // A declined language is stored by code in "spell.declined", so it is never offered
            // again.
            @Override public void checked(final Language chapter, final Language book) {
                // Offer the book's language unless the writer has already declined it.
                offerLanguage = book == null || book.code().equals(prefs.get("spell.declined", "")) ? null : book;
                updateLanguageButton();
            }
        });
        // Swapping documents in setDocument tells the spelling controller to re-check the newly
        // shown chapter.
        editor.addPropertyChangeListener("document", e -> spelling.documentChanged());

        // The chapter heading works as a rename button.
        chapterHeading.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        chapterHeading.setToolTipText("Click to rename this chapter");
        chapterHeading.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(final MouseEvent e) { renameChapter(); }
        });

        headingRow.setOpaque(false);
        headingRow.add(chapterHeading, BorderLayout.CENTER);
        JPanel meta = new JPanel(new GridBagLayout());
        meta.setOpaque(false);

        // Shows which version the chapter's text is, with a drop-down of versions;
        // refreshVersionButton sets its text.
        versionButton.putClientProperty(FlatButtonUI.STYLE, "link");
        versionButton.setFont(UIFonts.ui(12f));
        versionButton.setFocusable(false);
        versionButton.setToolTipText("Switch between versions of this chapter, or save a new one");
        versionButton.addActionListener(e -> showVersionMenu());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(0, 0, 0, 14);
        meta.add(versionButton, gc);
        meta.add(statusChip);
        headingRow.add(meta, BorderLayout.EAST);
        // The heading row scrolls with the page instead of staying fixed above it.
        paper = new PaperPanel(headingRow, editor);
        // Horizontal scrolling is off, so the page never scrolls sideways.
        paperScroll = new JScrollPane(paper, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        paperScroll.setBorder(null);
        // Scroll step per wheel notch or arrow click, in pixels.
        paperScroll.getVerticalScrollBar().setUnitIncrement(28);

        // The undo history is supplied lazily because session changes with every chapter switch;
        // null means no chapter is open.
        findBar = new FindBar(editor, () -> session == null ? null : session.undo,
                () -> editor.requestFocusInWindow(), new BookSearch());
        // Clicking the cover thumbnail opens the covers window.
        coverThumb = new CoverThumb(this::openCovers);
        chapterScroll = new JScrollPane(chapterList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Must come before the builders, which attach these Act objects to buttons and menu items.
        // It also needs editor, chapterList and both scroll panes to exist, because it edits their
        // input maps.
        createActions();
        buildSidebar();
        buildToolbar();
        buildStatusBar();
        // Built after createActions, and it sets sidebarItem and focusItem, which later calls rely
        // on.
        setJMenuBar(buildMenuBar());

        JPanel body = new JPanel(new BorderLayout());
        JPanel stack = new JPanel();
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.add(toolbar);
        stack.add(findBar);
        // The banners are built just before they are added to the stack, below the toolbar and
        // find bar.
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
        // The busy overlay covers the whole window while background work runs.
        setGlassPane(busyOverlay);
        toast = new Toast(getRootPane());
        // Titles come from the book and counts from wordCounts; a missing count shows nothing.
        chapterList.setProviders(id -> book == null ? id : book.chapterTitle(id), wordCounts::get);
        chapterList.setStatusProvider(id -> book == null ? ChapterStatus.NONE
                : book.chapterStatus(id));
        chapterList.setOnMove(this::moveChapterTo);
        // Clicking a chapter opens it. Changes made from code are ignored through updatingList,
        // and adjusting events are skipped so a drag selects once.
        chapterList.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || updatingList) return;
            String chapter = chapterList.getSelectedValue();
            if (chapter != null && !chapter.equals(currentChapter)) {
                // showChapter returns false when the current chapter could not be saved or the new
                // one could not be read.
                if (!showChapter(chapter)) {
                    // The switch did not happen, so put the highlight back on the open chapter.
                    selectInList(currentChapter);
                }
            }
        });
        // Mouse handling for the chapter list: a popup trigger opens the chapter menu and a double
        // left click renames.
        chapterList.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(final MouseEvent e) { maybePopup(e); }
            @Override public void mouseReleased(final MouseEvent e) { maybePopup(e); }
            @Override public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) renameChapter();
            }
            private void maybePopup(final MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                // Selecting the row under the pointer also opens that chapter, so the popup's
                // actions apply to the row clicked; clicks below the last row just show the menu
                // for the open chapter.
                int row = chapterList.locationToIndex(e.getPoint());
                if (row >= 0) chapterList.setSelectedIndex(row);
                chapterPopup().show(chapterList, e.getX(), e.getY());
            }
        });

        // Window events for closing, first showing and losing focus.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { quit(); }

            // Runs after the window first appears: agreement, lock notice, and any unreported
            // update result.
            @Override public void windowOpened(final WindowEvent e) {
                // Deferred until the window is showing.
                SwingUtilities.invokeLater(() -> {
                    // The agreement is asked for once; declining closes the program.
                    if (prefs.getInt("agreement.version", 0) < 1) {
                        // Declining the agreement flushes prefs and exits the process without
                        // opening any book.
                        if (!AgreementDialog.ask(BookEditor.this)) {
                            prefs.flush();
                            dispose();
                            System.exit(0);
                            return;
                        }
                        // Recording version 1 means the agreement is not asked again until the
                        // stored version is lower than 1.
                        prefs.putInt("agreement.version", 1);
                        prefs.put("agreement.date", LocalDate.now().toString());
                    }

                    // An expired licence is shown first, then any update result from the last run.
                    if (licences.locked()) {
                        // Marking the lock as prompted keeps refreshLicence from opening the same
                        // dialog a second time.
                        lockPrompted = true;
                        showLicence(LicenceDialog.Reason.EXPIRED);
                    }
                    // The result of the last update install; it is reported once here.
                    Updater.Outcome unannounced = updater.lastResult();
                    if (unannounced != null) showUpdateOutcome(unannounced);
                });
            }

            // Switching to another window saves the chapter and view state, so nothing is lost if
            // the program is closed from outside.
            @Override public void windowDeactivated(WindowEvent e) {
                saveCurrent(false);
                saveViewState();
            }
        });

        // Theme and editor settings are applied before bounds are restored and before anything is
        // shown.
        applyThemeColors();
        applyEditorSettings();
        restoreBounds();
        sidebar.setVisible(prefs.getBoolean(Prefs.SIDEBAR, true));
        // Keeps the menu checkbox in step with the restored sidebar visibility.
        sidebarItem.setSelected(sidebar.isVisible());
        // With no book open yet, only the always-available actions are enabled here.
        refreshActions();
        refreshBookHeader();
        // The welcome card stays up until openInitialBook is called on this window.
        showEmpty("welcome");
        refreshGoal();
        refreshLicence();
        goalTimer.start();
        // A licence check that is already due starts once construction is finished.
        if (licences.checkDue()) {
            SwingUtilities.invokeLater(this::checkLicence);
        }

        // Check for updates quietly, eight seconds after start-up.
        Timer first = new Timer(8_000, e -> checkForUpdates(false));
        // One-shot, so only the first check is delayed; goalTimer starts later checks.
        first.setRepeats(false);
        first.start();
    }

    /**
     * Fixed sidebar width. refreshPromptBanner also subtracts it to guess the banner width before
     * the banner has been laid out.
     */
    private static final int SIDEBAR_WIDTH = 268;

    /**
     * Builds the sidebar: cover, book title button, stats and target bar on top, then the chapter
     * header with its buttons and the scrolling chapter list.
     */
    private void buildSidebar() {
        sidebar.setPreferredSize(new Dimension(SIDEBAR_WIDTH, 100));

        bookButton.putClientProperty(FlatButtonUI.STYLE, "link");
        bookButton.setHorizontalAlignment(SwingConstants.LEFT);
        bookButton.setHorizontalTextPosition(SwingConstants.LEFT);
        // The chevron after the title shows the button opens a menu of books.
        bookButton.setIcon(Icons.chevronDown().sized(12));
        bookButton.setIconTextGap(6);
        bookButton.setFocusable(false);
        bookButton.setToolTipText("Switch book");
        bookButton.addActionListener(e -> showBookMenu());

        JPanel titleColumn = new JPanel();
        titleColumn.setOpaque(false);
        titleColumn.setLayout(new BoxLayout(titleColumn, BoxLayout.Y_AXIS));
        bookButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        bookStats.setAlignmentX(Component.LEFT_ALIGNMENT);
        bookStats.setBorder(new EmptyBorder(0, 2, 0, 0));
        // Glue above and below centres the title column vertically beside the cover.
        titleColumn.add(Box.createVerticalGlue());
        titleColumn.add(bookButton);
        titleColumn.add(Box.createVerticalStrut(2));
        titleColumn.add(bookStats);
        // The progress bar starts hidden.
        targetBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        targetBar.setBorder(new EmptyBorder(0, 2, 0, 0));
        // Hidden until updateStats finds a book target and finished word counts.
        targetBar.setVisible(false);
        targetBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the target bar opens the goals dialog, where the book target is edited.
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
        // These buttons share the chapter actions, so they enable and disable with the menu items.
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

    /**
     * Builds the toolbar: sidebar toggle, bold, italic, underline, colour, four alignments and
     * picture on the left; goals, find, theme, focus and Export on the right.
     */
    private void buildToolbar() {
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        left.setOpaque(false);

        left.add(iconButton(sidebarAct, Icons.sidebar(),
                "Show or hide the chapter list (" + keyText(sidebarAct) + ")"));
        left.add(separator());

        // Stored in fields so updateFormatState can set their pressed state from the text at the
        // caret.
        boldButton = toggle(boldAct, Icons.bold(), "Bold");
        italicButton = toggle(italicAct, Icons.italic(), "Italic");
        underlineButton = toggle(underlineAct, Icons.underline(), "Underline");
        left.add(boldButton);
        left.add(italicButton);
        left.add(underlineButton);
        // The icon reads swatch through a supplier each time it paints, so repainting the button
        // shows the current colour.
        colorButton = iconButton(colorAct, Icons.textColor(() -> swatch), "Text colour");
        left.add(colorButton);
        left.add(separator());

        Icon[] alignIcons = {Icons.alignLeft(), Icons.alignCenter(), Icons.alignRight(), Icons.alignJustify()};
        String[] alignNames = {"Align left", "Centre", "Align right", "Justify"};
        // alignButtons, alignActs, alignIcons and alignNames all share index order: left, centre,
        // right, justify.
        for (int i = 0; i < alignButtons.length; i++) {
            alignButtons[i] = toggle(alignActs[i], alignIcons[i], alignNames[i]);
            left.add(alignButtons[i]);
        }
        left.add(separator());
        left.add(iconButton(insertPictureAct, Icons.image(),
                "Insert a picture (you can also drag pictures onto the page)"));

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        right.setOpaque(false);

        right.add(iconButton(goalsAct, Icons.target(), "Writing goals"));
        right.add(iconButton(findAct, Icons.search(), "Find and replace"));
        // Sun in dark themes and moon in light ones; applyThemeColors swaps it on each theme
        // change.
        themeButton = iconButton(themeCycleAct,
                Theme.current().dark() ? Icons.sun() : Icons.moon(), "Change theme");
        right.add(themeButton);
        right.add(iconButton(focusAct, Icons.focus(), "Focus mode — just you and the page"));
        right.add(Box.createHorizontalStrut(8));

        // Shares exportAct, so it is disabled while the book has no chapters.
        JButton export = new JButton(exportAct);
        export.setIcon(Icons.export().sized(14).color(() -> Theme.current().onAccent()));
        export.setText("Export");
        export.putClientProperty(FlatButtonUI.STYLE, "primary");
        export.setFocusable(false);
        export.setToolTipText("Export as PDF, print book, Word, EPUB, RTF or text ("
                + keyText(exportAct) + ")");
        export.setBorder(new EmptyBorder(6, 12, 6, 14));
        right.add(export);

        toolbar.setBorder(new EmptyBorder(7, 8, 7, 12));
        toolbar.add(left, BorderLayout.WEST);
        toolbar.add(right, BorderLayout.EAST);
    }

    private void buildStatusBar() {
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);

        left.add(chapterWordsLabel);
        left.add(Box.createHorizontalStrut(18));
        left.add(bookWordsLabel);
        left.add(Box.createHorizontalStrut(18));
        left.add(saveLabel);
        left.add(Box.createHorizontalStrut(18));
        // Uses goalsAct for its action, then refreshGoal replaces the text with the goal summary.
        goalButton.setAction(goalsAct);
        goalButton.putClientProperty(FlatButtonUI.STYLE, "link");
        goalButton.setFocusable(false);
        goalButton.setFont(UIFonts.ui(12));
        left.add(goalButton);
        left.add(Box.createHorizontalStrut(18));
        trialButton.putClientProperty(FlatButtonUI.STYLE, "link");
        trialButton.setFocusable(false);
        trialButton.setFont(UIFonts.ui(Font.BOLD, 12));
        trialButton.addActionListener(e -> showLicence(LicenceDialog.Reason.NONE));
        left.add(trialButton);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        right.setOpaque(false);
        JButton zoomOut = iconButton(zoomOutAct, Icons.minus().sized(12), "Smaller text");
        JButton zoomIn = iconButton(zoomInAct, Icons.plus().sized(12), "Larger text");
        zoomLabel.setToolTipText("Text size on screen (doesn't change your book)");
        zoomLabel.setHorizontalAlignment(SwingConstants.CENTER);
        zoomLabel.setPreferredSize(new Dimension(44, 20));
        fontButton.setAction(fontAct);
        fontButton.putClientProperty(FlatButtonUI.STYLE, "link");
        fontButton.setFocusable(false);
        fontButton.setToolTipText("Choose the writing font");
        fontButton.setFont(UIFonts.ui(12));
        languageButton.putClientProperty(FlatButtonUI.STYLE, "link");
        languageButton.setFocusable(false);
        languageButton.setFont(UIFonts.ui(12));
        // The spelling menu opens above the button: the y offset is minus the menu's height minus
        // 2.
        languageButton.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            fillSpellingMenu(menu);
            menu.show(languageButton, 0, -menu.getPreferredSize().height - 2);
        });
        updateButton.putClientProperty(FlatButtonUI.STYLE, "link");
        updateButton.setFocusable(false);
        updateButton.setFont(UIFonts.ui(Font.BOLD, 12));
        updateButton.setVisible(false);
        // Does nothing when no update is pending, though the button is hidden then anyway.
        updateButton.addActionListener(e -> {
            if (pendingUpdate != null) showUpdate(pendingUpdate);
        });
        right.add(updateButton);
        right.add(Box.createHorizontalStrut(14));
        right.add(languageButton);
        right.add(Box.createHorizontalStrut(10));
        right.add(fontButton);
        right.add(Box.createHorizontalStrut(10));
        right.add(zoomOut);
        right.add(zoomLabel);
        right.add(zoomIn);
        right.add(Box.createHorizontalStrut(18));
        // The year comes from the clock at start-up.
        copyrightLabel.setText("Quillstone Press © " + Year.now().getValue());
        right.add(copyrightLabel);

        statusBar.setBorder(new EmptyBorder(3, 16, 3, 14));
        statusBar.add(left, BorderLayout.WEST);
        statusBar.add(right, BorderLayout.EAST);
        // Refit the status bar whenever it is resized.
        statusBar.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                fitStatusBar();
            }
        });

        for (JLabel label : new JLabel[]{chapterWordsLabel, bookWordsLabel, saveLabel, zoomLabel, copyrightLabel}) {
            label.setFont(UIFonts.ui(12));
        }
    }

    /**
     * A 13 by 30 pixel gap with a one-pixel vertical line in its middle, inset 6 pixels from top
     * and bottom, in the theme's border colour.
     */
    private JComponent separator() {
        JComponent sep = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(Theme.current().border());
                g.fillRect(getWidth() / 2, 6, 1, getHeight() - 12);
            }
        };
        sep.setPreferredSize(new Dimension(13, 30));
        return sep;
    }

    /**
     * Icon-only button for an action; the action name stays as its accessible text, but only the
     * icon and tooltip show.
     */
    private JButton iconButton(Action action, Icon icon, String tip) {
        JButton b = new JButton(action);
        b.setHideActionText(true);
        b.setIcon(icon);
        b.putClientProperty(FlatButtonUI.STYLE, "toolbar");
        b.setFocusable(false);
        b.setToolTipText(tip);
        return b;
    }

    /**
     * Icon-only toggle for an action; the tooltip gains the shortcut text when there is one, and
     * the toggle is registered in formatToggles.
     */
    private JToggleButton toggle(Act action, Icon icon, String tip) {
        JToggleButton b = new JToggleButton(action);
        b.setHideActionText(true);
        b.setIcon(icon);
        b.putClientProperty(FlatButtonUI.STYLE, "toolbar");
        b.setFocusable(false);
        String key = keyText(action);
        b.setToolTipText(key.isEmpty() ? tip : tip + " (" + key + ")");
        formatToggles.add(b);
        return b;
    }

    /**
     * Shortcut text such as "Ctrl+B", or just "F3" when there are no modifiers; empty when the
     * action has no accelerator.
     */
    private static String keyText(Action action) {
        KeyStroke ks = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        if (ks == null) return "";
        String mods = InputEvent.getModifiersExText(ks.getModifiers());
        String key = KeyEvent.getKeyText(ks.getKeyCode());
        return mods.isEmpty() ? key : mods + "+" + key;
    }

    /**
     * Short alias for KeyStroke.getKeyStroke.
     */
    private static KeyStroke key(int code, int modifiers) {
        return KeyStroke.getKeyStroke(code, modifiers);
    }

    /**
     * Creates every Act, then binds accelerators to the root pane and mutes them in the focused
     * components.
     */
    private void createActions() {
        // The platform's menu shortcut modifier, for example Command on macOS and Ctrl on most
        // other systems.
        int ctrl = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        int shift = InputEvent.SHIFT_DOWN_MASK;

        // Enablement tests: a book is open, a chapter is open, or the book has at least one
        // chapter to export.
        BooleanSupplier inBook = () -> book != null;
        BooleanSupplier inChapter = () -> session != null;
        BooleanSupplier canExport = () -> book != null && book.chapterCount() > 0;

        newBookAct = new Act("New Book…", key(KeyEvent.VK_N, ctrl | shift), null, this::newBook);
        newChapterAct = new Act("New Chapter…", key(KeyEvent.VK_N, ctrl), inBook, this::newChapter);
        saveAct = new Act("Save", key(KeyEvent.VK_S, ctrl), inChapter, () -> {
            // The toast is shown only when the save succeeded or there was nothing to save.
            if (saveCurrent(true)) toast.show("Saved — JustWrite also saves automatically as you write");
        });
        exportAct = new Act("Export…", key(KeyEvent.VK_E, ctrl | shift), canExport, this::export);
        openFolderAct = new Act("Show Book Folder", null, inBook, this::openBookFolder);
        booksFolderAct = new Act("Change Books Folder…", null, null, this::changeBooksFolder);
        // Only macOS gets a Quit shortcut.
        quitAct = new Act("Exit", Dialogs.isMac() ? key(KeyEvent.VK_Q, ctrl) : null, null, this::quit);

        undoAct = new Act("Undo", key(KeyEvent.VK_Z, ctrl), inChapter, this::undo);
        redoAct = new Act("Redo", key(KeyEvent.VK_Y, ctrl), inChapter, this::redo);
        findAct = new Act("Find…", key(KeyEvent.VK_F, ctrl), inChapter, () -> findBar.open(false));
        findInBookAct = new Act("Find in Book…", key(KeyEvent.VK_F, ctrl | shift), inChapter, findBar::openInBook);
        replaceAct = new Act("Replace…", key(KeyEvent.VK_H, ctrl), inChapter, () -> findBar.open(true));
        findNextAct = new Act("Find Next", key(KeyEvent.VK_F3, 0), inChapter, () -> findBar.step(1));
        findPrevAct = new Act("Find Previous", key(KeyEvent.VK_F3, shift), inChapter, () -> findBar.step(-1));

        boldAct = new Act("Bold", key(KeyEvent.VK_B, ctrl), inChapter, () -> toggleStyle(StyleConstants.Bold));
        italicAct = new Act("Italic", key(KeyEvent.VK_I, ctrl), inChapter, () -> toggleStyle(StyleConstants.Italic));
        underlineAct = new Act("Underline", key(KeyEvent.VK_U, ctrl), inChapter, () -> toggleStyle(StyleConstants.Underline));
        colorAct = new Act("Text Colour…", null, inChapter, this::showColorMenu);
        clearFormatAct = new Act("Clear Formatting", key(KeyEvent.VK_SPACE, ctrl), inChapter, this::clearFormatting);
        insertPictureAct = new Act("Insert Picture…", key(KeyEvent.VK_P, ctrl | shift), inChapter, this::insertPicture);

        // Keys L, E, R and J match the four alignments. Index i is passed straight to
        // setAlignment, because StyleConstants numbers left, centre, right and justified 0 to 3.
        int[] alignCodes = {KeyEvent.VK_L, KeyEvent.VK_E, KeyEvent.VK_R, KeyEvent.VK_J};
        String[] alignNames = {"Align Left", "Centre", "Align Right", "Justify"};
        for (int i = 0; i < alignActs.length; i++) {
            int align = i;
            alignActs[i] = new Act(alignNames[i], key(alignCodes[i], ctrl), inChapter,
                    () -> setAlignment(align));
        }

        renameChapterAct = new Act("Rename Chapter…", key(KeyEvent.VK_F2, 0), inChapter, this::renameChapter);
        deleteChapterAct = new Act("Delete Chapter…", null, inChapter, this::deleteChapter);
        // Moving up needs an open chapter not already first; moving down needs one not already
        // last.
        moveUpAct = new Act("Move Chapter Up", key(KeyEvent.VK_UP, ctrl | shift),
                () -> currentIndex() > 0, () -> moveChapter(-1));
        moveDownAct = new Act("Move Chapter Down", key(KeyEvent.VK_DOWN, ctrl | shift),
                () -> currentIndex() >= 0 && currentIndex() < chapterModel.size() - 1, () -> moveChapter(1));
        // Same bounds as the move actions, but this only opens the neighbouring chapter.
        prevChapterAct = new Act("Previous Chapter", key(KeyEvent.VK_PAGE_UP, ctrl),
                () -> currentIndex() > 0, () -> stepChapter(-1));
        nextChapterAct = new Act("Next Chapter", key(KeyEvent.VK_PAGE_DOWN, ctrl),
                () -> currentIndex() >= 0 && currentIndex() < chapterModel.size() - 1, () -> stepChapter(1));

        renameBookAct = new Act("Rename Book…", null, inBook, this::renameBook);
        detailsAct = new Act("Book Details…", key(KeyEvent.VK_D, ctrl | shift), inBook, this::showBookDetails);
        deleteBookAct = new Act("Delete Book…", null, inBook, this::deleteBook);
        coversAct = new Act("Covers & Images…", null, inBook, this::openCovers);
        // Passing null as the name makes saveChapterVersion prompt for one.
        saveVersionAct = new Act("Save a Version…", key(KeyEvent.VK_S, ctrl | shift), inChapter,
                () -> saveChapterVersion(currentChapter, null));
        historyAct = new Act("Version History…", null, inChapter, this::showVersionHistory);
        bookVersionAct = new Act("Save a Version of the Book…", null, canExport, () -> saveBookVersion(null));
        bookVersionsAct = new Act("Versions of This Book…", null, inBook, this::showBookVersions);
        promptAct = new Act("Writing Prompt…", null, inBook, this::showPrompt);
        arcAct = new Act("Advance Reader Copies…", null, canExport, this::makeArcs);
        // Available without any book, because it reads the registers of every book in the library.
        identifyArcAct = new Act("Identify a Reader Copy…", null, null,
                () -> ArcDialog.identify(this, arcSources()));
        // The size setter clamps, so pressing past 32 or below 12 does nothing.
        zoomInAct = new Act("Larger Text", key(KeyEvent.VK_EQUALS, ctrl), null,
                () -> setEditorSize(editorSize + 1));
        zoomOutAct = new Act("Smaller Text", key(KeyEvent.VK_MINUS, ctrl), null,
                () -> setEditorSize(editorSize - 1));
        zoomResetAct = new Act("Actual Size", key(KeyEvent.VK_0, ctrl), null,
                () -> setEditorSize(DEFAULT_TEXT_SIZE));
        sidebarAct = new Act("Show Chapter List", key(KeyEvent.VK_BACK_SLASH, ctrl), null, this::toggleSidebar);
        focusAct = new Act("Focus Mode", key(KeyEvent.VK_F11, 0), null, this::toggleFocusMode);
        themeCycleAct = new Act("Next Theme", null, null, this::cycleTheme);
        goalsAct = new Act("Writing Goals…", null, null, this::showGoals);
        fontAct = new Act("Writing Font…", null, null, () -> {
            String chosen = new FontPicker(this, editorFont, editorSize).choose();
            if (chosen != null) setEditorFont(chosen);
        });

        // Escape first closes the find bar; only if it is already closed does it leave focus mode.
        escapeAct = new Act("Escape", key(KeyEvent.VK_ESCAPE, 0), null, () -> {
            if (findBar.isOpen()) {
                findBar.close();
            } else if (focusMode) {
                toggleFocusMode();
            }
        });
        shortcutsAct = new Act("Keyboard Shortcuts", null, null, this::showShortcuts);
        aboutAct = new Act("About JustWrite", null, null, this::showAbout);
        sampleAct = new Act("Open the Sample Book", null, null, this::openSampleBook);
        licenceAct = new Act("Licence…", null, null, () -> showLicence(LicenceDialog.Reason.NONE));
        updatesAct = new Act("Check for Updates…", null, null, () -> checkForUpdates(true));
        // Enabled only while the program is not unlocked by a licence.
        buyAct = new Act("Buy JustWrite…", null, () -> !licences.unlocked(),
                () -> showLicence(LicenceDialog.Reason.NONE));

        // Hung on the window, so they work whichever part of it has focus.
        JRootPane root = getRootPane();
        // Each accelerator is bound at window level and muted in the focused components, so the
        // window binding always decides what a shortcut does.
        for (Act a : actions) {
            KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
            if (ks == null) continue;
            bindKey(root, ks, a);
            // The editing panes, the chapter list and the scroll panes around them bind their own
            // keystrokes, so they have first chance at a key and would swallow ours before it
            // reached the window. Ours wins instead.
            editor.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "none");
            chapterList.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "none");
            paperScroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "none");
            chapterScroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "none");
        }

        // Extra keystrokes for existing actions.
        int[][] extraKeys = {
                {KeyEvent.VK_Z, ctrl | shift}, {KeyEvent.VK_ADD, ctrl},
                {KeyEvent.VK_PLUS, ctrl}, {KeyEvent.VK_EQUALS, ctrl | shift},
                {KeyEvent.VK_SUBTRACT, ctrl}, {KeyEvent.VK_NUMPAD0, ctrl}};
        Act[] extraActs = {redoAct, zoomInAct, zoomInAct, zoomInAct, zoomOutAct, zoomResetAct};
        for (int i = 0; i < extraKeys.length; i++) {
            KeyStroke ks = key(extraKeys[i][0], extraKeys[i][1]);
            bindKey(root, ks, extraActs[i]);
            editor.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "none");
        }
    }

    /**
     * The action map key is "jw:" plus the stroke's text, so each stroke has its own entry and
     * binding it again replaces the earlier action.
     */
    private static void bindKey(JComponent pane, KeyStroke stroke, Action action) {
        String id = "jw:" + stroke;
        pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, id);
        pane.getActionMap().put(id, action);
    }

    /**
     * Re-evaluates every action's availability test; call it after anything that changes book,
     * chapter, order or licence state.
     */
    private void refreshActions() {
        for (Act a : actions) a.refresh();
    }

    /**
     * Builds the File, Edit, Format, Chapter, Book, View and Help menus, mostly from the shared
     * Act objects.
     */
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
        // Cut, Copy and Paste use the text-kit actions, which act on whichever text component has
        // focus, so they also work in the find bar.
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        edit.add(textItem(new DefaultEditorKit.CutAction(), "Cut",
                key(KeyEvent.VK_X, shortcutMask)));
        edit.add(textItem(new DefaultEditorKit.CopyAction(), "Copy",
                key(KeyEvent.VK_C, shortcutMask)));
        edit.add(textItem(new DefaultEditorKit.PasteAction(), "Paste",
                key(KeyEvent.VK_V, shortcutMask)));
        JMenuItem selectAll = new JMenuItem("Select All");
        selectAll.setAccelerator(key(KeyEvent.VK_A, shortcutMask));
        // Focus moves to the editor first, so Select All always selects chapter text even when the
        // command comes from the menu.
        selectAll.addActionListener(e -> {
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
        // The Spelling submenu is emptied and rebuilt on every opening, so language choices and
        // the offer are always current.
        spelling.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) {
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
        // The dynamic label menu refills on each opening, so the radio mark follows the open
        // chapter.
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
        // One radio item per theme, stored by id so setTheme can mark the right one when the theme
        // changes elsewhere.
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
        // Each spacing item captures its own index for setSpacing.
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
        // The checkbox runs sidebarAct; toggleSidebar then sets its ticked state explicitly.
        sidebarItem = new JCheckBoxMenuItem(sidebarAct);
        view.add(sidebarItem);
        focusItem = new JCheckBoxMenuItem(focusAct);
        view.add(focusItem);

        JMenu help = menu("Help", KeyEvent.VK_H);
        help.add(item(shortcutsAct));
        help.add(item(sampleAct));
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
        // Unticking also cancels any install already planned for exit, and the button falls back
        // to "Update available".
        autoUpdateItem.addActionListener(e -> {
            prefs.putBoolean("autoUpdate", autoUpdateItem.isSelected());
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

    /**
     * A top-level menu with a keyboard mnemonic.
     */
    private static JMenu menu(String title, int mnemonic) {
        JMenu menu = new JMenu(title);
        menu.setMnemonic(mnemonic);
        return menu;
    }

    /**
     * A menu item driven entirely by the action: text, accelerator and enabled state.
     */
    private static JMenuItem item(Action action) {
        return new JMenuItem(action);
    }

    /**
     * Overrides the name of a text-kit action, which is not suitable for display, and shows a
     * shortcut in the menu; the key itself is handled by the text component's own bindings.
     */
    private JMenuItem textItem(Action action, String title, KeyStroke accelerator) {
        JMenuItem item = new JMenuItem(action);
        item.setText(title);
        item.setAccelerator(accelerator);
        return item;
    }

    /**
     * A new popup each time, so the label submenu reflects the chapter open at that moment.
     */
    private JPopupMenu chapterPopup() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(item(renameChapterAct));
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

    /**
     * Pushes the current theme's colours into every panel and into the default style of each
     * cached chapter document, then refreshes the parts whose colours are set elsewhere.
     */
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
        // The toolbar may not exist yet on the first call, which runs during construction.
        if (themeButton != null) {
            themeButton.setIcon(t.dark() ? Icons.sun() : Icons.moon());
            themeButton.setToolTipText(t.dark() ? "Switch to a light theme" : "Switch to the dark theme");
        }
        updateSaveLabel();
        for (ChapterSession s : sessions.values()) {
            applyEditorStyle(s.doc);
        }
        refreshPromptBanner();
        refreshVersionButton();
        repaint();
    }

    /**
     * Saves the choice, installs the theme for Swing, recolours this window, and marks the menu
     * item when the theme came from the toolbar.
     */
    private void setTheme(Theme theme) {
        prefs.put(Prefs.THEME, theme.id());
        ThemeManager.install(theme);
        applyThemeColors();
        JRadioButtonMenuItem radio = themeItems.get(theme.id());
        if (radio != null) {
            radio.setSelected(true);
        }
    }

    private void cycleTheme() {
        List<Theme> all = Theme.all();
        // Wraps around: with three themes, index 2 goes to 0.
        setTheme(all.get((all.indexOf(Theme.current()) + 1) % all.size()));
        toast.show(Theme.current().name() + " theme");
    }

    /**
     * Changes the document's "default" style, which unstyled text inherits, so font, size, spacing
     * and colour change without touching text that carries its own attributes.
     */
    private void applyEditorStyle(StyledDocument doc) {
        Style style = doc.getStyle("default");
        if (style == null) {
            return;
        }
        StyleConstants.setFontFamily(style, editorFont);
        StyleConstants.setFontSize(style, editorSize);
        StyleConstants.setLineSpacing(style, SPACING_VALUES[spacingIndex]);
        StyleConstants.setForeground(style, Theme.current().text());
    }

    /**
     * Applies font, size and spacing to the editor and every cached document, then resizes the
     * heading and page column from the size.
     */
    private void applyEditorSettings() {
        editor.setFont(new Font(editorFont, Font.PLAIN, editorSize));
        for (ChapterSession s : sessions.values()) {
            applyEditorStyle(s.doc);
        }
        if (editor.getDocument() instanceof StyledDocument doc) {
            applyEditorStyle(doc);
        }
        // Heading at 1.45 times the text size: 18 pt text gives Math.round(26.1), which is 26 pt.
        chapterHeading.setFont(new Font(editorFont, Font.PLAIN, Math.round(editorSize * 1.45f)));
        // Column width grows with text size: at 18 pt it is Math.round(657.0), which is 657
        // pixels.
        paper.setColumnWidth(Math.round(editorSize * 36.5f));
        zoomLabel.setText(editorSize + " pt");
        fontButton.setText(editorFont);
        paper.revalidate();
        paper.repaint();
    }

    /**
     * Stores the family and re-applies all settings; the picker only offers installed families.
     */
    private void setEditorFont(String family) {
        editorFont = family;
        prefs.put(Prefs.EDITOR_FONT, family);
        applyEditorSettings();
    }

    /**
     * Clamps first, then skips the work when nothing changed; at 32 pt, zooming in gives 33, which
     * clamps back to 32 and returns.
     */
    private void setEditorSize(int size) {
        size = Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, size));
        if (size == editorSize) {
            return;
        }
        editorSize = size;
        prefs.putInt(Prefs.EDITOR_SIZE, size);
        applyEditorSettings();
    }

    /**
     * Stores the spacing id, ticks its menu item, and re-applies settings to every document.
     */
    private void setSpacing(int index) {
        spacingIndex = index;
        prefs.put(Prefs.LINE_SPACING, SPACING_IDS[index]);
        spacingItems[index].setSelected(true);
        applyEditorSettings();
    }

    /**
     * Shows or hides the chapter list and remembers the choice. In focus mode it leaves focus mode
     * and always shows the list.
     */
    private void toggleSidebar() {
        boolean show = !sidebar.isVisible();
        if (focusMode) {
            toggleFocusMode();
            show = true;
        }
        sidebar.setVisible(show);
        sidebarItem.setSelected(show);
        prefs.putBoolean(Prefs.SIDEBAR, show);
        revalidate();
    }

    /**
     * Hides toolbar, status bar, menu bar, prompt banner and sidebar, and maximises the window;
     * running it again restores them and the earlier window state.
     */
    private void toggleFocusMode() {
        focusMode = !focusMode;
        focusItem.setSelected(focusMode);
        toolbar.setVisible(!focusMode);
        statusBar.setVisible(!focusMode);
        getJMenuBar().setVisible(!focusMode);
        // Leaving focus mode brings the sidebar back only if the stored preference says it was
        // shown.
        sidebar.setVisible(!focusMode && prefs.getBoolean(Prefs.SIDEBAR, true));
        refreshPromptBanner();
        if (focusMode) {
            // Saved before maximising so leaving focus mode returns to, for example, a normal
            // non-maximised window.
            stateBeforeFocus = getExtendedState();
            setExtendedState(Frame.MAXIMIZED_BOTH);
            toast.show("Focus mode · press Esc to leave");
        } else {
            setExtendedState(stateBeforeFocus);
        }
        revalidate();
        repaint();
        if (session != null) {
            editor.requestFocusInWindow();
        }
    }

    /**
     * Lets outside code put keyboard focus on the page, but only when a chapter is open.
     */
    public void focusEditor() {
        if (session != null) {
            editor.requestFocusInWindow();
        }
    }

    /**
     * Chooses what to show at start-up: the sample book once on an empty library, otherwise the
     * last book, the first book, or the welcome card.
     */
    public void openInitialBook() {
        List<String> books = library.listBooks();
        String last = prefs.get(Prefs.LAST_BOOK, null);
        if (books.isEmpty() && !prefs.getBoolean("sampleInstalled", false)) {
            // Marked installed before the attempt, so a failed install is not retried on later
            // runs.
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
        // A last book that has since been removed or renamed falls through to the first listed
        // book.
        if (last != null && books.contains(last)) {
            openBook(last);
        } else if (!books.isEmpty()) {
            openBook(books.get(0));
        } else {
            showEmpty("welcome");
        }
    }

    /**
     * Opening the book already open is a no-op, and a failed save of the current chapter cancels
     * the switch.
     */
    private void openBook(String name) {
        if ((book != null && book.folderName().equals(name)) || !saveCurrent(true)) {
            return;
        }
        try {
            setBook(library.open(name));
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't open the book", Dialogs.friendly(e));
        }
    }

    /**
     * Replaces the open book: saves the old view, drops every session and count, resets the
     * editor, and opens the remembered or first chapter.
     */
    private void setBook(Book next) {
        // Must run before book is replaced, so the view state is saved into the old book's
        // properties.
        saveViewState();
        book = next;
        sessions.clear();
        session = null;
        currentChapter = null;
        wordCounts.clear();
        findBar.close();
        // A fresh empty document detaches the old book's documents from the editor.
        editor.setDocument(new DefaultStyledDocument());
        editor.setEditable(false);
        prefs.put(Prefs.LAST_BOOK, next.folderName());

        refreshChapterList(null);
        refreshBookHeader();
        refreshPromptBanner();
        updateTitle();

        if (next.chapterCount() == 0) {
            showEmpty("chapters");
        } else {
            String lastChapter = next.property("lastChapter");
            // The remembered chapter is used only if it still exists; otherwise the first chapter
            // opens.
            String first = next.chapters().contains(lastChapter) ? lastChapter
                    : next.chapters().get(0);
            showChapter(first);
        }
        countWordsInBackground();
        refreshActions();
        // Pruning old versions runs on a daemon thread so it never delays the window or blocks
        // exit.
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

    /**
     * Like setBook but leaves no book open; also refreshes stats and actions because no chapter
     * will be shown.
     */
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
        updateStats();
        refreshActions();
    }

    /**
     * Shows the cover, title and stats for the open book, or a placeholder that tells an empty
     * library from one with no book chosen.
     */
    private void refreshBookHeader() {
        if (book == null) {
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

    /* ===== Books ===== */

    private void updateTitle() {
        // The licence note is appended to the title, for example " — TRIAL EXPIRED".
        setTitle((book == null ? "JustWrite" : book.title() + " — JustWrite") + licenceTitle());
    }

    /**
     * One radio item per book in the library, then New Book and, when a book is open, its
     * management commands.
     */
    private void showBookMenu() {
        JPopupMenu menu = new JPopupMenu();
        ButtonGroup group = new ButtonGroup();
        for (String folder : library.listBooks()) {
            JRadioButtonMenuItem bookItem = new JRadioButtonMenuItem(library.titleOf(folder),
                    book != null && folder.equals(book.folderName()));
            bookItem.addActionListener(e -> openBook(folder));
            group.add(bookItem);
            menu.add(bookItem);
        }
        // The separator is added only when books were listed above it.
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

    /**
     * Creates a book and its first chapter and opens it. A title the library rejects shows the
     * message and asks again with the entered title and prompt filled in.
     */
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
            // Saving happens after the dialog, so cancelling never writes anything.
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

    /**
     * Renames the open book, asking again with the rejected text after a UserException; an
     * unchanged title after trimming does nothing.
     */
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
            if (title == null || title.trim().equals(book.title())) {
                return;
            }
            if (!saveCurrent(true)) {
                return;
            }
            try {
                // rename returns the Book to use from now on, which replaces the field and the
                // stored last book.
                book = library.rename(book, title);
                prefs.put(Prefs.LAST_BOOK, book.folderName());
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

    /**
     * Confirms with chapter and word counts, moves the book to the trash, then opens the first
     * remaining book or the welcome card.
     */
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
        // The result is ignored: the chapter is being trashed anyway, and its autosave timer is
        // stopped by the call.
        saveCurrent(false);
        String title = book.title();
        try {
            String trashedTo = library.trash(book);
            // Clearing the last book keeps a later start from trying to reopen the trashed one.
            prefs.put(Prefs.LAST_BOOK, null);
            closeBook();
            List<String> remaining = library.listBooks();
            if (remaining.isEmpty()) {
                showEmpty("welcome");
            } else {
                openBook(remaining.get(0));
            }
            toast.show("“" + title + "” moved to " + trashedTo);
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't delete the book", Dialogs.friendly(e));
        }
    }

    /**
     * Opens the covers window; its callback refreshes the header so a new cover shows at once.
     */
    private void openCovers() {
        if (!mayWrite()) {
            return;
        }
        if (book == null) {
            return;
        }
        new CoverViewer(this, book, this::refreshBookHeader).setVisible(true);
    }

    /**
     * Opens the book folder in the system file manager, or shows its path when that is not
     * possible.
     */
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
        // Position of the open chapter in the list, or -1 when none is open or it is missing from
        // the model.
        return currentChapter == null ? -1 : chapterModel.indexOf(currentChapter);
    }

    /**
     * Rebuilds the list from the book's order and optionally selects a chapter, with updatingList
     * set so the rebuild opens nothing.
     */
    private void refreshChapterList(String select) {
        updatingList = true;
        try {
            chapterModel.clear();
            if (book != null) {
                for (String chapter : book.chapters()) {
                    chapterModel.addElement(chapter);
                }
            }
            if (select != null) {
                chapterList.setSelectedValue(select, true);
            }
        } finally {
            updatingList = false;
        }
    }

    /**
     * Moves the highlight without opening anything; null clears it.
     */
    private void selectInList(String chapter) {
        updatingList = true;
        try {
            if (chapter == null) {
                chapterList.clearSelection();
            } else {
                chapterList.setSelectedValue(chapter, true);
            }
        } finally {
            updatingList = false;
        }
    }

    /** Shows a chapter. Returns false if the switch was cancelled. */
    private boolean showChapter(String chapter) {
        // Opens a chapter in the editor, reusing its cached session. It returns false when the
        // current chapter cannot be saved or the new one cannot be read.
        if (book == null || chapter == null) {
            return false;
        }
        // Asking for the open chapter only re-selects it in the list.
        if (chapter.equals(currentChapter) && session != null) {
            selectInList(chapter);
            return true;
        }
        if (!saveCurrent(true)) {
            return false;
        }
        // Sessions are cached by file name, so going back to a chapter keeps its document and
        // undo history without reading the file again.
        ChapterSession opened = sessions.get(chapter);
        // A chapter not yet cached is read from disk and cached by openSession.
        if (opened == null) {
            try {
                opened = openSession(chapter);
            } catch (IOException e) {
                Dialogs.error(this, "Couldn't open the chapter",
                        "“" + book.chapterTitle(chapter) + "” couldn't be read.\n\n" + Dialogs.friendly(e));
                return false;
            }
        }
        // The outgoing chapter's word change is credited and its caret and scroll are remembered
        // before the session changes.
        if (session != null) {
            trackWords(session);
            rememberView();
        }
        session = opened;
        currentChapter = chapter;
        editor.setDocument(opened.doc);
        applyEditorStyle(opened.doc);
        // Read-only while the licence is locked, but still viewable and copyable.
        editor.setEditable(!licences.locked());
        editor.setCaretPosition(Math.min(opened.caret, opened.doc.getLength()));

        chapterHeading.setText(book.chapterTitle(chapter));
        statusChip.setStatus(book.chapterStatus(chapter));
        refreshVersionButton();
        cards.show(cardPanel, "editor");

        selectInList(chapter);
        findBar.documentChanged();
        restoreView(opened);
        // The last chapter is written to the book's properties only when it changed; a failure to
        // write it is ignored.
        try {
            if (!chapter.equals(book.property("lastChapter"))) {
                book.setProperty("lastChapter", chapter);
            }
        } catch (IOException e) {
        }
        updateStats();
        updateFormatState();
        refreshActions();
        editor.requestFocusInWindow();
        return true;
    }

    /**
     * Reads a chapter into a new session, restores its remembered view, hooks up undo, dirty and
     * stats listeners, counts its words and hashes its bytes. The session is cached before it is
     * returned.
     */
    private ChapterSession openSession(String chapter) throws IOException {
        DefaultStyledDocument doc = RtfStore.read(book.chapterFile(chapter));
        ChapterSession opened = new ChapterSession(doc);
        // Clamp the saved view to the document length.
        int[] view = book.viewState(chapter);
        // Saved offsets are clamped; for example a saved caret of 5000 in a 3000-character file
        // becomes 3000.
        opened.caret = Math.min(view[0], doc.getLength());
        opened.top = Math.min(view[1], doc.getLength());
        applyEditorStyle(doc);
        // Every undoable edit records undo, marks writing activity and marks this session dirty,
        // even when it is not the shown chapter.
        doc.addUndoableEditListener(e -> {
            opened.undo.undoableEditHappened(e);
            progress.noteActivity();
            markDirty(opened);
        });
        doc.addDocumentListener(statsListener);
        try {
            int words = RtfStore.countWords(doc.getText(0, doc.getLength()));
            wordCounts.put(chapter, words);
            // Starting trackedWords at the current count means opening a chapter never counts as
            // words written.
            opened.trackedWords = words;
        } catch (BadLocationException ignored) {
        }
        // The hash of the bytes as loaded lets the version button name an unedited chapter by its
        // matching version.
        opened.sha = Versions.sha256(RtfStore.toBytes(doc));
        sessions.put(chapter, opened);
        return opened;
    }

    /**
     * Marks a session edited. Only the shown session restarts the autosave timer and label; the
     * version button refreshes only on the first edit since the last save.
     */
    private void markDirty(ChapterSession s) {
        boolean changedStatus = !s.dirty;
        s.dirty = true;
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
        // Saves the open chapter if it has changes, returning true when there was nothing to save.
        // Word tracking runs first, so goal progress updates even without a write.
        autosaveTimer.stop();
        trackWords(session);
        if (session == null || currentChapter == null || book == null || !session.dirty) {
            return true;
        }
        try {
            File target = book.chapterFile(currentChapter);
            // Keep the current file as a version before replacing it.
            keepVersionBeforeEditing(currentChapter, session);
            byte[] data = RtfStore.toBytes(session.doc);
            Files2.writeAtomically(target, data);
            session.dirty = false;
            session.sha = Versions.sha256(data);
            saveErrorShown = false;
            updateSaveLabel();
            // Passing the bytes just written lets the automatic version reuse them instead of
            // serialising again.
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

    /**
     * Blank with no chapter, "Editing…" while dirty, "All changes saved" otherwise.
     */
    private void updateSaveLabel() {
        if (session == null) {
            updateSaveLabel(" ", false);
        } else if (session.dirty) {
            updateSaveLabel("Editing…", false);
        } else {
            updateSaveLabel("All changes saved", false);
        }
    }

    /**
     * Danger colour for failures, faint colour otherwise.
     */
    private void updateSaveLabel(String text, boolean danger) {
        saveLabel.setText(text);
        saveLabel.setForeground(danger ? Theme.current().danger() : Theme.current().faint());
    }

    /* ===== Chapter management ===== */

    private void newChapter() {
        // With no book open, New Chapter creates a book instead.
        if (book == null) {
            newBook();
            return;
        }
        if (!mayWrite()) {
            return;
        }
        // Without a licence a book may have at most two chapters; the licence dialog gets a chance
        // to unlock first.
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
                // The new chapter goes right after the open one: with the third chapter open
                // (index 2) it lands at position 3; with none open it goes at the end.
                int position = currentIndex() < 0 ? book.chapterCount() : currentIndex() + 1;
                String created = book.createChapter(title, position);
                refreshChapterList(currentChapter);
                showChapter(created);
                return;
            } catch (UserException e) {
                Dialogs.error(this, "New chapter", e.getMessage());
                // A rejected title is offered again for editing.
                suggestion = title;
            } catch (IOException e) {
                Dialogs.error(this, "Couldn't create the chapter", Dialogs.friendly(e));
                return;
            }
        }
    }

    /**
     * Renames the open chapter, asking again after a rejected name; an unchanged title after
     * trimming does nothing.
     */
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
                // renameChapter returns the chapter's key after the rename, which may differ from
                // the old key.
                String renamed = book.renameChapter(previous, title);
                // If renaming changed the file name, the cached session, word count and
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

    /**
     * Confirms, moves the open chapter to the trash, and opens the chapter now at the same
     * position.
     */
    private void deleteChapter() {
        if (!mayWrite()) {
            return;
        }
        if (book == null || currentChapter == null) {
            return;
        }
        String chapter = currentChapter;
        String title = book.chapterTitle(chapter);
        Integer count = wordCounts.get(chapter);
        if (!Dialogs.confirm(this, "Delete chapter",
                "Move “" + title + "”" + (count != null && count != 0
                        ? " (" + NumberFormat.getIntegerInstance().format(count) + " words)" : "")
                        + " to the " + Files2.trashName() + "?\nYou can restore it from there if you change your mind.",
                "Delete Chapter", true)) {
            return;
        }
        // Result ignored: the chapter is going to the trash anyway.
        saveCurrent(false);
        int index = currentIndex();
        try {
            String trashedTo = book.deleteChapter(chapter);
            sessions.remove(chapter);
            wordCounts.remove(chapter);
            session = null;
            currentChapter = null;
            editor.setDocument(new DefaultStyledDocument());
            editor.setEditable(false);
            refreshChapterList(null);
            if (book.chapterCount() == 0) {
                showEmpty("chapters");
            } else {
                // Opens the chapter that moved into the gap, or the new last one: deleting index 3
                // of 4 leaves 3 chapters, and Math.min(3, 2) opens index 2.
                showChapter(book.chapters().get(Math.min(index, book.chapterCount() - 1)));
            }
            updateStats();
            refreshActions();
            toast.show("“" + title + "” moved to " + trashedTo);
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't delete the chapter", Dialogs.friendly(e));
        }
    }

    /**
     * Moves the open chapter by delta, doing nothing when it would leave the list.
     */
    private void moveChapter(int delta) {
        int index = currentIndex();
        int target = index + delta;
        if (index < 0 || target < 0 || target >= chapterModel.size()) {
            return;
        }
        moveChapterTo(index, target);
    }

    /**
     * Reorders in the book and rebuilds the list, keeping the open chapter selected or, with none
     * open, the moved one. Also used for drag reordering from the list.
     */
    private void moveChapterTo(int from, int to) {
        if (!mayWrite() || book == null) {
            return;
        }
        try {
            String moving = chapterModel.get(from);
            book.moveChapter(from, to);
            refreshChapterList(currentChapter != null ? currentChapter : moving);
            refreshActions();
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't reorder chapters", Dialogs.friendly(e));
            // On failure the list is rebuilt from the book so it matches the order actually
            // stored.
            refreshChapterList(currentChapter);
        }
    }

    /**
     * Opens the chapter delta places away when that position exists.
     */
    private void stepChapter(int delta) {
        int target = currentIndex() + delta;
        if (target >= 0 && target < chapterModel.size()) {
            showChapter(chapterModel.get(target));
        }
    }

    /* ===== Empty states ===== */

    /** Shows the "chapters" empty state, or the welcome screen for any other kind. */
    private void showEmpty(String kind) {
        // Rebuilds the empty card each call, so its colours follow the current theme.
        emptyPanel.removeAll();
        Theme theme = Theme.current();
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JComponent mark = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                int s = 64;
                // The logo is drawn 64 pixels wide, centred horizontally.
                Logo.paintMark((Graphics2D) g, (getWidth() - s) / 2.0, 0, s);
            }
        };
        mark.setPreferredSize(new Dimension(64, 64));
        mark.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));

        String heading;
        String body;
        JButton primary;
        // The "chapters" card offers New Chapter; any other kind gets the welcome card with Create
        // a Book.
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
        primary.putClientProperty(FlatButtonUI.STYLE, "primary");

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
        // The heading is cleared because no chapter is shown.
        chapterHeading.setText("");
        updateStats();
        refreshActions();
        updateSaveLabel();
    }

    /* ===== Formatting ===== */

    /** True if the attribute's value is actually on; a stored "false" must not count. */
    private boolean isOn(AttributeSet attrs, Object key) {
        // Only a Boolean true counts, so an explicit false stored in a style does not show the
        // toggle as pressed.
        Object value = attrs.getAttribute(key);
        return value instanceof Boolean b && b;
    }

    /**
     * Toggles bold, italic or underline on the selection, or on the typing attributes when nothing
     * is selected.
     */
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
                doc.setCharacterAttributes(start, end - start, set, false);
            }
        } else {
            // With no selection, the change applies only to what is typed next.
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
        // Removes the attribute from each run in [start, end) as one undo step.
        session.undo.beginCompound();
        try {
            int i = start;
            while (i < end) {
                Element run = doc.getCharacterElement(i);
                // The last run is cut at end, so text past the selection is untouched.
                int runEnd = Math.min(run.getEndOffset(), end);
                if (run.getAttributes().isDefined(key)) {
                    // Each run is rebuilt without the key and applied with replace true, because a
                    // merge cannot remove an attribute.
                    SimpleAttributeSet set = new SimpleAttributeSet(run.getAttributes());
                    set.removeAttribute(key);
                    doc.setCharacterAttributes(i, runEnd - i, set, true);
                }
                i = runEnd;
            }
        } finally {
            session.undo.endCompound();
        }
    }

    /**
     * Sets paragraph alignment for every paragraph the selection touches, or the caret's paragraph
     * when nothing is selected.
     */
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
        editor.getStyledDocument().setParagraphAttributes(start, end - start, set, false);
        updateFormatState();
    }

    /**
     * Colours the selection or the typing attributes; null returns to the normal colour, which the
     * default style sets.
     */
    private void applyColor(Color color) {
        if (!mayWrite()) return;
        if (session == null) return;
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        StyledDocument doc = editor.getStyledDocument();
        if (start == end) {
            // Nothing selected: the colour becomes the input style
            MutableAttributeSet in = editor.getInputAttributes();
            if (color == null) {
                in.removeAttribute(StyleConstants.Foreground);
            } else {
                StyleConstants.setForeground(in, color);
            }
        } else if (color == null) {
            // Removing the foreground lets the text fall back to the default style's theme colour.
            removeAttribute(doc, start, end, StyleConstants.Foreground);
        } else {
            MutableAttributeSet set = new SimpleAttributeSet();
            StyleConstants.setForeground(set, color);
            doc.setCharacterAttributes(start, end - start, set, false);
        }
        editor.requestFocusInWindow();
        updateFormatState();
    }

    /**
     * Colour menu: normal colour, the named swatches as round icons, and a full colour chooser.
     */
    private void showColorMenu() {
        if (!mayWrite()) return;
        JPopupMenu menu = new JPopupMenu();
        JMenuItem automatic = new JMenuItem("Normal text colour");
        automatic.addActionListener(e -> applyColor(null));
        menu.add(automatic);
        menu.addSeparator();
        for (int i = 0; i < SWATCHES.length; i++) {
            Color color = SWATCHES[i];
            JMenuItem item = new JMenuItem(SWATCH_NAMES[i], new Icon() {
                @Override public void paintIcon(Component c, Graphics g,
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
            // The chooser starts at the current colour or, when there is none, at the second
            // swatch.
            Color chosen = JColorChooser.showDialog(this, "Text colour",
                    swatch != null ? swatch : SWATCHES[1]);
            if (chosen != null) applyColor(chosen);
        });
        menu.add(custom);
        // In focus mode the toolbar is hidden, so the menu opens near the top of the editor
        // instead.
        Component anchor = colorButton.isShowing() ? colorButton : editor;
        menu.show(anchor, 0, anchor == colorButton ? colorButton.getHeight() + 2 : 20);
    }

    /**
     * Clears character formatting and left-aligns the selected paragraphs in one undo step; with
     * no selection it clears only the typing attributes.
     */
    private void clearFormatting() {
        if (!mayWrite()) return;
        if (session == null) return;
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start == end) {
            editor.getInputAttributes().removeAttributes(editor.getInputAttributes());
        } else {
            StyledDocument doc = editor.getStyledDocument();
            session.undo.beginCompound();
            try {
                // replace true with an empty set strips every character attribute, pictures
                // included.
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

    /**
     * Sets toggle buttons, alignment buttons and the colour swatch from the text at the caret; all
     * are cleared when no chapter is open.
     */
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
        // With a selection, the first selected character decides; with only a caret, the typing
        // attributes do.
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
        // The four buttons match left, centre, right and justified values in order.
        for (int i = 0; i < alignButtons.length; i++) {
            alignButtons[i].setSelected(alignment == values[i]);
        }
        Color under = attrs.isDefined(StyleConstants.Foreground)
                ? StyleConstants.getForeground(attrs) : null;
        // Repainting only on change avoids redrawing the button on every caret move.
        if (!Objects.equals(under, swatch)) {
            swatch = under;
            colorButton.repaint();
        }
    }

    /**
     * Undoes one step of the open chapter, beeping when there is nothing to undo, and marks the
     * chapter dirty so the change is saved.
     */
    private void undo() {
        if (!mayWrite()) return;
        if (session == null || !session.undo.canUndo()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        session.undo.undo();
        markDirty(session);
        updateFormatState();
    }

    /**
     * Redo mirrors undo: beeps when nothing can be redone, otherwise marks the chapter dirty.
     */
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
        // Sums only chapters whose counts are known; uncounted chapters count as zero.
        int total = 0;
        if (book != null) {
            for (String chapter : book.chapters()) {
                Integer count = wordCounts.get(chapter);
                total += count == null ? 0 : count;
            }
        }
        return total;
    }

    /**
     * Refreshes chapter and book word counts, the sidebar stats and the target bar. It also
     * credits any change in the open chapter to the goal.
     */
    private void updateStats() {
        NumberFormat format = NumberFormat.getIntegerInstance();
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
            // Counting is still running while fewer counts exist than chapters, for example 4
            // counted of 10.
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
            // The target bar shows only when a minimum or maximum is set and every chapter has
            // been counted.
            boolean target = (min > 0 || max > 0) && !counting;
            if (target) {
                targetBar.set(total, min, max);
                targetBar.setToolTipText("<html>" + BookTargetBar.summary(total, min, max)
                        + "<br><span style='color:gray'>Click to change the target</span></html>");
            }
            // Only a change of visibility relays out the sidebar header.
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
        // Counts the session's words and credits the change to the goal log; returns the count, or
        // 0 for no session.
        if (session == null) return 0;
        int words;
        try {
            words = RtfStore.countWords(session.doc.getText(0, session.doc.getLength()));
        } catch (BadLocationException e) {
            return Math.max(0, session.trackedWords);
        }
        if (session.trackedWords < 0) {
            session.trackedWords = words; // first sighting of this chapter
        } else if (words != session.trackedWords) {
            progress.addWords(words - session.trackedWords);
            session.trackedWords = words;
            refreshGoal();
        }
        return words;
    }

    private void refreshGoal() {
        // With no goal, the gauge hides and the status link invites setting one.
        if (!goal.isSet()) {
            gauge.setVisible(false);
            goalButton.setText("Set a writing goal");
            goalButton.setToolTipText("Track daily, weekly or monthly word or time targets");
            return;
        }
        double fraction = progress.currentProgress(goal);
        String summary = progress.progressText(goal);
        gauge.setVisible(true);
        // The percentage is floored, so 0.678 shows as 67% and only a full goal shows 100%.
        gauge.setProgress(fraction, "<html>" + summary + " ("
                + (int) Math.floor(fraction * 100) + "%)<br>Goal: "
                + goal.describe() + "<br><span style='color:gray'>Click to change your goal</span></html>");
        goalButton.setText(Character.toUpperCase(summary.charAt(0)) + summary.substring(1));
        goalButton.setToolTipText("Goal: " + goal.describe() + " — click to change");
        if (fraction >= 1.0) {
            // Celebrate once per period, not on every keystroke past the finish line
            String period = progress.periodKey(goal);
            // The last celebrated period is stored, so reaching the goal toasts once per day, week
            // or month period.
            if (!period.equals(prefs.get("goal.celebrated", ""))) {
                prefs.put("goal.celebrated", period);
                toast.show(goal.period().adjective + " goal reached — well done!");
            }
        }
    }

    /**
     * Opens the goals dialog, with the book target when a book is open, and saves whatever
     * changed.
     */
    private void showGoals() {
        // Brings the open chapter's live count, the book's total and goal progress up to date
        // before the dialog reads them.
        updateStats(); // count the open chapter before the dialog reads totals
        GoalsDialog dialog = book == null
                ? new GoalsDialog(this, progress, goal)
                : new GoalsDialog(this, progress, goal, book.title(),
                totalWords(), book.targetMin(), book.targetMax());
        ProgressLog.Goal chosen = dialog.choose();
        // The book target is written only when it differs; a zero limit is stored as null, which
        // removes that property.
        if (chosen != null && book != null
                && (dialog.bookMin() != book.targetMin()
                    || dialog.bookMax() != book.targetMax())) {
            Map<String, String> targets = new HashMap<>();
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
        // Counts every chapter from its file on a worker thread; stale results are dropped.
        if (book == null) return;
        final int generation = ++countGeneration;
        final Book target = book;
        // The chapter list is copied on the event thread so the worker does not read the book's
        // list while it changes.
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

    /**
     * Checks the licence, saves, asks for options and a file, then exports on a worker while the
     * busy overlay shows progress.
     */
    private void export() {
        if (book == null || book.chapterCount() == 0) return;
        if (!licences.unlocked()) {
            // A locked licence shows the expired notice; an unlocked trial shows the export limit.
            showLicence(licences.locked() ? LicenceDialog.Reason.EXPIRED : LicenceDialog.Reason.EXPORT);
            if (!licences.unlocked()) return;
        }
        if (!saveCurrent(true)) return; // never export a chapter's older words
        ExportOptions options = new ExportDialog(this, book, totalWords()).showDialog();
        if (options == null) return;

        File docs = new File(System.getProperty("user.home"), "Documents");
        // Starts in the last export folder, else the Documents folder in the home directory, else
        // the home directory itself.
        String defaultDir = prefs.get(Prefs.EXPORT_DIR, docs.isDirectory()
                ? docs.getAbsolutePath() : System.getProperty("user.home"));
        String stem = Files2.safeFileName(options.title);
        String suffix = "";
        // For print, the interior file name gains " - interior" because a cover file may be
        // written beside it.
        if (options.format == ExportOptions.Format.PRINT) {
            // The interior is one of two files: name it accordingly
            suffix = " - interior";
        }
        File out = Dialogs.saveFile(this, "Export \u201c" + options.title + "\u201d as " + options.format.label,
                new File(defaultDir), (stem.isEmpty() ? "Book" : stem) + suffix + "." + options.format.extension,
                options.format.extension);
        if (out == null) return;
        prefs.put(Prefs.EXPORT_DIR, out.getParent());

        final Book target = book;
        final int chapterCount = target.chapterCount();
        // Sets busy, which blocks all actions until done() clears it.
        setBusy(true, "Exporting \u201c" + options.title + "\u201d as " + options.format.label + "\u2026");
        new SwingWorker<Exporters.Result, String>() {
            // Reads every chapter into a manuscript, then exports it, publishing progress for each
            // chapter at each stage.
            @Override protected Exporters.Result doInBackground() throws Exception {
                Manuscript manuscript = Manuscript.fromBook(target, options.title, options.author,
                        done -> publish("Reading chapter " + done + " of " + chapterCount));
                return Exporters.export(manuscript, options, out,
                        done -> publish("Typesetting chapter " + done + " of "
                                + manuscript.chapters().size()));
            }
            @Override protected void process(List<String> detail) {
                // Only the newest of the batched messages is shown.
                busyOverlay.setDetail(detail.get(detail.size() - 1));
            }
            @Override protected void done() {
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

    /**
     * Builds the finished message, print details first for a print export, and offers to open the
     * file or show its folder.
     */
    private void exportFinished(Exporters.Result result, ExportOptions options) {
        File file = result.files().get(0);
        String message;
        if (options.format == ExportOptions.Format.PRINT) {
            StringBuilder text = new StringBuilder();
            // The trim label's parenthetical is removed: "Name (detail)" becomes "Name".
            text.append("Your print book is ready (").append(result.pages()).append(" pages, ")
                    .append(options.trim.label.replaceAll(" \\(.*\\)", "")).append(", ")
                    .append(options.paper.toString().toLowerCase(Locale.ROOT)).append(" paper).")
                    .append("\n\nInterior:  ").append(file.getAbsolutePath());
            // A second file is the cover. With none, a wanted cover is explained by the missing
            // cover image.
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
            // Choice 0 is Open and 1 is Show in Folder; Done or closing the dialog does nothing.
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

    /**
     * Makes one marked reader copy per email address on a worker, recording each in the book's
     * register.
     */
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
                Files.createDirectories(request.folder().toPath());
                ArcRegister register = new ArcRegister(target.dir());
                // The register's key is passed to every mark made in this batch.
                byte[] key = register.key();
                // The book is read once; each copy gets its own options and mark
                ExportOptions cover = ExportDialog.savedOptions(target, request.format());
                int total = target.chapterCount();
                Manuscript manuscript = Manuscript.fromBook(target, cover.title, cover.author,
                        done -> publish("Reading chapter " + done + " of " + total));
                String made = LocalDate.now().toString();
                List<File> written = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    String email = request.emails().get(i);
                    publish("Copy " + (i + 1) + " of " + count + ": " + email);
                    // Each copy gets freshly loaded options so one reader's mark is never carried
                    // into the next copy.
                    ExportOptions options = ExportDialog.savedOptions(target, request.format());
                    // The mark ties the copy to its reader, whether or not the email is shown
                    options.arc = ArcMark.create(key, email, made, request.showEmail());
                    File out = new File(request.folder(),
                            ArcDialog.fileName(target.title(), email, request.format().extension));
                    // Export progress is not reported per chapter here; the per-copy messages
                    // above stand in.
                    Exporters.export(manuscript, options, out, null);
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
                    // Opens the folder by selecting the first copy written.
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
   * One identification source per book that already has a register, titled and keyed from it.
   */
  private List<ArcIdentifier.Source> arcSources() {
    List<ArcIdentifier.Source> sources = new ArrayList<>();
    for (String slug : library.listBooks()) {
      ArcRegister register = new ArcRegister(new File(library.booksDir(), slug));
      if (register.exists()) {
        sources.add(new ArcIdentifier.Source(library.titleOf(slug), register.existingKey(), register));
      }
    }
    return sources;
  }

  /**
   * On Windows, Explorer is started with the file selected; elsewhere the desktop API shows the
   * folder, or opens the parent folder when that is not supported.
   */
  private void showInFolder(File file) throws IOException {
    if (Dialogs.isWindows()) {
      new ProcessBuilder("explorer.exe", "/select,", file.getAbsolutePath()).start();
    } else if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
      Desktop.getDesktop().browseFileDirectory(file);
    } else {
      Desktop.getDesktop().open(file.getParentFile());
    }
  }

  /**
   * Sets the busy flag that blocks actions, shows or hides the overlay, and disables the menu bar;
   * focus returns to the page afterwards.
   */
  private void setBusy(boolean busy, String message) {
    this.busy = busy;
    if (busy) {
      busyOverlay.start(message);
    } else {
      busyOverlay.stop();
      if (session != null) editor.requestFocusInWindow();
    }
    getJMenuBar().setEnabled(!busy);
  }

  private void showShortcuts() {
    // Each row is a label followed by actions whose shortcuts are listed after it.
    Object[][] rows = {
      {"Bold / Italic / Underline", boldAct, italicAct, underlineAct},
      {
        "Align left / centre / right / justify",
        alignActs[0],
        alignActs[1],
        alignActs[2],
        alignActs[3]
      },
      {"Undo / Redo", undoAct, redoAct},
      {"Find / Replace", findAct, replaceAct},
      {"Find in the whole book", findInBookAct},
      {"Insert a picture", insertPictureAct},
      {"Book details", detailsAct},
      {"New chapter / New book", newChapterAct, newBookAct},
      {"Rename chapter", renameChapterAct},
      {"Save a version of the chapter", saveVersionAct},
      {"Previous / next chapter", prevChapterAct, nextChapterAct},
      {"Move chapter up / down", moveUpAct, moveDownAct},
      {"Export", exportAct},
      {"Larger / smaller text", zoomInAct, zoomOutAct},
      {"Show or hide chapter list", sidebarAct},
      {"Focus mode (Esc to leave)", focusAct},
    };
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(4, 0, 4, 24);
    for (int i = 0; i < rows.length; i++) {
      gc.gridy = i;
      gc.gridx = 0;
      panel.add(new JLabel((String) rows[i][0]), gc);
      StringBuilder keys = new StringBuilder();
      for (int j = 1; j < rows[i].length; j++) {
        if (keys.length() > 0) keys.append("   ");
        // Shortcuts are separated by three spaces; an action without one adds empty text.
        keys.append(keyText((Action) rows[i][j]));
      }
      gc.gridx = 1;
      JLabel keyLabel = new JLabel(keys.toString());
      keyLabel.setForeground(Theme.current().muted());
      panel.add(keyLabel, gc);
    }
    JOptionPane.showMessageDialog(this, panel, "Keyboard shortcuts", JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * About box: the logo and wordmark, the program's version line, licence summary and the books
   * folder.
   */
  private void showAbout() {
    JPanel panel = new JPanel(new BorderLayout(0, 12));
    JComponent mark =
        new JComponent() {
          @Override
          protected void paintComponent(Graphics g) {
            Graphics2D graphics = (Graphics2D) g.create();
            double size = 72;
            Logo.paintMark(graphics, (getWidth() - size) / 2.0, 0, size);
            float wordmarkSize = 30f;
            float wordmarkWidth = Logo.wordmarkWidth(graphics, wordmarkSize);
            Theme theme = Theme.current();
            // In dark themes the wordmark uses the theme text colour so it stays readable.
            Color ink = theme.dark() ? theme.text() : Logo.CHARCOAL;
            Logo.paintWordmark(
                graphics, (getWidth() - wordmarkWidth) / 2f, 118f, wordmarkSize, ink);
            graphics.dispose();
          }
        };
    mark.setPreferredSize(new Dimension(320, 132));
    JLabel versionLabel =
        new JLabel(
            "<html><div style='text-align:center'>Version 2.1.1"
                + "<br><br>A quiet place to write.<br>Quillstone Books © "
                + Year.now().getValue()
                + "<br><br>"
                + licenceSummary()
                + "<br><br><span style='font-size:90%'>Your books are stored in<br>"
                + library.booksDir().getAbsolutePath()
                + "</span></div></html>",
            SwingConstants.CENTER);
    versionLabel.setForeground(Theme.current().muted());

    // Names JustShuo: as family when it is installed, as a link to its page when it is not.
    Theme t = Theme.current();
    boolean installed = JustShuoApp.installed();
    JLabel family =
        new JLabel(
            installed
                ? "Part of the Just family, with JustShuo"
                : "Learning Chinese? Have a look at JustShuo, from the same makers",
            SwingConstants.CENTER);
    family.setFont(UIFonts.ui(12f));
    family.setForeground(installed ? t.faint() : t.accent());
    if (!installed) {
      family.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      family.setToolTipText("https://quillstone.example/justshuo/");
      family.addMouseListener(
          new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
              browse("https://quillstone.example/justshuo/");
            }
          });
    }

    panel.add(mark, BorderLayout.NORTH);
    panel.add(versionLabel, BorderLayout.CENTER);
    panel.add(family, BorderLayout.SOUTH);
    JOptionPane.showMessageDialog(this, panel, "About JustWrite", JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * Opens a page in the default browser, or shows the address when no browser can be reached.
   */
  private void browse(String url) {
    try {
      Desktop.getDesktop().browse(URI.create(url));
    } catch (IOException | RuntimeException ex) {
      Dialogs.info(this, "JustWrite", "Visit " + url);
    }
  }

  /** A Label menu with one choice per chapter status; when dynamic it refills each time it opens. */
  private JMenu labelMenu(boolean dynamic) {
    // Label menu with one radio item per chapter status. The dynamic form refills on each opening;
    // the static form is filled once, for menus rebuilt each time anyway.
    JMenu menu = new JMenu("Label");
    Runnable populate =
        () -> {
          menu.removeAll();
          ChapterStatus current =
              book != null && currentChapter != null
                  ? book.chapterStatus(currentChapter)
                  : ChapterStatus.NONE;
          ButtonGroup group = new ButtonGroup();
          for (ChapterStatus status : ChapterStatus.values()) {
            JRadioButtonMenuItem item =
                new JRadioButtonMenuItem(status.label, StatusChip.dot(status), status == current);
            // Choosing an item sets that status on whichever chapter is open when it is clicked.
            item.addActionListener(event -> setChapterStatus(status));
            // Without an open chapter the choices are listed but disabled. The menu itself stays
            // enabled, since a disabled menu never opens and so would never refill.
            item.setEnabled(session != null);
            group.add(item);
            menu.add(item);
          }
        };
    populate.run();
    if (dynamic) {
      menu.addMenuListener(
          new MenuListener() {
            public void menuSelected(MenuEvent event) {
              populate.run();
            }

            public void menuDeselected(MenuEvent event) {}

            public void menuCanceled(MenuEvent event) {}
          });
    }
    return menu;
  }

  /** Opens the chip's menu underneath the chip when it's clicked. */
  private void showLabelMenu(StatusChip chip) {
    // Moves the label items into a popup below the chip; adding each item to the popup takes it
    // out of the throwaway menu.
    if (session == null) return;
    JPopupMenu popup = new JPopupMenu();
    for (Component part : labelMenu(false).getMenuComponents()) popup.add(part);
    popup.show(chip, 0, chip.getHeight() + 2);
  }

  /**
   * Stores a chapter status in the book, then updates the chip and the list's status marks.
   */
  private void setChapterStatus(ChapterStatus status) {
    if (!mayWrite()) return;
    if (book == null || currentChapter == null) return;
    try {
      book.setChapterStatus(currentChapter, status);
      statusChip.setStatus(status);
      chapterList.repaint();
    } catch (IOException ex) {
      Dialogs.error(this, "Couldn't save the label", Dialogs.friendly(ex));
    }
  }

  // -- loading and placing chapters ---------------------------------------------------------

  /** Where the viewport is at the top, measured in characters from the start. */
  private int topOffset() {
    // Distance from the editor's top to the viewport's top, in pixels; zero or less means the page
    // start is visible.
    int visible = paperScroll.getViewport().getViewRect().y - editor.getY();
    if (visible <= 0) return 0;
    // Takes the character at x = 1 on that line, so the first character of the top line is
    // remembered.
    return Math.max(0, editor.viewToModel2D(new Point(1, visible)));
  }

  /**
   * Stores the caret and top offset in the session and in the book's properties for the next
   * visit.
   */
  private void rememberView() {
    if (book == null || session == null || currentChapter == null) return;
    session.caret = editor.getCaretPosition();
    session.top = topOffset();
    book.rememberViewState(currentChapter, session.caret, session.top);
  }

  /**
   * Also writes the book's properties so the view survives a restart; failures are ignored.
   */
  private void saveViewState() {
    rememberView();
    if (book != null) {
      try {
        book.saveProperties();
      } catch (IOException ignored) {
        // Viewport memory is a convenience
      }
    }
  }

  /**
   * Scrolls to the remembered top offset or, without one, keeps a low caret in view, after layout
   * catches up.
   */
  private void restoreView(ChapterSession target) {
    int top = target.top;
    int caret = editor.getCaretPosition();
    // Wait until the layout knows how deep the paper now is, or scrolling
    // has nowhere to go.
    SwingUtilities.invokeLater(
        () -> {
          // If another chapter was shown before this runs, the scroll is dropped.
          if (session != target) return;
          paper.revalidate();
          paperScroll.validate();
          JViewport viewport = paperScroll.getViewport();
          try {
            int y = 0;
            if (top > 0) {
              Rectangle2D r = editor.modelToView2D(Math.min(top, target.doc.getLength()));
              y = r == null ? 0 : editor.getY() + (int) r.getY();
            } else if (caret > 0) {
              Rectangle2D r = editor.modelToView2D(caret);
              // A caret below the visible area is brought a third of the way down.
              if (r != null && editor.getY() + r.getMaxY() > viewport.getHeight() - 40) {
                y = editor.getY() + (int) r.getY() - viewport.getHeight() / 3;
              }
            }
            // The scroll is clamped to the range the page allows, so a short chapter never scrolls
            // past its end.
            int maximum = Math.max(0, paper.getHeight() - viewport.getHeight());
            viewport.setViewPosition(new Point(0, Math.max(0, Math.min(y, maximum))));
          } catch (BadLocationException ex) {
            viewport.setViewPosition(new Point(0, 0));
          }
        });
  }

  /**
   * Editor context menu: copy and licence while locked; the picture menu over a picture; otherwise
   * spelling suggestions then cut, copy, paste, picture and label.
   */
  private void showEditorMenu(MouseEvent mouse) {
    if (session == null) return;
    if (licences.locked()) {
      // While locked, only copying and the licence are offered.
      JPopupMenu menu = new JPopupMenu();
      JMenuItem copy =
          textItem(
              new DefaultEditorKit.CopyAction(),
              "Copy",
              key(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
      copy.setEnabled(editor.getSelectionStart() != editor.getSelectionEnd());
      menu.add(copy);
      menu.addSeparator();
      menu.add(item(licenceAct));
      menu.show(editor, mouse.getX(), mouse.getY());
      return;
    }
    // Right-clicking a picture menus the picture, not its neighbouring text.
    PictureSupport.Hit picture = PictureSupport.hit(editor, mouse.getPoint());
    if (picture != null) {
      editor.select(picture.offset(), picture.offset() + 1);
      pictures.showPictureMenu(picture.offset(), editor, mouse.getX(), mouse.getY());
      return;
    }

    // Right-clicking outside the selection moves the caret there; right-clicking
    // inside the selection keeps that selection intact.
    int position = editor.viewToModel2D(mouse.getPoint());
    // A click outside the selection moves the caret there; one inside keeps the selection for Cut
    // or Copy.
    if (position >= 0
        && (position < editor.getSelectionStart() || position > editor.getSelectionEnd())) {
      editor.setCaretPosition(position);
    }

    JPopupMenu menu = new JPopupMenu();
    // Spelling suggestions come first, before Cut, Copy and Paste.
    int[] misspelt =
        prefs.getBoolean(Prefs.SPELLING, true) ? spelling.misspelledAt(position) : null;
    if (misspelt != null) {
      String word;
      try {
        word = session.doc.getText(misspelt[0], misspelt[1] - misspelt[0]);
      } catch (BadLocationException fault) {
        word = null;
      }
      if (word != null) {
        final String misspeltWord = word;
        List<String> options = spelling.suggestions(word);
        if (options.isEmpty()) {
          JMenuItem none = new JMenuItem("No suggestions");
          none.setEnabled(false);
          menu.add(none);
        }
        for (String option : options) {
          JMenuItem item = new JMenuItem(option);
          // Suggestions are shown in bold.
          item.setFont(item.getFont().deriveFont(Font.BOLD));
          // Each suggestion passes the original word so replaceWord can tell whether the text
          // changed while the menu was open.
          item.addActionListener(event -> replaceWord(misspelt[0], misspeltWord, option));
          menu.add(item);
        }
        menu.addSeparator();
        JMenuItem ignore = new JMenuItem("Ignore Spelling");
        ignore.setToolTipText("Stop marking “" + word + "” anywhere in this book");
        ignore.addActionListener(
            event -> {
              // Saved with the book; if that fails, only the spell checker ignores it.
              try {
                // Saving to the book ignores the word in this book only; if that fails, the
                // checker ignores it for the session.
                book.addSpellingWord(misspeltWord);
              } catch (IOException ex) {
                spell.ignore(misspeltWord);
              }
              spelling.forget(misspeltWord);
            });
        menu.add(ignore);
        JMenuItem add = new JMenuItem("Add to Dictionary");
        add.setToolTipText("Accept “" + word + "” in all your books");
        // Added to the personal dictionary.
        add.addActionListener(
            event -> {
              // Added to the personal dictionary, so it is accepted in every book.
              spell.addToDictionary(misspeltWord);
              spelling.forget(misspeltWord);
            });
        menu.add(add);
        menu.addSeparator();
      }
    }
    int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    boolean selected = editor.getSelectionStart() != editor.getSelectionEnd();
    JMenuItem cut = textItem(new DefaultEditorKit.CutAction(), "Cut", key(KeyEvent.VK_X, mask));
    JMenuItem copy = textItem(new DefaultEditorKit.CopyAction(), "Copy", key(KeyEvent.VK_C, mask));
    cut.setEnabled(selected);
    copy.setEnabled(selected);
    menu.add(cut);
    menu.add(copy);
    menu.add(textItem(new DefaultEditorKit.PasteAction(), "Paste", key(KeyEvent.VK_V, mask)));
    menu.addSeparator();
    menu.add(item(insertPictureAct));
    menu.add(labelMenu(false));
    menu.show(editor, mouse.getX(), mouse.getY());
  }

  /** Swaps a flagged word for a chosen suggestion, keeping the text's formatting. */
  private void replaceWord(int offset, String expected, String replacement) {
    // Replaces only if the text at offset still equals the flagged word, taking over the first
    // character's attributes so bold or colour stay.
    if (!mayWrite()) return;
    try {
      // Only swap the word if it hasn't been edited since the menu opened.
      if (!session.doc.getText(offset, expected.length()).equals(expected)) return;
      AttributeSet style =
          session.doc.getCharacterElement(offset).getAttributes().copyAttributes();
      session.doc.replace(offset, expected.length(), replacement, style);
    } catch (BadLocationException ignored) {
      // The text moved under us; leave it be.
    }
  }

  /** The Spelling menu, one path to every spelling control. */
  private void fillSpellingMenu(JPopupMenu menu) {
    // Fills a spelling menu: on/off, any dictionary offer, the book language choices, and the word
    // list editors.
    menu.removeAll();
    boolean on = prefs.getBoolean(Prefs.SPELLING, true);
    JCheckBoxMenuItem toggle = new JCheckBoxMenuItem("Check Spelling as You Type", on);
    toggle.addActionListener(
        event -> {
          prefs.putBoolean(Prefs.SPELLING, toggle.isSelected());
          if (toggle.isSelected()) spelling.recheck();
          else spelling.clear();
          updateLanguageButton();
        });
    menu.add(toggle);
    menu.addSeparator();
    // Offers the dictionary for the language detected in this book.
    if (offerLanguage != null && book != null && on) {
      final Language offered = offerLanguage;
      JMenuItem offer = new JMenuItem("This book looks like " + offered.name() + " — Download Dictionary…");
      offer.setFont(offer.getFont().deriveFont(Font.BOLD));
      offer.addActionListener(event -> offerDownload(offered));
      menu.add(offer);
      menu.addSeparator();
    }
    JMenuItem languageHeader = new JMenuItem(book == null ? "Language" : "Language of “" + book.title() + "”");
    languageHeader.setEnabled(false);
    menu.add(languageHeader);
    String of = book == null ? "" : book.language();
    ButtonGroup group = new ButtonGroup();
    // A book without a set language shows the detected one beside "Detect Automatically".
    Language current = spelling.language();
    JRadioButtonMenuItem auto =
        new JRadioButtonMenuItem(
            "Detect Automatically"
                + (of.isEmpty() && current != null && on ? "  (" + current.name() + ")" : ""),
            of.isEmpty());
    auto.addActionListener(event -> setBookLanguage(""));
    auto.setEnabled(book != null);
    group.add(auto);
    menu.add(auto);
    // Only installed languages are listed; More Languages opens the dialog for others.
    for (Language language : spell.installed()) {
      JRadioButtonMenuItem item =
          new JRadioButtonMenuItem(language.name(), language.code().equals(of));
      item.addActionListener(event -> setBookLanguage(language.code()));
      item.setEnabled(book != null);
      group.add(item);
      menu.add(item);
    }
    menu.addSeparator();
    JMenuItem more = new JMenuItem("More Languages…");
    more.addActionListener(event -> showLanguages());
    menu.add(more);
    JMenuItem dictionary = new JMenuItem("Personal Dictionary…");
    dictionary.addActionListener(event -> showPersonalDictionary());
    menu.add(dictionary);
    // The book's ignore list.
    JMenuItem ignored = new JMenuItem("Ignored Words in This Book…");
    ignored.setEnabled(book != null);
    ignored.addActionListener(event -> showIgnoredWords());
    menu.add(ignored);
  }

  /** Opens the book's ignore list for editing; removing a word spell-checks it again. */
  private void showIgnoredWords() {
    // Lets the book's ignored words be edited, then stores them lower-cased, sorted,
    // space-separated, and re-checks spelling.
    if (book == null) return;
    String edited =
        editWordList(
            "Ignored words in “" + book.title() + "”",
            "Words you chose to ignore in this book, one per line. "
                + "Remove a word to check its spelling again.",
            new ArrayList<>(book.spellingWords()));
    if (edited == null) return;
    Set<String> words = new TreeSet<>();
    // Any whitespace separates words; "Zed alpha" and "zed" on two lines are stored as "alpha
    // zed", because the TreeSet also drops duplicates.
    for (String word : edited.split("\\s+")) {
      if (!word.isBlank()) words.add(word.toLowerCase(Locale.ROOT));
    }
    try {
      book.setProperty("spelling.words", String.join(" ", words));
    } catch (IOException ex) {
      Dialogs.error(this, "Couldn't save the word list", Dialogs.friendly(ex));
    }
    spelling.recheck();
  }

  /** A plain list editor: one word per line. */
  private String editWordList(String title, String explanation, List<String> words) {
    // Returns the edited text on OK and null on Cancel or close; callers parse it.
    JTextArea area = new JTextArea(String.join("\n", words), 14, 28);
    area.setFont(UIFonts.ui(13f));
    area.setMargin(new Insets(6, 8, 6, 8));
    area.setCaretPosition(0);
    JScrollPane scroll = new JScrollPane(area);
    JPanel panel = new JPanel(new BorderLayout(0, 8));
    JLabel note = new JLabel("<html><div style='width:280px'>" + explanation + "</div></html>");
    note.setForeground(Theme.current().muted());
    panel.add(note, BorderLayout.NORTH);
    panel.add(scroll, BorderLayout.CENTER);
    return JOptionPane.showConfirmDialog(
                this, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            == JOptionPane.OK_OPTION
        ? area.getText()
        : null;
  }

  /**
   * An empty code returns the book to detection. Any offer is cleared, because the language is now
   * chosen.
   */
  private void setBookLanguage(String code) {
    if (book == null) return;
    try {
      book.setProperty("language", code);
    } catch (IOException ex) {
      Dialogs.error(this, "Couldn't save the language", Dialogs.friendly(ex));
    }
    offerLanguage = null;
    spelling.recheck();
    updateLanguageButton();
  }

  /** Keeps the status-bar language button in step with the book's settings. */
  private void updateLanguageButton() {
    // Shows Spelling off, the dictionary offer, or the current spelling language, in that order of
    // priority.
    boolean on = prefs.getBoolean(Prefs.SPELLING, true);
    Language current = spelling.language();
    if (!on) {
      languageButton.setText("Spelling off");
      languageButton.setToolTipText("Spell checking is off — click to turn it on");
    } else if (offerLanguage != null) {
      languageButton.setText(offerLanguage.name() + "? Get dictionary");
      languageButton.setToolTipText(
          "This book seems to be in " + offerLanguage.name() + ". Click to download its spelling dictionary.");
    } else {
      languageButton.setText(current == null ? "Spelling" : current.name());
      languageButton.setToolTipText(
          "Spelling language"
              + (book != null && book.language().isEmpty() ? " (detected from your writing)" : "")
              + " — click to change");
    }
  }

    /**
     * Inline pictures inside the chapter text. A picture is an image attribute on one
     * character in its own paragraph, and is saved and loaded like any other paragraph.
     */
    private final class Pictures implements PictureSupport.Host, EditorTransferHandler.Pictures {

        /** Resolves a picture reference; relative paths are looked up in the book. */
        @Override
        public File resolve(ImageRef ref) {
            // An absolute path is used as it is; a relative one is looked up in the book, and
            // there is no file without a book.
            File f = new File(ref.path());
            if (f.isAbsolute()) {
                return f;
            }
            return book == null ? null : book.chapterImageFile(ref.path());
        }

        /** Opens one undoable step around a whole "inserted N pictures" batch. */
        @Override
        public void beginEdit() {
            // Groups a batch of picture edits into one undo step; does nothing without a session.
            if (session != null) {
                session.undo.beginCompound();
            }
        }

        /**
         * Closes the undo group opened by beginEdit.
         */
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
            // The column is at least 200 pixels, even before layout gives the editor a width.
            Insets in = editor.getInsets();
            int column = Math.max(200, editor.getWidth() - in.left - in.right);
            double pct = naturalPx * 100.0 / column;
            // Rounded to 5% steps and clamped to 25..100. In a 700-pixel column, 500 pixels is
            // 71.4%, which gives 70; 100 pixels is 14.3%, which gives 15, then 25; 2000 pixels
            // gives 100.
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
            // Inserts a picture as its own paragraph at at, clamped to the document, and selects
            // it. It returns the offset after the picture's line break.
            var doc = session.doc;
            at = Math.max(0, Math.min(at, doc.getLength()));
            String whole = doc.getText(0, doc.getLength());
            boolean startsLine = at == 0 || whole.charAt(at - 1) == '\n';
            boolean endsLine = at == whole.length() || whole.charAt(at) == '\n';

            SimpleAttributeSet own = new SimpleAttributeSet();
            int p = at;
            // A newline is added before the picture when at is mid-line. Inserting into "ab|cd" at
            // 2 gives "ab\n", the picture, then "\ncd".
            if (!startsLine) {
                doc.insertString(p++, "\n", own);
            }
            SimpleAttributeSet img = new SimpleAttributeSet();
            img.addAttribute(ImageRef.ATTRIBUTE, ref);
            int placed = p;
            doc.insertString(p++, ImageRef.TEXT, img);
            // A newline also follows at the end of the document, so the picture ends in its own
            // terminated paragraph.
            if (!endsLine || at == whole.length()) {
                doc.insertString(p++, "\n", own);
            }

            SimpleAttributeSet alignment = new SimpleAttributeSet();
            StyleConstants.setAlignment(alignment, align);
            // Alignment is set on the picture's paragraph only.
            doc.setParagraphAttributes(placed, 1, alignment, false);
            editor.select(placed, placed + 1);
            // placed + 2 is the character after the picture's newline, where the next picture of a
            // batch goes.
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
            // Reads, copies and inserts each file in order, chaining insert points so they appear
            // in sequence; failures are collected and reported together.
            if (session == null || book == null) {
                return false;
            }
            List<String> failed = new ArrayList<>();
            int inserted = 0;
            // The whole batch is one undo step, even when some files fail.
            beginEdit();
            try {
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
            // Inserts in-memory pixels, such as a pasted image, as a new picture file in the book.
            if (session == null || book == null) {
                return false;
            }
            BufferedImage buffered;
            if (image instanceof BufferedImage b) {
                buffered = b;
            } else {
                int w = image.getWidth(null), h = image.getHeight(null);
                // An image that has not reported its size yet, so width or height is -1, cannot be
                // drawn and is refused.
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
            // Null both when the reference resolves to nothing and when the file is gone.
            File f = resolve(ref);
            return f != null && f.isFile() ? f : null;
        }

        /**
         * Brings a picture from outside into this book by copying it in and repointing
         * the reference at the copy. Returns null when the picture can't be read.
         */
        @Override
        public ImageRef adopt(ImageRef ref) {
            // Turns a picture reference from outside into one inside this book, keeping its width;
            // returns null when unusable.
            if (book == null) {
                return null;
            }
            File source = new File(ref.path());
            if (!source.isAbsolute()) {
                return ref;                  // already part of this book
            }
            if (!source.isFile()) {
                return null;                 // the file is missing
            }
            Path bookDir = book.dir().toPath().toAbsolutePath().normalize();
            Path src = source.toPath().toAbsolutePath().normalize();
            // An absolute path inside the book folder becomes a relative one with forward slashes:
            // folder /b and file /b/images/x.png give "images/x.png".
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
            // Moves a picture while keeping its alignment, as one undo step.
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
                // A Position follows document changes, so after two characters are removed before
                // it, 40 becomes 38.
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
            // A length-2 paragraph is the picture and its newline. The last paragraph ends one
            // past the document length, so there the preceding newline is removed instead.
            var doc = session.doc;
            Element para = doc.getParagraphElement(at);
            boolean own = para.getEndOffset() - para.getStartOffset() == 2;
            if (own && para.getEndOffset() <= doc.getLength()) {
                doc.remove(at, 2);
            } else if (own && at > 0) {
                doc.remove(at - 1, 2);
            } else {
                doc.remove(at, 1);
            }
        }

        /**
         * Picture menu: size presets, left, centre and right alignment, replace, show in folder
         * and remove.
         */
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
                    // Alignment changes are not wrapped in beginEdit and endEdit, so each is its
                    // own undo step.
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

            // Show in Folder is disabled when the picture file cannot be found.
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
                // Removal is one undo step, even when it takes the newline with the picture.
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

        /**
         * Replaces the picture attribute with a copy at the new width, then reselects the picture
         * so its outline stays.
         */
        private void setWidth(int at, int percent) {
            ImageRef ref = ImageRef.of(session.doc.getCharacterElement(at).getAttributes());
            if (ref == null) {
                return;
            }
            SimpleAttributeSet a = new SimpleAttributeSet();
            a.addAttribute(ImageRef.ATTRIBUTE, ref.withWidth(percent));
            session.doc.setCharacterAttributes(at, 1, a, false);
            editor.select(at, at + 1);
            editor.repaint();
        }

        /** Swaps the file behind a picture, keeping its position and width. */
        private void replacePicture(int at, ImageRef ref) {
            // Chooses a new file for a picture, copies it into the book, and keeps the old width
            // and position.
            File file = Dialogs.openFile(BookEditor.this, "Replace the picture",
                    new File(prefs.get(Prefs.IMAGE_DIR, System.getProperty("user.home"))),
                    Book.IMAGE_EXTENSIONS);
            if (file == null || book == null) {
                return;
            }
            prefs.put(Prefs.IMAGE_DIR, file.getParent());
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
        // Sizes of 1024 KB or more show in MB with one decimal, so 2048 shows as "2.0 MB" and 900
        // as "900 KB".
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
        // Choice 2 remembers the decline by language code; closing the dialog gives -1, which is
        // treated like Not Now.
        if (choice == 2) {
            prefs.put("spell.declined", language.code());
            offerLanguage = null;
            updateLanguageButton();
            return;
        }
        if (choice != 0) {
            return;
        }

        // Downloads on a worker with the busy overlay; success sets the book's language to the
        // downloaded one.
        setBusy(true, "Downloading the " + language.name() + " dictionary…");
        new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                spell.download(language, p -> publish(p));
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                busyOverlay.setDetail(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                setBusy(false, null);
                try {
                    get();
                    setBookLanguage(language.code());
                    toast.show(language.name() + " spelling is ready");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Dialogs.error(BookEditor.this, "Couldn't download the dictionary",
                            Dialogs.friendly(cause)
                                    + "\n\nCheck your internet connection and try again.");
                }
            }
        }.execute();
    }

    private void showLanguages() {
        // A newly installed language that matches the offered one for a book with no set language
        // becomes that book's language; otherwise spelling is only re-checked.
        new LanguagesDialog(this, spell, language -> {
            if (book != null && book.language().isEmpty() && offerLanguage != null
                    && offerLanguage.equals(language)) {
                setBookLanguage(language.code());
            } else {
                spelling.recheck();
            }
        }).setVisible(true);
    }

    private void showPersonalDictionary() {
        // Edits the personal dictionary; the text is split on any line break into one word per
        // line.
        String edited = editWordList("Personal dictionary",
                "Words you've added with “Add to Dictionary”, one per line. They're accepted "
                        + "in all your books.", spell.personalWords());
        if (edited != null) {
            spell.setPersonalWords(List.of(edited.split("\\R")));
            spelling.recheck();
        }
    }

    // ━━━━━ book details ━━━━━

    private void showBookDetails() {
        // Saves book details; a title change renames the book folder first, then the other
        // properties are written.
        if (!mayWrite() || book == null) {
            return;
        }
        BookDetailsDialog.Result result = new BookDetailsDialog(this, book,
                spell::isInstalled, this::openCovers).showDialog();
        if (result == null) {
            return;
        }
        if (!saveCurrent(true)) {
            return;
        }
        String oldLanguage = book.language();
        try {
            if (!result.title().equals(book.title())) {
                // View state is saved before the rename, because it is written into the book being
                // renamed.
                saveViewState();
                book = library.rename(book, result.title());
                prefs.put(Prefs.LAST_BOOK, book.folderName());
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

        // A language change clears any offer and offers the new language's dictionary when it is
        // not installed and spelling is on.
        if (!oldLanguage.equals(book.language())) {
            offerLanguage = null;
            Language l = Language.byCode(book.language());
            if (l != null && !spell.isInstalled(l)
                    && prefs.getBoolean(Prefs.SPELLING, true)) {
                offerDownload(l);
            }
            spelling.recheck();
        }
        toast.show("Book details saved");
    }

    // ━━━━━ inline pictures ━━━━━

    /** Opens a file picker and inserts whatever the user chose, at the cursor. */
    private void insertPicture() {
        // Inserts a chosen picture file after the selection and remembers its folder for next
        // time.
        if (!mayWrite() || session == null || book == null) {
            return;
        }
        File file = Dialogs.openFile(this, "Insert a picture",
                new File(prefs.get(Prefs.IMAGE_DIR, System.getProperty("user.home"))),
                Book.IMAGE_EXTENSIONS);
        if (file == null) {
            return;
        }
        prefs.put(Prefs.IMAGE_DIR, file.getParent());
        pictures.insertFiles(List.of(file), editor.getSelectionEnd());
        editor.requestFocusInWindow();
    }

    // ━━━━━ versions ━━━━━

    /**
     * Keeps the chapter's file on disk as a version, once per session, before the
     * first edit replaces it.
     */
    private void keepVersionBeforeEditing(String chapter, ChapterSession s) {
        // Keeps the file as it stands on disk as an OPENED version, once per session, before the
        // first save replaces it.
        if (s.baselineKept) {
            return;
        }
        s.baselineKept = true;
        s.lastAutoVersion = System.currentTimeMillis();
        try {
            File file = book.chapterFile(chapter);
            if (!file.isFile()) {
                return;
            }
            // The file is read again rather than taking the session, whose document already holds
            // the new edits.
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
        // Keeps an automatic version only when 30 minutes have passed since the last one; for
        // example, saves at 0, 10 and 31 minutes keep a version only at 31.
        long now = System.currentTimeMillis();
        if (now - s.lastAutoVersion < AUTO_VERSION_MS) {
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
        // An open chapter gives its live document, which may have unsaved edits; others are read
        // from disk.
        ChapterSession s = sessions.get(chapter);
        return s != null ? s.doc : RtfStore.read(book.chapterFile(chapter));
    }

    /**
     * Whole text of a document, or empty text if reading fails.
     */
    private static String textOf(StyledDocument doc) {
        try {
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    /**
     * A version's name, or its date and time when it has none.
     */
    private static String versionName(Versions.Snapshot v) {
        return v.name().isEmpty() ? VersionsDialog.when(v.time()) : v.name();
    }

    /** The version the chapter's working copy was sprung from, when there still is one. */
    private Versions.Snapshot basedOn(String chapter) {
        // Looks up the version the chapter was last set from; null when unset or since pruned.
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
        // Labels the version button: the exact version, the edited version it came from, or a
        // count of versions.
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

    /**
     * Saves first so the hash matches the disk, then drops the version menu under the button.
     */
    private void showVersionMenu() {
        if (book == null || currentChapter == null) {
            return;
        }
        saveCurrent(false);
        JPopupMenu menu = new JPopupMenu();
        fillVersionMenu(menu);
        menu.show(versionButton, 0, versionButton.getHeight() + 2);
    }

    /** Builds a submenu whose list of versions is filled each time it opens. */
    private JMenu switchVersionMenu() {
        // A Switch to Version submenu whose list is rebuilt on each opening.
        JMenu menu = new JMenu("Switch to Version");
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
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

    /** The Version menu's floating menu; rebuilt each time it opens. */
    private void fillVersionMenu(JPopupMenu menu) {
        // Builds version menu items: save, name, up to 15 recent versions as radio items, and the
        // history link.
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
        // Naming is enabled only when the current text matches a kept version.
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
                // The check-then-increment stops before the 16th version, so 15 are listed.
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
                    // Clicking the version already in use does nothing.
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

    /**
     * Renames a version; an empty name returns it to its date and time.
     */
    private void nameVersion(Versions.Snapshot snapshot) {
        if (snapshot == null || !mayWrite()) return;
        String name = Dialogs.prompt(this, "Name this version",
                "<html>A name for the version from " + VersionsDialog.when(snapshot.time())
                        + "<br>(leave it empty to go back to just the date and time):</html>",
                snapshot.name());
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
        // Keeps the chapter's current text as a MANUAL version. A null name asks for one, and text
        // matching a kept version is not saved again.
        if (book == null || chapter == null || !mayWrite() || !saveCurrent(true)) return false;
        try {
            DefaultStyledDocument doc = chapterDocument(chapter);
            byte[] rtfBytes = RtfStore.toBytes(doc);
            Versions versions = book.versions();
            Versions.Snapshot existing = versions.keptWith(chapter, Versions.sha256(rtfBytes));
            if (existing != null) {
                // Asked for directly: offers to name the existing version rather than keeping a
                // duplicate.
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
                if (name == null) return false; // cancelled
            }
            Versions.Snapshot snapshot = versions.saveChapter(chapter, book.chapterTitle(chapter),
                    rtfBytes, RtfStore.countWords(textOf(doc)), Versions.Kind.MANUAL, name);
            // The new version becomes the one the chapter is based on, so the button names it.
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
        // Keeps every chapter's current text as one whole-book version; a null name asks for one.
        if (book == null || !mayWrite() || !saveCurrent(true)) return false;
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
            List<Versions.ChapterContent> chapters = new ArrayList<>();
            for (String chapter : book.chapters()) {
                // Open chapters contribute their live documents, so unsaved edits are included.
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
        // Replaces a chapter's file with another version's content, keeping the current text as a
        // SWITCHED version unless it is already kept.
        if (book == null || !mayWrite() || !saveCurrent(true)) return false;
        try {
            Versions versions = book.versions();
            DefaultStyledDocument doc = chapterDocument(chapter);
            byte[] rtfBytes = RtfStore.toBytes(doc);
            String currentSha = Versions.sha256(rtfBytes);
            // Switching to identical text changes nothing and counts as success.
            if (currentSha.equals(entry.sha())) return true; // already that version's text
            if (versions.keptWith(chapter, currentSha) == null) { // keep the text being left
                Versions.Snapshot based = basedOn(chapter);
                versions.saveChapter(chapter, book.chapterTitle(chapter), rtfBytes,
                        RtfStore.countWords(textOf(doc)), Versions.Kind.SWITCHED,
                        based == null ? "" : based.name());
            }
            byte[] content = versions.read(entry.sha());
            Files2.writeAtomically(book.chapterFile(chapter), content);
            // Only kinds that count as kept become the chapter's base version; others clear it.
            book.setChapterVersion(chapter, target.kind().kept() ? target.id() : null);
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
        // Drops the chapter's session and re-reads it from disk, marking the new visit's baseline
        // as already kept.
        ChapterSession old = sessions.remove(chapter);
        if (old != null && old == session) {
            trackWords(old);
            // Clearing currentChapter makes showChapter load the file instead of returning early
            // for the open chapter.
            session = null;
            currentChapter = null;
        }
        wordCounts.put(chapter, RtfStore.countWords(book.chapterFile(chapter)));
        showChapter(chapter);
        if (sessions.get(chapter) != null) {
            // The restored text is already a version, so no OPENED version is kept again, and the
            // automatic version clock starts now.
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
        // Adds a chapter from a version at the end of the book, keeping the two-chapter limit
        // without a licence.
        if (book == null || !mayWrite()) return false;
        if (!licences.unlocked() && book.chapterCount() >= 2) {
            showLicence(LicenceDialog.Reason.CHAPTER_LIMIT);
            if (!licences.unlocked()) return false;
        }
        if (!saveCurrent(true)) return false;
        try {
            byte[] content = book.versions().read(entry.sha());
            String id = book.addChapter(entry.title(), content);
            refreshChapterList(currentChapter);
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
        // Creates a new book holding a whole-book version's chapters, with the details copied,
        // then opens it.
        if (book == null || !mayWrite() || !allowNewBook()) return false;
        // The suggested name uses the save date in the style "3 Mar 2021" when the version has no
        // name.
        String when = LocalDate.ofInstant(Instant.ofEpochMilli(snapshot.time()),
                        ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK));
        String suggestion = book.title() + " (" + (snapshot.name().isEmpty() ? when : snapshot.name()) + ")";
        while (true) {
            String name = Dialogs.prompt(this, "Make a copy of the book",
                    "<html>A new book with the chapters as they were in this version.<br>"
                            + "“" + book.title() + "” itself stays as it is.<br><br>Name of the new book:</html>",
                    suggestion);
            if (name == null) return false;
            if (!saveCurrent(true)) return false;
            try {
                // A name the library cannot use shows its message and asks again with that name.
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
        // Copies the listed properties, book images and chapter images from one book to another.
        Map<String, String> props = new HashMap<>();
        for (String key : new String[] { "author", "subtitle", "language", "genre", "series",
                "synopsis", "copyright", "target.min", "target.max", "spelling.words" })
            props.put(key, src.property(key));
        File cover = src.coverImage();
        for (File f : src.images())
            Files.copy(f.toPath(), new File(dst.dir(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The cover is stored by file name, which refers to the image copied into the new book
        // folder.
        if (cover != null) props.put("cover", cover.getName());
        dst.setProperties(props);
        // listFiles returns null when the chapter image folder does not exist, which skips the
        // copy.
        File[] images = src.chapterImagesDir().listFiles(File::isFile);
        if (images != null && images.length > 0) {
            Files.createDirectories(dst.chapterImagesDir().toPath());
            for (File f : images)
                Files.copy(f.toPath(), new File(dst.chapterImagesDir(), f.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Saves, opens the chapter's version history, then refreshes the button in case something
     * changed.
     */
    private void showVersionHistory() {
        if (book == null || currentChapter == null) return;
        saveCurrent(false);
        VersionsDialog.showChapter(this, book, currentChapter, versionHost());
        refreshVersionButton();
    }

    /** Shows the versions of the whole book. */
    private void showBookVersions() {
        // Saves, opens the whole-book versions dialog, then refreshes the version button.
        if (book == null) return;
        saveCurrent(false);
        VersionsDialog.showBook(this, book, versionHost());
        refreshVersionButton();
    }

    /**
     * Adapter through which the versions dialog reads current text and runs saves, restores and
     * copies here.
     */
    private VersionsDialog.Host versionHost() {
        return new VersionsDialog.Host() {
            // Null for a chapter no longer in the book or one whose file cannot be read.
            @Override public String currentText(String chapter) {
                try {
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

        /**
         * Whole-book search needs an open book.
         */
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

        /**
         * Live text of a cached chapter, unsaved edits included; null when it is not open.
         */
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

        /**
         * Reads a chapter's text from disk; a read failure is reported as an IOException.
         */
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

        /**
         * Opens the chapter that contains a match.
         */
        @Override
        public boolean show(String chapterId) {
            return showChapter(chapterId);
        }

        /**
         * Replaces every match in a chapter, keeping a BEFORE_REPLACE version first. Replacements
         * run end-first in one undo step, and a chapter other than the shown one is written to
         * disk. Returns the number replaced.
         */
        @Override
        public int replaceAll(String chapterId, String find, String replace) {
            if (book == null) return 0;
            // All replacements in a chapter are one undoable step. Matches are replaced
            // end-first so the earlier offsets stay valid; each replacement keeps the
            // formatting found at the start of the text it replaces.
            ChapterSession live = sessions.get(chapterId);
            try {
                // A chapter without a session gets one from openSession, which also caches it.
                ChapterSession s = live != null ? live : openSession(chapterId);
                String text = s.doc.getText(0, s.doc.getLength());
                List<int[]> matches = FindBar.findAll(text, find);
                if (matches.isEmpty()) return 0;

                // Keep the text as it was before the replace as a version.
                // A failure here never blocks the replace itself.
                try {
                    book.versions().saveChapter(chapterId, book.chapterTitle(chapterId),
                            RtfStore.toBytes(s.doc), RtfStore.countWords(text),
                            Versions.Kind.BEFORE_REPLACE, "");
                } catch (IOException ignored) { }

                s.undo.beginCompound();
                try {
                    for (int i = matches.size() - 1; i >= 0; i--) {
                        int[] m = matches.get(i);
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

    /**
     * Changes the books folder, optionally moving the current books there on a worker.
     */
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
        // A folder inside the current books folder is refused.
        if (targetPath.startsWith(currentPath)) {
            Dialogs.error(this, "Change books folder",
                    "Please choose a folder outside your current books folder\n(" + current + ").");
            return;
        }
        // A folder with other things but no books in it: offer a new "JustWrite Books"
        // folder inside it instead.
        String[] existing = target.list();
        // A folder that has other things but no books gets a "JustWrite Books" subfolder offered
        // instead.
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
            // Option 0, Move My Books, is YES_OPTION and option 1, Just Switch, is NO_OPTION;
            // Cancel or closing returns.
            if (pick != JOptionPane.YES_OPTION && pick != JOptionPane.NO_OPTION) return;
            move = pick == JOptionPane.YES_OPTION;
        }
        // The chapter is saved before closing, because closeBook drops every session.
        if (!saveCurrent(true)) return;
        File destination = target;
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
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    Dialogs.error(BookEditor.this, "Couldn't move your books",
                            Dialogs.friendly(cause) + "\n\nYour books are still in\n"
                                    + library.booksDir().getAbsolutePath());
                    openInitialBook();
                }
            }
        }.execute();
    }

   /**
    * Makes a folder the books folder, stores it unless it is the default, opens a book or the
    * welcome card, and reports the move result.
    */
   private void switchBooksFolder(File folder, Library.MoveResult moved) {
      try {
         library.setBooksDir(folder);
      }
      catch (IOException ex) {
         Dialogs.error(this, "Couldn't use that folder", Dialogs.friendly(ex));
         openInitialBook();
         return;
      }
      // The default location is stored as "no override".
      boolean atDefault = library.booksDir().equals(library.defaultBooksDir());
      // Storing null for the default leaves no override in the settings.
      prefs.put(Prefs.BOOKS_DIR, atDefault ? null : library.booksDir().getAbsolutePath());
      refreshBookHeader();
      // A folder with no books shows the welcome page.
      if (library.listBooks().isEmpty()) { showEmpty("welcome"); refreshBookHeader(); }
      else openInitialBook();

      if (moved == null)
      {
         toast.show("Now using " + library.booksDir().getName());
      }
      else if (!moved.problems().isEmpty())
      {
         Dialogs.error(this, "Some books weren't moved",
            String.join("\n", moved.problems()) + "\n\nThey're still in their old folder.");
      }
      else
      {
         toast.show("Moved " + moved.moved() + (moved.moved() == 1 ? " book" : " books")
            + " to " + library.booksDir().getName());
      }
   }

   /** Opens the sample book, adding it if it isn't there yet. */
   private void openSampleBook() {
      // Opens the sample book by its title if present; otherwise installs it and opens it.
      for (String id : library.listBooks())
      {
         if (library.titleOf(id).equals(SampleBook.TITLE)) { openBook(id); return; }
      }
      if (!saveCurrent(true)) return;
      try {
         openBook(SampleBook.install(library.booksDir()));
         toast.show("Added the sample book. Delete it from the Book menu whenever you like.");
      }
      catch (IOException ex) {
         Dialogs.error(this, "Couldn't add the sample book", Dialogs.friendly(ex));
      }
   }

   // ---------- Licensing ----------

   /**
    * May another book of <b>your own</b> be created?
    *
    * <p>Without a licence only one book is allowed; the sample book doesn't count.
    */
   private boolean allowNewBook() {
      // Unlocked always allows; otherwise the sample does not count, and a second book of one's
      // own needs the licence dialog to unlock first.
      if (licences.unlocked()) { return true; }
      long mineIs = library.listBooks().stream().filter(id -> !library.isSample(id)).count();
      if (mineIs < 1) { return true; }
      showLicence(LicenceDialog.Reason.BOOK_LIMIT);
      return licences.unlocked();
   }

   /**
    * Shows the licence dialog for a reason, then refreshes everything that depends on the licence.
    */
   private void showLicence(LicenceDialog.Reason reason)
   {
      new LicenceDialog(this, licences, reason, this::refreshLicence).showDialog();
      refreshLicence();
   }

   /** Shows whatever the current licence status calls for: button, lock banner, and writing rights. */
   private void refreshLicence()
   {
      // Updates the trial button, lock banner, editor editability, title and actions from the
      // licence status.
      LicenceManager.Status status = licences.status();
      boolean locked = licences.locked();

      //the button is shown until JustWrite is licensed.
      trialButton.setVisible(status != LicenceManager.Status.LICENSED);
      int days = licences.trialDaysLeft();
      Theme t0 = Theme.current();
      switch (status)
      {
         case NEEDS_CHECK -> {
            trialButton.setText("Confirm your licence");
            trialButton.setToolTipText("JustWrite needs to go online to confirm your licence");
            lockMessage.setText("JustWrite couldn't confirm your licence for 30 days, so it's read-only. Connect to the internet and check your licence.");
         }
         case TRIAL_EXPIRED -> {
            trialButton.setText("Trial expired · Enter key");
            trialButton.setToolTipText("Your trial has ended. Enter your licence key to keep writing.");
            lockMessage.setText("Your 7-day trial has ended, so JustWrite is read-only. Enter your licence key to keep writing. Your books are safe.");
         }
         default -> {
            trialButton.setText("Trial · " + days + (days == 1 ? " day" : " days") + " left");
            trialButton.setToolTipText("The trial allows one book of your own with up to 2 chapters, without exporting. Buy JustWrite to remove the limits.");
         }
      }
      trialButton.setForeground(locked ? t0.danger() : t0.accent());

      if (lockBanner.isVisible() != locked) { lockBanner.setVisible(locked); lockBanner.revalidate(); }
      // Editability changes only when it disagrees with the lock.
      if (session != null && editor.isEditable() == locked) { editor.setEditable(!locked); }
      updateTitle();
      refreshActions();
      fitStatusBar();
      //explain once each time writing becomes blocked.
      if (locked && !lockPrompted && isShowing())
      {
         lockPrompted = true;
         SwingUtilities.invokeLater(() -> showLicence(LicenceDialog.Reason.EXPIRED));
      }
      if (!locked) lockPrompted = false;
   }

   /** May writing continue? When writing is locked, it offers the licence dialog. */
   private boolean mayWrite() {
      // Returns true when writing is allowed; when locked it offers the licence dialog and
      // rechecks.
      if (!licences.locked()) { return true; }
      showLicence(LicenceDialog.Reason.EXPIRED);
      return !licences.locked();
   }

   /**
    * Suffix for the window title describing trial or licence problems; empty when licensed.
    */
   private String licenceTitle() {
      return switch (licences.status()) {
         case TRIAL -> {
            int d = licences.trialDaysLeft();
            yield "  —  TRIAL MODE (" + d + (d == 1 ? " day" : " days") + " left)";
         }
         case TRIAL_EXPIRED -> "  —  TRIAL EXPIRED";
         case NEEDS_CHECK -> "  —  LICENCE NOT CONFIRMED";
         default -> "";
      };
   }

   /**
    * The read-only notice shown while writing is locked.
    */
   private void buildLockBanner() {
      // Lock banner colours come from the theme current at construction: a danger and chrome mix.
      Theme t = Theme.current();
      lockBanner.setBackground(Theme.mix(t.danger(), t.chrome(), t.dark() ? 0.78f : 0.90f));
      lockBanner.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(0, 0, 1, 0, t.border()),
         new EmptyBorder(8, 16, 8, 12)));
      lockMessage.setForeground(t.text());

      JButton key = new JButton("Enter Licence Key");
      key.putClientProperty(FlatButtonUI.STYLE, "primary");
      key.setFocusable(false);
      key.addActionListener(e -> showLicence(LicenceDialog.Reason.EXPIRED));

      JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      east.setOpaque(false);
      east.add(key);

      lockBanner.add(lockMessage, BorderLayout.CENTER);
      lockBanner.add(east, BorderLayout.EAST);
      lockBanner.setVisible(false);
   }

   // ---------- The writing prompt ----------

   private void buildPromptBanner() {
      // Prompt banner starts hidden; refreshPromptBanner decides when it shows.
      promptBanner.setVisible(false);
      promptLabel.setFont(UIFonts.serif(Font.ITALIC, 14f));

      promptMore.putClientProperty(FlatButtonUI.STYLE, "link");
      promptMore.setFocusable(false);
      promptMore.setToolTipText("See other prompts, or change this one");
      promptMore.addActionListener(e -> showPrompt());

      promptHide.putClientProperty(FlatButtonUI.STYLE, "toolbar");
      promptHide.setIcon(Icons.close());
      promptHide.setFocusable(false);
      promptHide.setToolTipText("Hide the prompt (Book ▸ Writing Prompt shows it again)");
      // Hiding stores "prompt.hidden" in the book, so the prompt stays hidden until a new one is
      // chosen.
      promptHide.addActionListener(e -> {
         if (book != null) { try { book.setProperty("prompt.hidden", "true"); } catch (IOException ignore) { } }
         refreshPromptBanner();
      });

      JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
      east.setOpaque(false);
      east.add(promptMore);
      east.add(promptHide);

      promptBanner.add(promptLabel, BorderLayout.CENTER);
      promptBanner.add(east, BorderLayout.EAST);

      //rewrap the prompt whenever the banner's width changes.
      promptBanner.addComponentListener(new ComponentAdapter() {
         // Last width handled, so height-only resizes do not rebuild the text.
         private int lastWidth;
         @Override public void componentResized(ComponentEvent e) {
            if (promptBanner.getWidth() != lastWidth)
            {
               lastWidth = promptBanner.getWidth();
               refreshPromptBanner();
            }
         }
      });
   }

   /** Shows or hides the writing prompt of the open book. */
   private void refreshPromptBanner() {
      // Shows the book's prompt unless there is none, the writer hid it, or focus mode is on.
      String text = book == null ? "" : book.property("prompt");
      boolean show = !text.isBlank() && !"true".equals(book.property("prompt.hidden")) && !focusMode;
      if (show)
      {
         Theme t = Theme.current();
         promptBanner.setBackground(Theme.mix(t.accent(), t.chrome(), t.dark() ? 0.86f : 0.93f));
         promptBanner.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(0, 0, 1, 0, t.border()),
            new EmptyBorder(7, 16, 7, 8)));
         promptLabel.setForeground(t.text());
         // The banner shares its row with the two buttons, so the prompt is given the room
         // they leave over and wraps within it.
         int width = promptBanner.getWidth() > 0 ? promptBanner.getWidth() : getWidth() - SIDEBAR_WIDTH;
         // Room for text is the width less 210 for the buttons and gap, at least 240: a 1000-pixel
         // banner gives 790.
         int room = Math.max(240, width - 198 - 12);
         // The tag uses the theme's accent colour.
         String tint = String.format("%06x", t.accent().getRGB() & 0xFFFFFF);
         promptLabel.setText("<html><div style='width:" + room + "px'>"
            + "<span style='font-style:normal;font-size:90%;color:#" + tint + "'><b>YOUR PROMPT</b></span>"
            + "&nbsp;&nbsp;" + text.replace("&", "&amp;").replace("<", "&lt;") + "</div></html>");
         promptLabel.setToolTipText(text);
      }
      if (promptBanner.isVisible() != show) { promptBanner.setVisible(show); promptBanner.revalidate(); }
      promptBanner.repaint();
   }

   /**
    * Edits the book's writing prompt and shows it, clearing any earlier hidden mark.
    */
   private void showPrompt() {
      if (book == null || !mayWrite()) { return; }
      String updated = PromptDialog.forBook(this, book.property("prompt"));
      if (updated == null) { return; }
      try {
         Map<String, String> patch = new HashMap<>();
         patch.put("prompt", updated);
         patch.put("prompt.hidden", null); //a newly chosen prompt is shown even if hidden before
         book.setProperties(patch);
      }
      catch (IOException ex) { Dialogs.error(this, "Couldn't keep the prompt", Dialogs.friendly(ex)); }
      refreshPromptBanner();
   }

   /**
    * Confirms the licence with the server, in the background.
    */
   private void checkLicence()
   {
      // Checks the licence with the server on a worker; refreshes the display and explains
      // revocation or a short offline window.
      if (licenceChecking) return;
      licenceChecking = true;
      lastLicenceAttempt = System.currentTimeMillis();

      new SwingWorker<LicenceManager.CheckResult, Void>() {
         @Override protected LicenceManager.CheckResult doInBackground()
         {
            return licences.check(false);
         }

         @Override protected void done()
         {
            licenceChecking = false;
            LicenceManager.CheckResult result;
            try { result = get(); }
            catch (InterruptedException | ExecutionException ie) { return; }

            refreshLicence();

            // REVOKED shows the server's message; OFFLINE with 7 days or fewer left before a
            // licensed copy locks gives a reminder.
            if (result.outcome() == LicenceManager.Outcome.REVOKED)
            {
               Dialogs.info(BookEditor.this, "JustWrite licence", result.message());
            }
            else if (result.outcome() == LicenceManager.Outcome.OFFLINE
                  && licences.status() == LicenceManager.Status.LICENSED
                  && licences.offlineDaysLeft() <= 7)
            {
               int d = licences.offlineDaysLeft();
               toast.show("Connect to the internet within " + d + (d == 1 ? " day" : " days")
                  + " so JustWrite can confirm your licence");
            }
         }
      }.execute();
   }

   /** A one-line summary of the licence. */
   private String licenceSummary()
   {
      // One-line licence summary for the About box.
      return switch (licences.status())
      {
         case TRIAL -> "Trial version";
         case NEEDS_CHECK -> "Licence waiting to be confirmed online";
         case LICENSED -> "Licensed: JustWrite 2 for "
            + licences.platform().name();
         default -> "Trial version";
      };
   }

   /**
    * Restores the last position and size, but only if it falls on a screen that can be seen.
    */
   private void restoreBounds() {
      // Restores saved bounds only when at least 200 by 150 pixels of them are on some screen.
      Rectangle saved = prefs.getBounds(Prefs.WINDOW);
      setMinimumSize(new Dimension(760, 520));

      boolean onScreen = false;
      if (saved != null)
      {
         for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
         {
            Rectangle visible = device.getDefaultConfiguration().getBounds().intersection(saved);
            if (visible.width > 200 && visible.height > 150) { onScreen = true; }
         }
      }
      if (onScreen)
      {
         setBounds(saved);
      }
      else
      {
         // A first run, or a monitor that has since gone away: a centred window no larger
         // than 86% of the screen.
         Dimension available = Toolkit.getDefaultToolkit().getScreenSize();
         // Otherwise centred at 86% of the screen, capped at 1320 by 880: a 1366 by 768 screen
         // gives 1174 by 660.
         setSize(Math.min(1320, (int) (available.width * 0.86)), Math.min(880, (int) (available.height * 0.86)));
         setLocationRelativeTo(null);
      }

      if (prefs.getBoolean(Prefs.MAXIMIZED, false)) { setExtendedState(MAXIMIZED_BOTH); }
   }

   /** Checks in the background; shows results only for an explicit check, or a new version. */
   private void checkForUpdates(boolean userRequested) {
      // Checks for updates on a worker. Only an explicit check reports failures or "up to date";
      // otherwise a new release downloads quietly or shows the button.
      if (updateChecking) { return; }
      updateChecking = true;
      lastUpdateCheck = System.currentTimeMillis();

      new SwingWorker<Updater.CheckResult, Void>() {
         @Override protected Updater.CheckResult doInBackground() throws Exception { return updater.check(); }

         @Override protected void done() {
            updateChecking = false;
            Updater.CheckResult result;
            try { result = get(); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
            catch (ExecutionException ee) {
               Throwable cause = ee.getCause() == null ? ee : ee.getCause();
               if (userRequested)
               {
                  Dialogs.error(BookEditor.this, "Check for updates",
                     "JustWrite couldn't check for updates.\n\n" + Dialogs.friendly(cause));
               }
               return;                          // silent unless the user asked
            }

            String next = result.nextMajorVersion() == null ? "" :
               "\n\nJustWrite " + result.nextMajorVersion()
               + " is also available as a new version" + (result.nextMajorUrl() == null
                  ? "." : ":\n" + result.nextMajorUrl());

            if (result.update() == null)
            {
               if (userRequested)
               {
                  Dialogs.info(BookEditor.this, "Check for updates",
                     "You have the latest version of JustWrite (2.1.1)."
                     + next);
               }
               else if (result.nextMajorVersion() != null
                     && !result.nextMajorVersion().equals(prefs.get("update.announced", "")))
               {
                  // Each new major version is announced only once.
                  prefs.put("update.announced", result.nextMajorVersion());
                  toast.show("JustWrite " + result.nextMajorVersion() + " is available · see Help ▸ Check for Updates");
               }
               return;
            }

            Updater.Release release = result.update();
            // A skipped version is ignored in automatic checks but still shown on an explicit one.
            if (!userRequested && release.version().equals(prefs.get("update.skip", "")))
            {
               return;                          // the user skipped this version
            }

            pendingUpdate = release;
            if (userRequested)
            {
               showUpdate(release);
            }
            else if (prefs.getBoolean("autoUpdate", true)
                  && Updater.installMode(release) == Updater.InstallMode.AUTOMATIC)
            {
               downloadUpdate(release);         // quietly; installed when JustWrite is closed
            }
            else
            {
               refreshUpdateButton();           // shows the update button
               toast.show("JustWrite " + release.version() + " is available");
            }
         }
      }.execute();
   }

   /**
    * Reports how an update install went.
    */
   private void showUpdateOutcome(Updater.Outcome outcome) {
      // Success is reported only for the installed version; failure explains whether permission
      // was refused or the install was blocked.
      if (outcome.ok())
      {
         // Only mention it when this is the version that was installed.
         if (outcome.version().equals("2.1.1"))
         {
            toast.show("JustWrite has been updated to 2.1.1");
         }
         return;
      }
      String reason = "cancelled".equals(outcome.detail())
         ? "Windows asked for permission to change JustWrite's files, and it wasn't given."
         : "Windows didn't let the update finish (error " + outcome.detail() + "). On some "
           + "computers, Windows Smart App Control blocks new programs that aren't signed.";
      Dialogs.info(this, "Update not installed",
         "JustWrite " + outcome.version() + " couldn't be installed. " + reason
            + "\n\nYou're still using JustWrite 2.1.1, and your books are "
            + "fine. JustWrite will offer the update again (Help ▸ Check for Updates), or you can "
            + "download it from\nhttps://books-app.example/justwrite/");
   }

   private void downloadUpdate(Updater.Release release) {
      // Downloads the installer on a worker; success sets it to run on exit, failure leaves the
      // button offering the update.
      new SwingWorker<File, Void>() {
         @Override protected File doInBackground() throws Exception { return updater.download(release, null); }

         @Override protected void done() {
            try
            {
               pendingInstall = get();
               installOnExit = true;
               refreshUpdateButton();
               toast.show("JustWrite " + release.version() + " will be installed when you close JustWrite");
            }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            catch (ExecutionException ee) { refreshUpdateButton(); }
         }
      }.execute();
   }

   /** Opens the update dialog and acts on the choice made there. */
   private void showUpdate(Updater.Release release) {
      // Prefers an installer already downloaded, then acts on the dialog: install now, install on
      // exit, or skip.
      File installer = pendingInstall != null ? pendingInstall : updater.downloaded(release);
      UpdateDialog.Result choice = new UpdateDialog(this, updater, release, installer).showDialog();
      switch (choice.choice())
      {
         case INSTALL_NOW   -> exitApp(choice.installer(), true);
         case INSTALL_ON_EXIT -> {
            pendingInstall = choice.installer();
            installOnExit = true;
            toast.show("JustWrite " + release.version() + " will be installed when you close JustWrite");
         }
         // Skipping remembers the version and clears every pending update field.
         case SKIP -> {
            prefs.put("update.skip", release.version());
            pendingUpdate = null;
            pendingInstall = null;
            installOnExit = false;
         }
         default -> { }
      }
      refreshUpdateButton();
   }

   /**
    * Shows the update button while an update is pending.
    */
   private void refreshUpdateButton() {
      // Shows the update button while an update is pending; it reads Restart when an installer is
      // waiting for exit.
      updateButton.setVisible(pendingUpdate != null);
      if (pendingUpdate != null)
      {
         boolean ready = installOnExit && pendingInstall != null;
         updateButton.setText(ready ? "Update ready · Restart" : "Update available");
         updateButton.setToolTipText(ready
            ? "JustWrite " + pendingUpdate.version() + " will be installed when you close JustWrite. Click to install now."
            : "JustWrite " + pendingUpdate.version() + " is available. Click for details.");
         updateButton.setForeground(Theme.current().accent());
      }
      fitStatusBar();
   }

   /**
    * The two halves of the bar must always fit, so the least important labels are hidden
    * until they do.
    */
   private void fitStatusBar() {
      BorderLayout layout = (BorderLayout) statusBar.getLayout();
      Component w = layout.getLayoutComponent(BorderLayout.WEST);
      Component e = layout.getLayoutComponent(BorderLayout.EAST);
      if (w == null || e == null || statusBar.getWidth() == 0) { return; }
      Insets in = statusBar.getInsets();
      int available = statusBar.getWidth() - in.left - in.right - 24;
      // Most expendable first.
      for (JComponent c : new JComponent[] { copyrightLabel, bookWordsLabel })
      {
         c.setVisible(true);
      }
      for (JComponent c : new JComponent[] { copyrightLabel, bookWordsLabel })
      {
         if (w.getPreferredSize().width + e.getPreferredSize().width <= available) { break; }
         c.setVisible(false);
      }
      statusBar.revalidate();
   }

   /**
    * Installs on quit only when a download is waiting to be installed on exit; turning
    * auto-update off clears that, so it cancels an install it had set up.
    */
   private void quit() { exitApp(installOnExit ? pendingInstall : null, false); }

   /** Saves everything, remembers the window, and (if an update is due) installs on the way out. */
   private void exitApp(File installer, boolean relaunch) {
      // Saves everything, remembers the window, and optionally runs an installer, then disposes
      // and exits.
      if (busy) { toast.show("Please wait for the export to finish"); return; }
      // A failed save asks whether to quit and lose the latest changes.
      if (!saveCurrent(true))
      {
         if (!Dialogs.confirm(this, "Quit without saving?",
            "The latest changes to this chapter couldn't be saved.\nQuit anyway and lose them?", "Quit Anyway", true))
         {
            return;
         }
      }
      // Leaving focus mode first restores the earlier window state before bounds are stored.
      if (focusMode) { toggleFocusMode(); }
      boolean maximized = (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
      prefs.putBoolean(Prefs.MAXIMIZED, maximized);
      // Bounds are stored only when not maximised, so restoring a maximised window keeps its
      // normal size.
      if (!maximized) { prefs.putBounds(Prefs.WINDOW, getBounds()); }
      trackWords(session);
      saveViewState();
      progress.saveIfDirty();
      prefs.flush();

      // The installer runs only for automatic install mode.
      if (installer != null && Updater.installMode(pendingUpdate) == Updater.InstallMode.AUTOMATIC)
      {
         try { updater.installAfterExit(installer, relaunch); }
         catch (IOException ex)
         {
            // When relaunching, a failure to start the installer cancels the exit; a plain quit
            // continues to exit.
            if (relaunch) { Dialogs.error(this, "Couldn't start the update", Dialogs.friendly(ex)); return; }
         }
      }
      dispose();
      System.exit(0);
   }
}

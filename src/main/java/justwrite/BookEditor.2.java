package justwrite;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.StyleConstants;
import justwrite.licensing.LicenceManager;
import justwrite.ui.ArcDialog;
import justwrite.ui.Dialogs;
import justwrite.ui.FindBar;
import justwrite.ui.FontPicker;
import justwrite.ui.Icons;
import justwrite.ui.LicenceDialog;
import justwrite.ui.Theme;
import justwrite.ui.Toast;
import justwrite.ui.UIFonts;
import justwrite.update.Updater;

/**
 * Main editor window. Every Act adds itself to the actions list, so createActions must run before
 * buildToolbar and buildStatusBar, because those read fields that createActions fills in.
 */
public final class BookEditor extends JFrame {

    /** An action that is only enabled while its condition holds. */

    private final class Act extends AbstractAction {
        private final Runnable run;
        private final BooleanSupplier when;

        /**
         * A null accelerator leaves the action with no keystroke. keyText then returns an empty
         * string, and createActions skips it when binding keys.
         */
        Act(String name, KeyStroke accelerator, BooleanSupplier when, Runnable run) {
            super(name);
            this.run = run;
            this.when = when;
            if (accelerator != null) {
                putValue(ACCELERATOR_KEY, accelerator);
            }
            // This runs during construction, so the actions list must be initialised before the
            // first Act is made. Field initialisers run before any constructor body, which
            // guarantees that.
            actions.add(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // While busy is set, every action is a no-op, even one triggered by an accelerator or
            // by a stale enabled button. The isEnabled check covers keystrokes that reach the
            // action after its condition has turned false but before refresh has run.
            if (!busy && isEnabled()) {
                run.run();
            }
        }

        void refresh() {
            // A null condition means the action is always enabled. Nothing re-evaluates enabled
            // state by itself; it only changes when refreshActions is called.
            setEnabled(when == null || when.getAsBoolean());
        }
    }

    /** Every action, so they can be enabled and disabled together. */
    private final java.util.List<Act> actions = new java.util.ArrayList<>();

    private Book book;
    private String currentChapter;
    private ChapterSession session;

    private boolean focusMode;
    private Color swatch;
    private String editorFont;
    private int editorSize;

    private final JTextPane editor = new JTextPane();
    private final DefaultListModel<String> chapterModel = new DefaultListModel<>();

    private final JPanel toolbar = new JPanel(new BorderLayout());
    private final JPanel statusBar = new JPanel(new BorderLayout());

    private final FindBar findBar;
    private Toast toast;

    private final JLabel chapterWordsLabel = new JLabel(" ");
    private final JLabel bookWordsLabel = new JLabel(" ");
    private final JLabel saveLabel = new JLabel(" ");
    private final JLabel zoomLabel = new JLabel();
    private final JLabel copyrightLabel = new JLabel();
    private final java.util.List<JToggleButton> formatToggles = new ArrayList<>();
    private JToggleButton boldButton, italicButton, underlineButton;
    private final JToggleButton[] alignButtons = new JToggleButton[4];
    private JButton colorButton, themeButton;
    /** Shown in the status bar, and marked as a link — it opens the font chooser. */
    private final JButton fontButton = new JButton();
    /** Opens the spelling menu. */
    private final JButton languageButton = new JButton();

    private final LicenceManager licences;
    private final JButton trialButton = new JButton();
    private final JButton updateButton = new JButton();
    private Updater.Release pendingUpdate;
    private final JButton goalButton = new JButton();

    private Act newBookAct, newChapterAct, saveAct, exportAct, openFolderAct, quitAct;
    private Act undoAct, redoAct, findAct, replaceAct, findNextAct, findPrevAct;
    private Act boldAct, italicAct, underlineAct, colorAct, clearFormatAct;
    private final Act[] alignActs = new Act[4];
    private Act renameChapterAct, deleteChapterAct, moveUpAct, moveDownAct, prevChapterAct, nextChapterAct;
    private Act renameBookAct, deleteBookAct, coversAct;
    private Act zoomInAct, zoomOutAct, zoomResetAct, sidebarAct, focusAct, escapeAct;
    private Act shortcutsAct, aboutAct, themeCycleAct, fontAct, goalsAct, findInBookAct;
    private Act detailsAct, insertPictureAct, booksFolderAct, sampleAct, licenceAct, buyAct;
    private Act updatesAct, promptAct, arcAct, identifyArcAct;
    private Act saveVersionAct, historyAct, bookVersionAct, bookVersionsAct;

    private void buildToolbar() {
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        left.setOpaque(false);

        // The tooltip reads the accelerator at build time, so sidebarAct must already exist.
        left.add(iconButton(sidebarAct, Icons.sidebar(),
                "Show or hide the chapter list (" + keyText(sidebarAct) + ")"));
        left.add(separator());

        boldButton = toggle(boldAct, Icons.bold(), "Bold");
        italicButton = toggle(italicAct, Icons.italic(), "Italic");
        underlineButton = toggle(underlineAct, Icons.underline(), "Underline");
        left.add(boldButton);
        left.add(italicButton);
        left.add(underlineButton);
        // The icon reads swatch through a supplier each time it paints, so a new swatch colour
        // shows after a repaint without rebuilding the button.
        colorButton = iconButton(colorAct, Icons.textColor(() -> swatch), "Text colour");
        left.add(colorButton);
        left.add(separator());

        Icon[] alignIcons = {Icons.alignLeft(), Icons.alignCenter(), Icons.alignRight(), Icons.alignJustify()};
        String[] alignNames = {"Align left", "Centre", "Align right", "Justify"};
        // alignButtons, alignActs, alignIcons and alignNames all share index order: left, centre,
        // right, justify. The bound 4 must match the sizes of those arrays.
        for (int i = 0; i < 4; i++) {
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
        // The icon is chosen once, from the theme that is active when the toolbar is built. It
        // does not follow later theme changes unless it is set again somewhere else.
        themeButton = iconButton(themeCycleAct,
                Theme.current().dark() ? Icons.sun() : Icons.moon(), "Change theme");
        right.add(themeButton);
        right.add(iconButton(focusAct, Icons.focus(), "Focus mode — just you and the page"));
        right.add(Box.createHorizontalStrut(8));

        JButton export = new JButton(exportAct);
        // The colour is a supplier, so the icon follows the current theme's onAccent colour
        // whenever it is repainted.
        export.setIcon(Icons.export().sized(14).color(() -> Theme.current().onAccent()));
        export.setText("Export");
        export.putClientProperty("jw.style", "primary");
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
        // setAction replaces the button's text and enabled state with those of goalsAct.
        goalButton.setAction(goalsAct);
        goalButton.putClientProperty("jw.style", "link");
        goalButton.setFocusable(false);
        goalButton.setFont(UIFonts.ui(12));
        left.add(goalButton);
        left.add(Box.createHorizontalStrut(18));
        trialButton.putClientProperty("jw.style", "link");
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
        fontButton.putClientProperty("jw.style", "link");
        fontButton.setFocusable(false);
        fontButton.setToolTipText("Choose the writing font");
        fontButton.setFont(UIFonts.ui(12));
        languageButton.putClientProperty("jw.style", "link");
        languageButton.setFocusable(false);
        languageButton.setFont(UIFonts.ui(12));
        languageButton.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            fillSpellingMenu(menu);
            // The negative y offset places the popup above the button, 2 pixels clear, since the
            // button sits in the bottom status bar.
            menu.show(languageButton, 0, -menu.getPreferredSize().height - 2);
        });
        updateButton.putClientProperty("jw.style", "link");
        updateButton.setFocusable(false);
        updateButton.setFont(UIFonts.ui(Font.BOLD, 12));
        // Hidden until an update is found. The listener also ignores clicks while pendingUpdate is
        // null.
        updateButton.setVisible(false);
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
        // The year is taken once, when the status bar is built, and is not refreshed while the
        // window stays open.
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

        // Font setting for the plain labels is grouped here. Buttons set their fonts individually
        // above.
        for (JLabel label : new JLabel[]{chapterWordsLabel, bookWordsLabel, saveLabel, zoomLabel, copyrightLabel}) {
            label.setFont(UIFonts.ui(12));
        }
    }

    private javax.swing.JComponent separator() {
        javax.swing.JComponent sep = new javax.swing.JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(Theme.current().border());
                // Draws a 1-pixel vertical line centred in the component, inset 6 pixels at the
                // top and bottom. With the preferred height of 30, the line is 18 pixels tall.
                g.fillRect(getWidth() / 2, 6, 1, getHeight() - 12);
            }
        };
        sep.setPreferredSize(new Dimension(13, 30));
        return sep;
    }

    private JButton iconButton(Action action, Icon icon, String tip) {
        JButton b = new JButton(action);
        b.setHideActionText(true);
        b.setIcon(icon);
        b.putClientProperty("jw.style", "toolbar");
        b.setFocusable(false);
        b.setToolTipText(tip);
        return b;
    }

    private JToggleButton toggle(Act action, Icon icon, String tip) {
        // The JToggleButton's selected state is not kept in sync with the Act. Toggles are
        // collected in formatToggles so their state can be updated from elsewhere.
        JToggleButton b = new JToggleButton(action);
        b.setHideActionText(true);
        b.setIcon(icon);
        b.putClientProperty("jw.style", "toolbar");
        b.setFocusable(false);
        String key = keyText(action);
        // Toggles whose action has no accelerator keep the plain tip with no empty brackets.
        b.setToolTipText(key.isEmpty() ? tip : tip + " (" + key + ")");
        formatToggles.add(b);
        return b;
    }

    private static String keyText(Action action) {
        KeyStroke ks = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        if (ks == null) return "";
        // getModifiersExText expects extended modifier masks. KeyStrokes built with the
        // *_DOWN_MASK values report them this way.
        String mods = InputEvent.getModifiersExText(ks.getModifiers());
        String key = KeyEvent.getKeyText(ks.getKeyCode());
        // With no modifiers this returns just the key name, for example "F2". Otherwise it gives
        // something like "Ctrl+Shift+N".
        return mods.isEmpty() ? key : mods + "+" + key;
    }

    private static KeyStroke key(int code, int modifiers) {
        return KeyStroke.getKeyStroke(code, modifiers);
    }

    private void createActions() {
        // On macOS this is the Command mask, and on other platforms it is Control. All Ctrl
        // shortcuts below therefore follow the platform convention.
        int ctrl = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        int shift = InputEvent.SHIFT_DOWN_MASK;

        BooleanSupplier inBook = () -> book != null;
        BooleanSupplier inChapter = () -> session != null;
        BooleanSupplier canExport = () -> book != null && book.chapterCount() > 0;

        newBookAct = new Act("New Book…", key(KeyEvent.VK_N, ctrl | shift), null, this::newBook);
        newChapterAct = new Act("New Chapter…", key(KeyEvent.VK_N, ctrl), inBook, this::newChapter);
        saveAct = new Act("Save", key(KeyEvent.VK_S, ctrl), inChapter, () -> {
            if (saveCurrent(true)) toast.show("Saved — JustWrite also saves automatically as you write");
        });
        // Exporting needs at least one chapter, not just an open book.
        exportAct = new Act("Export…", key(KeyEvent.VK_E, ctrl | shift), canExport, this::export);
        openFolderAct = new Act("Show Book Folder", null, inBook, this::openBookFolder);
        booksFolderAct = new Act("Change Books Folder…", null, null, this::changeBooksFolder);
        // Gets a Q shortcut only on Mac. Elsewhere Exit has no accelerator.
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

        // The order matches alignNames and alignActs: Ctrl+L left, Ctrl+E centre, Ctrl+R right,
        // Ctrl+J justify. Ctrl+E for centre does not clash with Export, which uses Ctrl+Shift+E.
        int[] alignCodes = {KeyEvent.VK_L, KeyEvent.VK_E, KeyEvent.VK_R, KeyEvent.VK_J};
        String[] alignNames = {"Align Left", "Centre", "Align Right", "Justify"};
        for (int i = 0; i < 4; i++) {
            // This copies the loop index because a lambda can only capture an effectively final
            // variable.
            int align = i;
            alignActs[i] = new Act(alignNames[i], key(alignCodes[i], ctrl), inChapter,
                    () -> setAlignment(align));
        }

        renameChapterAct = new Act("Rename Chapter…", key(KeyEvent.VK_F2, 0), inChapter, this::renameChapter);
        deleteChapterAct = new Act("Delete Chapter…", null, inChapter, this::deleteChapter);
        // A currentIndex of -1, meaning no chapter is selected, fails both the "> 0" test and the
        // ">= 0" tests, so moving and stepping are disabled.
        moveUpAct = new Act("Move Chapter Up", key(KeyEvent.VK_UP, ctrl | shift),
                () -> currentIndex() > 0, () -> moveChapter(-1));
        moveDownAct = new Act("Move Chapter Down", key(KeyEvent.VK_DOWN, ctrl | shift),
                () -> currentIndex() >= 0 && currentIndex() < chapterModel.size() - 1, () -> moveChapter(1));
        prevChapterAct = new Act("Previous Chapter", key(KeyEvent.VK_PAGE_UP, ctrl),
                () -> currentIndex() > 0, () -> stepChapter(-1));
        nextChapterAct = new Act("Next Chapter", key(KeyEvent.VK_PAGE_DOWN, ctrl),
                () -> currentIndex() >= 0 && currentIndex() < chapterModel.size() - 1, () -> stepChapter(1));

        renameBookAct = new Act("Rename Book…", null, inBook, this::renameBook);
        detailsAct = new Act("Book Details…", key(KeyEvent.VK_D, ctrl | shift), inBook, this::showBookDetails);
        deleteBookAct = new Act("Delete Book…", null, inBook, this::deleteBook);
        coversAct = new Act("Covers & Images…", null, inBook, this::openCovers);
        saveVersionAct = new Act("Save a Version…", key(KeyEvent.VK_S, ctrl | shift), inChapter,
                () -> saveChapterVersion(currentChapter, null));
        historyAct = new Act("Version History…", null, inChapter, this::showVersionHistory);
        bookVersionAct = new Act("Save a Version of the Book…", null, canExport, () -> saveBookVersion(null));
        bookVersionsAct = new Act("Versions of This Book…", null, inBook, this::showBookVersions);
        promptAct = new Act("Writing Prompt…", null, inBook, this::showPrompt);
        arcAct = new Act("Advance Reader Copies…", null, canExport, this::makeArcs);
        identifyArcAct = new Act("Identify a Reader Copy…", null, null,
                () -> ArcDialog.identify(this, arcSources()));
        zoomInAct = new Act("Larger Text", key(KeyEvent.VK_EQUALS, ctrl), null,
                () -> setEditorSize(editorSize + 1));
        zoomOutAct = new Act("Smaller Text", key(KeyEvent.VK_MINUS, ctrl), null,
                () -> setEditorSize(editorSize - 1));
        zoomResetAct = new Act("Actual Size", key(KeyEvent.VK_0, ctrl), null,
                () -> setEditorSize(18));
        sidebarAct = new Act("Show Chapter List", key(KeyEvent.VK_BACK_SLASH, ctrl), null, this::toggleSidebar);
        focusAct = new Act("Focus Mode", key(KeyEvent.VK_F11, 0), null, this::toggleFocusMode);
        themeCycleAct = new Act("Next Theme", null, null, this::cycleTheme);
        goalsAct = new Act("Writing Goals…", null, null, this::showGoals);
        fontAct = new Act("Writing Font…", null, null, () -> {
            String chosen = new FontPicker(this, editorFont, editorSize).choose();
            if (chosen != null) setEditorFont(chosen);
        });

        // Escape closes the find bar first if it is open. Only when the find bar is closed does
        // Escape leave focus mode.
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
        buyAct = new Act("Buy JustWrite…", null, () -> !licences.unlocked(),
                () -> showLicence(LicenceDialog.Reason.NONE));

        // Hung on the window, so they work whichever part of it has focus.
        JRootPane root = getRootPane();
        // Every action with an accelerator is bound at window level. This must run after all the
        // Acts above are created, because any Act made later would get no key binding.
        for (Act a : actions) {
            KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
            if (ks == null) continue;
            bindKey(root, ks, a);
            // The editing panes bind their own keystrokes, so they have first
            // chance at a key and would swallow ours before it reached the
            // window. Ours wins instead.
            editor.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "none");
        }

        // Extra keystrokes for existing actions.
        int[][] extraKeys = {
                {KeyEvent.VK_Z, ctrl | shift}, {KeyEvent.VK_ADD, ctrl},
                {KeyEvent.VK_PLUS, ctrl}, {KeyEvent.VK_EQUALS, ctrl | shift},
                {KeyEvent.VK_SUBTRACT, ctrl}, {KeyEvent.VK_NUMPAD0, ctrl}};
        // This array runs parallel to extraKeys and must keep the same length and order. It covers
        // Ctrl+Shift+Z for redo; keypad plus, plain plus and Shift+= for zoom in; keypad minus for
        // zoom out; and keypad 0 for reset.
        Act[] extraActs = {redoAct, zoomInAct, zoomInAct, zoomInAct, zoomOutAct, zoomResetAct};
        for (int i = 0; i < extraKeys.length; i++) {
            KeyStroke ks = key(extraKeys[i][0], extraKeys[i][1]);
            bindKey(root, ks, extraActs[i]);
            editor.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "none");
        }
    }

    private static void bindKey(JComponent pane, KeyStroke stroke, Action action) {
        // The id is built from the keystroke text, so each stroke has one entry. Binding the same
        // stroke twice replaces the earlier action.
        String id = "jw:" + stroke;
        pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, id);
        pane.getActionMap().put(id, action);
    }

    /**
     * Call this after any change to book, session or the chapter list, or to licence state.
     * Otherwise buttons and menu items keep a stale enabled state.
     */
    private void refreshActions() {
        for (Act a : actions) a.refresh();
    }

}

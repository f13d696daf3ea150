package justwrite;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;

import justwrite.arc.ArcIdentifier;
import justwrite.arc.ArcRegister;
import justwrite.licensing.LicenceManager;
import justwrite.spell.Language;
import justwrite.spell.SpellChecker;
import justwrite.ui.BusyOverlay;
import justwrite.ui.ChapterList;
import justwrite.ui.Dialogs;
import justwrite.ui.Logo;
import justwrite.ui.PaperPanel;
import justwrite.ui.PictureSupport;
import justwrite.ui.SpellingController;
import justwrite.ui.StatusChip;
import justwrite.ui.Theme;
import justwrite.ui.UIFonts;
import justwrite.ui.UndoHistory;

/** The editing workspace: one book, a sidebar of chapters, and a clean writing area. */
public final class BookEditor extends JFrame {

  private final Library library;
  private final Prefs prefs;

  /** The open state of one chapter: its document, undo history and where the view was. */
  private static final class ChapterSession {
    final DefaultStyledDocument doc;
    final UndoHistory undo = new UndoHistory();
    int caret;
    int top;
    boolean dirty;
    int trackedWords = -1;
    boolean baselineKept;
    long lastAutoVersion;
    String sha;

    ChapterSession(DefaultStyledDocument doc) {
      this.doc = doc;
    }
  }

  private Book book;
  private String currentChapter;
  private ChapterSession session;
  private boolean busy;

  private final JTextPane editor = new JTextPane();
  private final StatusChip statusChip = new StatusChip(this::showLabelMenu);
  private final PaperPanel paper;
  private final JScrollPane paperScroll;
  private final ChapterList chapterList = new ChapterList(chapterModel);
  private final BusyOverlay busyOverlay = new BusyOverlay();

  private final SpellChecker spell;
  private final SpellingController spelling;
  private final JButton languageButton = new JButton();
  private Language offerLanguage;

  private final Pictures pictures = new Pictures();

  private final LicenceManager licences;

  private Act newBookAct,
      newChapterAct,
      exportAct,
      undoAct,
      redoAct,
      findAct,
      replaceAct,
      boldAct,
      italicAct,
      underlineAct;
  private final Act[] alignActs = new Act[4];
  private Act renameChapterAct,
      moveUpAct,
      moveDownAct,
      prevChapterAct,
      nextChapterAct,
      zoomInAct,
      zoomOutAct,
      sidebarAct,
      focusAct,
      findInBookAct,
      detailsAct,
      insertPictureAct,
      licenceAct,
      saveVersionAct;

  /**
   * Only books that already have an ARC register contribute a source. Each source is keyed by the
   * register's existing key and labelled with the book's title.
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

  private void showInFolder(File file) throws IOException {
    if (Dialogs.isWindows()) {
      // Explorer's "/select," argument opens the folder with the file highlighted. Elsewhere, the
      // parent folder is opened when the desktop cannot select files.
      new ProcessBuilder("explorer.exe", "/select,", file.getAbsolutePath()).start();
    } else if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
      Desktop.getDesktop().browseFileDirectory(file);
    } else {
      Desktop.getDesktop().open(file.getParentFile());
    }
  }

  private void setBusy(boolean busy, String message) {
    this.busy = busy;
    if (busy) {
      busyOverlay.start(message);
    } else {
      busyOverlay.stop();
      if (session != null) editor.requestFocusInWindow();
    }
    // The menu bar is disabled for as long as a busy task runs. Focus returns to the editor
    // afterwards only if a chapter is open.
    getJMenuBar().setEnabled(!busy);
  }

  private void showShortcuts() {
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
    // Each row places its description in column zero and its shortcuts in column one. Entries
    // after the first are Actions and are joined with three spaces.
    for (int i = 0; i < rows.length; i++) {
      gc.gridy = i;
      gc.gridx = 0;
      panel.add(new JLabel((String) rows[i][0]), gc);
      StringBuilder keys = new StringBuilder();
      for (int j = 1; j < rows[i].length; j++) {
        if (keys.length() > 0) keys.append("   ");
        keys.append(keyText((Action) rows[i][j]));
      }
      gc.gridx = 1;
      JLabel keyLabel = new JLabel(keys.toString());
      keyLabel.setForeground(Theme.current().muted());
      panel.add(keyLabel, gc);
    }
    JOptionPane.showMessageDialog(this, panel, "Keyboard shortcuts", JOptionPane.PLAIN_MESSAGE);
  }

  private void showAbout() {
    JPanel panel = new JPanel(new BorderLayout(0, 12));
    JComponent mark =
        new JComponent() {
          @Override
          protected void paintComponent(Graphics g) {
            Graphics2D graphics = (Graphics2D) g.create();
            double size = 72;
            // The mark is centred horizontally at the top. The wordmark baseline at 118 sits below
            // the 72-pixel mark, inside the 132-pixel preferred height.
            Logo.paintMark(graphics, (getWidth() - size) / 2.0, 0, size);
            float wordmarkSize = 30f;
            float wordmarkWidth = Logo.wordmarkWidth(graphics, wordmarkSize);
            Theme theme = Theme.current();
            // In a dark theme the wordmark uses the theme's text colour so it stays readable.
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

  private void browse(String url) {
    try {
      Desktop.getDesktop().browse(URI.create(url));
    } catch (IOException | RuntimeException ex) {
      Dialogs.info(this, "JustWrite", "Visit " + url);
    }
  }

  /** A Label menu with one choice per chapter status; when dynamic it refills each time it opens. */
  private JMenu labelMenu(boolean dynamic) {
    JMenu menu = new JMenu("Label");
    // The refill clears the menu first, so repeated openings never stack duplicate choices. With
    // no book or chapter, NONE is shown as selected.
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
            item.addActionListener(event -> setChapterStatus(status));
            group.add(item);
            menu.add(item);
          }
          // Without an open chapter the choices are listed but disabled.
          menu.setEnabled(session != null);
        };
    populate.run();
    // Menu-bar copies refill on every open because the current chapter changes. One-off popups are
    // built fresh each time, so they need no listener.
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
    if (session == null) return;
    JPopupMenu popup = new JPopupMenu();
    // Menu items are moved from a freshly built, non-dynamic Label menu into the popup. Each popup
    // therefore reflects the current chapter's status when it opens.
    for (Component part : labelMenu(false).getMenuComponents()) popup.add(part);
    popup.show(chip, 0, chip.getHeight() + 2);
  }

  private void setChapterStatus(ChapterStatus status) {
    // Labels are saved into the book, so they are refused while writing is not allowed. The chip
    // and list are updated only after the save succeeds.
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
    // The viewport's top is measured relative to the editor, which sits inside the paper with its
    // own vertical offset. Anything at or above the editor's top maps to character zero.
    int visible = paperScroll.getViewport().getViewRect().y - editor.getY();
    if (visible <= 0) return 0;
    // viewToModel2D can return -1 when no position is found, so the result is floored at zero.
    return Math.max(0, editor.viewToModel2D(new Point(1, visible)));
  }

  private void rememberView() {
    if (book == null || session == null || currentChapter == null) return;
    session.caret = editor.getCaretPosition();
    session.top = topOffset();
    book.rememberViewState(currentChapter, session.caret, session.top);
  }

  private void saveViewState() {
    rememberView();
    if (book != null) {
      try {
        // A failed save is ignored, since losing the remembered viewport only costs convenience.
        book.saveProperties();
      } catch (IOException ignored) {
        // Viewport memory is a convenience
      }
    }
  }

  private void restoreView(ChapterSession target) {
    int top = target.top;
    // The caret is read now, before the deferred step, so the position used is the one set when
    // the chapter was loaded.
    int caret = editor.getCaretPosition();
    // Wait until the layout knows how deep the paper now is, or scrolling
    // has nowhere to go.
    SwingUtilities.invokeLater(
        () -> {
          // By the time this runs the user may have switched chapters, so a stale restore would
          // scroll the wrong text.
          if (session != target) return;
          paper.revalidate();
          paperScroll.validate();
          JViewport viewport = paperScroll.getViewport();
          try {
            int y = 0;
            if (top > 0) {
              // The remembered offset is capped at the document length because the text may be
              // shorter than it was when the offset was saved. A saved top wins over the caret.
              Rectangle2D r = editor.modelToView2D(Math.min(top, target.doc.getLength()));
              y = r == null ? 0 : editor.getY() + (int) r.getY();
            } else if (caret > 0) {
              Rectangle2D r = editor.modelToView2D(caret);
              // A caret below the visible area is brought a third of the way down.
              if (r != null && editor.getY() + r.getMaxY() > viewport.getHeight() - 40) {
                y = editor.getY() + (int) r.getY() - viewport.getHeight() / 3;
              }
            }
            // Clamps between zero and the deepest scroll the paper allows. A 2000-pixel paper in a
            // 600-pixel viewport can scroll to 1400 at most, so a stale offset past the end cannot
            // leave blank space.
            int maximum = Math.max(0, paper.getHeight() - viewport.getHeight());
            viewport.setViewPosition(new Point(0, Math.max(0, Math.min(y, maximum))));
          } catch (BadLocationException ex) {
            viewport.setViewPosition(new Point(0, 0));
          }
        });
  }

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
      // Selects the single character that holds the picture, so picture actions act on that
      // offset.
      editor.select(picture.offset(), picture.offset() + 1);
      pictures.showPictureMenu(picture.offset(), editor, mouse.getX(), mouse.getY());
      return;
    }

    // Right-clicking outside the selection moves the caret there; right-clicking
    // inside the selection keeps that selection intact.
    int position = editor.viewToModel2D(mouse.getPoint());
    // -1 means no model position was found, and the caret stays where it is. A click exactly at
    // either end of the selection counts as inside it.
    if (position >= 0
        && (position < editor.getSelectionStart() || position > editor.getSelectionEnd())) {
      editor.setCaretPosition(position);
    }

    JPopupMenu menu = new JPopupMenu();
    // Spelling suggestions come first, before Cut, Copy and Paste.
    int[] misspelt =
        prefs.getBoolean("spellcheck", true) ? spelling.misspelledAt(position) : null;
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
          // The original word is passed along so replaceWord can confirm it is still there before
          // swapping it.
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
    menu.removeAll();
    boolean on = prefs.getBoolean("spellcheck", true);
    JCheckBoxMenuItem toggle = new JCheckBoxMenuItem("Check Spelling as You Type", on);
    toggle.addActionListener(
        event -> {
          prefs.putBoolean("spellcheck", toggle.isSelected());
          // Turning checking off clears the existing marks; turning it on rechecks the text.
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
    // An empty code means automatic detection. Without a book this stays empty, so "Detect
    // Automatically" shows as selected.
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
    if (book == null) return;
    String edited =
        editWordList(
            "Ignored words in “" + book.title() + "”",
            "Words you chose to ignore in this book, one per line. "
                + "Remove a word to check its spelling again.",
            new ArrayList<>(book.spellingWords()));
    if (edited == null) return;
    // Words are lowercased, deduplicated and sorted before saving. Blank pieces from leading
    // whitespace or an empty text are dropped, so clearing the box saves an empty list.
    Set<String> words = new TreeSet<>();
    for (String word : edited.split("\\s+")) {
      if (!word.isBlank()) words.add(word.toLowerCase(Locale.ROOT));
    }
    try {
      book.setProperty("spelling.words", String.join(" ", words));
    } catch (IOException ex) {
      Dialogs.error(this, "Couldn't save the word list", Dialogs.friendly(ex));
    }
    // Runs even after a failed save, so the marks follow the spell checker's current state.
    spelling.recheck();
  }

  /** A plain list editor: one word per line. */
  private String editWordList(String title, String explanation, List<String> words) {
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
    // Returns null on Cancel or when the dialog is closed; callers treat null as "no change".
    return JOptionPane.showConfirmDialog(
                this, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            == JOptionPane.OK_OPTION
        ? area.getText()
        : null;
  }

  private void setBookLanguage(String code) {
    if (book == null) return;
    try {
      book.setProperty("language", code);
    } catch (IOException ex) {
      Dialogs.error(this, "Couldn't save the language", Dialogs.friendly(ex));
    }
    // Choosing any language, including automatic detection, drops the pending dictionary offer.
    offerLanguage = null;
    spelling.recheck();
    updateLanguageButton();
  }

  /** Keeps the status-bar language button in step with the book's settings. */
  private void updateLanguageButton() {
    boolean on = prefs.getBoolean("spellcheck", true);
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

}

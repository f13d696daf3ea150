/*
 * Builds a temporary library holding one book of three one-sentence chapters, opens the writing
 * window on it with cleared settings, and then works the window through its chapter list, keys,
 * menus, find bar, chip and drop support, checking the text shown, the saved settings and the
 * files on disk. Every step that touches Swing goes through onScreen, which runs it on the event
 * thread and then waits for what it queued. The answering helper clicks through the modal dialogs
 * a step opens. The find helper walks the component tree, menu popups included, so buttons can be
 * reached by their text.
 */
package justwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import justwrite.ui.ChapterList;
import justwrite.ui.FindBar;
import justwrite.ui.StatusChip;
import justwrite.ui.Theme;
import justwrite.ui.ThemeManager;

/** The writing window, driven as a writer would: through its list, menus and buttons. */
public class BookEditorTest {

    /**
     * JUnit gives each test a new empty directory and removes it afterwards; the library used by
     * the window is rooted here.
     */
    @TempDir
    Path root;
    /**
     * Filled in by the setup before each test and shared with the test body; window is only
     * assigned and used on the event thread.
     */
    Library library;
    BookEditor window;
    Prefs prefs;

    @BeforeEach
    void openOnABookOfThreeChapters() throws Exception {
        // A new computer: fresh settings, with the licence agreement already accepted.
        Preferences.userRoot().node(System.getProperty("justwrite.prefs")).clear();
        // Read after the node is cleared, so no theme or books folder from an earlier run is
        // stored when the window starts.
        prefs = Prefs.get();
        prefs.putInt("agreement.version", 1);
        library = new Library(root.toFile());
        // Each chapter holds one sentence, "The text of chapter X.", so "chapter" and "text" occur
        // exactly once per chapter; the replace-all counts checked later follow from this.
        Book book = library.create("Three Chapters");
        for (String title : List.of("One", "Two", "Three")) {
            DefaultStyledDocument doc = new DefaultStyledDocument();
            doc.insertString(0, "The text of chapter " + title + ".", null);
            book.addChapter(title, RtfStore.toBytes(doc));
        }
        // Swing components are created and shown on the event dispatch thread. With the settings
        // cleared, prefs.get("theme", null) is null, no theme id equals null, and byId falls back
        // to LIGHT.
        onScreen(() -> {
            ThemeManager.install(Theme.byId(prefs.get("theme", null)));
            window = new BookEditor(library, prefs);
            window.setVisible(true);
            window.openInitialBook();
        });
    }

    @AfterEach
    void close() throws Exception {
        // Disposing on the event thread keeps one test's window from being found by
        // Window.getWindows in the next test.
        onScreen(() -> window.dispose());
    }

    /**
     * The checked exception is caught inside the lambda and kept in a one-slot array, because
     * invokeAndWait's Runnable cannot throw it. An assertion failure is an Error, not an
     * Exception, so it is not caught here; invokeAndWait wraps it in an InvocationTargetException
     * and the test still fails.
     */
    static void onScreen(ThrowingRunnable r) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // Let what the step queued run too.
        SwingUtilities.invokeAndWait(() -> { });
        // The rethrow comes after the second, empty invokeAndWait, so queued work has run even
        // when the step failed.
        if (failure[0] != null) throw failure[0];
    }

    /**
     * Runnable's run cannot throw checked exceptions, and test steps call methods that declare
     * them.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Runs {@code step} on screen, giving each dialog it opens to {@code answer}, as a writer would. */
    static void answering(Consumer<JDialog> answer, ThrowingRunnable step) throws Exception {
        // The step runs on the event thread and blocks while a modal dialog is open, but the modal
        // dialog keeps dispatching events, so this timer still fires every 100 ms and can answer
        // it. A dialog that stays open across ticks is answered again, and a later dialog opened
        // by the first answer is handled on a later tick.
        Timer timer = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing()) answer.accept(d);
            }
        });
        // The timer is stopped in finally, so a step that fails or opens no dialog does not leave
        // it polling into the next step.
        onScreen(() -> {
            timer.start();
            try {
                step.run();
            } finally {
                timer.stop();
            }
        });
    }

    /** Every component of {@code type} under {@code c}, menu items included. */
    public static <T> List<T> find(Component c, Class<T> type) {
        // Walks the tree depth first and adds a component before its children, so callers can
        // index the results by position, for example the search field before the replace field.
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        // A JMenu keeps its items in its popup rather than as child components, so
        // getMenuComponents is used to reach them.
        if (c instanceof JMenu menu) {
            for (Component item : menu.getMenuComponents()) found.addAll(find(item, type));
        } else if (c instanceof Container container) {
            for (Component child : container.getComponents()) found.addAll(find(child, type));
        }
        return found;
    }

    JTextPane editor() {
        // Several text panes may be present; the writing pane is the one carrying the jw.ownMenu
        // client property, and orElseThrow fails the test if there is none.
        return find(window, JTextPane.class).stream().filter(p -> p.getClientProperty("jw.ownMenu") != null)
                .findFirst().orElseThrow();
    }

    AbstractButton menuItem(Component in, String text) {
        // The match is on the exact text, so "Replace all" in the bar and "Replace All" in the
        // confirmation dialog are told apart, and "Find…" must use the ellipsis character.
        return find(in, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    @Test
    void switchingChaptersShowsEachChaptersText() throws Exception {
        ChapterList list = find(window, ChapterList.class).get(0);
        // Chapter One is expected first because openInitialBook was called on a library holding
        // only this book.
        onScreen(() -> assertEquals("The text of chapter One.", editor().getText()));
        onScreen(() -> list.setSelectedIndex(1));
        onScreen(() -> assertEquals("The text of chapter Two.", editor().getText()));
        // Going back to index 0 checks that chapter One's text is loaded again, not left from the
        // previous display.
        onScreen(() -> list.setSelectedIndex(0));
        onScreen(() -> assertEquals("The text of chapter One.", editor().getText()));
    }

    @Test
    void ctrlPageDownAndUpStepChaptersFromTheTextAndFromTheChapterList() throws Exception {
        ChapterList list = find(window, ChapterList.class).get(0);
        // The same keys are tried once with the text pane focused and once with the chapter list
        // focused. Each round first resets the selection to chapter One, so Page Down must give
        // Two and Page Up One again.
        for (JComponent focused : List.of(editor(), list)) {
            onScreen(() -> {
                list.setSelectedIndex(0);
                focused.requestFocusInWindow();
            });
            onScreen(() -> focused.dispatchEvent(new KeyEvent(focused, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_PAGE_DOWN,
                    KeyEvent.CHAR_UNDEFINED)));
            onScreen(() -> assertEquals("The text of chapter Two.", editor().getText()));
            onScreen(() -> focused.dispatchEvent(new KeyEvent(focused, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_PAGE_UP,
                    KeyEvent.CHAR_UNDEFINED)));
            onScreen(() -> assertEquals("The text of chapter One.", editor().getText()));
        }
    }

    @Test
    void replaceAllInTheChapterAndInTheBookChangesTheTextAndKeepsTheCountShown() throws Exception {
        onScreen(() -> menuItem(window.getJMenuBar(), "Replace…").doClick());
        FindBar bar = find(window, FindBar.class).get(0);
        // In tree order the first field is the search text and the second the replacement.
        List<JTextField> fields = find(bar, JTextField.class);
        onScreen(() -> {
            fields.get(0).setText("chapter");
            fields.get(1).setText("part");
        });
        // The sleep happens off the event thread, so the bar's timers can fire meanwhile.
        Thread.sleep(600);   // past the bar's re-search delay, after typing and after replacing
        onScreen(() -> menuItem(bar, "Replace all").doClick());
        Thread.sleep(600);
        onScreen(() -> {
            assertEquals("The text of part One.", editor().getText());
            // Only the open chapter is searched at this point, and it holds "chapter" once, so one
            // replacement is reported.
            assertTrue(find(bar, JLabel.class).stream().anyMatch(l -> "Replaced 1".equals(l.getText())));
        });

        // The whole book, the open chapter with the others, after the confirmation.
        onScreen(() -> {
            fields.get(0).setText("text");
            fields.get(1).setText("story");
            // Choosing "Whole book" makes the next Replace all ask for confirmation, answered here
            // by the dialog's "Replace All" button.
            menuItem(bar, "Whole book").doClick();
        });
        Thread.sleep(600);   // the book search runs in the background
        answering(d -> menuItem(d, "Replace All").doClick(), () -> menuItem(bar, "Replace all").doClick());
        Thread.sleep(600);
        // "text" occurs once in each of the three chapters, so the count is 3.
        onScreen(() -> assertTrue(find(bar, JLabel.class).stream().anyMatch(l -> "Replaced 3".equals(l.getText()))));
        // The open chapter now carries both changes: "chapter" became "part" earlier and "text"
        // became "story" now.
        onScreen(() -> assertEquals("The story of part One.", editor().getText()));
        onScreen(() -> find(window, ChapterList.class).get(0).setSelectedIndex(2));
        // Chapter Three was untouched by the first, chapter-only replace, so it keeps "chapter"
        // but has "story".
        onScreen(() -> assertEquals("The story of chapter Three.", editor().getText()));
    }

    @Test
    void aClosedFindBarNeitherSearchesNorMarksTheText() throws Exception {
        // Find is opened twice over; typing, then Escape before the bar's re-search delay is up.
        onScreen(() -> menuItem(window.getJMenuBar(), "Find…").doClick());
        onScreen(() -> menuItem(window.getJMenuBar(), "Find…").doClick());
        JTextField field = find(find(window, FindBar.class).get(0), JTextField.class).get(0);
        onScreen(() -> {
            field.setText("chapter");
            // Escape is sent in the same event-thread step as the typing, so the bar closes before
            // its re-search delay runs out.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        Thread.sleep(600);
        onScreen(() -> assertEquals(0, findMarks()));
        // Edits made after closing start no search either.
        onScreen(() -> editor().getDocument().insertString(0, "A chapter. ", null));
        Thread.sleep(600);
        onScreen(() -> assertEquals(0, findMarks()));
    }

    /** How many matches the find bar has marked in the text. */
    long findMarks() {
        // DefaultHighlighter.DefaultPainter is a DefaultHighlightPainter with a null colour, used
        // for the text selection, so the colour check leaves only coloured marks to be counted.
        return Arrays.stream(editor().getHighlighter().getHighlights())
                .filter(h -> h.getPainter() instanceof DefaultHighlighter.DefaultHighlightPainter p && p.getColor() != null)
                .count();
    }

    @Test
    void changingTheBooksFolderMovesTheBooksThereAndRemembersIt() throws Exception {
        // The target folder sits inside the test directory and does not exist yet.
        File elsewhere = root.resolve("elsewhere").toFile();
        // Two kinds of dialog are expected: one wrapping a file chooser, where the new folder is
        // picked and approved, and one without a chooser, where "Move My Books" is clicked.
        answering(d -> {
            List<JFileChooser> chooser = find(d, JFileChooser.class);
            if (chooser.isEmpty()) {
                menuItem(d, "Move My Books").doClick();
            } else {
                chooser.get(0).setSelectedFile(elsewhere);
                chooser.get(0).approveSelection();
            }
        }, () -> menuItem(window.getJMenuBar(), "Change Books Folder…").doClick());
        // Waits off the event thread, at most 100 times 100 ms, for the new folder to be stored in
        // the settings, since the move may finish after the step returns.
        for (int i = 0; i < 100 && prefs.get(Prefs.BOOKS_DIR, null) == null; i++) Thread.sleep(100);
        assertEquals(elsewhere.getAbsolutePath(), prefs.get(Prefs.BOOKS_DIR, null));
        // A fresh library on the old folder must list nothing, so the books were moved rather than
        // copied.
        assertEquals(List.of(), new Library(root.toFile()).listBooks());
        // openDefault is expected to use the stored folder, so the moved book and its three
        // chapter files must be found there in their original order.
        Library moved = Library.openDefault();
        assertEquals(List.of("Three Chapters"), moved.listBooks());
        assertEquals(List.of("One.rtf", "Two.rtf", "Three.rtf"), moved.open("Three Chapters").chapters());
    }

    @Test
    void themesSwitchFromTheMenuCycleAndAreRemembered() throws Exception {
        // Picking the Dark menu item must both install the theme and store its id under "theme".
        onScreen(() -> menuItem(window.getJMenuBar(), "Dark").doClick());
        assertSame(Theme.DARK, Theme.current());
        assertEquals("dark", prefs.get("theme", null));
        // While the dark theme is in use, the cycle button's tooltip offers a light theme, which
        // identifies it. The same button is then clicked on each round.
        AbstractButton next = find(window, AbstractButton.class).stream()
                .filter(b -> "Switch to a light theme".equals(b.getToolTipText())).findFirst().orElseThrow();
        // Starting from DARK, the clicks must give LIGHT, SEPIA and then DARK, so after the last
        // theme the cycle wraps to the first, and each step is stored.
        for (Theme expected : Theme.all()) {
            onScreen(next::doClick);
            assertSame(expected, Theme.current());
            assertEquals(expected.id(), prefs.get("theme", null));
        }
        assertSame(Theme.DARK, Theme.byId(prefs.get("theme", null)));
    }

    @Test
    void theLabelChipOpensTheLabelMenuAndShowsTheChosenLabel() throws Exception {
        StatusChip chip = find(window, StatusChip.class).get(0);
        // A synthetic single click at (4, 4) inside the chip.
        onScreen(() -> chip.dispatchEvent(new MouseEvent(chip, MouseEvent.MOUSE_CLICKED, 0, 0, 4, 4, 1, false)));
        List<JPopupMenu> popups = new ArrayList<>();
        onScreen(() -> {
            for (Window w : Window.getWindows()) popups.addAll(find(w, JPopupMenu.class));
        });
        // The popup is looked for across all windows, since it may be shown in its own heavyweight
        // window, and the first one showing is taken.
        JPopupMenu popup = popups.stream().filter(Component::isShowing).findFirst().orElseThrow();
        List<String> labels = new ArrayList<>();
        for (MenuElement e : popup.getSubElements()) labels.add(((AbstractButton) e.getComponent()).getText());
        assertEquals(List.of("No label", "In progress", "Draft", "Final"), labels);
        onScreen(() -> menuItem(popup, "Draft").doClick());
        // The library reopens the book from disk, so the label must have been saved at once,
        // without a Save.
        assertEquals(ChapterStatus.DRAFT, library.open("Three Chapters").chapterStatus("One.rtf"));
        // Chapter > Label in the menu bar opens and labels the chapter too.
        JMenu label = find(window.getJMenuBar(), JMenu.class).stream().filter(m -> "Label".equals(m.getText()))
                .findFirst().orElseThrow();
        onScreen(() -> {
            assertTrue(label.isEnabled(), "a disabled menu never opens");
            // Selecting the menu opens it, as a click would, before its item is clicked.
            label.setSelected(true);
            menuItem(label, "Final").doClick();
        });
        assertEquals(ChapterStatus.FINAL, library.open("Three Chapters").chapterStatus("One.rtf"));
        // The chip's popup is still the same object and is reused to set the label back to Draft.
        onScreen(() -> menuItem(popup, "Draft").doClick());
        // The chip now shows the label's coloured dot.
        onScreen(() -> {
            BufferedImage shot = new BufferedImage(chip.getWidth(), chip.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            chip.paint(shot.getGraphics());
            // The image has no alpha, and the low 24 bits are compared, so only the colour of the
            // pixel at x 4, halfway down, counts.
            assertEquals(ChapterStatus.DRAFT.color.getRGB() & 0xFFFFFF, shot.getRGB(4, chip.getHeight() / 2) & 0xFFFFFF);
        });
    }

    @Test
    void picturesDroppedIntoAChapterAreKeptInTheBookAndSaved() throws Exception {
        List<File> files = new ArrayList<>();
        for (String name : List.of("bridge.png", "church.jpg")) {
            File file = root.resolve(name).toFile();
            // The format name is taken after the first dot: "png" and "jpg".
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB),
                    name.substring(name.indexOf('.') + 1), file);
            files.add(file);
        }
        // Offers only the Java file list flavour, as files dragged from a file manager would.
        Transferable dropped = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.equals(DataFlavor.javaFileListFlavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return files;
            }
        };
        // importData is called directly with a TransferSupport built from a component and a
        // Transferable, so no real drag and drop takes place.
        onScreen(() -> assertTrue(editor().getTransferHandler()
                .importData(new TransferHandler.TransferSupport(editor(), dropped))));
        onScreen(() -> menuItem(window.getJMenuBar(), "Save").doClick());

        Book book = library.open("Three Chapters");
        DefaultStyledDocument saved = RtfStore.read(book.chapterFile("One.rtf"));
        List<ImageRef> pictures = new ArrayList<>();
        // Every character position is checked for image attributes; the count of 2 below relies on
        // each picture taking up a single character.
        for (int i = 0; i < saved.getLength(); i++) {
            ImageRef ref = ImageRef.of(saved.getCharacterElement(i).getAttributes());
            if (ref != null) pictures.add(ref);
        }
        // On failure the saved chapter's text is shown as the message.
        assertEquals(2, pictures.size(), saved.getText(0, saved.getLength()));
        for (ImageRef ref : pictures) {
            // Each picture must be referenced by a path under images/ and exist as a file kept
            // with the book.
            assertTrue(ref.path().startsWith("images/"), ref.path());
            assertTrue(book.chapterImageFile(ref.path()).isFile(), ref.path());
        }
    }

    @Test
    void aFirstStartWithNoBooksOpensTheSampleBook() throws Exception {
        // The "new" folder does not exist yet and holds no books.
        Library empty = new Library(root.resolve("new").toFile());
        // A one-slot array lets the lambdas below assign and read the window.
        BookEditor[] first = new BookEditor[1];
        onScreen(() -> {
            first[0] = new BookEditor(empty, prefs);
            first[0].setVisible(true);
            first[0].openInitialBook();
        });
        try {
            onScreen(() -> assertTrue(find(first[0], JTextPane.class).stream()
                    .anyMatch(p -> p.getText().startsWith("In the bosom of one of those spacious coves"))));
            // titleOf turns each folder name into its book title.
            assertEquals(List.of("The Legend of Sleepy Hollow"), empty.listBooks().stream().map(empty::titleOf).toList());
        } finally {
            onScreen(() -> first[0].dispose());
        }
    }
}

package justwrite.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import justwrite.Book;
import justwrite.BookEditorTest;
import justwrite.Library;
import justwrite.export.ExportOptions;

class ExportDialogTest {

    @TempDir
    Path root;

    @Test
    void everyCardCanBeChosenAndTheChoicesComeBack() throws Exception {
        Book book = new Library(root.toFile()).create("The Hollow");
        book.createChapter("One", 0);
        SwingUtilities.invokeAndWait(() -> {
            JFrame owner = new JFrame();
            ExportDialog dialog = new ExportDialog(owner, book, 10);
            // Format cards are the toggle buttons whose jw.style client property is "card"; their
            // count must equal the number of Format constants, and the get(ordinal) lookups below
            // depend on the cards being in ordinal order.
            List<JToggleButton> cards = BookEditorTest.find(dialog, JToggleButton.class).stream()
                    .filter(b -> "card".equals(b.getClientProperty("jw.style"))).toList();
            assertEquals(ExportOptions.Format.values().length, cards.size());
            // Each card is clicked in turn and must be selected right after its own click.
            for (JToggleButton card : cards) {
                card.doClick();
                assertTrue(card.isSelected());
            }
            // DOCX is clicked last, so it is the format the second dialog should come back with.
            cards.get(ExportOptions.Format.DOCX.ordinal()).doClick();
            // The page size box is the combo box whose first item is a PageSize, which tells it
            // apart from any other combo box in the dialog.
            @SuppressWarnings("unchecked")
            JComboBox<Object> pageSize = BookEditorTest.find(dialog, JComboBox.class).stream()
                    .filter(c -> c.getItemAt(0) instanceof ExportOptions.PageSize).findFirst().orElseThrow();
            pageSize.setSelectedItem(ExportOptions.PageSize.A4);
            // Pressing Export… comes before the second dialog is built, since the choices are only
            // expected to be kept once an export has been asked for.
            BookEditorTest.find(dialog, AbstractButton.class).stream().filter(b -> "Export…".equals(b.getText())).findFirst()
                    .orElseThrow().doClick();

            ExportDialog again = new ExportDialog(owner, book, 10);
            List<JToggleButton> cardsAgain = BookEditorTest.find(again, JToggleButton.class).stream()
                    .filter(b -> "card".equals(b.getClientProperty("jw.style"))).toList();
            assertTrue(cardsAgain.get(ExportOptions.Format.DOCX.ordinal()).isSelected());
            assertEquals(ExportOptions.PageSize.A4, BookEditorTest.find(again, JComboBox.class).stream()
                    .filter(c -> c.getItemAt(0) instanceof ExportOptions.PageSize).findFirst().orElseThrow()
                    .getSelectedItem());
            again.dispose();
            owner.dispose();
        });
    }

    @Test
    void theSuggestedCopyrightWithAnIsbnFollowsTheAuthorAndIsNotKeptAsCustomText() throws Exception {
        Book book = new Library(root.toFile()).create("The Hollow");
        book.createChapter("One", 0);
        book.setProperty("author", "Ann Lee");
        book.setProperty("isbn", "978-0-00-000000-2");
        SwingUtilities.invokeAndWait(() -> {
            JFrame owner = new JFrame();
            ExportDialog dialog = new ExportDialog(owner, book, 10);
            // The author field is found by its prefilled text, which the dialog takes from the
            // book's author property.
            BookEditorTest.find(dialog, JTextField.class).stream().filter(f -> "Ann Lee".equals(f.getText()))
                    .findFirst().orElseThrow().setText("Ann Marsh");
            assertEquals(ExportOptions.defaultCopyright("Ann Marsh", "The Hollow") + "\n\nISBN 978-0-00-000000-2",
                    BookEditorTest.find(dialog, JTextArea.class).get(0).getText());
            BookEditorTest.find(dialog, AbstractButton.class).stream().filter(b -> "Export…".equals(b.getText())).findFirst()
                    .orElseThrow().doClick();
            owner.dispose();
        });
        assertEquals("", book.property("copyright"));
    }
}

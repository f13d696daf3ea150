package justwrite.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import justwrite.Book;
import justwrite.Library;
import justwrite.export.ExportOptions;

class ExportDialogTest {

    @TempDir
    Path root;

    static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) found.addAll(find(child, type));
        }
        return found;
    }

    @Test
    void everyCardCanBeChosenAndTheChoicesComeBack() throws Exception {
        Book book = new Library(root.toFile()).create("The Hollow");
        book.createChapter("One", 0);
        SwingUtilities.invokeAndWait(() -> {
            JFrame owner = new JFrame();
            ExportDialog dialog = new ExportDialog(owner, book, 10);
            List<JToggleButton> cards = find(dialog, JToggleButton.class).stream()
                    .filter(b -> "card".equals(b.getClientProperty("jw.style"))).toList();
            assertEquals(ExportOptions.Format.values().length, cards.size());
            for (JToggleButton card : cards) {
                card.doClick();
                assertTrue(card.isSelected());
            }
            cards.get(ExportOptions.Format.DOCX.ordinal()).doClick();
            @SuppressWarnings("unchecked")
            JComboBox<Object> pageSize = find(dialog, JComboBox.class).stream()
                    .filter(c -> c.getItemAt(0) instanceof ExportOptions.PageSize).findFirst().orElseThrow();
            pageSize.setSelectedItem(ExportOptions.PageSize.A4);
            find(dialog, AbstractButton.class).stream().filter(b -> "Export…".equals(b.getText())).findFirst()
                    .orElseThrow().doClick();

            ExportDialog again = new ExportDialog(owner, book, 10);
            List<JToggleButton> cardsAgain = find(again, JToggleButton.class).stream()
                    .filter(b -> "card".equals(b.getClientProperty("jw.style"))).toList();
            assertTrue(cardsAgain.get(ExportOptions.Format.DOCX.ordinal()).isSelected());
            assertEquals(ExportOptions.PageSize.A4, find(again, JComboBox.class).stream()
                    .filter(c -> c.getItemAt(0) instanceof ExportOptions.PageSize).findFirst().orElseThrow()
                    .getSelectedItem());
            again.dispose();
            owner.dispose();
        });
    }
}

/*
 * Exercises creating, renaming, editing details of and trashing books through the library. It
 * checks that a rename moves the book's folder under a file-system-safe name while keeping the
 * full title, chapters and earlier details. It also checks that names which come out empty, or
 * which clash with another book's name in any letter case, are refused.
 */
package justwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Book menu's jobs: create, rename, details and delete, as the window calls them. */
class LibraryTest {

    @TempDir
    Path root;

    @Test
    void aRenamedBookKeepsItsChaptersAndDetailsAndADeletedOneLandsInTheTrash() throws Exception {
        Library library = new Library(root.toFile());
        Book book = library.create("Draft");
        String chapter = book.createChapter("The Schoolmaster", 0);
        book.setProperties(Map.of("author", "Washington Irving", "target.min", "20000"));

        // Book ▸ Book Details…: a rename first, then the details on the renamed book.
        Book renamed = library.rename(book, "Sleepy Hollow: A Legend");
        // The author is overwritten with an empty value, while target.min, which was not passed
        // here, must keep its earlier value.
        renamed.setProperties(Map.of("subtitle", "A Tale of the Hudson", "author", ""));
        assertFalse(new File(library.booksDir(), "Draft").exists());
        assertEquals(List.of("Sleepy Hollow A Legend"), library.listBooks());
        Book reopened = library.open("Sleepy Hollow A Legend");
        assertEquals("Sleepy Hollow: A Legend", reopened.title());
        assertEquals(List.of(chapter), reopened.chapters());
        assertTrue(reopened.chapterFile(chapter).isFile());
        assertEquals("A Tale of the Hudson", reopened.subtitle());
        assertEquals("", reopened.author());
        assertEquals(20000, reopened.targetMin());

        library.trash(reopened);
        assertEquals(List.of(), library.listBooks());
        // The whole book folder, chapters included, goes under Trash in the library root.
        assertTrue(new File(root.toFile(), "Trash/Sleepy Hollow A Legend/" + chapter).isFile());
    }

    @Test
    void aNameIsRefusedWhenEmptyOrTakenInAnyCaseButACaseOnlyRenameGoesThrough() throws Exception {
        Library library = new Library(root.toFile());
        Book novel = library.create("Novel");
        library.create("Notes");
        // "???" has no characters usable in a file name, so the name comes out empty and is
        // refused.
        assertThrows(UserException.class, () -> library.create("???"));
        assertThrows(UserException.class, () -> library.create("novel"));
        assertThrows(UserException.class, () -> library.rename(novel, "NOTES"));
        assertTrue(novel.dir().isDirectory());
        // Changing only the letter case of a book's own name is allowed.
        assertEquals("NOVEL", library.rename(novel, "NOVEL").folderName());
        assertEquals(List.of("Notes", "NOVEL"), library.listBooks());
    }
}

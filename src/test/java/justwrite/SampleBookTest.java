/*
 * Checks that the bundled sample installs into a library's book folder as an ordinary book, and
 * that the prompt bank offers genres with ideas filed under them. The first test installs twice
 * into the same folder and expects two distinct ids, each opening with the same title, author and
 * chapter text read back through RtfStore. The second draws ideas from Prompts and checks that a
 * repeat draw avoids the idea passed in.
 */
package justwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleBookTest {

    @TempDir
    Path root;

    @Test
    void theSampleIsAnOrdinaryBookAndInstallsTwiceAsTwoBooks() throws Exception {
        Library library = new Library(root.toFile());
        // install returns the new book's id, so a second call on the same folder must give a fresh
        // id and leave the first book in place.
        String first = SampleBook.install(library.booksDir());
        String second = SampleBook.install(library.booksDir());
        assertNotEquals(first, second);
        for (String id : new String[] {first, second}) {
            assertEquals("The Legend of Sleepy Hollow", library.titleOf(id));
            assertTrue(library.isSample(id));
            Book book = library.open(id);
            assertEquals("Washington Irving", book.author());
            assertTrue(book.chapterCount() >= 2);
            String firstChapter = book.chapters().get(0);
            assertTrue(RtfStore.countWords(book.chapterFile(firstChapter)) > 100);
            // getText(0, 40) needs the first chapter to hold at least 40 characters, which the
            // word count above of more than 100 already ensures.
            assertTrue(RtfStore.read(book.chapterFile(firstChapter)).getText(0, 40).startsWith("In the bosom"));
        }
    }

    @Test
    void thePromptBankHasGenresAndIdeas() {
        Prompts prompts = Prompts.get();
        assertTrue(prompts.genres().size() >= 5, prompts.genres().toString());
        assertFalse(prompts.genres().contains("Other"), "every prompt stands under a genre");
        String idea = prompts.random("Mystery", null);
        assertEquals("Mystery", prompts.genreOf(idea));
        // The second argument names an idea to avoid, so a draw that passes the first idea must
        // return a different one.
        assertNotEquals(idea, prompts.random("Mystery", idea));
    }
}

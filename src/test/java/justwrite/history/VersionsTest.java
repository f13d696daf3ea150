/*
 * Checks that Versions keeps chapter and whole-book snapshots in the book folder, so that a new
 * Versions on the same folder lists them in the order saved, finds the latest chapter snapshot by
 * file name, and returns its saved RTF bytes. The snapshot name mixes curly and straight quotes, a
 * dash, an accented letter and a line separator, all of which must come back unchanged.
 */
package justwrite.history;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionsTest {

    @TempDir
    Path book;

    @Test
    void chapterAndBookVersionsAreThereAfterARestart() throws Exception {
        byte[] rtf = "{\\rtf1 Tarry Town\\par}".getBytes(StandardCharsets.US_ASCII);
        String name = "Before “Ichabod” — café \"draft\"\u2028two";
        Versions versions = new Versions(book.toFile());
        Versions.Snapshot chapter = versions.saveChapter("One.rtf", "One", rtf, 2, Versions.Kind.MANUAL, name);
        versions.saveBook(List.of(new Versions.ChapterContent("One.rtf", "One", rtf, 2)), "Whole book");

        // A second instance on the same folder stands for a restart, so nothing can carry over in
        // memory.
        Versions reopened = new Versions(book.toFile());
        List<Versions.Snapshot> all = reopened.all();
        assertEquals(List.of(name, "Whole book"), all.stream().map(Versions.Snapshot::name).toList());
        // Only the snapshot from saveBook counts as a book version; the chapter snapshot is listed
        // in all but not here.
        assertEquals(1, reopened.bookVersions().size());
        assertEquals(chapter.chapters().get(0).sha(), reopened.latest("One.rtf").sha());
        // read takes a snapshot's sha and must return exactly the bytes that were saved.
        assertArrayEquals(rtf, reopened.read(reopened.latest("One.rtf").sha()));
    }
}

package justwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Files2Test {

    @TempDir
    Path root;

    @Test
    void naturalOrderComparesDigitRunsAsNumbersAndIsTotal() {
        List<String> names = new ArrayList<>(List.of("Chapter 10.rtf", "chapter 2.rtf", "Chapter 1.rtf",
                "Chapter 02.rtf", "Book 2", "Book 10"));
        names.sort(Files2.NATURAL_ORDER);
        assertEquals(List.of("Book 2", "Book 10", "Chapter 1.rtf", "Chapter 02.rtf", "chapter 2.rtf", "Chapter 10.rtf"),
                names);
        assertNotEquals(0, Files2.NATURAL_ORDER.compare("notes", "Notes"));
        assertTrue(Files2.NATURAL_ORDER.compare("Chapter 99999999999999999999", "Chapter 100000000000000000000") < 0);
    }

    @Test
    void safeFileNameStripsWhatNoFileSystemTakesAndKeepsTheRest() {
        assertEquals("My Novel", Files2.safeFileName("My Novel"));
        assertEquals("Part 1 Dawn", Files2.safeFileName("Part 1: \"Dawn\"?"));
        assertEquals("Café d'été", Files2.safeFileName("  Café   d'été. "));
        assertEquals("hidden", Files2.safeFileName("..hidden.."));
        assertEquals("", Files2.safeFileName("???"));
        assertEquals("ab", Files2.safeFileName("a\u0007b"));
    }

    @Test
    void extensionsAreLowerCaseAndOnlyTheLastOneCounts() {
        assertEquals("jpg", Files2.extension("Photo.JPG"));
        assertEquals("", Files2.extension(".hidden"));
        assertEquals("", Files2.extension("README"));
        assertEquals("a.b", Files2.stripExtension("a.b.rtf"));
        assertEquals(".hidden", Files2.stripExtension(".hidden"));
    }

    @Test
    void decodeTextDropsTheMarkAndFallsBackToWindows1252() {
        assertEquals("café", Files2.decodeText(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'c', 'a', 'f',
                (byte) 0xC3, (byte) 0xA9}));
        assertEquals("café “quoted”", Files2.decodeText("café “quoted”".getBytes(Charset.forName("windows-1252"))));
        assertEquals("hi", Files2.decodeText(new byte[] {(byte) 0xFF, (byte) 0xFE, 'h', 0, 'i', 0}));
        assertEquals("", Files2.decodeText(new byte[0]));
    }

    @Test
    void writeAtomicallyReplacesTheFileAndLeavesNothingBehind() throws Exception {
        File target = root.resolve("notes.txt").toFile();
        Files2.writeAtomically(target, "first");
        Files2.writeAtomically(target, "ünïcode");
        assertEquals("ünïcode", Files.readString(target.toPath(), StandardCharsets.UTF_8));
        assertEquals(List.of("notes.txt"), List.of(root.toFile().list()));
    }

    @Test
    void aDeletedChapterLandsInTheTrashUnderAFreeName() throws Exception {
        Library library = new Library(root.toFile());
        for (String title : List.of("One", "Two")) {
            Book book = library.create(title);
            String file = book.createChapter("Part 1: \"Dawn\"?", 0);
            assertEquals("Part 1 Dawn.rtf", file);
            String where = book.deleteChapter(file);
            assertTrue(where.contains("Trash"), where);
            assertTrue(book.chapters().isEmpty());
        }
        File trash = new File(root.toFile(), "Trash");
        assertTrue(new File(trash, "Part 1 Dawn.rtf").isFile());
        assertTrue(new File(trash, "Part 1 Dawn (2).rtf").isFile());
    }

    @Test
    void chaptersDroppedIntoABookJoinInNaturalOrder() throws Exception {
        Library library = new Library(root.toFile());
        File dir = library.create("Loose").dir();
        for (String name : List.of("Chapter 10.rtf", "Chapter 2.rtf", "Chapter 1.rtf")) {
            RtfStore.writeEmpty(new File(dir, name));
        }
        assertEquals(List.of("Chapter 1.rtf", "Chapter 2.rtf", "Chapter 10.rtf"), library.open("Loose").chapters());
    }
}

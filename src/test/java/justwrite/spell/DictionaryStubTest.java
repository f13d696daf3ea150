/*
 * Exercises dictionary downloads against a local stub server started from a script and reached
 * through the justwrite.dictionaryUrl system property. One test installs German and then checks a
 * sentence with it; the other points at a path the stub does not answer and expects the download
 * to fail and leave the language uninstalled.
 */
package justwrite.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import justwrite.Stub;

class DictionaryStubTest {

    @TempDir
    Path home;

    @AfterEach
    void unset() {
        // The property is set to loopback port 1 rather than cleared, so a later test reaches no
        // stub that this test has already closed.
        System.setProperty("justwrite.dictionaryUrl", "http://127.0.0.1:1/");
    }

    @Test
    void germanDownloadsAndThenMarksGermanMisspellings() throws Exception {
        try (Stub cdn = new Stub(List.of("base"), "dictionary-cdn.js")) {
            System.setProperty("justwrite.dictionaryUrl", cdn.get("base"));
            SpellChecker spelling = new SpellChecker(home.toFile());
            Language german = Language.byCode("de");
            // Progress messages are ignored; the download has to finish before isInstalled and
            // check are called.
            spelling.download(german, message -> { });
            assertTrue(spelling.isInstalled(german));
            String text = "Das Haus ist schön, aber der Gartenn ist klein.";
            List<int[]> wrong = spelling.check(text, "de", null).get().misspelled();
            // Only the doubled-n word is flagged; "schön" with its umlaut passes, which shows the
            // downloaded German dictionary is the one in use.
            assertEquals(List.of("Gartenn"), wrong.stream().map(r -> text.substring(r[0], r[1])).toList());
        }
    }

    @Test
    void aDownloadTheServerCannotAnswerInstallsNothing() throws Exception {
        try (Stub cdn = new Stub(List.of("base"), "dictionary-cdn.js")) {
            System.setProperty("justwrite.dictionaryUrl", cdn.get("base") + "missing/");
            SpellChecker spelling = new SpellChecker(home.toFile());
            // The download for "cy" must throw, and the check after it shows the failure left
            // nothing installed.
            assertThrows(IOException.class, () -> spelling.download(Language.byCode("cy"), message -> { }));
            assertFalse(spelling.isInstalled(Language.byCode("cy")));
        }
    }
}

/*
 * Checks that resources shipped with the program work without any download: each English
 * dictionary accepts its own spelling and flags the other one's, and every style of a bundled font
 * loads under its family name. The spell checker is given a fresh temporary home directory, so
 * nothing installed earlier can take part.
 */
package justwrite.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import justwrite.BundledFonts;

class BundledResourcesTest {

    @TempDir
    Path home;

    /**
     * Waits on the future that check returns, then turns each [start, end) range into the word it
     * covers, so assertions compare words in text order.
     */
    List<String> misspelled(SpellChecker spelling, String text, String language) throws Exception {
        return spelling.check(text, language, null).get().misspelled().stream()
                .map(r -> text.substring(r[0], r[1])).toList();
    }

    @Test
    void bothEnglishDictionariesShipAndMarkTheirOwnSpellings() throws Exception {
        SpellChecker spelling = new SpellChecker(home.toFile());
        String text = "The colour of the color was recieved.";
        // The same sentence is checked under both codes: "colour" passes in en-GB and "color" in
        // en-US, while "recieved" is flagged by both.
        assertEquals(List.of("color", "recieved"), misspelled(spelling, text, "en-GB"));
        assertEquals(List.of("colour", "recieved"), misspelled(spelling, text, "en-US"));
        assertTrue(spelling.suggest("recieved", Language.byCode("en-GB")).contains("received"));
    }

    @Test
    void aBundledFontLoadsUnderItsOwnName() throws Exception {
        BundledFonts.Family lora = BundledFonts.find("lora");
        for (String style : BundledFonts.STYLES) {
            try (var in = lora.open(style)) {
                Font font = Font.createFont(Font.TRUETYPE_FONT, in);
                assertEquals("Lora", font.getFamily());
            }
        }
    }
}

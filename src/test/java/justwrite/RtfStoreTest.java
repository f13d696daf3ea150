package justwrite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RtfStoreTest {

    @TempDir
    Path dir;

    /** A chapter with bold, italic, a colour, a centred line and a picture. */
    static DefaultStyledDocument formatted() throws Exception {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        SimpleAttributeSet italicRed = new SimpleAttributeSet();
        StyleConstants.setItalic(italicRed, true);
        StyleConstants.setForeground(italicRed, new Color(0xC0392B));
        SimpleAttributeSet picture = new SimpleAttributeSet();
        picture.addAttribute(ImageRef.ATTRIBUTE, new ImageRef("images/Wood {1} é.png", 50));
        doc.insertString(0, "A centred title\nSome ", null);
        doc.insertString(doc.getLength(), "bold", bold);
        doc.insertString(doc.getLength(), " and ", null);
        doc.insertString(doc.getLength(), "red café", italicRed);
        doc.insertString(doc.getLength(), " text.\n", null);
        doc.insertString(doc.getLength(), ImageRef.TEXT, picture);
        doc.insertString(doc.getLength(), "\nThe end\t\\{}", null);
        SimpleAttributeSet centre = new SimpleAttributeSet();
        StyleConstants.setAlignment(centre, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, 1, centre, false);
        // View settings in the default style are not part of the chapter.
        StyleConstants.setFontFamily(doc.getStyle("default"), "Lora");
        StyleConstants.setForeground(doc.getStyle("default"), Color.DARK_GRAY);
        return doc;
    }

    @Test
    void aChapterReadsBackAsWrittenAndSavesToTheSameBytes() throws Exception {
        DefaultStyledDocument doc = formatted();
        byte[] first = RtfStore.toBytes(doc);
        File file = dir.resolve("Chapter.rtf").toFile();
        Files.write(file.toPath(), first);
        DefaultStyledDocument back = RtfStore.read(file);

        assertEquals(doc.getText(0, doc.getLength()), back.getText(0, back.getLength()));
        assertArrayEquals(first, RtfStore.toBytes(back));
        String rtf = new String(first, StandardCharsets.US_ASCII);
        assertFalse(rtf.contains("Lora"), rtf);
        assertTrue(rtf.chars().allMatch(c -> c < 128));

        AttributeSet boldRun = back.getCharacterElement(back.getText(0, back.getLength()).indexOf("bold")).getAttributes();
        assertTrue(StyleConstants.isBold(boldRun));
        AttributeSet red = back.getCharacterElement(back.getText(0, back.getLength()).indexOf("café")).getAttributes();
        assertTrue(StyleConstants.isItalic(red));
        assertEquals(new Color(0xC0392B), red.getAttribute(StyleConstants.Foreground));
        assertFalse(back.getCharacterElement(0).getAttributes().isDefined(StyleConstants.Foreground));
        assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(back.getParagraphElement(0).getAttributes()));
        int at = back.getText(0, back.getLength()).indexOf(ImageRef.TEXT);
        assertEquals(new ImageRef("images/Wood {1} é.png", 50), ImageRef.of(back.getCharacterElement(at).getAttributes()));
    }

    @Test
    void anEmptyChapterStaysEmpty() throws Exception {
        File file = dir.resolve("Empty.rtf").toFile();
        RtfStore.writeEmpty(file);
        DefaultStyledDocument back = RtfStore.read(file);
        assertEquals(0, back.getLength());
        assertArrayEquals(Files.readAllBytes(file.toPath()), RtfStore.toBytes(back));
        assertEquals(0, RtfStore.countWords(file));
    }

    @Test
    void wordsAreCountedBetweenSpacesDashesAndPictures() throws Exception {
        assertEquals(0, RtfStore.countWords(""));
        assertEquals(0, RtfStore.countWords(" \uFFFC — – \n"));
        assertEquals(6, RtfStore.countWords("Ichabod\u00A0Crane—tall, lank (2 feet)"));
        assertEquals(2, RtfStore.countWords("don't -- stop"));
        File file = dir.resolve("Chapter.rtf").toFile();
        Files.write(file.toPath(), RtfStore.toBytes(formatted()));
        assertEquals(RtfStore.countWords(RtfStore.read(file).getText(0, RtfStore.read(file).getLength())),
                RtfStore.countWords(file));
        assertEquals(0, RtfStore.countWords(dir.resolve("missing.rtf").toFile()));
    }

    @Test
    void rtfFromOtherWordProcessorsOpens() throws Exception {
        String foreign = "{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0\\froman Times New Roman;}}"
                + "{\\colortbl ;\\red0\\green0\\blue255;}{\\*\\generator Writer;}{\\info{\\title Secret}}"
                + "{\\header\\pard Page header\\par}\\viewkind4\\uc1\\pard\\qc\\f0\\fs24 Caf\\'e9 \\b bold\\b0\\par\n"
                + "\\pard\\ql\\cf1 blue\\cf0  \\u8220?quoted\\u8221?\\tab end\\line next{\\*\\bkmkstart x}\\par\n"
                + "{\\pict\\pngblip 89504e47}\\emdash\\par}";
        DefaultStyledDocument doc = RtfStore.read(foreign.getBytes(StandardCharsets.ISO_8859_1));
        String text = doc.getText(0, doc.getLength());
        assertEquals("Café bold\nblue “quoted”\tend\nnext\n—", text);
        assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(doc.getParagraphElement(0).getAttributes()));
        assertTrue(StyleConstants.isBold(doc.getCharacterElement(text.indexOf("bold")).getAttributes()));
        assertEquals(Color.BLUE, doc.getCharacterElement(text.indexOf("blue")).getAttributes()
                .getAttribute(StyleConstants.Foreground));
        assertNull(doc.getCharacterElement(text.indexOf("quoted")).getAttributes()
                .getAttribute(StyleConstants.Foreground));
    }

    @Test
    void pastedTextIsTidied() throws Exception {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        SimpleAttributeSet picture = new SimpleAttributeSet();
        picture.addAttribute(ImageRef.ATTRIBUTE, new ImageRef("images/a.png", 100));
        StyleConstants.setFontSize(picture, 40);
        doc.insertString(0, "a\r\u0001b\uFEFF\uFFFC\tc", null);
        doc.insertString(doc.getLength(), "x", RtfStore.cleanAttributes(picture));
        doc.insertString(doc.getLength(), ImageRef.TEXT, RtfStore.cleanAttributes(picture));
        RtfStore.normalize(doc, 0, doc.getLength());
        assertEquals("ab\tcx" + ImageRef.TEXT, doc.getText(0, doc.getLength()));
        assertNull(ImageRef.of(doc.getCharacterElement(4).getAttributes()));
        AttributeSet kept = doc.getCharacterElement(5).getAttributes();
        assertTrue(ImageRef.of(kept) != null && !kept.isDefined(StyleConstants.FontSize));
    }
}

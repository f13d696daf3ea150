package justwrite.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import justwrite.Book;
import justwrite.BundledFonts;
import justwrite.ImageRef;
import justwrite.Library;
import justwrite.RtfStore;
import justwrite.arc.ArcIdentifier;
import justwrite.arc.ArcMark;
import justwrite.arc.ArcRegister;
import justwrite.ui.ExportDialog;

class ExportTest {

    @TempDir
    Path root;
    /**
     * Set afresh by twoChapters before each test; every helper and test reads it.
     */
    Book book;

    /** A book of two chapters: formatted text in the first, a picture in the second. */
    @BeforeEach
    void twoChapters() throws Exception {
        Library library = new Library(root.toFile());
        book = library.create("The Hollow");
        book.setProperty("author", "Washington Irving");
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xFF0000);
        // addChapterImage stores the image under the base name "bridge" and returns the path that
        // ImageRef carries; the last test expects the file at images/bridge.jpg.
        String picture = book.addChapterImage(image, "bridge");

        DefaultStyledDocument first = new DefaultStyledDocument();
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        StyleConstants.setForeground(bold, new Color(0x3366CC));
        first.insertString(0, "A drowsy, dreamy influence ", null);
        first.insertString(first.getLength(), "hangs over", bold);
        first.insertString(first.getLength(), " the land and its people today.", null);
        // Enough spaces in one chapter for a reader copy's invisible mark.
        first.insertString(first.getLength(), "\n" + "They tell of a Hessian trooper who rides by night. ".repeat(8), null);
        // Chapters are added in this order, and the Word and EPUB tests expect them in the same
        // order.
        book.addChapter("Tarry Town", RtfStore.toBytes(first));

        DefaultStyledDocument second = new DefaultStyledDocument();
        second.insertString(0, "The schoolmaster was tall and lank, with narrow shoulders and long arms.\n", null);
        SimpleAttributeSet ref = new SimpleAttributeSet();
        // The 50 reappears in the EPUB as width:50% on the img element.
        ref.addAttribute(ImageRef.ATTRIBUTE, new ImageRef(picture, 50));
        second.insertString(second.getLength(), ImageRef.TEXT, ref);
        book.addChapter("Ichabod Crane", RtfStore.toBytes(second));
    }

    ExportOptions options(ExportOptions.Format format) {
        // Title and author come from these saved options, so they match the book; the fields set
        // below force the front matter that the format tests look for.
        ExportOptions o = ExportDialog.savedOptions(book, format);
        o.font = "Lora";
        o.includeTitlePage = o.includeContents = true;
        o.includeCopyright = true;
        // The notice is the default text plus a blank line and one more line, and the PDF test
        // expects both the default's wording and the added line.
        o.copyrightText = ExportOptions.defaultCopyright(o.author, o.title) + "\n\nISBN 978-0-00-000000-0";
        return o;
    }

    File export(ExportOptions o, String name) throws Exception {
        File target = root.resolve(name).toFile();
        // Title and author are taken from the options rather than read from the book.
        Manuscript m = Manuscript.fromBook(book, o.title, o.author, null);
        Exporters.export(m, o, target, null);
        return target;
    }

    @Test
    void pdfHoldsTheFrontMatterBothChaptersAndThePictureOnThePageSize() throws Exception {
        ExportOptions o = options(ExportOptions.Format.PDF);
        o.pageSize = ExportOptions.PageSize.A5;
        try (PDDocument pdf = Loader.loadPDF(export(o, "book.pdf"))) {
            String text = new PDFTextStripper().getText(pdf);
            for (String expected : List.of("The Hollow", "Washington Irving", "All rights reserved", "ISBN 978-0-00-000000-0",
                    "Tarry Town", "hangs over", "Ichabod Crane", "narrow shoulders")) {
                assertTrue(text.contains(expected), expected + " in " + text);
            }
            // A5 width and height are compared in PDF points, allowing half a point for rounding.
            assertEquals(ExportOptions.PageSize.A5.width, pdf.getPage(0).getMediaBox().getWidth(), 0.5);
            assertEquals(ExportOptions.PageSize.A5.height, pdf.getPage(0).getMediaBox().getHeight(), 0.5);
            int images = 0;
            Set<String> fonts = new TreeSet<>();
            for (PDPage page : pdf.getPages()) {
                // Image XObjects are counted on every page, and the assertion below expects
                // exactly one across the whole book.
                for (var name : page.getResources().getXObjectNames()) {
                    if (page.getResources().getXObject(name) instanceof PDImageXObject) images++;
                }
                for (var name : page.getResources().getFontNames()) {
                    var font = page.getResources().getFont(name);
                    // Subset fonts carry six capital letters and a plus sign before the face name,
                    // so "ABCDEF+Lora-Bold" becomes "Lora-Bold" before the family check.
                    if (font.isEmbedded()) fonts.add(font.getName().replaceFirst("^[A-Z]{6}\\+", ""));
                }
            }
            assertEquals(1, images);
            // The emptiness check is needed because allMatch is true on an empty set.
            assertTrue(fonts.stream().allMatch(f -> f.startsWith("Lora")) && !fonts.isEmpty(), fonts.toString());
        }
    }

    @Test
    void aPrintInteriorIsPaddedToTheServicesPageFloorOnItsTrim() throws Exception {
        ExportOptions o = options(ExportOptions.Format.PRINT);
        o.trim = ExportOptions.Trim.T5X8;
        // The same options object is reused for the KDP export below, with only the service
        // changed so the trim stays 5x8.
        o.service = ExportOptions.PodService.INGRAM;
        try (PDDocument pdf = Loader.loadPDF(export(o, "print.pdf"))) {
            // A book this short must be padded up to the service's floor of at least 18 pages, and
            // to an even count.
            assertTrue(pdf.getNumberOfPages() >= 18 && pdf.getNumberOfPages() % 2 == 0, "pages " + pdf.getNumberOfPages());
            assertEquals(ExportOptions.Trim.T5X8.width, pdf.getPage(0).getMediaBox().getWidth(), 0.5);
        }
        o.service = ExportOptions.PodService.KDP;
        try (PDDocument pdf = Loader.loadPDF(export(o, "kdp.pdf"))) {
            assertTrue(pdf.getNumberOfPages() >= 24, "pages " + pdf.getNumberOfPages());
        }
    }

    static Document xml(ZipFile zip, String entry) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because getElementsByTagNameNS matches only namespaced
        // nodes; a malformed or missing entry makes parsing throw and fails the test.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(entry)));
    }

    /**
     * Collects the text content of each node in document order.
     */
    static List<String> texts(NodeList nodes) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) out.add(nodes.item(i).getTextContent());
        return out;
    }

    @Test
    void wordFileHasHeadingsFormattingThePictureAndTheTitle() throws Exception {
        ExportOptions o = options(ExportOptions.Format.DOCX);
        o.font = "Lora";
        o.includeTitlePage = o.includeContents = true;
        try (ZipFile zip = new ZipFile(export(o, "book.docx"))) {
            String w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
            Document doc = xml(zip, "word/document.xml");
            List<String> headings = new ArrayList<>();
            NodeList paragraphs = doc.getElementsByTagNameNS(w, "p");
            for (int i = 0; i < paragraphs.getLength(); i++) {
                Element p = (Element) paragraphs.item(i);
                NodeList style = p.getElementsByTagNameNS(w, "pStyle");
                // Only the first pStyle inside each paragraph is read; a paragraph counts as a
                // chapter heading when its style id is Heading1.
                if (style.getLength() > 0 && ((Element) style.item(0)).getAttributeNS(w, "val").equals("Heading1")) {
                    headings.add(p.getTextContent());
                }
            }
            assertEquals(List.of("Tarry Town", "Ichabod Crane"), headings);
            // Text nodes are joined without separators because one sentence may be split over
            // several w:t elements, as around the bold run here.
            String all = String.join("", texts(doc.getElementsByTagNameNS(w, "t")));
            assertTrue(all.contains("A drowsy, dreamy influence hangs over the land"), all);
            Element bold = (Element) doc.getElementsByTagNameNS(w, "b").item(0);
            // w:b sits in the run's w:rPr, so two steps up reach the run, whose text must be the
            // bold words; this also requires that no w:b appears earlier in the document.
            assertEquals("hangs over", bold.getParentNode().getParentNode().getTextContent());
            // The colour is expected as six uppercase hex digits without '#', matching 0x3366CC
            // from the setup.
            assertEquals("3366CC", ((Element) doc.getElementsByTagNameNS(w, "color").item(0)).getAttributeNS(w, "val"));
            assertEquals(1, doc.getElementsByTagNameNS(w, "drawing").getLength());
            assertTrue(zip.getEntry("word/media/picture1.png") != null || zip.getEntry("word/media/picture1.jpeg") != null);
            // The first field instruction must be a TOC field; updateFields in settings.xml asks
            // Word to refresh fields when the file is opened.
            assertTrue(texts(doc.getElementsByTagNameNS(w, "instrText")).get(0).contains("TOC"));
            assertTrue(new String(zip.getInputStream(zip.getEntry("word/settings.xml")).readAllBytes(),
                    StandardCharsets.UTF_8).contains("updateFields"));
            assertEquals("The Hollow", texts(xml(zip, "docProps/core.xml")
                    .getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", "title")).get(0));
            // The bundled font's four styles are embedded, their first bytes hidden.
            Element font = (Element) xml(zip, "word/fontTable.xml").getElementsByTagNameNS(w, "embedBold").item(0);
            // The test takes font2.odttf to be the bold face that the embedBold entry above
            // describes.
            byte[] stored = zip.getInputStream(zip.getEntry("word/fonts/font2.odttf")).readAllBytes();
            byte[] real = BundledFonts.find("Lora").read(BundledFonts.BOLD);
            // The key's bytes run backwards from the GUID's last hex pair (ECMA-376 Part 1, 17.8.1).
            String hex = font.getAttributeNS(w, "fontKey").replaceAll("[{}-]", "");
            // With braces and dashes removed the GUID is 32 hex digits; substring(30) is its last
            // byte and substring(0, 2) its first. Byte 0 and byte 16 are XORed with the last byte,
            // byte 31 with the first. For a key ending A7 and starting 3C, a real byte 0x00 at 0
            // is stored as 0xA7 and 0x10 at 31 as 0x2C.
            int last = Integer.parseInt(hex.substring(30), 16), first = Integer.parseInt(hex.substring(0, 2), 16);
            assertEquals((real[0] & 0xFF) ^ last, stored[0] & 0xFF);
            assertEquals((real[16] & 0xFF) ^ last, stored[16] & 0xFF);
            assertEquals((real[31] & 0xFF) ^ first, stored[31] & 0xFF);
            // Only the first 32 bytes change: the length and the bytes from 32 to 95 must match
            // the bundled font.
            assertEquals(real.length, stored.length);
            assertEquals(new String(real, 32, 64, StandardCharsets.ISO_8859_1),
                    new String(stored, 32, 64, StandardCharsets.ISO_8859_1));
            // These two parts are parsed only to show that they are well-formed XML.
            xml(zip, "[Content_Types].xml");
            xml(zip, "word/styles.xml");
        }
    }

    @Test
    void epubListsBothChaptersInOrderWithTheirTextAndPicture() throws Exception {
        ExportOptions o = options(ExportOptions.Format.EPUB);
        try (ZipFile zip = new ZipFile(export(o, "book.epub"))) {
            // The first zip entry must be named mimetype and stored uncompressed, as the EPUB
            // container format requires.
            ZipEntry first = zip.entries().nextElement();
            assertEquals("mimetype", first.getName());
            assertEquals(ZipEntry.STORED, first.getMethod());
            String opf = "http://www.idpf.org/2007/opf";
            Document pkg = xml(zip, "OEBPS/content.opf");
            List<String> spine = new ArrayList<>();
            NodeList refs = pkg.getElementsByTagNameNS(opf, "itemref");
            for (int i = 0; i < refs.getLength(); i++) spine.add(((Element) refs.item(i)).getAttribute("idref"));
            // Only the last two spine items are checked, because front matter pages come before
            // the chapters.
            assertEquals(List.of("chapter-1", "chapter-2"), spine.subList(spine.size() - 2, spine.size()));
            assertEquals("The Hollow", texts(pkg.getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", "title")).get(0));
            String one = xml(zip, "OEBPS/chapter-1.xhtml").getDocumentElement().getTextContent();
            assertTrue(one.contains("Tarry Town") && one.contains("hangs over"), one);
            Document two = xml(zip, "OEBPS/chapter-2.xhtml");
            Element img = (Element) two.getElementsByTagNameNS("http://www.w3.org/1999/xhtml", "img").item(0);
            assertTrue(img.getAttribute("style").contains("width:50%"));
            // src is relative to OEBPS, so the picture must exist at that path inside the zip.
            assertTrue(zip.getEntry("OEBPS/" + img.getAttribute("src")) != null);
            xml(zip, "OEBPS/nav.xhtml");
        }
    }

    @Test
    void readerCopiesAreToldApartAlsoWithoutTheirToken() throws Exception {
        // The register lives in the book's folder and supplies the key that marks each copy.
        ArcRegister register = new ArcRegister(book.dir());
        byte[] key = register.key();
        Map<String, File> copies = new LinkedHashMap<>();
        for (String email : List.of("ann@example.com", "bob@example.com")) {
            ExportOptions o = ExportDialog.savedOptions(book, ExportOptions.Format.EPUB);
            o.arc = ArcMark.create(key, email, "2026-12-18", false);
            File file = export(o, email + ".epub");
            // Each copy is recorded with its code, format label, recipient address and file name,
            // so that a code found later can be traced to a recipient.
            register.add(new ArcRegister.Copy("2026-12-18", o.arc.code(), o.format.label, email, file.getName()));
            copies.put(email, file);
        }
        // One source per book: its title, the register's key and the register itself.
        List<ArcIdentifier.Source> sources = List.of(new ArcIdentifier.Source(book.title(), register.existingKey(), register));
        for (var copy : copies.entrySet()) {
            assertEquals(copy.getKey(), ArcIdentifier.identify(copy.getValue(), sources).match().email());
            // Without its token and its notice page, the copy still gives itself away.
            File stripped = root.resolve("stripped.epub").toFile();
            try (ZipFile in = new ZipFile(copy.getValue());
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(stripped))) {
                for (ZipEntry e : Collections.list(in.entries())) {
                    if (e.getName().endsWith("notice.xhtml")) continue;
                    // ISO-8859-1 maps each byte to one char and back, so binary entries such as
                    // images pass through unchanged while every token matching jw1. followed by
                    // URL-safe characters is removed.
                    String text = new String(in.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
                    out.putNextEntry(new ZipEntry(e.getName()));
                    out.write(text.replaceAll("jw1\\.[A-Za-z0-9_-]+", "").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            assertFalse(Files.readString(stripped.toPath(), StandardCharsets.ISO_8859_1).contains("jw1."));
            ArcIdentifier.Match match = ArcIdentifier.identify(stripped, sources).match();
            assertEquals(copy.getKey(), match.email());
            // how() describes the route of the match; after stripping, the test expects it to come
            // from the invisible mark that chapter one's many spaces carry.
            assertTrue(match.how().contains("invisible"), match.how());
        }
    }

    @Test
    void plainTextAndRtfCarryTheChapters() throws Exception {
        String txt = Files.readString(export(options(ExportOptions.Format.TXT), "book.txt").toPath());
        // Plain text stands the picture in as the literal [Picture].
        assertTrue(txt.contains("Ichabod Crane") && txt.contains("[Picture]"), txt);
        String rtf = Files.readString(export(options(ExportOptions.Format.RTF), "book.rtf").toPath());
        assertTrue(rtf.contains("\\pngblip") || rtf.contains("\\jpegblip"));
        // getText(0, 200) throws if the exported text is shorter than 200 characters, so the check
        // also needs a reasonably long document.
        assertTrue(RtfStore.read(rtf.getBytes(StandardCharsets.US_ASCII)).getText(0, 200).contains("The Hollow"));
        // The chapter image stored at images/bridge.jpg must still decode after all the exports.
        assertTrue(ImageIO.read(new ByteArrayInputStream(Files.readAllBytes(book.chapterImageFile("images/bridge.jpg")
                .toPath()))) != null);
    }
}

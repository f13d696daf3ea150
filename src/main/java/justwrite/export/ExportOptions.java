package justwrite.export;

import java.io.File;
import java.time.Year;

import justwrite.arc.ArcMark;

/**
 * What the export dialog asks for: the format and everything that shapes the file. The dialog
 * and the advance-reader-copy code fill the fields; the exporters read them.
 */
public final class ExportOptions {

    /** The kinds of file an export makes. */
    public enum Format {
        PDF("PDF", "Ready to read and share", "pdf"),
        PRINT("Print", "Interior for a printed book", "pdf"),
        DOCX("Word", "Keep editing in a word processor", "docx"),
        EPUB("EPUB", "For e-readers and ebook shops", "epub"),
        RTF("RTF", "Rich text for any word processor", "rtf"),
        TXT("Text", "Plain text, no formatting", "txt");

        public final String label;
        public final String description;
        /** The file extension, without the dot. */
        public final String extension;

        Format(String label, String description, String extension) {
            this.label = label;
            this.description = description;
            this.extension = extension;
        }
    }

    /** Page sizes for PDF, Word and RTF; sizes and margins in points. */
    public enum PageSize {
        TRADE("Trade paperback (6 x 9 in)", 432, 648, 54, 54, 58),
        A5("A5 (14.8 x 21 cm)", 419.53f, 595.28f, 54, 54, 56),
        A4("A4 (21 x 29.7 cm)", 595.28f, 841.89f, 72, 72, 72),
        LETTER("US Letter (8.5 x 11 in)", 612, 792, 72, 72, 72);

        private final String label;
        public final float width, height, top, bottom, side;

        PageSize(String label, float width, float height, float top, float bottom, float side) {
            this.label = label;
            this.width = width;
            this.height = height;
            this.top = top;
            this.bottom = bottom;
            this.side = side;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** The print-on-demand services a print interior is made for. */
    public enum PodService {
        KDP("KDP"),
        INGRAM("IngramSpark");

        public final String label;

        PodService(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Trim sizes of a printed book, in points. */
    public enum Trim {
        T5X8("5 x 8 in (12.7 x 20.32 cm)", 360, 576),
        T5_5X8_5("5.5 x 8.5 in (13.97 x 21.59 cm)", 396, 612),
        T6X9("6 x 9 in (15.24 x 22.86 cm)", 432, 648);

        public final String label;
        public final float width, height;

        Trim(String label, float width, float height) {
            this.label = label;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** The paper colour of a printed book, with its thickness for the spine. */
    public enum Paper {
        WHITE("White", 0.002252),
        CREAM("Cream", 0.0025);

        private final String label;
        /** Spine width per page, in inches. */
        public final double inchesPerPage;

        Paper(String label, double inchesPerPage) {
            this.label = label;
            this.inchesPerPage = inchesPerPage;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public Format format = Format.PDF;
    public String title = "";
    public String subtitle = "";
    public String author = "";
    public boolean includeCover = true;
    public File coverImage;
    public boolean includeTitlePage = true;
    public boolean includeContents = true;
    public boolean includeCopyright;
    public String copyrightText = "";
    public PageSize pageSize = PageSize.TRADE;
    public String font = "Georgia";
    public float fontSize = 11f;
    public boolean indentParagraphs = true;
    public boolean justify = true;
    public boolean embedFonts = true;
    public PodService service = PodService.KDP;
    public Trim trim = Trim.T6X9;
    public Paper paper = Paper.CREAM;
    public boolean chaptersOnRight = true;
    public boolean blackText = true;
    public boolean bleed;
    /** For print: also make the full cover from the cover image. */
    public boolean coverWrap;
    public String language = "";
    public String synopsis = "";
    public String genre = "";
    public String isbn = "";
    /** The reader-copy marks; null unless this is an advance reader copy. */
    public ArcMark arc;

    /** Whether a cover is asked for and its picture is there. */
    public boolean hasCover() {
        return includeCover && coverImage != null && coverImage.isFile();
    }

    /** The copyright text suggested for a book, before the writer edits it. */
    public static String defaultCopyright(String author, String title) {
        String who = author == null || author.isBlank() ? "the author" : author.strip();
        return "Copyright © " + Year.now().getValue() + " " + who + "\nAll rights reserved.";
    }
}

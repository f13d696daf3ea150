package justwrite.export;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import justwrite.Book;
import justwrite.ImageRef;
import justwrite.RtfStore;

/**
 * A book's title, author and chapters in {@link Book} order, ready for export.
 *
 * <p>Chapters carry their FORMATTED paragraph runs (bold/italic/underline/strike/color), not plain text,
 * so export preserves formatting rather than flattening to one style.</p>
 */
public record Manuscript(String title, String author, List<Manuscript.Chapter> chapters) {

    /** Paragraph alignment, independent of any UI toolkit. */
    public enum Align { LEFT, CENTER, RIGHT, JUSTIFY }

    public record Chapter(String title, List<Paragraph> paragraphs) {}

    /** A figure on its own paragraph; {@code widthPercent} is the image's width as a percentage. */
    public record Picture(File file, int widthPercent) {}

    public record Paragraph(Align align, List<Run> runs, Picture picture) {
        public Paragraph(Align align, List<Run> runs) { this(align, runs, null); }

        /**
         * A picture paragraph with no runs is not blank, so tidy never collapses it.
         */
        public boolean isBlank() { return runs.isEmpty() && picture == null; }
        public boolean isPicture() { return picture != null; }

        /** Plain text of the paragraph, formatting stripped (for words, pages, plain-text formats). */
        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Run r : runs) sb.append(r.text());
            return sb.toString();
        }
    }

    /** One formatted span. {@code color} is null for the default ink. */
    public record Run(String text, boolean bold, boolean italic, boolean underline,
                       boolean strike, Color color) {
        /**
         * Text is not compared; this only decides whether two neighbouring runs can merge.
         */
        boolean sameStyle(Run o) {
            return bold == o.bold && italic == o.italic && underline == o.underline
                && strike == o.strike && Objects.equals(color, o.color);
        }
    }

    /**
     * Assemble the manuscript from the book's chapters, reading each to its formatted form; chapters
     * whose file is missing are skipped. {@code progress}, when non-null, receives the running count
     * of chapters processed.
     */
    public static Manuscript fromBook(Book book, String title, String author, IntConsumer progress)
            throws IOException {
        List<Chapter> chapters = new ArrayList<>();
        int i = 0;
        for (String id : book.chapters()) {
            File f = book.chapterFile(id);
            // Missing chapter files are dropped silently, but progress still advances so its count
            // matches book.chapters().
            if (f.exists()) {
                chapters.add(new Chapter(book.chapterTitle(id), paragraphs(RtfStore.read(f), book)));
            }
            if (progress != null) progress.accept(++i);
        }
        return new Manuscript(title, author, chapters);
    }

    /**
     * The document's paragraphs as alignment-tagged styled runs, repeated blank paragraphs collapsed,
     * leading/trailing blanks trimmed. Images are dropped (see
     * {@link #paragraphs(StyledDocument, Book)} to carry them as pictures).
     */
    public static List<Paragraph> paragraphs(StyledDocument doc) {
        return paragraphs(doc, null);
    }

    /**
     * Like {@link #paragraphs(StyledDocument)}, but each image run becomes a {@link Picture} paragraph
     * read from {@code book}'s image files -- so an embedded picture survives into the exported
     * manuscript instead of vanishing. Pass {@code null} to drop images. An image whose file is
     * missing is silently skipped.
     */
    public static List<Paragraph> paragraphs(StyledDocument doc, Book book) {
        List<Paragraph> out = new ArrayList<>();
        Element root = doc.getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++) {
            Element para = root.getElement(i);
            Align align = switch (StyleConstants.getAlignment(para.getAttributes())) {
                case StyleConstants.ALIGN_CENTER -> Align.CENTER;
                case StyleConstants.ALIGN_RIGHT -> Align.RIGHT;
                case StyleConstants.ALIGN_JUSTIFIED -> Align.JUSTIFY;
                default -> Align.LEFT;
            };
            List<Run> runs = new ArrayList<>();
            for (int j = 0; j < para.getElementCount(); j++) {
                Element leaf = para.getElement(j);
                String raw;
                try {
                    // A leaf whose range cannot be read is skipped rather than aborting the
                    // export.
                    raw = doc.getText(leaf.getStartOffset(), leaf.getEndOffset() - leaf.getStartOffset());
                } catch (BadLocationException e) { continue; }
                // Drop only newlines and invisible layout/format marks -- SOFT HYPHEN (U+00AD),
                // ZERO-WIDTH SPACE (U+200B), BOM (U+FEFF) -- and turn tabs into spaces. All other
                // characters survive intact. Image placeholders are still present here and are handled below.
                String leafText = raw.replace("\n", "")
                        .replace('\t', ' ')
                        .replace("\u00AD", "")   // soft hyphen
                        .replace("\u200B", "")   // zero-width space
                        .replace("\uFEFF", ""); // BOM / zero-width no-break space
                // A leaf holding only a newline or invisible marks is dropped here, before its
                // attributes are looked at.
                if (leafText.isEmpty()) continue;

                AttributeSet a = leaf.getAttributes();

                // An embedded image becomes a block paragraph (never its placeholder text), placed
                // in reading order; the runs gathered so far are flushed as their own paragraph first.
                ImageRef ref = ImageRef.of(a);
                if (ref != null) {
                    // Text before the image becomes its own paragraph with the same alignment, so
                    // the picture lands between the text around it.
                    if (!runs.isEmpty()) {
                        trimRuns(runs);
                        if (!runs.isEmpty()) out.add(new Paragraph(align, runs));
                        runs = new ArrayList<>();
                    }
                    if (book != null) {
                        File img = book.chapterImageFile(ref.path());
                        // The picture inherits the paragraph's alignment; a missing image file
                        // yields no paragraph at all.
                        if (img.isFile()) out.add(new Paragraph(align, List.of(), new Picture(img, ref.widthPercent())));
                    }
                    continue;
                }

                // Reached only when the attributes carry no usable image, so a leftover
                // placeholder is removed as text.
                leafText = leafText.replace(ImageRef.TEXT, ""); // drop the stray placeholder of a broken image
                if (leafText.isEmpty()) continue;
                Run run = new Run(leafText,
                    a.isDefined(StyleConstants.Bold) && StyleConstants.isBold(a),
                    a.isDefined(StyleConstants.Italic) && StyleConstants.isItalic(a),
                    a.isDefined(StyleConstants.Underline) && StyleConstants.isUnderline(a),
                    a.isDefined(StyleConstants.StrikeThrough) && StyleConstants.isStrikeThrough(a),
                    a.isDefined(StyleConstants.Foreground) ? StyleConstants.getForeground(a) : null);
                // Coalesce adjacent same-style runs so text stays contiguous.
                if (!runs.isEmpty() && runs.get(runs.size() - 1).sameStyle(run)) {
                    Run last = runs.remove(runs.size() - 1);
                    run = new Run(last.text() + run.text(), run.bold(), run.italic(),
                        run.underline(), run.strike(), run.color());
                }
                runs.add(run);
            }
            // Trimming only touches the outer edges, so whitespace between differently styled runs
            // inside the paragraph is kept.
            trimRuns(runs);
            // A paragraph reduced to nothing (an empty break whose only content was an image) after an
            // image paragraph is a pure artifact -- don't emit an extra blank line around a picture.
            boolean afterPicture = !out.isEmpty() && out.get(out.size() - 1).isPicture();
            // Also drops a text paragraph that trimming left empty after a picture, so pictures
            // get no trailing blank line.
            if (runs.isEmpty() && afterPicture) continue;
            out.add(new Paragraph(align, runs));
        }
        return tidy(out);
    }

    /** Strip leading and trailing whitespace from a run list, dropping emptied edge runs. */
    private static void trimRuns(List<Run> runs) {
        while (!runs.isEmpty()) {
            Run r = runs.get(0);
            String s = r.text().stripLeading();
            if (!s.isEmpty()) { runs.set(0, new Run(s, r.bold(), r.italic(), r.underline(), r.strike(), r.color())); break; }
            runs.remove(0);
        }
        while (!runs.isEmpty()) {
            int last = runs.size() - 1;
            Run r = runs.get(last);
            String s = r.text().stripTrailing();
            if (!s.isEmpty()) { runs.set(last, new Run(s, r.bold(), r.italic(), r.underline(), r.strike(), r.color())); break; }
            runs.remove(last);
        }
    }

    /** Collapse blank-paragraph runs to a single blank and trim the edges. */
    private static List<Paragraph> tidy(List<Paragraph> in) {
        List<Paragraph> out = new ArrayList<>();
        // Starting true also means blanks right after the start are dropped, not just collapsed.
        boolean prevBlank = true;            // start true so leading blanks are dropped
        for (Paragraph p : in) {
            boolean blank = p.isBlank();
            // Consecutive blanks collapse to one: blank, blank, text becomes text; text, blank,
            // blank, text keeps one blank.
            if (blank && prevBlank) continue;
            out.add(p);
            prevBlank = blank;
        }
        while (!out.isEmpty() && out.get(out.size() - 1).isBlank()) out.remove(out.size() - 1);
        return out;
    }

    /** Total word count across all chapters. */
    public int wordCount() {
        int n = 0;
        // Picture paragraphs contribute whatever their empty text counts as, since only text() is
        // counted.
        for (Chapter ch : chapters) for (Paragraph p : ch.paragraphs()) n += RtfStore.countWords(p.text());
        return n;
    }
}

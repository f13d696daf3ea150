/*
 * Builds a one-page PDF cover wrap whose width adds up left bleed, back panel, spine, front panel
 * and right bleed, then moves it over the target file. The cover image is cropped to fill the
 * front panel and right bleed, and its left-edge colour, darkened when mid-toned, fills the rest
 * of the page. The spine gets rotated title and author only if the service's page minimum and a
 * readable font size both allow it. The back carries a wrapped title, the synopsis down to a fixed
 * floor, and the author. The text helpers measure with the same font and swap unencodable
 * characters for '?'.
 */
package justwrite.export;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import justwrite.Images;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Exports a print-on-demand cover wrap as a PDF: back panel, spine and front
 * panel, with bleed all round. The cover image is scaled to fill the front
 * panel; back and spine are painted in a colour taken from the image's left
 * edge, with the title, synopsis and author set on the back.
 */
public final class CoverWrapExporter {

    private static final float BLEED = 9f; // 0.125 in
    private static final float INCH = 72f;
    private static final float MIN_SPINE_FONT = 4.5f;

    private CoverWrapExporter() {
    }

    /**
     * Spine thickness in points grows linearly with page count; for instance 200 pages at 0.002 in
     * per page gives 0.4 in, or 28.8 pt.
     */
    public static float spineWidth(int pages, ExportOptions.Paper paper) {
        return (float) (pages * paper.inchesPerPage * INCH);
    }

    /** Fewest pages on which the service allows spine text. */
    public static int minSpineTextPages(ExportOptions.PodService service) {
        // The spine note's wording follows these counts: Ingram is reported as "48 or more", the
        // others as "more than 79".
        return service == ExportOptions.PodService.INGRAM ? 48 : 80;
    }

    /** Points kept clear between the spine text and each fold: 2.34 on Ingram
     *  spines narrower than 0.35 in, otherwise 4.5 (1/16 in). */
    static float spineSafety(ExportOptions.PodService service, float spineWidth) {
        // The bound sits just under 25.2 (0.35 in times 72), so a spine of exactly 0.35 in takes
        // the wider 4.5 margin.
        return service == ExportOptions.PodService.INGRAM && spineWidth < 25.199999f
                ? 2.34f : 4.5f;
    }

    /** Writes the wrap to {@code out}. Returns a note about the spine. */
    public static String export(Manuscript m, ExportOptions o, int pages, File out)
            throws IOException {
        float t = o.trim.width;
        float h = o.trim.height;
        float spine = spineWidth(pages, o.paper);
        // For a 6 x 9 in trim (432 x 648 pt) and a 28.8 pt spine, W is 9 + 432 + 28.8 + 432 + 9 =
        // 910.8 and H is 666.
        float W = BLEED + t + spine + t + BLEED;
        float H = h + 2 * BLEED;

        // Saving to a hidden sibling and then moving it means the target is replaced only after a
        // complete save, and the move stays on one file system.
        File tmp = new File(out.getAbsoluteFile().getParentFile(), "." + out.getName() + ".partial");
        String note;
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(W, H));
            // The trim box leaves the bleed outside on all four sides; the bleed box is the whole
            // media box.
            page.setTrimBox(new PDRectangle(BLEED, BLEED, W - 2 * BLEED, h));
            page.setBleedBox(page.getMediaBox());
            doc.addPage(page);

            BufferedImage cover = Images.read(o.coverImage);
            // Images with alpha are embedded losslessly so transparency survives; opaque ones go
            // in as JPEG at quality 0.95.
            PDImageXObject image = cover.getColorModel().hasAlpha()
                    ? LosslessFactory.createFromImage(doc, cover)
                    : JPEGFactory.createFromImage(doc, cover, 0.95f);

            Color back = edgeColor(cover);
            double lum = luminance(back);
            // A mid-toned colour is scaled so its luminance becomes exactly 0.24, since luminance
            // is linear in the channels; e.g. RGB (200,100,50) has luminance about 0.461, k about
            // 0.52, giving (104,52,26). k is at most about 0.86 here, so no channel exceeds 255.
            if (lum >= 0.28 && lum < 0.72) {
                float k = (float) (0.24 / lum);
                back = new Color(Math.round(back.getRed() * k),
                        Math.round(back.getGreen() * k), Math.round(back.getBlue() * k));
            }
            // After that darkening, every mid tone falls below 0.55 and gets the light ink; only
            // backgrounds at 0.72 or above get dark ink.
            Color ink = luminance(back) < 0.55 ? new Color(0xf5f2ec) : new Color(0x1c1b1a);

            PDFont font = loadFont(doc, o.font);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                float frontLeft = BLEED + t + spine;
                cs.setNonStrokingColor(back);
                // This fill covers the left bleed, back panel and spine; the image covers the
                // rest.
                cs.addRect(0, 0, frontLeft, H);
                cs.fill();

                float featureW = BLEED + t;
                // Taking the larger ratio makes the image cover the panel, and the clip trims the
                // overflow equally on both sides. A 1600 x 2400 image on a 441 x 666 area scales
                // by 0.2775 to 444 x 666, so 1.5 pt is cut off left and right.
                float scale = Math.max(featureW / cover.getWidth(), H / cover.getHeight());
                float dw = cover.getWidth() * scale;
                float dh = cover.getHeight() * scale;
                cs.saveGraphicsState();
                cs.addRect(frontLeft, 0, featureW, H);
                cs.clip();
                cs.drawImage(image, frontLeft + (featureW - dw) / 2, (H - dh) / 2, dw, dh);
                cs.restoreGraphicsState();

                String title = safeText(font, m.title());
                String author = m.author() == null ? "" : safeText(font, m.author().strip());
                float spx = spineSafety(o.service, spine);
                float[] textExtent = extent(font, title + author);
                float asc = textExtent[0];
                float desc = textExtent[1];
                // Rotated text spans (asc + desc) x size across the spine, so the size is what
                // fits between both safety margins plus 0.25 pt each, capped at 14. On a 28.8 pt
                // spine with 4.5 pt margins and asc + desc = 0.95 that is 19.3 / 0.95, capped to
                // 14.
                float size = Math.min(14f, (spine - 2 * (spx + 0.25f)) / (asc + desc));
                // The service minimum is checked first, so a short book reports that rule even
                // when its spine is also too narrow.
                if (pages < minSpineTextPages(o.service)) {
                    note = "The spine is plain: " + o.service.label + " only allows spine text on books with "
                            + (o.service == ExportOptions.PodService.INGRAM
                                    ? minSpineTextPages(o.service) + " or more"
                                    : "more than " + (minSpineTextPages(o.service) - 1))
                            + " pages, and this one has " + pages + ".";
                } else if (size < MIN_SPINE_FONT) {
                    note = "The spine is plain: at " + pages + " pages it's too narrow for readable text.";
                } else {
                    float gap = size * 3;
                    // Half an inch is kept clear at the top and at the foot of the spine; if
                    // title, author and a three-size gap overrun the rest, all three shrink by the
                    // same factor.
                    float budget = h - INCH;
                    float titleLen = width(font, size, title);
                    float authorLen = author.isBlank() ? 0 : width(font, size * 0.85f, author);
                    if (titleLen + authorLen + gap > budget) {
                        float k = budget / (titleLen + authorLen + gap);
                        size *= k;
                        titleLen *= k;
                        authorLen *= k;
                    }
                    float centre = BLEED + t + spine / 2;
                    cs.setNonStrokingColor(ink);
                    // title runs down from the top of the spine, author ends at its foot
                    drawRotated(cs, font, size, title, centre - (asc - desc) / 2 * size, H - BLEED - 0.5f * INCH);
                    if (!author.isBlank())
                        drawRotated(cs, font, size * 0.85f, author, centre - (asc - desc) / 2 * (size * 0.85f),
                                BLEED + 0.5f * INCH + authorLen);
                    note = "The spine has the title" + (author.isBlank() ? "" : " and author") + ".";
                }

                float inset = 0.5f * INCH;
                float x = BLEED + inset;
                float measure = t - 2 * inset;
                float y = H - BLEED - 0.8f * INCH;
                cs.setNonStrokingColor(ink);
                // On a 432 pt trim this gives 19.6 pt for the title and 11.5 pt for the synopsis.
                float titleSize = Math.min(20f, t / 22f);
                for (String line : wrap(font, titleSize, safeText(font, m.title()), measure)) {
                    // y moves down before each line is drawn, so y is always the baseline of the
                    // last line set.
                    y -= titleSize * 1.2f;
                    text(cs, font, titleSize, line, x, y);
                }
                y -= titleSize * 0.9f;
                float bodySize = Math.min(11.5f, t / 36f);
                String synopsis = o.synopsis == null ? "" : o.synopsis.strip();
                // This floor keeps the synopsis well above the author line drawn at 63 pt.
                float floor = 131.4f; // lowest baseline for synopsis lines
                for (String paragraph : synopsis.split("\\R")) {
                    if (paragraph.isBlank()) {
                        y -= bodySize * 0.8f;
                        continue;
                    }
                    for (String line : wrap(font, bodySize, safeText(font, paragraph.strip()), measure)) {
                        // y never rises, so once a line would cross the floor, it and every later
                        // synopsis line are dropped.
                        if (y - bodySize * 1.5f < floor)
                            break;
                        y -= bodySize * 1.5f;
                        text(cs, font, bodySize, line, x, y);
                    }
                }
                if (m.author() != null && !m.author().isBlank())
                    text(cs, font, bodySize, safeText(font, m.author()), x, BLEED + 0.75f * INCH);
            }

            doc.getDocumentInformation().setTitle(m.title() + " — cover");
            doc.getDocumentInformation().setCreator("JustWrite 2.1.1");
            doc.save(tmp);
        }
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return note;
    }

    private static void drawRotated(PDPageContentStream cs, PDFont f, float size, String text,
                                    float baselineX, float baselineY) throws IOException {
        cs.beginText();
        cs.setFont(f, size);
        // The rotation matrix also translates to the given point, so the baseline starts there and
        // the text runs downward.
        cs.setTextMatrix(Matrix.getRotateInstance(-Math.PI / 2, baselineX, baselineY));
        cs.showText(text);
        cs.endText();
    }

    private static void text(PDPageContentStream cs, PDFont f, float size, String s, float x, float y)
            throws IOException {
        cs.beginText();
        cs.setFont(f, size);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
    }

    /** Height above and depth below the baseline of the glyphs in text, in em.
     *  Without outlines to measure, falls back to the font's ascent and
     *  descent, or 0.8 and 0.25. */
    private static float[] extent(PDFont f, String text) {
        float cap = 0;
        float desc = 0;
        // Glyph outlines come in 1000-unit em space; the highest top and deepest bottom across all
        // glyphs are kept, and glyphs with empty bounds such as spaces are skipped.
        if (f instanceof PDVectorFont vf) {
            try {
                var in = new ByteArrayInputStream(f.encode(text));
                while (in.available() > 0) {
                    var b = vf.getNormalizedPath(f.readCode(in)).getBounds2D();
                    if (!b.isEmpty()) {
                        cap = Math.max(cap, (float) b.getMaxY());
                        desc = Math.max(desc, (float) -b.getMinY());
                    }
                }
            } catch (IOException
                     | RuntimeException _)
            {
                // Resetting cap sends any failure, and text with no measurable glyphs, to the
                // descriptor fallback below.
                cap = 0;
            }
        }
        if (cap <= 0) {
            var fd = f.getFontDescriptor();
            cap = fd != null && fd.getAscent() > 0 ? fd.getAscent() : 800;
            // Descriptor descent is negative below the baseline, so it is negated to match the
            // positive depth used above.
            desc = fd != null && fd.getDescent() < 0 ? -fd.getDescent() : 250;
        }
        return new float[]{cap / 1000f, desc / 1000f};
    }

    private static float width(PDFont font, float size, String s) {
        try {
            // String widths are in thousandths of an em; the fallbacks count half an em per char.
            return font.getStringWidth(s) / 1000f * size;
        } catch (IOException _) {
            return s.length() * size * 0.5f;
        } catch (IllegalArgumentException _) {
            // the font lacks a glyph for s: estimate instead
            return s.length() * size * 0.5f;
        }
    }

    /** Replaces each code point the font cannot encode with one '?'. */
    private static String safeText(PDFont font, String in) {
        StringBuilder out = new StringBuilder();
        in.codePoints().forEach(cp -> {
            // Working per code point keeps a surrogate pair together, so an unencodable character
            // becomes a single '?'.
            String one = new String(Character.toChars(cp));
            try {
                font.encode(one); // throws if the font has no glyph for it
                out.append(one);
            } catch (IOException
                     | IllegalArgumentException _)
            {
                out.append('?');
            }
        });
        return out.toString();
    }

    private static List<String> wrap(PDFont f, float size, String text, float width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String next = line.length() == 0 ? word : line + " " + word;
            // Wrapping is greedy; a word wider than the measure still gets a line of its own and
            // overflows it. Empty text yields no lines.
            if (width(f, size, next) > width && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else
                line = new StringBuilder(next);
        }
        if (line.length() > 0)
            lines.add(line.toString());
        return lines;
    }

    private static Color edgeColor(BufferedImage img) {
        long r = 0;
        long g = 0;
        long b = 0;
        long n = 0;
        // Samples the leftmost 1/25 of the width, at least one column, on every second row and
        // column; a 1600 px wide image gives 32 columns. This is the side of the front image that
        // borders the spine.
        int step = Math.max(1, img.getWidth() / 25);
        for (int y = 0; y < img.getHeight(); y += 2)
            for (int x = 0; x < step; x += 2) {
                int p = img.getRGB(x, y);
                r += p >> 16 & 255;
                g += p >> 8 & 255;
                b += p & 255;
                n++;
            }
        // Only an image with no rows or columns to sample gets here.
        if (n == 0)
            return Color.DARK_GRAY;
        return new Color((int) (r / n), (int) (g / n), (int) (b / n));
    }

    private static double luminance(Color c) {
        // Uses the Rec. 709 weights on gamma-encoded channels, giving a value from 0 to 1.
        return (0.2126 * c.getRed() + 0.7152 * c.getGreen() + 0.0722 * c.getBlue()) / 255.0;
    }

    private static PDFont loadFont(PDDocument doc, String family) {
        var f = FontResolver.find(family);
        if (f != null && f.regular() != null) {
            var ff = f.regular();
            try {
                if (ff.resource() != null) {
                    // Bundled font resources are embedded as subsets; files ending in .ttc are
                    // skipped, and any load failure falls through to Times-Roman.
                    try (var in = CoverWrapExporter.class.getResourceAsStream(ff.resource())) {
                        if (in != null)
                            return PDType0Font.load(doc, in, true);
                    }
                } else if (!ff.file().getName().toLowerCase(Locale.ROOT).endsWith(".ttc"))
                    return PDType0Font.load(doc, ff.file());
            } catch (IOException
                     | RuntimeException _)
            {
                /* fall through to the standard font */
            }
        }
        return new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
    }
}

package justwrite.export;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import justwrite.Files2;
import justwrite.Images;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.pdfbox.util.Matrix;

/**
 * Exports a manuscript as PDF, for screen or for print-on-demand: front
 * matter, a linked contents page, chapters with running heads and folios,
 * pictures, and an outline. Pages are first laid out as lists of drawing
 * operations in PDF's bottom-up coordinates and rendered at the end.
 */
public final class PdfExporter {

    /** Near-black text ink and the grey for secondary marks. */
    private static final Color INK = new Color(0x1C, 0x1B, 0x1A);
    private static final Color GRAY = new Color(0x70, 0x6C, 0x68);

    private final Manuscript manuscript;
    private final ExportOptions options;
    private final IntConsumer progress;

    private PDDocument doc;
    private PDFont regular, bold, italic, boldItalic;
    /** Fallback fonts for characters the body face lacks; loaded only as needed. */
    private final List<PDFont> fallbackFonts = new ArrayList<>();
    private List<FontResolver.FontFile> pendingFallbacks;
    private final List<Closeable> toClose = new ArrayList<>();
    /** Per-font glyph-coverage cache, keyed by code point. */
    private final Map<PDFont, Map<Integer, Boolean>> glyphCache = new HashMap<>();

    private float pageWidth;
    private float pageHeight;
    private float left;
    private float outside;
    private float bleed;
    /** Print output: trim size, bleed, gutter and optionally black-only text. */
    private boolean print;

    /** Decoded and encoded pictures, cached by source file so each is parsed and embedded once. */
    private final Map<File, PDImageXObject> pictures = new HashMap<>();
    private PDImageXObject coverX;

    private float textWidth;
    private float top;
    private float bottomLimit;
    private float size;
    private float leading;
    private final List<Page> pages = new ArrayList<>();

    private PdfExporter(Manuscript manuscript, ExportOptions options,
            IntConsumer progress) {
        this.manuscript = manuscript;
        this.options = options;
        this.progress = progress;
    }

    /** Writes the PDF and returns the number of pages it contains. */
    public static int export(Manuscript manuscript, ExportOptions options,
            File out, IntConsumer progress) throws IOException {
        return new PdfExporter(manuscript, options, progress).run(out);
    }

    /** A run of text in one font, positioned by its baseline origin. */
    private record TextOp(float x, float y, PDFont font, float size,
            Color color, String text, float charSpacing) {
    }

    /** A stroked line (rules, underlines, strikethroughs). */
    private record RuleOp(float x1, float y1, float x2, float y2, float width, Color color) {
    }

    /** A picture placed in the rectangle {@code x}, {@code y}, {@code w} x {@code h} (y from the bottom). */
    private record ImageOp(PDImageXObject image, float x, float y, float w, float h) {
    }

    /** A clickable region jumping to a zero-based page index. */
    private record LinkOp(float x, float y, float w, float h, int targetPage) {
    }

    /** A page under construction: drawing operations plus any links. */
    private static final class Page {
        final List<Object> ops = new ArrayList<>();
        final List<LinkOp> links = new ArrayList<>();
    }

    /** A laid-out piece of a word that uses a single style. */
    private record Seg(String text, PDFont font, float size, Color color,
            boolean underline, boolean strike, float width) {
    }

    /** A word ready for line breaking. */
    private static final class Word {
        final List<Seg> segs = new ArrayList<>();
        float width;
        /** Width of the space before the next word. */
        float spaceAfter;
    }

    /** A line ready to be drawn; the alignment is applied by {@link #drawLine}. */
    private static final class Line {
        final List<Word> words = new ArrayList<>();
        /** First-line indent in points. */
        final float indent;
        /** Width of the words and the spaces between them, without the indent. */
        float natural;
        /** Whether this is the paragraph's last line (never stretched when justified). */
        boolean last;

        Line(float indent) {
            this.indent = indent;
        }
    }

    /**
     * The partial file sits in the target's own directory, so the final move stays on one file
     * system, and its leading dot keeps it out of ordinary listings.
     */
    private int run(File out) throws IOException {
        // Build the document beside the target, then hand it over by rename
        // so an export that fails halfway never replaces a good file.
        File tmp = new File(out.getAbsoluteFile().getParentFile(),
                "." + out.getName() + ".partial");
        doc = new PDDocument();
        int pageCount;
        try {
            loadFonts();
            print = options.format == ExportOptions.Format.PRINT;
            size = options.fontSize;
            // Indented paragraphs get a slightly looser leading.
            leading = size * (options.indentParagraphs ? 1.42f : 1.38f);
            if (print) {
                pageWidth = options.trim.width;
                pageHeight = options.trim.height;
                // Bleed is added on the outer, top and bottom edges only, never on the spine side
                // (see render).
                bleed = options.bleed ? 9f : 0;
                top = 54;
                bottomLimit = 58;
                outside = options.service == ExportOptions.PodService.INGRAM ? 40 : 38;
            } else {
                pageWidth = options.pageSize.width;
                pageHeight = options.pageSize.height;
                bleed = 0;
                top = options.pageSize.top;
                bottomLimit = options.pageSize.bottom;
                outside = options.pageSize.side;
            }
            // The gutter depends on the page count, which depends on the
            // gutter through the layout: iterate until the estimate holds.
            int pageEstimate = 200;
            Layout layout = null;
            // At most three passes. Each pass lays out the whole book again with the margin for
            // the previous page count, so layoutAll must fully reset its state.
            for (int pass = 0; pass < 3; pass++) {
                left = print ? insideMargin(pageEstimate) : outside;
                textWidth = pageWidth - left - outside;
                layout = layoutAll();
                // Converged when the margin for the real page count equals the one used; screen
                // output has no gutter, so it needs only one pass.
                if (!print || Math.abs(insideMargin(pages.size()) - left) < 0.01f)
                    break;
                pageEstimate = pages.size();
            }
            if (print) {
                // Pad to the service's minimum page count with blanks and
                // keep the page count even.
                int floor = options.service == ExportOptions.PodService.INGRAM ? 18 : 24;
                // Pads until both rules hold; for example, 17 pages for Ingram becomes 18, and 23
                // becomes 24.
                while (pages.size() < floor || pages.size() % 2 == 1)
                    pages.add(new Page());
            }
            pageCount = pages.size();
            // The outline is built after padding, so the blank pages count in its indices but
            // change no chapter targets.
            addOutline(render(), layout.contentsIndex(), layout.bodyIndex(), layout.starts());
            addInfo();
            doc.save(tmp);
        } finally {
            // Closing the document releases the embedded fonts first; the collections in toClose
            // stay open until then because embedding reads from them while saving.
            doc.close();
            for (Closeable c : toClose) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The rename happens only after save and close succeed, so an exception anywhere above
        // leaves any existing output untouched.
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return pageCount;
    }

    /**
     * The inside margin for a book of the given page count: wide enough
     * that text never runs into the binding.
     */
    private float insideMargin(int pageCount) {
        // The inside margin is never less than 6 pt wider than the outside one; for example, 320
        // pages with outside 38 gives max(44, 63) = 63.
        return Math.max(outside + 6, gutterFor(pageCount) + 18);
    }

    /** Gutter allowance, in points, for the page count. */
    private static float gutterFor(int pageCount) {
        // The bands step by 9 pt per band, from 27 pt for 150 pages or fewer up to 63 pt for over
        // 700.
        if (pageCount <= 150) return 27;
        if (pageCount <= 300) return 36;
        if (pageCount <= 500) return 45;
        if (pageCount <= 700) return 54;
        return 63;
    }

    /** Where the contents, the body and each chapter's opening page landed. */
    private record Layout(List<Integer> starts, int contentsIndex, int bodyIndex) {
    }

    /**
     * Fills {@link #pages} with the whole book and reports where the body
     * and each chapter landed. Laid out at most twice: chapter page numbers
     * depend on the contents pages' length.
     */
    private Layout layoutAll() throws IOException {
        // Each call rebuilds pages from scratch, because run may call this up to three times with
        // different margins.
        pages.clear();
        List<Page> front = new ArrayList<>();
        if (!print && options.hasCover())
            front.add(coverPage());
        if (options.includeTitlePage)
            front.add(titlePage());
        if (options.arc != null)
            front.add(arcNoticePage());
        if (options.includeCopyright && !options.copyrightText.isBlank())
            front.add(copyrightPage());
        boolean contents = options.includeContents && !manuscript.chapters().isEmpty();
        // On print the contents start on a recto.
        if (contents && print && front.size() % 2 == 1)
            front.add(new Page());
        int frontCount = front.size();
        // The first estimate of the contents length uses a three-digit page number for every
        // chapter, so the guessed number widths are generous.
        int tocLen = contents ? contentsPages(
                new ArrayList<>(Collections.nCopies(manuscript.chapters().size(), 998))).size() : 0;
        for (int pass = 0;; pass++) {
            int bodyStart = frontCount + tocLen;
            // The body is pushed one page further when chapters must open on a recto and the body
            // would start on an odd index.
            boolean pad = print && options.chaptersOnRight && bodyStart % 2 == 1;
            if (pad)
                bodyStart++;
            List<Page> body = new ArrayList<>();
            List<Integer> starts = layoutBody(body, bodyStart);
            List<Page> toc = contents ? contentsPages(starts) : List.of();
            // Only the first pass may retry. On the second pass the contents are accepted even if
            // their length changed again, which keeps the loop finite.
            if (toc.size() != tocLen && pass == 0) {
                tocLen = toc.size();
                continue;
            }
            // Links point at body page indices; shift them by the pages
            // in front of the body.
            for (Page p : toc) {
                List<LinkOp> shifted = new ArrayList<>();
                for (LinkOp l : p.links)
                    shifted.add(new LinkOp(l.x, l.y, l.w, l.h, l.targetPage + bodyStart));
                p.links.clear();
                p.links.addAll(shifted);
            }
            pages.addAll(front);
            pages.addAll(toc);
            if (pad)
                pages.add(new Page());
            pages.addAll(body);
            // contentsIndex equals frontCount, which already includes any recto padding, and it is
            // -1 when there is no contents page.
            return new Layout(starts, contents ? frontCount : -1, bodyStart);
        }
    }

    // Fonts

    /** Loads the chosen family, falling back to the standard Times faces when it can't be loaded. */
    private void loadFonts() {
        FontResolver.Family family = FontResolver.find(options.font);
        if (family != null) {
            try {
                regular = load(family.regular());
                // Missing styles fall back to regular, and bold italic falls back to bold, so all
                // four fields are always non-null after this method.
                bold = loadOr(family.bold(), regular);
                italic = loadOr(family.italic(), regular);
                boldItalic = loadOr(family.boldItalic(), bold);
            } catch (IOException | RuntimeException e) {
                // Any failure discards the whole family, not just one face, so the Times faces
                // below replace all four styles together.
                regular = null;
            }
        }
        if (regular == null) {
            regular = new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
            bold = new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD);
            italic = new PDType1Font(Standard14Fonts.FontName.TIMES_ITALIC);
            boldItalic = new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC);
        }
    }

    private PDFont loadOr(FontResolver.FontFile style, PDFont fallback) {
        if (style == null)
            return fallback;
        try {
            return load(style);
        } catch (IOException | RuntimeException e) {
            return fallback;
        }
    }

    private PDFont load(FontResolver.FontFile ff) throws IOException {
        if (ff.resource() != null) {
            try (InputStream in = PdfExporter.class.getResourceAsStream(ff.resource())) {
                if (in == null)
                    throw new IOException("Missing bundled font " + ff.resource());
                // Fonts are embedded as subsets, so only the glyphs actually used go into the
                // file.
                return PDType0Font.load(doc, in, true);
            }
        }
        if (ff.file().getName().toLowerCase(Locale.ROOT).endsWith(".ttc")) {
            TrueTypeCollection coll = new TrueTypeCollection(ff.file());
            // The collection is kept open until the document is saved, because the subset
            // embedding still reads from it then.
            toClose.add(coll);
            TrueTypeFont[] tt = new TrueTypeFont[1];
            if (ff.collectionName() != null)
                tt[0] = coll.getFontByName(ff.collectionName());
            // Without a matching name, the first font in the collection is used.
            if (tt[0] == null)
                coll.processAllFonts(f -> {
                    if (tt[0] == null)
                        tt[0] = f;
                });
            if (tt[0] == null)
                throw new IOException("No usable font in " + ff.file());
            return PDType0Font.load(doc, tt[0], true);
        }
        return PDType0Font.load(doc, ff.file());
    }

    private PDFont font(boolean bold, boolean italic) {
        return bold && italic ? boldItalic : bold ? this.bold : italic ? this.italic : regular;
    }

    /** Whether the font can encode the code point, cached per font. */
    private boolean supports(PDFont f, int cp) {
        // Glyph lookups are cached per font and code point, so each check is encoded at most once
        // per export, across all layout passes.
        return glyphCache.computeIfAbsent(f, k -> new HashMap<>())
                .computeIfAbsent(cp, c -> {
                    try {
                        // An empty encoding, or any exception while encoding, counts as the glyph
                        // being unsupported.
                        return f.encode(new String(Character.toChars(c))).length > 0;
                    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                        return false;
                    }
                });
    }

    /**
     * A font that can draw the code point: the given one first, then the
     * fallbacks already loaded, then further fallbacks loaded on demand.
     * Null when none can; the caller draws a question mark.
     */
    private PDFont fontFor(PDFont primary, int cp) {
        if (supports(primary, cp))
            return primary;
        for (PDFont f : fallbackFonts)
            if (supports(f, cp))
                return f;
        // The fallback list is fetched once, lazily, on the first character the chosen faces lack.
        if (pendingFallbacks == null)
            pendingFallbacks = new ArrayList<>(FontResolver.fallbacks());
        while (!pendingFallbacks.isEmpty()) {
            // Each candidate is removed before loading, so a fallback that fails to load is never
            // tried again.
            FontResolver.FontFile ff = pendingFallbacks.remove(0);
            try {
                PDFont f = load(ff);
                fallbackFonts.add(f);
                if (supports(f, cp))
                    return f;
            } catch (IOException | RuntimeException e) {
                // Unusable fallback: try the next one.
            }
        }
        return null;
    }

    private static float width(PDFont f, float size, String text) {
        try {
            // Glyph widths are in thousandths of an em; for example, 500 units at 12 pt gives 6
            // pt.
            return f.getStringWidth(text) / 1000f * size;
        } catch (IOException | IllegalArgumentException e) {
            // The face can't measure the text; estimate so layout proceeds.
            return text.length() * size * 0.5f;
        }
    }

    // Layout

    private List<Word> words(List<Manuscript.Run> runs, float size, boolean regularOnly) {
        List<Word> out = new ArrayList<>();
        Word cur = null;
        StringBuilder buf = new StringBuilder();
        PDFont bufFont = null;
        Manuscript.Run bufRun = null;
        for (Manuscript.Run r : runs) {
            PDFont w = regularOnly ? regular : font(r.bold(), r.italic());
            String txt = r.text();
            int i = 0;
            while (i < txt.length()) {
                int cp = txt.codePointAt(i);
                i += Character.charCount(cp);
                // NBSP, NNBSP and figure space are spaces that must not let the line break.
                boolean space = Character.isWhitespace(cp) && cp != 0x00A0 && cp != 0x202F && cp != 0x2007;
                if (space) {
                    if (buf.length() > 0) {
                        // Whitespace ends the current word, so consecutive spaces never produce
                        // empty words.
                        addSeg(cur, buf, bufFont, size, bufRun);
                    }
                    if (cur != null) {
                        out.add(cur);
                        cur = null;
                    }
                    if (!out.isEmpty()) {
                        Word prev = out.get(out.size() - 1);
                        // Runs of spaces collapse to one gap, sized by the widest space among the
                        // fonts involved; whitespace before the first word is dropped.
                        prev.spaceAfter = Math.max(prev.spaceAfter, width(w, size, " "));
                    }
                    continue;
                }
                PDFont p = fontFor(w, cp);
                String e = new String(Character.toChars(cp));
                // No font has the glyph: substitute a question mark instead
                // of losing the character at render.
                if (p == null) {
                    // The question mark is taken from the run's own font when it has one,
                    // otherwise from regular.
                    p = supports(w, '?') ? w : regular;
                    e = "?";
                }
                // A new segment starts whenever the font or the style run changes, so each Seg
                // draws with a single font and colour.
                if (buf.length() > 0 && (p != bufFont || r != bufRun)) {
                    addSeg(cur, buf, bufFont, size, bufRun);
                }
                if (cur == null)
                    cur = new Word();
                bufFont = p;
                bufRun = r;
                buf.append(e);
            }
        }
        if (buf.length() > 0)
            addSeg(cur, buf, bufFont, size, bufRun);
        if (cur != null)
            out.add(cur);
        return out;
    }

    private void addSeg(Word cur, StringBuilder buf, PDFont font, float size,
            Manuscript.Run run) {
        String text = buf.toString();
        buf.setLength(0);
        Color seg = run.color() != null && !(print && options.blackText)
                ? run.color() : INK;
        Seg s = new Seg(text, font, size, seg, run.underline(), run.strike(), width(font, size, text));
        cur.segs.add(s);
        cur.width += s.width;
    }

    /** Breaks words into lines no wider than maxWidth, indenting the first line by firstIndent. */
    private List<Line> breakLines(List<Word> words, float maxWidth, float firstIndent) {
        List<Line> lines = new ArrayList<>();
        Line line = new Line(firstIndent);
        float natural = 0;
        List<Word> queue = new ArrayList<>(words);
        for (int i = 0; i < queue.size(); i++) {
            Word w = queue.get(i);
            float avail = maxWidth - line.indent;
            if (line.words.isEmpty()) {
                // A word wider than the line is split across lines so it
                // doesn't run off the page.
                if (w.width > avail && w.segs.stream().mapToInt(s -> s.text.length()).sum() > 1) {
                    List<Word> parts = splitWord(w, avail);
                    queue.remove(i);
                    queue.addAll(i, parts);
                    // The first piece replaces the word; the rest stay queued and are placed by
                    // the following iterations.
                    w = queue.get(i);
                }
                line.words.add(w);
                natural = w.width;
            } else {
                Word prev = line.words.get(line.words.size() - 1);
                if (natural + prev.spaceAfter + w.width > avail + 0.01f) {
                    line.natural = natural;
                    lines.add(line);
                    // Only a paragraph's first line carries the indent.
                    line = new Line(0);
                    natural = 0;
                    // The word that didn't fit is processed again as the first word of the new
                    // line, where it may be split.
                    i--;
                } else {
                    line.words.add(w);
                    natural += prev.spaceAfter + w.width;
                }
            }
        }
        if (!line.words.isEmpty()) {
            line.natural = natural;
            lines.add(line);
        }
        if (!lines.isEmpty())
            lines.get(lines.size() - 1).last = true;
        return lines;
    }

    /** Splits an over-wide word into pieces that each fit maxWidth, breaking at character boundaries. */
    private List<Word> splitWord(Word w, float maxWidth) {
        List<Word> out = new ArrayList<>();
        Word cur = new Word();
        for (Seg s : w.segs) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < s.text.length();) {
                int cp = s.text.codePointAt(i);
                i += Character.charCount(cp);
                String e = new String(Character.toChars(cp));
                float ew = width(s.font, s.size, e);
                float bw = width(s.font, s.size, buf.toString());
                // A piece always keeps at least one character, so a single glyph wider than
                // maxWidth still goes through alone.
                if (cur.width + bw + ew > maxWidth && (cur.width > 0 || buf.length() > 0)) {
                    if (buf.length() > 0) {
                        cur.segs.add(new Seg(buf.toString(), s.font, s.size, s.color, s.underline, s.strike, bw));
                        cur.width += bw;
                        buf.setLength(0);
                    }
                    out.add(cur);
                    cur = new Word();
                }
                buf.append(e);
            }
            if (buf.length() > 0) {
                float bw = width(s.font, s.size, buf.toString());
                cur.segs.add(new Seg(buf.toString(), s.font, s.size, s.color, s.underline, s.strike, bw));
                cur.width += bw;
            }
        }
        // Only the last piece keeps the original space after it; the pieces before it join with no
        // gap.
        cur.spaceAfter = w.spaceAfter;
        out.add(cur);
        return out;
    }

    /** Draws a line of words along with its underlines, strikethroughs and justification. */
    private void drawLine(Page page, Line line, Manuscript.Align align,
            boolean stretch, float x, float width, float y) {
        float xx = x + line.indent;
        float extra = 0;
        // Justified lines, and left-aligned ones when stretching, spread the
        // leftover width over the gaps; a paragraph's last line keeps its
        // natural spacing.
        boolean jav = (align == Manuscript.Align.JUSTIFY
                || align == Manuscript.Align.LEFT && stretch)
                && !line.last && line.words.size() > 1;
        if (align == Manuscript.Align.CENTER)
            xx = x + (width - line.natural) / 2f;
        else if (align == Manuscript.Align.RIGHT)
            xx = x + width - line.natural;
        else if (jav)
            extra = (width - line.indent - line.natural) / (line.words.size() - 1);
        for (int k = 0; k < line.words.size(); k++) {
            Word w = line.words.get(k);
            for (Seg s : w.segs) {
                page.ops.add(new TextOp(xx, y, s.font, s.size, s.color, s.text, 0));
                if (s.underline) {
                    // Underline and strike offsets and thickness scale with the type size: 13%
                    // below the baseline, 28% above it, 5.5% thick.
                    page.ops.add(new RuleOp(xx, y - s.size * 0.13f, xx + s.width,
                            y - s.size * 0.13f, s.size * 0.055f, s.color));
                }
                if (s.strike) {
                    page.ops.add(new RuleOp(xx, y + s.size * 0.28f, xx + s.width,
                            y + s.size * 0.28f, s.size * 0.055f, s.color));
                }
                xx += s.width;
            }
            if (k < line.words.size() - 1) {
                float gap = w.spaceAfter + extra;
                // A space between two underlined words is underlined too.
                Seg a = w.segs.isEmpty() ? null : w.segs.get(w.segs.size() - 1);
                Seg b = line.words.get(k + 1).segs.isEmpty() ? null
                        : line.words.get(k + 1).segs.get(0);
                if (a != null && b != null && a.underline && b.underline) {
                    float yy = y - a.size * 0.13f;
                    page.ops.add(new RuleOp(xx, yy, xx + gap, yy, a.size * 0.055f, a.color));
                }
                xx += gap;
            }
        }
    }

    /** Greedy wrap for single-style runs such as headings. */
    private List<Line> centeredLines(String text, boolean ital, float size, float maxWidth) {
        Manuscript.Run r = new Manuscript.Run(text, false, ital, false, false, null);
        // Non-italic headings are set in the regular face only, whatever the run's bold flag says.
        return breakLines(ital ? words(List.of(r), size, false) : words(List.of(r), size, true), maxWidth, 0);
    }

    // Pictures and covers

    /**
     * Embeds an image file: the original JPEG bytes, avoiding a generational
     * re-encode, when available; otherwise re-encoded at high quality, or
     * losslessly when it has transparency.
     */
    private PDImageXObject imageX(File file) throws IOException {
        BufferedImage img = Images.read(file);
        String ext = Files2.extension(file.getName());
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            try {
                // The original JPEG bytes are embedded as they are; reading the image above still
                // fails first for an unreadable file.
                return JPEGFactory.createFromByteArray(doc, Files.readAllBytes(file.toPath()));
            } catch (IOException | RuntimeException e) {
                // ImageIO could read it, PDFBox won't re-wrap; re-encode below.
            }
        }
        // Any image with transparency goes to lossless encoding, because JPEG can't carry an alpha
        // channel.
        return img.getColorModel().getTransparency() != Transparency.OPAQUE
                ? LosslessFactory.createFromImage(doc, img)
                : JPEGFactory.createFromImage(doc, img, 0.92f);
    }

    /** {@link #imageX} cached per source, or null when the file cannot be read. */
    private PDImageXObject picture(File file) {
        return pictures.computeIfAbsent(file, f -> {
            try {
                return imageX(f);
            } catch (IOException | RuntimeException e) {
                // Unreadable picture: it is skipped.
                return null;
            }
        });
    }

    /**
     * The cover as a page of its own, centred: an image close to the page's
     * shape fills the page (the overflow is clipped), any other is fitted
     * inside it.
     */
    private Page coverPage() throws IOException {
        Page p = new Page();
        // The decoded cover is kept between layout passes, so it is embedded only once.
        if (coverX == null)
            coverX = imageX(options.coverImage);
        PDImageXObject x = coverX;
        float ratio = (float) x.getWidth() / x.getHeight();
        float page = pageWidth / pageHeight;
        float w;
        float h;
        // Tolerance is relative to the page's shape; for example, page 0.667 and image 0.70 differ
        // by 5%, so the image fills the page.
        if (Math.abs(ratio - page) / page < 0.12f) {
            // Near enough in shape: fill the page.
            if (ratio > page) {
                h = pageHeight;
                w = pageHeight * ratio;
            } else {
                w = pageWidth;
                h = pageWidth / ratio;
            }
        } else if (ratio > page) {
            // Wider than the page: fill the width, centre vertically.
            w = pageWidth;
            h = pageWidth / ratio;
        } else {
            // Taller than the page: fill the height, centre horizontally.
            h = pageHeight;
            w = pageHeight * ratio;
        }
        // Centring with a negative offset lets an overfilling image hang equally off both edges;
        // render clips the excess.
        p.ops.add(new ImageOp(x, (pageWidth - w) / 2, (pageHeight - h) / 2, w, h));
        return p;
    }

    private Page titlePage() {
        Page p = new Page();
        float tSize = size * 2.5f;
        // The title's first baseline sits 30% of the page height below the top edge.
        float y = pageHeight - pageHeight * 0.30f;
        for (Line l : centeredLines(manuscript.title(), false, tSize, textWidth * 0.9f)) {
            drawLine(p, l, Manuscript.Align.CENTER, false, left, textWidth, y);
            y -= tSize * 1.2f;
        }
        if (options.subtitle != null && !options.subtitle.isBlank()) {
            float sSize = size * 1.3f;
            y -= sSize * 0.3f;
            for (Line l : centeredLines(options.subtitle.strip(), true, sSize, textWidth * 0.9f)) {
                drawLine(p, l, Manuscript.Align.CENTER, false, left, textWidth, y);
                y -= sSize * 1.3f;
            }
        }
        float ruleY = y - size * 0.6f;
        float mid = left + textWidth / 2f;
        p.ops.add(new RuleOp(mid - 18f, ruleY, mid + 18f, ruleY, 0.6f, GRAY));
        if (manuscript.author() != null && !manuscript.author().isBlank()) {
            float aSize = size * 1.35f;
            y = ruleY - size * 2.6f;
            for (Line l : centeredLines(manuscript.author(), true, aSize, textWidth * 0.9f)) {
                drawLine(p, l, Manuscript.Align.CENTER, false, left, textWidth, y);
                y -= aSize * 1.3f;
            }
        }
        return p;
    }

    // Review copies

    /** The notice page of an advance reader copy. */
    private Page arcNoticePage() {
        Page p = new Page();
        float y = pageHeight - pageHeight * 0.32f;
        float hSize = size * 1.5f;
        for (Line l : centeredLines("Advance Reader Copy", false, hSize, textWidth)) {
            drawLine(p, l, Manuscript.Align.CENTER, false, left, textWidth, y);
            y -= hSize * 1.25f;
        }
        for (Line l : centeredLines("Not for sale or distribution", true, size * 1.1f, textWidth)) {
            drawLine(p, l, Manuscript.Align.CENTER, false, left, textWidth, y);
            y -= size * 1.5f;
        }
        float ruleY = y - size * 0.8f;
        float mid = left + textWidth / 2f;
        p.ops.add(new RuleOp(mid - 18f, ruleY, mid + 18f, ruleY, 0.6f, GRAY));
        y = ruleY - size * 2.4f;
        for (String line : options.arc.noticeLines()) {
            for (Line l : centeredLines(line, false, size, textWidth * 0.86f)) {
                // Marking each line as last keeps it at its natural width.
                l.last = true;
                drawLine(p, l, Manuscript.Align.CENTER, false, left, textWidth, y);
                y -= size * 1.45f;
            }
            y -= size * 0.7f;
        }
        return p;
    }

    /**
     * The copyright page: its text set ragged right and anchored to the
     * bottom margin.
     */
    private Page copyrightPage() {
        Page p = new Page();
        float cSize = size * 0.85f;
        float leading = cSize * 1.45f;
        List<List<Line>> blocks = new ArrayList<>();
        int total = 0;
        for (String para : options.copyrightText.strip().split("\\R")) {
            List<Line> ls = para.isBlank() ? List.of() : breakLines(
                    words(List.of(new Manuscript.Run(para.strip(), false, false, false, false,
                            null)), cSize, false), textWidth, 0);
            blocks.add(ls);
            // A blank paragraph still takes one line of height, matching the extra step in the
            // drawing loop.
            total += Math.max(1, ls.size());
        }
        // The block is anchored to the bottom, with its last baseline on bottomLimit; for example,
        // 5 lines at 14.45 pt start 57.8 pt above it.
        float y = bottomLimit + (total - 1) * leading;
        for (List<Line> block : blocks) {
            if (block.isEmpty())
                y -= leading;
            for (Line l : block) {
                // Ragged right: never stretched.
                l.last = true;
                drawLine(p, l, Manuscript.Align.LEFT, false, left, textWidth, y);
                y -= leading;
            }
        }
        return p;
    }

    // Contents

    private List<Page> contentsPages(List<Integer> starts) {
        List<Page> result = new ArrayList<>();
        Page p = new Page();
        result.add(p);
        float hSize = size * 1.6f;
        float y = pageHeight - top - size * 2.0f;
        for (Line l : centeredLines("Contents", false, hSize, textWidth)) {
            drawLine(p, l, Manuscript.Align.CENTER, false, left, textWidth, y);
            y -= hSize * 1.2f;
        }
        y -= size * 1.8f;
        float entryStep = size * 1.9f;
        float dotW = width(regular, size, ".");
        for (int i = 0; i < manuscript.chapters().size(); i++) {
            Manuscript.Chapter ch = manuscript.chapters().get(i);
            // The number printed is the zero-based index plus one; the caller's starts are
            // body-relative at this point, then shifted for the links only.
            String numText = Integer.toString(starts.get(i) + 1);
            float numW = width(regular, size, numText);
            float titleW = textWidth - numW - size * 3f;
            List<Line> tLines = breakLines(words(
                    List.of(new Manuscript.Run(ch.title(), false, false, false, false, null)),
                    size, true), titleW, 0);
            // Keep each entry whole on one page.
            if (y - (tLines.size() * size * 1.35f + (entryStep - size * 1.35f)) < bottomLimit) {
                p = new Page();
                result.add(p);
                y = pageHeight - top - size;
            }
            float entryTop = y + size;
            for (int j = 0; j < tLines.size(); j++) {
                Line tl = tLines.get(j);
                tl.last = true;
                drawLine(p, tl, Manuscript.Align.LEFT, false, left, titleW, y);
                if (j == tLines.size() - 1) {
                    float dotsFrom = left + tl.natural + size * 0.6f;
                    float dotsTo = left + textWidth - numW - size * 0.6f;
                    // Dots are spaced at 2.2 dot widths; fewer than two dots are left out, so a
                    // long title can run close to the number.
                    int count = (int) ((dotsTo - dotsFrom) / (dotW * 2.2f));
                    if (count > 1) {
                        String dots = ".".repeat(count);
                        // Leftover space is spread as character spacing, and the run is
                        // right-aligned, so the last dot ends at dotsTo.
                        float gap = (dotsTo - dotsFrom - count * dotW) / count;
                        p.ops.add(new TextOp(dotsTo - count * (dotW + gap) + gap, y,
                                regular, size, GRAY, dots, gap));
                    }
                    p.ops.add(new TextOp(left + textWidth - numW, y, regular, size, INK, numText, 0));
                } else {
                    y -= size * 1.35f;
                }
            }
            // The link covers the entry's full width, from above its first line to below its last
            // baseline.
            p.links.add(new LinkOp(left, y - size * 0.4f, textWidth, entryTop - (y - size * 0.4f), starts.get(i)));
            y = y - entryStep;
        }
        return result;
    }

    // Body

    private List<Integer> layoutBody(List<Page> body, int startIndex) {
        List<Integer> starts = new ArrayList<>();
        float firstIndent = size * 1.5f;
        int done = 0;
        for (Manuscript.Chapter chapter : manuscript.chapters()) {
            Cursor cur = new Cursor(body, chapter);
            // A blank page is inserted so the chapter opens on an even absolute index, that is, a
            // recto.
            if (print && options.chaptersOnRight && (startIndex + body.size()) % 2 == 1)
                body.add(new Page());
            cur.newPage(true);
            // Chapter starts are zero-based indices into the body list.
            starts.add(body.size() - 1);
            // Chapter title, then a short rule beneath it.
            float y = pageHeight - top - (pageHeight - top - bottomLimit) * 0.14f;
            float chapSize = size * 1.85f;
            for (Line line : centeredLines(chapter.title(), false, chapSize, textWidth * 0.88f)) {
                drawLine(cur.page, line, Manuscript.Align.CENTER, false, left, textWidth, y);
                y -= chapSize * 1.25f;
            }
            cur.page.ops.add(new RuleOp(left + textWidth / 2f - 15f, y - size * 0.4f,
                    left + textWidth / 2f + 15f, y - size * 0.4f, 0.6f, GRAY));
            // The cursor is placed one leading above the first body baseline, because
            // placeParagraph subtracts leading before each line.
            cur.y = y - size * 0.4f - size * 2.2f + leading - size;
            cur.fresh = false;
            // drop marks a paragraph that gets no first-line indent: the first after a title, a
            // blank or a picture.
            boolean drop = true;
            for (Manuscript.Paragraph par : chapter.paragraphs()) {
                if (par.isPicture()) {
                    placePicture(cur, par);
                    drop = true;
                    continue;
                }
                if (par.isBlank()) {
                    // A blank paragraph at the top of a fresh page adds no space.
                    if (!cur.fresh)
                        cur.y -= leading;
                    drop = true;
                    continue;
                }
                boolean flow = par.align() == Manuscript.Align.LEFT
                        || par.align() == Manuscript.Align.JUSTIFY;
                // Only flowing text is indented; centred and right-aligned paragraphs never are.
                float indent = options.indentParagraphs && !drop && flow ? firstIndent : 0;
                placeParagraph(cur, breakLines(words(par.runs(), size, false), textWidth, indent),
                        par.align());
                // Without first-line indents, separate paragraphs with space.
                if (!options.indentParagraphs && !cur.fresh)
                    cur.y -= size * 0.7f;
                drop = false;
            }
            if (progress != null)
                progress.accept(++done);
        }
        return starts;
    }

    /** Places a picture at the cursor, moving to the next page when it won't fit. */
    private void placePicture(Cursor cur, Manuscript.Paragraph par) {
        PDImageXObject x = picture(par.picture().file());
        // Unreadable file: the picture is skipped.
        if (x == null)
            return;
        float w = textWidth * par.picture().widthPercent() / 100f;
        // Height follows the image's pixel aspect ratio; the picture is then scaled down so it
        // uses at most 85% of the text block.
        float h = w * x.getHeight() / x.getWidth();
        float pageMax = (pageHeight - top - bottomLimit) * 0.85f;
        if (h > pageMax) {
            w *= pageMax / h;
            h = pageMax;
        }
        float gap = size * 0.6f;
        // The field top is shadowed by the local variable here, so the margin has to be reached
        // through PdfExporter.this.
        float top = cur.fresh ? pageHeight - PdfExporter.this.top
                : cur.y - size * 0.3f - gap;
        if (top - h < bottomLimit) {
            cur.newPage(false);
            top = pageHeight - PdfExporter.this.top;
        }
        float x0 = switch (par.align()) {
            case CENTER -> left + (textWidth - w) / 2f;
            case RIGHT -> left + textWidth - w;
            default -> left;
        };
        cur.page.ops.add(new ImageOp(x, x0, top - h, w, h));
        // As for paragraphs, y is set one leading above the next baseline.
        cur.y = top - h - gap - size * 0.75f + leading;
        cur.fresh = false;
    }

    /** Flows lines onto pages, keeping orphans and widows off page boundaries. */
    private void placeParagraph(Cursor cur, List<Line> lines, Manuscript.Align align) {
        int i = 0;
        while (i < lines.size()) {
            int fits = cur.linesThatFit();
            int remaining = lines.size() - i;
            // No room on this page: start a new page and try again with the same lines.
            if (fits <= 0) {
                cur.newPage(false);
                continue;
            }
            int take = Math.min(fits, remaining);
            // On a fresh page the lines are taken as they come, so an over-long paragraph still
            // makes progress.
            if (take < remaining && !cur.fresh) {
                // A paragraph's first line is never left alone at the bottom of a page that
                // already holds text.
                if (i == 0 && take == 1) {
                    // An orphan would be stranded at the bottom instead.
                    cur.newPage(false);
                    continue;
                }
                // Widow control: one more line moves over when only one would be left for the next
                // page, provided at least two stay behind.
                if (remaining - take == 1 && take > 2)
                    take--;
            }
            for (int k = 0; k < take; k++) {
                cur.y -= leading;
                drawLine(cur.page, lines.get(i + k), align, options.justify, left, textWidth, cur.y);
            }
            cur.fresh = false;
            i += take;
            if (i < lines.size())
                cur.newPage(false);
        }
    }

    /**
     * Folio, the review-copy footer when there is one, and, except on
     * chapter openers, a letterspaced upper-case running head: the book
     * title on even page numbers, the chapter title on odd ones.
     */
    private void decorate(Page p, int pageNumber, boolean chapterStart, Manuscript.Chapter chapter) {
        float headSize = size * 0.8f;
        String num = Integer.toString(pageNumber);
        // The folio is centred horizontally, halfway between the page's bottom edge and the bottom
        // margin.
        p.ops.add(new TextOp(left + (textWidth - width(regular, headSize, num)) / 2f,
                bottomLimit * 0.5f, regular, headSize, GRAY, num, 0));
        // Review copies carry the footer legend on every page.
        if (options.arc != null) {
            float footSize = size * 0.62f;
            List<Line> fl = breakLines(words(List.of(new Manuscript.Run(
                    options.arc.footer(), false, false, false, false, GRAY)), footSize, true),
                    textWidth, 0);
            if (!fl.isEmpty()) {
                fl.get(0).last = true;
                drawLine(p, fl.get(0), Manuscript.Align.CENTER, false, left, textWidth,
                        bottomLimit * 0.5f - headSize * 1.7f);
            }
        }
        if (chapterStart)
            return;
        // pageNumber counts body pages from 1, so page parity for the head is counted from the
        // body's start, not the whole file.
        String head = pageNumber % 2 == 0
                ? manuscript.title()
                : chapter.title();
        head = head.toUpperCase(Locale.ROOT);
        float hSize = size * 0.68f;
        float extra = hSize * 0.12f;
        List<Line> hl = breakLines(words(List.of(new Manuscript.Run(head,
                false, false, false, false, GRAY)), hSize, true), textWidth * 0.8f, 0);
        if (!hl.isEmpty()) {
            Line line = hl.get(0);
            float wide = 0;
            for (Word wd : line.words)
                for (Seg s : wd.segs)
                    wide += s.width + extra * s.text.codePointCount(0, s.text.length());
            for (int k = 0; k < line.words.size() - 1; k++)
                wide += line.words.get(k).spaceAfter + extra;
            float xx = left + (textWidth - wide) / 2f;
            float yy = pageHeight - top * 0.55f;
            for (int k = 0; k < line.words.size(); k++) {
                Word wd = line.words.get(k);
                for (Seg s : wd.segs) {
                    p.ops.add(new TextOp(xx, yy, s.font, s.size, GRAY, s.text, extra));
                    xx += s.width + extra * s.text.codePointCount(0, s.text.length());
                }
                xx += wd.spaceAfter + extra;
            }
        }
    }

    // Output

    private List<PDPage> render() throws IOException {
        List<PDPage> result = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            // Width gets bleed once, on the outer side, while height gets it at top and bottom.
            PDPage pg = new PDPage(new PDRectangle(pageWidth + bleed, pageHeight + 2 * bleed));
            if (print) {
                // The trim box sits flush with the spine: at x=0 on rectos, where bleed is on the
                // right, and at x=bleed on versos.
                pg.setTrimBox(new PDRectangle(isRecto(i) ? 0 : bleed, bleed, pageWidth, pageHeight));
                pg.setBleedBox(pg.getMediaBox());
            }
            doc.addPage(pg);
            result.add(pg);
        }
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            float dx = dx(i);
            // Every drawing shifts up by the bottom bleed, so layout coordinates stay relative to
            // the trim.
            float dy = bleed;
            try (PDPageContentStream cs = new PDPageContentStream(doc, result.get(i))) {
                if (dx != 0 || dy != 0)
                    cs.transform(Matrix.getTranslateInstance(dx, dy));
                for (Object op : p.ops) {
                    if (op instanceof TextOp t) {
                        cs.beginText();
                        cs.setFont(t.font, t.size);
                        cs.setNonStrokingColor(t.color);
                        if (t.charSpacing != 0)
                            cs.setCharacterSpacing(t.charSpacing);
                        cs.newLineAtOffset(t.x, t.y);
                        cs.showText(t.text);
                        // Character spacing lasts in the graphics state across text objects, so it
                        // is reset after the letterspaced run.
                        if (t.charSpacing != 0)
                            cs.setCharacterSpacing(0);
                        cs.endText();
                    } else if (op instanceof RuleOp r) {
                        cs.setStrokingColor(r.color);
                        cs.setLineWidth(r.width);
                        cs.moveTo(r.x1, r.y1);
                        cs.lineTo(r.x2, r.y2);
                        cs.stroke();
                    } else if (op instanceof ImageOp im) {
                        // Clip to the page so an oversized image can't run
                        // past its edges.
                        cs.saveGraphicsState();
                        // The clip is in translated coordinates, so it is exactly the trim area.
                        cs.addRect(0, 0, pageWidth, pageHeight);
                        cs.clip();
                        cs.drawImage(im.image, im.x, im.y, im.w, im.h);
                        cs.restoreGraphicsState();
                    }
                }
                // Review copies also carry their token as invisible text
                // along the bottom edge.
                if (options.arc != null) {
                    cs.beginText();
                    // Rendering mode NEITHER draws nothing, but the text remains extractable.
                    cs.setRenderingMode(RenderingMode.NEITHER);
                    cs.setFont(regular, 2f);
                    cs.newLineAtOffset(left, 3f);
                    cs.showText("jw-arc " + options.arc.token());
                    cs.endText();
                }
            }
            if (!p.links.isEmpty()) {
                List<PDAnnotation> annots = new ArrayList<>();
                for (LinkOp l : p.links) {
                    // Links whose target lies outside the document are dropped.
                    if (l.targetPage < 0 || l.targetPage >= result.size())
                        continue;
                    PDAnnotationLink a = new PDAnnotationLink();
                    // Link rectangles are not covered by the content transform, so the same shift
                    // is added by hand.
                    a.setRectangle(new PDRectangle(l.x + dx, l.y + dy, l.w, l.h));
                    PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
                    bs.setWidth(0);
                    a.setBorderStyle(bs);
                    PDActionGoTo go = new PDActionGoTo();
                    go.setDestination(destination(result.get(l.targetPage)));
                    a.setAction(go);
                    annots.add(a);
                }
                result.get(i).setAnnotations(annots);
            }
        }
        return result;
    }

    /** Whether a page sits on the recto (right-hand) side of the spread when printed. */
    private static boolean isRecto(int index) {
        // Index 0 is the first page, a recto; rectos sit at even indices.
        return index % 2 == 0;
    }

    /** The horizontal shift that puts a page's inner margin next to the gutter. */
    private float dx(int index) {
        // Layout always puts the wide margin on the left. Versos move left by the difference and
        // right by the bleed; for example, left 63, outside 38, bleed 9 gives -16.
        return isRecto(index) ? 0 : outside - left + bleed;
    }

    private PDPageXYZDestination destination(PDPage target) {
        PDPageXYZDestination d = new PDPageXYZDestination();
        d.setPage(target);
        // Views jump to the top of the full media box, bleed included.
        d.setTop((int) (pageHeight + 2 * bleed));
        d.setLeft(0);
        return d;
    }

    private void addOutline(List<PDPage> pdPages, int contentsIndex, int bodyIndex,
            List<Integer> starts) {
        PDDocumentOutline outline = new PDDocumentOutline();
        if (contentsIndex >= 0) {
            PDOutlineItem contentsItem = new PDOutlineItem();
            contentsItem.setTitle("Contents");
            contentsItem.setDestination(destination(pdPages.get(contentsIndex)));
            outline.addLast(contentsItem);
        }
        for (int i = 0; i < manuscript.chapters().size(); i++) {
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle(manuscript.chapters().get(i).title());
            // starts are body-relative, so bodyIndex turns them into absolute page indices.
            item.setDestination(destination(pdPages.get(bodyIndex + starts.get(i))));
            outline.addLast(item);
        }
        outline.openNode();
        doc.getDocumentCatalog().setDocumentOutline(outline);
    }

    private void addInfo() {
        PDDocumentInformation info = doc.getDocumentInformation();
        info.setTitle(manuscript.title());
        if (manuscript.author() != null && !manuscript.author().isBlank())
            info.setAuthor(manuscript.author());
        info.setCreator("JustWrite 2.1.1");
        info.setCreationDate(Calendar.getInstance());
        // Review copies are marked in the metadata as well, with their token.
        if (options.arc != null) {
            info.setSubject("Advance reader copy. Not for sale or distribution.");
            info.setCustomMetadataValue("JustWriteARC", options.arc.token());
        }
        // Viewers show the document title rather than the file name.
        PDViewerPreferences viewer = new PDViewerPreferences(new COSDictionary());
        viewer.setDisplayDocTitle(true);
        doc.getDocumentCatalog().setViewerPreferences(viewer);
    }

    /**
     * Mutable state while flowing one chapter's text: the pages it adds to,
     * the current page and its baseline.
     */
    private final class Cursor {
        /**
         * The page list is shared by every chapter's cursor; each cursor only appends to it.
         */
        final List<Page> body;
        final Manuscript.Chapter chapter;
        Page page;
        float y;
        boolean fresh;

        Cursor(List<Page> body, Manuscript.Chapter chapter) {
            this.body = body;
            this.chapter = chapter;
        }

        void newPage(boolean chapterStart) {
            page = new Page();
            body.add(page);
            decorate(page, body.size(), chapterStart, chapter);
            // The first baseline of a new page is one size below the top margin; y starts one
            // leading above it.
            y = pageHeight - top - size + leading;
            fresh = true;
        }

        /** Lines of the current leading that fit above the bottom margin, rounded so a line never straddles it. */
        int linesThatFit() {
            // The small epsilon absorbs float error; for example, (700 − 58) / 14 = 45.86 gives 45
            // lines.
            return (int) Math.floor((y - bottomLimit) / leading + 0.001f);
        }
    }
}

package justwrite.export;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import justwrite.Files2;
import justwrite.Images;
import justwrite.RtfStore;

/**
 * Streams a {@link Manuscript} to a Rich Text Format (*.rtf) file.
 *
 * <p>RTF is a single flat stream: all styling is inline control words, with
 * groups {@code {...}} for special parts (info, footer, pictures).</p>
 *
 * <p>Pictures are written as {@code \pict\pngblip|\jpegblip} hex dumps,
 * encoded via {@link Images#encodeForExport}. Page breaks ({@code \pagebb})
 * provide the chapter breaks.</p>
 */
public final class RtfExporter {

    /**
     * Indexed by a nibble value (0–15) to turn picture bytes into lowercase hex pairs.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final Manuscript manuscript;
    private final ExportOptions options;
    /**
     * Distinct run colors in first-seen order; the color at list index i becomes RTF color table
     * entry i+1, because entry 0 is the empty auto color.
     */
    private final List<Color> colors = new ArrayList<>();
    /**
     * Every part of the document is appended here, in output order, before anything touches the
     * file.
     */
    private final StringBuilder sb = new StringBuilder();

    private RtfExporter(Manuscript manuscript, ExportOptions options) {
        this.manuscript = manuscript;
        this.options = options;
    }

    /** Writes {@code manuscript} with {@code options} to {@code file}. */
    public static void export(Manuscript manuscript, ExportOptions options, File file)
            throws IOException {
        // A new instance per call, so the color list and buffer start empty and a buffer is never
        // written twice.
        new RtfExporter(manuscript, options).write(file);
    }

    // --- pictures -------------------------------------------------------------------

    private void appendPicture(Images.Encoded enc, float goalPtW, float goalPtH) {
        // \picw and \pich take the encoded pixel size, while the goal sizes are the displayed size
        // in twips, e.g. a 144pt goal width gives \picwgoal2880.
        sb.append("{\\pict").append(enc.mimeType().equals("image/png")
                        ? "\\pngblip" : "\\jpegblip")
                .append("\\picw").append(enc.width())
                .append("\\pich").append(enc.height())
                .append("\\picwgoal").append(toTwips(goalPtW))
                .append("\\pichgoal").append(toTwips(goalPtH)).append('\n');
        // Hex dump, wrapped every 64 bytes (128 hex chars).
        byte[] d = enc.data();
        for (int i = 0; i < d.length; i++) {
            // Writes the high nibble, then the low one; the & 0xF mask removes sign extension, so
            // byte -1 (0xFF) shifted right gives -1, masks to 15, and prints "ff".
            sb.append(HEX[(d[i] >> 4) & 0xF]).append(HEX[d[i] & 0xF]);
            if (i % 64 == 63) sb.append('\n');
        }
        sb.append('}');
    }

    private int toTwips(float documentPoints) {
        // 20 twips per point, e.g. a 612pt page width becomes 12240.
        return Math.round(documentPoints * 20f);
    }

    /** Render font size (document points) in RTF half-points. */
    private int toHalfPoints(float renderPoints) {
        // \fs counts half-points, so 12pt gives 24; the floor of 2 keeps tiny sizes valid, e.g.
        // 0.4pt rounds to 1 and is raised to 2.
        return Math.max(2, Math.round(renderPoints * 2f));
    }

    // --- document -------------------------------------------------------------------

    private void write(File file) throws IOException {
        // Collect text colors for the color table.
        for (Manuscript.Chapter ch : manuscript.chapters())
            for (Manuscript.Paragraph p : ch.paragraphs())
                for (Manuscript.Run r : p.runs())
                    if (r.color() != null && !colors.contains(r.color()))
                        colors.add(r.color());

        // The built-in font marker is not a usable font name, so a fixed roman face is named
        // instead, matching the \froman family declared below.
        String font = options.font.equals(FontResolver.BUILT_IN)
                ? "Times New Roman" : options.font;
        int baseHp = toHalfPoints(options.fontSize);
        ExportOptions.PageSize ps = options.pageSize;

        sb.append("{\\rtf1\\ansi\\ansicpg1252\\deff0\\uc1\n");
        // Font table.
        sb.append("{\\fonttbl{\\f0\\froman\\fcharset0 ");
        RtfStore.escapeText(sb, font);
        sb.append(";}}\n");
        // Color table entry 0 (auto) is empty.
        if (!colors.isEmpty()) {
            // The bare ';' right after \colortbl is the empty auto entry 0, so the first collected
            // color is addressed as \cf1.
            sb.append("{\\colortbl;");
            for (Color c : colors)
                sb.append("\\red").append(c.getRed())
                        .append("\\green").append(c.getGreen())
                        .append("\\blue").append(c.getBlue()).append(';');
            sb.append("}\n");
        }
        // Minimal stylesheet: a Normal style and a heading style.
        sb.append("{\\stylesheet{\\s0\\f0\\fs").append(baseHp).append(" Normal;}"
        ).append("{\\s1\\outlinelevel0\\keepn\\qc\\f0\\fs")
                .append(toHalfPoints(options.fontSize * 1.85f))
                .append("\\sbasedon0\\snext0 heading 1;}}\n");
        // Document info.
        sb.append("{\\info{\\title ");
        RtfStore.escapeText(sb, manuscript.title());
        sb.append('}');
        // The author entry is written only when it is non-blank, so the info group may hold the
        // title alone.
        if (manuscript.author() != null && !manuscript.author().isBlank()) {
            sb.append("{\\author ");
            RtfStore.escapeText(sb, manuscript.author());
            sb.append('}');
        }
        sb.append("}\n");
        // One side value is used for both the left and the right margin.
        sb.append("\\paperw").append(toTwips(ps.width))
                .append("\\paperh").append(toTwips(ps.height))
                .append("\\margl").append(toTwips(ps.side))
                .append("\\margr").append(toTwips(ps.side))
                .append("\\margt").append(toTwips(ps.top))
                .append("\\margb").append(toTwips(ps.bottom))
                .append("\\widowctrl\\ftnbj\n");

        // Front matter goes in its own section; the body section that follows
        // restarts page numbers at 1.
        boolean front = false;
        // front records that a section has already been opened, so later parts skip \sectd;
        // lastWasFront records that an earlier front page exists, so the next part starts with
        // \pagebb.
        boolean lastWasFront = false;
        if (options.hasCover()) {
            Images.Encoded ci = Images.encodeForExport(options.coverImage);
            // Fits the cover within the printable width and 94% of the printable height while
            // keeping its aspect ratio. E.g. inner 468, maxH 648×0.94 = 609.12, and a 1000×1500
            // image give scale min(0.468, 0.406) = 0.406, so the cover is about 406×609pt.
            float inner = ps.width - 2 * ps.side;
            float maxH = (ps.height - ps.top - ps.bottom) * 0.94f;
            float scale = Math.min(inner / ci.width(), maxH / ci.height());
            sb.append("\\sectd\n\\pard\\plain\\qc");
            appendPicture(ci, ci.width() * scale, ci.height() * scale);
            sb.append("\\par\n");
            front = lastWasFront = true;
        }
        if (options.includeTitlePage) {
            // Opens a section only if no cover came first, and breaks the page only if one did.
            sb.append(front ? "" : "\\sectd\n")
                    .append("\\pard\\plain\\qc").append(lastWasFront ? "\\pagebb" : "")
                    .append("\\sb").append(toTwips(ps.height * 0.25f))
                    .append("\\sa").append(toTwips(options.fontSize * 2f))
                    .append("\\f0\\fs").append(toHalfPoints(options.fontSize * 2.5f));
            // The space ends the last control word, so the text that follows is not read as part
            // of it.
            sb.append(' ');
            RtfStore.escapeText(sb, manuscript.title());
            sb.append("\\par\n");
            if (options.subtitle != null && !options.subtitle.isBlank()) {
                sb.append("\\pard\\plain\\qc\\f0\\fs")
                        .append(toHalfPoints(options.fontSize * 1.3f))
                        .append("{\\i ");
                RtfStore.escapeText(sb, options.subtitle.strip());
                sb.append("}\\par\n");
            }
            if (manuscript.author() != null && !manuscript.author().isBlank()) {
                sb.append("\\pard\\plain\\qc\\sb")
                        .append(toTwips(options.fontSize)).append("\\f0\\fs")
                        .append(toHalfPoints(options.fontSize * 1.35f))
                        .append("{\\i ");
                RtfStore.escapeText(sb, manuscript.author());
                sb.append("}\\par\n");
            }
            front = lastWasFront = true;
        }
        if (options.includeCopyright && !options.copyrightText.isBlank()) {
            if (!front) sb.append("\\sectd\n");
            boolean first = true;
            // \R splits on any line-break style; strip() first removes leading and trailing blank
            // lines, but blank lines inside the text still become empty paragraphs.
            for (String line : options.copyrightText.strip().split("\\R")) {
                // Only the first line gets the page break and the large space before it, which
                // pushes the whole block 45% of the page height down.
                sb.append("\\pard\\plain\\ql").append(first && lastWasFront ? "\\pagebb" : "")
                        .append(first ? "\\sb" + toTwips(ps.height * 0.45f) : "")
                        .append("\\sa80\\f0\\fs").append(toHalfPoints(options.fontSize * 0.85f));
                sb.append(' ');
                RtfStore.escapeText(sb, line.strip());
                sb.append("\\par\n");
                first = false;
            }
            front = lastWasFront = true;
        }
        if (options.includeContents && !manuscript.chapters().isEmpty()) {
            if (!front) sb.append("\\sectd\n");
            sb.append("\\pard\\plain\\qc").append(lastWasFront ? "\\pagebb" : "")
                    .append("\\sb").append(toTwips(options.fontSize * 2f))
                    .append("\\sa").append(toTwips(options.fontSize * 2.5f))
                    .append("\\f0\\fs").append(toHalfPoints(options.fontSize * 1.6f))
                    .append(" Contents\\par\n");
            // The contents page lists chapter titles only, with no page numbers.
            for (Manuscript.Chapter chapter : manuscript.chapters()) {
                sb.append("\\pard\\plain\\ql\\sa")
                        .append(toTwips(options.fontSize * 0.6f))
                        .append("\\f0\\fs").append(baseHp).append(' ');
                RtfStore.escapeText(sb, chapter.title());
                sb.append("\\par\n");
            }
            front = true;
        }

        // Page-number footer, in rich field form.
        String footer = "{\\footer\\pard\\plain\\qc\\f0\\fs"
                + toHalfPoints(options.fontSize * 0.85f)
                + " {\\field{\\*\\fldinst PAGE }{\\fldrslt 1}}\\par}\n";
        // With front matter present, the front section is closed and the body starts on a new page
        // with numbering restarted at 1. The footer group follows the body's \sectd, so it is
        // defined for the body section.
        if (front) sb.append("\\sect\\sectd\\sbkpage\\pgnrestart\\pgnstarts1\n").append(footer);
        else sb.append("\\sectd\n").append(footer);

        // The two options exclude each other: a first-line indent of 1.5× the font size with no
        // space after, or no indent with 0.7× space after. E.g. at 12pt this gives \fi360 or
        // \sa168.
        int firstLineTwips = options.indentParagraphs ? toTwips(options.fontSize * 1.5f) : 0;
        int afterTwips = options.indentParagraphs ? 0 : toTwips(options.fontSize * 0.7f);

        boolean firstChapter = true;
        // Each chapter opens with a heading paragraph in style s1. The first has no \pagebb
        // because it already starts the body section or the document.
        for (Manuscript.Chapter chapter : manuscript.chapters()) {
            // Chapter title, marked as an outline-level-0 heading.
            sb.append("\\pard\\plain\\s1\\outlinelevel0\\keepn\\qc")
                    .append(firstChapter ? "" : "\\pagebb")
                    .append("\\sb").append(toTwips(ps.height * 0.12f))
                    .append("\\sa").append(toTwips(options.fontSize * 3f))
                    .append("\\f0\\fs").append(toHalfPoints(options.fontSize * 1.85f));
            sb.append(' ');
            RtfStore.escapeText(sb, chapter.title());
            sb.append("\\par\n");
            firstChapter = false;

            // True at chapter start and after a picture or blank paragraph, and it suppresses the
            // first-line indent of the next text paragraph.
            boolean afterBreak = true;
            for (Manuscript.Paragraph p : chapter.paragraphs()) {
                if (p.isPicture()) {
                    Images.Encoded enc = Images.encodeForExport(p.picture().file());
                    float innerW = ps.width - 2 * ps.side;
                    // The width is a percentage of the printable width, and the height keeps the
                    // image's aspect ratio, e.g. 50% of 468 gives 234, and an 800×600 image then
                    // gets 175.5.
                    float goalW = innerW * p.picture().widthPercent() / 100f;
                    float goalH = goalW * enc.height() / (float) enc.width();
                    // Cap height so a very tall, narrow image can't overflow the page.
                    float maxH = (ps.height - ps.top - ps.bottom) * 0.85f;
                    // Scales the width by the same factor used to cut the height, so the aspect
                    // ratio survives, e.g. a goalH of 800 against a maxH of 550.8 multiplies the
                    // width by about 0.69.
                    if (goalH > maxH) {
                        goalW *= maxH / goalH;
                        goalH = maxH;
                    }
                    // Pictures have no justified form, so JUSTIFY and any other value fall back to
                    // left.
                    String just = switch (p.align()) {
                        case CENTER -> "\\qc";
                        case RIGHT -> "\\qr";
                        default -> "\\ql";
                    };
                    sb.append("\\pard\\plain\\s0").append(just)
                            .append("\\sb120\\sa120 ");
                    appendPicture(enc, goalW, goalH);
                    sb.append("\\par\n");
                    afterBreak = true;
                    continue;
                }
                if (p.isBlank()) {
                    sb.append("\\pard\\plain\\s0\\f0\\fs").append(baseHp).append("\\par\n");
                    afterBreak = true;
                    continue;
                }
                String just = switch (p.align()) {
                    case CENTER -> "\\qc";
                    case RIGHT -> "\\qr";
                    case JUSTIFY -> "\\qj";
                    // An explicit paragraph alignment wins; only the default case uses the global
                    // justify option.
                    default -> options.justify ? "\\qj" : "\\ql";
                };
                // Centered and right-aligned paragraphs never get a first-line indent, nor does
                // the first one after a break.
                boolean noIndent = afterBreak || p.align() == Manuscript.Align.CENTER
                        || p.align() == Manuscript.Align.RIGHT;
                // \sl276 with \slmult1 sets line spacing to 276/240 = 1.15 lines.
                sb.append("\\pard\\plain\\s0").append(just)
                        .append("\\fi").append(noIndent ? 0 : firstLineTwips)
                        .append("\\sa").append(afterTwips)
                        .append("\\sl276\\slmult1\\f0\\fs").append(baseHp).append(' ');
                for (Manuscript.Run r : p.runs()) {
                    StringBuilder attrs = new StringBuilder();
                    if (r.bold()) attrs.append("\\b");
                    if (r.italic()) attrs.append("\\i");
                    if (r.underline()) attrs.append("\\ul");
                    if (r.strike()) attrs.append("\\strike");
                    // +1 skips the empty auto entry; the color is always found, because the first
                    // pass collected every run color.
                    if (r.color() != null) attrs.append("\\cf").append(colors.indexOf(r.color()) + 1);
                    if (attrs.length() > 0) {
                        // The braces limit the attributes to this run so they do not carry over
                        // into the next one; runs without attributes are written without a group.
                        sb.append('{').append(attrs).append(' ');
                        RtfStore.escapeText(sb, r.text());
                        sb.append('}');
                    } else {
                        RtfStore.escapeText(sb, r.text());
                    }
                }
                sb.append("\\par\n");
                afterBreak = false;
            }
        }
        // Closes the outer \rtf1 group opened at the start of the header.
        sb.append("}\n");
        // getBytes with US_ASCII replaces any character outside ASCII with '?', so the buffer is
        // expected to hold only ASCII by this point.
        Files2.writeAtomically(file, sb.toString().getBytes(StandardCharsets.US_ASCII));
    }
}

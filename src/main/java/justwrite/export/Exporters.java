package justwrite.export;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import justwrite.Files2;

/** Dispatcher from the dialog's {@link ExportOptions} to a concrete writer. */
public final class Exporters {

    private Exporters() {}

    /**
     * Files written by one export. Print format with a cover wrap yields two -- the interior
     * (the selected path) and the cover (its sibling).
     */
    public record Result(List<File> files, int pages, String spineNote) {}

    /** Export {@code manuscript} to {@code target} using the chosen options. */
    public static Result export(Manuscript manuscript, ExportOptions options, File target,
            IntConsumer pages) throws IOException {
        // The interior target is always listed first, even for formats that write only that file,
        // so callers can take files().get(0) as the selected path.
        List<File> written = new ArrayList<>();
        written.add(target);
        // Stays 0 for every format but PDF and PRINT; only the PDF writer reports a page count.
        int printedPages = 0;
        String spineNote = null;
        switch (options.format) {
            case PDF -> printedPages = PdfExporter.export(manuscript, options, target, pages);
            case PRINT -> {
                printedPages = PdfExporter.export(manuscript, options, target, pages);
                // The cover is skipped silently when the option is off or the image is not an
                // existing file, leaving a one-file result with a null spine note.
                if (options.coverWrap && options.coverImage != null && options.coverImage.isFile()) {
                    File cover = coverFileFor(target);
                    // The cover needs the interior's final page count, so it must be written after
                    // the interior.
                    spineNote = CoverWrapExporter.export(manuscript, options, printedPages, cover);
                    written.add(cover);
                }
            }
            case DOCX -> DocxExporter.export(manuscript, options, target);
            case EPUB -> EpubExporter.export(manuscript, options, target);
            case RTF -> RtfExporter.export(manuscript, options, target);
            case TXT -> exportText(manuscript, options, target);
        }
        return new Result(written, printedPages, spineNote);
    }

    /**
     * The cover sibling of an interior target: the same name with its extension stripped and any
     * trailing {@code - interior} removed, followed by {@code " - cover.pdf"}. An "Untitled-1.pdf"
     * interior is therefore accompanied by "Untitled-1 - cover.pdf".
     */
    public static File coverFileFor(File target) {
        // Case-insensitive and tolerant of spacing around the dash, so "Book - Interior.pdf" and
        // "Book-interior.pdf" both yield "Book - cover.pdf".
        String base = Files2.stripExtension(target.getName()).replaceAll("(?i)\\s*-\\s*interior$", "");
        // The absolute file is taken first so a bare relative name still has a parent directory.
        return new File(target.getAbsoluteFile().getParentFile(), base + " - cover.pdf");
    }

    private static void exportText(Manuscript m, ExportOptions o, File target) throws IOException {
        String newline = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        if (o.includeTitlePage) {
            sb.append(m.title()).append(newline);
            if (o.subtitle != null && !o.subtitle.isBlank()) sb.append(o.subtitle.strip()).append(newline);
            if (m.author() != null && !m.author().isBlank()) {
                sb.append("by ").append(m.author()).append(newline);
            }
            // Two newlines after the last line of the block leave one blank line before what
            // follows.
            sb.append(newline).append(newline);
        }
        if (o.includeCopyright && !o.copyrightText.isBlank()) {
            sb.append(o.copyrightText.strip().replaceAll("\\R", newline))
                    .append(newline).append(newline).append(newline);
        }
        if (o.includeContents && !m.chapters().isEmpty()) {
            sb.append("Contents").append(newline).append(newline);
            for (Manuscript.Chapter ch : m.chapters()) {
                sb.append("    ").append(ch.title()).append(newline);
            }
            sb.append(newline).append(newline);
        }
        boolean first = true;
        for (Manuscript.Chapter ch : m.chapters()) {
            // Chapters are separated by two blank lines; the first chapter gets none, so the file
            // does not start blank after the front matter.
            if (!first) sb.append(newline).append(newline).append(newline);
            first = false;
            sb.append(ch.title()).append(newline);
            // The underline matches the title length but is clamped to 3..60 dashes: an empty
            // title still gets "---", a 100-character title gets 60.
            sb.append("-".repeat(Math.max(3, Math.min(60, ch.title().length()))))
              .append(newline).append(newline);
            for (Manuscript.Paragraph p : ch.paragraphs()) {
                // Picture paragraphs have no text in plain output, so a marker keeps their place
                // visible.
                sb.append(p.isPicture() ? "[Picture]" : p.text()).append(newline);
            }
        }
        Files2.writeAtomically(target, sb.toString());
    }
}

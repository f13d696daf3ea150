package justwrite.export;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import justwrite.Images;
import justwrite.arc.ArcMark;

/**
 * Writes a {@link Manuscript} as an EPUB 3 book: a cover, title, reader-copy notice, copyright
 * and contents page as the options ask, then one XHTML file per chapter. E-readers choose their
 * own fonts and sizes, so no font size is fixed.
 *
 * <p>A reader copy ({@code options.arc}) carries three marks: its token in the package and the
 * notice page, the notice lines with the copy code, and the invisible mark woven into the spaces
 * of each chapter's text.</p>
 */
public final class EpubExporter {

    private final Manuscript manuscript;
    private final ExportOptions options;
    private final ArcMark.Weaver weaver;
    /** Spaces passed through the weaver since the mark last started. */
    private int woven;
    /** Files in reading order (id, href, media type, properties). */
    private final List<String[]> items = new ArrayList<>();
    private final List<String> spine = new ArrayList<>();
    private int pictures;

    private EpubExporter(Manuscript manuscript, ExportOptions options) {
        this.manuscript = manuscript;
        this.options = options;
        this.weaver = options.arc == null ? null : options.arc.weaver();
    }

    /** Writes {@code manuscript} with {@code options} to {@code file}. */
    public static void export(Manuscript manuscript, ExportOptions options, File file) throws IOException {
        new EpubExporter(manuscript, options).write(file);
    }

    private void write(File file) throws IOException {
        try (Xml.ZipWriter zip = new Xml.ZipWriter(file)) {
            zip.stored("mimetype", Xml.utf8("application/epub+zip"));
            zip.add("META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\""
                    + " media-type=\"application/oebps-package+xml\"/></rootfiles>\n</container>\n");
            zip.add("OEBPS/style.css", css());
            items.add(new String[] {"css", "style.css", "text/css", null});

            if (options.hasCover()) {
                String img = picture(zip, options.coverImage, "cover-image");
                page(zip, "cover", "Cover", "<div class=\"cover\"><img src=\"" + img + "\" alt=\"Cover\"/></div>");
            }
            if (options.includeTitlePage) {
                StringBuilder b = new StringBuilder("<div class=\"title-page\">\n<h1 class=\"book-title\">")
                        .append(Xml.esc(manuscript.title())).append("</h1>\n");
                if (options.subtitle != null && !options.subtitle.isBlank()) {
                    b.append("<p class=\"subtitle\">").append(Xml.esc(options.subtitle.strip())).append("</p>\n");
                }
                if (manuscript.author() != null && !manuscript.author().isBlank()) {
                    b.append("<p class=\"author\">").append(Xml.esc(manuscript.author())).append("</p>\n");
                }
                page(zip, "title", manuscript.title(), b.append("</div>").toString());
            }
            if (options.arc != null) {
                StringBuilder b = new StringBuilder("<div class=\"notice\">\n<h1>Advance Reader Copy</h1>\n"
                        + "<p class=\"center\"><i>Not for sale or distribution</i></p>\n");
                for (String line : options.arc.noticeLines()) {
                    b.append("<p class=\"center\">").append(Xml.esc(line)).append("</p>\n");
                }
                page(zip, "notice", "Advance Reader Copy", b.append("</div>").toString());
            }
            if (options.includeCopyright && !options.copyrightText.isBlank()) {
                StringBuilder b = new StringBuilder("<div class=\"copyright\">\n");
                for (String line : options.copyrightText.strip().split("\\R")) {
                    b.append("<p>").append(Xml.esc(line.strip())).append("</p>\n");
                }
                page(zip, "copyright", "Copyright", b.append("</div>").toString());
            }
            if (options.includeContents && !manuscript.chapters().isEmpty()) {
                page(zip, "contents", "Contents", "<h1>Contents</h1>\n" + contentsList());
            }
            int n = 0;
            for (Manuscript.Chapter chapter : manuscript.chapters()) {
                page(zip, "chapter-" + ++n, chapter.title(), chapterBody(zip, chapter));
            }
            zip.add("OEBPS/nav.xhtml", xhtml("Contents", "<nav epub:type=\"toc\" id=\"toc\">\n<h1>Contents</h1>\n"
                    + contentsList() + "</nav>"));
            items.add(new String[] {"nav", "nav.xhtml", "application/xhtml+xml", "nav"});
            zip.add("OEBPS/content.opf", opf());
            zip.commit();
        }
    }

    private String contentsList() {
        StringBuilder b = new StringBuilder("<ol>\n");
        int n = 0;
        for (Manuscript.Chapter chapter : manuscript.chapters()) {
            b.append("<li><a href=\"chapter-").append(++n).append(".xhtml\">").append(Xml.esc(chapter.title()))
                    .append("</a></li>\n");
        }
        // A book without chapters still needs one entry in its navigation list.
        if (n == 0) b.append("<li><a href=\"nav.xhtml\">").append(Xml.esc(manuscript.title())).append("</a></li>\n");
        return b.append("</ol>\n").toString();
    }

    private String chapterBody(Xml.ZipWriter zip, Manuscript.Chapter chapter) throws IOException {
        if (weaver != null) {
            // Each chapter file is read on its own, so each carries a whole mark.
            weaver.restart();
            woven = 0;
        }
        StringBuilder b = new StringBuilder("<h1 class=\"chapter\">").append(Xml.esc(chapter.title())).append("</h1>\n");
        boolean afterBreak = true;
        for (Manuscript.Paragraph p : chapter.paragraphs()) {
            if (p.isPicture()) {
                String img = picture(zip, p.picture().file(), null);
                b.append("<div class=\"").append(align(p.align(), false)).append(" figure\"><img src=\"").append(img)
                        .append("\" alt=\"\" style=\"width:").append(p.picture().widthPercent()).append("%\"/></div>\n");
                afterBreak = true;
                continue;
            }
            if (p.isBlank()) {
                b.append("<p class=\"blank\">&#160;</p>\n");
                afterBreak = true;
                continue;
            }
            boolean noIndent = afterBreak || p.align() == Manuscript.Align.CENTER
                    || p.align() == Manuscript.Align.RIGHT;
            b.append("<p class=\"").append(align(p.align(), true)).append(noIndent ? " first" : "").append("\">");
            for (Manuscript.Run r : p.runs()) {
                String text = Xml.esc(weave(r.text()));
                // A text node of spaces alone would be taken for layout and lose its mark.
                if (text.isBlank()) text = text.replace(" ", "&#32;");
                StringBuilder style = new StringBuilder();
                if (r.underline() || r.strike()) {
                    style.append("text-decoration:").append(r.underline() ? " underline" : "")
                            .append(r.strike() ? " line-through" : "").append(';');
                }
                if (r.color() != null) style.append("color:#").append(Xml.hex(r.color())).append(';');
                if (r.bold()) text = "<b>" + text + "</b>";
                if (r.italic()) text = "<i>" + text + "</i>";
                if (!style.isEmpty()) text = "<span style=\"" + style + "\">" + text + "</span>";
                b.append(text);
            }
            b.append("</p>\n");
            afterBreak = false;
        }
        return b.toString();
    }

    /** Passes body text through the reader-copy weaver, starting the mark again once it is whole. */
    private String weave(String text) {
        if (weaver == null) return text;
        StringBuilder out = new StringBuilder(text.length() + 16);
        int from = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') continue;
            out.append(weaver.weave(text.substring(from, i + 1)));
            from = i + 1;
            if (++woven == ArcMark.Weaver.SPACES) {
                weaver.restart();
                woven = 0;
            }
        }
        return out.append(text, from, text.length()).toString();
    }

    private String align(Manuscript.Align a, boolean text) {
        return switch (a) {
            case CENTER -> "center";
            case RIGHT -> "right";
            case JUSTIFY -> "justify";
            default -> text && options.justify ? "justify" : "left";
        };
    }

    /** Adds a picture to the book and returns its path from the pages. */
    private String picture(Xml.ZipWriter zip, File file, String properties) throws IOException {
        Images.Encoded enc = Images.encodeForExport(file);
        boolean png = enc.mimeType().equals("image/png");
        String href = "images/" + (properties != null ? "cover" : "picture-" + ++pictures) + (png ? ".png" : ".jpg");
        zip.add("OEBPS/" + href, enc.data());
        items.add(new String[] {properties != null ? "cover-image" : "picture-" + pictures, href,
                png ? "image/png" : "image/jpeg", properties});
        return href;
    }

    private void page(Xml.ZipWriter zip, String id, String title, String body) throws IOException {
        zip.add("OEBPS/" + id + ".xhtml", xhtml(title, body));
        items.add(new String[] {id, id + ".xhtml", "application/xhtml+xml", null});
        spine.add(id);
    }

    private String language() {
        return options.language == null || options.language.isBlank() ? "en" : options.language;
    }

    private String xhtml(String title, String body) {
        String head = options.arc == null ? "" : "<meta name=\"jw-arc\" content=\"" + Xml.esc(options.arc.token()) + "\"/>\n";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\""
                + Xml.esc(language()) + "\" lang=\"" + Xml.esc(language()) + "\">\n<head>\n<meta charset=\"UTF-8\"/>\n<title>"
                + Xml.esc(title) + "</title>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/>\n" + head
                + "</head>\n<body>\n" + body + "\n</body>\n</html>\n";
    }

    private String opf() {
        String id = options.isbn != null && !options.isbn.isBlank()
                ? "urn:isbn:" + options.isbn.strip()
                : "urn:uuid:" + UUID.nameUUIDFromBytes((manuscript.title() + "\n" + manuscript.author())
                        .getBytes(StandardCharsets.UTF_8));
        String title = manuscript.title() + (options.subtitle != null && !options.subtitle.isBlank()
                ? ": " + options.subtitle.strip() : "");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"book-id\">\n"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");
        b.append("<dc:identifier id=\"book-id\">").append(Xml.esc(id)).append("</dc:identifier>\n");
        b.append("<dc:title>").append(Xml.esc(title)).append("</dc:title>\n");
        if (manuscript.author() != null && !manuscript.author().isBlank()) {
            b.append("<dc:creator>").append(Xml.esc(manuscript.author())).append("</dc:creator>\n");
        }
        b.append("<dc:language>").append(Xml.esc(language())).append("</dc:language>\n");
        if (options.synopsis != null && !options.synopsis.isBlank()) {
            b.append("<dc:description>").append(Xml.esc(options.synopsis.strip())).append("</dc:description>\n");
        }
        if (options.genre != null && !options.genre.isBlank()) {
            b.append("<dc:subject>").append(Xml.esc(options.genre.strip())).append("</dc:subject>\n");
        }
        b.append("<meta property=\"dcterms:modified\">").append(Instant.now().truncatedTo(ChronoUnit.SECONDS))
                .append("</meta>\n");
        if (options.arc != null) b.append("<meta name=\"jw-arc\" content=\"").append(Xml.esc(options.arc.token())).append("\"/>\n");
        b.append("</metadata>\n<manifest>\n");
        for (String[] item : items) {
            b.append("<item id=\"").append(item[0]).append("\" href=\"").append(item[1]).append("\" media-type=\"")
                    .append(item[2]).append('"').append(item[3] == null ? "" : " properties=\"" + item[3] + "\"")
                    .append("/>\n");
        }
        b.append("</manifest>\n<spine>\n");
        for (String idref : spine) b.append("<itemref idref=\"").append(idref).append("\"/>\n");
        return b.append("</spine>\n</package>\n").toString();
    }

    private String css() {
        String font = options.font == null || options.font.equals(FontResolver.BUILT_IN) ? "serif"
                : "\"" + options.font.replace("\"", "") + "\", serif";
        String paragraphs = options.indentParagraphs
                ? "p { margin: 0; text-indent: 1.5em; }\np.first { text-indent: 0; }\n"
                : "p { margin: 0 0 0.7em 0; text-indent: 0; }\n";
        return "body { font-family: " + font + "; line-height: 1.4; }\n" + paragraphs
                + "h1 { text-align: center; font-weight: normal; margin: 2em 0 1.5em; page-break-before: always; }\n"
                + ".left { text-align: left; }\n.center { text-align: center; text-indent: 0; }\n"
                + ".right { text-align: right; text-indent: 0; }\n.justify { text-align: justify; }\n"
                + ".figure { margin: 0.6em 0; text-indent: 0; }\n.figure img { max-width: 100%; }\n"
                + ".cover { text-align: center; }\n.cover img { max-width: 100%; max-height: 100%; }\n"
                + ".title-page { text-align: center; margin-top: 25%; }\n"
                + "h1.book-title { font-size: 2.5em; page-break-before: avoid; }\n"
                + ".subtitle { font-style: italic; font-size: 1.3em; text-indent: 0; }\n"
                + ".author { font-style: italic; font-size: 1.35em; margin-top: 1em; text-indent: 0; }\n"
                + ".copyright { margin-top: 45%; font-size: 0.85em; }\n.copyright p { text-indent: 0; }\n"
                + "ol { list-style: none; padding: 0; }\n";
    }
}

package justwrite.arc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import justwrite.Files2;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Works out who an advance reader copy was made for, from the file and
 * the books in the caller's library. It looks for the encrypted token,
 * then the invisible mark woven into the spaces of the text, then a
 * copy code printed in it. File reading and lookup only, no UI.
 */
public final class ArcIdentifier {

    /** One book in the caller's library whose ARCs are worth searching. */
    public record Source(String bookTitle, byte[] key, ArcRegister register) {}

    /** A resolved reader, and where the file resolved them from. */
    public record Match(String email, String code, String date,
                        String bookTitle, String format, String how) {}

    /** Either a match, or a message saying why there is none. */
    public record Result(Match match, String message) {}

    // A copy code as it prints in a book: two groups of four characters
    // from the code alphabet, joined by a dash.
    private static final Pattern VISIBLE_CODE = Pattern.compile(
        "\\b([0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4})\\b");

    /** Most text read from a plain file, or from one entry of an archive. */
    private static final long MAX_TEXT = 64 * 1024 * 1024;

    private ArcIdentifier() {}

    /** What a file gives up: encrypted tokens, codes from the invisible
     *  mark with how often each was found, and printed copy codes, each
     *  kept in the order found. */
    static final class Found {
        final List<String> tokens = new ArrayList<>();
        final Map<String, Integer> woven = new LinkedHashMap<>();
        final List<String> visible = new ArrayList<>();

        /** Tokens are looked for in the raw text; for HTML, tags are
         *  removed and entities decoded before the invisible mark and
         *  printed codes are looked for. */
        void text(String body, boolean html) {
            for (String token : ArcMark.findTokens(body)) {
                // Duplicates are skipped so each token is tried only once, in the order first
                // found.
                if (!tokens.contains(token)) tokens.add(token);
            }
            // Tokens are searched before tags are removed, so a token inside an attribute or tag
            // is still found.
            String plain = html ? htmlText(body) : body;
            ArcMark.findCodes(plain).forEach((code, count) ->
                woven.merge(code, count, Integer::sum));
            // Zero-width spaces are removed first, so a woven code does not split a printed code's
            // characters apart.
            var visibleMatcher = VISIBLE_CODE.matcher(ArcMark.strip(plain));
            while (visibleMatcher.find()) {
                if (!visible.contains(visibleMatcher.group(1)))
                    visible.add(visibleMatcher.group(1));
            }
        }
    }

    /**
     * Reads the file and names whoever it was made for. Tokens are
     * tried against each book's key first, then the codes found in the
     * text are looked up in each book's register.
     */
    public static Result identify(File file, List<Source> library)
        throws IOException {
        Found found = read(file);

        for (String token : found.tokens) {
            for (Source candidate : library) {
                // A book with no key cannot decrypt a token, so only its register is used later.
                if (candidate.key() == null) continue;
                ArcMark.Reader reader = ArcMark.decrypt(candidate.key(), token);
                if (reader == null) continue;
                ArcRegister.Copy copy = candidate.register().find(reader.code());
                // The first token that decrypts under any key settles the result, even when the
                // register has no copy for it; format is then empty.
                return new Result(new Match(reader.email(), reader.code(), reader.date(),
                    candidate.bookTitle(), copy == null ? "" : copy.format(),
                    "the hidden mark in the file"), null);
            }
        }
        // Then the invisible mark woven into the spaces of the text.
        for (String code : found.woven.keySet()) {
            Match match = lookUp(code, library, "the invisible mark in the text");
            if (match != null) return new Result(match, null);
        }
        // Last, a copy code printed in the text.
        for (String code : found.visible) {
            Match match = lookUp(code, library, "the copy code printed in it");
            if (match != null) return new Result(match, null);
        }
        // A printed code alone, without token or woven mark, still gets the "not from this
        // library" message.
        if (found.tokens.isEmpty() && found.woven.isEmpty()) {
            return new Result(null,
                "JustWrite couldn't find a reader's mark in this file.\n\n"
                + "It may not be an advance reader copy made with JustWrite, or the marks may "
                + "have been removed. If it's a Kindle file (.mobi, .azw3), convert it to EPUB first "
                + "(for example with Calibre) and try that.");
        }
        String codeNote = found.woven.isEmpty() ? ""
            : " (copy code " + found.woven.keySet().iterator().next() + ")";
        return new Result(null,
            "This is an advance reader copy made with JustWrite" + codeNote
            + ", but not from any book in this library, or its record of copies is missing."
            + "\n\nIf the book is in another books folder, switch to it (File \u25b8 Change Books Folder) "
            + "and try again.");
    }

    /** Finds the copy with this code in the first book's register that has it. */
    private static Match lookUp(String code, List<Source> library, String how) {
        for (Source candidate : library) {
            ArcRegister.Copy copy = candidate.register().find(code);
            if (copy != null) {
                return new Match(copy.email(), copy.code(), copy.date(),
                    candidate.bookTitle(), copy.format(), how);
            }
        }
        return null;
    }

    // -- Reading the file ---------------------------------------------------

    static Found read(File file) throws IOException {
        Found found = new Found();
        String ext = Files2.extension(file.getName());
        // The extension is compared as returned by Files2.extension; a PDF is always handled by
        // PDFBox, never as zip or text.
        if (ext.equals("pdf")) {
            readPdf(file, found);
            return found;
        }
        // Zip files are recognised by content, so an EPUB with any name is read as an archive.
        if (isZip(file)) {
            // An EPUB or other zip: only its text entries are read, each
            // up to MAX_TEXT.
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName().toLowerCase(Locale.ROOT);
                    if (entry.isDirectory() || !(
                        name.endsWith(".xhtml") || name.endsWith(".html")
                        || name.endsWith(".htm") || name.endsWith(".xml")
                        || name.endsWith(".opf") || name.endsWith(".ncx")
                        || name.endsWith(".txt"))) continue;
                    // Each entry is read as UTF-8 markup; an entry longer than MAX_TEXT is cut off
                    // at that length rather than rejected.
                    found.text(new String(readLimited(zip), StandardCharsets.UTF_8), true);
                }
            }
            return found;
        }
        // Plain files over MAX_TEXT, 64 MiB, are refused rather than truncated.
        if (file.length() > MAX_TEXT) {
            throw new IOException("That file is too big to check.");
        }
        String text = Files2.decodeText(Files.readAllBytes(file.toPath()));
        found.text(text, ext.startsWith("htm") || ext.equals("xhtml")
            || text.stripLeading().startsWith("<"));
        return found;
    }

    private static void readPdf(File file, Found found) throws IOException {
        try (PDDocument document = Loader.loadPDF(file)) {
            String info = document.getDocumentInformation()
                .getCustomMetadataValue("JustWriteARC");
            // The custom metadata field is taken as a token candidate directly, without the
            // pattern search used for text.
            if (info != null && !found.tokens.contains(info)) found.tokens.add(info);
            // The document's subject, too.
            String subject = document.getDocumentInformation().getSubject();
            if (subject != null) found.text(subject, false);
            found.text(new PDFTextStripper().getText(document), false);
        }
    }

    private static boolean isZip(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] head = in.readNBytes(4);
            // Zip files begin with the local file header "PK" followed by bytes 3 and 4; shorter
            // files are not zip.
            return head.length == 4 && head[0] == 'P' && head[1] == 'K'
                && head[2] == 3 && head[3] == 4;
        }
    }

    private static byte[] readLimited(InputStream in) throws IOException {
        // The cap is kept below Integer.MAX_VALUE so the int cast can never overflow; with 64 MiB
        // the limit is simply MAX_TEXT.
        return in.readNBytes((int) Math.min(Integer.MAX_VALUE - 16, MAX_TEXT));
    }

    /** Markup keeps the text between the tags, with entities decoded;
     *  the tags themselves are dropped, and whitespace-only runs between
     *  tags are skipped. */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

    static String htmlText(String html) {
        StringBuilder out = new StringBuilder(html.length() / 2);
        var tag = TAG.matcher(html);
        int from = 0;
        while (tag.find()) {
            appendText(out, html.substring(from, tag.start()));
            from = tag.end();
        }
        appendText(out, html.substring(from));
        return out.toString();
    }

    private static void appendText(StringBuilder out, String between) {
        // Blank runs between tags are skipped so layout whitespace adds no extra spaces, which
        // would shift the bit positions of the woven mark.
        if (between.isBlank()) return;
        var entity = ENTITY.matcher(between);
        int from = 0;
        while (entity.find()) {
            out.append(between, from, entity.start());
            String name = entity.group(1);
            // Numeric entities, decimal or hex, share one branch; named ones match by name.
            switch (name.startsWith("#") ? "number" : name) {
                case "amp" -> out.append('&');
                case "lt" -> out.append('<');
                case "gt" -> out.append('>');
                case "quot" -> out.append('"');
                case "apos" -> out.append('\'');
                case "nbsp" -> out.append('\u00A0');
                case "number" -> {
                    try {
                        // Too large or invalid code points throw IllegalArgumentException, which
                        // NumberFormatException also is, and become a space.
                        out.appendCodePoint(name.startsWith("#x")
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1)));
                    } catch (IllegalArgumentException notActuallyANumber) {
                        out.append(' ');
                    }
                }
                // Any other named entity stands in as a space.
                default -> out.append(' ');
            }
            from = entity.end();
        }
        out.append(between, from, between.length());
    }
}

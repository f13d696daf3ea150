package justwrite;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Reads and writes chapters as RTF.
 *
 * <p>Only what the text itself carries is written: bold, italic, underline, strike-through, an
 * explicit colour, paragraph alignment and pictures. The editor's font, size, spacing and ink are
 * view settings in the document's default style and never reach the file. The same text always
 * gives the same bytes, and reading a file back gives those bytes again, since versions are
 * matched by their hash. A picture is written as {@code {\*\jwpicture\jwwidthN path}}, a group
 * other RTF readers skip.</p>
 */
public final class RtfStore {

    private RtfStore() {}

    private static final String HEADER = "{\\rtf1\\ansi\\ansicpg1252\\deff0\\uc1\n";

    // --- reading ---------------------------------------------------------------------

    public static DefaultStyledDocument read(File chapter) throws IOException {
        return read(Files.readAllBytes(chapter.toPath()));
    }

    public static DefaultStyledDocument read(byte[] rtf) throws IOException {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        try {
            readString(new String(rtf, StandardCharsets.ISO_8859_1), doc);
        } catch (BadLocationException e) {
            throw new IOException("The chapter couldn't be read: " + e.getMessage(), e);
        }
        return doc;
    }

    /** Appends the text of {@code rtf} to {@code into}. */
    public static void readString(String rtf, StyledDocument into) throws BadLocationException {
        Parser p = new Parser(rtf);
        p.run();
        List<Paragraph> paras = p.paragraphs;
        // The last paragraph mark stands for the document's own implicit end.
        if (paras.size() > 1 && paras.get(paras.size() - 1).runs.isEmpty()) paras.remove(paras.size() - 1);
        int offset = into.getLength();
        int[] starts = new int[paras.size()];
        for (int i = 0; i < paras.size(); i++) {
            if (i > 0) into.insertString(offset++, "\n", null);
            starts[i] = offset;
            for (Run run : paras.get(i).runs) {
                into.insertString(offset, run.text, run.attrs);
                offset += run.text.length();
            }
        }
        // Alignment is set once all the text is in, since a new line takes on the alignment of
        // the paragraph it splits.
        for (int i = 0; i < paras.size(); i++) {
            if (paras.get(i).align == StyleConstants.ALIGN_LEFT) continue;
            SimpleAttributeSet pa = new SimpleAttributeSet();
            StyleConstants.setAlignment(pa, paras.get(i).align);
            into.setParagraphAttributes(starts[i], 0, pa, false);
        }
    }

    private record Run(String text, AttributeSet attrs) {}

    private static final class Paragraph {
        final List<Run> runs = new ArrayList<>();
        int align = StyleConstants.ALIGN_LEFT;
    }

    /** Formatting in force within one RTF group. */
    private static final class State implements Cloneable {
        boolean bold, italic, underline, strike, skip, picture, colorTable;
        int color, align = StyleConstants.ALIGN_LEFT, uc = 1, width = 100;

        State copy() {
            try {
                return (State) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Destinations whose text is not part of the document. */
    private static final Set<String> SKIPPED = Set.of("fonttbl", "stylesheet", "info", "pict", "header", "headerl",
            "headerr", "headerf", "footer", "footerl", "footerr", "footerf", "footnote", "object", "nonshppict",
            "fldinst", "listtable", "listoverridetable", "revtbl", "filetbl", "xe", "tc", "txe", "rxe");

    private static final Map<String, String> SYMBOLS = Map.of("emdash", "\u2014", "endash", "\u2013",
            "lquote", "\u2018", "rquote", "\u2019", "ldblquote", "\u201C", "rdblquote", "\u201D",
            "bullet", "\u2022", "tab", "\t", "emspace", "\u2003", "enspace", "\u2002");

    private static final class Parser {
        final String in;
        int pos;
        State st = new State();
        final Deque<State> stack = new ArrayDeque<>();
        final List<Paragraph> paragraphs = new ArrayList<>(List.of(new Paragraph()));
        final List<Color> colors = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        final StringBuilder picturePath = new StringBuilder();
        int red, green, blue;
        boolean colorSet;
        Charset charset = Charset.forName("windows-1252");
        int skipChars;

        Parser(String in) {
            this.in = in;
        }

        void run() {
            int n = in.length();
            while (pos < n) {
                char c = in.charAt(pos++);
                if (c == '{') {
                    flush();
                    stack.push(st);
                    st = st.copy();
                    skipChars = 0;
                } else if (c == '}') {
                    flush();
                    State closed = st;
                    if (stack.isEmpty()) break;
                    st = stack.pop();
                    if (closed.picture && !st.picture) {
                        SimpleAttributeSet a = new SimpleAttributeSet();
                        a.addAttribute(ImageRef.ATTRIBUTE, new ImageRef(picturePath.toString().trim(), closed.width));
                        current().runs.add(new Run(ImageRef.TEXT, a));
                        picturePath.setLength(0);
                    }
                } else if (c == '\\') {
                    controlWord();
                } else if (c == '\r' || c == '\n') {
                    // Line ends in the file carry no meaning.
                } else if (c == ';' && st.colorTable) {
                    colors.add(colorSet ? new Color(red, green, blue) : null);
                    red = green = blue = 0;
                    colorSet = false;
                } else {
                    // Bytes above 127 outside an escape are in the document's code page.
                    append(c < 0x80 ? String.valueOf(c) : new String(new byte[] {(byte) c}, charset));
                }
            }
            flush();
        }

        void controlWord() {
            if (pos >= in.length()) return;
            char c = in.charAt(pos);
            if (!Character.isLetter(c)) {
                pos++;
                switch (c) {
                    case '\'' -> {
                        int code = pos + 2 <= in.length() ? parseHex(in.substring(pos, pos + 2)) : -1;
                        pos += 2;
                        if (code >= 0) append(new String(new byte[] {(byte) code}, charset));
                    }
                    case '*' -> {
                        // An ignorable destination: skipped unless it is one of ours.
                        int save = pos;
                        if (in.startsWith("\\jwpicture", pos)) {
                            pos += "\\jwpicture".length();
                            if (pos < in.length() && in.charAt(pos) == ' ') pos++;
                            st.picture = true;
                        } else {
                            pos = save;
                            st.skip = true;
                        }
                    }
                    case '~' -> append("\u00A0");
                    case '_' -> append("\u2011");
                    case '-' -> { }
                    case '\n', '\r' -> newParagraph();
                    default -> append(String.valueOf(c));
                }
                return;
            }
            int start = pos;
            while (pos < in.length() && Character.isLetter(in.charAt(pos))) pos++;
            String word = in.substring(start, pos);
            int numStart = pos;
            if (pos < in.length() && in.charAt(pos) == '-') pos++;
            while (pos < in.length() && Character.isDigit(in.charAt(pos))) pos++;
            boolean hasParam = pos > numStart && !(pos == numStart + 1 && in.charAt(numStart) == '-');
            if (!hasParam) pos = numStart;
            int param = hasParam ? parseInt(in.substring(numStart, pos)) : 0;
            if (pos < in.length() && in.charAt(pos) == ' ') pos++;
            apply(word, hasParam, param);
        }

        void apply(String word, boolean hasParam, int param) {
            if (SKIPPED.contains(word)) {
                st.skip = true;
                return;
            }
            boolean on = !hasParam || param != 0;
            switch (word) {
                case "colortbl" -> st.colorTable = true;
                case "red" -> { red = param; colorSet = true; }
                case "green" -> { green = param; colorSet = true; }
                case "blue" -> { blue = param; colorSet = true; }
                case "ansicpg" -> {
                    try {
                        charset = Charset.forName("windows-" + param);
                    } catch (RuntimeException e) {
                        charset = Charset.forName("windows-1252");
                    }
                }
                case "jwwidth" -> st.width = param;
                case "bin" -> pos = Math.min(in.length(), pos + Math.max(0, param));
                case "uc" -> st.uc = param;
                case "u" -> {
                    append(String.valueOf((char) (param < 0 ? param + 65536 : param)));
                    skipChars = st.uc;
                    return;
                }
                case "par", "line", "sect", "page" -> newParagraph();
                case "pard" -> st.align = StyleConstants.ALIGN_LEFT;
                case "ql" -> st.align = StyleConstants.ALIGN_LEFT;
                case "qc" -> st.align = StyleConstants.ALIGN_CENTER;
                case "qr" -> st.align = StyleConstants.ALIGN_RIGHT;
                case "qj" -> st.align = StyleConstants.ALIGN_JUSTIFIED;
                case "plain" -> {
                    st.bold = st.italic = st.underline = st.strike = false;
                    st.color = 0;
                }
                case "b" -> st.bold = on;
                case "i" -> st.italic = on;
                case "ul", "uld", "uldb", "uldash", "ulw", "ulth", "ulwave" -> st.underline = on;
                case "ulnone" -> st.underline = false;
                case "strike", "striked" -> st.strike = on;
                case "cf" -> st.color = param;
                default -> {
                    String symbol = SYMBOLS.get(word);
                    if (symbol != null) append(symbol);
                }
            }
        }

        Paragraph current() {
            return paragraphs.get(paragraphs.size() - 1);
        }

        void append(String s) {
            if (skipChars > 0) {
                skipChars--;
                return;
            }
            if (st.skip || st.colorTable) return;
            if (st.picture) {
                picturePath.append(s);
                return;
            }
            if (textState != null && !sameFormat(textState, st)) flush();
            if (textState == null) textState = st.copy();
            text.append(s);
        }

        State textState;

        void newParagraph() {
            if (st.skip || st.colorTable || st.picture) return;
            flush();
            current().align = st.align;
            paragraphs.add(new Paragraph());
        }

        /** Ends the run of text gathered so far, with the formatting it was written in. */
        void flush() {
            if (text.length() > 0 && textState != null) {
                SimpleAttributeSet a = new SimpleAttributeSet();
                if (textState.bold) StyleConstants.setBold(a, true);
                if (textState.italic) StyleConstants.setItalic(a, true);
                if (textState.underline) StyleConstants.setUnderline(a, true);
                if (textState.strike) StyleConstants.setStrikeThrough(a, true);
                Color color = textState.color > 0 && textState.color < colors.size() ? colors.get(textState.color) : null;
                if (color != null) StyleConstants.setForeground(a, color);
                current().runs.add(new Run(text.toString(), a));
                // The paragraph's alignment is the one in force when its text was written, unless
                // its paragraph mark says otherwise.
                current().align = textState.align;
            }
            text.setLength(0);
            textState = null;
        }

        static boolean sameFormat(State a, State b) {
            return a.bold == b.bold && a.italic == b.italic && a.underline == b.underline && a.strike == b.strike
                    && a.color == b.color && a.align == b.align;
        }

        static int parseHex(String s) {
            try {
                return Integer.parseInt(s, 16);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        static int parseInt(String s) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    // --- writing ---------------------------------------------------------------------

    /** The chapter's RTF as bytes: always 7-bit ASCII. */
    public static byte[] toBytes(StyledDocument doc) {
        try {
            return toRtf(doc).getBytes(StandardCharsets.US_ASCII);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toRtf(StyledDocument doc) throws BadLocationException {
        List<Color> colors = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        Element root = doc.getDefaultRootElement();
        for (int p = 0; p < root.getElementCount(); p++) {
            Element para = root.getElement(p);
            body.append("\\pard");
            AttributeSet pa = para.getAttributes();
            if (pa.isDefined(StyleConstants.Alignment)) {
                switch (StyleConstants.getAlignment(pa)) {
                    case StyleConstants.ALIGN_CENTER -> body.append("\\qc");
                    case StyleConstants.ALIGN_RIGHT -> body.append("\\qr");
                    case StyleConstants.ALIGN_JUSTIFIED -> body.append("\\qj");
                    default -> { }
                }
            }
            body.append(' ');
            String open = null;
            StringBuilder run = new StringBuilder();
            for (int r = 0; r < para.getElementCount(); r++) {
                Element el = para.getElement(r);
                int start = el.getStartOffset();
                int end = Math.min(el.getEndOffset(), doc.getLength());
                if (end <= start) continue;
                String s = doc.getText(start, end - start).replace("\n", "");
                if (s.isEmpty()) continue;
                AttributeSet a = el.getAttributes();
                ImageRef ref = ImageRef.of(a);
                if (ref != null) {
                    closeRun(body, open, run);
                    open = null;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) != ImageRef.TEXT.charAt(0)) continue;
                        body.append("{\\*\\jwpicture\\jwwidth").append(ref.widthPercent()).append(' ');
                        escapeText(body, ref.path());
                        body.append('}');
                    }
                    continue;
                }
                String format = format(a, colors);
                if (!format.equals(open)) {
                    closeRun(body, open, run);
                    open = format;
                }
                escapeText(run, s);
            }
            closeRun(body, open, run);
            body.append("\\par\n");
        }
        StringBuilder sb = new StringBuilder(HEADER);
        if (!colors.isEmpty()) {
            sb.append("{\\colortbl;");
            for (Color c : colors) {
                sb.append("\\red").append(c.getRed()).append("\\green").append(c.getGreen())
                        .append("\\blue").append(c.getBlue()).append(';');
            }
            sb.append("}\n");
        }
        return sb.append(body).append("}\n").toString();
    }

    /** The control words for a run's own formatting; "" for plain text. */
    private static String format(AttributeSet a, List<Color> colors) {
        StringBuilder f = new StringBuilder();
        if (a.isDefined(StyleConstants.Bold) && StyleConstants.isBold(a)) f.append("\\b");
        if (a.isDefined(StyleConstants.Italic) && StyleConstants.isItalic(a)) f.append("\\i");
        if (a.isDefined(StyleConstants.Underline) && StyleConstants.isUnderline(a)) f.append("\\ul");
        if (a.isDefined(StyleConstants.StrikeThrough) && StyleConstants.isStrikeThrough(a)) f.append("\\strike");
        if (a.isDefined(StyleConstants.Foreground)) {
            Color c = StyleConstants.getForeground(a);
            int index = colors.indexOf(c);
            if (index < 0) {
                colors.add(c);
                index = colors.size() - 1;
            }
            f.append("\\cf").append(index + 1);
        }
        return f.toString();
    }

    private static void closeRun(StringBuilder body, String format, StringBuilder run) {
        if (run.isEmpty()) return;
        if (format == null || format.isEmpty()) {
            body.append(run);
        } else {
            body.append('{').append(format).append(' ').append(run).append('}');
        }
        run.setLength(0);
    }

    /** Writes an empty chapter. */
    public static void writeEmpty(File chapter) throws IOException {
        Files2.writeAtomically(chapter, toBytes(new DefaultStyledDocument()));
    }

    /**
     * Escapes text for RTF: backslash and braces, tabs as {@code \tab}, everything outside ASCII as
     * a Unicode escape with "?" after it; other control characters are dropped.
     */
    public static void escapeText(StringBuilder sb, String text) {
        if (text == null) return;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '{' -> sb.append("\\{");
                case '}' -> sb.append("\\}");
                case '\t' -> sb.append("\\tab ");
                default -> {
                    if (c >= 0x80) {
                        sb.append("\\u").append((int) (short) c).append('?');
                    } else if (c >= 0x20 && c != 0x7F) {
                        sb.append(c);
                    }
                }
            }
        }
    }

    // --- words -----------------------------------------------------------------------

    /**
     * Counts words: runs of characters between white space (also no-break spaces), picture
     * characters and dashes, that hold at least one letter or digit.
     */
    public static int countWords(String text) {
        int count = 0;
        boolean inWord = false, counted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean separator = Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFFFC'
                    || c == '\u2013' || c == '\u2014';
            if (separator) {
                inWord = false;
                continue;
            }
            if (!inWord) {
                inWord = true;
                counted = false;
            }
            if (!counted && Character.isLetterOrDigit(c)) {
                counted = true;
                count++;
            }
        }
        return count;
    }

    /** The word count of a chapter file; 0 when it can't be read. */
    public static int countWords(File chapter) {
        try {
            DefaultStyledDocument doc = read(chapter);
            return countWords(doc.getText(0, doc.getLength()));
        } catch (IOException | BadLocationException | RuntimeException e) {
            return 0;
        }
    }

    // --- pasting ---------------------------------------------------------------------

    /** The character formatting a chapter keeps, copied out of {@code attrs}. */
    public static AttributeSet cleanAttributes(AttributeSet attrs) {
        SimpleAttributeSet clean = new SimpleAttributeSet();
        for (Object key : new Object[] {StyleConstants.Bold, StyleConstants.Italic, StyleConstants.Underline,
                StyleConstants.StrikeThrough, StyleConstants.Foreground, ImageRef.ATTRIBUTE}) {
            if (attrs.isDefined(key)) clean.addAttribute(key, attrs.getAttribute(key));
        }
        return clean;
    }

    /**
     * Tidies inserted text between {@code start} and {@code end}: control characters (but tabs and
     * line breaks), carriage returns, byte-order marks and picture characters without a picture
     * are removed, and the picture attribute is taken off anything but a picture character.
     */
    public static void normalize(StyledDocument doc, int start, int end) throws BadLocationException {
        end = Math.min(end, doc.getLength());
        for (int i = end - 1; i >= start; i--) {
            char c = doc.getText(i, 1).charAt(0);
            AttributeSet a = doc.getCharacterElement(i).getAttributes();
            boolean picture = ImageRef.of(a) != null;
            boolean remove = (c < 0x20 && c != '\t' && c != '\n') || (c >= 0x7F && c < 0xA0) || c == '\uFEFF'
                    || (c == '\uFFFC' && !picture);
            if (remove) {
                doc.remove(i, 1);
            } else if (picture && c != '\uFFFC') {
                SimpleAttributeSet plain = new SimpleAttributeSet(a.copyAttributes());
                plain.removeAttribute(ImageRef.ATTRIBUTE);
                doc.setCharacterAttributes(i, 1, plain, true);
            }
        }
    }
}

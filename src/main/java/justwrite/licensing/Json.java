/*
 * Reads one JSON object from text and writes values back as JSON. parseObject hands the text to a
 * Reader, a recursive-descent parser that moves a single cursor through the string: value() picks
 * a branch from the next character, and string() and number() consume tokens. It then checks that
 * the top level is an object and that only whitespace follows. write walks nested maps and lists
 * depth-first, and string() escapes each quoted key and string so the output has no raw line
 * breaks.
 */
package justwrite.licensing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer for the licence calls, the update manifest and the version
 * history. Objects read as ordered maps, arrays as lists, whole numbers as Long and other numbers
 * as Double. What it writes is always one line.
 */
public final class Json {

    private Json() {}

    /** The object in {@code json}; IllegalArgumentException when it isn't exactly one object. */
    public static Map<String, Object> parseObject(String json) {
        // Null is rejected here, before a Reader is built on it.
        if (json == null) throw new IllegalArgumentException("No JSON text");
        Json.Reader r = new Json.Reader(json);
        r.space();
        // value() could also read an array or a number, so this check is what limits the top level
        // to an object.
        if (r.peek() != '{') throw r.error("Expected an object");
        Object value = r.value();
        r.space();
        // For "{} x", value() leaves pos at 2 and space() moves it to 3, which is not the length
        // 4, so the error reads "at character 3".
        if (r.pos != json.length()) throw r.error("Unexpected text after the object");
        // The cast holds because value() returns a LinkedHashMap whenever it starts on '{'.
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }

    /** {@code value} as JSON text on one line. */
    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map<?, ?> map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                string(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List<?> list) {
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, list.get(i));
            }
            sb.append(']');
        } else if (value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (!Double.isFinite(d)) throw new IllegalArgumentException("JSON has no " + d);
            sb.append(d);
        } else if (value instanceof Number) {
            sb.append(value);
        } else {
            string(sb, value.toString());
        }
    }

    private static void string(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    // Line separators are escaped too, so the text stays on one line for \R.
                    if (c < 0x20 || c == '\u0085' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        sb.append('"');
    }

    /**
     * pos is the one cursor all methods share. Each method leaves it on the first character it did
     * not consume, which is the next method's starting point.
     */
    private static final class Reader {
        final String s;
        int pos;

        Reader(String s) {
            this.s = s;
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at character " + pos);
        }

        /**
         * '\0' stands for the end of text, so the value() switch falls to its default and number()
         * fails on an empty slice.
         */
        char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        void space() {
            while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) pos++;
        }

        void expect(char c) {
            space();
            if (peek() != c) throw error("Expected '" + c + "'");
            pos++;
        }

        /**
         * Leading whitespace is skipped here, so callers may call value() right after a comma or
         * colon.
         */
        Object value() {
            space();
            char c = peek();
            switch (c) {
                case '{' -> {
                    pos++;
                    Map<String, Object> map = new LinkedHashMap<>();
                    space();
                    // An empty object is handled before the loop, because the loop demands a name
                    // first.
                    if (peek() == '}') {
                        pos++;
                        return map;
                    }
                    while (true) {
                        space();
                        if (peek() != '"') throw error("Expected a name");
                        String key = string();
                        expect(':');
                        // A repeated name replaces the earlier value while keeping its original
                        // position in the map.
                        map.put(key, value());
                        space();
                        // After each member comes either a comma or '}'. In {"a":1,} the comma is
                        // taken, the loop sees '}' where a name belongs, and "Expected a name" is
                        // thrown.
                        if (peek() == ',') {
                            pos++;
                        } else {
                            expect('}');
                            return map;
                        }
                    }
                }
                case '[' -> {
                    pos++;
                    List<Object> list = new ArrayList<>();
                    space();
                    if (peek() == ']') {
                        pos++;
                        return list;
                    }
                    // In [1,] the value() after the comma meets ']', goes to number(), and fails
                    // with "Expected a value".
                    while (true) {
                        list.add(value());
                        space();
                        if (peek() == ',') {
                            pos++;
                        } else {
                            expect(']');
                            return list;
                        }
                    }
                }
                case '"' -> {
                    return string();
                }
                default -> {
                    if (s.startsWith("true", pos)) {
                        pos += 4;
                        return Boolean.TRUE;
                    }
                    if (s.startsWith("false", pos)) {
                        pos += 5;
                        return Boolean.FALSE;
                    }
                    if (s.startsWith("null", pos)) {
                        pos += 4;
                        return null;
                    }
                    return number();
                }
            }
        }

        /**
         * Called with pos on the opening quote, which pos++ skips. It returns with pos just past
         * the closing quote.
         */
        String string() {
            pos++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("Unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                // Raw characters below 0x20 must be escaped in JSON, so they are rejected here.
                if (c < 0x20) throw error("Control character in a string");
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length()) throw error("Unterminated string");
                char e = s.charAt(pos++);
                switch (e) {
                    case '"', '\\', '/' -> sb.append(e);
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'u' -> {
                        if (pos + 4 > s.length()) throw error("Bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("Bad \\u escape");
                        }
                        pos += 4;
                    }
                    default -> throw error("Bad escape");
                }
            }
        }

        /**
         * The scan greedily takes any run of number-like characters, and then the whole slice must
         * match the JSON number grammar. "01" and "1." both fail. On failure pos is reset so the
         * error points to where the value began.
         */
        Number number() {
            int start = pos;
            if (peek() == '-') pos++;
            while (pos < s.length() && "0123456789+-.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            String text = s.substring(start, pos);
            if (!text.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
                pos = start;
                throw error("Expected a value");
            }
            try {
                // "42" becomes Long 42, while "1e3" becomes Double 1000.0. "12345678901234567890"
                // overflows long, so the NumberFormatException is swallowed and Double.parseDouble
                // returns 1.2345678901234567E19.
                if (text.matches("-?\\d+")) return Long.parseLong(text);
            } catch (NumberFormatException tooBig) {
                // Falls through to a Double.
            }
            return Double.parseDouble(text);
        }
    }
}

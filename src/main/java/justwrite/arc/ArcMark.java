package justwrite.arc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The marks a reader's copy carries.
 *
 * <p>The first is a token: the reader's e-mail, copy code and date,
 * encrypted and authenticated with AES-GCM under the book's key, so a
 * made-up or edited token does not decrypt.
 *
 * <p>The second is a copy <em>code</em>: eight characters that can be
 * printed in the copy and are also woven invisibly into its spaces.
 */
public final class ArcMark {

    /**
     * Thirty-two symbols, five bits each, with I, L, O and U left out; eight of them hold exactly
     * 40 bits.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final String TOKEN_PREFIX = "jw1.";

    /** A zero-width space after a space marks a 1 bit of the invisible mark. */
    private static final char ZWSP = '\u200B';

    private final String email;
    private final String code;
    private final String date;
    private final String token;
    public final boolean showEmail;

    public ArcMark(String email, String code, String date, String token, boolean showEmail) {
        this.email = email;
        this.code = code;
        this.date = date;
        this.token = token;
        this.showEmail = showEmail;
    }

    public static ArcMark create(byte[] secret, String email, String date, boolean showEmail) {
        String code = newCode();
        return new ArcMark(email, code, date, encrypt(secret, email, code, date), showEmail);
    }

    public String email() { return email; }
    public String code() { return code; }
    public String date() { return date; }
    public String token() { return token; }

    /** The ISO date written out as day, month name and year; the stored
     *  text if it isn't an ISO date. */
    public String displayDate() {
        try {
            return LocalDate.parse(date).format(
                DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK));
        } catch (RuntimeException anotherFormat) {
            return date;
        }
    }

    /** What every copy says about itself: who it is for (if shown),
     *  which copy, when, and a request not to pass it on. */
    public List<String> noticeLines() {
        List<String> lines = new ArrayList<>();
        if (showEmail) lines.add("This copy was made for " + email + ".");
        lines.add("Copy " + code + " \u00b7 " + displayDate());
        lines.add("This is an uncorrected copy, shared before publication. Each copy is marked and "
            + "can be traced to the reader it was made for, so please don't pass it on.");
        return lines;
    }

    /** Footer line: the reader's e-mail if it is shown, otherwise the copy code. */
    public String footer() {
        return "Advance reader copy " + (showEmail ? "for " + email : code) + " \u00b7 Not for sale";
    }

    // -- The code -----------------------------------------------------------

    private static final SecureRandom RANDOM = new SecureRandom();
    /** A random, non-zero 40-bit code, so codes say nothing about how
     *  many copies exist or in which order they were made. */
    public static String newCode() {
        long code = 0;
        while (code == 0) code = RANDOM.nextLong() & ((1L << 40) - 1);
        return codeOf(code);
    }

    static String codeOf(long code) {
        StringBuilder out = new StringBuilder();
        // Groups of five bits are written from the high end; the dash goes after the fourth
        // character, e.g. "ABCD-EFGH".
        for (int i = 7; i >= 0; i--) {
            out.append(ALPHABET.charAt((int) ((code >> (i * 5)) & 31)));
            if (i == 4) out.append('-');
        }
        return out.toString();
    }

    /** Ignores case and dashes; any character outside the alphabet is
     *  rejected. */
    static long valueOf(String code) {
        // Only dashes are removed, so a nine-character code with a space is rejected.
        String clean = code.replace("-", "").toUpperCase(Locale.ROOT);
        if (clean.length() != 8) throw new IllegalArgumentException("Not a copy code: " + code);
        long value = 0;
        for (int i = 0; i < 8; i++) {
            int digit = ALPHABET.indexOf(clean.charAt(i));
            if (digit < 0) throw new IllegalArgumentException("Not a copy code: " + code);
            // Eight 5-bit digits shift into at most 40 bits, so the value always fits in a long.
            value = (value << 5) | digit;
        }
        return value;
    }

    public static boolean looksLikeCode(String text) {
        try { valueOf(text.strip()); return true; }
        catch (IllegalArgumentException notOne) { return false; }
    }

    // -- The token ----------------------------------------------------------

    public static String encrypt(byte[] secret, String email, String code, String date) {
        try {
            // A fresh 12-byte IV per token is required by GCM under the same key; it is stored in
            // front of the ciphertext.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"),
                new GCMParameterSpec(128, iv));
            // Fields are joined with newlines, so an e-mail containing a newline would split into
            // extra fields on decryption.
            byte[] sealed = cipher.doFinal(
                (email + "\n" + code + "\n" + date).getBytes(StandardCharsets.UTF_8));
            ByteBuffer packed = ByteBuffer.allocate(iv.length + sealed.length);
            packed.put(iv).put(sealed);
            // URL-safe Base64 without padding uses only letters, digits, "-" and "_", which
            // findTokens matches.
            return TOKEN_PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(packed.array());
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public record Reader(String email, String code, String date) {}

    /** Whose copy this is. Null for anything that is not a JustWrite
     *  ARC token made with this key. */
    public static Reader decrypt(byte[] secret, String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) return null;
        try {
            byte[] packed = Base64.getUrlDecoder().decode(token.substring(TOKEN_PREFIX.length()));
            // Anything shorter than the 12-byte IV plus the 16-byte tag cannot be a token.
            if (packed.length < 12 + 16) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"),
                new GCMParameterSpec(128, packed, 0, 12));
            String[] fields = new String(
                cipher.doFinal(packed, 12, packed.length - 12), StandardCharsets.UTF_8).split("\n", -1);
            // The -1 limit keeps empty trailing fields, so an empty date still gives three fields.
            return fields.length >= 3 ? new Reader(fields[0], fields[1], fields[2]) : null;
        } catch (GeneralSecurityException | IllegalArgumentException notOurs) {
            return null;
        }
    }

    /** Finds candidate tokens in arbitrary text, so a file can be asked
     *  for one without being parsed in any particular format. */
    public static List<String> findTokens(String text) {
        List<String> found = new ArrayList<>();
        var matcher = Pattern
            .compile("jw1\\.[A-Za-z0-9_-]{40,}").matcher(text);
        while (matcher.find()) if (!found.contains(matcher.group())) found.add(matcher.group());
        return found;
    }

    // -- The invisible mark -------------------------------------------------
    //
    // 57 spaces carry the mark, one bit each: a start bit, the 40-bit
    // copy code and a CRC-16 of it. A 1 bit is a zero-width space right
    // after the space.

    /** Spaces, and so bits, in one mark. */
    static final int BITS = 57;

    static boolean[] bits(String code) {
        long value = valueOf(code);
        int crc = crc16(value);
        boolean[] stream = new boolean[BITS];
        stream[0] = true; // start bit
        // Bits are written most significant first, matching how findCodes reads them back.
        for (int i = 0; i < 40; i++) stream[1 + i] = ((value >> (39 - i)) & 1) == 1;
        for (int i = 0; i < 16; i++) stream[41 + i] = ((crc >> (15 - i)) & 1) == 1;
        return stream;
    }

    static int crc16(long value) {
        int crc = 0xFFFF;
        // Five bytes of the 40-bit value, high byte first, go through CRC-16 with polynomial
        // 0x1021 and start value 0xFFFF.
        for (int i = 4; i >= 0; i--) {
            crc ^= ((value >> (i * 8)) & 0xFF) << 8;
            for (int b = 0; b < 8; b++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /**
     * Weaves the mark into the text passed through it, one bit per
     * space, until all bits are spent.
     */
    public final class Weaver {
        public static final int SPACES = BITS;
        /**
         * The bits come from the enclosing mark's code; an inner class is needed to reach it.
         */
        private final boolean[] bits = ArcMark.bits(code);
        /**
         * Bit position carries across calls, so a mark can span many pieces of text; restart
         * begins a new mark.
         */
        private int next;

        public void restart() { next = 0; }

        /** Returns the text unchanged once all bits are spent, or if it
         *  has no spaces. */
        public String weave(String text) {
            if (next >= bits.length || text.indexOf(' ') < 0) return text;
            StringBuilder out = new StringBuilder(text.length() + 16);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                out.append(c);
                // Spaces after the last bit are left alone, so one mark uses exactly the first 57
                // spaces.
                if (c == ' ' && next < bits.length) {
                    if (bits[next]) out.append(ZWSP);
                    next++;
                }
            }
            return out.toString();
        }
    }

    public Weaver weaver() { return new Weaver(); }

    /**
     * Reads the spaces back. Returns every code whose start bit and
     * CRC check out, with how often it was found, most frequent first.
     */
    public static Map<String, Integer> findCodes(String text) {
        // Every space, in order, and whether a zero-width space follows it.
        List<Boolean> spaces = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') continue;
            // A space followed by a zero-width space reads as a 1 bit; any other character after
            // it reads as 0.
            spaces.add(i + 1 < text.length() && text.charAt(i + 1) == ZWSP);
        }

        // Try every start position, since a mark may begin at any space.
        Map<String, Integer> codes = new LinkedHashMap<>();
        // Fewer than 57 spaces yields an empty map.
        for (int start = 0; start + BITS <= spaces.size(); start++) {
            // A position whose first space reads as 0 is skipped, since every mark begins with a 1
            // start bit.
            if (!spaces.get(start)) continue;
            long value = 0;
            for (int i = 0; i < 40; i++) value = (value << 1) | (spaces.get(start + 1 + i) ? 1 : 0);
            int crc = 0;
            for (int i = 0; i < 16; i++) crc = (crc << 1) | (spaces.get(start + 41 + i) ? 1 : 0);
            // Counting each start position lets a mark woven several times outweigh a chance CRC
            // match.
            if (value != 0 && crc == crc16(value)) codes.merge(codeOf(value), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> ranked =
            new ArrayList<>(codes.entrySet());
        // The sort is stable, so codes with equal counts keep the order found.
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        Map<String, Integer> sorted = new LinkedHashMap<>();
        for (var entry : ranked) sorted.put(entry.getKey(), entry.getValue());
        return sorted;
    }

    /** The text without the zero-width spaces of the invisible mark. */
    public static String strip(String text) { return text.replace(String.valueOf(ZWSP), ""); }
}

package justwrite.arc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import justwrite.Files2;

/**
 * Register of saved copies, kept in a hidden {@code .arc} folder inside the
 * books folder.
 *
 * <p>Files: {@code copies.tsv}, one tab-separated line per saved copy
 * (date, code, format, email, file), only ever appended to; and
 * {@code key}, a random 32-byte key stored as Base64.</p>
 */
public final class ArcRegister {

    /** The hidden folder inside the books folder. */
    public static final String DIR = ".arc";

    private final File dir;

    public ArcRegister(File books) {
        // Nothing is read or created here; the folder and its files appear only on the first key()
        // or add().
        this.dir = new File(books, DIR);
    }

    /** Is there anything on record here? A .arc folder holds either the
     *  copies or the key. */
    public boolean exists() {
        return new File(dir, "copies.tsv").isFile()
                || new File(dir, "key").isFile();
    }

    /** The register's key: read from the folder, or created at random and
     *  stored there if there is none yet. */
    public synchronized byte[] key() throws IOException {
        File kf = new File(dir, "key");
        if (kf.isFile()) {
            // Decoding strips surrounding whitespace first, so the trailing newline written below,
            // or one added by hand, still decodes.
            byte[] k = Base64.getDecoder().decode(
                    Files2.decodeText(Files.readAllBytes(kf.toPath())).strip());
            // Any other length, including an empty file, is refused rather than silently replaced,
            // since a new key would not match the one already used.
            if (k.length == 32) return k;
            throw new IOException("The ARC key in \u201c" + DIR + "\u201d is damaged.");
        }
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        ensureDir();
        // Written atomically so a crash never leaves a half-written key that the length check
        // would then reject.
        Files2.writeAtomically(kf,
                Base64.getEncoder().encodeToString(k) + "\n");
        return k;
    }

    /** The key if this register has one, else null, WITHOUT creating one.
     *  An unreadable or damaged key also gives null. */
    public byte[] existingKey() {
        try {
            return new File(dir, "key").isFile() ? key() : null;
        } catch (IOException
                 | IllegalArgumentException _) {
            return null;
        }
    }

    /** One saved copy. {@code code} is the full identifier of the copy. */
    public record Copy(String date, String code, String format, String email,
                       String file) {
    }

    /** Append one line. The register grows; nothing is ever rewritten. */
    public synchronized void add(Copy c) throws IOException {
        ensureDir();
        // Each field is cleaned first, so a tab or line break inside a value cannot add a column
        // or split the row.
        String line = String.join("\t",
                clean(c.date()), clean(c.code()), clean(c.format()),
                clean(c.email()), clean(c.file())) + "\n";
        Files.writeString(new File(dir, "copies.tsv").toPath(), line,
                StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND, StandardOpenOption.WRITE);
    }

    /** All saved copies, newest first. Torn lines are skipped, not fatal. */
    public synchronized List<Copy> list() {
        List<Copy> out = new ArrayList<>();
        File f = new File(dir, "copies.tsv");
        if (!f.isFile()) return out;
        try {
            String text = Files2.decodeText(Files.readAllBytes(f.toPath()));
            for (String line : text.split("\\R")) {
                // The limit of -1 keeps trailing empty fields, so a row with a blank file column
                // still has five parts.
                String[] p = line.split("\t", -1);
                if (p.length >= 5) out.add(new Copy(p[0], p[1], p[2], p[3], p[4]));
            }
        } catch (IOException _) { /* an unreadable register is an empty one */ }
        // Rows are appended oldest first, so reversing gives newest first.
        Collections.reverse(out);
        return out;
    }

    /** The register row wearing {@code code}, or null. An exact,
     *  case-insensitive match on the full identifier; nothing partial
     *  is recognised. */
    public Copy find(String code) {
        // With duplicate codes, the newest row wins, because list() is newest first.
        for (Copy c : list())
            if (c.code().equalsIgnoreCase(code)) return c;
        return null;
    }

    private static String clean(String s) {
        // Null becomes an empty field.
        return s == null ? "" : s.replaceAll("[\\t\\r\\n]", " ").strip();
    }

    private void ensureDir() throws IOException {
        Files.createDirectories(dir.toPath());
        try { Files.setAttribute(dir.toPath(), "dos:hidden", Boolean.TRUE); }
        catch (IOException
                | UnsupportedOperationException
                | IllegalArgumentException _)
        { /* not Windows: the leading dot is enough */ }
    }
}

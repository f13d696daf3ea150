package justwrite.export;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared plumbing for the XML-based export formats: escaping (stripping
 * characters that are illegal in XML 1.0), color hex formatting, and an
 * atomic zip writer that can also write stored (uncompressed) entries.
 */
final class Xml {

    private Xml() {
    }

    /** Escapes text for XML element/attribute content, dropping characters XML 1.0 forbids. */
    static String esc(String s) {
        // A null input produces empty content rather than an error.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&apos;");
                default -> {
                    // These ranges are the characters XML 1.0 allows within the Basic Multilingual
                    // Plane. U+FFFE and U+FFFF are not allowed.
                    if (c == '\t' || c == '\n' || c == '\r'
                            || (c >= 0x20 && c <= 0xD7FF)
                            || (c >= 0xE000 && c <= 0xFFFD)) {
                        b.append(c);
                    } else if (Character.isHighSurrogate(c) && i + 1 < s.length()
                            && Character.isLowSurrogate(s.charAt(i + 1))) {
                        // A high surrogate is kept only together with the low surrogate that
                        // follows it, and the index skips past both chars. A lone surrogate is
                        // dropped.
                        b.append(c).append(s.charAt(++i));
                    }
                    // else: control/illegal character or lone surrogate — dropped
                }
            }
        }
        return b.toString();
    }

    /** {@code "RRGGBB"} hex for a color. */
    static String hex(Color c) {
        // Produces uppercase hex with no '#'; for example, RGB(255,128,0) gives "FF8000".
        return String.format("%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * A zip writer that can emit entries <em>stored</em> (uncompressed) and
     * writes atomically: it fills a temporary file and moves it over the
     * target only after {@link #commit()}.
     */
    static final class ZipWriter implements AutoCloseable {
        private final File target;
        private final File tmp;
        private final ZipOutputStream zos;
        private boolean ok;

        ZipWriter(File target) throws IOException {
            this.target = target;
            // The temporary file sits in the same directory as the target, so the final move stays
            // on one file system. The leading dot hides it on Unix-like systems.
            this.tmp = new File(target.getAbsoluteFile().getParentFile(),
                    "." + target.getName() + ".partial");
            this.zos = new ZipOutputStream(new FileOutputStream(tmp),
                    StandardCharsets.UTF_8);
        }

        /** Entry stored without compression. */
        void stored(String name, byte[] data) throws IOException {
            ZipEntry e = new ZipEntry(name);
            // A STORED entry needs its size, compressed size and CRC set before putNextEntry;
            // without them, ZipOutputStream throws a ZipException.
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCompressedSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setCrc(crc.getValue());
            zos.putNextEntry(e);
            zos.write(data);
            zos.closeEntry();
        }

        /** Deflated entry. */
        void add(String name, byte[] data) throws IOException {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(data);
            zos.closeEntry();
        }

        void add(String name, String text) throws IOException {
            add(name, text.getBytes(StandardCharsets.UTF_8));
        }

        void commit() {
            // If commit is not called, for example because an exception skipped it, close deletes
            // the temporary file and leaves the target untouched.
            ok = true;
        }

        @Override
        public void close() throws IOException {
            try {
                // The finally block still moves or deletes the temporary file if closing the zip
                // stream throws.
                zos.close();
            } finally {
                if (ok) {
                    // REPLACE_EXISTING overwrites any file already at the target path.
                    Files.move(tmp.toPath(), target.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.deleteIfExists(tmp.toPath());
                }
            }
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static ByteArrayOutputStream buffer() {
        return new ByteArrayOutputStream();
    }
}

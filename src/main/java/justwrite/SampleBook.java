package justwrite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * The sample book a first start opens: the opening of Washington Irving's "The Legend of Sleepy
 * Hollow" (in the public domain), written as an ordinary book. Its text is the resource
 * /sample/sleepy-hollow.txt: a line "# Title" starts a chapter, every other line is a paragraph.
 */
public final class SampleBook {

    public static final String TITLE = "The Legend of Sleepy Hollow";

    private SampleBook() {}

    /** Writes the sample book into {@code booksDir} and returns its folder name. */
    public static String install(File booksDir) throws IOException {
        String text;
        try (InputStream in = SampleBook.class.getResourceAsStream("/sample/sleepy-hollow.txt")) {
            if (in == null) throw new IOException("The sample book is missing from this copy of JustWrite.");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A second install goes into a folder of its own.
        File dir = new File(booksDir, TITLE);
        for (int n = 2; dir.exists(); n++) dir = new File(booksDir, TITLE + " (" + n + ")");
        Files.createDirectories(dir.toPath());
        // Nothing is deleted here, so the book needs no trash folder.
        Book book = Book.open(dir, null);
        book.setProperties(Map.of("title", TITLE, "author", "Washington Irving", "sample", "true"));
        try {
            String[] chapters = text.split("(?m)^# ");
            for (String chapter : chapters) {
                if (chapter.isBlank()) continue;
                int eol = chapter.indexOf('\n');
                DefaultStyledDocument doc = new DefaultStyledDocument();
                doc.insertString(0, chapter.substring(eol + 1).strip(), null);
                book.addChapter(chapter.substring(0, eol).strip(), RtfStore.toBytes(doc));
            }
        } catch (BadLocationException | UserException e) {
            throw new IOException("The sample book couldn't be written: " + e.getMessage(), e);
        }
        return dir.getName();
    }
}

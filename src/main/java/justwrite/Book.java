package justwrite;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import justwrite.history.Versions;

/**
 * One book's on‑disk state — a folder holding RTF chapters, an ordering file and
 * a properties file. Opening a book scans and heals the folder; most changes
 * write back immediately.
 *
 * <p>Chapters keep their plain {@code .rtf} filename. Book‑level details live in
 * plain text files that open in any editor:
 * <dl>
 *   <dt>{@link #INDEX_FILE} ({@code index.txt})</dt>
 *   <dd>one chapter filename per line — the reading order. Editable by hand; on
 *       open the folder is healed to match it (new <em>valid</em> files are
 *       appended in natural filename order, missing ones dropped).</dd>
 *   <dt>{@link #PROPERTIES_FILE} ({@code book.properties})</dt>
 *   <dd>the persistent book details and per‑chapter metadata:
 *       {@code title} (the book's full name, shown instead of the folder name),
 *       {@code title.<file>.rtf} (a custom sidebar label), {@code cover} (the
 *       image to show for the book), {@code status.<file>.rtf} (a
 *       {@link ChapterStatus} name), {@code view.<file>.rtf} and
 *       {@code version.<file>.rtf}.</dd>
 * </dl>
 * Anything else in the folder is the user's own material and is left alone.
 */
public final class Book {

    public static final String INDEX_FILE = "index.txt";
    public static final String PROPERTIES_FILE = "book.properties";

    /** Image kinds the app recognizes inside a book folder. */
    public static final List<String> IMAGE_EXTENSIONS =
            List.of("png", "jpg", "jpeg", "webp", "gif", "bmp", "tif", "tiff");

    private static final String TITLE_PREFIX = "title.";
    private static final String STATUS_PREFIX = "status.";
    private static final String VIEW_PREFIX = "view.";
    private static final String VERSION_PREFIX = "version.";

    /** Per-chapter property prefixes handled on renames and deletions. */
    private static final String[] CHAPTER_PREFIXES = {TITLE_PREFIX, STATUS_PREFIX, VIEW_PREFIX, VERSION_PREFIX};

    /** Where pasted/inserted chapter images live, relative to the book folder (a real, openable file). */
    public static final String CHAPTER_IMAGES_DIR = "images";

    private final File dir;
    private final File trashDir;
    private final List<String> chapters = new ArrayList<>();
    private final Properties props = new Properties();
    private Versions versions;

    private Book(File dir, File trashDir) {
        this.dir = dir;
        this.trashDir = trashDir;
    }

    /** Opens an existing book folder, healing its chapter index if necessary. */
    static Book open(File dir, File trashDir) throws IOException {
        // Refuses a missing folder up front, so no book is ever built around a directory that
        // isn't there.
        if (!dir.isDirectory()) {
            throw new IOException("The book folder \u201c" + dir.getName() + "\u201d could not be found.");
        }
        Book book = new Book(dir, trashDir);
        // Properties load before chapters because healing the index can save it, and any later
        // properties save must not overwrite an unread file with an empty set.
        book.loadProperties();
        book.loadChapters();
        return book;
    }

    public File dir() { return dir; }
    public String folderName() { return dir.getName(); }

    /** The book's full name, or the folder name when none is set. */
    public String title() {
        String custom = props.getProperty("title");
        // A blank stored title counts as unset, so a key left holding only spaces still shows the
        // folder name.
        return custom == null || custom.isBlank() ? dir.getName() : custom;
    }

    /** Sets the book's name. An empty name reverts to the folder name. */
    void setTitle(String newTitle) throws IOException {
        setProperty("title", newTitle);
    }

    /**
     * Any book-level detail from {@link #PROPERTIES_FILE} (author, subtitle,
     * language, target band, spelling dictionary…). Empty string when absent.
     */
    public String property(String key) {
        String v = props.getProperty(key);
        return v == null ? "" : v;
    }

    /** Stores a book-level detail. An empty value removes the entry. */
    public void setProperty(String key, String value) throws IOException {
        // An empty value drops the key rather than storing "", which keeps book.properties free of
        // blank entries and makes property() return "" either way.
        if (value == null || value.isEmpty()) props.remove(key);
        else props.setProperty(key, value);
        saveProperties();
    }

    /** Stores several details with one write. */
    public void setProperties(Map<String, String> edits) throws IOException {
        for (var e : edits.entrySet()) {
            // All edits apply in memory first so the whole batch costs a single properties write.
            if (e.getValue() == null || e.getValue().isEmpty()) props.remove(e.getKey());
            else props.setProperty(e.getKey(), e.getValue());
        }
        saveProperties();
    }

    /** The book's snapshot history (created on first use). */
    public synchronized Versions versions() {
        // Built lazily and guarded by synchronized, so two threads asking at once share one
        // Versions instead of each creating their own.
        if (versions == null) versions = Versions.of(dir);
        return versions;
    }

    /**
     * The common book details, read from their standard keys in {@code book.properties}.
     * The targets are a word-count band (0 means unset).
     */
    public String author() { return property("author"); }
    public String subtitle() { return property("subtitle"); }
    public String language() { return property("language"); }
    public int targetMin() { return parseInt(property("target.min")); }
    public int targetMax() { return parseInt(property("target.max")); }

    private static int parseInt(String value) {
        try {
            // Negative numbers clamp to 0 and unparseable text reads as 0, so "-5" and "abc" both
            // mean no target.
            return value.isEmpty() ? 0 : Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException tooBad) {
            return 0;
        }
    }

    /**
     * The book's own dictionary — names and coinages the spell‑check shouldn't
     * flag — as lowercase words. Loaded from {@code spelling.words} in the
     * properties file (space‑separated).
     */
    public Set<String> spellingWords() {
        Set<String> words = new TreeSet<>();
        // Splitting "" on whitespace yields one empty token; the blank check skips it, so an unset
        // key gives an empty set.
        for (String w : property("spelling.words").split("\\s+")) {
            // Curly apostrophes become straight ones so "o’clock" and "o'clock" match the same
            // entry.
            if (!w.isBlank()) words.add(w.toLowerCase(Locale.ROOT).replace('\u2019', '\''));
        }
        return words;
    }

    /** Adds a word to the book dictionary and persists it. */
    public void addSpellingWord(String word) throws IOException {
        Set<String> words = spellingWords();
        // The set is a TreeSet, so the stored list stays sorted and a repeated word is stored
        // once.
        words.add(word.toLowerCase(Locale.ROOT).replace('\u2019', '\''));
        setProperty("spelling.words", String.join(" ", words));
    }

    /** The stored label of a chapter; {@link ChapterStatus#NONE} when unset. */
    public ChapterStatus chapterStatus(String chapterFile) {
        return ChapterStatus.parse(props.getProperty(STATUS_PREFIX + chapterFile));
    }

    /** Sets (or, with {@link ChapterStatus#NONE}, clears) a chapter's label. */
    public void setChapterStatus(String chapterFile, ChapterStatus status) throws IOException {
        setProperty(STATUS_PREFIX + chapterFile, status == ChapterStatus.NONE ? null : status.name());
    }

    /** The saved view of a chapter: caret position and scroll offset (both 0 when never viewed). */
    public int[] viewState(String chapterFile) {
        String v = props.getProperty(VIEW_PREFIX + chapterFile);
        if (v != null) {
            // The stored form is "caret,scroll", for example "120,40"; any other shape falls back
            // to {0, 0}.
            String[] parts = v.split(",");
            if (parts.length == 2) {
                try {
                    return new int[] {
                            Math.max(0, Integer.parseInt(parts[0])),
                            Math.max(0, Integer.parseInt(parts[1]))};
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new int[] {0, 0};
    }

    /** The version stored for a chapter; empty when unset. */
    public String chapterVersion(String chapterFile) {
        return property(VERSION_PREFIX + chapterFile);
    }

    /** Records a chapter's version. */
    public void setChapterVersion(String chapterFile, String version) throws IOException {
        setProperty(VERSION_PREFIX + chapterFile, version);
    }

    /** Remembers a chapter's caret and scroll position; flushed on the next properties save. */
    public void rememberViewState(String chapterFile, int caret, int scroll) {
        // This writes only to memory, not to disk, so a crash before the next save loses the
        // position.
        props.setProperty(VIEW_PREFIX + chapterFile, caret + "," + scroll);
    }

    // ---- chapters ---------------------------------------------------------

    public List<String> chapters() {
        return Collections.unmodifiableList(chapters);
    }

    public int chapterCount() {
        return chapters.size();
    }

    public File chapterFile(String name) {
        return new File(dir, name);
    }

    /** The label shown in the sidebar — the stored title, or the filename's name. */
    public String chapterTitle(String chapterFile) {
        String custom = props.getProperty(TITLE_PREFIX + chapterFile);
        return custom == null || custom.isBlank() ? Files2.stripExtension(chapterFile) : custom;
    }

    /** A not‑yet‑taken title for a chapter being created: "Chapter N". */
    public String suggestChapterTitle() {
        // The search starts at count + 1, so a book with 3 chapters suggests "Chapter 4", then
        // "Chapter 5" if that title is taken.
        for (int n = chapters.size() + 1; ; n++) {
            String candidate = "Chapter " + n;
            if (!hasTitle(candidate, null)) return candidate;
        }
    }

    /**
     * Creates an empty chapter. Titles are unique within a book.
     *
     * @return the new chapter's filename
     */
    public String createChapter(String title, int index) throws IOException, UserException {
        title = cleanTitle(title);
        // The duplicate check ignores case, so "Prologue" clashes with "prologue".
        if (hasTitle(title, null)) throw new UserException("This book already has a chapter called \u201c" + title + "\u201d.");

        String fileName = uniqueFileName(title, null);
        RtfStore.writeEmpty(chapterFile(fileName));
        // The index is clamped, so a negative position inserts first and one past the end appends.
        chapters.add(Math.max(0, Math.min(index, chapters.size())), fileName);
        rememberTitle(fileName, title);
        saveIndex();
        return fileName;
    }

    /** Renames a chapter's title (and file). @return the file's new name */
    public String renameChapter(String chapterFile, String newTitle) throws IOException, UserException {
        int index = chapters.indexOf(chapterFile);
        if (index < 0) throw new IOException("Chapter not found: " + chapterFile);
        newTitle = cleanTitle(newTitle);
        // The chapter's own file is excluded, so renaming "intro" to "Intro" is allowed.
        if (hasTitle(newTitle, chapterFile)) throw new UserException("This book already has a chapter called \u201c" + newTitle + "\u201d.");

        String newFile = uniqueFileName(newTitle, chapterFile);
        if (!newFile.equals(chapterFile)) {
            File from = chapterFile(chapterFile);
            File to = chapterFile(newFile);
            // Moving straight from "a.rtf" to "A.rtf" can fail or do nothing where names ignore
            // case, so the file passes through a hidden temporary name.
            if (newFile.equalsIgnoreCase(chapterFile)) {
                // Differs only in case — needs an intermediate hop on case-insensitive filesystems.
                File temp = new File(dir, "." + newFile + ".renaming");
                Files.move(from.toPath(), temp.toPath());
                Files.move(temp.toPath(), to.toPath());
            } else {
                Files.move(from.toPath(), to.toPath());
            }
            chapters.set(index, newFile);
            // Carry the per-chapter properties other than the title to the new filename;
            // the title is stored afresh below.
            for (String prefix : CHAPTER_PREFIXES) {
                Object value = props.remove(prefix + chapterFile);
                // Title keys are removed and not copied, because rememberTitle below either stores
                // the new title or leaves the key absent.
                if (value != null && !prefix.equals(TITLE_PREFIX)) props.put(prefix + newFile, value);
            }
        }
        rememberTitle(newFile, newTitle);
        saveIndex();
        // The snapshot history follows the chapter too.
        try {
            // Runs after saveIndex, so the chapter list on disk already holds the new name
            // whatever the history does.
            versions().chapterRenamed(chapterFile, newFile, newTitle);
        } catch (IOException ignored) {
            // The rename stands even if the history can't follow.
        }
        return newFile;
    }

    /** Deletes a chapter. The .rtf goes to the safety‑net Trash, not into oblivion. */
    public String deleteChapter(String chapterFile) throws IOException {
        File file = chapterFile(chapterFile);
        // A file already missing from disk is not an error; the chapter is still removed from the
        // order and its metadata.
        String trashed = file.exists() ? Files2.moveToTrash(file, trashDir) : "nowhere (it was already gone)";
        chapters.remove(chapterFile);
        for (String prefix : CHAPTER_PREFIXES) props.remove(prefix + chapterFile);
        saveProperties();
        saveIndex();
        // The chapter's snapshot history goes with it.
        try {
            versions().chapterDeleted(chapterFile);
        } catch (IOException ignored) {
            // The deletion stands even if the history can't follow.
        }
        return trashed;
    }

    /**
     * Adds a chapter with the given RTF bytes at the end of the book.
     * Titles auto-dedupe rather than error: a clashing title gets " (2)", " (3)"…
     *
     * @return the new chapter's filename
     */
    public String addChapter(String title, byte[] rtfBytes) throws IOException, UserException {
        String cleaned = cleanTitle(title);
        String unique = cleaned;
        // "Notes" clashing becomes "Notes (2)", then "Notes (3)", until the title is free;
        // cleanTitle can still throw on a blank title.
        for (int n = 2; hasTitle(unique, null); n++) unique = cleaned + " (" + n + ")";

        String fileName = uniqueFileName(unique, null);
        Files2.writeAtomically(chapterFile(fileName), rtfBytes);
        chapters.add(fileName);
        rememberTitle(fileName, unique);
        saveIndex();
        return fileName;
    }

    public void moveChapter(int fromIndex, int toIndex) throws IOException {
        // Out-of-range source indexes are ignored; the target is clamped after removal, so a large
        // toIndex moves the chapter to the end.
        if (fromIndex == toIndex || fromIndex < 0 || fromIndex >= chapters.size()) return;
        String chapter = chapters.remove(fromIndex);
        chapters.add(Math.max(0, Math.min(toIndex, chapters.size())), chapter);
        saveIndex();
    }

    private boolean hasTitle(String title, String exceptFile) {
        for (String chapter : chapters) {
            if (chapter.equals(exceptFile)) continue;
            if (chapterTitle(chapter).equalsIgnoreCase(title)) return true;
        }
        return false;
    }

    private static String cleanTitle(String title) throws UserException {
        title = title == null ? "" : title.replaceAll("\\s+", " ").trim();
        // A trailing ".rtf" typed by the user is dropped so the file does not end up named
        // "X.rtf.rtf".
        if (title.toLowerCase(Locale.ROOT).endsWith(".rtf")) {
            title = title.substring(0, title.length() - 4).trim();
        }
        if (title.isEmpty()) throw new UserException("Please enter a name for the chapter.");
        return title;
    }

    /** "Title.rtf", or "Title (2).rtf", "Title (3).rtf"… compared case-insensitively. */
    private String uniqueFileName(String title, String exceptFile) {
        String base = Files2.safeFileName(title);
        // A title made only of characters safeFileName strips still gets a usable filename.
        if (base.isEmpty()) base = "Untitled";
        String candidate = base + ".rtf";
        for (int n = 2; isTaken(candidate, exceptFile); n++) {
            candidate = base + " (" + n + ").rtf";
        }
        return candidate;
    }

    private boolean isTaken(String candidate, String exceptFile) {
        // The renamed chapter's own filename, in any casing, does not count as taken.
        if (exceptFile != null && candidate.equalsIgnoreCase(exceptFile)) return false;
        for (String chapter : chapters) {
            if (chapter.equalsIgnoreCase(candidate)) return true;
        }
        // Also guard against files the user dropped in that we haven't taken into the order yet.
        return chapterFile(candidate).exists();
    }

    private void rememberTitle(String chapterFile, String title) throws IOException {
        // A title equal to the filename stem needs no entry, because chapterTitle derives that
        // label from the filename.
        if (title.equals(Files2.stripExtension(chapterFile))) {
            props.remove(TITLE_PREFIX + chapterFile);
        } else {
            props.setProperty(TITLE_PREFIX + chapterFile, title);
        }
        saveProperties();
    }

    // ---- images -------------------------------------------------------------

    /** The image files in the book folder, in natural filename order. */
    public List<File> images() {
        File[] files = dir.listFiles(f -> f.isFile()
                && !f.getName().startsWith(".")
                && IMAGE_EXTENSIONS.contains(Files2.extension(f.getName())));
        // listFiles returns null when the folder can't be read; this treats that case as no
        // images.
        List<File> result = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        result.sort((a, b) -> Files2.NATURAL_ORDER.compare(a.getName(), b.getName()));
        return result;
    }

    /**
     * The image shown for the book itself: the explicitly chosen {@code cover}
     * when it still exists, else a file naturally named like a cover, else the
     * first image in the folder.
     */
    public File coverImage() {
        List<File> images = images();
        String explicit = props.getProperty("cover");
        if (explicit != null) {
            // An explicit cover that was renamed or deleted is ignored, and the automatic choice
            // follows.
            for (File image : images) if (image.getName().equals(explicit)) return image;
        }
        for (File image : images) {
            // Any image whose stem starts with "cover", such as "Cover-final.png", wins over plain
            // first-image order.
            if (Files2.stripExtension(image.getName()).toLowerCase(Locale.ROOT).startsWith("cover")) return image;
        }
        return images.isEmpty() ? null : images.get(0);
    }

    /** Chooses the book's own image, or clears the choice (back to automatic). */
    public void setCoverImage(File image) throws IOException {
        setProperty("cover", image == null ? null : image.getName());
    }

    /**
     * Copies a user image into the book folder; name collisions get " (2)" etc.
     *
     * @return the copy's file in the book folder
     */
    public File addImage(File source) throws IOException {
        String base = Files2.stripExtension(source.getName());
        String ext = Files2.extension(source.getName());
        File target = new File(dir, source.getName());
        // "map.png" existing gives "map (2).png", then "map (3).png".
        for (int n = 2; target.exists(); n++) {
            target = new File(dir, base + " (" + n + ")." + ext);
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        return target;
    }

    /** The folder holding images inserted into chapters (created on demand). */
    public File chapterImagesDir() { return new File(dir, CHAPTER_IMAGES_DIR); }

    /**
     * Stores a downscaled copy of an inserted image so a chapter can show it on open.
     * PNG for anything with transparency, JPEG otherwise; collisions get " (2)" etc.
     *
     * @return the image's path relative to the book folder (e.g. {@code images/pic.png})
     */
    public String addChapterImage(BufferedImage source, String baseName) throws IOException {
        File imagesDir = chapterImagesDir();
        Files.createDirectories(imagesDir.toPath());
        String base = Files2.safeFileName(baseName == null || baseName.isBlank() ? "image" : baseName);
        // safeFileName can return an empty result even from a non-blank name; this falls back to
        // "image" again.
        if (base.isEmpty()) base = "image";
        // Both sides are capped at 2400 pixels before encoding.
        BufferedImage scaled = Images.scaleToFit(source, 2400, 2400);
        boolean alpha = scaled.getColorModel().hasAlpha();
        String ext = alpha ? "png" : "jpg";
        File target = new File(imagesDir, base + "." + ext);
        for (int n = 2; target.exists(); n++) target = new File(imagesDir, base + " (" + n + ")." + ext);
        Files2.writeAtomically(target, alpha ? Images.toPng(scaled) : Images.toJpeg(scaled, 0.9f));
        // The returned path always uses "/" whatever the platform, and chapterImageFile converts
        // it back.
        return CHAPTER_IMAGES_DIR + "/" + target.getName();
    }

    /** Resolves a book-folder-relative path (as stored in the RTF) to a file; it may not exist. */
    public File chapterImageFile(String relPath) {
        return new File(dir, relPath.replace('/', File.separatorChar));
    }

    /** Deletes an image from the book folder — it goes to the safety‑net Trash. */
    public String deleteImage(File image) throws IOException {
        String trashed = Files2.moveToTrash(image, trashDir);
        if (image.getName().equals(props.getProperty("cover"))) {
            setProperty("cover", null);
        }
        return trashed;
    }

    // ---- index.txt + book.properties ---------------------------------------

    private void loadChapters() throws IOException {
        // Keys are lowercased so index entries match files regardless of case, while the values
        // keep the real on-disk spelling.
        Map<String, String> actual = new LinkedHashMap<>();   // lowercase name -> file on disk
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().startsWith(".")
                && f.getName().toLowerCase(Locale.ROOT).endsWith(".rtf"));
        if (files != null) {
            for (File f : files) actual.put(f.getName().toLowerCase(Locale.ROOT), f.getName());
        }

        // Read the index; anything that isn't a live chapter file just drops out of
        // the order (a deleted chapter is not a reason to forget the rest).
        boolean dirty = !new File(dir, INDEX_FILE).exists();
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        File index = new File(dir, INDEX_FILE);
        if (index.exists()) {
            for (String line : Files2.decodeText(Files.readAllBytes(index.toPath())).split("\\R")) {
                String name = line.trim();
                if (name.isEmpty()) continue;
                String canonical = actual.get(name.toLowerCase(Locale.ROOT));
                // Order matters: a null canonical short-circuits before add, and a duplicate is
                // not added twice; each of the three cases rewrites the index.
                if (canonical == null || !ordered.add(canonical) || !canonical.equals(name)) {
                    dirty = true;       // missing file, duplicate, or differently cased
                }
            }
        }

        // Heal: anything in the folder the index doesn't know about joins at the end,
        // in natural filename order ("Chapter 2" before "Chapter 10").
        List<String> unknown = new ArrayList<>();
        for (String name : actual.values()) if (!ordered.contains(name)) unknown.add(name);
        unknown.sort(Files2.NATURAL_ORDER);
        // Files not yet in the order also make the index dirty, so they are written into it.
        if (!unknown.isEmpty()) dirty = true;

        chapters.clear();
        chapters.addAll(ordered);
        chapters.addAll(unknown);
        // The index file is rewritten only when its content on disk differs from the healed list.
        if (dirty) saveIndex();
    }

    public void saveIndex() throws IOException {
        StringBuilder out = new StringBuilder();
        // Names are written in reading order with the platform line separator; the "\\R" split on
        // load accepts any line ending.
        for (String chapter : chapters) out.append(chapter).append(System.lineSeparator());
        Files2.writeAtomically(new File(dir, INDEX_FILE), out.toString());
    }

    private void loadProperties() throws IOException {
        File file = new File(dir, PROPERTIES_FILE);
        if (file.exists()) {
            props.load(new StringReader(Files2.decodeText(Files.readAllBytes(file.toPath()))));
        }
    }

    public void saveProperties() throws IOException {
        File file = new File(dir, PROPERTIES_FILE);
        // A book with no details never creates book.properties, but an existing one is rewritten
        // even when it becomes empty.
        if (props.isEmpty() && !file.exists()) return;      // nothing to persist; keep folders tidy
        // Without this check a vanished folder would surface as an unclear write failure.
        if (!dir.isDirectory()) {
            throw new IOException("The book folder \u201c" + dir.getName() + "\u201d is missing.");
        }
        StringWriter out = new StringWriter();
        props.store(out, "JustWrite book details");
        Files2.writeAtomically(file, out.toString());
    }
}

package justwrite.history;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import justwrite.Files2;
import justwrite.licensing.Json;

/**
 * Every book keeps its own history in a hidden {@code .versions} folder inside
 * the book folder.
 *
 * Chapter files (RTF) are stored once per content (keyed by SHA-256) and
 * compressed; {@code history.jsonl} holds one JSON line per snapshot, each
 * listing the chapters (with per-chapter {@code words} and {@code title}, so
 * a version can be described without reading its content back).
 *
 * Every write (append or rewrite) records the history file's size and mtime
 * in {@link #loadedSize} and {@link #loadedModified}. {@link #all()} compares
 * the on-disk size+mtime to those values on every call and reloads into
 * {@link #cache} only on mismatch, or while the last load couldn't read the file.
 */
public final class Versions {

    public static final String DIR = ".versions";
    private static final String HISTORY = "history.jsonl";

    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    public enum Kind {
        AUTO("Automatic"), OPENED("Before editing"), MANUAL("Saved by you"),
        BOOK("Whole book"), SWITCHED("Kept when switching"),
        BEFORE_RESTORE("Before restoring"), BEFORE_REPLACE("Before Replace All");

        public final String label;

        Kind(String label) { this.label = label; }

        /** Never pruned, and saved even when the text is unchanged. */
        public boolean kept() { return this == MANUAL || this == BOOK || this == SWITCHED; }
    }

    /** One chapter as it was: title and words beside the text, so a version
        can be listed without reading object files. */
    public record Entry(String file, String title, String sha, int words) {}

    /** One saving: a single chapter, or the whole book (Kind.BOOK). */
    public record Snapshot(String id, long time, Kind kind, String name, List<Entry> chapters) {
        public Entry entry(String file) {
            for (Entry entry : chapters) if (entry.file().equals(file)) return entry;
            return null;
        }

        /** Whether this is a whole-book version. */
        public boolean wholeBook() { return kind == Kind.BOOK; }

        /** Words across the chapters the version holds (every one, for a book). */
        public int words() {
            int sum = 0;
            for (Entry entry : chapters) sum += entry.words();
            return sum;
        }
    }

    private final File dir;
    private List<Snapshot> cache;
    // the file's state after our most recent write (or load); detects foreign edits
    private long loadedSize = -1, loadedModified = -1;
    private long clock = -1;     // a fixed time when set, else the system clock
    private boolean hidden;      // the folder has been marked hidden
    private boolean unreadable;  // the last load couldn't read the history file

    // One Versions instance per book folder, so every reader shares the same cache.
    private static final Map<String, Versions> OPEN = new HashMap<>();

    public static Versions of(File folder) {
        // Paths are normalised so two spellings of one folder share an instance; on a backslash
        // file system they are also lower-cased, treating names there as case-insensitive.
        String key = folder.getAbsoluteFile().toPath().normalize().toString();
        if (File.separatorChar == '\\') key = key.toLowerCase(Locale.ROOT);
        synchronized (OPEN) {
            // computeIfAbsent runs under the map's lock, so two threads never get separate
            // instances with separate caches for one folder.
            return OPEN.computeIfAbsent(key, unused -> new Versions(folder));
        }
    }

    public Versions(File folder) {
        this.dir = new File(folder, DIR);
    }

    public File dir() { return dir; }

    public void setClock(long time) { clock = time; }

    private long now() { return clock >= 0 ? clock : System.currentTimeMillis(); }

    // ---- reading ----------------------------------------------------------

    /** Oldest first. Reloads only when the file's size or mtime changed
        since our last write or load (detects edits made from outside);
        the in-memory cache stays valid for our own writes. */
    public synchronized List<Snapshot> all() {
        File file = historyFile();
        long size = file.length();
        long modified = file.lastModified();
        // A reload happens on first use, and whenever size or mtime differ from what our last
        // write or load recorded, and while the last load couldn't read the file; a foreign edit
        // that keeps both unchanged goes unnoticed.
        if (cache == null || unreadable || size != loadedSize || modified != loadedModified) {
            cache = load();
            loadedSize = size;
            loadedModified = modified;
        }
        // Callers get a read-only view of the live cache, so it reflects later writes made through
        // this instance.
        return Collections.unmodifiableList(cache);
    }

    /** Record our post-write view of the file so {@link #all} doesn't
        mistake our own write for a foreign edit. */
    private void written() {
        File file = historyFile();
        loadedSize = file.length();
        loadedModified = file.lastModified();
    }

    /** This chapter's saves, newest first. */
    public synchronized List<Snapshot> forChapter(String file) {
        List<Snapshot> result = new ArrayList<>();
        for (Snapshot snapshot : all()) if (snapshot.entry(file) != null) result.add(snapshot);
        Collections.reverse(result);
        return result;
    }

    /** The whole book's saves, newest first. */
    public synchronized List<Snapshot> bookVersions() {
        List<Snapshot> result = new ArrayList<>();
        for (Snapshot snapshot : all()) if (snapshot.wholeBook()) result.add(snapshot);
        Collections.reverse(result);
        return result;
    }

    /** The newest version of a chapter, or null if it never saved. */
    public synchronized Entry latest(String file) {
        List<Snapshot> all = all();
        for (int i = all.size() - 1; i >= 0; i--) {
            Entry entry = all.get(i).entry(file);
            if (entry != null) return entry;
        }
        return null;
    }

    /** Versions of one chapter that are kept forever (manual, whole-book,
        kept-when-switching), newest first. */
    public synchronized List<Snapshot> switchable(String file) {
        List<Snapshot> result = new ArrayList<>();
        for (Snapshot snapshot : forChapter(file)) if (snapshot.kind().kept()) result.add(snapshot);
        return result;
    }

    /** The kept version of this chapter holding exactly this text, or null. */
    public synchronized Snapshot keptWith(String file, String sha) {
        for (Snapshot snapshot : switchable(file)) {
            if (snapshot.entry(file).sha().equals(sha)) return snapshot;
        }
        return null;
    }

    /** A version's text. */
    public byte[] read(String sha) throws IOException {
        File object = objectFile(sha);
        if (!object.isFile()) {
            throw new IOException("This version's text is missing from the book's \u201c.versions\u201d folder.");
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(object.toPath())))) {
            byte[] bytes = in.readAllBytes();
            // The object's name is its hash, so rehashing the unpacked bytes checks they are still
            // what was saved.
            if (!sha256(bytes).equals(sha)) {   // catches a damaged object file
                throw new IOException("This version's text is damaged.");
            }
            return bytes;
        }
    }

    // ---- writing ----------------------------------------------------------

    /** Saves one chapter's text; a save of a kind that isn't kept is skipped
        (returning null) when the text equals the chapter's newest version. */
    public synchronized Snapshot saveChapter(String file, String title, byte[] rtf, int words, Kind kind, String name)
            throws IOException {
        // The text is stored before the duplicate check, so a skipped save can leave an object no
        // version names; garbage collection removes it after the grace hour.
        String sha = store(rtf);
        if (!kind.kept()) {
            Entry latest = latest(file);
            // Kept kinds skip this check, so a manual or switching save is recorded even over
            // identical text.
            if (latest != null && latest.sha().equals(sha)) return null;   // an unchanged chapter never slips into the list
        }
        Snapshot snapshot = new Snapshot(newId(), now(), kind, name == null ? "" : name.strip(),
                List.of(new Entry(file, title, sha, words)));
        append(snapshot);
        return snapshot;
    }

    /** One chapter's text for a whole-book save. */
    public record ChapterContent(String file, String title, byte[] rtf, int words) {}

    public synchronized Snapshot saveBook(List<ChapterContent> chapters, String name) throws IOException {
        List<Entry> entries = new ArrayList<>();
        for (ChapterContent chapter : chapters) {
            entries.add(new Entry(chapter.file(), chapter.title(), store(chapter.rtf()), chapter.words()));
        }
        Snapshot snapshot = new Snapshot(newId(), now(), Kind.BOOK,
                name == null ? "" : name.strip(), List.copyOf(entries));
        append(snapshot);
        return snapshot;
    }

    /** Nothing but the name changes — the captured text stays untouched. */
    public synchronized void rename(Snapshot snapshot, String name) throws IOException {
        List<Snapshot> all = new ArrayList<>(all());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(snapshot.id())) {
                all.set(i, new Snapshot(snapshot.id(), snapshot.time(), snapshot.kind(),
                        name == null ? "" : name.strip(), snapshot.chapters()));
            }
        }
        rewrite(all);
    }

    /** Removes the version's history line, then deletes texts that no
        version points at any more. */
    public synchronized void delete(Snapshot snapshot) throws IOException {
        List<Snapshot> all = new ArrayList<>(all());
        all.removeIf(candidate -> candidate.id().equals(snapshot.id()));
        rewrite(all);
        collectGarbage();
    }

    // ---- the book's tree --------------------------------------------------

    /** A chapter moved or got a new title: its versions follow. Whole-book
        versions keep the title they had. */
    public synchronized void chapterRenamed(String oldFile, String newFile, String newTitle) throws IOException {
        if (!historyFile().isFile()) return;
        boolean changed = false;
        List<Snapshot> rewritten = new ArrayList<>();
        for (Snapshot snapshot : all()) {
            List<Entry> chapters = new ArrayList<>();
            for (Entry entry : snapshot.chapters()) {
                // A whole-book entry only takes the new file name; a single-chapter entry also
                // takes the new title.
                if (!entry.file().equals(oldFile) || snapshot.wholeBook()) {
                    if (entry.file().equals(oldFile)) {   // a whole book follows the tree, not the title
                        changed = true;
                        chapters.add(new Entry(newFile, entry.title(), entry.sha(), entry.words()));
                        continue;
                    }
                    chapters.add(entry);
                } else {
                    changed = true;
                    chapters.add(new Entry(newFile, newTitle, entry.sha(), entry.words()));
                }
            }
            rewritten.add(new Snapshot(snapshot.id(), snapshot.time(), snapshot.kind(),
                    snapshot.name(), List.copyOf(chapters)));
        }
        // Nothing is written when no entry named the old file.
        if (changed) rewrite(rewritten);
    }

    /** A chapter left the book: its versions survive under a file name marked
        with the moment of deletion (so a later chapter of the same name
        doesn't inherit them). */
    public synchronized void chapterDeleted(String file) throws IOException {
        if (!historyFile().isFile()) return;
        // The timestamp in the mark makes each deletion's file name distinct, so a later chapter
        // of the same name starts with no history.
        String mark = "deleted " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss", Locale.ROOT)
                .format(Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()))
                + "/" + file;
        boolean changed = false;
        List<Snapshot> rewritten = new ArrayList<>();
        for (Snapshot snapshot : all()) {
            List<Entry> chapters = new ArrayList<>();
            for (Entry entry : snapshot.chapters()) {
                if (entry.file().equals(file)) {
                    changed = true;
                    chapters.add(new Entry(mark, entry.title(), entry.sha(), entry.words()));
                } else {
                    chapters.add(entry);
                }
            }
            rewritten.add(new Snapshot(snapshot.id(), snapshot.time(), snapshot.kind(),
                    snapshot.name(), List.copyOf(chapters)));
        }
        if (changed) rewrite(rewritten);
    }

    // ---- retention --------------------------------------------------------

    /** The automatic history, pruned: the last two days in full; after that,
        per chapter the newest from each day, then (after 30 days) from each
        week, then (after a year) from each month. Before-restore and
        before-replace copies stay for 60 days. Kept kinds stay forever.
        Returns the number deleted. */
    public synchronized int prune() throws IOException {
        if (!historyFile().isFile()) return 0;
        long now = now();
        List<Snapshot> all = all();
        Set<String> kept = new HashSet<>();
        List<Snapshot> keep = new ArrayList<>();
        // Walking newest first, the first snapshot to claim a chapter-and-bucket key survives and
        // older ones in that bucket fall away.
        for (int i = all.size() - 1; i >= 0; i--) {   // newest first: the first of each bucket stands
            Snapshot snapshot = all.get(i);
            boolean survives;
            if (snapshot.chapters().isEmpty()) {
                // Empty versions never count toward a bucket, so they can't push a real version
                // out.
                survives = snapshot.kind().kept();   // an empty version stays only if its kind is kept
            } else if (snapshot.kind().kept() || now - snapshot.time() < 2 * DAY) {
                survives = true;
            } else if (snapshot.kind() == Kind.BEFORE_RESTORE || snapshot.kind() == Kind.BEFORE_REPLACE) {
                survives = now - snapshot.time() < 60 * DAY;
            } else {
                LocalDate date = Instant.ofEpochMilli(snapshot.time()).atZone(ZoneId.systemDefault()).toLocalDate();
                long age = now - snapshot.time();
                // Weeks use the ISO week-based year, so days around New Year fall into one week
                // bucket rather than splitting across calendar years.
                String bucket = age < 30 * DAY ? "d" + date
                        : age < 365 * DAY ? "w" + date.get(IsoFields.WEEK_BASED_YEAR) + "-" + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                        : "m" + date.getYear() + "-" + date.getMonthValue();
                // buckets are per chapter, named by the version's first entry
                survives = kept.add(snapshot.chapters().get(0).file() + "|" + bucket);
            }
            if (survives) keep.add(snapshot);
        }
        // Restores oldest-first order so the rewritten file and cache match what load would sort.
        Collections.reverse(keep);
        int removed = all.size() - keep.size();
        if (removed > 0) {
            rewrite(keep);
            collectGarbage();
        }
        return removed;
    }

    /** Deletes stored texts that no version points at and that are older
        than an hour, then any emptied object folders. */
    private void collectGarbage() {
        // Objects younger than an hour are spared even when unreferenced, so a text stored for a
        // save still being written is not deleted beneath it.
        long grace = System.currentTimeMillis() - 60 * MINUTE;
        Set<String> used = new HashSet<>();
        for (Snapshot snapshot : all()) {
            for (Entry entry : snapshot.chapters()) {
                used.add(entry.sha());
            }
        }
        File[] folders = new File(dir, "objects").listFiles(File::isDirectory);
        if (folders == null) return;
        for (File folder : folders) {
            File[] objects = folder.listFiles();
            if (objects == null) continue;
            for (File object : objects) {
                String name = object.getName();
                if (!name.endsWith(".gz")) continue;
                String sha = name.substring(0, name.length() - 3);
                // A failed delete is ignored; the file is simply tried again on a later
                // collection.
                if (!used.contains(sha) && object.lastModified() < grace) object.delete();
            }
            String[] leftover = folder.list();
            // Folder deletion happens only once the folder is empty after this pass.
            if (leftover != null && leftover.length == 0) folder.delete();
        }
    }

    // ---- sizes ------------------------------------------------------------

    public long sizeOnDisk() {
        long sum = 0;
        File[] folders = new File(dir, "objects").listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                File[] files = folder.listFiles();
                if (files != null) for (File file : files) sum += file.length();
            }
        }
        return sum + historyFile().length();
    }

    // ---- storage ----------------------------------------------------------

    private File historyFile() {
        return new File(dir, HISTORY);
    }

    private File objectFile(String sha) {
        // Objects are spread into folders named by the first two hash characters, which needs sha
        // to hold at least two characters.
        return new File(new File(new File(dir, "objects"), sha.substring(0, 2)), sha + ".gz");
    }

    /** Creates the folder on first use and marks it hidden; fails if the
        book folder itself is gone. */
    private void ensureDir() throws IOException {
        if (!dir.isDirectory()) {
            if (!dir.getParentFile().isDirectory()) {
                throw new IOException("The book folder \u201c" + dir.getParentFile().getName() + "\u201d is missing.");
            }
            Files.createDirectories(dir.toPath());
            // A freshly created folder must be marked hidden again, even if an earlier one was.
            hidden = false;
        }
        if (!hidden) {
            // Set before trying so a file system without the attribute isn't asked on every write.
            hidden = true;
            try {
                Files.setAttribute(dir.toPath(), "dos:hidden", Boolean.TRUE);
            } catch (IOException | UnsupportedOperationException | IllegalArgumentException ignored) {
                // cosmetic: not every file system has the attribute
            }
        }
    }

    private String store(byte[] rtf) throws IOException {
        ensureDir();
        String sha = sha256(rtf);
        File object = objectFile(sha);
        // The name is the content hash, so an existing object already holds these exact bytes and
        // is not rewritten.
        if (!object.isFile()) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream(rtf.length / 3 + 64);
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(rtf);
            }
            Files2.writeAtomically(object, gz.toByteArray());
        }
        return sha;
    }

    private void append(Snapshot snapshot) throws IOException {
        ensureDir();
        // Loads any foreign edits first, so the cached list plus this line matches the file after
        // the append.
        all();   // refresh the cache from disk before adding to it
        String line = toJson(snapshot) + "\n";
        Files.writeString(historyFile().toPath(), line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        cache.add(snapshot);
        // Records the new size and mtime so the next all() keeps the cache instead of reloading
        // our own write.
        written();
    }

    private void rewrite(List<Snapshot> snapshots) throws IOException {
        // A history that couldn't be read was seen as empty, so writing it out would erase it.
        if (unreadable) {
            throw new IOException("The book's version history couldn't be read, so it wasn't changed.");
        }
        ensureDir();
        StringBuilder text = new StringBuilder();
        for (Snapshot snapshot : snapshots) text.append(toJson(snapshot)).append('\n');
        Files2.writeAtomically(historyFile(), text.toString());
        // The cache is a copy, so later changes to the caller's list don't reach it.
        cache = new ArrayList<>(snapshots);
        written();
    }

    private List<Snapshot> load() {
        List<Snapshot> result = new ArrayList<>();
        File file = historyFile();
        unreadable = false;
        if (!file.isFile()) return result;
        String text;
        try {
            text = Files2.decodeText(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            unreadable = true;   // read again next time, and never rewritten meanwhile
            return result;   // an unreadable history reads as empty
        }
        // Splits on any line break, so lines ending in "\r\n" also parse.
        for (String line : text.split("\\R")) {
            if (line.isBlank()) continue;
            try {
                result.add(fromJson(Json.parseObject(line)));
            } catch (RuntimeException ignored) {
                // one bad line never stops the others
            }
        }
        // Sorted by time, not file order, so appended or edited lines out of order still read
        // oldest first; equal times keep file order since the sort is stable.
        result.sort((a, b) -> Long.compare(a.time(), b.time()));
        return result;
    }

    // ---- JSON shape -------------------------------------------------------

    private static String toJson(Snapshot snapshot) {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("id", snapshot.id());
        object.put("time", snapshot.time());
        object.put("kind", snapshot.kind().name());
        if (!snapshot.name().isEmpty()) object.put("name", snapshot.name());
        List<Object> chapters = new ArrayList<>();
        for (Entry entry : snapshot.chapters()) {
            Map<String, Object> chapter = new LinkedHashMap<>();
            chapter.put("file", entry.file());
            chapter.put("title", entry.title());
            chapter.put("sha", entry.sha());
            chapter.put("words", entry.words());
            chapters.add(chapter);
        }
        object.put("chapters", chapters);
        return Json.write(object);
    }

    /** @throws RuntimeException on anything but a well-formed snapshot */
    private static Snapshot fromJson(Map<String, Object> object) {
        List<Entry> chapters = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> listed = (List<Map<String, Object>>) object.get("chapters");
        for (Map<String, Object> chapter : listed) {
            String sha = (String) chapter.get("sha");
            // A hash must be 64 lower-case hex characters, matching sha256's output, before it can
            // name an object file.
            if (sha == null || !sha.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Not a version: " + sha);
            }
            chapters.add(new Entry((String) chapter.get("file"), (String) chapter.get("title"),
                    sha, ((Number) chapter.get("words")).intValue()));
        }
        Kind kind;
        try {
            kind = Kind.valueOf((String) object.get("kind"));
        } catch (IllegalArgumentException | NullPointerException e) {
            // An unknown or absent kind reads as AUTO, so the version can still be pruned.
            kind = Kind.AUTO;
        }
        Object name = object.get("name");
        return new Snapshot((String) object.get("id"), ((Number) object.get("time")).longValue(),
                kind, name == null ? "" : name.toString(), List.copyOf(chapters));
    }

    private String newId() {
        String base = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()));
        Set<String> taken = new HashSet<>();
        for (Snapshot snapshot : all()) taken.add(snapshot.id());
        String candidate = base;
        // Ids are per second; a second save in the same second gets "-2", then "-3" and so on.
        for (int n = 2; taken.contains(candidate); n++) candidate = base + "-" + n;
        return candidate;
    }

    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);   // every JVM ships SHA-256
        }
    }
}

package justwrite.export;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import justwrite.BundledFonts;

/**
 * Locates the actual font files by NAME and hands them to a PDF builder as individually embedded
 * styled faces: regular + bold + italic + bold-italic, so bold stays bold and italic stays italic
 * in the printed book.
 *
 * <p>The search order is: the bundled families; then the curated popular families pinned to their
 * exact files, found by a scan of the system font directories; otherwise no family, meaning the
 * Times built-in.</p>
 */
public final class FontResolver {

    /** Picker label that always resolves (the built-in Standard-14 family). */
    public static final String BUILT_IN = "Times (built-in)";

    /**
     * A font face: a real file for the system scan, a classpath resource for the bundled picks.
     * {@code resource} is non-null only for bundled faces.
     */
    public record FontFile(File file, String collectionName, String resource) {
        /** A system-scan face -- no resource, not bundled. */
        FontFile(File file, String collectionName) { this(file, collectionName, null); }
        /** A bundled face, carried by classpath resource alone. */
        static FontFile bundled(String resource) { return new FontFile(null, null, resource); }
    }

    /** One family with up to four style faces (any may be null when the family lacks that style). */
    public record Family(String name, FontFile regular, FontFile bold, FontFile italic, FontFile boldItalic) {}

    /**
     * Curated popular families pinned to their exact files, so e.g. "Georgia" is Georgia
     * rather than whatever the substitution chain reached for. Each row: display name plus
     * {@code |}-separated file name alternatives (regular, bold, italic, bold-italic), each optionally
     * followed by {@code #collection name}; first indexed hit per entry. An empty entry means the
     * style is absent.
     */
    private static final String[][] KNOWN = {
        { "Georgia",          "georgia.ttf|Georgia.ttf",                  "georgiab.ttf|Georgia Bold.ttf",          "georgiai.ttf|Georgia Italic.ttf",        "georgiaz.ttf|Georgia Bold Italic.ttf" },
        { "Palatino Linotype", "pala.ttf",                                "palab.ttf",                              "palai.ttf",                              "palabi.ttf" },
        { "Book Antiqua",     "bkant.ttf",                                "antquab.ttf",                            "antquai.ttf",                            "antquabi.ttf" },
        { "Garamond",         "gara.ttf",                                 "garabd.ttf",                             "garait.ttf",                             "" },
        { "Cambria",          "cambria.ttc#Cambria",                      "cambriab.ttf",                           "cambriai.ttf",                           "cambriaz.ttf" },
        { "Constantia",       "constan.ttf",                              "constanb.ttf",                           "constani.ttf",                           "constanz.ttf" },
        { "Times New Roman",  "times.ttf|Times New Roman.ttf",            "timesbd.ttf|Times New Roman Bold.ttf",   "timesi.ttf|Times New Roman Italic.ttf",  "timesbi.ttf|Times New Roman Bold Italic.ttf" },
        { "Liberation Serif", "LiberationSerif-Regular.ttf",              "LiberationSerif-Bold.ttf",               "LiberationSerif-Italic.ttf",             "LiberationSerif-BoldItalic.ttf" },
        { "Noto Serif",       "NotoSerif-Regular.ttf",                    "NotoSerif-Bold.ttf",                     "NotoSerif-Italic.ttf",                   "NotoSerif-BoldItalic.ttf" },
        { "DejaVu Serif",     "DejaVuSerif.ttf",                          "DejaVuSerif-Bold.ttf",                   "DejaVuSerif-Italic.ttf",                 "DejaVuSerif-BoldItalic.ttf" },
    };

    /** Coverage fallbacks for {@link #fallbacks()}: a common-symbols sans, then a CJK spread. */
    private static final String[] FALLBACKS = {
        "segoeui.ttf",
        "DejaVuSans.ttf", "NotoSans-Regular.ttf",
        "msyh.ttc", "YuGothM.ttc", "meiryo.ttc", "msgothic.ttc", "malgun.ttf",
        "NotoSansCJK-Regular.ttc", "NotoSansCJKsc-Regular.otf", "arialuni.ttf", "Arial Unicode.ttf",
    };

    /** lowercase file name -> File, built once from the known system and user font directories. */
    private static Map<String, File> index;

    private FontResolver() {}

    /**
     * Families offered in the picker: the bundled families and every installed curated family
     * (detected by the index), sorted case-insensitively, then the built-in floor.
     */
    public static List<String> availableFamilies() {
        // Case-insensitive set, so a bundled family and a curated one differing only in case
        // appear once, the bundled name kept.
        TreeSet<String> families = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (BundledFonts.Family f : BundledFonts.FAMILIES) families.add(f.name());
        for (String[] probe : KNOWN) {
            // A curated family is offered only when its regular face is installed; the other
            // styles may be missing.
            if (resolve(probe[1]) != null) families.add(probe[0]);
        }
        List<String> out = new ArrayList<>(families);
        // Added after sorting so the built-in entry always comes last.
        out.add(BUILT_IN);
        return out;
    }

    /** The faces for {@code name}: a bundled family, else a curated family if installed; null = built-in. */
    public static Family find(String name) {
        // Bundled families first; the system scan only covers the curated families.
        BundledFonts.Family bundled = BundledFonts.find(name);
        // Bundled families win over curated ones of the same name, so the picker's choice resolves
        // the same on every machine.
        if (bundled != null) {
            FontFile[] slots = new FontFile[4];
            // Slots follow the order of BundledFonts.STYLES; the Family constructor expects
            // regular, bold, italic, bold-italic, so STYLES must list them in that order.
            for (int i = 0; i < 4; i++) {
                String style = BundledFonts.STYLES.get(i);
                slots[i] = bundled.has(style) ? FontFile.bundled(bundled.resource(style)) : null;
            }
            return new Family(bundled.name(), slots[0], slots[1], slots[2], slots[3]);
        }
        for (String[] k : KNOWN) {
            if (k[0].equalsIgnoreCase(name)) {
                FontFile r = resolve(k[1]);
                // Without a regular face the whole family falls back to the built-in, even if
                // other styles are present.
                if (r == null) return null;
                // Missing bold or italic files leave those slots null rather than failing.
                return new Family(k[0], r, resolve(k[2]), resolve(k[3]), resolve(k[4]));
            }
        }
        return null;
    }

    /** Coverage fallbacks found on this system, tried in order for glyphs the primary family misses. */
    public static List<FontFile> fallbacks() {
        List<FontFile> out = new ArrayList<>();
        // Order is kept, so earlier entries take precedence when several cover the same glyph.
        for (String n : FALLBACKS) {
            FontFile f = resolve(n);
            if (f != null) out.add(f);
        }
        return out;
    }

    // ---- resolution ----

    /** Resolve a {@code |}-separated list of file names (each optionally {@code #collection name}) against the index. */
    private static FontFile resolve(String alternatives) {
        if (alternatives == null || alternatives.isEmpty()) return null;
        for (String alt : alternatives.split("\\|")) {
            String file = alt;
            String cue = null;
            int hash = alt.indexOf('#');
            // A hash at index 0 is not treated as a separator, so the whole entry is looked up as
            // a file name.
            if (hash > 0) { file = alt.substring(0, hash); cue = alt.substring(hash + 1); }
            // Lookup is by file name only, ignoring directory, matching how the index is keyed.
            File f = index().get(file.toLowerCase(Locale.ROOT));
            // The first alternative found wins; later ones in the list are not consulted.
            if (f != null) return new FontFile(f, cue);
        }
        return null;
    }

    /** Every font file under the system and user font directories, keyed by lowercase file name (first wins). */
    private static synchronized Map<String, File> index() {
        // Built once per run and cached; fonts installed later are not seen until restart.
        // Synchronized so concurrent first calls do not scan twice or see a half-filled map.
        if (index != null) return index;
        index = new HashMap<>();
        String home = System.getProperty("user.home");
        List<File> dirs = new ArrayList<>();
        String windir = System.getenv("WINDIR");
        // Falls back to the usual Windows folder when WINDIR is unset; on other systems it just
        // does not exist and the scan skips it.
        dirs.add(new File(windir != null ? windir : "C:\\Windows", "Fonts"));
        String local = System.getenv("LOCALAPPDATA");                     // per-user font installs
        if (local != null) dirs.add(new File(local, "Microsoft\\Windows\\Fonts"));
        // macOS + Linux + BSD font dirs.
        dirs.add(new File("/Library/Fonts"));                             // macOS system
        dirs.add(new File("/System/Library/Fonts"));                      // macOS core
        dirs.add(new File(home, "Library/Fonts"));                        // macOS user
        dirs.add(new File("/usr/share/fonts"));                           // Linux/BSD system
        dirs.add(new File("/usr/local/share/fonts"));                     // Linux/BSD local
        dirs.add(new File(home, ".fonts"));                               // legacy Linux user
        dirs.add(new File(home, ".local/share/fonts"));                   // XDG Linux user
        // Directories are scanned in this order, and putIfAbsent keeps the first file of a name,
        // so Windows system fonts beat per-user and Unix copies.
        for (File d : dirs) scan(d, 0);
        return index;
    }

    /** Bounded recursive scan: per-user installs and macOS/Linux trees nest a few levels deep. */
    private static void scan(File dir, int depth) {
        File[] entries = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which is skipped rather
        // than failing.
        if (entries == null) return;
        for (File f : entries) {
            if (f.isDirectory()) {
                // Depth is capped at 4 levels below each root, bounding time on deep trees and
                // symlink loops.
                if (depth < 4) scan(f, depth + 1);
                continue;
            }
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (n.endsWith(".ttf") || n.endsWith(".ttc") || n.endsWith(".otf")) {
                // Keys are lowercased so lookups ignore case, matching the lowercased probe names
                // in resolve.
                index.putIfAbsent(n, f);
            }
        }
    }
}

/*
 * Picks font families once and caches them. The installed-family set is read from the local
 * graphics environment on first use. uiFamily and serifFamily take the first candidate that is
 * installed or bundled, else a logical family. The ui and serif factories build a font from the
 * cached family and derive the requested float size. editorFontGroups rebuilds on every call the
 * category lists of editor fonts from BundledFonts plus whichever listed system families are
 * present.
 */
package justwrite.ui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import justwrite.BundledFonts;

/**
 * Resolved font families and the single global UI font, with graceful
 * fallback to generic logical families when a preferred font is missing.
 */
public final class UIFonts {
    /**
     * All three are null until first lookup and then cached for the life of the process, so fonts
     * installed later are not seen.
     */
    private static Set<String> installed;
    private static String uiFamily;
    private static String serifFamily;

    /**
     * System families offered in the editor lists only when isInstalled finds them.
     */
    private static final String[] SYSTEM_SERIF = { "Georgia", "Palatino Linotype",
            "Book Antiqua", "Cambria", "Constantia", "Garamond", "Charter",
            "Iowan Old Style", "Baskerville", "Times New Roman" };
    private static final String[] SYSTEM_SANS = { "Segoe UI", "Calibri",
            "Helvetica Neue", "Arial", "Verdana" };
    private static final String[] SYSTEM_MONO = { "Courier New", "Consolas",
            "Cascadia Mono", "Menlo" };

    private UIFonts() {}

    /**
     * synchronized so concurrent first calls build the set only once.
     */
    private static synchronized Set<String> installed() {
        if (installed == null) {
            installed = new HashSet<>(Arrays.asList(GraphicsEnvironment
                    .getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        }
        return installed;
    }

    /**
     * True if {@code name} can be delivered as a font — installed system-wide
     * or bundled with the app ({@link BundledFonts}).
     */
    public static boolean isInstalled(String name) {
        return installed().contains(name) || BundledFonts.find(name) != null;
    }

    /**
     * Candidate order is priority order. If "Segoe UI" is absent but "Helvetica Neue" is present,
     * uiFamily is "Helvetica Neue"; if none match, the logical fallback is returned.
     */
    private static String first(String fallback, String... candidates) {
        for (String c : candidates) {
            if (isInstalled(c)) {
                return c;
            }
        }
        return fallback;
    }

    /** The global UI font family — native where available. */
    public static String uiFamily() {
        if (uiFamily == null) {
            // Desktop-native UI fonts first, then the logical sans serif.
            uiFamily = first("SansSerif", "Segoe UI", "Helvetica Neue",
                    "Inter", "Noto Sans", "Ubuntu", "Cantarell", "DejaVu Sans");
        }
        return uiFamily;
    }

    public static String serifFamily() {
        if (serifFamily == null) {
            serifFamily = first("Serif", "Georgia", "Palatino Linotype",
                    "Cambria", "Noto Serif", "DejaVu Serif");
        }
        return serifFamily;
    }

    public static Font ui(float size) {
        // The Font constructor takes only integer sizes, so the font is built at 12 and
        // deriveFont(float) sets the exact, possibly fractional, size.
        return new Font(uiFamily(), Font.PLAIN, 12).deriveFont(size);
    }

    public static Font ui(int style, float size) {
        return new Font(uiFamily(), style, 12).deriveFont(size);
    }

    public static Font serif(int style, float size) {
        return new Font(serifFamily(), style, 12).deriveFont(size);
    }

    /**
     * Editor font families grouped by category, in a fixed category order.
     * Every family in the result is deliverable — bundled with the app
     * ({@link BundledFonts}) or installed system-wide — and each group is
     * sorted alphabetically.
     */
    public static Map<String, List<String>> editorFontGroups() {
        // The LinkedHashMap keeps category enum order, and every category gets a list even if it
        // stays empty.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (BundledFonts.Category c : BundledFonts.Category.values()) {
            groups.put(c.label, new ArrayList<>());
        }
        // Bundled families first.
        for (BundledFonts.Family f : BundledFonts.FAMILIES) {
            // Always finds a list, since the loop above added one for every category value.
            groups.get(f.category().label).add(f.name());
        }
        // Then whichever of the listed system fonts are installed.
        addInstalled(groups.get(BundledFonts.Category.SERIF.label), SYSTEM_SERIF);
        addInstalled(groups.get(BundledFonts.Category.SANS.label), SYSTEM_SANS);
        addInstalled(groups.get(BundledFonts.Category.MONO.label), SYSTEM_MONO);
        for (List<String> names : groups.values()) {
            // The case-insensitive sort mixes bundled and system names, so the bundled-first
            // insertion order is not kept.
            names.sort(String.CASE_INSENSITIVE_ORDER);
        }
        return groups;
    }

    private static void addInstalled(List<String> out, String[] candidates) {
        for (String name : candidates) {
            if (isInstalled(name) && !out.contains(name)) {
                out.add(name);
            }
        }
    }

    /** Flattened {@link #editorFontGroups()} — handy for membership checks. */
    public static List<String> editorFamilies() {
        // Recomputes the groups and returns a new list on every call.
        List<String> all = new ArrayList<>();
        for (List<String> names : editorFontGroups().values()) {
            all.addAll(names);
        }
        return all;
    }

    /** True when {@code name} is one of the fonts shipped inside the app. */
    public static boolean isBundled(String name) {
        return BundledFonts.find(name) != null;
    }

    /** The editor default: Georgia when available, else Literata. */
    public static String defaultEditorFamily() {
        return isInstalled("Georgia") ? "Georgia" : "Literata";
    }
}

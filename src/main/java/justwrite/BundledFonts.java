/*
 * Lists the font families shipped as TrueType files on the classpath and registers them with
 * Java's graphics environment. Each family turns its display name into a resource path, and
 * through that path it can check for, open or read any of the four styles. registerWithJava walks
 * every family and style once and skips styles whose file is absent. find looks up a family by
 * name.
 */
package justwrite;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The type families JustWrite ships, bundled as {@code .ttf} resources under
 * {@code /fonts/<Family>/}.
 */
public final class BundledFonts {

    /**
     * Each category carries a label string kept apart from its constant name, for example MONO has
     * the label "Typewriter".
     */
    public enum Category {
        SERIF("Serif"), SANS("Sans-serif"), MONO("Typewriter");
        public final String label;
        Category(String label) { this.label = label; }
    }

    /** Style slugs used in resource names. */
    public static final String REGULAR = "Regular";
    public static final String BOLD = "Bold";
    public static final String ITALIC = "Italic";
    public static final String BOLD_ITALIC = "BoldItalic";
    /**
     * registerWithJava tries the styles in this order for each family.
     */
    public static final List<String> STYLES = List.of(REGULAR, BOLD, ITALIC, BOLD_ITALIC);

    public record Family(String name, Category category) {
        /** Resource directory: "Alegreya", "EBGaramond". */
        String dir() { return name.replace(" ", ""); }

        /** Where one style's .ttf lives in the classpath. */
        public String resource(String style) {
            // Spaces are dropped from both folder and file names, so "EB Garamond" with BOLD
            // resolves to /fonts/EBGaramond/EBGaramond-Bold.ttf.
            return "/fonts/" + dir() + "/" + dir() + "-" + style + ".ttf";
        }

        public boolean has(String style) {
            // Only checks that the resource exists, so a family can lack some styles without any
            // error.
            return BundledFonts.class.getResource(resource(style)) != null;
        }

        public InputStream open(String style) throws IOException {
            InputStream in = BundledFonts.class.getResourceAsStream(resource(style));
            // Throws instead of returning null; the caller owns the stream and must close it, as
            // read does with try-with-resources.
            if (in == null) throw new IOException("Missing font file " + resource(style));
            return in;
        }

        public byte[] read(String style) throws IOException {
            try (InputStream in = open(style)) { return in.readAllBytes(); }
        }
    }

    /** Grouped by category. */
    public static final List<Family> FAMILIES = List.of(
            new Family("Alegreya", Category.SERIF),
            new Family("Cormorant Garamond", Category.SERIF),
            new Family("Crimson Text", Category.SERIF),
            new Family("EB Garamond", Category.SERIF),
            new Family("Libre Baskerville", Category.SERIF),
            new Family("Libre Caslon Text", Category.SERIF),
            new Family("Literata", Category.SERIF),
            new Family("Lora", Category.SERIF),
            new Family("Merriweather", Category.SERIF),
            new Family("Noto Serif", Category.SERIF),
            new Family("Playfair Display", Category.SERIF),
            new Family("PT Serif", Category.SERIF),
            new Family("Source Serif 4", Category.SERIF),
            new Family("Spectral", Category.SERIF),
            new Family("Vollkorn", Category.SERIF),
            new Family("Lato", Category.SANS),
            new Family("Montserrat", Category.SANS),
            new Family("Open Sans", Category.SANS),
            new Family("Roboto", Category.SANS),
            new Family("Courier Prime", Category.MONO));

    public static Family find(String name) {
        // Matching ignores case; returns null when no family matches, including for a null name.
        for (Family f : FAMILIES) if (f.name.equalsIgnoreCase(name)) return f;
        return null;
    }

    private BundledFonts() {}

    private static boolean registered;

    /**
     * Registers every bundled style with Java's graphics environment, so these
     * families can be used in the UI without being installed system-wide.
     * Runs once; later calls do nothing.
     */
    public static synchronized void registerWithJava() {
        if (registered) return;
        // The flag is set before any font loads, so a failure partway through never triggers a
        // second pass; synchronized keeps concurrent first calls from registering twice.
        registered = true;
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (Family f : FAMILIES) {
            for (String style : STYLES) {
                if (!f.has(style)) continue;
                try (InputStream in = f.open(style)) {
                    env.registerFont(Font.createFont(Font.TRUETYPE_FONT, in));
                } catch (IOException | FontFormatException e) {
                    // A font that fails to load is reported and skipped.
                    System.err.println("JustWrite: couldn't load font " + f.resource(style) + ": " + e.getMessage());
                }
            }
        }
    }
}

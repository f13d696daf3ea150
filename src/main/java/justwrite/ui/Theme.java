package justwrite.ui;

import java.awt.Color;
import java.util.List;

/**
 * A colour palette, and the theme in use. Each theme is one shared constant, compared by
 * identity; {@link #id()} is what the "theme" preference keeps and {@link #name()} is what the
 * user sees.
 */
public record Theme(String id, String name, boolean dark, Color desk, Color chrome, Color sidebar, Color paper,
        Color field, Color text, Color muted, Color faint, Color border, Color accent, Color onAccent,
        Color selection, Color textSelection, Color hover, Color danger, Color find) {

    public static final Theme LIGHT = new Theme("light", "Light", false,
            new Color(0xE9E6E0), new Color(0xF4F2EE), new Color(0xEFECE6), new Color(0xFFFFFF),
            new Color(0xFFFFFF), new Color(0x2B2825), new Color(0x6B655E), new Color(0xA39D95),
            new Color(0xD9D4CC), new Color(0x3D6FB6), new Color(0xFFFFFF),
            new Color(0xDCE6F4), new Color(0xC7D7EE), new Color(0xE8E4DD), new Color(0xC0392B),
            new Color(0xFFD966));

    public static final Theme SEPIA = new Theme("sepia", "Sepia", false,
            new Color(0xE3D9C6), new Color(0xEFE6D4), new Color(0xEAE0CC), new Color(0xFBF5E9),
            new Color(0xFDF9F0), new Color(0x3B2F24), new Color(0x75675A), new Color(0xA89A8A),
            new Color(0xD6C9B2), new Color(0x9A5B2E), new Color(0xFFFFFF),
            new Color(0xEAD9BF), new Color(0xE6CFA8), new Color(0xE4D8C2), new Color(0xB03A2E),
            new Color(0xF2C94C));

    public static final Theme DARK = new Theme("dark", "Dark", true,
            new Color(0x1B1A19), new Color(0x252422), new Color(0x21201E), new Color(0x2C2A28),
            new Color(0x353230), new Color(0xE8E4DD), new Color(0xA8A29A), new Color(0x77716A),
            new Color(0x45413D), new Color(0x7BA7E0), new Color(0x14181F),
            new Color(0x3A4658), new Color(0x34506F), new Color(0x3A3734), new Color(0xE5675A),
            new Color(0x9C7A1C));

    private static final List<Theme> ALL = List.of(LIGHT, SEPIA, DARK);

    private static volatile Theme current = LIGHT;

    /** The theme in use; the first light theme until one is installed. */
    public static Theme current() {
        return current;
    }

    /** Recorded by {@link ThemeManager#install(Theme)}. */
    static void setCurrent(Theme t) {
        current = t;
    }

    /** Every theme, in menu and cycle order. */
    public static List<Theme> all() {
        return ALL;
    }

    /** The theme saved under {@code id}, or the first one when there is none such. */
    public static Theme byId(String id) {
        for (Theme t : ALL) if (t.id.equals(id)) return t;
        return LIGHT;
    }

    /** {@code c} with the given alpha (0–255). */
    public static Color alpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    /** A blend from {@code a} (t = 0) to {@code b} (t = 1). */
    public static Color mix(Color a, Color b, float t) {
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t),
                Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
    }
}

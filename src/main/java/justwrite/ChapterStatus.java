package justwrite;

import java.awt.Color;

/**
 * A chapter's author‑set label — editorial state, not version control.
 *
 * <p>The absence of a label ({@link #NONE}) is the ordinary state; the three
 * real labels are {@link #IN_PROGRESS} (amber), {@link #DRAFT} (blue) and
 * {@link #FINAL} (green).
 */
public enum ChapterStatus {

    NONE("No label", null),
    IN_PROGRESS("In progress", new Color(0xE0A030)),
    DRAFT("Draft", new Color(0x4C7FD0)),
    FINAL("Final", new Color(0x3A9E66));

    public final String label;
    public final Color color;

    ChapterStatus(String label, Color color) {
        this.label = label;
        this.color = color;
    }

    /**
     * The swatch colour — when {@code muted}, a variant of the same hue with
     * less saturation and more brightness, otherwise the full colour.
     * {@link #NONE} has no colour ({@code null}).
     */
    public Color color(boolean muted) {
        if (color == null || !muted) return color;
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        // For example, a brightness of 0.9 becomes 1.0 rather than 1.035, because it is capped at
        // 1; saturation drops by 15%.
        return Color.getHSBColor(hsb[0], hsb[1] * 0.85f, Math.min(1f, hsb[2] * 1.15f));
    }

    /** Parses a stored label; anything unrecognized reads as {@link #NONE}. */
    public static ChapterStatus parse(String value) {
        try {
            // The name must match the enum constant exactly, so "draft" or a label text such as
            // "In progress" reads as NONE.
            return value == null || value.isEmpty() ? NONE : valueOf(value);
        } catch (IllegalArgumentException unknown) {
            return NONE;
        }
    }
}

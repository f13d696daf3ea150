/*
 * Draws a book's word count as a thin rounded bar and describes it in a tooltip. set stores the
 * three numbers, updates the tooltip and repaints; a minimum or maximum of zero or less counts as
 * absent. The bar's length is measured against the maximum when there is one, while progress and
 * colour are measured against the minimum. The static helpers work from their arguments alone, so
 * other code can use the same colour, progress and wording.
 */
package justwrite.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * A thin bar showing a book's word count against its target length, with a mark at the
 * minimum when there is also a maximum.
 */
public final class BookTargetBar extends JComponent {

    private int words;
    private int min;
    private int max;

    public BookTargetBar() {
        setPreferredSize(new Dimension(150, 12));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
    }

    public void set(int words, int min, int max) {
        this.words = words;
        this.min = min;
        this.max = max;
        setToolTipText(summary(words, min, max));
        repaint();
    }

    /** What the bar is measured against: the maximum if there is one, otherwise the minimum. */
    private static int scale(int min, int max) {
        // With no target at all this returns 1, which avoids a division by zero, but it also means
        // that any words fill the bar completely.
        return max > 0 ? max : Math.max(1, min);
    }

    /** How far along the writer is, as a fraction of the minimum, or of the maximum when there is no minimum. */
    public static double progress(int words, int min, int max) {
        // Can exceed 1. For example, min 50,000 with 60,000 words gives 1.2. It is 0 when neither
        // limit is set.
        int goal = min > 0 ? min : max;
        return goal <= 0 ? 0 : (double) words / goal;
    }

    /** A warning colour past the maximum, otherwise the goal gauge's colour for the progress. */
    public static Color colorFor(int words, int min, int max, Theme t) {
        // Past the maximum, a fixed warning colour replaces the gauge colour, with a separate
        // shade for dark themes.
        if (max > 0 && words > max) return t.dark() ? new Color(0xE0A050) : new Color(0xC7782A);
        return GoalGauge.colorFor(progress(words, min, max), t);
    }

    /** Plain English for the tooltip: where the book stands and how much is left to the target. */
    public static String summary(int words, int min, int max) {
        NumberFormat nf = NumberFormat.getIntegerInstance();
        if (min <= 0 && max <= 0) return "No target length";
        String range = min > 0 && max > 0 ? nf.format(min) + "–" + nf.format(max) + " words"
                : min > 0 ? "at least " + nf.format(min) + " words"
                : "up to " + nf.format(max) + " words";
        // Branches are checked in order: over the maximum, then within the target, then short of
        // the minimum, then maximum only. For example, min 50,000, max 80,000 and 42,000 words
        // give "42,000 of 50,000–80,000 words · 8,000 to go (84%)" in an English locale.
        String state = max > 0 && words > max ? nf.format(words - max) + " over the maximum"
                : min > 0 && words >= min ? "within the target"
                : min > 0 ? nf.format(min - words) + " to go ("
                        + (int) Math.floor(progress(words, min, max) * 100) + "%)"
                : nf.format(max - words) + " left";
        return nf.format(words) + " of " + range + " · " + state;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Theme t = Theme.current();
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int h = 5;
        float y = (getHeight() - h) / 2f;
        float w = getWidth();

        // The track: empty until there are words.
        g.setColor(t.border());
        g.fill(new RoundRectangle2D.Float(0, y, w, h, h, h));

        // The progress, toward the maximum when there is one, the minimum otherwise.
        int over = scale(min, max);
        // The fraction is capped at 1. Any positive fraction is drawn at least h pixels wide, so a
        // tiny count still shows a rounded stub.
        double fraction = Math.min(1, (double) words / over);
        if (fraction > 0) {
            g.setColor(colorFor(words, min, max, t));
            g.fill(new RoundRectangle2D.Float(0, y, (float) Math.max(h, w * fraction), h, h, h));
        }

        // The minimum's mark, when the bar is measured to something beyond it.
        if (min > 0 && max > min) {
            // The mark sits at min/max of the width. For example, a width of 150 with min 50,000
            // and max 80,000 puts it at 93.75. It is 2 pixels wide and extends 2.5 pixels above
            // and below the track.
            float x = (float) ((double) (w * min) / max);
            g.setColor(t.dark() ? t.text() : t.muted());
            g.fill(new RoundRectangle2D.Float(x - 1, y - 2.5f, 2, h + 5, 2, 2));
        }
        g.dispose();
    }
}

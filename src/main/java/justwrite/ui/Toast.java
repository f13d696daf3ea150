/*
 * Shows a one-line message as a rounded pill in the root pane's popup layer, centred horizontally
 * and 56 px above the bottom edge. show stores the text and start time and starts a Swing timer.
 * Each tick derives opacity from elapsed time, re-lays out against the current root size and
 * repaints; paintComponent applies that opacity to the whole pill.
 */
package justwrite.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.Timer;

/** Translucent notice near the bottom edge that fades in and out. */
public final class Toast extends JComponent {
    private String text = "";
    /**
     * Opacity in 0..1, set only by tick and clamped again when painting.
     */
    private float alpha;
    private long shownAt;
    private final Timer timer;
    private final JRootPane root;

    public Toast(JRootPane root) {
        this.root = root;
        setOpaque(false);
        setVisible(false);
        // Added hidden to the popup layer so it paints above the window content without taking
        // part in its layout.
        root.getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
        // A 16 ms delay gives roughly 60 ticks per second. The timer runs only between show and
        // the end of the fade-out.
        timer = new Timer(16, e -> tick());
    }

    /**
     * Calling this while a toast is visible replaces the text and restarts the timing from zero.
     */
    public void show(String message) {
        this.text = message;
        this.shownAt = System.currentTimeMillis();
        layoutToast();
        setVisible(true);
        timer.start();
    }

    private void layoutToast() {
        FontMetrics fm = getFontMetrics(UIFonts.ui(Font.PLAIN, 13f));
        // Text width plus 40, capped at the root width minus 40. With a root 600 wide, 300 px of
        // text gives 340 and 580 px gives 560.
        int w = Math.min(root.getWidth() - 40, fm.stringWidth(text) + 40);
        int h = 38;
        // Centred horizontally: (600 - 340) / 2 = 130. The top edge sits 38 + 56 = 94 px above the
        // root's bottom.
        setBounds((root.getWidth() - w) / 2, root.getHeight() - h - 56, w, h);
    }

    private void tick() {
        long age = System.currentTimeMillis() - shownAt;
        // Longer messages stay up longer, 25 ms per character. With 20 characters, hold is 3100
        // ms, after a 180 ms fade-in and before a 350 ms fade-out.
        long hold = 2600L + text.length() * 25L;
        if (age < 180) {
            alpha = age / 180f;
        } else if (age < hold) {
            alpha = 1f;
        } else if (age < hold + 350) {
            // Linear fade-out; at age hold + 175, alpha is 0.5.
            alpha = 1f - (age - hold) / 350f;
        } else {
            alpha = 0f;
            timer.stop();
            setVisible(false);
        }
        // Re-laid out every tick so a window resized mid-display keeps the toast centred.
        layoutToast();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Theme t = Theme.current();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, alpha))));
        // Fixed colour pair picked by t.dark(), giving contrast against the current theme.
        Color bg = t.dark() ? new Color(0xEDE9E1) : new Color(0x2E2A26);
        Color fg = t.dark() ? new Color(0x2B2825) : new Color(0xF6F2EB);
        g2.setColor(bg);
        // An arc equal to the height gives semicircular ends.
        g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), getHeight(), getHeight()));
        g2.setFont(UIFonts.ui(Font.PLAIN, 13f));
        g2.setColor(fg);
        FontMetrics fm = g2.getFontMetrics();
        String label = text;
        // Each pass drops two characters and appends one ellipsis, a net loss of one. For example
        // "abcdef" becomes "abcd…" and then "abc…". The loop ends once the label fits within 32 px
        // less than the width, or is one character long.
        while (fm.stringWidth(label) > getWidth() - 32 && label.length() > 1) {
            label = label.substring(0, label.length() - 2) + "\u2026";
        }
        // Vertically centres the text box and then offsets by the ascent to reach the baseline.
        g2.drawString(label, (getWidth() - fm.stringWidth(label)) / 2f,
                (getHeight() - fm.getHeight()) / 2f + fm.getAscent());
        g2.dispose();
    }
}

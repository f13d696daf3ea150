/*
 * A transparent component that lies over other content and, between start and stop, paints a
 * dimming veil and a centred panel with the logo, a title, an optional detail line and a sliding
 * bar, while absorbing input. start sets the title, clears the detail, shows the overlay, takes
 * focus and starts the timer. setDetail can then update the second line. stop halts the timer and
 * hides the overlay. Only the timer changes phase, and only paintComponent reads it. Both run on
 * the Swing event thread.
 */
package justwrite.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Covers its area with a dimming veil, a message and an indeterminate progress bar, and
 * swallows mouse and key input while it is shown.
 */
public final class BusyOverlay extends JComponent {

    private String message = "";
    private String detail = "";
    private float phase;
    private final Timer timer;

    public BusyOverlay() {
        setOpaque(false);
        // Swallow mouse and key input so nothing beneath can be used.
        MouseAdapter eat = new MouseAdapter() { };
        addMouseListener(eat);
        addMouseMotionListener(eat);
        addMouseWheelListener(eat);
        addKeyListener(new KeyAdapter() { });
        // Together with the focus taken in start, enabling key events and disabling the
        // focus-traversal keys keeps typing and Tab on the overlay.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
        setFocusTraversalKeysEnabled(false);
        setFocusable(true);
        // Ticks about every 16 ms. Each tick advances phase by 0.012, so one sweep takes about 84
        // ticks, roughly 1.3 seconds, before the modulo wraps it back to 0.
        timer = new Timer(16, e -> {
            phase = (phase + 0.012f) % 1f;          // a slow sweep across the bar
            repaint();
        });
    }

    public void start(String title) {
        message = title;
        detail = "";
        setVisible(true);
        requestFocusInWindow();
        timer.start();
    }

    public void setDetail(String text) {
        detail = text;
        repaint();
    }

    public void stop() {
        timer.stop();
        setVisible(false);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Theme t = Theme.current();
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The veil dims whatever is behind it.
        g.setColor(Theme.alpha(t.desk(), 200));
        g.fillRect(0, 0, getWidth(), getHeight());

        int W = 340;
        int H = 190;
        // The panel is centred. In an area smaller than 340×190, x or y goes negative and the
        // panel is cut off at the edges.
        int x = (getWidth() - W) / 2;
        int y = (getHeight() - H) / 2;

        // The panel, with a soft shadow.
        g.setColor(Theme.alpha(Color.BLACK, t.dark() ? 90 : 28));
        g.fill(new RoundRectangle2D.Float(x - 2, y + 3, W + 4, H + 4, 20, 20));
        g.setColor(t.paper());
        g.fill(new RoundRectangle2D.Float(x, y, W, H, 18, 18));
        g.setColor(t.border());
        g.draw(new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, W - 1, H - 1, 18, 18));

        // The app's mark.
        int mark = 52;
        Logo.paintMark(g, x + (W - mark) / 2.0, y + 26, mark);

        g.setFont(UIFonts.ui(Font.PLAIN, 14));
        g.setColor(t.text());
        FontMetrics fm = g.getFontMetrics();
        // Fitted to the panel width less 40, which leaves 20 pixels on each side, and centred on
        // its baseline.
        String line = fit(message, fm, W - 40);
        g.drawString(line, x + (W - fm.stringWidth(line)) / 2f, y + 106);

        if (!detail.isEmpty()) {
            g.setFont(UIFonts.ui(12));
            g.setColor(t.muted());
            fm = g.getFontMetrics();
            line = fit(detail, fm, W - 40);
            g.drawString(line, x + (W - fm.stringWidth(line)) / 2f, y + 128);
        }

        // Work going on, with no way yet of saying how much.
        int barW = 150;
        int barH = 3;
        float barX = x + (W - barW) / 2f;
        float barY = y + H - 34;
        g.setColor(t.border());
        g.fill(new RoundRectangle2D.Float(barX, barY, barW, barH, barH, barH));
        Graphics2D moving = (Graphics2D) g.create();
        // Drawn through a clip in the track's shape, so the blip is trimmed as it slides in and
        // out. Its left edge moves from barX−blip at phase 0 to barX+barW at phase 1. For example,
        // with barW 150 the blip is 52.5 wide, so it starts fully hidden on the left and ends
        // fully hidden on the right.
        moving.clip(new RoundRectangle2D.Float(barX, barY, barW, barH, barH, barH));
        float blip = barW * 0.35f;
        moving.setColor(t.accent());
        moving.fill(new RoundRectangle2D.Float(barX - blip + (barW + blip) * phase,
                barY, blip, barH, barH, barH));
        moving.dispose();

        g.dispose();
    }

    /** Trims text with an ellipsis so it fits the given width. */
    private static String fit(String text, FontMetrics fm, int width) {
        // Drops one character at a time from the end until the text plus "…" fits. If even one
        // character does not fit, only "…" is returned, which may be wider than the given width.
        if (fm.stringWidth(text) <= width) return text;
        String mark = "…";
        int end = text.length();
        while (end > 0 && fm.stringWidth(text.substring(0, end) + mark) > width) end--;
        return text.substring(0, end) + mark;
    }
}

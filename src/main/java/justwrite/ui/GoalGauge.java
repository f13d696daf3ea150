/*
 * Draws a vertical progress gauge whose painted value eases toward the latest target. setProgress
 * stores the target, then either sets the painted value directly when the component is not showing
 * or starts a Swing timer that moves it a step per tick and repaints. paintComponent reads the
 * painted value, the hover flag and the current theme on every paint. The mouse listener toggles
 * hover, which widens the bar, and forwards clicks to the supplied callback.
 */
package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A vertical goal gauge. The fill climbs from the bottom of the track and
 * shifts in colour from warm to green as progress grows; once the goal is
 * met a check mark disc appears above the track.
 *
 * The gauge animates between values on a timer. The animation is purely
 * decorative: it only changes the value that is drawn. Hovering widens the
 * bar, and a click runs {@code onClick}.
 */
public final class GoalGauge extends JComponent {

  private static final int WIDTH = 34;

  /**
   * Never negative after setProgress, but may exceed 1 when the goal is passed, which lets the
   * label go past 100%.
   */
  private double target;
  /**
   * The value actually painted; only the timer and setProgress change it.
   */
  private double shown;
  private final Timer animation;
  private boolean hover;

  public GoalGauge(Runnable onClick) {
    setPreferredSize(new Dimension(WIDTH, 100));
    setMinimumSize(new Dimension(WIDTH, 60));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setOpaque(false);
    addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent event) {
            onClick.run();
          }

          @Override
          public void mouseEntered(MouseEvent event) {
            hover = true;
            repaint();
          }

          @Override
          public void mouseExited(MouseEvent event) {
            hover = false;
            repaint();
          }
        });
    // Each 16 ms tick closes 18% of the remaining gap to the target.
    // Stops itself once within 0.002 of it.
    animation =
        new Timer(
            16,
            event -> {
              double delta = target - shown;
              if (Math.abs(delta) < 0.002) {
                shown = target;
                ((Timer) event.getSource()).stop();
              } else {
                // Starting from 0 toward 1, one tick gives 0.18 and two give 0.3276; about 32
                // ticks, roughly half a second, bring it within 0.002.
                shown += delta * 0.18;
              }
              repaint();
            });
  }

  public void setProgress(double value, String tip) {
    target = Math.max(0, value);
    setToolTipText(tip);
    // With nothing on screen there is nothing to animate, so the next paint shows the new value at
    // once.
    if (!isShowing()) {
      shown = target;
      repaint();
    } else if (!animation.isRunning()) {
      animation.start();
    }
  }

  /** Warm orange through yellow toward green, and a fixed green at or past the goal. */
  public static Color colorFor(double fraction, Theme theme) {
    double clamped = Math.max(0, Math.min(1, fraction));
    if (clamped >= 1.0) {
      // Goal reached: fixed green.
      return theme.dark() ? new Color(0x5CC48A) : new Color(0x3A9E66);
    }
    // The exponent holds low progress in warm hues longer: 0.5 eases to about 0.33, giving a hue
    // of about 66/360, while the hue runs from 36/360 at zero toward 128/360 near the goal.
    double ease = Math.pow(clamped, 1.6);
    double hue = (36 + 92 * ease) / 360;
    return Color.getHSBColor((float) hue, theme.dark() ? 0.55F : 0.68F, theme.dark() ? 0.86F : 0.84F);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Theme theme = Theme.current();
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    float barWidth = hover ? 10 : 8;
    float barX = (getWidth() - barWidth) / 2f;
    float trackTop = 30;
    float trackBottom = getHeight() - 30;
    // Keeps the track at least 10 px tall even when the component is shorter than 70 px.
    float trackHeight = Math.max(10, trackBottom - trackTop);
    // The fill, ticks and label then measure from the bottom of the track as drawn.
    trackBottom = trackTop + trackHeight;

    // Unfilled track: a muted well on light themes, a faint groove on dark ones.
    g.setColor(
        theme.dark()
            ? Theme.mix(theme.border(), theme.text(), 0.08f)
            : Theme.mix(theme.border(), theme.muted(), 0.22f));
    g.fill(new RoundRectangle2D.Float(barX, trackTop, barWidth, trackHeight, barWidth, barWidth));

    // Small ticks left of the track at 25%, 50% and 75%.
    g.setColor(Theme.mix(theme.border(), theme.muted(), 0.35f));
    for (int i = 1; i < 4; i++) {
      // i = 1 puts the first tick a quarter of the track up from the bottom.
      float y = trackBottom - trackHeight * i / 4f;
      g.fill(new RoundRectangle2D.Float(barX - 3, y - 0.5f, 3, 1, 1, 1));
    }

    double clampedShown = Math.min(1.0, shown);
    double fraction = clampedShown;
    if (fraction > 0) {
      // The fill is never shorter than the bar width, so its rounded ends still form a capsule; on
      // a 200 px track, 2% gives 4 px, raised to 8.
      float fillHeight = (float) Math.max(barWidth, trackHeight * fraction);
      g.setColor(colorFor(shown, theme));
      g.fill(new RoundRectangle2D.Float(barX, trackBottom - fillHeight, barWidth, fillHeight, barWidth, barWidth));
    }

    // A disc with a check mark above the track once the goal is reached.
    if (shown >= 1.0) {
      float centerX = getWidth() / 2f;
      float dotY = trackTop - 13;
      g.setColor(colorFor(1.0, theme));
      g.fill(new Ellipse2D.Float(centerX - 8, dotY - 8, 16, 16));
      g.setColor(theme.dark() ? new Color(0x1B1B1B) : Color.WHITE);
      g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      Path2D check = new Path2D.Float();
      check.moveTo(centerX - 3.8, dotY + 0.2);
      check.lineTo(centerX - 1.0f, dotY + 3.0f);
      check.lineTo(centerX + 4.0f, dotY - 3.0f);
      g.draw(check);
    }

    // Flooring means 0.999 reads 99%, not 100%; the tiny nudge keeps 0.29, whose product with 100
    // falls just below 29, at 29%. The cap keeps the label at most four characters.
    int percent = (int) Math.min(999, Math.floor(shown * 100 + 1e-9));
    String label = percent + "%";
    g.setFont(UIFonts.ui(Font.BOLD, 10f));
    FontMetrics fonts = g.getFontMetrics();
    g.setColor(shown > 0 ? Theme.mix(colorFor(shown, theme), theme.text(), 0.35f) : theme.faint());
    g.drawString(label, (getWidth() - fonts.stringWidth(label)) / 2f, trackBottom + 17);
    // The graphics was a copy from create(), so disposing it leaves the caller's state untouched.
    g.dispose();
  }
}

/*
 * Builds the editor's toolbar, chrome and dialog-badge icons as vector drawings instead of
 * bitmaps. Each public factory wraps a Painter lambda in a new VectorIcon whose coordinates are
 * drawn on a 16-unit grid. When Swing paints the icon, VectorIcon copies the Graphics, turns on
 * antialiasing, scales the grid to the icon's pixel size, sets a 1.5-unit round stroke and
 * resolves a colour. That colour comes from an optional fixed supplier, or else from colorFor,
 * which reads the current Theme and the host component's enabled, selected, rollover and pressed
 * state. The painter then draws with that colour.
 */
package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Icon;

public final class Icons {

  private Icons() {}

  @FunctionalInterface
  interface Painter {
    void paint(Graphics2D g, Color color);
  }

  /** 16px vector icon, recoloured automatically to match context (or the theme). */
  public static final class VectorIcon implements Icon {
    private final int size;
    private final Painter painter;
    /**
     * Stays null unless color() is called; when set, it is queried on every paint, so the colour
     * can follow later theme changes.
     */
    private Supplier<Color> fixedColor;

    VectorIcon(int size, Painter painter) {
      this.size = size;
      this.painter = painter;
    }

    /** Force a colour instead of deriving it from the component. */
    public VectorIcon color(Supplier<Color> color) {
      this.fixedColor = color;
      return this;
    }

    /** Re-render at a different size on the same 16-unit design grid. */
    public VectorIcon sized(int px) {
      // The copy shares the painter and the colour supplier and leaves this icon untouched; for
      // example sized(24) paints with a scale of 1.5.
      VectorIcon scaled = new VectorIcon(px, painter);
      scaled.fixedColor = fixedColor;
      return scaled;
    }

    @Override
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
      // Works on a copy so the transform, hints and stroke set below do not leak back into the
      // caller's Graphics; the finally block disposes the copy even if a painter throws.
      Graphics2D g = (Graphics2D) graphics.create();
      try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.translate(x, y);
        // Worked example: a 16 px icon draws at 1.0, while a 24 px icon draws at 1.5, so the
        // 1.5-unit stroke ends up 2.25 px wide.
        double s = size / 16.0;
        g.scale(s, s);
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The component is only consulted when no fixed colour is set.
        Color color = fixedColor != null ? fixedColor.get() : colorFor(c);
        painter.paint(g, color);
      } finally {
        g.dispose();
      }
    }

    @Override public int getIconWidth()  { return size; }
    @Override public int getIconHeight() { return size; }
  }

  /**
   * Colour an icon component based on its state: custom primary buttons keep their on-accent tint,
   * selected state goes accent, hover and press use the text colour, disabled fades.
   */
  static Color colorFor(Component c) {
    // The checks run in order and the first match wins, so a disabled button is always faint, even
    // when it is primary or selected; a null component, as when painting outside a component, gets
    // the muted colour.
    Theme t = Theme.current();
    if (c == null) return t.muted();
    if (!c.isEnabled()) return t.faint();
    if (c instanceof AbstractButton b) {
      // Primary is tested before selected, so a selected primary button still keeps the onAccent
      // tint.
      if (FlatButtonUI.isPrimary(b)) return t.onAccent();
      if (b.isSelected()) return t.accent();
      if (b.getModel().isRollover() || b.getModel().isPressed()) return t.text();
    }
    return t.muted();
  }

  private static VectorIcon icon(Painter painter) {
    return new VectorIcon(16, painter);
  }

  // --- glyphs --------------------------------------------------------------

  /** A serif glyph centred in the icon box, with optional vertical tweak. */
  private static void glyph(Graphics2D g, Color c, String text, int style, float size, float dy) {
    g.setColor(c);
    Font f = UIFonts.serif(style, size);
    g.setFont(f);
    FontMetrics fm = g.getFontMetrics();
    // Centres horizontally on the 16-unit box and centres the line box vertically, then moves down
    // by the ascent to reach the baseline; for example a width of 10, height of 17 and ascent of
    // 13 give x = 3 and y = 12.5 + dy.
    float x = (16 - fm.stringWidth(text)) / 2f;
    float y = (16 - fm.getHeight()) / 2f + fm.getAscent() + dy;
    g.drawString(text, x, y);
  }

  // Typography
  public static VectorIcon bold() {
    return icon((g, c) -> glyph(g, c, "B", Font.BOLD, 14.5f, 0));
  }

  public static VectorIcon italic() {
    return icon((g, c) -> glyph(g, c, "I", Font.ITALIC, 15.5f, 0));
  }

  public static VectorIcon underline() {
    return icon((g, c) -> {
      // The glyph is lifted 1.5 units to leave room for the rule at y = 14.5.
      glyph(g, c, "U", Font.PLAIN, 13.5f, -1.5f);
      g.draw(new Line2D.Float(3.5f, 14.5f, 12.5f, 14.5f));
    });
  }

  public static VectorIcon strike() {
    return icon((g, c) -> {
      glyph(g, c, "S", Font.PLAIN, 14f, 0);
      g.draw(new Line2D.Float(2.5f, 8.5f, 13.5f, 8.5f));
    });
  }

  public static VectorIcon textColor(Supplier<Color> indicator) {
    return icon((g, c) -> {
      glyph(g, c, "A", Font.PLAIN, 13f, -2f);
      // The indicator is read at paint time, so the bar tracks the current selection colour; a
      // null sample falls back to the icon colour. The glyph sits 2 units higher to clear the bar
      // spanning y 12.5 to 15.1.
      Color sample = indicator.get();
      g.setColor(sample != null ? sample : c);
      g.fill(new RoundRectangle2D.Float(2.5f, 12.5f, 11f, 2.6f, 1.5f, 1.5f));
    });
  }

  // Alignment: four bars
  private static VectorIcon lines(float[][] rows) {
    return icon((g, c) -> {
      g.setColor(c);
      // Each row is a {startX, endX} pair, and rows fall at y = 3.5, 6.5, 9.5 and 12.5, so four
      // rows fill the grid; the alignment factories below differ only in where each bar starts and
      // ends.
      float y = 3.5f;
      for (float[] r : rows) {
        g.draw(new Line2D.Float(r[0], y, r[1], y));
        y += 3f;
      }
    });
  }

  public static VectorIcon alignLeft() {
    return lines(new float[][] {{2.5f, 13.5f}, {2.5f, 9.5f}, {2.5f, 13.5f}, {2.5f, 8f}});
  }

  public static VectorIcon alignCenter() {
    return lines(new float[][] {{2.5f, 13.5f}, {4.5f, 11.5f}, {2.5f, 13.5f}, {5.5f, 10.5f}});
  }

  public static VectorIcon alignRight() {
    return lines(new float[][] {{2.5f, 13.5f}, {6.5f, 13.5f}, {2.5f, 13.5f}, {8f, 13.5f}});
  }

  public static VectorIcon alignJustify() {
    return lines(new float[][] {{2.5f, 13.5f}, {2.5f, 13.5f}, {2.5f, 13.5f}, {2.5f, 9f}});
  }

  // Arrows / chrome
  public static VectorIcon plus() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new Line2D.Float(8, 3, 8, 13));
      g.draw(new Line2D.Float(3, 8, 13, 8));
    });
  }

  public static VectorIcon minus() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new Line2D.Float(3.5f, 8, 12.5f, 8));
    });
  }

  public static VectorIcon arrowUp() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new Line2D.Float(8, 13, 8, 3.5f));
      Path2D head = new Path2D.Float();
      head.moveTo(4, 7.5);
      head.lineTo(8, 3.5);
      head.lineTo(12, 7.5);
      g.draw(head);
    });
  }

  public static VectorIcon arrowDown() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new Line2D.Float(8, 3f, 8, 12.5f));
      Path2D head = new Path2D.Float();
      head.moveTo(4, 8.5);
      head.lineTo(8, 12.5);
      head.lineTo(12, 8.5);
      g.draw(head);
    });
  }

  public static VectorIcon chevronDown() {
    return icon((g, c) -> {
      g.setColor(c);
      Path2D p = new Path2D.Float();
      p.moveTo(4, 6);
      p.lineTo(8, 10);
      p.lineTo(12, 6);
      g.draw(p);
    });
  }

  public static VectorIcon chevronLeft() {
    return icon((g, c) -> {
      g.setColor(c);
      Path2D p = new Path2D.Float();
      p.moveTo(10, 3.5);
      p.lineTo(5.5, 8);
      p.lineTo(10, 12.5);
      g.draw(p);
    });
  }

  public static VectorIcon chevronRight() {
    return icon((g, c) -> {
      g.setColor(c);
      Path2D p = new Path2D.Float();
      p.moveTo(6, 3.5);
      p.lineTo(10.5, 8);
      p.lineTo(6, 12.5);
      g.draw(p);
    });
  }

  public static VectorIcon search() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new Ellipse2D.Float(2.5f, 2.5f, 8.5f, 8.5f));
      g.draw(new Line2D.Float(10.2f, 10.2f, 13.5f, 13.5f));
    });
  }

  public static VectorIcon close() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new Line2D.Float(4, 4, 12, 12));
      g.draw(new Line2D.Float(12, 4, 4, 12));
    });
  }

  public static VectorIcon focus() {
    return icon((g, c) -> {
      g.setColor(c);
      Path2D p = new Path2D.Float();
      // Each corner is its own subpath started by moveTo, so the four brackets are not joined to
      // each other.
      p.moveTo(2.5, 6); p.lineTo(2.5, 2.5); p.lineTo(6, 2.5);
      p.moveTo(10, 2.5); p.lineTo(13.5, 2.5); p.lineTo(13.5, 6);
      p.moveTo(13.5, 10); p.lineTo(13.5, 13.5); p.lineTo(10, 13.5);
      p.moveTo(6, 13.5); p.lineTo(2.5, 13.5); p.lineTo(2.5, 10);
      g.draw(p);
    });
  }

  // Theme
  public static VectorIcon sun() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new Ellipse2D.Float(5, 5, 6, 6));
      // Eight rays 45 degrees apart, each running from radius 5.2 to 6.8 around (8, 8); the disc
      // has radius 3, which leaves a gap before each ray.
      for (int i = 0; i < 8; i++) {
        double a = Math.PI / 4 * i;
        g.draw(new Line2D.Double(
            8 + Math.cos(a) * 5.2, 8 + Math.sin(a) * 5.2,
            8 + Math.cos(a) * 6.8, 8 + Math.sin(a) * 6.8));
      }
    });
  }

  public static VectorIcon moon() {
    return icon((g, c) -> {
      g.setColor(c);
      Area m =
          new Area(new Ellipse2D.Float(2.5f, 2.5f, 11, 11));
      // Removing a radius-5 circle centred at (11, 5.5) from the radius-5.5 circle at (8, 8)
      // leaves a crescent, and its outline is what gets drawn.
      m.subtract(new Area(new Ellipse2D.Float(6, 0.5f, 10, 10)));
      g.draw(m);
    });
  }

  // File & format
  public static VectorIcon export() {
    return icon((g, c) -> {
      g.setColor(c);
      Path2D tray = new Path2D.Float();
      tray.moveTo(2.5, 9.5); tray.lineTo(2.5, 13.5); tray.lineTo(13.5, 13.5); tray.lineTo(13.5, 9.5);
      g.draw(tray);
      g.draw(new Line2D.Float(8, 10, 8, 2.5f));
      Path2D head = new Path2D.Float();
      head.moveTo(5, 5.5); head.lineTo(8, 2.5); head.lineTo(11, 5.5);
      g.draw(head);
    });
  }

  public static VectorIcon image() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new RoundRectangle2D.Float(2, 3, 12, 10, 2.5f, 2.5f));
      Path2D mountain = new Path2D.Float();
      mountain.moveTo(2.5, 11.5); mountain.lineTo(6, 8);
      mountain.lineTo(9, 10.5); mountain.lineTo(10.5, 9); mountain.lineTo(13.5, 11.5);
      g.draw(mountain);
      g.fill(new Ellipse2D.Float(9.3f, 5, 2.2f, 2.2f));
    });
  }

  public static VectorIcon star(boolean filled) {
    return icon((g, c) -> {
      g.setColor(c);
      Path2D s = new Path2D.Float();
      // Ten vertices alternate an outer radius of 6.2 with an inner radius of 2.7 at 36-degree
      // steps, starting straight up at -π/2; vertex 0 is (8, 2.2). The centre sits at y 8.4 rather
      // than 8.
      for (int i = 0; i < 10; i++) {
        double r = i % 2 == 0 ? 6.2 : 2.7;
        double a = -Math.PI / 2 + i * Math.PI / 5;
        double x = 8 + Math.cos(a) * r;
        double y = 8.4 + Math.sin(a) * r;
        if (i == 0) s.moveTo(x, y); else s.lineTo(x, y);
      }
      s.closePath();
      // The fill comes before the stroke, so a filled star keeps the same rounded outline and size
      // as an empty one.
      if (filled) g.fill(s);
      g.draw(s);
    });
  }

  public static VectorIcon target() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new Ellipse2D.Float(2.5f, 2.5f, 11, 11));
      g.draw(new Ellipse2D.Float(5.5f, 5.5f, 5, 5));
      g.fill(new Ellipse2D.Float(7, 7, 2, 2));
    });
  }

  public static VectorIcon trash() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new Line2D.Float(2.5f, 4.5f, 13.5f, 4.5f));
      Path2D can = new Path2D.Float();
      can.moveTo(4, 4.5); can.lineTo(4.8, 13.5); can.lineTo(11.2, 13.5); can.lineTo(12, 4.5);
      g.draw(can);
      g.draw(new Line2D.Float(6.5f, 4.5f, 6.5f, 2.5f));
      g.draw(new Line2D.Float(6.5f, 2.5f, 9.5f, 2.5f));
      g.draw(new Line2D.Float(9.5f, 2.5f, 9.5f, 4.5f));
    });
  }

  public static VectorIcon folder() {
    return icon((g, c) -> {
      g.setColor(c);
      Path2D f = new Path2D.Float();
      f.moveTo(2.5, 12.5); f.lineTo(2.5, 3.5); f.lineTo(6.5, 3.5); f.lineTo(8, 5);
      f.lineTo(13.5, 5); f.lineTo(13.5, 12.5); f.closePath();
      g.draw(f);
    });
  }

  public static VectorIcon sidebar() {
    return icon((g, c) -> {
      g.setColor(c);
      g.draw(new RoundRectangle2D.Float(2, 3, 12, 10, 2.5f, 2.5f));
      g.draw(new Line2D.Float(6, 3.5f, 6, 12.5f));
    });
  }

  public static VectorIcon check() {
    return icon((g, c) -> {
      g.setColor(c);
      Path2D p = new Path2D.Float();
      p.moveTo(3.5, 8.5); p.lineTo(6.5, 11.5); p.lineTo(12.5, 4.5);
      g.draw(p);
    });
  }

  // --- dialog badges (32px) ------------------------------------------------

  /** Tinted circle with a serif glyph — the dialog badges. */
  public static VectorIcon badge(String kind) {
    // A 32 px icon scales the grid by 2, so the 16-unit circle fills the whole badge. The supplied
    // colour is ignored, so color() and component state have no effect here. kind is matched as an
    // exact string, and any other value gets the accent tint.
    return new VectorIcon(32, (g, ignored) -> {
      Theme t = Theme.current();
      Color tint =
          switch (kind) {
            case "error" -> t.danger();
            case "warning" -> new Color(0xD08A1E);
            default -> t.accent();
          };
      // An alpha of 0x28, which is 40 of 255, gives the pale backing disc; the glyph below uses
      // the full tint.
      g.setColor(Theme.alpha(tint, 0x28));
      g.fill(new Ellipse2D.Float(0, 0, 16, 16));
      g.setColor(tint);
      // "question" has no tint case of its own, so it shares the accent tint with unknown kinds,
      // and only its letter differs.
      String letter =
          switch (kind) {
            case "error" -> "×";
            case "warning" -> "!";
            case "question" -> "?";
            default -> "i";
          };
      Font f = UIFonts.serif(Font.BOLD, letter.equals("i") ? 11f : 11.5f);
      g.setFont(f);
      FontMetrics fm = g.getFontMetrics();
      g.drawString(letter, (16 - fm.stringWidth(letter)) / 2f, (16 - fm.getHeight()) / 2f + fm.getAscent());
    });
  }
}

/*
 * Paints every button in the app from a per-button style tag and the current Theme, on top of
 * BasicButtonUI's layout and icon handling. installDefaults makes the button transparent and gives
 * it a FlatBorder, whose insets depend on the style. paint draws the rounded fill, outline and
 * focus ring on a copy of the graphics, then hands off to BasicButtonUI, which calls back into
 * paintText for the themed label color. The style string is read afresh on every call, so changing
 * the client property shows on the next layout or repaint.
 */
package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * A button-painting delegate that the whole app shares. Each button picks its look with the
 * {@link #STYLE} client property, one of the styles below; all colors come from the current
 * {@link Theme}.
 * <ul>
 *   <li>{@code primary} — the accent-filled action button</li>
 *   <li>{@code link} — borderless text</li>
 *   <li>{@code toolbar} — a tight, transparent button that fills on hover</li>
 *   <li>{@code card} — an outlined rounded button</li>
 *   <li>no style (the default) — a field-filled rounded button with a hairline border</li>
 * </ul>
 */
public class FlatButtonUI extends BasicButtonUI {

    /**
     * Client property key; a value that is not a String counts as no style.
     */
    public static final String STYLE = "jw.style";

    public static ComponentUI createUI(JComponent button) {
        return new FlatButtonUI();
    }

    static String style(AbstractButton button) {
        // Missing or non-String values become the empty string, so callers can compare and switch
        // on it without null checks.
        return button.getClientProperty(STYLE) instanceof String s ? s : "";
    }

    static boolean isPrimary(AbstractButton button) {
        // A button is primary when tagged so, or when it is the root pane's default button and
        // carries no style at all; a default button tagged card or toolbar keeps that look.
        return "primary".equals(style(button))
                || (button instanceof JButton jb && jb.isDefaultButton() && style(button).isEmpty());
    }

    @Override
    public void installDefaults(AbstractButton button) {
        super.installDefaults(button);
        // installProperty sets these only when the client has not set them, so a button the app
        // made opaque stays opaque.
        LookAndFeel.installProperty(button, "opaque", Boolean.FALSE);
        LookAndFeel.installProperty(button, "rolloverEnabled", Boolean.TRUE);
        // Only a missing or look-and-feel border is replaced; a border the app set on the button
        // is kept.
        if (button.getBorder() == null || button.getBorder() instanceof UIResource) {
            button.setBorder(new FlatBorder());
        }
    }

    /**
     * Pads the content to fit each style. It paints nothing; the fill in {@code paint} does all
     * the painting.
     */
    static final class FlatBorder implements Border, UIResource {
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // Top, left, bottom and right padding in pixels; for example the default 7,16,7,16
            // leaves 32 pixels of horizontal padding around the content.
            return switch (c instanceof AbstractButton b ? style(b) : "") {
                case "toolbar" -> new Insets(6, 6, 6, 6);
                case "card" -> new Insets(10, 14, 10, 14);
                case "link" -> new Insets(2, 2, 2, 2);
                default -> new Insets(7, 16, 7, 16);
            };
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }
    }

    /** Default and primary buttons with text get a minimum width. */
    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        AbstractButton b = (AbstractButton) c;
        String style = style(b);
        // Only unstyled and primary buttons with non-empty text are widened; icon-only, link,
        // toolbar and card buttons keep their natural width.
        if ((style.isEmpty() || style.equals("primary")) && b.getText() != null
                && !b.getText().isEmpty()) {
            // For example a preferred width of 60 becomes 84, while 120 stays 120.
            d.width = Math.max(d.width, 84);
        }
        return d;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        Theme t = Theme.current();
        String style = style(b);
        boolean primary = isPrimary(b);

        // Works on a copy so the antialiasing hint and strokes set below do not carry into
        // super.paint, which draws the icon and text with the original graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float w = c.getWidth();
        float h = c.getHeight();
        // Corner arc diameter: 12 for cards, 8 for everything else.
        float arc = style.equals("card") ? 12 : 8;

        Color fill = null;
        Color border = null;
        // Link buttons keep both colors null, so only their text is drawn.
        if (!style.equals("link")) {
            if (primary) {
                // For primary buttons the checks run disabled, pressed, hover, then rest, so a
                // disabled button ignores hover and press.
                if (!b.isEnabled()) {
                    fill = Theme.mix(t.accent(), t.chrome(), 0.55f);
                } else if (model.isPressed()) {
                    fill = Theme.mix(t.accent(), Color.BLACK, 0.15f);
                } else if (model.isRollover()) {
                    // Lighten the accent toward white on hover.
                    fill = Theme.mix(t.accent(), Color.WHITE, t.dark() ? 0.12f : 0.08f);
                } else {
                    fill = t.accent();
                }
            } else if (style.equals("toolbar")) {
                // A toolbar button takes the press color while pressed, or while armed with the
                // mouse over it; when no branch matches it stays unfilled.
                if (b.isEnabled() && (model.isPressed() || (model.isArmed() && model.isRollover()))) {
                    fill = t.border();
                } else if (b.isSelected()) {
                    fill = t.selection();
                } else if (b.isEnabled() && model.isRollover()) {
                    fill = t.hover();
                }
            } else if (style.equals("card")) {
                // Selection wins over hover; a selected card also gets an accent outline, drawn
                // thicker below.
                fill = b.isSelected() ? t.selection() : (model.isRollover() ? t.hover() : t.field());
                border = b.isSelected() ? t.accent() : t.border();
            } else {
                // The default: a field-filled rounded button with a hairline border.
                fill = !b.isEnabled() ? t.chrome()
                        : model.isPressed() ? t.border() : (model.isRollover() ? t.hover() : t.field());
                border = t.border();
            }
        }
        if (fill != null) {
            g2.setColor(fill);
            // The fill spans the whole component, and because the button is non-opaque the parent
            // shows through the rounded corners.
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, arc, arc));
        }
        if (border != null) {
            g2.setColor(border);
            g2.setStroke(new BasicStroke(b.isSelected() && style.equals("card") ? 1.5f : 1f));
            // Offset by half a pixel and shrunk by one so a 1-pixel stroke falls fully inside the
            // bounds instead of being clipped at the right and bottom edges.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, arc, arc));
        }
        // Drawn only when focused and focus painting is on; toolbar buttons never get the ring. It
        // sits one pixel in, inside the outline.
        if (b.isFocusOwner() && b.isFocusPainted() && !style.equals("toolbar")) {
            g2.setColor(Theme.alpha(t.accent(), 150));
            g2.setStroke(new BasicStroke(1.6f));
            g2.draw(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, arc, arc));
        }
        g2.dispose();

        // BasicButtonUI lays out and paints the icon and text, calling paintText below; its own
        // focus and pressed painting are emptied by the two overrides at the end.
        super.paint(g, c);
    }

    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        Theme t = Theme.current();
        Color color;
        // Order matters: disabled and primary colors win over a custom foreground, so a primary
        // button always uses the on-accent color. Only a foreground the app set (not a UIResource)
        // overrides the themed text color.
        if (!b.isEnabled()) {
            color = isPrimary(b) ? Theme.mix(t.onAccent(), t.accent(), 0.3f) : t.faint();
        } else if (isPrimary(b)) {
            color = t.onAccent();
        } else if (!(b.getForeground() instanceof UIResource)) {
            color = b.getForeground();
        } else if ("link".equals(style(b))) {
            color = b.getModel().isRollover() ? t.accent() : t.muted();
        } else {
            color = t.text();
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        // Draws at the baseline (top of the text rectangle plus ascent), shifted by
        // getTextShiftOffset so the text follows BasicButtonUI's pressed shift, and underlines the
        // mnemonic character if there is one.
        BasicGraphicsUtils.drawStringUnderlineCharAt(b, g2, text, b.getDisplayedMnemonicIndex(),
                textRect.x + getTextShiftOffset(),
                textRect.y + fm.getAscent() + getTextShiftOffset());
    }

    /**
     * Empty, so the ring drawn in paint is the only focus indicator.
     */
    @Override
    protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect,
                              Rectangle iconRect) {
        // the focus ring is painted in paint() instead
    }

    /**
     * Empty, because the pressed color is already part of the fill in paint.
     */
    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // painted with the fill instead
    }
}

/*
 * Paints a rounded outline just inside a component's bounds. When the component is opaque and has
 * a parent, it first paints the corners outside the arc in the parent's background. The stroke
 * colour and width follow the component's enabled, focus and combo-popup state. The reported
 * insets are the fixed padding.
 */
package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComboBox;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * A rounded outline that fills the corners outside the arc with the parent's
 * background and is highlighted while focused (or while a combo's popup is
 * open).
 */
public class RoundedBorder extends AbstractBorder implements UIResource {
    private final int arc;
    /**
     * Never handed out directly: both getBorderInsets overloads copy its values, so callers cannot
     * change it.
     */
    private final Insets padding;

    public RoundedBorder(int arc, Insets padding) {
        this.arc = arc;
        this.padding = padding;
    }

    @Override public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Theme t = Theme.current();
        // Works on a copy so the antialiasing, colour and stroke do not leak into the caller's
        // Graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Paint the rounded outline just inside the bounds so it touches the
        // component edge.
        RoundRectangle2D.Float shape = new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1, h - 1, arc, arc);

        Component parent = c.getParent();
        if (parent != null && c.isOpaque()) {
            // The corners are the full rectangle minus a rounded rectangle of the same size, so
            // only the area outside the arc is painted.
            Area outside = new Area(new Rectangle2D.Float(x, y, w, h));
            outside.subtract(new Area(new RoundRectangle2D.Float(x, y, w, h, arc, arc)));
            g2.setColor(parent.getBackground());
            g2.fill(outside);
        }

        boolean highlighted = c.isFocusOwner()
                || (c instanceof JComboBox<?> combo && combo.isPopupVisible());
        // A disabled component always gets the plain border colour, even when focused; otherwise
        // the accent colour while highlighted, else border mixed with muted at 0.25.
        g2.setColor(!c.isEnabled() ? t.border()
                : highlighted ? t.accent() : Theme.mix(t.border(), t.muted(), 0.25f));
        g2.setStroke(new BasicStroke(highlighted ? 1.4f : 1f));
        g2.draw(shape);
        g2.dispose();
    }

    @Override public Insets getBorderInsets(Component c) {
        return new Insets(padding.top, padding.left, padding.bottom, padding.right);
    }
    /**
     * Fills the caller's Insets in place instead of allocating a new one.
     */
    @Override public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(padding.top, padding.left, padding.bottom, padding.right);
        return insets;
    }
}

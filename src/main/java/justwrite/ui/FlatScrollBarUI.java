/*
 * Replaces the scroll bar's chrome with a thin rounded thumb over a transparent track. The stepper
 * buttons are zero-sized so BasicScrollBarUI's layout gives them no room, the track paints
 * nothing, and paintThumb draws the thumb in translucent white on dark themes or black on light
 * ones. Hover and drag make the thumb stronger and wider; setThumbRollover repaints so that change
 * shows as soon as the pointer crosses the thumb.
 */
package justwrite.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.LookAndFeel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A slim, floating scroll bar: no track, no stepper buttons, and a thumb that is a faint wash
 * until it is hovered or dragged.
 */
public class FlatScrollBarUI extends BasicScrollBarUI {

    public static ComponentUI createUI(JComponent c) {
        return new FlatScrollBarUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        LookAndFeel.installProperty(scrollbar, "opaque", Boolean.FALSE);
        // Any border is removed unconditionally, so the thumb can use the full thickness.
        scrollbar.setBorder(null);
    }

    /**
     * Empty, so no UIManager colors are read; every color comes from Theme in paintThumb.
     */
    @Override
    protected void configureScrollBarColors() {
        // colors come from the Theme when the thumb is painted
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return zeroButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return zeroButton();
    }

    /**
     * Zero preferred, minimum and maximum sizes keep the buttons invisible whatever the layout
     * asks; they also cannot take focus.
     */
    private static JButton zeroButton() {
        JButton button = new JButton();
        Dimension zero = new Dimension(0, 0);
        button.setPreferredSize(zero);
        button.setMinimumSize(zero);
        button.setMaximumSize(zero);
        button.setFocusable(false);
        return button;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // The bar is 11 pixels across in either orientation.
        return scrollbar.getOrientation() == JScrollBar.VERTICAL
                ? new Dimension(11, 48) : new Dimension(48, 11);
    }

    @Override
    protected Dimension getMinimumThumbSize() {
        // The thumb is never shorter than 32 pixels, so it stays easy to grab on long content.
        return new Dimension(11, 32);
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // Nothing is drawn for an empty thumb or a disabled bar.
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
            return;
        }
        Theme t = Theme.current();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean active = isThumbRollover() || isDragging;
        g2.setColor(Theme.alpha(t.dark() ? Color.WHITE : Color.BLACK,
                active ? (t.dark() ? 90 : 80) : (t.dark() ? 45 : 38)));
        boolean vertical = scrollbar.getOrientation() == JScrollBar.VERTICAL;
        // The cross-axis inset shrinks when active, so the thumb widens: in an 11-pixel vertical
        // bar it is 5 pixels wide idle and 7 when hovered or dragged, and always inset 2 pixels at
        // each end along its length.
        float pad = active ? 2f : 3f;
        float x = thumbBounds.x + (vertical ? pad : 2f);
        float y = thumbBounds.y + (vertical ? 2f : pad);
        float w = thumbBounds.width - (vertical ? pad * 2 : 4f);
        float h = thumbBounds.height - (vertical ? 4f : pad * 2);
        // An arc equal to the shorter side gives fully rounded ends.
        float arc = Math.min(w, h);
        g2.fill(new RoundRectangle2D.Float(x, y, w, h, arc, arc));
        g2.dispose();
    }

    /** Repaints so the thumb's hover state shows at once. */
    @Override
    protected void setThumbRollover(boolean active) {
        super.setThumbRollover(active);
        scrollbar.repaint();
    }
}

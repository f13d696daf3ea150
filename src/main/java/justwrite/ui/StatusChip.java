/*
 * Draws a chapter status as an 8-pixel dot followed by its label, sized from the current font.
 * setStatus replaces the status, which is never null, and then re-lays out and repaints, because
 * the preferred width depends on the label's text. Painting reads the Theme each time, and dot()
 * builds the same dot as a standalone Icon for use elsewhere.
 */
package justwrite.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JComponent;

import justwrite.ChapterStatus;

/**
 * The chapter's label in the heading row: a coloured dot and the label's name. A click hands the
 * chip to its owner, which shows the Label menu under it. Colours are read from the current theme
 * when painting.
 */
public final class StatusChip extends JComponent {

    /**
     * Dot diameter in pixels. It is shared by the preferred size, the text offset and the icon's
     * size.
     */
    private static final int DOT = 8;

    private ChapterStatus status = ChapterStatus.NONE;

    public StatusChip(Consumer<StatusChip> onClick) {
        setFont(UIFonts.ui(12f));
        setFocusable(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText("Label this chapter");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The chip passes itself so the owner can place its menu relative to this
                // component.
                onClick.accept(StatusChip.this);
            }
        });
    }

    public void setStatus(ChapterStatus status) {
        this.status = status == null ? ChapterStatus.NONE : status;
        // revalidate is needed because a longer or shorter label changes the preferred width.
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        // The width is dot 8, a 6-pixel gap, the text and 2 pixels of padding, so a 40-pixel label
        // gives 56. The height is the font height plus 4.
        return new Dimension(DOT + 6 + fm.stringWidth(status.label) + 2, fm.getHeight() + 4);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The dot is centred vertically: at a height of 20 it is drawn at y 6.
        dot(status).paintIcon(this, g2, 0, (getHeight() - DOT) / 2);
        Theme t = Theme.current();
        g2.setFont(getFont());
        g2.setColor(status == ChapterStatus.NONE ? t.faint() : t.muted());
        FontMetrics fm = g2.getFontMetrics();
        // The text box is centred vertically, and the ascent is added to turn its top into a
        // baseline.
        g2.drawString(status.label, DOT + 6, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        g2.dispose();
    }

    /** The label's coloured dot; "No label" has an empty ring of the same size. */
    public static Icon dot(ChapterStatus status) {
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Theme t = Theme.current();
                // The half-pixel inset and diameter DOT - 1 keep a 1-pixel stroke inside the 8x8
                // icon bounds.
                Ellipse2D dot = new Ellipse2D.Float(x + 0.5f, y + 0.5f, DOT - 1, DOT - 1);
                // With no colour a faint ring is outlined. Otherwise the dot is filled with
                // status.color(t.dark()), the status's colour for the theme's dark flag.
                if (status.color == null) {
                    g2.setColor(t.faint());
                    g2.draw(dot);
                } else {
                    g2.setColor(status.color(t.dark()));
                    g2.fill(dot);
                }
                g2.dispose();
            }

            @Override
            public int getIconWidth() {
                return DOT;
            }

            @Override
            public int getIconHeight() {
                return DOT;
            }
        };
    }
}

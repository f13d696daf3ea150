/*
 * Lays out a header component and a text pane by hand over a painted sheet of paper. The private
 * geometry method works out every position from the viewport size and the column width. Both
 * doLayout and getPreferredSize call it, so placement and scroll extent agree. doLayout also
 * stores the sheet bounds in the paper field, which paintComponent reads to draw the desk, shadow,
 * sheet and border. A mouse listener on the panel turns presses on empty paper into caret moves in
 * the editor.
 */
package justwrite.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * The writing surface: a centered, margined "sheet" of paper with generous padding and writing
 * room that is at least to the bottom of the viewport (so you can always click in an empty area
 * and start typing at the end). Implements {@link Scrollable} so the enclosing scroll pane keeps
 * the panel's width equal to the viewport width.
 */
public final class PaperPanel extends JPanel implements Scrollable {
    /**
     * Distance from the panel top to the sheet top; the header is placed a further 54 px below it.
     */
    private static final int TOP_GAP = 28;

    private final JComponent header;
    private final JTextPane editor;
    /**
     * Requested text column width; the sheet is this plus 152 px, capped by the viewport width
     * minus margins.
     */
    private int columnWidth = 680;
    /**
     * Written only in doLayout and read in paintComponent, so painting shows the bounds from the
     * most recent layout.
     */
    private final Rectangle paper = new Rectangle();

    public PaperPanel(JComponent header, JTextPane editor) {
        // Null layout: children get their bounds only from doLayout below.
        super(null);
        this.header = header;
        this.editor = editor;
        add(header);
        add(editor);
        setOpaque(true);

        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // A read-only editor gets neither focus nor caret moves from clicks on the paper.
                if (!editor.isEditable()) return;
                editor.requestFocusInWindow();
                Point p = SwingUtilities.convertPoint(PaperPanel.this, e.getPoint(), editor);
                try {
                    int len = editor.getDocument().getLength();
                    Rectangle2D docEnd = editor.modelToView2D(len);
                    // A press below the last line of text puts the caret at the document end
                    // instead of on the nearest line.
                    if (docEnd != null && p.y > docEnd.getMaxY()) {
                        editor.setCaretPosition(len);
                    } else {
                        // Clamping x into the editor's width lets a press in the side padding land
                        // on the nearest character of that line.
                        int x = Math.max(0, Math.min(editor.getWidth() - 1, p.x));
                        int offset = editor.viewToModel2D(new Point2D.Float(x, Math.max(0, p.y)));
                        // viewToModel2D may return a negative offset, which is skipped rather than
                        // passed to setCaretPosition.
                        if (offset >= 0) editor.setCaretPosition(offset);
                    }
                } catch (BadLocationException ignored) {}
            }
        });
    }

    public void setColumnWidth(int width) {
        this.columnWidth = width;
        revalidate();
        repaint();
    }

    private int viewportWidth() {
        // Inside a JViewport the viewport size is used, so layout follows the visible area rather
        // than the panel's own size.
        return (getParent() instanceof JViewport vp) ? vp.getWidth() : getWidth();
    }

    private int viewportHeight() {
        return (getParent() instanceof JViewport vp) ? vp.getHeight() : getHeight();
    }

    private int padX(int paperW) {
        // Ten percent of the sheet width, clamped to 20..76: an 832 px sheet gives 83, capped to
        // 76; a 300 px sheet gives 30.
        return Math.max(20, Math.min(76, Math.round(paperW * 0.10f)));
    }

    /** Preferred editor height when wrapped to the given column width. */
    private int preferredEditorHeight(int contentW) {
        if (contentW <= 0) return editor.getPreferredSize().height;
        Rectangle saved = editor.getBounds();
        // Sizing the editor to the column width with a huge height makes its preferred height
        // reflect wrapping at that width. Only the width is kept afterwards.
        editor.setSize(contentW, Short.MAX_VALUE);
        int h = editor.getPreferredSize().height;
        editor.setBounds(saved.x, saved.y, contentW, saved.height);
        return h;
    }

    private record Geometry(int paperX, int paperW, int padX, int contentW, int headerH,
                            int editorY, int editorH, int totalH) {}

    private Geometry geometry(int vw, int vh) {
        // Example with a 1000 px viewport and column 680: margin 36, paperW = min(832, 928) = 832,
        // paperX 84, padX 76, contentW 680.
        int margin = vw < 640 ? 0 : 36;
        int paperW = Math.max(200, Math.min(columnWidth + 152, vw - 2 * margin));
        int paperX = Math.max(0, (vw - paperW) / 2);
        int padX = padX(paperW);
        int contentW = Math.max(100, paperW - 2 * padX);

        int headerH = header.isVisible() ? header.getPreferredSize().height : 0;
        int headerY = TOP_GAP + 54;
        int afterHeader = headerH + (headerH > 0 ? 26 : 0);
        int editorY = headerY + afterHeader;

        int prefEditorH = preferredEditorHeight(contentW);
        // Extra empty room below the text, at least 120 px or 40% of the viewport, so the end of
        // the text can scroll up away from the bottom.
        int minRoom = Math.max(120, (int) (vh * 0.40));
        // The editor stretches to 88 px above the viewport bottom, so presses there reach it even
        // when the text is short.
        int editorH = Math.max(prefEditorH, vh - 24 - 64 - editorY);
        int totalH = Math.max(vh, editorY + prefEditorH + minRoom);
        return new Geometry(paperX, paperW, padX, contentW, headerH, editorY, editorH, totalH);
    }

    @Override
    public void doLayout() {
        Geometry g = geometry(viewportWidth(), viewportHeight());
        header.setBounds(g.paperX + g.padX, TOP_GAP + 54, g.contentW, g.headerH);
        editor.setBounds(g.paperX + g.padX, g.editorY, g.contentW, g.editorH);
        // The sheet ends 64 px below the editor or 24 px above the panel bottom, whichever is
        // lower.
        paper.setBounds(g.paperX, TOP_GAP,
                g.paperW, Math.max(g.editorY + g.editorH + 64, getHeight() - 24) - TOP_GAP);
    }

    @Override
    public Dimension getPreferredSize() {
        Geometry g = geometry(viewportWidth(), viewportHeight());
        return new Dimension(g.paperW, g.totalH);
    }

    @Override
    protected void paintComponent(Graphics gfx) {
        Theme t = Theme.current();
        Graphics2D g2 = (Graphics2D) gfx.create();
        g2.setColor(t.desk());
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Recomputed because the panel height may have changed since the last layout.
        int paperBottom = Math.max(paper.y + paper.height, getHeight() - 24);
        float px = paper.x, py = paper.y, pw = paper.width, ph = paperBottom - paper.y;

        // When the sheet fills the panel, as with narrow viewports that have no margin, it is
        // drawn square with no shadow or border.
        boolean fullWidth = paper.width >= getWidth();
        if (!fullWidth) {
            for (int i = 1; i <= 4; i++) {
                // Four widening shadow rings: dark themes use alpha 18, 14, 10, 6; light themes
                // use 10, 8, 6, 4.
                int alpha = t.dark() ? 22 - i * 4 : 12 - i * 2;
                g2.setColor(new Color(0, 0, 0, alpha));
                g2.fill(new RoundRectangle2D.Float(px - i + 1, py - i + 2 + i * 0.5f,
                        pw + 2 * i - 2, ph + 2 * i - 2, 10 + i, 10 + i));
            }
        }
        g2.setColor(t.paper());
        g2.fill(new RoundRectangle2D.Float(px, py, pw, ph, fullWidth ? 0 : 8, fullWidth ? 0 : 8));
        if (!fullWidth) {
            g2.setColor(Theme.mix(t.border(), t.paper(), 0.2f));
            g2.draw(new RoundRectangle2D.Float(px + 0.5f, py + 0.5f, pw - 1, ph - 1, 8, 8));
        }
        g2.dispose();
    }

    // ---- Scrollable ----
    @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

    @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL ? 28 : 16;
    }

    @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A page scroll keeps 60 px of the previous view visible, but moves at least one unit.
        return orientation == SwingConstants.VERTICAL ? Math.max(28, visibleRect.height - 60) : visibleRect.width;
    }

    /**
     * The width follows the viewport and the height does not, so only vertical scrolling occurs.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }

    @Override public boolean getScrollableTracksViewportHeight() { return false; }
}

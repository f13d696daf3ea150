/*
 * Shows the chapters as a single-selection list of custom-painted rows that the user can reorder
 * by dragging. The model holds only string keys. Titles, word counts and statuses are looked up
 * for each key through swappable provider functions at paint and tooltip time. A mouse listener
 * keeps hoverIndex up to date, and the Row renderer reads it on every paint. A drop is only
 * reported as a (from, to) pair through onMove; the list never moves model entries itself, so
 * whoever handles onMove must update the model.
 */
package justwrite.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

import justwrite.ChapterStatus;

/**
 * The chapter list: hand-painted rows (number, title, word count, status dot),
 * a hover wash, an accent bar on the selection and native drag-and-drop
 * reordering. Every piece of state it paints comes from a provider it is
 * handed.
 */
public final class ChapterList extends JList<String> {

    /**
     * Kept so that getToolTipText can turn a row index back into its key.
     */
    private final DefaultListModel<String> model;
    /**
     * -1 means no row is under the pointer. Row compares this value against each index it paints.
     */
    private int hoverIndex = -1;

    /**
     * These defaults let the list paint before any provider is set. The title falls back to the
     * key, a null count hides the word count, NONE hides the status dot, and a move does nothing.
     */
    private Function<String, String> titles = n -> n;
    private Function<String, Integer> wordCounts = n -> null;
    private Function<String, ChapterStatus> statuses = n -> ChapterStatus.NONE;
    private BiConsumer<Integer, Integer> onMove = (a, b) -> {};

    public ChapterList(DefaultListModel<String> model) {
        super(model);
        this.model = model;
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The row geometry in Row is laid out against this height. For example, the accent bar is
        // inset 9 px from the top and bottom, leaving it 16 px tall.
        setFixedCellHeight(34);
        setCellRenderer(new Row());
        setOpaque(false);

        setDragEnabled(true);
        // INSERT mode reports drop locations as gaps between rows, not as rows. importData
        // converts the gap into a final index.
        setDropMode(DropMode.INSERT);
        setTransferHandler(new Reorder());

        // Hover wash follows the pointer.
        MouseAdapter hover = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) { setHover(rowAt(e.getPoint())); }
            @Override public void mouseExited(MouseEvent e) { setHover(-1); }
        };
        addMouseMotionListener(hover);
        addMouseListener(hover);
    }

    /**
     * Titles and counts are replaced together. Repainting makes the renderer query the new
     * providers, since Row keeps nothing between paints.
     */
    public void setProviders(Function<String, String> titles, Function<String, Integer> wordCounts) {
        this.titles = titles;
        this.wordCounts = wordCounts;
        repaint();
    }

    public void setStatusProvider(Function<String, ChapterStatus> statuses) {
        this.statuses = statuses;
        repaint();
    }

    /**
     * No repaint is needed here because nothing that is painted depends on this callback.
     */
    public void setOnMove(BiConsumer<Integer, Integer> onMove) {
        this.onMove = onMove;
    }

    /**
     * locationToIndex returns the nearest row even for a point below the last row. The bounds
     * check limits the result to the row actually under the pointer, so empty space yields -1.
     */
    private int rowAt(Point p) {
        int index = locationToIndex(p);
        if (index < 0) return -1;
        Rectangle bounds = getCellBounds(index, index);
        return bounds != null && bounds.contains(p) ? index : -1;
    }

    /**
     * Repaints only when the hovered row changes, so moving within one row costs nothing.
     */
    private void setHover(int index) {
        if (index != hoverIndex) {
            hoverIndex = index;
            repaint();
        }
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        int row = rowAt(e.getPoint());
        if (row < 0) return null;
        String file = model.get(row);
        Integer words = wordCounts.apply(file);
        ChapterStatus status = statuses.apply(file);
        // For example, "Opening" with 12345 words and status NONE gives "Opening — 12,345 words".
        // The digit grouping follows the default locale.
        return titles.apply(file)
                + (words == null ? "" : " — " + NumberFormat.getIntegerInstance().format(words) + " words")
                + (status == ChapterStatus.NONE ? "" : " · " + status.label);
    }

    /**
     * Rows stretch to the viewport width, so the list never scrolls sideways. Long titles are
     * truncated instead.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }

    @Override public Dimension getPreferredScrollableViewportSize() { return new Dimension(200, 200); }

    /** One painted chapter row. */
    private final class Row extends JComponent implements ListCellRenderer<String> {
        /**
         * One Row instance paints every cell. Each getListCellRendererComponent call therefore
         * overwrites all of these fields before the paint that follows.
         */
        private String title = "", number = "", words = "";
        private ChapterStatus status = ChapterStatus.NONE;
        private boolean selected, hovered;

        @Override
        public Component getListCellRendererComponent(
                JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
            title = titles.apply(value);
            // Display numbers are 1-based row positions, not anything stored in the key.
            number = Integer.toString(index + 1);
            Integer count = wordCounts.apply(value);
            words = count == null ? "" : compact(count);
            status = statuses.apply(value);
            selected = isSelected;
            // Hover is not among the renderer's arguments, so it is read from the list's own
            // hoverIndex.
            hovered = index == hoverIndex;
            return this;
        }

        /**
         * 999 gives "999", 1234 gives "1.2k", 9999 gives "10.0k" (rounded at one decimal), and
         * 12345 gives "12k". String.format uses the default locale, so the decimal mark may be a
         * comma.
         */
        private String compact(int words) {
            if (words >= 10_000) return String.format("%.0fk", words / 1000.0);
            if (words >= 1_000) return String.format("%.1fk", words / 1000.0);
            return Integer.toString(words);
        }

        @Override
        protected void paintComponent(Graphics gg) {
            Theme t = Theme.current();
            // Paints on a copy so the hints and fonts set here do not leak into the list's
            // Graphics. The copy is disposed at the end.
            Graphics2D g = (Graphics2D) gg.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            int w = getWidth(), h = getHeight();
            if (selected || hovered) {
                g.setColor(selected ? t.selection() : t.hover());
                // The wash is inset 8 px at the sides and 2 px at the top and bottom, with 10 px
                // rounded corners.
                g.fill(new RoundRectangle2D.Float(8, 2, w - 16, h - 4, 10, 10));
            }
            if (selected) {
                g.setColor(t.accent());
                g.fill(new RoundRectangle2D.Float(8, 9, 3, h - 18, 3, 3));
            }

            // Number, right-aligned in a fixed column.
            g.setFont(UIFonts.ui(11.5f));
            FontMetrics small = g.getFontMetrics();
            // Centres the text block vertically, then moves down by the ascent to reach the
            // baseline.
            int textY = (h - small.getHeight()) / 2 + small.getAscent();
            g.setColor(selected ? t.accent() : t.faint());
            // Right-aligns the number against x = 32, so "9" and "10" share a right edge.
            g.drawString(number, 32 - small.stringWidth(number), textY);

            // Trailing meta (word count, status dot).
            int metaWidth = words.isEmpty() ? 0 : small.stringWidth(words);
            // The trailing meta is right-aligned 18 px from the row's right edge.
            int metaRight = w - 18;
            g.setColor(t.faint());
            if (!words.isEmpty()) g.drawString(words, metaRight - metaWidth, textY);

            // Both stay 0 when there is no status, so the title gets that room back.
            int dotDiameter = 0, dotGap = 0;
            if (status != ChapterStatus.NONE) {
                dotDiameter = 7;
                // The dot sits 7 px left of the word count, or touches metaRight when there is no
                // count. For w = 200 and a count 20 px wide, dotX = 182 − 20 − 7 − 7 = 148.
                int dotX = metaRight - metaWidth - (words.isEmpty() ? 0 : 7) - dotDiameter;
                g.setColor(status.color(t.dark()));
                g.fill(new Ellipse2D.Float(dotX, (h - dotDiameter) / 2f, dotDiameter, dotDiameter));
                // Reserves the dot plus an 8 px gap from the title's width.
                dotGap = dotDiameter + 8;
            }

            // Title, truncated with an ellipsis to the space that's left.
            g.setFont(UIFonts.ui(selected ? Font.BOLD : Font.PLAIN, 13f));
            FontMetrics fm = g.getFontMetrics();
            int titleX = 42;
            // For w = 200, metaWidth = 20 and a status dot (dotGap = 15), the title may use 200 −
            // 42 − 24 − 20 − 15 = 99 px.
            int available = w - titleX - 24 - metaWidth - dotGap;
            String shown = title;
            if (fm.stringWidth(shown) > available) {
                // Drops one character at a time until the text plus the ellipsis fits. The loop
                // stops at one character, so a very narrow row still shows a letter and "…" even
                // if that overflows.
                while (shown.length() > 1 && fm.stringWidth(shown + "…") > available) {
                    shown = shown.substring(0, shown.length() - 1);
                }
                // trim removes a trailing space so the ellipsis does not float after a word gap.
                shown = shown.trim() + "…";
            }
            g.setColor(selected ? t.text() : Theme.mix(t.text(), t.muted(), 0.25f));
            g.drawString(shown, titleX, (h - fm.getHeight()) / 2 + fm.getAscent());
            g.dispose();
        }
    }

    /** Internal drag-and-drop reordering. */
    private final class Reorder extends TransferHandler {
        /**
         * Holds the index of the dragged row during a drag of this list, and -1 otherwise.
         * canImport relies on this to refuse drops that did not start here.
         */
        private int from = -1;

        @Override public int getSourceActions(JComponent c) { return MOVE; }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // The payload is only the index as a string, which satisfies the stringFlavor check.
            // importData reads the source row from the field, not from the payload.
            from = getSelectedIndex();
            return new StringSelection(Integer.toString(from));
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Accepts only drops onto this same list while a drag from it is in progress.
            return support.isDrop()
                    && support.getComponent() == ChapterList.this
                    && support.isDataFlavorSupported(DataFlavor.stringFlavor)
                    && from >= 0;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) return false;
            // The gap index runs from 0 (above the first row) to size (below the last).
            int to = ((JList.DropLocation) support.getDropLocation()).getIndex();
            if (to < 0 || from < 0) return false;
            // The insertion gap still counts the dragged row; below it, the
            // final position is one less.
            if (to > from) to--;
            int start = from;
            // Cleared before the callback, so the handler is reset even if onMove throws.
            from = -1;
            if (to != start) onMove.accept(start, to);
            return true;
        }

        @Override
        protected void exportDone(JComponent c, Transferable data, int action) {
            // Runs after every drag, including cancelled drags and drags that ended elsewhere, so
            // a stale source index never carries into the next drag.
            from = -1;
        }
    }
}

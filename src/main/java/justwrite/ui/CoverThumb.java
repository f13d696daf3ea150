/*
 * Draws a fixed-size clickable cover tile. It shows either a decoded image cropped to fill a
 * rounded frame or a dashed placeholder with a photo icon. setImage records the file and its
 * modification time, clears the current pixels and starts a background decode. The worker's done
 * step runs on the event thread and installs the result only if that file is still the one set. A
 * decode of a file replaced in the meantime is therefore dropped. Mouse enter and exit flip hover,
 * which changes only colours.
 */
package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import justwrite.Images;

/**
 * The sidebar thumbnail of the book cover. A scaled-to-fill rounded crop of
 * the cover image, loaded in the background; until there is one, a dashed
 * placeholder invites you to add it. Click runs the given action, hover
 * changes the frame and placeholder colours.
 */
public final class CoverThumb extends JComponent {

    /**
     * Fixed at construction. The tile size drives the preferred and minimum size, the decode
     * target and all painting geometry.
     */
    private final int thumbW;
    private final int thumbH;
    /** The file rendered below — null renders the placeholder tile. */
    private File file;
    /** Last modification time at render, so a replaced file re-renders. */
    private long stamp;
    private BufferedImage image;
    private boolean hover;

    /** The standard cover-tile size. */
    public CoverThumb(Runnable onClick) {
        this(onClick, 48, 70);
    }

    public CoverThumb(Runnable onClick, int width, int height) {
        thumbW = width;
        thumbH = height;
        setPreferredSize(new Dimension(thumbW, thumbH));
        setMinimumSize(new Dimension(thumbW, thumbH));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            // The click action runs whether or not an image is shown, so the same click both adds
            // and manages covers.
            @Override public void mouseClicked(MouseEvent e) { onClick.run(); }
            @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
            @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
        });
    }

    /** Null shows the placeholder tile (the book has no cover yet). */
    public void setImage(File path) {
        // A null path is stamped 0. A file whose lastModified reports 0 also stamps 0.
        long modified = path == null ? 0 : path.lastModified();
        // Skips only when the same file, unchanged on disk, is already decoded. A pending or
        // failed decode leaves image null, so calling again starts a new decode.
        if (path != null && path.equals(file) && modified == stamp && image != null) return;
        file = path;
        stamp = modified;
        // Cleared before the repaint so the placeholder shows while the new file decodes.
        image = null;
        setToolTipText(path == null ? "Add a cover image" : "Covers & images");
        repaint();
        if (path == null) return;
        // Decode off the EDT.
        new SwingWorker<BufferedImage, Void>() {
            @Override protected BufferedImage doInBackground() throws Exception {
                // Decodes to fit within three times the tile size, which is 144×210 for the
                // default tile. This leaves spare pixels for the crop-and-scale in paintComponent.
                return Images.scaleToFit(Images.read(path), thumbW * 3, thumbH * 3);
            }
            @Override protected void done() {
                try {
                    // Drops the result if setImage has since switched to another file or to null.
                    if (path.equals(file)) {
                        image = get();
                        repaint();
                    }
                } catch (Exception ignored) {
                    // Unreadable image: the placeholder tile stays.
                }
            }
        }.execute();
    }

    @Override
    protected void paintComponent(Graphics gg) {
        Theme t = Theme.current();
        Graphics2D g = (Graphics2D) gg.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        RoundRectangle2D.Float frame = new RoundRectangle2D.Float(0.5f, 0.5f, thumbW - 1, thumbH - 1, 6, 6);
        if (image != null) {
            // Fill the tile (crop to fit) and clip to the rounded frame.
            double scale = Math.max((double) thumbW / image.getWidth(), (double) thumbH / image.getHeight());
            int drawW = (int) Math.ceil(image.getWidth() * scale);
            int drawH = (int) Math.ceil(image.getHeight() * scale);
            Graphics2D clipped = (Graphics2D) g.create();
            clipped.clip(frame);
            clipped.drawImage(image, (thumbW - drawW) / 2, (thumbH - drawH) / 2, drawW, drawH, null);
            clipped.dispose();
            // A thin dark outline around the image that darkens on hover.
            g.setColor(Theme.alpha(Color.BLACK, hover ? 70 : 35));
            g.draw(frame);
        } else {
            g.setColor(hover ? t.hover() : t.sidebar());
            g.fill(frame);
            g.setColor(hover ? t.muted() : t.faint());
            // A dashed outline, 3 px on and 3 px off, with round caps.
            g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    10, new float[] {3, 3}, 0));
            g.draw(frame);
            // A photo glyph in the middle invites the add.
            Icons.image().sized(18).color(() -> hover ? t.muted() : t.faint())
                    .paintIcon(this, g, (thumbW - 18) / 2, (thumbH - 18) / 2);
        }
        g.dispose();
    }
}

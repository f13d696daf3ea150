/*
 * Lets a Swing styled text editor hold pictures as single characters and handle them with the
 * mouse. The editor kit installs a view factory that gives picture characters a view sized as a
 * percentage of the text column, and gives paragraphs a view that collapses line spacing around a
 * picture. The caret turns presses, drags and releases over a picture into a selection, a move
 * reported to the host, or a resize that rewrites the picture's width attribute inside one host
 * edit bracket. Decoded images sit in one static cache that every view reads through load. Views
 * and caret find a picture's screen box through the same helpers, so painting, hit testing and
 * handle grabbing agree.
 */
package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import justwrite.ImageRef;
import justwrite.Images;

/**
 * Everything that lets pictures live in the rich-text editor. A picture is a single styled character:
 * {@link ImageRef#TEXT} carrying an {@link ImageRef} in the {@link ImageRef#ATTRIBUTE} attribute.
 * Drawing it and making it move and resize with the mouse live here.
 */
public final class PictureSupport {
    private PictureSupport() {}

    /**
     * What the picture code needs back from the editor: where its images are stored, the undo bracketing around a multi-step edit, and the hooks for moving a
     * picture and for showing its menu.
     */
    public interface Host {
        /** The on-disk file a reference points at. */
        File resolve(ImageRef ref);
        /** Brackets one continuous edit (a resize drag) into a single undo step. */
        void beginEdit();
        /**
         * The caret pairs this with beginEdit: the bracket opens when a press lands on a handle of
         * an already selected picture and closes on the release that ends that resize.
         */
        void endEdit();
        /** Moves the picture at {@code from} so it lands at {@code to}. */
        void movePicture(int from, int to);
        /** Opens the picture menu for the picture at the given offset, at the given spot. */
        void showPictureMenu(int offset, JTextComponent source, int x, int y);
    }

    // ===== decoded images =====

    private record Cached(BufferedImage image, long modified) {}

    /** Decoded images keyed by file, validated by modification time so a changed file is decoded again. */
    private static final Map<File, Cached> CACHE = new HashMap<>();

    /**
     * Returns null for a null path, a missing or non-regular file, or any exception while reading.
     * A cached image is reused only while the file's lastModified still equals the stored stamp,
     * so a file edited on disk is decoded again on the next call. The method is synchronized
     * because the map is static and shared by every view.
     */
    static synchronized BufferedImage load(File file) {
        if (file == null || !file.isFile()) return null;
        Cached hit = CACHE.get(file);
        if (hit != null && hit.modified == file.lastModified()) return hit.image;
        try {
            BufferedImage image = Images.read(file);
            CACHE.put(file, new Cached(image, file.lastModified()));
            return image;
        } catch (Exception e) {
            // Failures are never stored, so an unreadable file is read again on every call.
            return null;
        }
    }

    // ===== view =====

    /**
     * The editor kit. It swaps in a factory that draws picture characters as pictures, and overrides the input attributes so a picture is never inherited
     * by typed text.
     */
    public static final class Kit extends StyledEditorKit {
        /**
         * Handed to every PictureView the factory builds, so each view can turn its ImageRef into
         * a file.
         */
        private final Host host;

        public Kit(Host host) {
            this.host = host;
        }

        @Override
        public ViewFactory getViewFactory() {
            // The base factory still builds every element that is neither a picture run nor a
            // paragraph.
            ViewFactory base = super.getViewFactory();
            return element -> {
                // The test goes by the attribute, not by the character, so any content run
                // carrying an ImageRef is drawn as a single picture.
                if ("content".equals(element.getName()) && ImageRef.of(element.getAttributes()) != null) {
                    return new PictureView(element, host);
                }
                // Every paragraph gets this view, picture or not; the view itself decides whether
                // to change its spacing.
                if ("paragraph".equals(element.getName())) return new Paragraph(element);
                return base.create(element);
            };
        }

        // In an empty document start from no input attributes; typed text never carries a picture.
        @Override
        protected void createInputAttributes(Element element,
                MutableAttributeSet set) {
            // Removing a set's own attributes from itself empties it, so an empty document starts
            // from nothing before super copies attributes from the element.
            if (element.getDocument().getLength() == 0) set.removeAttributes(set);
            super.createInputAttributes(element, set);
            // This runs after super has copied the element's attributes, so typing right next to a
            // picture produces plain text rather than another picture character.
            set.removeAttribute(ImageRef.ATTRIBUTE);
        }

        @Override
        public Object clone() {
            // A new kit is built instead of copying superclass state, and it carries the same
            // host.
            return new Kit(host);
        }
    }

    /**
     * Collapses the line spacing of a paragraph that holds a picture. A picture enlarges the line it sits on, and the line spacing
     * applied to that oversized line would leave a large gap under the picture.
     */
    static final class Paragraph extends ParagraphView {
        Paragraph(Element element) {
            super(element);
        }

        @Override
        protected void setPropertiesFromAttributes() {
            // The superclass reads spacing and insets from the paragraph's attributes first. The
            // loop overrides them only when a child carries a picture, so paragraphs without one
            // keep their styled values.
            super.setPropertiesFromAttributes();
            Element paragraph = getElement();
            // Scans the paragraph's direct children, its runs; the first picture found ends the
            // scan.
            for (int i = 0; i < paragraph.getElementCount(); i++) {
                if (ImageRef.of(paragraph.getElement(i).getAttributes()) != null) {
                    // with a picture aboard the line spacing has no sensible meaning:
                    // collapse it, and keep an even margin around the image.
                    setLineSpacing(0f);
                    // Top 10 and bottom 12 replace the paragraph's own top and bottom insets,
                    // while left and right stay as super set them.
                    setInsets((short) 10, getLeftInset(), (short) 12, getRightInset());
                    return;
                }
            }
        }

        @Override
        public void insertUpdate(DocumentEvent event, Shape shape,
                ViewFactory factory) {
            // Swing only calls setPropertiesFromAttributes when the paragraph's own attributes
            // change, so an inserted picture would otherwise keep the old spacing.
            setPropertiesFromAttributes();
            // Properties are refreshed before super handles the insert, so the layout that follows
            // the change uses the new values.
            super.insertUpdate(event, shape, factory);
        }

        @Override
        public void removeUpdate(DocumentEvent event, Shape shape,
                ViewFactory factory) {
            // Deleting the picture needs the same fresh look, in the other direction.
            setPropertiesFromAttributes();
            super.removeUpdate(event, shape, factory);
        }

    }

    /**
     * Draws a picture character and answers for its size: its share of the text column and the matching height.
     * When the picture is selected it also paints the frame, the resize handles and the size badge.
     */
    static final class PictureView extends View {
        private final Host host;
        /**
         * Holds the image scaled to scaledW by scaledH device pixels. It belongs to this view and
         * is reused while the drawn size stays the same.
         */
        private BufferedImage scaled;      // cache, rebuilt on resize
        private int scaledW, scaledH;

        PictureView(Element element, Host host) {
            super(element);
            this.host = host;
        }

        private ImageRef ref() {
            // Null when the element no longer carries the attribute; image() then returns null and
            // the placeholder is drawn.
            return ImageRef.of(getElement().getAttributes());
        }

        private BufferedImage image() {
            ImageRef ref = ref();
            return ref == null ? null : load(host.resolve(ref));
        }

        /**
         * Component width minus the left and right insets and two more pixels, never below 60.
         * Until the view sits in a text component with a positive width, 480 is used. Example:
         * width 800 with insets of 20 on each side gives 758.
         */
        private float columnWidth() {
            if (getContainer() instanceof JTextComponent text && text.getWidth() > 0) {
                Insets insets = text.getInsets();
                return Math.max(60, text.getWidth() - insets.left - insets.right - 2);
            }
            return 480;
        }

        /**
         * Width is widthPercent of the column, or all of it with no ref. Height follows the
         * image's aspect ratio: a 758 column at 50% gives 379, and a 1000×500 image then gives
         * 189.5. With no image, the placeholder is 35% of the width but at least 60 high. Each
         * call goes through load, so the cache check runs on every layout query.
         */
        private float[] size() {
            ImageRef ref = ref();
            float width = columnWidth() * (ref == null ? 100 : ref.widthPercent()) / 100f;
            BufferedImage image = image();
            float height = image == null ? Math.max(60, width * 0.35f)
                    : width * image.getHeight() / image.getWidth();
            return new float[]{width, height};
        }

        @Override
        public float getPreferredSpan(int axis) {
            // Both axes come from one size computation, so width and height stay consistent for
            // the same column width.
            return size()[axis == X_AXIS ? 0 : 1];
        }

        @Override
        public float getAlignment(int axis) {
            return axis == Y_AXIS ? 1f : 0.5f;   // a line taller than the picture rests it on the baseline
        }

        /**
         * True only when the component's selection covers exactly this view's element, the picture
         * alone. A wider selection that contains the picture draws no frame or handles.
         */
        private boolean selected() {
            return getContainer() instanceof JTextComponent text
                    && text.getSelectionStart() == getStartOffset()
                    && text.getSelectionEnd() == getEndOffset();
        }

        @Override
        public void paint(Graphics g, Shape allocation) {
            Rectangle box = allocation.getBounds();
            Theme theme = Theme.current();
            // Painting uses a copy of the graphics, so the hints, stroke and font set here do not
            // leak into the rest of the text; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            BufferedImage image = image();
            // A missing or unreadable image still fills the whole box that size() reserved, as a
            // rounded placeholder with a centred message.
            if (image == null) {
                g2.setColor(theme.hover());
                g2.fill(new RoundRectangle2D.Float(box.x, box.y, box.width, box.height, 8, 8));
                g2.setColor(theme.muted());
                g2.setFont(UIFonts.ui(12));
                FontMetrics fm = g2.getFontMetrics();
                String msg = "Picture not found";
                g2.drawString(msg, box.x + (box.width - fm.stringWidth(msg)) / 2,
                        box.y + box.height / 2 + fm.getAscent() / 2);
            } else {
                // Render at the device resolution, not the logical one, so scaled displays
                // get a sharp image. Rebuild the buffer when the size changes.
                double devicePixels = Math.max(1, g2.getTransform().getScaleX());
                // Example: a 379×190 box at scale 1.5 needs ceil(568.5)=569 by 285 device pixels.
                // Scales below 1 are treated as 1. The buffer is rebuilt only when these numbers
                // change.
                int tw = (int) Math.ceil(box.width * devicePixels);
                int th = (int) Math.ceil(box.height * devicePixels);
                if (scaled == null || scaledW != tw || scaledH != th) {
                    scaled = Images.scaleToFit(image, tw, th);
                    scaledW = tw;
                    scaledH = th;
                }
                // Drawn back into the logical box, where the graphics transform maps it onto
                // device pixels. A buffer built at device size therefore appears without further
                // enlargement.
                g2.drawImage(scaled, box.x, box.y, box.width, box.height, null);
            }
            // The 2-pixel frame sits one pixel outside the box on every side, so it does not cover
            // the image edge.
            if (selected()) {
                g2.setColor(theme.accent());
                g2.setStroke(new BasicStroke(2f));
                g2.draw(new Rectangle2D.Float(box.x - 1, box.y - 1, box.width + 2, box.height + 2));
                // These are the same rectangles the caret tests, so what is drawn matches what can
                // be grabbed; the caret's hit test adds a 4-pixel margin.
                for (Rectangle handle : handles(box)) {
                    g2.setColor(Color.WHITE);
                    g2.fillRect(handle.x, handle.y, handle.width, handle.height);
                    g2.setColor(theme.accent());
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.drawRect(handle.x, handle.y, handle.width, handle.height);
                }
                // size badge
                String badge = ref() == null ? "" : ref().widthPercent() + "%";
                g2.setFont(UIFonts.ui(Font.BOLD, 11));
                FontMetrics bm = g2.getFontMetrics();
                // The text starts at box.x + 11, which is the pill's x + 6 plus 5 pixels of
                // padding; that padding matches the 10 added to the width. Vertically, the font
                // height is centred in the 18-pixel pill.
                int badgeWidth = bm.stringWidth(badge) + 10;
                g2.setColor(Theme.alpha(Color.BLACK, 150));
                g2.fill(new RoundRectangle2D.Float(box.x + 6, box.y + 6, badgeWidth, 18, 9, 9));
                g2.setColor(Color.WHITE);
                g2.drawString(badge, box.x + 11,
                        box.y + 6 + (18 - bm.getHeight()) / 2 + bm.getAscent());
            }
            g2.dispose();
        }

        @Override
        public Shape modelToView(int pos, Shape allocation, Position.Bias bias) {
            Rectangle box = allocation.getBounds();
            // Any position at or before the picture's start maps to a zero-width rectangle at its
            // left edge, and any later one to its right edge. Both are full height, so the caret
            // spans the picture.
            return pos <= getStartOffset() ? new Rectangle(box.x, box.y, 0, box.height)
                    : new Rectangle(box.x + box.width, box.y, 0, box.height);
        }

        @Override
        public int viewToModel(float x, float y, Shape allocation, Position.Bias[] bias) {
            Rectangle box = allocation.getBounds();
            // The left half returns the start offset and the right half the end offset, each with
            // the matching bias. With x=100 and width 200, x=199 gives the start and x=200 the
            // end.
            if (x < box.x + box.width / 2f) {
                bias[0] = Position.Bias.Forward;
                return getStartOffset();
            }
            bias[0] = Position.Bias.Backward;
            return getEndOffset();
        }
    }

    /**
     * Side of a handle square. HANDLE / 2 is 4 in integer division, so each handle reaches 4
     * pixels before its corner and 5 past it.
     */
    private static final int HANDLE = 9;

    /** The four resize handles, centered on the picture's corners. */
    static Rectangle[] handles(Rectangle box) {
        // The order is fixed: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. The caret's
        // resize side and cursor choice depend on these indices.
        return new Rectangle[]{
                new Rectangle(box.x - HANDLE / 2, box.y - HANDLE / 2, HANDLE, HANDLE),
                new Rectangle(box.x + box.width - HANDLE / 2, box.y - HANDLE / 2, HANDLE, HANDLE),
                new Rectangle(box.x - HANDLE / 2, box.y + box.height - HANDLE / 2, HANDLE, HANDLE),
                new Rectangle(box.x + box.width - HANDLE / 2, box.y + box.height - HANDLE / 2,
                        HANDLE, HANDLE)};
    }

    // ===== selection / drag / resize =====

    /** A picture under the pointer: where it sits and where it is on screen. */
    public record Hit(int offset, Rectangle box) {}

    /** True when the character at {@code offset} is an inline picture. */
    public static boolean isPicture(JTextComponent text, int offset) {
        // Offsets outside 0 to getLength()-1 return false before any text is read, so callers may
        // pass offset - 1 or an offset past the end.
        if (offset < 0 || offset >= text.getDocument().getLength()) return false;
        try {
            // Two checks must both pass: the character must equal ImageRef.TEXT, and its character
            // element must carry an ImageRef.
            if (!ImageRef.TEXT.equals(text.getDocument().getText(offset, 1))) return false;
        } catch (BadLocationException e) {
            return false;
        }
        // The cast requires a StyledDocument; any other document type throws ClassCastException
        // here.
        return ImageRef.of(((StyledDocument) text.getDocument()).getCharacterElement(offset)
                .getAttributes()) != null;
    }

    /**
     * The picture's screen rectangle, or null. It runs from the picture's offset to the next one; when the next
     * offset sits on a following line, the width is taken from the picture's view instead.
     */
    public static Rectangle box(JTextComponent text, int offset) {
        try {
            // Zero-width caret rectangles just before the picture and just after it.
            Rectangle2D r = text.modelToView2D(offset);
            Rectangle2D end = text.modelToView2D(offset + 1);
            if (r == null || end == null) return null;
            // If the position after the picture lies more than a pixel lower, it wrapped to the
            // next line and its x says nothing about the right edge. Example: r at (40,100) and
            // end at (10,300) takes the width from the view, while the height always comes from r.
            double right = end.getY() > r.getY() + 1 ? r.getX() + pictureWidth(text, offset)
                    : end.getX();   // crossed the line end: the width must be measured
            return new Rectangle((int) r.getX(), (int) r.getY(),
                    (int) Math.max(1, right - r.getX()), (int) r.getHeight());
        } catch (BadLocationException e) {
            return null;
        }
    }

    /** The preferred width of the picture's view, found by walking down the view tree; 100 if none is found. */
    private static double pictureWidth(JTextComponent text, int offset) {
        // At each level this picks the child containing the offset with forward bias, until it
        // reaches a PictureView. If a level has no child for the offset, 100 is returned.
        View v = text.getUI().getRootView(text);
        while (v != null && !(v instanceof PictureView)) {
            int index = v.getViewIndex(offset, Position.Bias.Forward);
            if (index < 0) return 100;
            v = v.getView(index);
        }
        return v == null ? 100 : v.getPreferredSpan(View.X_AXIS);
    }

    /**
     * The picture under the pointer, or null. Two probes instead of one: the offset the pointer maps to
     * may lie just after the picture, so the previous character is tried too. Truth is
     * the probe whose box contains the point.
     */
    public static Hit hit(JTextComponent text, Point point) {
        // A point on a picture's right half maps to the offset after it, as
        // PictureView.viewToModel returns the end offset; that is why offset - 1 is probed.
        int offset = text.viewToModel2D(point);
        // The exact offset is tried first. A negative probe is rejected by isPicture's range
        // check, so offset 0 needs no special case.
        for (int probe : new int[]{offset, offset - 1}) {
            if (!isPicture(text, probe)) continue;
            Rectangle box = box(text, probe);
            if (box != null && box.contains(point)) return new Hit(probe, box);
        }
        return null;
    }

    /**
     * The caret: plain in ordinary text; over a picture it offers selection, dragging to move and corner handles to resize. Pressing selects the
     * picture; a drag moves it (a bar marks the insertion point); dragging a corner of a selected picture resizes it;
     * a double click opens the picture menu.
     */
    public static final class Caret extends DefaultCaret {
        private final Host host;

        /**
         * NONE means no picture gesture. PENDING_MOVE is a press on a picture that has not yet
         * moved past the drag threshold. MOVING and RESIZING are the active drags.
         */
        private enum Mode { NONE, PENDING_MOVE, MOVING, RESIZING }
        private Mode mode = Mode.NONE;
        private int picture = -1;           // offset of the handled picture
        private Rectangle startBox;         // its rectangle at the start of the gesture
        private Point pressAt;
        private int dropAt = -1;            // move target
        private boolean resizeFromLeft;     // which side the width is measured from — by the grabbed corner

        public Caret(Host host) {
            this.host = host;
            // Blink interval in milliseconds.
            setBlinkRate(560);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            JTextComponent text = getComponent();
            // Other buttons and read-only components get the default caret behaviour untouched.
            if (!SwingUtilities.isLeftMouseButton(e) || !text.isEditable()) {
                super.mousePressed(e);
                return;
            }
            // A corner can stick out a few pixels beyond the picture's own box, so
            // handle hits are tested against a margin.
            Hit hit = PictureSupport.hit(text, e.getPoint());
            // The handle test is needed only when the point is outside every picture box, where a
            // handle's protruding part lies.
            if (hit == null) hit = handleHit(text, e.getPoint());
            if (hit == null) {
                super.mousePressed(e);
                return;
            }
            text.requestFocusInWindow();
            // A picture IS the selection: select it if it is not already.
            boolean wasAlreadySelected = text.getSelectionStart() == hit.offset
                    && text.getSelectionEnd() == hit.offset + 1;
            // The mark stays at the picture and the dot lands after it. This selects exactly one
            // character, the shape that selected(), handleHit and paint look for.
            setDot(hit.offset);
            moveDot(hit.offset + 1);
            picture = hit.offset;
            startBox = hit.box;
            pressAt = e.getPoint();
            // On the second click the menu opens and mode stays NONE, so a following drag goes to
            // the default caret instead of moving the picture.
            if (e.getClickCount() == 2) {
                mode = Mode.NONE;
                host.showPictureMenu(hit.offset, text, e.getX(), e.getY());
                return;
            }
            // Handles only exist once the picture is selected, so they are judged on the
            // selection state before this press.
            Rectangle[] handle = handles(hit.box);
            // Every press on a picture starts as a possible move. It becomes a resize only if the
            // picture was already selected before this press and a handle was hit.
            mode = Mode.PENDING_MOVE;
            if (wasAlreadySelected) {
                for (int i = 0; i < handle.length; i++) {
                    Rectangle r = new Rectangle(handle[i]);
                    // Each 9-pixel handle becomes a 17×17 target.
                    r.grow(4, 4);   // grabbing the image's corner should count
                    if (r.contains(e.getPoint())) {
                        mode = Mode.RESIZING;
                        // The width is measured from the side opposite the grabbed corner
                        // (handles: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right).
                        resizeFromLeft = (i == 0 || i == 2);
                        // Every attribute write during the drag then falls inside one edit, which
                        // mouseReleased closes. The first handle hit is the one grabbed.
                        host.beginEdit();
                        break;
                    }
                }
            }
            text.repaint();
        }

        /**
         * The selected picture when the point is on one of its handles, else null. It goes by the current
         * selection rather than the position under the point: the handles stick out of the picture's box,
         * and they can only be reached while the picture is selected.
         */
        private Hit handleHit(JTextComponent text, Point point) {
            // The selection must be exactly one character, and that character must be a picture;
            // otherwise there are no handles to hit.
            int start = text.getSelectionStart();
            if (text.getSelectionEnd() != start + 1 || !isPicture(text, start)) return null;
            Rectangle r = box(text, start);
            if (r == null) return null;
            for (Rectangle h : handles(r)) {
                Rectangle grown = new Rectangle(h);
                grown.grow(4, 4);
                if (grown.contains(point)) return new Hit(start, r);
            }
            return null;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            JTextComponent text = getComponent();
            switch (mode) {
                case PENDING_MOVE -> {
                    // Movement of 6 pixels or less keeps it a click. A press at (100,100) dragged
                    // to (104,104), about 5.66 away, stays pending, and its release keeps the
                    // selection.
                    if (pressAt.distance(e.getPoint()) > 6) {
                        mode = Mode.MOVING;
                        text.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    }
                }
                case MOVING -> {
                    // Any offset under the pointer is recorded, even the picture's own;
                    // mouseReleased filters out the ones that would not move it.
                    dropAt = text.viewToModel2D(e.getPoint());
                    text.repaint(); // for the drop bar
                }
                case RESIZING -> {
                    Insets in = text.getInsets();
                    // Same formula as PictureView.columnWidth, so the percent written here maps
                    // back to the pixel width the view lays out.
                    float width = Math.max(60, text.getWidth() - in.left - in.right - 2);
                    // The slot the picture keeps: from its fixed edge to the cursor.
                    float slotWidth = resizeFromLeft ? (startBox.x + startBox.width - e.getX())
                            : (e.getX() - startBox.x);
                    // The slot's share of the column is rounded to the nearest 5 and clamped to
                    // 10–100. Example: column 758, startBox.x 40, right corner dragged to x=420
                    // gives a slot of 380; 50.13 divided by 5 rounds to 10, which is 50%. Dragging
                    // a corner past the fixed edge makes the slot negative, which is clamped to
                    // 10.
                    int percent = Math.max(10, Math.min(100,
                            Math.round(slotWidth / width * 100f / 5) * 5));
                    StyledDocument doc = (StyledDocument) text.getDocument();
                    ImageRef ref = ImageRef.of(doc.getCharacterElement(picture).getAttributes());
                    // Writing only on a change means moves within one 5% step make no document
                    // edits. Each write relays out the view, which reads the new percent in
                    // size().
                    if (ref != null && ref.widthPercent() != percent) {
                        // Only the picture attribute changes; the other attributes are kept.
                        SimpleAttributeSet set = new SimpleAttributeSet();
                        set.addAttribute(ImageRef.ATTRIBUTE, ref.withWidth(percent));
                        // replace=false merges the set into the run, leaving its other attributes
                        // as they were.
                        doc.setCharacterAttributes(picture, 1, set, false);
                    }
                }
                case NONE -> super.mouseDragged(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            JTextComponent text = getComponent();
            Mode was = mode;
            // Mode is cleared before any branch, so the next press starts fresh whatever this
            // release does.
            mode = Mode.NONE;
            if (was == Mode.RESIZING) {
                host.endEdit();
                text.repaint();
                return;
            }
            if (was == Mode.MOVING) {
                text.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                int drop = dropAt;
                dropAt = -1;
                // Dropping at the picture's own offset or just after it would leave it where it
                // is, so no move is requested. Both offsets refer to the document as it stands
                // before the move.
                if (drop >= 0 && drop != picture && drop != picture + 1) host.movePicture(picture, drop);
                text.repaint();
                return;
            }
            if (was == Mode.PENDING_MOVE) return; // a pure click: the selection is already set
            // Only NONE gestures reach here: ordinary text clicks and the press that opened the
            // picture menu.
            super.mouseReleased(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            JTextComponent text = getComponent();
            // The cursor is left alone during a gesture, so the move cursor set on drag stays
            // until release.
            if (mode != Mode.NONE) return;
            // Corners first: they stick out of the picture's box, so beside a handle
            // the text cursor would otherwise win against the resize cursor.
            Hit handled = handleHit(text, e.getPoint());
            if (handled != null) {
                Rectangle[] handle = handles(handled.box);
                for (int i = 0; i < handle.length; i++) {
                    Rectangle r = new Rectangle(handle[i]);
                    r.grow(4, 4);
                    if (r.contains(e.getPoint())) {
                        // Evaluates to false for 0 and 3 and true for 1 and 2. Top-left and
                        // bottom-right get the NW resize cursor; top-right and bottom-left get the
                        // NE one.
                        boolean nesw = (i == 0 || i == 2) ^ (i < 2);
                        text.setCursor(Cursor.getPredefinedCursor(nesw
                                ? Cursor.NE_RESIZE_CURSOR : Cursor.NW_RESIZE_CURSOR));
                        return;
                    }
                }
            }
            Hit picture = PictureSupport.hit(text, e.getPoint());
            // Reset on every move, so leaving a picture restores the text cursor.
            text.setCursor(Cursor.getPredefinedCursor(
                    picture != null ? Cursor.HAND_CURSOR : Cursor.TEXT_CURSOR));
        }

        @Override
        public void paint(Graphics g) {
            JTextComponent text = getComponent();
            // A selected picture needs no caret.
            boolean pictureSelected = Math.abs(getDot() - getMark()) == 1
                    && isPicture(text, Math.min(getDot(), getMark()));
            // Dot and mark exactly one apart, with a picture at the lower one, is the
            // single-picture selection the press creates.
            if (!pictureSelected) super.paint(g);
            // The drop bar is 3 pixels wide, centred on the position at dropAt and full line
            // height. It is drawn here, which is why mouseDragged repaints on every move.
            if (mode == Mode.MOVING && dropAt >= 0) {
                try {
                    Rectangle2D r = getComponent().modelToView2D(dropAt);
                    if (r != null) {
                        g.setColor(Theme.current().accent());
                        // Drawn even while the caret is hidden, because a moving picture is always
                        // selected and so suppresses the normal caret paint.
                        g.fillRect((int) r.getX() - 1, (int) r.getY(), 3, (int) r.getHeight());
                    }
                } catch (BadLocationException ignore) {}
            }
        }
    }
}

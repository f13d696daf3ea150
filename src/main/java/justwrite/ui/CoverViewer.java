/*
 * A non-modal dialog that pages through the book's image files one at a time. From it the user can
 * make the shown image the cover, move it to the trash, or add a new image. The state is the image
 * list fetched from the book, the current index, and a cache of decoded pixels keyed by file.
 * Every navigation or edit ends in update(), which refreshes the buttons and caption and starts a
 * background decode for an uncached file. paintImage reads only the cache and loadError, so it
 * never waits on a decode. After each change to the book, onChange runs so the owner can refresh
 * itself.
 */
package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import justwrite.Book;
import justwrite.Files2;
import justwrite.Images;
import justwrite.Prefs;

/**
 * Viewer for the book's images. Everything here goes through {@link Book};
 * scaling is done by {@link Images}. Images decode off the EDT and are cached
 * for the life of the dialog.
 */
public final class CoverViewer extends JDialog {

    private final Book book;
    private final Runnable onChange;
    private final Toast toast;
    /**
     * Refetched from the book by reload and remove. index can lag behind the list, so current()
     * clamps it.
     */
    private List<File> images;
    private int index;
    /** image file → scaled pixels; a file absent here simply hasn't decoded yet. */
    private final Map<File, BufferedImage> cache = new HashMap<>();

    private final JComponent canvas;
    private final JLabel caption = new JLabel();
    private final JButton prev = toolbar(Icons.chevronLeft(), "Previous (←)");
    private final JButton next = toolbar(Icons.chevronRight(), "Next (→)");
    private final JButton coverButton = new JButton("Use as cover");
    private final JButton removeButton = new JButton("Remove");
    private final JButton addButton = new JButton("Add image…");
    /** A decode failure names itself on screen rather than vanishing. */
    private String loadError;

    public CoverViewer(JFrame owner, Book book, Runnable onChange) {
        // false makes the dialog non-modal, so the main window stays usable while it is open.
        super(owner, "Covers & images — " + book.title(), false);
        this.book = book;
        this.onChange = onChange;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        canvas = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                paintImage((Graphics2D) g);
            }
        };
        canvas.setPreferredSize(new Dimension(760, 560));
        // Made focusable so it can take focus when the window opens. The key bindings themselves
        // live on the root pane and work wherever focus sits in the dialog.
        canvas.setFocusable(true);

        addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent e) {
                canvas.requestFocusInWindow();
            }
        });

        JPanel controls = new JPanel(new BorderLayout());
        controls.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.current().border()),
                BorderFactory.createEmptyBorder(10, 12, 10, 12)));
        JPanel nav = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        nav.setOpaque(false);
        nav.add(prev);
        nav.add(next);
        caption.setForeground(Theme.current().muted());
        caption.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        nav.add(caption);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        actions.add(removeButton);
        actions.add(coverButton);
        actions.add(addButton);
        addButton.putClientProperty(FlatButtonUI.STYLE, "primary");

        controls.add(nav, BorderLayout.WEST);
        controls.add(actions, BorderLayout.EAST);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(canvas, BorderLayout.CENTER);
        getContentPane().add(controls, BorderLayout.SOUTH);

        prev.addActionListener(e -> go(-1));
        next.addActionListener(e -> go(1));
        coverButton.addActionListener(e -> useAsCover());
        removeButton.addActionListener(e -> remove());
        addButton.addActionListener(e -> addImage());

        // These are bound at WHEN_IN_FOCUSED_WINDOW, so the arrows, Delete and Escape work without
        // focus on any particular control.
        bind(KeyEvent.VK_LEFT, () -> go(-1));
        bind(KeyEvent.VK_RIGHT, () -> go(1));
        bind(KeyEvent.VK_DELETE, this::remove);
        bind(KeyEvent.VK_ESCAPE, this::dispose);

        toast = new Toast(getRootPane());
        // Must come after the buttons, caption and toast exist, because update() configures all of
        // them.
        reload(book.coverImage());

        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // pack sizes the dialog around the 760×560 canvas and the controls, then shrinks it to
        // leave 80 px of screen on each axis if needed.
        setSize(Math.min(getWidth(), screen.width - 80), Math.min(getHeight(), screen.height - 80));
        setMinimumSize(new Dimension(520, 400));
        setLocationRelativeTo(owner);
    }

    private static JButton toolbar(Icons.VectorIcon icon, String tip) {
        JButton b = new JButton(icon);
        b.putClientProperty(FlatButtonUI.STYLE, "toolbar");
        b.setToolTipText(tip);
        // Not focusable, so clicking a toolbar button does not pull focus away from the canvas.
        b.setFocusable(false);
        return b;
    }

    private void bind(int key, Runnable action) {
        // One action name per key code, so binding the same key again replaces the earlier action.
        String name = "jw-" + key;
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(key, 0), name);
        getRootPane().getActionMap().put(name, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    /** Rebuilds the strip, opening at whichever image is given (the cover). */
    private void reload(File focus) {
        images = book.images();
        // indexOf gives -1 when the focus file is not in the list. The max turns that into the
        // first image.
        index = focus == null ? 0 : Math.max(0, images.indexOf(focus));
        update();
    }

    private void go(int by) {
        if (images.isEmpty()) return;
        // Clamps at both ends rather than wrapping around.
        index = Math.max(0, Math.min(images.size() - 1, index + by));
        update();
    }

    private File current() {
        if (images.isEmpty()) return null;
        // The min guards against an index that is past the end after the list has shrunk.
        return images.get(Math.min(index, images.size() - 1));
    }

    private void update() {
        File file = current();
        boolean any = file != null;
        prev.setEnabled(any && index > 0);
        next.setEnabled(any && index < images.size() - 1);
        removeButton.setEnabled(any);
        // The cover is found by File.equals against the book's current cover.
        boolean isCover = any && file.equals(book.coverImage());
        coverButton.setEnabled(any && !isCover);
        coverButton.setText(isCover ? "Current cover" : "Use as cover");
        caption.setText(any ? (index + 1) + " of " + images.size() + "   ·   " + file.getName() : "");
        // The error is cleared on every update. A failed file never gets a cache entry, so
        // returning to it retries the decode.
        loadError = null;
        if (any && !cache.containsKey(file)) {
            new SwingWorker<BufferedImage, Void>() {
                @Override protected BufferedImage doInBackground() throws Exception {
                    // Caps decoded images at 2400 px per side.
                    return Images.scaleToFit(Images.read(file), 2400, 2400);
                }

                @Override protected void done() {
                    try {
                        cache.put(file, get());
                    } catch (Exception e) {
                        // The error is shown only if the failed file is still the current one, so
                        // a late failure does not label another image.
                        if (file.equals(current())) loadError = "This image can't be displayed.";
                    }
                    // Repaints whether the decode succeeded or failed, so "Loading…" is always
                    // replaced.
                    canvas.repaint();
                }
            }.execute();
        }
        canvas.repaint();
    }

    /**
     * Paints the current image centred on a dark backdrop with a drop shadow,
     * or a message when there is nothing to show.
     */
    private void paintImage(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        int w = canvas.getWidth(), h = canvas.getHeight();
        g.setColor(new Color(0x1A1A1C));
        g.fillRect(0, 0, w, h);

        File file = current();
        String message = null;
        if (file == null) {
            message = "No images yet. Add a cover, a map or some character art.";
        } else if (loadError != null) {
            message = loadError;
        } else {
            BufferedImage img = cache.get(file);
            if (img == null) {
                message = "Loading…";
            } else {
                // Fit with a margin, upscaling at most 2x.
                double scale = Math.min(Math.min((w - 48.0) / img.getWidth(), (h - 48.0) / img.getHeight()), 2.0);
                int drawW = (int) (img.getWidth() * scale), drawH = (int) (img.getHeight() * scale);
                int x = (w - drawW) / 2, y = (h - drawH) / 2;
                g.setColor(new Color(0, 0, 0, 90));
                // The shadow is offset 2 px right and 4 px down behind the image.
                g.fillRect(x + 2, y + 4, drawW, drawH);
                g.drawImage(img, x, y, drawW, drawH, null);
            }
        }
        if (message != null) {
            g.setFont(UIFonts.ui(Font.PLAIN, 14f));
            g.setColor(new Color(0xB8B3AB));
            // The message is centred horizontally, with its baseline on the vertical midpoint.
            g.drawString(message, (w - g.getFontMetrics().stringWidth(message)) / 2, h / 2);
        }
    }

    private void useAsCover() {
        File file = current();
        if (file == null) return;
        try {
            // The owner is notified first, and then update() refreshes the button, which turns
            // into "Current cover".
            book.setCoverImage(file);
            onChange.run();
            update();
            toast.show("“" + file.getName() + "” is now the cover");
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't set the cover", Dialogs.friendly(e));
        }
    }

    private void remove() {
        File file = current();
        if (file == null) return;
        if (!Dialogs.confirm(this, "Remove image",
                "Move “" + file.getName() + "” to the " + Files2.trashName() + "?",
                "Remove", true)) {
            return;
        }
        try {
            // The returned name of where the file landed is shown in the toast.
            String landed = book.deleteImage(file);
            cache.remove(file);
            images = book.images();
            // Keeps the same position, clamped to the new last index. Removing the third of three
            // images at index 2 leaves index 1.
            index = Math.min(index, Math.max(0, images.size() - 1));
            onChange.run();
            update();
            toast.show("Moved to " + landed);
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't remove the image", Dialogs.friendly(e));
        }
    }

    private void addImage() {
        Prefs prefs = Prefs.get();
        String start = prefs.get(Prefs.IMAGE_DIR, System.getProperty("user.home"));
        File chosen = Dialogs.openFile(this, "Add an image to “" + book.title() + "”",
                new File(start), Book.IMAGE_EXTENSIONS);
        if (chosen == null) return;
        // Remembers the folder so the next add opens there.
        prefs.put(Prefs.IMAGE_DIR, chosen.getParent());

        try {
            // Reading first makes a file that is not an image fail with IOException before
            // anything is copied into the book.
            Images.read(chosen); // catch "not a real image" before copying it
            File added = book.addImage(chosen);
            // The first image added becomes the cover. This is checked before reload refreshes the
            // list.
            if (images.isEmpty()) book.setCoverImage(added);
            onChange.run();
            reload(added);
            // After reload, a list of size 1 means this add was the first image, which the
            // previous step made the cover.
            toast.show(images.size() == 1 ? "Added — this is now the book's cover" : "Image added");
        } catch (IOException e) {
            Dialogs.error(this, "Couldn't add the image", Dialogs.friendly(e));
        }
    }
}

package justwrite.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * A small frameless splash with an animated status line. Once shown it
 * replaces the native boot splash, if there is one.
 */
public final class SplashWindow extends JWindow {

    private static final int WIDTH = 520;
    private static final int HEIGHT = 330;

    private String status = "Starting…";
    private float phase;
    private final Timer animation;

    public SplashWindow() {
        setIconImages(Logo.windowIcons());

        // Prefer the pre-rendered splash image (high resolution); fall back to
        // drawing the artwork procedurally if it is missing.
        BufferedImage prerendered = null;
        // A missing resource gives null rather than an exception, so the procedural art is the
        // fallback for both cases.
        try (InputStream in = SplashWindow.class.getResourceAsStream("/splash@2x.png")) {
            if (in != null) prerendered = ImageIO.read(in);
        } catch (IOException ignored) { }
        // Copied into a final local so the anonymous panel can capture it.
        final BufferedImage prerenderedImage = prerendered;

        JComponent artPanel = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                if (prerenderedImage != null) {
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2.drawImage(prerenderedImage, 0, 0, getWidth(), getHeight(), null);
                } else {
                    Logo.paintSplashArt(g2, getWidth(), getHeight());
                }
                // Status text on top.
                Logo.paintSplashStatus(g2, getWidth(), getHeight(), status, phase);
                g2.dispose();
            }
        };
        artPanel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        setContentPane(artPanel);
        pack();
        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        // Rounded-corner mask where the platform supports per-pixel shapes.
        if (GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT))
            setShape(new RoundRectangle2D.Double(0, 0, WIDTH, HEIGHT, 22, 22));

        // ~60 fps animation; repaints the whole panel each frame.
        animation = new Timer(16, e -> {
            // Phase wraps in [0, 1); at 0.012 per 16 ms frame one cycle takes about 83 frames,
            // roughly 1.3 s.
            phase = (phase + 0.012f) % 1f;
            artPanel.repaint();
        });
    }

    /** Shows the splash and closes the native boot splash, starting the
     *  animation. */
    public void showSplash() {
        setVisible(true);
        // The native splash is closed only after this window is visible, so the screen is never
        // left empty in between.
        animation.start();
        try {
            SplashScreen s = SplashScreen.getSplashScreen();
            if (s != null) s.close();
        } catch (IllegalStateException | UnsupportedOperationException ignored) { }
    }

    public void setStatus(String text) {
        this.status = text;
        repaint();
    }

    public void close() {
        // Without window translucency setOpacity is unavailable, so the splash closes at once.
        if (!GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            animation.stop();
            dispose();
            return;
        }
        // Fade out over about 260 ms.
        long start = System.currentTimeMillis();
        Timer fade = new Timer(16, null);
        fade.addActionListener(e -> {
            float t = (System.currentTimeMillis() - start) / 260f;
            if (t >= 1f) {
                fade.stop();
                animation.stop();
                dispose();
            } else {
                // Opacity falls as 1 − t², slow at first and faster near the end; at t = 0.5 it is
                // 0.75.
                setOpacity(Math.max(0f, 1f - t * t));
            }
        });
        fade.start();
    }
}

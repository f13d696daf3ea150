package justwrite.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import justwrite.BundledFonts;
import justwrite.Images;

/**
 * Draws the JustWrite mark and wordmark used for the splash screen and the window icons.
 *
 * <p>The wordmark uses <b>Roboto Bold</b> when it is registered (see {@code BundledFonts}),
 * otherwise a bold SansSerif.
 *
 * <p>Run {@code main} to render the splash and logo images to PNG files.
 */
public final class Logo {
    public static final Color RED = new Color(0xD83231);
    public static final Color CHARCOAL = new Color(0x34363B);
    public static final Color OFF_WHITE = new Color(0xEFECEB);
    public static final Color BACKGROUND = new Color(0xF8F7F7);

    private static BufferedImage artwork;
    private static boolean artworkLoaded;
    private static final Map<Integer, BufferedImage> scaled = new HashMap<>();

    private Logo() {}

    /** The high-resolution mark artwork, or null if branding/logo.png is missing. */
    private static synchronized BufferedImage artwork() {
        if (!artworkLoaded) {
            // Set before loading so a missing or unreadable resource is tried once only; later
            // calls return the null result without retrying.
            artworkLoaded = true;
            try (InputStream in = Logo.class.getResourceAsStream("/branding/logo.png")) {
                if (in != null) artwork = ImageIO.read(in);
            } catch (IOException ignored) {}
        }
        return artwork;
    }

    /** Returns the square mark scaled to {@code size} px, cached. */
    public static synchronized BufferedImage markImage(int size) {
        // Runs under the class lock, so artwork() and the fallback drawing happen at most once per
        // size even when called from several threads.
        return scaled.computeIfAbsent(size, s -> {
            BufferedImage art = artwork();
            if (art != null) return Images.scaleToFit(art, s, s);
            BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            drawFallback(g, s);
            g.dispose();
            return img;
        });
    }

    /**
     * Paints the mark into the rectangle {@code (x, y)} with {@code size} logical pixels. The
     * image is selected for the actual output scale so it stays crisp on HiDPI displays.
     */
    public static void paintMark(Graphics2D g, double x, double y, double size) {
        Graphics2D gg = (Graphics2D) g.create();
        gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        gg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Only the X scale is read, and it is floored at 1 so a downscaled context never requests
        // an image smaller than its logical size.
        double scale = Math.max(1.0, gg.getTransform().getScaleX());
        // The cache key is the device-pixel size, so a 32 px mark at 2x scale reuses the 64 px
        // entry; each distinct size stays cached for the life of the process.
        BufferedImage img = markImage((int) Math.ceil(size * scale));
        gg.drawImage(img, (int) Math.round(x), (int) Math.round(y), (int) Math.round(size), (int) Math.round(size), null);
        gg.dispose();
    }

    // Minimal vector fallback, only drawn if branding/logo.png cannot be loaded.
    private static void drawFallback(Graphics2D g, int s) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        float pad = s * 0.06f;
        float side = s - 2 * pad;
        g.setColor(CHARCOAL);
        g.fill(new RoundRectangle2D.Float(pad, pad, side, side, side * 0.3f, side * 0.3f));
        // Floored at 6 pt so very small icon sizes still get a readable font.
        g.setFont(new Font("SansSerif", Font.BOLD, Math.max(6, Math.round(side * 0.52f))));
        FontMetrics fm = g.getFontMetrics();
        // Centers the two letters as one string, then draws them separately so each can take its
        // own color.
        float tx = (s - fm.stringWidth("JW")) / 2f;
        float ty = (s - fm.getHeight()) / 2f + fm.getAscent();
        g.setColor(RED);
        g.drawString("J", tx, ty);
        g.setColor(OFF_WHITE);
        g.drawString("W", tx + fm.stringWidth("J"), ty);
    }

    // Fallback icon sizes, smallest first.
    private static final int[] ICON_SIZES = {16, 20, 24, 32, 40, 48, 64, 128, 256};

    /**
     * Returns the full set of window/taskbar icon sizes for {@code setIconImages(...)}. Prefers
     * the bundled multi-size ICO and falls back to scaling the mark if the ICO resource is
     * missing or yields no images.
     */
    public static List<Image> windowIcons() {
        List<Image> result = new ArrayList<>();
        try (InputStream in = Logo.class.getResourceAsStream("/branding/JustWrite.ico")) {
            if (in != null) result.addAll(Images.readIco(in.readAllBytes()));
        } catch (IOException ignored) {
            // fall through to the generated fallback below
        }
        if (result.isEmpty()) {
            // Only used when the ICO yields nothing; sizes are listed smallest first.
            for (int s : ICON_SIZES) result.add(markImage(s));
        }
        return result;
    }

    /**
     * The wordmark font: Roboto Bold. Derives from a base built with an explicit style (not a
     * name string) so the bold weight is guaranteed regardless of how the family is named; only
     * the family falls back to SansSerif if Roboto has not been registered.
     */
    private static Font wordmarkFont(float size) {
        String family = UIFonts.isInstalled("Roboto") ? "Roboto" : Font.SANS_SERIF;
        // Bold is set as a style here, not by the family name, so the wordmark stays bold
        // whichever family is chosen.
        Font base = new Font(family, Font.BOLD, 12);
        return base.deriveFont(size);
    }

    /** Draws "Just" in red and "Write" in {@code writeColor}, baseline at ({@code x}, {@code y}). */
    public static float paintWordmark(Graphics2D g, float x, float y, float size, Color writeColor) {
        Graphics2D gg = (Graphics2D) g.create();
        gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        gg.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        gg.setFont(wordmarkFont(size));
        FontMetrics fm = gg.getFontMetrics();
        // Measured with fractional metrics on so "Write" starts exactly where "Just" ends; integer
        // stringWidth would round the gap.
        float justW = (float) fm.getStringBounds("Just", gg).getWidth();
        gg.setColor(RED);
        gg.drawString("Just", x, y);
        gg.setColor(writeColor);
        gg.drawString("Write", x + justW, y);
        float total = justW + (float) fm.getStringBounds("Write", gg).getWidth();
        gg.dispose();
        return total;
    }

    /**
     * Uses the same font as paintWordmark so callers can center the word before painting it.
     */
    public static float wordmarkWidth(Graphics2D g, float size) {
        FontMetrics fm = g.getFontMetrics(wordmarkFont(size));
        return (float) fm.getStringBounds("JustWrite", g).getWidth();
    }

    /** The full splash artwork painted into a {@code w}×{@code h} logical area. */
    public static void paintSplashArt(Graphics2D g, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(BACKGROUND);
        g.fill(new RoundRectangle2D.Float(0, 0, w, h, h * 0.067f, h * 0.067f));
        g.setColor(new Color(0xE3E0DE));
        g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, h * 0.067f, h * 0.067f));

        double markSize = h * 0.36;
        double markY = h * 0.09;
        paintMark(g, (w - markSize) / 2, markY, markSize);

        float wordSize = h * 0.115f;
        float wordW = wordmarkWidth(g, wordSize);
        // The baseline sits 0.15 h below the mark; at h = 330 that is about 49.5 px.
        float baseline = (float) (markY + markSize + h * 0.15);
        paintWordmark(g, (w - wordW) / 2f, baseline, wordSize, CHARCOAL);

        g.setFont(UIFonts.serif(Font.ITALIC, h * 0.047f));
        g.setColor(new Color(0x8C8784));
        String tagline = "a quiet place to write";
        g.drawString(tagline, (w - g.getFontMetrics().stringWidth(tagline)) / 2f, baseline + h * 0.085f);
    }

    /** Splash text/progress drawn in the lower area over the artwork. */
    public static void paintSplashStatus(Graphics2D g, int w, int h, String status, float progress) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (status != null && !status.isEmpty()) {
            g.setFont(UIFonts.ui(h * 0.036f));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(new Color(0xA19C98));
            g.drawString(status, (w - fm.stringWidth(status)) / 2f, h - h * 0.06f);
        }
        // A negative progress hides the bar entirely, while the status text is still drawn.
        if (progress >= 0) {
            float barW = w * 0.28f;
            float barX = (w - barW) / 2f;
            float barY = h - h * 0.125f;
            g.setColor(new Color(0xE8E5E3));
            g.fill(new RoundRectangle2D.Float(barX, barY, barW, 3, 3, 3));
            float segW = barW * 0.35f;
            float travel = barW + segW;
            // The red segment starts fully left of the bar and slides right by progress modulo 1,
            // so 0.5 and 1.5 draw the same frame; with a 100 px bar and a 35 px segment it travels
            // 135 px per cycle.
            float off = barX - segW + travel * (progress % 1f);
            Graphics2D gc = (Graphics2D) g.create();
            // Clipping to the track hides the parts of the segment that lie outside the bar at the
            // start and end of each cycle.
            gc.clip(new RoundRectangle2D.Float(barX, barY, barW, 3, 3, 3));
            gc.setColor(RED);
            gc.fill(new RoundRectangle2D.Float(off, barY, segW, 3, 3, 3));
            gc.dispose();
        }
    }

    public static BufferedImage splashImage(int w, int h, double outputScale) {
        // The buffer is sized in device pixels while painting uses logical coordinates, so a
        // 520×330 splash at scale 2 becomes 1040×660.
        BufferedImage img = new BufferedImage((int) (w * outputScale), (int) (h * outputScale), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.scale(outputScale, outputScale);
        paintSplashArt(g, w, h);
        g.dispose();
        return img;
    }

    /** Renders the splash and the logo to PNG (run: {@code Logo [outDir]}). */
    public static void main(String[] args) throws IOException {
        // Set before any AWT use so rendering works with no display.
        System.setProperty("java.awt.headless", "true");
        // Registered first so the wordmark uses Roboto rather than SansSerif.
        BundledFonts.registerWithJava(); // splash/wordmark use bundled Roboto
        File out = new File(args.length > 0 ? args[0] : ".");
        //noinspection ResultOfMethodCallIgnored
        out.mkdirs();
        ImageIO.write(splashImage(520, 330, 1), "png", new File(out, "splash.png"));
        ImageIO.write(splashImage(520, 330, 2), "png", new File(out, "splash@2x.png"));
        ImageIO.write(markImage(512), "png", new File(out, "logo-512.png"));
    }
}

package justwrite;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reading, scaling and encoding pictures. WebP is read through the TwelveMonkeys ImageIO plug-in;
 * the other formats a book takes are read by the JDK's own ImageIO.
 */
public final class Images {

    private Images() {}

    /** A picture ready for an export file: PNG or JPEG bytes and their pixel size. */
    public record Encoded(byte[] data, String mimeType, int width, int height) {}

    /** The picture in {@code file}; never null. */
    public static BufferedImage read(File file) throws IOException {
        return decode(Files.readAllBytes(file.toPath()), file.getName());
    }

    private static BufferedImage decode(byte[] data, String name) throws IOException {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (RuntimeException e) {
            throw new IOException("“" + name + "” couldn't be read as a picture.", e);
        }
        if (image == null) throw new IOException("“" + name + "” isn't a picture JustWrite can read.");
        return image;
    }

    /**
     * The picture shrunk to fit inside {@code maxW} × {@code maxH}, keeping its proportions and its
     * transparency; a picture that already fits is returned as it is.
     */
    public static BufferedImage scaleToFit(BufferedImage src, int maxW, int maxH) {
        int w = src.getWidth(), h = src.getHeight();
        if (w <= maxW && h <= maxH) return src;
        double scale = Math.min((double) Math.max(1, maxW) / w, (double) Math.max(1, maxH) / h);
        int nw = Math.max(1, (int) Math.round(w * scale)), nh = Math.max(1, (int) Math.round(h * scale));
        boolean alpha = src.getColorModel().hasAlpha();
        BufferedImage out = new BufferedImage(nw, nh, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        return out;
    }

    public static byte[] toPng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", out)) throw new IOException("The picture couldn't be saved as PNG.");
        return out.toByteArray();
    }

    /** JPEG bytes at {@code quality} (0–1); transparency is flattened onto white first. */
    public static byte[] toJpeg(BufferedImage image, float quality) throws IOException {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** Every picture inside a Windows .ico file; an empty list when it can't be read. */
    public static List<BufferedImage> readIco(byte[] ico) {
        List<BufferedImage> images = new ArrayList<>();
        try {
            ByteBuffer in = ByteBuffer.wrap(ico).order(ByteOrder.LITTLE_ENDIAN);
            int count = in.getShort(4) & 0xFFFF;
            for (int i = 0; i < count; i++) {
                int entry = 6 + 16 * i;
                int size = in.getInt(entry + 8), offset = in.getInt(entry + 12);
                byte[] data = new byte[size];
                System.arraycopy(ico, offset, data, 0, size);
                try {
                    images.add(decode(isPng(data) ? data : bmpFile(data), "icon"));
                } catch (IOException e) {
                    // An entry that can't be read is left out.
                }
            }
        } catch (RuntimeException e) {
            // A damaged file gives what was read before the damage.
        }
        return images;
    }

    /** An icon's bitmap with the file header it lacks, its height halved (the rest is the mask). */
    private static byte[] bmpFile(byte[] dib) {
        ByteBuffer d = ByteBuffer.wrap(dib.clone()).order(ByteOrder.LITTLE_ENDIAN);
        int headerSize = d.getInt(0), bits = d.getShort(14), colours = d.getInt(32);
        d.putInt(8, d.getInt(8) / 2);
        if (colours == 0 && bits <= 8) colours = 1 << bits;
        ByteBuffer file = ByteBuffer.allocate(14 + dib.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put((byte) 'B').put((byte) 'M').putInt(14 + dib.length).putInt(0).putInt(14 + headerSize + 4 * colours);
        file.put(d.array());
        return file.array();
    }

    private static boolean isPng(byte[] data) {
        return data.length > 8 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    private static boolean isJpeg(byte[] data) {
        return data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
    }

    /** A picture file as PNG or JPEG for an export: those two pass through, others become PNG. */
    public static Encoded encodeForExport(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        BufferedImage image = decode(data, file.getName());
        if (isPng(data)) return new Encoded(data, "image/png", image.getWidth(), image.getHeight());
        if (isJpeg(data)) return new Encoded(data, "image/jpeg", image.getWidth(), image.getHeight());
        return new Encoded(toPng(image), "image/png", image.getWidth(), image.getHeight());
    }
}

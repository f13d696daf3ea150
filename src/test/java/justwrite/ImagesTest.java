/*
 * Checks image handling: unreadable files are refused, oversized images are scaled down with their
 * proportions and alpha kept, PNG and JPEG bytes are kept for export while other formats are
 * re-encoded as PNG, JPEG output turns transparency white, and icon files yield their embedded
 * pictures.
 */
package justwrite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImagesTest {

    @TempDir
    Path dir;

    /**
     * Writes a 300 by 200 image in the given ImageIO format, with one half-transparent red pixel,
     * and returns the file.
     */
    static File picture(Path dir, String name, String format, int type) throws IOException {
        BufferedImage image = new BufferedImage(300, 200, type);
        image.setRGB(10, 10, 0x80FF0000);
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, format, file);
        return file;
    }

    @Test
    void aFileThatIsNotAPictureIsRefused() throws IOException {
        // The .png name is misleading on purpose; the content decides.
        File text = dir.resolve("notes.png").toFile();
        Files.writeString(text.toPath(), "not a picture");
        assertThrows(IOException.class, () -> Images.read(text));
        assertThrows(IOException.class, () -> Images.encodeForExport(text));
    }

    @Test
    void scalingFitsTheBoxKeepsAlphaAndNeverEnlarges() {
        BufferedImage wide = new BufferedImage(4000, 1000, BufferedImage.TYPE_INT_ARGB);
        // The 4000 by 1000 image is scaled by 2400 / 4000 = 0.6, giving 2400 by 600.
        BufferedImage fitted = Images.scaleToFit(wide, 2400, 2400);
        assertEquals(2400, fitted.getWidth());
        assertEquals(600, fitted.getHeight());
        assertTrue(fitted.getColorModel().hasAlpha());
        BufferedImage small = new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB);
        assertSame(small, Images.scaleToFit(small, 2400, 2400));
        // Even a zero box is expected to give at least one pixel of width.
        assertEquals(1, Images.scaleToFit(wide, 0, 0).getWidth());
    }

    @Test
    void pngAndJpegPassThroughOtherFormatsBecomePng() throws IOException {
        File png = picture(dir, "a.png", "png", BufferedImage.TYPE_INT_ARGB);
        File jpg = picture(dir, "b.jpg", "jpg", BufferedImage.TYPE_INT_RGB);
        File bmp = picture(dir, "c.bmp", "bmp", BufferedImage.TYPE_INT_RGB);
        Images.Encoded p = Images.encodeForExport(png);
        // PNG input is expected byte for byte unchanged.
        assertArrayEquals(Files.readAllBytes(png.toPath()), p.data());
        assertEquals("image/png", p.mimeType());
        assertEquals(300, p.width());
        assertEquals("image/jpeg", Images.encodeForExport(jpg).mimeType());
        Images.Encoded b = Images.encodeForExport(bmp);
        assertEquals("image/png", b.mimeType());
        // BMP is re-encoded as PNG at its original 200-pixel height.
        assertEquals(200, ImageIO.read(new ByteArrayInputStream(b.data())).getHeight());
    }

    @Test
    void jpegFlattensTransparency() throws IOException {
        BufferedImage argb = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(Images.toJpeg(argb, 0.9f)));
        // A new ARGB image is fully transparent black; after JPEG encoding the pixel must be
        // white.
        assertEquals(0xFFFFFF, back.getRGB(5, 5) & 0xFFFFFF, "transparent becomes white");
    }

    @Test
    void anIconYieldsEveryPictureInIt() throws IOException {
        byte[] png = Files.readAllBytes(picture(dir, "i.png", "png", BufferedImage.TYPE_INT_ARGB).toPath());
        // A minimal icon: a 6-byte header (reserved 0, type 1, one image) and one 16-byte
        // directory entry (width and height 0, planes 1, 32 bits, data size, offset 6 + 16 = 22),
        // then the PNG bytes.
        ByteBuffer ico = ByteBuffer.allocate(6 + 16 + png.length).order(ByteOrder.LITTLE_ENDIAN);
        ico.putShort((short) 0).putShort((short) 1).putShort((short) 1);
        ico.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 32)
                .putInt(png.length).putInt(22).put(png);
        assertEquals(300, Images.readIco(ico.array()).get(0).getWidth());
        // Three bytes are too short for a header, so no pictures are returned.
        assertTrue(Images.readIco(new byte[] {1, 2, 3}).isEmpty());
    }
}

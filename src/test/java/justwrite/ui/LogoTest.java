/*
 * Runs Logo's main in a separate JVM, using the same java binary and class path and passing a
 * temporary output directory. It then checks that exactly the three branding PNGs appear there,
 * each at its expected pixel size.
 */
package justwrite.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogoTest {

    @TempDir
    Path out;

    @Test
    void theBrandingImagesAreDrawnAtTheirSizes() throws Exception {
        // A program of its own: it turns the JVM headless, which the window tests beside it can't be.
        Process logo = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Logo.class.getName(), out.toString())
                .inheritIO().start();
        // The child must exit with status 0 before any file is read; inheritIO sends its output to
        // the test's own console.
        assertEquals(0, logo.waitFor());
        Map<String, int[]> sizes = Map.of("splash.png", new int[] {520, 330}, "splash@2x.png",
                new int[] {1040, 660}, "logo-512.png", new int[] {512, 512});
        // The directory must hold these three names and nothing else.
        assertEquals(sizes.keySet(), Set.of(out.toFile().list()));
        for (var size : sizes.entrySet()) {
            BufferedImage image = ImageIO.read(new File(out.toFile(), size.getKey()));
            // The file name is the failure message, so a mismatch says which image is wrong.
            assertEquals(size.getValue()[0], image.getWidth(), size.getKey());
            assertEquals(size.getValue()[1], image.getHeight(), size.getKey());
        }
    }
}

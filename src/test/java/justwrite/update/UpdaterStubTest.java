/*
 * Tests the updater against a stub feed started from update-feed.js, which serves a manifest for a
 * given version and release file. The stub hands back a feed URL and a key, which reach Updater
 * through the justwrite.updateUrl and justwrite.updateKey properties. The cases cover a newer
 * release that is offered, downloaded and then found again, an older one that reads as nothing to
 * update, a manifest refused when the key is swapped, and a zip release unpacked into a staging
 * directory.
 */
package justwrite.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import justwrite.Stub;

class UpdaterStubTest {

    @TempDir
    Path dir;

    @AfterEach
    void unset() {
        // After each test the URL points at loopback port 1 and the key is cleared, so no later
        // test reaches this test's closed feed.
        System.setProperty("justwrite.updateUrl", "http://127.0.0.1:1/update.json");
        System.clearProperty("justwrite.updateKey");
    }

    /**
     * Writes JustWrite-<version>.zip holding "release <version>" repeated 1000 times (13,000 bytes
     * for 2.2.0), starts a stub serving it and sets both properties; the caller must close the
     * returned Stub.
     */
    Stub feed(String version) throws IOException {
        File release = dir.resolve("JustWrite-" + version + ".zip").toFile();
        Files.write(release.toPath(), ("release " + version).repeat(1000).getBytes());
        Stub feed = new Stub(List.of("url", "key"), "update-feed.js", version, release.getPath());
        System.setProperty("justwrite.updateUrl", feed.get("url"));
        System.setProperty("justwrite.updateKey", feed.get("key"));
        return feed;
    }

    @Test
    void aNewerReleaseIsOfferedAndDownloadsWithItsChecksPassing() throws Exception {
        try (Stub feed = feed("2.2.0")) {
            Updater updater = new Updater(dir.resolve("home").toFile());
            Updater.Release release = updater.check().update();
            assertEquals("2.2.0", release.version());
            // Byte progress is ignored; the file must hold exactly the bytes written, and
            // downloaded(release) must then return that same file.
            File file = updater.download(release, bytes -> { });
            assertEquals("release 2.2.0".repeat(1000), Files.readString(file.toPath()));
            assertEquals(file, updater.downloaded(release));
        }
    }

    @Test
    void anOlderReleaseReadsAsUpToDate() throws Exception {
        try (Stub feed = feed("2.0.0")) {
            // A feed offering 2.0.0 gives a null update, which is how being up to date reads.
            assertNull(new Updater(dir.toFile()).check().update());
        }
    }

    @Test
    void aManifestSignedWithAnotherKeyIsRefused() throws Exception {
        try (Stub feed = feed("2.2.0")) {
            // A freshly generated Ed25519 public key, Base64-encoded, replaces the stub's key, so
            // the manifest no longer verifies against the configured key.
            byte[] other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
            System.setProperty("justwrite.updateKey", Base64.getEncoder().encodeToString(other));
            IOException refused = assertThrows(IOException.class, () -> new Updater(dir.toFile()).check());
            // The message is also the failure text, so a wrong refusal shows what was said.
            assertTrue(refused.getMessage().contains("signed"), refused.getMessage());
        }
    }

    @Test
    void aFilesOnlyReleaseIsUnpackedAndKnownAsOneWhateverItsDownloadIsCalled() throws Exception {
        // The release is a real zip but has no .zip extension, so files-only detection cannot
        // depend on the name.
        File release = dir.resolve("JustWrite-2.2.0").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(release))) {
            zip.putNextEntry(new ZipEntry("app/JustWrite.jar"));
            zip.write("the new jar".getBytes());
        }
        // The stub is built directly rather than through feed(), because the release it serves is
        // this zip.
        try (Stub feed = new Stub(List.of("url", "key"), "update-feed.js", "2.2.0", release.getPath())) {
            System.setProperty("justwrite.updateUrl", feed.get("url"));
            System.setProperty("justwrite.updateKey", feed.get("key"));
            Updater updater = new Updater(dir.resolve("home").toFile());
            Updater.Release offered = updater.check().update();
            // Copies every field of the offered release but puts Updater.UPDATE_KIND in the last
            // slot.
            Updater.Release filesOnly = new Updater.Release(offered.version(), offered.released(), offered.notes(),
                    offered.url(), offered.sha256(), offered.size(), Updater.UPDATE_KIND);
            File file = updater.download(filesOnly, bytes -> { });
            assertTrue(Updater.isFilesOnly(file), file.getName());
            // The jar entry must be unpacked to app/JustWrite.jar inside stagingDir(file), with
            // the bytes written above.
            assertEquals("the new jar", Files.readString(updater.stagingDir(file).toPath().resolve("app/JustWrite.jar")));
        }
    }
}

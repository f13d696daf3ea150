package justwrite.update;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import justwrite.licensing.Json;

/**
 * Checks for a newer JustWrite, downloads it and verifies it.
 *
 * <p>How an update arrives depends on how JustWrite was installed.</p>
 *
 * <p><b>Installed app on Windows.</b> A files-only update is a zip holding {@code app\} and
 * {@code runtime\} and nothing else, which is unpacked and copied over the installation. When
 * the manifest offers no such zip, the installer is run instead.</p>
 *
 * <p><b>Portable copy, and other platforms.</b> The downloaded file is handed over to be opened
 * by hand.</p>
 *
 * <p>Either way, automatic installation happens only once JustWrite has closed: a script waits
 * for the process to exit, installs (asking for administrator rights when the installation
 * can't be written otherwise), records the outcome for the next start, and can reopen
 * JustWrite.</p>
 */
public final class Updater {

    /** Where update manifests and installers are published. */
    public static final String RELEASES_URL =
            "https://www.press.example/JustWrite-Releases/";
    /**
     * The signed manifest for this copy's major line. A newer line is only pointed to, through
     * the manifest's {@code next} field; it is never installed from here.
     */
    public static final String MANIFEST_URL = RELEASES_URL + "update-" + major("2.1.1") + ".json";
    /** The manifest's {@code downloads.<kind>} entry for a files-only update. */
    public static final String UPDATE_KIND = "windows-update";

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .proxy(ProxySelector.getDefault())
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final File folder;

    public Updater(File appHome) {
        this.folder = new File(appHome, "updates");
    }

    /** The manifest to read, overridable with the {@code justwrite.updateUrl} system property. */
    public static String manifestUrl() {
        return System.getProperty("justwrite.updateUrl", MANIFEST_URL);
    }

    /** The target platform, as the release manifest names it. */
    public static String platform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "mac";
        return "linux";
    }

    // --- Checking ---

    /** A newer release offered by the manifest, with the download chosen for this copy. */
    public record Release(String version, String released, String notes,
                          String url, String sha256, long size,
                          String kind) {

        /** The file name taken from the download URL, or a fallback when the URL has none. */
        public String fileName() {
            String path = URI.create(url).getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            // A URL ending in "/" has an empty last segment, so the fallback name is used; it ends
            // in "-update" without ".zip", so isFilesOnly won't treat an installer as a files-only
            // update.
            if (name.isBlank()) name = "JustWrite-" + version + "-update";
            // A files-only update is kept under a name ending in "-update.zip", the name that
            // isFilesOnly and stagingDir go by when it is installed.
            return filesOnly() ? name.replaceFirst("(?i)(-update)?(\\.zip)?$", "-update.zip") : name;
        }

        /** True for a files-only update: {@code app\} and {@code runtime\} and nothing else. */
        public boolean filesOnly() {
            return UPDATE_KIND.equals(kind);
        }
    }

    /**
     * The outcome of a check. {@code update} is null when this line has nothing newer.
     * {@code nextMajorVersion} and {@code nextMajorUrl} are set when the manifest points to a
     * newer major line.
     */
    public record CheckResult(Release update, String nextMajorVersion, String nextMajorUrl) {}

    /**
     * How an update is installed: by JustWrite itself once it has closed
     * ({@link InstallMode#AUTOMATIC}), or by opening the downloaded file by hand
     * ({@link InstallMode#OPEN_FILE}).
     */
    public enum InstallMode {
        AUTOMATIC, OPEN_FILE;
    }

    /**
     * Fetches and reads this line's manifest. A missing manifest (404) means there is nothing
     * to offer.
     */
    public CheckResult check() throws IOException {
        // The version query string and the no-cache header ask caches along the way for a fresh
        // manifest.
        HttpRequest request = HttpRequest.newBuilder(URI.create(manifestUrl() + "?v=2.1.1"))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "JustWrite/2.1.1")
                .header("Cache-Control", "no-cache")
                .GET().build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("The update check was interrupted.");
        }
        if (response.statusCode() == 404) return new CheckResult(null, null, null);
        if (response.statusCode() != 200) {
            throw new IOException("The update server replied " + response.statusCode() + ".");
        }
        return read(response.body(), "2.1.1", downloadKeys(), publicKey());
    }

    /**
     * The 'downloads' keys to try, most preferred first. An installed Windows copy prefers a
     * files-only update and falls back to the installer; a portable Windows copy also accepts
     * the portable zip. Other platforms use their platform name.
     */
    static String[] downloadKeys() {
        String platform = platform();
        File exe = appExe();
        if (platform.equals("windows") && exe != null) {
            // A copy counts as portable when app\portable exists beside the launcher; installMode
            // uses the same test.
            boolean portable = new File(exe.getParentFile(), "app" + File.separator + "portable").exists();
            return portable
                    ? new String[] {UPDATE_KIND, "windows-portable", "windows"}
                    : new String[] {UPDATE_KIND, "windows"};
        }
        return new String[] {platform};
    }

    /**
     * Parses a manifest, verifying its signature, and returns the result for a copy of the
     * given version, using the first download key the manifest has an entry for.
     */
    static CheckResult read(String envelopeJson, String currentVersion, String downloadKey, PublicKey key)
            throws IOException {
        return read(envelopeJson, currentVersion, new String[] {downloadKey}, key);
    }

    static CheckResult read(String envelopeJson, String currentVersion, String[] downloadKeys, PublicKey key)
            throws IOException {
        byte[] payload;
        try {
            Map<String, Object> envelope = Json.parseObject(envelopeJson);
            // String.valueOf turns a missing field into the text "null", which fails to decode as
            // Base64 and is reported as unreadable rather than as a null error.
            payload = Base64.getDecoder().decode(String.valueOf(envelope.get("payload")));
            byte[] sig = Base64.getDecoder().decode(String.valueOf(envelope.get("signature")));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(payload);
            // The signature covers the exact payload bytes, so the payload is parsed only after it
            // has verified; nothing from an unsigned manifest is used.
            if (!verifier.verify(sig)) {
                throw new IOException("The update information isn't signed by Example Press, so it was ignored.");
            }
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("The update information couldn't be read, so it was ignored.", e);
        }

        Map<String, Object> manifest = Json.parseObject(new String(payload, StandardCharsets.UTF_8));
        // The manifest must be for this product and for this copy's major line.
        Object major = manifest.get("major");
        // A manifest for another product or another major line is refused even when correctly
        // signed, so an update can't cross major lines from here.
        if (!"JustWrite".equals(manifest.get("app")) || !(major instanceof Number m)
                || m.intValue() != major(currentVersion)) {
            throw new IOException("The update information is for a different product or version.");
        }
        // A newer major line, if the manifest points to one.
        String nextMajorVersion = null;
        String nextMajorUrl = null;
        if (manifest.get("next") instanceof Map<?, ?> next && next.get("version") != null) {
            nextMajorVersion = next.get("version").toString();
            nextMajorUrl = next.get("url") == null ? null : next.get("url").toString();
        }
        String latest = String.valueOf(manifest.get("version"));
        // A version equal to or older than the running one offers nothing, but a pointer to a
        // newer major line is still returned.
        if (compare(latest, currentVersion) <= 0) {
            return new CheckResult(null, nextMajorVersion, nextMajorUrl);
        }
        Object downloads = manifest.get("downloads");
        if (!(downloads instanceof Map<?, ?> map)) {
            return new CheckResult(null, nextMajorVersion, nextMajorUrl);
        }
        // Keys are tried in the caller's order of preference; an entry without both url and sha256
        // is skipped, since the download can't be verified without the hash.
        for (String downloadKey : downloadKeys) {
            Object entry = map.get(downloadKey);
            if (entry instanceof Map<?, ?> fields && fields.get("url") != null && fields.get("sha256") != null) {
                Release release = new Release(
                        latest, str(manifest.get("released")), str(manifest.get("notes")),
                        fields.get("url").toString(),
                        fields.get("sha256").toString().toLowerCase(Locale.ROOT),
                        fields.get("size") instanceof Number n ? n.longValue() : -1,
                        downloadKey);
                return new CheckResult(release, nextMajorVersion, nextMajorUrl);
            }
        }
        return new CheckResult(null, nextMajorVersion, nextMajorUrl);
    }

    /** The major component of a version: 2.1.0 is 2, 10.0.5 is 10. */
    static int major(String version) {
        try {
            // Both "." and "-" end the major part, so "2-beta" gives 2; anything that doesn't
            // start with a number gives 0.
            return Integer.parseInt(version.trim().split("[.\\-]")[0]);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Versions compared numerically part by part; a missing part counts as 0. */
    public static int compare(String available, String current) {
        // Parts split on ".", "-" and "+", and each counts only its leading digits, so 2.1.0
        // equals 2.1, 2.10 is newer than 2.9, and 2.1-beta compares as 2.1.0.
        String[] a = available.trim().split("[.\\-+]");
        String[] c = current.trim().split("[.\\-+]");
        for (int i = 0; i < Math.max(a.length, c.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < c.length ? number(c[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int number(String part) {
        try {
            // Everything from the first non-digit on is dropped, so "3rc1" counts as 3 and a part
            // with no leading digits as 0.
            return Integer.parseInt(part.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // --- Verification ---

    /**
     * The public key the manifest must be signed with, from the {@code justwrite.updateKey}
     * system property or the bundled resource.
     */
    static PublicKey publicKey() throws IOException {
        String encoded = System.getProperty("justwrite.updateKey");
        if (encoded == null) {
            try (InputStream in = Updater.class.getResourceAsStream("/update-key.pub")) {
                if (in == null) {
                    throw new IOException("This copy of JustWrite can't check for updates (no update key).");
                }
                encoded = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
            }
        }
        try {
            return KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("The update key is damaged.", e);
        }
    }

    /** The file already downloaded for this release, if it's still on disk and intact. */
    public File downloaded(Release release) {
        File file = new File(folder, release.fileName());
        try {
            return file.isFile() && sha256(file).equals(release.sha256()) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Downloads the release's file and verifies its hash and size. Progress is reported as bytes
     * arrive so a dialog can show it. Anything downloaded previously for other releases is
     * cleared away.
     */
    public File download(Release release, LongConsumer progress) throws IOException {
        // A file already on disk whose hash matches is returned without downloading again.
        File existing = downloaded(release);
        if (existing != null) return existing;

        Files.createDirectories(folder.toPath());
        // Old downloads are cleared before the new one starts; scripts and the result record are
        // kept because an install may still need them.
        clearOldDownloads(release);
        File destination = new File(folder, release.fileName());
        // Data goes to a .part file and is moved into place only after the hash and size match, so
        // a file under the final name has always been verified.
        File partial = new File(folder, release.fileName() + ".part");

        HttpRequest request = HttpRequest.newBuilder(URI.create(release.url()))
                .timeout(Duration.ofMinutes(30))
                .header("User-Agent", "JustWrite/2.1.1")
                .GET().build();
        HttpResponse<InputStream> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("The download was interrupted.");
        }
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("The update couldn't be downloaded (the server replied " + response.statusCode() + ").");
        }

        MessageDigest digest = digest();
        long read = 0;
        try (InputStream in = response.body();
             OutputStream out = Files.newOutputStream(partial.toPath())) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
                read += n;
                if (progress != null) progress.accept(read);
                // Cancelling works by interrupting the downloading thread; the check runs after
                // each buffer, so up to 64 KiB more may be written first.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("The download was cancelled.");
                }
            }
        } catch (IOException e) {
            // A failed or cancelled download removes its partial file so the next attempt starts
            // clean.
            Files.deleteIfExists(partial.toPath());
            throw e;
        }

        boolean hashMatches = HexFormat.of().formatHex(digest.digest()).equals(release.sha256());
        // A size of zero or less means the manifest gave none, so only the hash decides.
        boolean sizeMatches = release.size() <= 0 || read == release.size();
        if (!hashMatches || !sizeMatches) {
            Files.deleteIfExists(partial.toPath());
            throw new IOException("The downloaded update was damaged or incomplete, so it wasn't used. Please try again.");
        }
        Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A files-only update is applied as files, so it is unpacked now: a zip that isn't the
        // update it claimed to be fails here rather than once JustWrite has closed.
        if (release.filesOnly()) unpack(destination);
        return destination;
    }

    private void clearOldDownloads(Release keep) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.getName().equals(keep.fileName()) && !file.getName().endsWith(".cmd")
                    && !file.getName().equals(RESULT_FILE)) {
                deleteTree(file.toPath());
            }
        }
    }

    static String sha256(File file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- Installing ---

    /** The application launcher, when running from a packaged application; otherwise null. */
    static File appExe() {
        String path = System.getProperty("jpackage.app-path");
        return path == null ? null : new File(path);
    }

    /** How an update can be installed for the running copy: automatically for an installed, non-portable copy on Windows. */
    public static InstallMode installMode() {
        File exe = appExe();
        boolean canInstallOnWindows = platform().equals("windows") && exe != null
                && !new File(exe.getParentFile(), "app" + File.separator + "portable").exists();
        return canInstallOnWindows ? InstallMode.AUTOMATIC : InstallMode.OPEN_FILE;
    }

    /** How this release is installed: a files-only update installs automatically on Windows,
     *  portable copies included. */
    public static InstallMode installMode(Release release) {
        // A files-only update installs automatically on Windows even from a portable copy, since
        // it replaces files rather than running an installer.
        if (release != null && release.filesOnly()
                && platform().equals("windows") && appExe() != null) {
            return InstallMode.AUTOMATIC;
        }
        return installMode();
    }

    /** What the last automatic update came to. */
    public record Outcome(boolean ok, String version, String detail) {}

    /** The file, in the updates folder, where the install script records its outcome. */
    static final String RESULT_FILE = "update-result.txt";

    /**
     * The outcome recorded by the last automatic update, or null when there is none or it
     * can't be read. The record is deleted once read, so it is reported only once.
     */
    public Outcome lastResult() {
        File result = new File(folder, RESULT_FILE);
        if (!result.isFile()) return null;
        try {
            // "ok" or "failed", then the version, then an optional detail.
            String[] parts = Files.readString(result.toPath(), StandardCharsets.UTF_8).strip().split("\\s+", 3);
            return new Outcome(parts[0].equals("ok"), parts.length > 1 ? parts[1] : "",
                    parts.length > 2 ? parts[2] : "");
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // The record is deleted even when it can't be parsed, so a damaged record isn't
            // reported at every start.
            result.delete();
        }
    }

    /**
     * Hands the update over to a script and returns at once. The script waits until JustWrite
     * has closed, installs the update, records the outcome and, if asked, reopens JustWrite.
     */
    public void installAfterExit(File installer, boolean reopen) throws IOException {
        File exe = appExe();
        if (exe == null) {
            throw new IOException("Automatic installation only works in the installed version of JustWrite.");
        }
        Files.createDirectories(folder.toPath());
        long myPid = ProcessHandle.current().pid();
        String script;
        if (isFilesOnly(installer)) {
            File staging = stagingDir(installer);
            // A zip already unpacked by download is reused; it is unpacked again only when the
            // staging folder lacks the jar, for example after a failed cleanup.
            if (!new File(staging, "app" + File.separator + "JustWrite.jar").isFile()) {
                unpack(installer);
            }
            File installDir = exe.getParentFile();
            // Elevation is asked for only when a test file can't be created in the installation's
            // app folder.
            boolean elevate = !canWrite(installDir);
            File copier = new File(folder, "copy-update.cmd");
            Files.writeString(copier.toPath(), copyScript(staging, installDir), StandardCharsets.UTF_8);
            script = filesScript(staging, copier, exe, versionOf(installer), reopen, myPid, elevate,
                    new File(folder, RESULT_FILE));
        } else {
            script = installScript(installer, exe, reopen, myPid, System.getenv("LOCALAPPDATA"),
                    new File(folder, RESULT_FILE));
        }
        File scriptFile = new File(folder, "install-update.cmd");
        Files.writeString(scriptFile.toPath(), script, StandardCharsets.UTF_8);
        // start launches the script detached and minimised, so this method returns at once and
        // JustWrite can exit while the script waits for it.
        new ProcessBuilder("cmd.exe", "/c", "start", "\"JustWrite update\"",
                "/min", "cmd.exe", "/c", scriptFile.getAbsolutePath())
                .directory(folder).start();
    }

    // --- Applying a files-only update ---

    static boolean isFilesOnly(File downloaded) {
        return downloaded.getName().toLowerCase(Locale.ROOT).endsWith("-update.zip");
    }

    /** The version a downloaded file belongs to, for the result line. */
    static String versionOf(File downloaded) {
        Matcher m = Pattern
                .compile("JustWrite-(\\d+(?:\\.\\d+)*)").matcher(downloaded.getName());
        return m.find() ? m.group(1) : "?";
    }

    /** Where a files-only update is unpacked, ready to copy over the installation. */
    File stagingDir(File downloaded) {
        return new File(folder, downloaded.getName().replaceFirst("(?i)\\.zip$", ""));
    }

    /**
     * Unpacks a files-only update, insisting on paths under {@code app\} or {@code runtime\}
     * and on the jar being present. A zip that breaks these rules is refused and whatever was
     * unpacked from it is deleted.
     */
    File unpack(File zip) throws IOException {
        File staging = stagingDir(zip);
        // Unpacking always starts from an empty staging folder, so files from an earlier or
        // half-deleted unpack can't mix into this one.
        deleteTree(staging.toPath());
        Path root = staging.toPath().toAbsolutePath().normalize();
        boolean sawJar = false;
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
                String name = entry.getName().replace('\\', '/');
                // Entry names are resolved against the normalized staging root, so a name such as
                // app/../../x resolves outside it and is refused below rather than written.
                Path target = root.resolve(name).normalize();
                String lower = name.toLowerCase(Locale.ROOT);
                // Only app/ and runtime/ are accepted, case-insensitively, since the copy script
                // copies just those two folders.
                boolean expected = lower.startsWith("app/") || lower.startsWith("runtime/");
                // Executables are only allowed in the runtime's bin folder.
                boolean foreign = lower.endsWith(".exe") && !lower.startsWith("runtime/bin/");
                if (!target.startsWith(root) || !expected || foreign) {
                    deleteTree(staging.toPath());
                    throw new IOException("The update contains something unexpected (" + name + "), so it wasn't used.");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
                // The jar is recorded only for a file entry, since directory entries continue
                // above; an update without app/JustWrite.jar is refused after the loop.
                sawJar |= lower.equals("app/justwrite.jar");
            }
        }
        if (!sawJar) {
            deleteTree(staging.toPath());
            throw new IOException("The update is incomplete, so it wasn't used.");
        }
        return staging;
    }

    /**
     * Whether applying this release needs administrator rights: true for a files-only update
     * when this user can't write into the installation.
     */
    public static boolean needsPermission(Release release) {
        File exe = appExe();
        return release != null && release.filesOnly() && exe != null
                && !canWrite(exe.getParentFile());
    }

    /** Whether this user can write into the installation's {@code app} folder, tested by
     *  creating and deleting a temporary file there. */
    static boolean canWrite(File installDir) {
        File dir = new File(installDir, "app");
        try {
            // Write access is tested by actually creating a file, since the folder's attributes
            // don't show whether this user may write there.
            Files.deleteIfExists(Files.createTempFile(dir.toPath(), ".jw-write-test", ".tmp"));
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    static void deleteTree(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order visits children before their parent, so each folder is already empty
            // when its own delete runs.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // Best effort: a half-deleted folder is cleared again before it is reused.
        }
    }

    /**
     * The script that copies an unpacked update over the installation. The runtime is mirrored
     * when the installation looks complete, otherwise files are only added.
     */
    static String copyScript(File staging, File installDir) {
        // /MIR deletes runtime files the update doesn't contain, so it is used only when both
        // runtime\release and app\JustWrite.jar show a complete installation; otherwise /E only
        // adds and overwrites, leaving a partial installation no worse.
        String runtimeMode = new File(installDir, "runtime" + File.separator + "release").isFile()
                && new File(installDir, "app" + File.separator + "JustWrite.jar").isFile()
                ? "/MIR"
                : "/E";
        return String.join("\r\n",
                "@echo off",
                "chcp 65001 >NUL",
                "rem Copies a JustWrite update into place.",
                "robocopy \"" + new File(staging, "runtime") + "\" \"" + new File(installDir, "runtime") + "\" "
                        + runtimeMode + " /R:5 /W:1 /NFL /NDL /NJH /NJS /NP >NUL",
                "if errorlevel 8 exit /b %errorlevel%",
                "robocopy \"" + new File(staging, "app") + "\" \"" + new File(installDir, "app")
                        + "\" /E /R:5 /W:1 /NFL /NDL /NJH /NJS /NP >NUL",
                "if errorlevel 8 exit /b %errorlevel%",
                "exit /b 0",
                "");
    }

    /**
     * The script that applies a files-only update once JustWrite has closed. It runs the copy
     * script, elevated through PowerShell when needed (a refused elevation counts as a
     * cancellation), records the outcome, removes the staging folder after a success, and can
     * reopen JustWrite. The console is switched to UTF-8 (code page 65001) first.
     */
    static String filesScript(File staging, File copier, File exe, String version, boolean reopen, long pid,
            boolean elevate, File result) {
        // Start-Process -Verb RunAs throws when the elevation prompt is refused, and the catch
        // turns that into exit code 1223, which the result lines below record as a cancellation.
        // -Wait and -PassThru let the copy script's own exit code become this step's errorlevel.
        String runCopy = elevate
                ? "powershell -NoProfile -NonInteractive -ExecutionPolicy Bypass -Command \"try { $p = Start-Process -FilePath '"
                        + copier.getAbsolutePath().replace("'", "''")
                        + "' -Verb RunAs -Wait -PassThru -WindowStyle Hidden; exit $p.ExitCode } catch { exit 1223 }\""
                : "call \"" + copier.getAbsolutePath() + "\"";
        String reopenLine = reopen
                ? "start \"\" \"" + exe.getAbsolutePath() + "\""
                : "rem (not reopening)";
        return String.join("\r\n",
                "@echo off",
                "chcp 65001 >NUL",
                "rem Updates JustWrite once it has closed.",
                waitFor(pid),
                ":install",
                runCopy,
                // Kept, since every later line replaces errorlevel.
                "set code=%errorlevel%",
                "set outcome=failed " + version + " %code%",
                "if \"%code%\"==\"0\" set outcome=ok " + version,
                "if \"%code%\"==\"1223\" set outcome=failed " + version + " cancelled",
                ">\"" + result + "\" echo %outcome%",
                "if \"%code%\"==\"0\" rmdir /s /q \"" + staging + "\"",
                "del \"" + copier + "\"",
                reopenLine,
                "(goto) 2>NUL & del \"%~f0\"",
                ""
        );
    }

    private static String waitFor(long pid) {
        // Waits for this process to exit, checking once a second, for at most 120 tries.
        return String.join("\r\n",
                "set /a tries=0",
                ":wait",
                "tasklist /FI \"PID eq " + pid + "\" 2>NUL | find \"" + pid + "\" >NUL",
                "if errorlevel 1 goto install",
                "set /a tries+=1",
                "if %tries% geq 120 goto install",
                "timeout /t 1 /nobreak >NUL",
                "goto wait");
    }

    /**
     * The script that runs the installer once JustWrite has closed. The installer is pointed at
     * JustWrite's own folder, unless that is the default per-user folder under LOCALAPPDATA, in
     * which case the installer's default is used.
     */
    static String installScript(
            File installer, File exe, boolean reopen, long pid, String localAppData, File resultFile) {
        File runningDir = exe.getParentFile();
        // The installer's default per-user folder is assumed to be LOCALAPPDATA\JustWrite; when
        // JustWrite runs from there no INSTALLDIR is passed. Any other folder, or no LOCALAPPDATA
        // at all, passes the running folder so the update replaces this installation.
        String directory = localAppData != null
                && runningDir.getAbsoluteFile().equals(new File(localAppData, "JustWrite").getAbsoluteFile())
                ? ""
                : " \"INSTALLDIR=" + runningDir.getAbsolutePath() + "\"";
        // 0 and 3010 (restart required) count as success; 1602 is a cancelled installation.
        String version = versionOf(installer);
        return String.join("\r\n",
                "@echo off",
                "chcp 65001 >NUL",
                "rem Installs a JustWrite update once JustWrite has closed.",
                waitFor(pid),
                ":install",
                "start \"\" /wait \"" + installer.getAbsolutePath() + "\" /passive" + directory,
                "set code=%errorlevel%",
                "set outcome=failed " + version + " %code%",
                "if \"%code%\"==\"0\" set outcome=ok " + version,
                "if \"%code%\"==\"3010\" set outcome=ok " + version,
                "if \"%code%\"==\"1602\" set outcome=failed " + version + " cancelled",
                ">\"" + resultFile + "\" echo %outcome%",
                reopen
                        ? "start \"\" \"" + exe.getAbsolutePath() + "\""
                        : "rem (not reopening)",
                "(goto) 2>NUL & del \"%~f0\"",
                "");
    }

    // --- File handling ---

    /** Opens a downloaded file in the normal application, or shows a zip in its folder. */
    public static void open(File file) throws IOException {
        // A zip isn't opened directly; its folder is shown so the user can unpack it. When showing
        // the folder isn't supported either, the parent folder is opened.
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file);
            return;
        }
        if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
            Desktop.getDesktop().browseFileDirectory(file);
            return;
        }
        Desktop.getDesktop().open(file.getParentFile());
    }
}

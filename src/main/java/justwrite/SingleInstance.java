package justwrite;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Makes sure only one copy of JustWrite is open, and that a second
 * launch brings the first to the front instead of opening another.
 *
 * <p>Two things work together:
 * <ul>
 *   <li>A lock on a file in the data folder, held by the running copy.</li>
 *   <li>A loopback port, announced in a second file, on which the
 *       running copy answers a later launch and is asked to show
 *       itself.</li>
 * </ul>
 */
public final class SingleInstance {
    private static final String LOCK = ".justwrite.lock";
    private static final String PORT = ".justwrite.port";
    private static final String HELLO = "JustWrite: show yourself";
    private static final String OK    = "ok";

    // Kept for the life of the process, so the lock stays referenced.
    private static SingleInstance current;

    private final FileLock lock;
    private final ServerSocket server;
    private volatile Runnable onActivate;
    private volatile boolean pending;

    private SingleInstance(FileLock lock, ServerSocket server) {
        this.lock = lock;
        this.server = server;
    }

    /**
     * Returns null when another copy already holds the lock, after it
     * has been asked to come to the front (or after waiting for it).
     *
     * <p>If anything goes wrong while claiming, this returns an
     * instance that holds no lock rather than null, so the app still
     * starts.
     */
    public static SingleInstance claim(File dataDir) {
        try {
            // The data folder may not exist on first launch; the lock and port files both live in
            // it.
            Files.createDirectories(dataDir.toPath());
            FileChannel channel = new RandomAccessFile(
                new File(dataDir, LOCK), "rw").getChannel();
            FileLock lock;
            try {
                // Null means another process holds the lock; the channel stays open for as long as
                // the lock is kept, since closing it releases the lock.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException alreadyHeld) {
                // Already held within this process: treated like a lock
                // held by another copy.
                lock = null;
            }
            if (lock == null) {
                // Only the failed channel is closed; no lock was taken through it.
                channel.close();
                // A running copy that answered "ok" has been asked to show itself, so this launch
                // ends with null.
                if (askRunningCopy(dataDir)) return null;
                return waitForLock(dataDir);
            }
            ServerSocket server = new ServerSocket();
            // Port 0 lets the system pick a free port, and loopback keeps it off the network; the
            // chosen number is published through the port file.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            // The port file is written only after the lock is held, so a later launch that reads
            // it finds the copy holding the lock.
            Files2.writeAtomically(new File(dataDir, PORT),
                Integer.toString(server.getLocalPort()));
            SingleInstance instance = new SingleInstance(lock, server);
            instance.listen();
            // The static reference keeps the instance, and with it the lock and channel, reachable
            // for the life of the process.
            current = instance;
            return instance;
        } catch (IOException | RuntimeException problem) {
            // Any failure yields an instance with no lock and no server, so holdsLock is false and
            // the app still starts.
            return new SingleInstance(null, null);
        }
    }

    /**
     * The lock is held but the running copy did not answer. Waits up to
     * about five seconds for it to answer or for the lock to be freed;
     * if neither happens, tells the user a copy is already open.
     */
    private static SingleInstance waitForLock(File dataDir) throws IOException {
        // Twenty tries of 250 ms each give about five seconds in all.
        for (int tries = 0; tries < 20; tries++) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored so callers can still see it; the loop stops and
                // falls through to the message.
                Thread.currentThread().interrupt();
                break;
            }
            // The running copy may have published its port in the meantime.
            if (askRunningCopy(dataDir)) return null;
            FileChannel channel = new RandomAccessFile(
                new File(dataDir, LOCK), "rw").getChannel();
            FileLock lock = channel.tryLock();
            if (lock != null) {
                // The test lock is released and claim is called again to go through the full path;
                // another launch may take the lock in between, in which case claim simply waits
                // again.
                lock.release();
                channel.close();
                return claim(dataDir);
            }
            channel.close();
        }
        JOptionPane.showMessageDialog(null,
            "JustWrite is already open on this computer.\n\n" +
            "Look for its window, or its icon on the taskbar.",
            "JustWrite", JOptionPane.INFORMATION_MESSAGE);
        return null;
    }

    /** Whether the copy that announced itself through the port file is
     *  really there and answers "ok". A stale or unreadable port, or no
     *  answer, counts as "no". */
    private static boolean askRunningCopy(File dataDir) {
        final int port;
        try {
            // A missing file, unreadable bytes or a non-number all count as no running copy.
            port = Integer.parseInt(Files2.decodeText(
                Files.readAllBytes(new File(dataDir, PORT).toPath())).trim());
        } catch (IOException | NumberFormatException none) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), port), 1500);
            socket.setSoTimeout(3000);
            OutputStream out = socket.getOutputStream();
            out.write((HELLO + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String reply = new BufferedReader(new InputStreamReader(
                socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A null reply, from a closed stream, also counts as "no".
            return OK.equals(reply);
        } catch (IOException nobodyThere) {
            return false;
        }
    }

    private void listen() {
        Thread thread = new Thread(() -> {
            // Closing the server socket ends this loop; nothing shown here closes it, so it runs
            // until the process exits.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // A client that sends nothing is dropped after three seconds, so one stalled
                    // connection cannot block later ones.
                    socket.setSoTimeout(3000);
                    String hello = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    if (HELLO.equals(hello)) {
                        socket.getOutputStream()
                            .write((OK + "\n").getBytes(StandardCharsets.UTF_8));
                        socket.getOutputStream().flush();
                        // Under the same lock as onActivate, so a request can't fall between its
                        // registering and its check of pending.
                        synchronized (this) {
                            Runnable asked = onActivate;
                            // The callback runs on the Swing event thread, since it touches windows.
                            if (asked != null) SwingUtilities.invokeLater(asked);
                            else pending = true;
                        }
                    }
                    // anything else on the port is ignored
                } catch (IOException oneRequestFailed) {
                    // carry on: one bad request must not end the listening
                }
            }
        }, "JustWrite single instance");
        // As a daemon thread, it does not keep the process alive once the app's other threads end.
        thread.setDaemon(true);
        thread.start();
    }

    /** Run this when a later launch asks for the window. A request that
     *  came before this was registered is run now. */
    public synchronized void onActivate(Runnable action) {
        onActivate = action;
        // A request that arrived before any callback was registered is remembered once and
        // replayed here; several early requests collapse into one.
        if (pending) { pending = false; SwingUtilities.invokeLater(action); }
    }

    /** True if this copy holds a valid lock. */
    public boolean holdsLock() { return lock != null && lock.isValid(); }

    /** Restores the frame if minimised and brings it, and any modal
     *  dialog it owns, to the front. */
    public static void bringToFront(Frame frame) {
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        frame.setVisible(true);
        // Briefly always-on-top, so the window is raised above others.
        frame.setAlwaysOnTop(true);
        frame.toFront();
        frame.requestFocus();
        // Always-on-top is switched off straight after, so the window does not stay above others.
        frame.setAlwaysOnTop(false);
        // A modal dialog owned by the frame is raised too, so it isn't
        // left behind it.
        for (Window owned : frame.getOwnedWindows()) {
            if (owned.isShowing() && owned instanceof Dialog dialog
                    && dialog.isModal()) {
                dialog.toFront();
            }
        }
    }
}

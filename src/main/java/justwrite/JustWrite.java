package justwrite;

import java.io.IOException;

import javax.swing.SwingUtilities;

import justwrite.ui.Dialogs;
import justwrite.ui.SplashWindow;
import justwrite.ui.Theme;
import justwrite.ui.ThemeManager;

/**
 * Starts JustWrite: one copy per computer, the bundled fonts, the splash, the saved theme, the
 * library, then the writing window with the book it opens on.
 */
public final class JustWrite {

    private JustWrite() {}

    public static void main(String[] args) throws Exception {
        // Another copy already running is asked to come forward instead.
        SingleInstance instance = SingleInstance.claim(Library.defaultRoot());
        if (instance == null) System.exit(0);
        // The splash's wordmark uses a bundled font.
        BundledFonts.registerWithJava();
        SplashWindow[] shown = new SplashWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            shown[0] = new SplashWindow();
            shown[0].showSplash();
        });
        SplashWindow splash = shown[0];
        Prefs prefs = Prefs.get();
        SwingUtilities.invokeAndWait(() -> ThemeManager.install(Theme.byId(prefs.get(Prefs.THEME, null))));
        Library library;
        try {
            library = Library.openDefault();
        } catch (IOException e) {
            SwingUtilities.invokeAndWait(() -> {
                splash.close();
                Dialogs.error(null, "JustWrite can't start", Dialogs.friendly(e));
            });
            System.exit(1);
            return;
        }
        SwingUtilities.invokeLater(() -> {
            BookEditor editor = new BookEditor(library, prefs);
            instance.onActivate(() -> {
                SingleInstance.bringToFront(editor);
                editor.focusEditor();
            });
            editor.setVisible(true);
            splash.close();
            // After setVisible: the first start's toast sizes itself from the window.
            editor.openInitialBook();
        });
    }
}

package justwrite;

import java.util.prefs.Preferences;

/**
 * The makers' sister app, JustShuo. It marks itself on a computer as this program does: with its
 * own preferences node, "justshuo", under the user root.
 */
public final class JustShuoApp {

    private JustShuoApp() {}

    /** Whether JustShuo is on this computer; false when that can't be told. */
    public static boolean installed() {
        try {
            return Preferences.userRoot().nodeExists("justshuo");
        } catch (Exception e) {
            return false;
        }
    }
}

package justwrite;

import java.awt.Rectangle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * User preferences, kept in Java's {@code Preferences} store. Node name
 * "justwrite" (overridable via the justwrite.prefs system property) keeps
 * JustWrite's preferences apart from anything else.
 */
public final class Prefs {
	private static Prefs instance;

	/**
	 * Every key is read and written under this one node.
	 */
	private final Preferences node;

	private Prefs(final Preferences node) {
		this.node = node;
	}

	/**
	 * Synchronized so that concurrent first calls can't create two instances.
	 */
	public static synchronized Prefs get() {
		if (instance == null)
			instance = new Prefs(Preferences.userRoot().node(System.getProperty("justwrite.prefs", "justwrite")));
		return instance;
	}

	public String get(String key, String def) {
		try {
			return node.get(key, def);
		} catch (RuntimeException e) {
			// Catching RuntimeException also covers an IllegalStateException from a removed node.
			return def; // preferences being unavailable must never break the writing app
		}
	}

	public void put(String key, String value) {
		try {
			// A null value deletes the key, so later reads fall back to their defaults.
			if (value == null)
				node.remove(key);
			else
				node.put(key, value);
		} catch (RuntimeException e) {
			// ignore: same reason as get()
		}
	}

	public int getInt(String key, int def) {
		try {
			// A stored value that isn't a number returns the default, not an exception.
			return Integer.parseInt(get(key, Integer.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public float getFloat(String key, float def) {
		try {
			return Float.parseFloat(get(key, Float.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getBoolean(String key, boolean def) {
		String value = get(key, null);
		// Any stored string other than "true" (ignoring case) reads as false, not as the default.
		return value == null ? def : Boolean.parseBoolean(value);
	}

	public void putInt(String key, int value) {
		put(key, Integer.toString(value));
	}

	public void putFloat(String key, float value) {
		put(key, Float.toString(value));
	}

	public void putBoolean(String key, boolean value) {
		put(key, Boolean.toString(value));
	}

	/** Window geometry as "x,y,width,height", or null if never saved. */
	public Rectangle getBounds(String key) {
		String value = get(key, null);
		if (value == null)
			return null;
		String[] parts = value.split(",");
		// A value with the wrong number of parts counts as never saved, for example "10,20,800".
		if (parts.length != 4)
			return null;
		try {
			return new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void putBounds(String key, Rectangle bounds) {
		// Writes the "x,y,width,height" format that getBounds parses.
		put(key, bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
	}

	/** Write through to storage now. */
	public void flush() {
		try {
			node.flush();
		} catch (BackingStoreException | RuntimeException e) {
			// nothing the writer could do about it
		}
	}

	// Preference keys.
	public static final String THEME = "theme";
	public static final String EDITOR_FONT = "editorFont";
	public static final String EDITOR_SIZE = "editorSize";
	public static final String LINE_SPACING = "lineSpacing";
	public static final String LAST_BOOK = "lastBook";
	public static final String SIDEBAR = "sidebarVisible";
	public static final String WINDOW = "window"; // x,y,width,height
	public static final String MAXIMIZED = "maximized";
	public static final String EXPORT_DIR = "exportDir";
	public static final String IMAGE_DIR = "imageDir";
	public static final String BOOKS_DIR = "booksDir"; // where the book folders live
	public static final String SPELLING = "spellcheck";
}

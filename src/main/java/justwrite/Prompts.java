package justwrite;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Writing prompts: a small bank shipped with the app as a resource
 * (/prompts/prompts.txt) with [genre] headings and one prompt per line.
 * Blank lines and lines starting with # are ignored; prompts before any
 * heading belong to "Other".
 */
public final class Prompts {
	public static final String ANY = "Any genre";

	/**
	 * Volatile, so a fully built instance is seen by every thread; two threads racing may each
	 * build one, and either result is equivalent.
	 */
	private static volatile Prompts instance;

	private final Map<String, List<String>> byGenre = new LinkedHashMap<>();
	private final Random random = new Random();

	private Prompts(String text) {
		String genre = "Other";
		for (String line : text.split("\\R")) {
			String trimmed = line.strip();
			if (trimmed.isEmpty() || trimmed.startsWith("#"))
				continue;
			if (trimmed.startsWith("[") && trimmed.endsWith("]"))
				genre = trimmed.substring(1, trimmed.length() - 1).strip();
			else
				byGenre.computeIfAbsent(genre, g -> new ArrayList<>()).add(trimmed);
		}
	}

	public static Prompts get() {
		Prompts local = instance;
		if (local == null) {
			String text = "";
			try (InputStream in = Prompts.class.getResourceAsStream("/prompts/prompts.txt")) {
				// A missing file is an empty bank, not a crash.
				if (in != null)
					text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				// unreadable: keep whatever was read
			}
			instance = local = new Prompts(text);
		}
		return local;
	}

	public List<String> genres() {
		List<String> genres = new ArrayList<>();
		genres.add(ANY);
		genres.addAll(byGenre.keySet());
		return genres;
	}

	public List<String> prompts(String genre) {
		if (genre == null || genre.equals(ANY)) {
			List<String> all = new ArrayList<>();
			// A fresh, modifiable copy, in heading order.
			byGenre.values().forEach(all::addAll);
			return all;
		}
		// An unknown genre gives an empty list; this view is read-only.
		return Collections.unmodifiableList(byGenre.getOrDefault(genre, List.of()));
	}

	public int count() {
		return prompts(ANY).size();
	}

	/** A random prompt from the genre, never repeating the previous one unless it must. */
	public String random(String genre, String avoid) {
		List<String> options = prompts(genre);
		if (options.isEmpty())
			return "";
		String pick;
		do
			pick = options.get(random.nextInt(options.size()));
		while (options.size() > 1 && pick.equals(avoid));
		return pick;
	}

	public String genreOf(String prompt) {
		// A prompt found under several genres reports the first; an unknown prompt gives "".
		for (Map.Entry<String, List<String>> e : byGenre.entrySet())
			if (e.getValue().contains(prompt))
				return e.getKey();
		return "";
	}
}

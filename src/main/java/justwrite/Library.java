package justwrite;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The collection of books, each a folder under a books directory. The books
 * directory is {@code books} inside the app-data root by default and can be
 * changed; the root also holds the trash and other app data. A book is any
 * folder in the books folder with an index, book properties or chapter files
 * ({@code .rtf}), whatever its name.
 */
public final class Library {
	/**
	 * App-data root: besides the books folder it holds the trash and any dataFile; it never
	 * changes after construction.
	 */
	private final File root;
	/**
	 * Always absolute once set, because useBooksDir stores the absolute form; it is reassigned
	 * only after the new folder passes the writability check.
	 */
	private File booksDir;

	public Library(File root) throws IOException {
		this(root, null);
	}

	public Library(File root, File booksOverride) throws IOException {
		this.root = root;
		// useBooksDir creates and check-writes the folder. If a configured folder
		// isn't usable, fall back to the default folder; a failing default is fatal.
		File want = booksOverride != null ? booksOverride : new File(root, "books");
		try {
			useBooksDir(want);
		} catch (IOException e) {
			// Only a configured folder falls back to the default; if the default also fails, that
			// second IOException propagates to the caller.
			if (booksOverride != null)
				useBooksDir(new File(root, "books"));
			else
				throw e;
		}
	}

	/** The library as the app sees it: app-data root plus the saved books-folder setting. */
	public static Library openDefault() throws IOException {
		File root = defaultRoot();
		String configured = Prefs.get().get(Prefs.BOOKS_DIR, null);
		// A blank saved setting counts as unset, so an empty string never becomes a relative books
		// folder.
		return new Library(root, configured == null || configured.isBlank() ? null : new File(configured));
	}

	public static File defaultRoot() {
		// A non-blank justwrite.home system property takes priority over the folder in the user's
		// home.
		String override = System.getProperty("justwrite.home");
		return override != null && !override.isBlank() ? new File(override)
				: new File(System.getProperty("user.home"), "BookEditorAppData");
	}

	private void useBooksDir(File dir) throws IOException {
		Files.createDirectories(dir.toPath());
		// createDirectories succeeds without error when the path already exists, so an existing
		// folder still has to be checked here for being a directory and writable.
		if (!dir.isDirectory() || !Files.isWritable(dir.toPath()))
			throw new IOException("JustWrite can't write to " + dir.getAbsolutePath());
		booksDir = dir.getAbsoluteFile();
	}

	public File booksDir() {
		return booksDir;
	}

	public File defaultBooksDir() {
		return new File(root, "books").getAbsoluteFile();
	}

	public void setBooksDir(File dir) throws IOException {
		useBooksDir(dir);
	}

	/** A visible folder with an index, book properties, or chapter files in it. */
	static boolean looksLikeBook(File dir) {
		// Hidden folders never count, which keeps the ".name.renaming" staging folder used by
		// rename out of book lists.
		if (!dir.isDirectory() || dir.getName().startsWith("."))
			return false;
		if (new File(dir, Book.INDEX_FILE).isFile() || new File(dir, Book.PROPERTIES_FILE).isFile())
			return true;
		File[] chapters = dir.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".rtf"));
		return chapters != null && chapters.length > 0;
	}

	public static int countBooks(File folder) {
		// listFiles returns null when the folder is missing or can't be read; that counts as zero
		// books.
		File[] books = folder.listFiles(Library::looksLikeBook);
		return books == null ? 0 : books.length;
	}

	/** The outcome of moving every book to a new books folder. */
	public record MoveResult(int moved, List<String> problems) {}

	/**
	 * Move all books into {@code destination} — a rename where possible, otherwise a
	 * copy-then-delete, so it works across volumes. Books that can't be moved are
	 * named in the result.
	 */
	public MoveResult moveBooksTo(File destination, Consumer<String> progress)
			throws IOException {
		Files.createDirectories(destination.toPath());
		List<String> problems = new ArrayList<>();
		int moved = 0;
		// The names are taken from the current books folder; this method never changes booksDir,
		// so the caller must switch folders itself.
		for (String name : listBooks()) {
			File from = new File(booksDir, name);
			File to = new File(destination, name);
			// For example, if "Novel" and "Novel (2)" are both taken, the book lands in "Novel
			// (3)".
			for (int n = 2; to.exists(); n++) // never overwrite a book already there
				to = new File(destination, name + " (" + n + ")");
			if (progress != null)
				progress.accept(name);
			try {
				moveTree(from.toPath(), to.toPath());
				moved++;
			} catch (IOException e) {
				problems.add(name + ": " + e.getMessage());
			}
		}
		return new MoveResult(moved, problems);
	}

	private static void moveTree(Path source, Path target) throws IOException {
		try {
			// Any move failure, cross-volume or not, falls through to copy-and-delete.
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
			return; // same volume: a straight rename
		} catch (IOException sameVolumeFailed) {
			// different volume: copy down, then remove the original
		}
		List<Path> contents;
		try (Stream<Path> walk = Files.walk(source)) {
			// Sorting puts each directory before its contents (a parent path sorts ahead of its
			// children), so every target directory exists before its files are copied into it.
			contents = walk.sorted().collect(Collectors.toList());
		}
		for (Path p : contents) {
			// The relative path goes through toString so that source and target may be on
			// different file systems.
			Path dest = target.resolve(source.relativize(p).toString());
			if (Files.isDirectory(p))
				Files.createDirectories(dest);
			else
				Files.copy(p, dest, StandardCopyOption.COPY_ATTRIBUTES);
		}
		// Only after the copy completes, delete the original, deepest entries first.
		Collections.reverse(contents);
		// Reversed order deletes children before their parent directory, so each directory is
		// empty when it is removed.
		for (Path p : contents)
			Files.deleteIfExists(p);
	}

	/** A file inside JustWrite's app-data folder. */
	public File dataFile(String name) {
		return new File(root, name);
	}

	File trashDir() {
		return new File(root, "Trash");
	}

	/** Book-folder names, in natural order. */
	public List<String> listBooks() {
		List<String> books = new ArrayList<>();
		File[] files = booksDir.listFiles(Library::looksLikeBook);
		if (files != null)
			for (File f : files)
				books.add(f.getName());
		// Natural order, so "Book 2" sorts before "Book 10".
		books.sort(Files2.NATURAL_ORDER);
		return books;
	}

	public String titleOf(String folder) {
		String title = propertiesOf(folder).getProperty("title");
		return title == null || title.isBlank() ? folder : title;
	}

	/** Whether the book is marked as the sample book. */
	public boolean isSample(String folder) {
		return "true".equals(propertiesOf(folder).getProperty("sample"));
	}

	private Properties propertiesOf(String folder) {
		Properties props = new Properties();
		File propsFile = new File(new File(booksDir, folder), Book.PROPERTIES_FILE);
		if (propsFile.isFile())
			try {
				props.load(new StringReader(Files2.decodeText(Files.readAllBytes(propsFile.toPath()))));
			} catch (IOException | IllegalArgumentException ignored) {
				// a corrupt properties file just shows the folder name
			}
		return props;
	}

	public Book open(String folder) throws IOException {
		return Book.open(new File(booksDir, folder), trashDir());
	}

	/** Creates the book in its own folder named after it. */
	public Book create(String title) throws IOException, UserException {
		String name = title == null ? "" : title.trim();
		String folderName = Files2.safeFileName(name);
		if (folderName.isEmpty())
			throw new UserException("Please enter a name for your book.");
		// The case-insensitive check blocks "novel" when "Novel" exists, even on case-sensitive
		// file systems; exists() also catches a folder that isn't a book.
		if (findFolder(folderName) != null || new File(booksDir, folderName).exists())
			throw new UserException("There's already a book or folder called “" + folderName + "” here.\n"
					+ "Please choose a different name.");
		File dir = new File(booksDir, folderName);
		Files.createDirectories(dir.toPath());
		Book book = Book.open(dir, trashDir());
		// When the folder name differs from the writer's exact name, the title keeps it.
		if (!name.equals(folderName))
			book.setTitle(name);
		book.saveIndex();
		return book;
	}

	/** Renames folder and title to match; a case-only change of the same book is allowed. */
	public Book rename(Book book, String title) throws IOException, UserException {
		String name = title == null ? "" : title.trim();
		String folderName = Files2.safeFileName(name);
		if (folderName.isEmpty())
			throw new UserException("Please enter a name for your book.");
		File from = book.dir();
		String other = findFolder(folderName);
		// Exact match: the folder name doesn't change, so no move happens.
		boolean sameBook = folderName.equals(from.getName());
		// A case-insensitive match is allowed only when it is this book's own folder.
		if (other != null && !other.equalsIgnoreCase(from.getName()))
			throw new UserException("You already have a book called “" + folderName + "”.\n"
					+ "Please choose a different name.");
		File to = new File(booksDir, folderName);
		if (!sameBook && other == null && to.exists())
			throw new UserException("There's already a folder called “" + folderName + "” here.\n"
					+ "Please choose a different name.");
		if (!sameBook) {
			if (other != null) { // case-only rename on case-insensitive file systems
				// On a case-insensitive file system, a direct move from "novel" to "Novel" would
				// count as a move onto an existing file, so the folder goes through a hidden
				// staging name first.
				File staging = new File(booksDir, "." + folderName + ".renaming");
				Files.move(from.toPath(), staging.toPath());
				Files.move(staging.toPath(), to.toPath());
			} else {
				Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
			}
		}
		Book moved = Book.open(to, trashDir());
		// Keep the writer's exact name as the title only when it differs from the folder name.
		moved.setTitle(name.equals(folderName) ? null : name);
		return moved;
	}

	/** Moves the book folder to the trash. */
	public String trash(Book book) throws IOException {
		return Files2.moveToTrash(book.dir(), trashDir());
	}

	/** Existing folder whose name matches case-insensitively. */
	private String findFolder(String name) {
		// The lowercasing uses Locale.ROOT so the result doesn't depend on the user's language.
		for (String existing : listBooks())
			if (existing.toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT)))
				return existing;
		return null;
	}
}

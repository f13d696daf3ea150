package justwrite.spell;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import justwrite.Files2;

import org.apache.lucene.analysis.hunspell.Dictionary;
import org.apache.lucene.analysis.hunspell.Hunspell;
import org.apache.lucene.analysis.hunspell.SortingStrategy;
import org.apache.lucene.analysis.hunspell.TimeoutPolicy;

/**
 * Spell-checking with Apache Lucene's Hunspell implementation.
 *
 * <p>Dictionaries are Hunspell {@code .aff}/{@code .dic} pairs; bundled ones ship in the jar, the
 * rest are downloaded on demand and stored per-user. Personal words and "ignore"d words are
 * honoured. {@link #detectFamily} picks a language family from small stopword lists, and when the
 * detected family has a dictionary that isn't installed, {@link Result#suggestedDownload()} names it.
 *
 * <p>All spelling work happens on one background thread; {@link #check(String, String, String)}
 * returns a future.
 */
public final class SpellChecker {

  /** "auto", or a code from {@link Language#ALL}. */
  public static final String AUTO = "auto";

  /**
   * @param suggestedDownload the first catalog entry of the detected family that isn't installed,
   *     when the text was checked in another family — or null.
   */
  public record Result(List<int[]> misspelled, Language language, Language suggestedDownload) {}

  private final File dataDir;
  /**
   * With a single daemon thread, all dictionary access is serialised and the thread never keeps
   * the JVM alive on exit.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "JustWrite spelling");
    thread.setDaemon(true);
    return thread;
  });

  /** Loaded dictionaries, keyed by {@link Language#code()} ("en-GB"). Touched only from the worker. */
  private final Map<String, Hunspell> loaded = new HashMap<>();

  /**
   * A TreeSet keeps the saved file and personalWords() in alphabetical order.
   */
  private final Set<String> personal = Collections.synchronizedSet(new TreeSet<>());
  private final Set<String> ignored = Collections.synchronizedSet(new HashSet<>());
  /** Set while the personal dictionary file exists but couldn't be read. */
  private boolean personalUnread;

  public SpellChecker(File dataDir) {
    this.dataDir = dataDir;
    loadPersonal();
  }

  // --- dictionaries ----------------------------------------------------------

  /** The per-user folder holding a language's downloaded dictionary. */
  private File folder(Language language) {
    return new File(new File(dataDir, "dictionaries"), language.code());
  }

  /** Whether a language can be spell-checked right now — bundled ships with the jar, the rest need download. */
  public boolean isInstalled(Language language) {
    return language.bundled()
        || (new File(folder(language), "index.aff").isFile()
            && new File(folder(language), "index.dic").isFile());
  }

  /** The dictionaries available right now, in catalog order. */
  public List<Language> installed() {
    List<Language> out = new ArrayList<>();
    for (Language language : Language.ALL) {
      if (isInstalled(language)) {
        out.add(language);
      }
    }
    return out;
  }

  /** The sensible starting language for this machine: its region's English. */
  public static Language defaultLanguage() {
    // Any country other than the US, including an empty one, gets British English.
    return Language.byCode("US".equals(Locale.getDefault().getCountry()) ? "en-US" : "en-GB");
  }

  /**
   * Downloads a language's files and installs them, on the caller's thread. All three files are
   * fetched to memory and must load as a dictionary before anything is written to disk, so a failed
   * download or verification leaves an existing dictionary untouched.
   *
   * @throws IOException when the download or the files themselves fail
   */
  public void download(Language language, Consumer<String> progress) throws IOException {
    HttpClient client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .proxy(ProxySelector.getDefault()) // honour http.proxyHost — the JDK ignores system proxies by default
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    Map<String, byte[]> fetched = new HashMap<>();
    for (String name : new String[] {"index.aff", "index.dic", "license"}) {
      if (progress != null) {
        progress.accept("Downloading " + language.name() + " (" + name + ")…");
      }
      try {
        HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(language.url(name)))
                .timeout(Duration.ofMinutes(2)) // bounded: a stalled download must not hang forever
                .header("User-Agent", "JustWrite")
                .build(),
            HttpResponse.BodyHandlers.ofByteArray());
        // Redirects have already been followed, so any status other than 200 here is a real
        // failure.
        if (response.statusCode() != 200) {
          throw new IOException("The dictionary server replied " + response.statusCode() + " for " + name + ".");
        }
        fetched.put(name, response.body());
      } catch (InterruptedException e) {
        // The interrupt flag is restored before wrapping, so the caller can still see that its
        // thread was interrupted.
        Thread.currentThread().interrupt();
        throw new IOException("Download interrupted.");
      }
    }
    // the files must prove themselves before they may be saved
    try {
      // The licence file is fetched and later written, but it takes no part in this check.
      load(new ByteArrayInputStream(fetched.get("index.aff")), new ByteArrayInputStream(fetched.get("index.dic")));
    } catch (Exception e) {
      throw new IOException("The downloaded " + language.name() + " dictionary couldn't be read.", e);
    }
    File folder = folder(language);
    Files.createDirectories(folder.toPath());
    // Each file is written atomically on its own, so a failure between two writes can leave a new
    // .aff next to an old .dic.
    for (Map.Entry<String, byte[]> file : fetched.entrySet()) {
      Files2.writeAtomically(new File(folder, file.getKey()), file.getValue());
    }
  }

  /** Parses a Hunspell dictionary from its .aff and .dic streams, closing both. */
  private static Hunspell load(InputStream aff, InputStream dic) throws Exception {
    // The resources bind the caller's streams so both are closed even if parsing throws. The parse
    // itself reads the original references, which are the same objects.
    try (InputStream affStream = aff; InputStream dicStream = dic) {
      Dictionary dictionary = new Dictionary(aff, List.of(dic), false, SortingStrategy.inMemory());
      return new Hunspell(dictionary, TimeoutPolicy.RETURN_PARTIAL_RESULT, () -> {});
    }
  }

  /** Loads a language's dictionary on first use. Null when it can't be loaded. */
  private Hunspell hunspell(Language language) {
    // This runs only on the worker thread, since the HashMap isn't synchronized. A null result
    // isn't stored, so a dictionary that failed to load is tried again on the next use.
    return loaded.computeIfAbsent(language.code(), code -> {
      try {
        if (language.bundled()) {
          InputStream aff = SpellChecker.class.getResourceAsStream("/dictionaries/" + code + "/index.aff");
          InputStream dic = SpellChecker.class.getResourceAsStream("/dictionaries/" + code + "/index.dic");
          if (aff == null || dic == null) {
            return null;
          }
          return load(aff, dic);
        }
        File folder = folder(language);
        return load(
            Files.newInputStream(new File(folder, "index.aff").toPath()),
            Files.newInputStream(new File(folder, "index.dic").toPath()));
      } catch (Exception e) {
        System.err.println("JustWrite: couldn't load the " + language.name() + " dictionary: " + e);
        return null;
      }
    });
  }

  /** Finds the misspelled words in {@code text}, as {start, end} ranges, with no book words. */
  public Future<Result> check(String text, String choice, String whenAuto) {
    return check(text, choice, whenAuto, Set.of());
  }

  /**
   * @param choice {@link #AUTO} to detect, or a language code from {@link Language#ALL}.
   * @param whenAuto the language to use when {@code choice} isn't an installed language, or null.
   * @param bookWords words accepted as correct, lower-case with plain apostrophes.
   */
  public Future<Result> check(String text, String choice, String whenAuto, Set<String> bookWords) {
    return worker.submit(() -> {
      Language language = resolve(text, choice, whenAuto);
      // When the text's detected family differs from the language used, suggest a download.
      Language suggestion = null;
      // A download is suggested only when the language is detected automatically. An explicit
      // choice or a book language suppresses it, even if that language turned out not to be
      // installed.
      if (AUTO.equals(choice) && (whenAuto == null || whenAuto.isBlank())) {
        String family = detectFamily(text);
        if (family != null && !family.equals(language.family())) {
          for (Language candidate : Language.ALL) {
            // This picks the first uninstalled entry of the family in catalog order. When every
            // language of the family is installed, the suggestion stays null.
            if (candidate.family().equals(family) && !isInstalled(candidate)) {
              suggestion = candidate;
              break;
            }
          }
        }
      }
      Hunspell dictionary = hunspell(language);
      List<int[]> misspelled = new ArrayList<>();
      if (dictionary != null) {
        Map<String, Boolean> verdict = new HashMap<>(); // each distinct word is judged once
        for (int[] range : words(text)) {
          String word = text.substring(range[0], range[1]);
          // The verdict is cached per exact spelling, so "The" and "the" are judged separately.
          // Personal or ignored words added during one check won't change words already judged in
          // that check.
          if (!verdict.computeIfAbsent(word, w -> correct(dictionary, w) || isBookWord(w, bookWords))) {
            misspelled.add(range);
          }
        }
      }
      return new Result(misspelled, language, suggestion);
    });
  }

  /** Corrections for {@code word}, best first, at most seven. Blocks briefly — call off the UI thread. */
  public List<String> suggest(String word, Language language) {
    try {
      return worker.submit(() -> {
        Hunspell dictionary = hunspell(language);
        if (dictionary == null) {
          return List.<String>of();
        }
        // Suggest for the plain-apostrophe form, then hand back the word's own curly apostrophe.
        String typographic = word.contains("\u2019") ? "\u2019" : null;
        // A timeout keeps a pathological word from freezing the spell menu; a partial list beats none.
        List<String> out = new ArrayList<>();
        // The 1500 is Hunspell's own time budget. Under RETURN_PARTIAL_RESULT, whatever was found
        // in that time is returned.
        for (String suggestion : dictionary.suggest(normalize(word), 1500)) {
          // Every plain apostrophe in a suggestion becomes curly, but only when the word typed
          // contained U+2019.
          out.add(typographic != null ? suggestion.replace("'", typographic) : suggestion);
          if (out.size() == 7) {
            break;
          }
        }
        return out;
      }).get(2500, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      return List.of();
    }
  }

  /** The language for a text: the explicit choice, or the book's own, or the family vote. */
  private Language resolve(String text, String choice, String whenAuto) {
    if (choice != null && !AUTO.equals(choice)) {
      Language named = Language.byCode(choice);
      if (named != null && isInstalled(named)) {
        return named;
      }
    }
    if (whenAuto != null && !whenAuto.isBlank()) {
      Language book = Language.byCode(whenAuto);
      if (book != null && isInstalled(book)) {
        return book;
      }
    }
    Language fallback = defaultLanguage();
    String family = detectFamily(text);
    if (family == null) {
      return fallback;
    }
    Language best = null;
    // Starting at -1 lets a language that accepts no words still win, so any usable dictionary of
    // the family beats the default.
    double bestScore = -1;
    // Installed languages of the family compete on how many of the opening words they accept.
    List<String> sample = sampleWords(text, 300);
    for (Language language : installed()) {
      if (!language.family().equals(family)) {
        continue;
      }
      Hunspell dictionary = hunspell(language);
      if (dictionary == null) {
        continue;
      }
      int hits = 0;
      for (String word : sample) {
        if (correct(dictionary, word)) {
          hits++;
        }
      }
      // Scores are integer hit counts, so the 0.5 bonus can break a tie but can never outweigh a
      // single extra hit.
      double score = hits + (language == fallback ? 0.5 : 0); // ties go to the user's own language
      if (score > bestScore) {
        bestScore = score;
        best = language;
      }
    }
    // The default is returned even when it isn't installed. In that case hunspell() may give null,
    // and check() then reports no misspellings.
    return best != null ? best : fallback;
  }

  /** Up to {@code max} words from the start of the text, as strings. */
  private List<String> sampleWords(String text, int max) {
    List<String> out = new ArrayList<>();
    for (int[] range : words(text)) {
      out.add(text.substring(range[0], range[1]));
      if (out.size() >= max) {
        break;
      }
    }
    return out;
  }

  /** A single word, as Hunspell would judge it. */
  private boolean correct(Hunspell dictionary, String word) {
    // A word with no lower-case letters and at least one letter counts as an acronym. Single
    // characters are also accepted, so "I" and "a" are never flagged.
    if (word.length() < 2 || isAllCaps(word)) {
      return true; // too short to judge, or an acronym
    }
    String lower = word.toLowerCase(Locale.ROOT);
    // Personal and ignored words are matched in lower case, so adding "Paris" also accepts
    // "paris".
    if (personal.contains(lower) || ignored.contains(lower)) {
      return true;
    }
    String spelled = normalize(word);
    if (dictionary.spell(spelled)) {
      return true;
    }
    // possessives: 'Ireland's' is only right if 'Ireland' is
    if (spelled.endsWith("'s") || spelled.endsWith("'S")) {
      return dictionary.spell(spelled.substring(0, spelled.length() - 2));
    }
    return false;
  }

  /** Whether the book's own vocabulary — invented places, characters — vouches for the word. */
  private static boolean isBookWord(String word, Set<String> bookWords) {
    if (bookWords.isEmpty()) {
      return false;
    }
    String lower = normalize(word).toLowerCase(Locale.ROOT);
    return bookWords.contains(lower)
        || lower.endsWith("'s") && bookWords.contains(lower.substring(0, lower.length() - 2));
  }

  /** Hunspell's tables are plain; curly marks count as the apostrophe they stand for. */
  private static String normalize(String word) {
    return word.replace('\u2019', '\'').replace('\u2018', '\'');
  }

  private static boolean isAllCaps(String word) {
    boolean letter = false;
    for (int i = 0; i < word.length(); i++) {
      char c = word.charAt(i);
      if (Character.isLowerCase(c)) {
        return false;
      }
      letter |= Character.isLetter(c);
    }
    return letter;
  }

  /**
   * Finds the words of a text: runs of letters and non-spacing marks, with internal apostrophes.
   * Words touching digits, @, /, _, a preceding backslash, or a dot followed by a letter are left
   * out as code, addresses or file names.
   *
   * @return {start, end} ranges of the words.
   */
  public static List<int[]> words(String text) {
    List<int[]> out = new ArrayList<>();
    int n = text.length();
    int i = 0;
    while (i < n) {
      if (!Character.isLetter(text.charAt(i))) {
        i++;
        continue;
      }
      int start = i;
      while (i < n) {
        char c = text.charAt(i);
        // Combining marks are part of the word but can never start one, since only a letter begins
        // a word.
        if (Character.isLetter(c) || Character.getType(c) == Character.NON_SPACING_MARK) {
          i++; // letters, combining marks within (Hebrew, Arabic, Thai etc.)
        } else if ((c == '\'' || c == '\u2019') && i + 1 < n && Character.isLetter(text.charAt(i + 1))) {
          i++; // internal apostrophe
        } else {
          break;
        }
      }
      char before = start > 0 ? text.charAt(start - 1) : ' ';
      char after = i < n ? text.charAt(i) : ' ';
      // 'photo.jpg': a dot directly followed by a letter joins a name to its extension
      boolean dotted = after == '.' && i + 1 < n && Character.isLetter(text.charAt(i + 1));
      // A word is dropped when it touches a digit, @, / or _ on either side, follows a backslash,
      // or ends at a dot that a letter follows. "v2", "user@host", "src/main", "a_b" and
      // "photo.jpg" all yield no word, while "end." at a sentence's close still counts.
      boolean skip =
          Character.isDigit(before)
              || Character.isDigit(after)
              || before == '@'
              || after == '@'
              || before == '/'
              || after == '/'
              || before == '_'
              || after == '_'
              || before == '\\'
              || dotted;
      if (!skip) {
        out.add(new int[] {start, i});
      }
    }
    return out;
  }

  // --- language detection: a small stopword lexicon per family ---------------

  /** Each covered language's most frequent function words. */
  private static final Map<String, Set<String>> STOPWORDS = new HashMap<>();

  static {
    stop("en", "the and of to a in is it that was he she for on with as his her you i not but had at they be this have from were said");
    stop("fr", "le la les de des et un une est que qui dans pour pas sur il elle je ne au du avec se ce en son sa mais était plus");
    stop("es", "el la los las de y que en un una es por con para no se su al lo como pero del le mi muy estaba ella había");
    stop("de", "der die das und ist nicht ein eine zu den von mit sich des auf für im dem auch es sie er ich war aber wie wir");
    stop("it", "il la di che e è un una per non in del della con si lo gli le ma sono al da come era più anche");
    stop("pt", "o a os as de que e do da em um uma para com não se por mais ao ele ela na no mas foi como");
    stop("nl", "de het een en van is dat niet in op te zijn met voor hij ze ik er maar was aan ook om als bij");
    stop("sv", "och att det som en är på av för med jag inte har till den han hon var de ett men om så vi");
    stop("da", "og at det er en til på af for med jeg ikke har den han hun var de et men som så vi kan");
    stop("nb", "og å det er en til på av for med jeg ikke har den han hun var de et men som så vi kan");
    stop("pl", "i w na z się nie to jest że do o jak ale co po tak za od był jego ich już");
    stop("cy", "y yr a ac i o yn ei mae roedd wedi ar fel ond hi fe nhw gyda ddim bod");
  }

  private static void stop(String code, String words) {
    STOPWORDS.put(code, new HashSet<>(List.of(words.split(" "))));
  }

  /**
   * The language family ("cy", "en", "fr", …) whose stopwords are most frequent in a text, or null
   * when the evidence is weak.
   */
  public static String detectFamily(String text) {
    List<int[]> ranges = words(text);
    // Texts of fewer than 12 words never get a family, so short notes fall back to an explicit or
    // default language.
    if (ranges.size() < 12) {
      return null;
    }
    Map<String, Integer> counts = new HashMap<>();
    int seen = 0;
    for (int[] range : ranges) {
      String word = text.substring(range[0], range[1]).toLowerCase(Locale.ROOT);
      // One word may score for several families at once ("de" counts for fr, es, pt, nl, sv, da
      // and nb). Ties in the final count go to whichever family the HashMap yields first.
      for (Map.Entry<String, Set<String>> entry : STOPWORDS.entrySet()) {
        if (entry.getValue().contains(word)) {
          counts.merge(entry.getKey(), 1, Integer::sum);
        }
      }
      // Every word counts toward the sample size, whether it is a stopword or not.
      if (++seen >= 600) {
        break; // only the opening is sampled
      }
    }
    String best = null;
    int bestCount = 0;
    for (Map.Entry<String, Integer> entry : counts.entrySet()) {
      if (entry.getValue() > bestCount) {
        bestCount = entry.getValue();
        best = entry.getKey();
      }
    }
    // The winning family needs at least 3 hits and at least 8% of the words sampled. With 100
    // words that is 8 hits; with 20 words it is 3, because 1.6 is below the floor. The maximum of
    // 600 words sampled puts the bar at 48.
    double threshold = Math.max(3, seen * 0.08); // rare traces are just names and borrowings
    return bestCount >= threshold ? best : null;
  }

  // --- personal dictionary ---------------------------------------------------

  /** Adds a word to the per-user dictionary, so it's never flagged again. */
  public void addToDictionary(String word) {
    personal.add(word.toLowerCase(Locale.ROOT));
    savePersonal();
  }

  /** Ignores a word for this session only. */
  public void ignore(String word) {
    ignored.add(word.toLowerCase(Locale.ROOT));
  }

  public List<String> personalWords() {
    synchronized (personal) {
      return new ArrayList<>(personal);
    }
  }

  /** Replaces the personal dictionary. */
  public void setPersonalWords(List<String> words) {
    synchronized (personal) {
      personal.clear();
      for (String word : words) {
        // Words are trimmed before lower-casing, so " Foo " is stored as "foo". Duplicates
        // collapse in the set.
        if (!word.isBlank()) {
          personal.add(word.trim().toLowerCase(Locale.ROOT));
        }
      }
    }
    savePersonal();
  }

  private File personalFile() {
    return new File(dataDir, "personal-dictionary.txt");
  }

  private void loadPersonal() {
    File file = personalFile();
    personalUnread = false;
    if (file.isFile()) {
      try {
        // Any line ending is accepted. A read or decode failure leaves the personal set empty
        // rather than failing construction, and marks the file as not yet read.
        for (String line : Files2.decodeText(Files.readAllBytes(file.toPath())).split("\\R")) {
          if (!line.isBlank()) {
            personal.add(line.trim().toLowerCase(Locale.ROOT));
          }
        }
      } catch (IOException e) {
        personalUnread = true;
      }
    }
  }

  private void savePersonal() {
    // A file that couldn't be read is read again first, and never saved over while it can't be,
    // so the words it holds are kept.
    if (personalUnread) loadPersonal();
    if (personalUnread) return;
    StringBuilder sb = new StringBuilder();
    // The save works from a copy taken under the lock, so concurrent edits can't break iteration.
    for (String word : personalWords()) {
      sb.append(word).append('\n');
    }
    try {
      Files2.writeAtomically(personalFile(), sb.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException ignored) {
    }
  }
}

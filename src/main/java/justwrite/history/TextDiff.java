package justwrite.history;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import justwrite.RtfStore;

/**
 * Word-level comparison between two chapters' texts, guided by paragraphs:
 * paragraphs that are unchanged are kept as a whole; only where paragraphs
 * differ do we descend to words.
 */
public final class TextDiff {

    public enum Op { SAME, REMOVED, ADDED }

    public record Part(Op op, String text) {}

    // largest alignment table attempted; past this we show old and new whole instead
    private static final long MAX_CELLS = 2_000_000;

    // a word, a run of whitespace, or a lone symbol
    private static final Pattern TOKEN = Pattern.compile("\\w+|\\s+|[^\\w\\s]", Pattern.UNICODE_CHARACTER_CLASS);

    private TextDiff() {}

    public static List<Part> diff(String oldText, String newText) {
        List<String> oldParas = paragraphs(oldText);
        List<String> newParas = paragraphs(newText);
        List<Part> parts = new ArrayList<>();
        int[][] table = lcs(oldParas, newParas);
        if (table == null) {
            // The word pass still gets the whole texts, and falls back to whole REMOVED and ADDED
            // parts if the tokens are too many as well.
            words(oldText, newText, parts);     // too many paragraphs to align; compare word by word
            return merge(parts);
        }
        int i = 0, j = 0;
        StringBuilder removed = new StringBuilder();   // runs of changed paragraphs,
        StringBuilder added = new StringBuilder();     // compared word by word when flushed
        while (i < oldParas.size() || j < newParas.size()) {
            // Equal paragraphs are taken at once without consulting the table; the changed runs
            // gathered so far are flushed first so SAME stays between them in order.
            if (i < oldParas.size() && j < newParas.size() && oldParas.get(i).equals(newParas.get(j))) {
                flush(removed, added, parts);
                parts.add(new Part(Op.SAME, oldParas.get(i)));
                i++;
                j++;
            } else if (j < newParas.size() && (i == oldParas.size() || table[i][j + 1] >= table[i + 1][j])) {
                added.append(newParas.get(j++));
            } else {
                removed.append(oldParas.get(i++));
            }
        }
        flush(removed, added, parts);
        return merge(parts);
    }

    private static void flush(StringBuilder removed, StringBuilder added, List<Part> parts) {
        if (removed.isEmpty() && added.isEmpty()) return;
        if (removed.isEmpty()) {
            parts.add(new Part(Op.ADDED, added.toString()));
        } else if (added.isEmpty()) {
            parts.add(new Part(Op.REMOVED, removed.toString()));
        } else {
            // Only a run holding both removals and additions is worth a word comparison; a
            // one-sided run is reported whole.
            words(removed.toString(), added.toString(), parts);
        }
        removed.setLength(0);
        added.setLength(0);
    }

    private static void words(String oldText, String newText, List<Part> parts) {
        List<String> oldTokens = tokens(oldText);
        List<String> newTokens = tokens(newText);
        int[][] table = lcs(oldTokens, newTokens);
        if (table == null) {
            parts.add(new Part(Op.REMOVED, oldText));
            parts.add(new Part(Op.ADDED, newText));
            return;
        }
        int i = 0, j = 0;
        while (i < oldTokens.size() || j < newTokens.size()) {
            if (i < oldTokens.size() && j < newTokens.size() && oldTokens.get(i).equals(newTokens.get(j))) {
                parts.add(new Part(Op.SAME, oldTokens.get(i)));
                i++;
                j++;
            } else if (j < newTokens.size() && (i == oldTokens.size() || table[i][j + 1] >= table[i + 1][j])) {
                parts.add(new Part(Op.ADDED, newTokens.get(j++)));
            } else {
                parts.add(new Part(Op.REMOVED, oldTokens.get(i++)));
            }
        }
    }

    /** Longest common subsequence lengths, computed back to front so the walk
        above reads forward; null when the texts are too large to line up. */
    private static int[][] lcs(List<String> a, List<String> b) {
        // The product is taken in long so two large sizes can't overflow int before the cap check;
        // e.g. 1,500 by 1,500 tokens is 2,253,001 cells, past the cap.
        long cells = (long) (a.size() + 1) * (b.size() + 1);
        if (cells > MAX_CELLS) return null;
        int[][] table = new int[a.size() + 1][b.size() + 1];
        for (int i = a.size() - 1; i >= 0; i--) {
            for (int j = b.size() - 1; j >= 0; j--) {
                table[i][j] = a.get(i).equals(b.get(j))
                        ? table[i + 1][j + 1] + 1
                        : Math.max(table[i + 1][j], table[i][j + 1]);
            }
        }
        return table;
    }

    /** Paragraphs keep their line break, so they reassemble into the text. */
    static List<String> paragraphs(String text) {
        List<String> result = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                // Each paragraph ends with its '\n'; a final paragraph without one is added after
                // the loop, and empty text gives no paragraphs.
                result.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < text.length()) result.add(text.substring(start));
        return result;
    }

    /** Words and separators are both kept (whitespace included), so the
        tokens reassemble into exactly the text that was given. */
    static List<String> tokens(String text) {
        List<String> result = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.find()) {
            // Text between matches is kept as its own token, so nothing the pattern skips is lost
            // and the tokens always join back to the input.
            if (matcher.start() > end) result.add(text.substring(end, matcher.start()));
            result.add(matcher.group());
            end = matcher.end();
        }
        if (end < text.length()) result.add(text.substring(end));
        return result;
    }

    /** Joins neighbouring parts of the same kind and drops empty ones. */
    private static List<Part> merge(List<Part> parts) {
        List<Part> result = new ArrayList<>();
        for (Part part : parts) {
            // Empty parts arise from empty paragraphs or texts in the fallback; dropping them
            // before joining keeps neighbours of one kind together.
            if (part.text().isEmpty()) continue;
            if (!result.isEmpty() && result.get(result.size() - 1).op() == part.op()) {
                Part last = result.remove(result.size() - 1);
                result.add(new Part(part.op(), last.text() + part.text()));
            } else {
                result.add(part);
            }
        }
        return result;
    }

    /** Words added and removed: {added, removed}. */
    public static int[] wordChanges(List<Part> parts) {
        int added = 0, removed = 0;
        for (Part part : parts) {
            if (part.op() == Op.ADDED) {
                // Counts per merged part, so a word split by a SAME stretch counts once in each
                // part that holds it.
                added += RtfStore.countWords(part.text());
            } else if (part.op() == Op.REMOVED) {
                removed += RtfStore.countWords(part.text());
            }
        }
        return new int[] {added, removed};
    }
}

package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

import justwrite.spell.Language;
import justwrite.spell.SpellChecker;

/**
 * Drives the misspelled-word markers (red squiggles) for a single editor.
 *
 * <p>Checks run after a short pause, and a word being actively typed is
 * skipped so markers never pop up mid-word.
 */
public final class SpellingController {

    /** Wired by the main window. */
    public interface Host {
        boolean enabled();
        String bookLanguage();
        Set<String> bookWords();
        /** Reports the language the text was judged in, and a dictionary to
         *  suggest downloading. */
        void checked(Language language, Language suggestedDownload);
    }

    private static final int MAX_MARKS = 3000;

    private final JTextPane editor;
    private final SpellChecker spell;
    private final Host host;
    private final Squiggle squiggle = new Squiggle();
    private final Timer timer;
    private Document watched;
    /**
     * Any edit or clear() bumps this, so a background result whose number no longer matches is
     * dropped instead of marking offsets in changed text.
     */
    private int generation;     // bumped to drop stale results
    /**
     * When false, check() passes caret -1, so no word is held back; loads and explicit rechecks
     * therefore show every squiggle at once.
     */
    private boolean typed;      // edits since the last check (caret is near them)
    // While the caret sits inside the word being typed, its squiggle is held
    // back (otherwise it pops up letter by letter) and reappears the moment
    // the caret leaves the word.
    private Position skipStart, skipEnd;
    private Language language;

    private final DocumentListener listener = new DocumentListener() {
        @Override public void insertUpdate(DocumentEvent e) { edited(); }
        @Override public void removeUpdate(DocumentEvent e) { edited(); }
        @Override public void changedUpdate(DocumentEvent e) { }
    };

    public SpellingController(JTextPane editor, SpellChecker spell, Host host) {
        this.editor = editor;
        this.spell = spell;
        this.host = host;
        // Checks run once the timer fires after a pause.
        this.timer = new Timer(450, e -> check());
        timer.setRepeats(false);
        // Once the caret leaves the held-back word, re-check so its squiggle
        // appears.
        editor.addCaretListener(e -> {
            if (skipStart == null) return;
            int dot = e.getDot();
            // The range is inclusive at both ends, so a caret just after the last letter still
            // counts as inside the word.
            if (dot < skipStart.getOffset() || dot > skipEnd.getOffset()) {
                skipStart = null;
                skipEnd = null;
                schedule(120);
            }
        });
    }

    public SpellChecker checker() { return spell; }
    public Language language() { return language; }

    /** Must be called when the editor's document is swapped (new book/load). */
    public void documentChanged() {
        // Detaching from the old document stops its edits from triggering checks of the new one.
        if (watched != null) watched.removeDocumentListener(listener);
        watched = editor.getDocument();
        watched.addDocumentListener(listener);
        clear();
        typed = false;
        schedule(60); // the loaded text: no caret to protect yet
    }

    /** Re-check soon, with no word held back. */
    public void recheck() {
        typed = false;
        schedule(60);
    }

    private void edited() {
        typed = true;
        generation++; // results computed against the old text are stale
        // Each keystroke restarts the 450 ms wait, so checks run only after typing pauses; a
        // shorter scheduled delay is overridden.
        timer.setInitialDelay(450);
        timer.restart();
    }

    private void schedule(int delayMs) {
        timer.setInitialDelay(delayMs);
        timer.restart();
    }

    public void clear() {
        generation++;
        Highlighter h = editor.getHighlighter();
        for (Highlighter.Highlight ht : h.getHighlights())
            if (ht.getPainter() == squiggle) h.removeHighlight(ht);
        skipStart = null;
        skipEnd = null;
    }

    private void check() {
        if (!host.enabled() || !editor.isEditable()) { clear(); return; }
        Document doc = editor.getDocument();
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            return;
        }
        int gen = ++generation;
        // The caret is sampled now, matching the text snapshot, not when the result arrives.
        int caret = typed ? editor.getCaretPosition() : -1;
        typed = false;
        Future<SpellChecker.Result> future =
                spell.check(text, SpellChecker.AUTO, host.bookLanguage(), host.bookWords());
        new SwingWorker<SpellChecker.Result, Void>() {
            @Override protected SpellChecker.Result doInBackground() throws Exception {
                // Blocks a worker thread, not the event thread; done() runs back on the event
                // thread.
                return future.get();
            }
            @Override protected void done() {
                // The document check also drops results when the editor's document was swapped in
                // the meantime.
                if (gen != generation || editor.getDocument() != doc) return;
                try {
                    apply(get(), caret);
                } catch (Exception ignored) { }
            }
        }.execute();
    }

    private void apply(SpellChecker.Result result, int caretPos) {
        Highlighter h = editor.getHighlighter();
        for (Highlighter.Highlight ht : h.getHighlights())
            if (ht.getPainter() == squiggle) h.removeHighlight(ht);
        skipStart = null;
        skipEnd = null;
        int count = 0;
        for (int[] span : result.misspelled()) {
            // Caret inside the word or at its edge: hold the squiggle back.
            if (caretPos >= span[0] && caretPos <= span[1]) {
                try {
                    skipStart = editor.getDocument().createPosition(span[0]);
                    skipEnd = editor.getDocument().createPosition(span[1]);
                } catch (BadLocationException ignored) { }
                continue;
            }
            try {
                h.addHighlight(span[0], span[1], squiggle);
            } catch (BadLocationException ignored) { }
            // Highlights are capped at MAX_MARKS to bound painting cost on very long texts;
            // held-back words do not count toward it.
            if (++count >= MAX_MARKS) break;
        }
        language = result.language();
        host.checked(result.language(), result.suggestedDownload());
    }

    /** The squiggle spanning {@code offset}, or null when that word is fine. */
    public int[] misspelledAt(int offset) {
        for (Highlighter.Highlight ht : editor.getHighlighter().getHighlights()) {
            if (ht.getPainter() == squiggle
                    && offset >= ht.getStartOffset() && offset <= ht.getEndOffset())
                return new int[] { ht.getStartOffset(), ht.getEndOffset() };
        }
        return null;
    }

    /** Drops the squiggles for that word right away instead of waiting for
     *  the next check. */
    public void forget(String word) {
        Highlighter h = editor.getHighlighter();
        for (Highlighter.Highlight ht : h.getHighlights()) {
            if (ht.getPainter() != squiggle) continue;
            try {
                // Compared case-insensitively, so "Teh" and "teh" are both dropped.
                if (editor.getDocument().getText(ht.getStartOffset(),
                        ht.getEndOffset() - ht.getStartOffset()).equalsIgnoreCase(word))
                    h.removeHighlight(ht);
            } catch (BadLocationException ignored) { }
        }
    }

    public List<String> suggestions(String word) {
        // Empty until a first check has reported a language.
        return language == null ? List.of() : spell.suggest(word, language);
    }

    /**
     * The wavy underline, drawn as a zigzag of short segments.
     */
    private static final class Squiggle extends LayeredHighlighter.LayerPainter {

        private static final float AMP = 1.6f, PERIOD = 4f;
        // Distance of the wave's base above the bottom of the line.
        private static final float DROP = 2.5f;

        @Override
        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
            // Draws only when the span lies on a single line.
            try {
                Rectangle r0 = c.modelToView2D(p0).getBounds();
                Rectangle r1 = c.modelToView2D(p1).getBounds();
                // Spans wrapping across lines draw nothing in this non-layered path.
                if (r0.y == r1.y)
                    draw(g, r0.x, r1.x, r0.y + r0.height);
            } catch (BadLocationException | NullPointerException ignored) { }
        }

        @Override
        public Shape paintLayer(Graphics g, int p0, int p1, Shape bounds,
                                JTextComponent c, View view) {
            try {
                Rectangle r = view.modelToView(p0, Position.Bias.Forward, p1,
                        Position.Bias.Backward, bounds).getBounds();
                draw(g, r.x, r.x + r.width, r.y + r.height);
                return r;
            } catch (BadLocationException ex) {
                return null;
            }
        }

        private static void draw(Graphics g, int x0, int x1, int baseline) {
            // Spans under 2 pixels wide are skipped.
            if (x1 - x0 < 2) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // Lighter red on dark themes.
            g2.setColor(Theme.current().dark() ? new Color(0xF2847A) : new Color(0xD93025));
            g2.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            float base = baseline - DROP;
            // Zigzag up and down in steps of half a period.
            float step = PERIOD / 2f;
            Path2D.Float path = new Path2D.Float();
            path.moveTo(x0, base);
            boolean up = true;
            for (float x = x0; x < x1; x += step) {
                // The down stroke goes only 0.4 px below the base, so the wave sits mostly above
                // it; with PERIOD 4 each segment is 2 px wide and the last is clipped to x1.
                path.lineTo(Math.min(x + step, x1), up ? base - AMP : base + 0.4f);
                up = !up;
            }
            g2.draw(path);
            g2.dispose();
        }
    }
}

/*
 * Builds a modal dialog that edits one writing goal and, optionally, a target word range for a
 * book, while previewing progress read from a ProgressLog. Every toggle click, field edit or
 * period change calls refresh(), which rebuilds the goal through preview() and pushes it into the
 * sentence cards, the progress bar, the chart and the book bar; preview() is the one place where
 * typed text becomes a Goal. choose() shows the dialog and blocks until it is disposed. Save
 * stores preview()'s goal in result and the ordered range in bookMin and bookMax, while Cancel,
 * Escape or closing the window leave result null. The constructor seeds the fields and selects a
 * toggle before it attaches listeners, then calls refresh() once before pack().
 */
package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import justwrite.ProgressLog;

/**
 * The "Writing goals" dialog.
 *
 * A goal is one number and one period: write {@code 500 words a day}, or
 * {@code 5 hours a week}.
 *
 * The dialog also shows how the writing is going: a progress card for the
 * current period (a bar plus a streak) and a small chart of the recent ones,
 * both read from the given {@link ProgressLog}.
 *
 * The dialog is modal and returns the typed goal, or {@code null} when it is
 * cancelled. Saving is the caller's business; the dialog only edits.
 */
public final class GoalsDialog extends JDialog {

    /**
     * Source for every figure in the progress card and chart; refresh() queries it again on each
     * edit rather than keeping results.
     */
    private final ProgressLog log;
    /**
     * Stays null until Save assigns it, which is how choose() tells a cancel from a save.
     */
    private ProgressLog.Goal result;

    /**
     * The constructor puts these in one ButtonGroup and selects one of them, so after seeding
     * exactly one is selected; preview() and refresh() read the kind from that selection rather
     * than from a stored field.
     */
    private final JToggleButton noneButton = card("No goal");
    private final JToggleButton wordsButton = card("Words");
    private final JToggleButton timeButton = card("Time");

    /**
     * Each field passes through numberField's filter, so its text is empty or at most seven
     * digits; the column count only sets the width.
     */
    private final JTextField wordsField = numberField(6);
    private final JTextField hoursField = numberField(3);
    private final JTextField minutesField = numberField(2);

    /**
     * Separate combos for the two kinds keep each sentence's own period when the user switches
     * kind; both list every Period constant.
     */
    private final JComboBox<ProgressLog.Period> wordsPeriod =
            new JComboBox<>(ProgressLog.Period.values());
    private final JComboBox<ProgressLog.Period> timePeriod =
            new JComboBox<>(ProgressLog.Period.values());

    /** The goal sentence swaps between "Write [500] words a [day]" and "Write for [1] h [0] min a [week]". */
    private final CardLayout sentenceCards = new CardLayout();
    /**
     * Its cards are named "none", "words" and "time", and refresh() shows them by those names.
     */
    private final JPanel sentence = new JPanel(sentenceCards);

    private final JLabel progressText = new JLabel(" ");
    private final JLabel detailText = new JLabel(" ");
    private final ProgressBar bar = new ProgressBar();
    private final JLabel chartTitle = new JLabel(" ");
    private final Chart chart = new Chart();
    private final JLabel note = new JLabel(" ");

    /** Target length range for the book, and where its current length sits. */
    private final JTextField minField = numberField(7);
    private final JTextField maxField = numberField(7);
    private final BookTargetBar bookBar = new BookTargetBar();
    private final JLabel bookText = new JLabel(" ");
    /**
     * Fixed for the life of the dialog; only refresh() uses it, feeding it to bookBar and
     * bookText.
     */
    private final int bookWords;
    /**
     * Hold the constructor values until Save overwrites them with the ordered typed range; after a
     * cancel they are returned unchanged.
     */
    private int bookMin;
    private int bookMax;

    /**
     * Passes a null title, so the book section is never built and the book length and range are
     * all 0.
     */
    public GoalsDialog(JFrame owner, ProgressLog log, ProgressLog.Goal current) {
        this(owner, log, current, null, 0, 0, 0);
    }

    /**
     * The same dialog, extended with the length of the book: how long it is,
     * shown against the range it is meant to reach.
     *
     * @param bookTitle     title shown in the book section, or {@code null} to
     *                      leave that section out
     * @param bookWordCount current length of the book in words
     * @param bookMin       shortest the book is meant to be (0 if not said)
     * @param bookMax       longest (0 if not said)
     */
    public GoalsDialog(JFrame owner, ProgressLog log, ProgressLog.Goal current,
            String bookTitle, int bookWordCount, int bookMin, int bookMax) {
        // Modal is what makes setVisible(true) in choose() block until dispose().
        super(owner, "Writing goals", true);
        this.log = log;
        this.bookWords = bookWordCount;
        this.bookMin = bookMin;
        this.bookMax = bookMax;
        // Closing the window disposes just as Cancel does, leaving result null.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Theme th = Theme.current();

        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        JPanel head = new JPanel(new BorderLayout(0, 4));
        head.setOpaque(false);
        JLabel title = new JLabel("Writing goals");
        title.setFont(UIFonts.serif(Font.PLAIN, 22f));
        JLabel lead = new JLabel("Set a target, and the gauge beside the page fills up as you write.");
        lead.setForeground(th.muted());
        head.add(title, BorderLayout.NORTH);
        head.add(lead, BorderLayout.SOUTH);

        JPanel choices = new JPanel(new GridLayout(1, 3, 8, 0));
        choices.setOpaque(false);
        ButtonGroup kind = new ButtonGroup();
        // Each toggle's action runs refresh(), so clicking a kind swaps the sentence card and
        // recomputes the preview at once.
        for (JToggleButton b : new JToggleButton[] { noneButton, wordsButton, timeButton }) {
            kind.add(b);
            choices.add(b);
            b.addActionListener(e -> refresh());
        }

        JPanel wordsSentence = row();
        wordsSentence.add(label("Write"));
        wordsSentence.add(wordsField);
        wordsSentence.add(label("words"));
        wordsSentence.add(wordsPeriod);

        JPanel timeSentence = row();
        timeSentence.add(label("Write for"));
        timeSentence.add(hoursField);
        timeSentence.add(label("h"));
        timeSentence.add(minutesField);
        timeSentence.add(label("min"));
        timeSentence.add(timePeriod);

        JPanel noneSentence = row();
        JLabel ns = new JLabel("No goal. JustWrite still keeps track of how much you write.");
        ns.setForeground(th.muted());
        noneSentence.add(ns);

        sentence.setOpaque(false);
        // These names must match the strings refresh() passes to sentenceCards.show().
        sentence.add(noneSentence, "none");
        sentence.add(wordsSentence, "words");
        sentence.add(timeSentence, "time");

        // Progress card.
        JPanel progress = new JPanel();
        progress.setLayout(new BoxLayout(progress, BoxLayout.Y_AXIS));
        progress.setBackground(th.paper());
        progress.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(12, new Insets(0, 0, 0, 0)), BorderFactory.createEmptyBorder(14, 16, 14, 16)));
        progressText.setFont(UIFonts.serif(Font.PLAIN, 18f));
        detailText.setForeground(th.muted());
        // BoxLayout places children by their alignmentX, so every child of the card is set to
        // LEFT_ALIGNMENT to keep them on one edge.
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        progressText.setAlignmentX(Component.LEFT_ALIGNMENT);
        detailText.setAlignmentX(Component.LEFT_ALIGNMENT);
        chartTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        chart.setAlignmentX(Component.LEFT_ALIGNMENT);
        chartTitle.setFont(UIFonts.ui(Font.BOLD, 10.5f));
        chartTitle.setForeground(th.faint());
        progress.add(progressText);
        progress.add(Box.createVerticalStrut(10));
        progress.add(bar);
        progress.add(Box.createVerticalStrut(8));
        progress.add(detailText);
        progress.add(Box.createVerticalStrut(18));
        progress.add(chartTitle);
        progress.add(Box.createVerticalStrut(6));
        progress.add(chart);

        JPanel middle = new JPanel();
        middle.setOpaque(false);
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
        choices.setAlignmentX(Component.LEFT_ALIGNMENT);
        sentence.setAlignmentX(Component.LEFT_ALIGNMENT);
        progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        middle.add(choices);
        middle.add(Box.createVerticalStrut(14));
        middle.add(sentence);
        middle.add(Box.createVerticalStrut(14));
        middle.add(progress);

        // Optional section for the book's length and its target range.
        if (bookTitle != null) {
            JLabel bookHeading = new JLabel(("Length of \u201C" + bookTitle + "\u201D").toUpperCase());
            bookHeading.setFont(UIFonts.ui(Font.BOLD, 10.5f));
            bookHeading.setForeground(th.faint());

            JPanel bookSentence = row();
            bookSentence.add(label("Aim for"));
            bookSentence.add(minField);
            bookSentence.add(label("to"));
            bookSentence.add(maxField);
            bookSentence.add(label("words"));
            minField.setToolTipText("The shortest you'd like the book to be (leave empty for no minimum)");
            maxField.setToolTipText("The longest you'd like the book to be (leave empty for no maximum)");
            // A bound of 0 or less shows as an empty field, which parse() reads back as 0, so "not
            // said" survives an edit-and-save round trip.
            minField.setText(bookMin > 0 ? Integer.toString(bookMin) : "");
            maxField.setText(bookMax > 0 ? Integer.toString(bookMax) : "");

            JLabel typicalLengths = new JLabel(
                    "Typical lengths: novella 20\u201340k \u00b7 novel 70\u2013100k \u00b7 children\u2019s 500\u201315k");
            typicalLengths.setFont(UIFonts.ui(11.5f));
            typicalLengths.setForeground(th.faint());

            bookText.setForeground(th.muted());
            for (JComponent c : new JComponent[] { bookHeading, bookSentence, bookBar, bookText, typicalLengths }) {
                c.setAlignmentX(Component.LEFT_ALIGNMENT);
            }
            // The same preferred width as the progress bar and chart, so the bars line up.
            bookBar.setPreferredSize(new Dimension(460, 12));

            middle.add(Box.createVerticalStrut(20));
            middle.add(bookHeading);
            middle.add(Box.createVerticalStrut(8));
            middle.add(bookSentence);
            middle.add(Box.createVerticalStrut(10));
            middle.add(bookBar);
            middle.add(Box.createVerticalStrut(6));
            middle.add(bookText);
            middle.add(Box.createVerticalStrut(4));
            middle.add(typicalLengths);
        }

        note.setForeground(th.muted());
        note.setFont(UIFonts.ui(12f));

        JButton cancel = new JButton("Cancel");
        JButton save = new JButton("Save");
        cancel.addActionListener(e -> dispose());
        // Saves exactly what the preview showed. The range is put in order only when both bounds
        // are set, so 90000 to 60000 becomes 60000 to 90000, while a lone bound with a 0 stays
        // where it was; refresh() orders it the same way.
        save.addActionListener(e -> {
            result = preview();
            int from = parse(minField), to = parse(maxField);
            if (from > 0 && to > 0 && from > to) {
                int t = from;
                from = to;
                to = t;
            }
            // Written even when the book section was left out; both fields are then empty and both
            // values become 0.
            this.bookMin = from;
            this.bookMax = to;
            dispose();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(save);

        JPanel bottom = new JPanel(new BorderLayout(12, 0));
        bottom.setOpaque(false);
        bottom.add(note, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);

        // Enter in any field presses Save.
        getRootPane().setDefaultButton(save);
        root.add(head, BorderLayout.NORTH);
        root.add(middle, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);
        setContentPane(root);

        // Bound at window level so Escape works from whichever field has focus; disposing without
        // setting result makes choose() return null.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Seed from the current goal (or sensible defaults for the other kinds).
        wordsField.setText(current.kind() == ProgressLog.Kind.WORDS ? Integer.toString(current.amount()) : "500");
        // Time amounts are minutes, split into the two fields: 90 becomes "1" and "30", and the
        // default of 300 becomes "5" and "0".
        int minutes = current.kind() == ProgressLog.Kind.TIME ? current.amount() : 5 * 60;
        hoursField.setText(Integer.toString(minutes / 60));
        minutesField.setText(Integer.toString(minutes % 60));
        wordsPeriod.setSelectedItem(current.kind() == ProgressLog.Kind.WORDS ? current.period() : ProgressLog.Period.DAY);
        timePeriod.setSelectedItem(current.kind() == ProgressLog.Kind.TIME ? current.period() : ProgressLog.Period.WEEK);
        // An unset goal selects "No goal" whatever its kind, though the fields above were still
        // seeded from it.
        JToggleButton chosen = switch (current.isSet() ? current.kind() : ProgressLog.Kind.NONE) {
            case WORDS -> wordsButton;
            case TIME -> timeButton;
            default -> noneButton;
        };
        // setSelected does not fire the toggle's action listener, so the explicit refresh() below
        // is what draws the first state.
        chosen.setSelected(true);

        // Any edit restates the sentence and redraws the progress: the preview
        // follows the typing.
        DocumentListener redo = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { refresh(); }
            @Override public void removeUpdate(DocumentEvent e) { refresh(); }
            // changedUpdate reports attribute changes rather than text changes, so there is
            // nothing to recompute.
            @Override public void changedUpdate(DocumentEvent e) { }
        };
        JTextField[] numeric = { wordsField, hoursField, minutesField, minField, maxField };
        // The book fields are listened to as well, so the book bar follows typing even though they
        // do not affect the goal.
        for (JTextField f : numeric) f.getDocument().addDocumentListener(redo);
        wordsPeriod.addActionListener(e -> refresh());
        timePeriod.addActionListener(e -> refresh());

        // Runs before pack(), so the labels hold real text when the dialog is sized; they start as
        // " " to keep their height before that.
        refresh();
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /** Builds a radio-style card toggle. */
    private static JToggleButton card(String text) {
        JToggleButton b = new JToggleButton(text);
        b.putClientProperty(FlatButtonUI.STYLE, "card");
        b.setFont(UIFonts.ui(Font.BOLD, 13f));
        return b;
    }

    private static JPanel row() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        p.setOpaque(false);
        return p;
    }

    private static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(UIFonts.ui(14f));
        return l;
    }

    /** A right-aligned field that only takes digits, at most seven of them. */
    private static JTextField numberField(int columns) {
        JTextField f = new JTextField(columns);
        f.setHorizontalAlignment(SwingConstants.RIGHT);
        ((AbstractDocument) f.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int off, String s, AttributeSet a)
                    throws BadLocationException {
                // An insert removes nothing, so the whole current length counts against the limit.
                super.insertString(fb, off, digits(fb, s, 0), a);
            }

            @Override
            public void replace(FilterBypass fb, int off, int len, String s, AttributeSet a)
                    throws BadLocationException {
                super.replace(fb, off, len, digits(fb, s, len), a);
            }

            // Strips non-digits, then keeps only what fits in seven characters once the replaced
            // range is gone. Replacing 2 of "12345" with "a9876" gives "9876", with existing 3 and
            // room 4; inserting into a full field gives room 0 and so an empty string.
            private String digits(FilterBypass fb, String s, int removing) {
                String d = s == null ? "" : s.replaceAll("[^0-9]", "");
                int max = 7;
                int existing = fb.getDocument().getLength() - removing;
                int room = max - existing;
                return d.length() > room ? d.substring(0, Math.max(0, room)) : d;
            }
        });
        return f;
    }

    /**
     * Empty text gives 0, which serves both as "no amount" for a goal and as "no bound" for the
     * book; seven digits always fit in an int.
     */
    private static int parse(JTextField f) {
        try {
            return Integer.parseInt(f.getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The goal as currently typed, or {@link ProgressLog.Goal#NONE}. */
    private ProgressLog.Goal preview() {
        // Capped at one million, so typing 2500000 yields 1,000,000.
        if (wordsButton.isSelected()) {
            return new ProgressLog.Goal(ProgressLog.Kind.WORDS,
                    (ProgressLog.Period) wordsPeriod.getSelectedItem(), Math.min(1_000_000, parse(wordsField)));
        }
        if (timeButton.isSelected()) {
            // Hours are capped at 999 and minutes at 59 with no carry: 2 h 75 min gives 2*60+59 =
            // 179, not 195.
            int minutes = Math.min(999, parse(hoursField)) * 60 + Math.min(59, parse(minutesField));
            return new ProgressLog.Goal(ProgressLog.Kind.TIME,
                    (ProgressLog.Period) timePeriod.getSelectedItem(), minutes);
        }
        return ProgressLog.Goal.NONE;
    }

    /** Updates the goal sentence, progress card, chart, book length and note from the current input. */
    private void refresh() {
        ProgressLog.Goal g = preview();
        // The card follows the toggles directly; g.kind() agrees with them, since preview() read
        // the same buttons.
        sentenceCards.show(sentence, wordsButton.isSelected() ? "words" : timeButton.isSelected() ? "time" : "none");

        // A NONE goal has no period of its own, so the card and chart fall back to daily totals.
        ProgressLog.Period period = g.kind() == ProgressLog.Kind.NONE ? ProgressLog.Period.DAY : g.period();
        ProgressLog.Totals now = log.current(period);
        if (g.isSet()) {
            double p = log.currentProgress(g);
            progressText.setText(log.progressText(g));
            bar.set(p);
            bar.setVisible(true);
            int streak = log.streak(g);
            // Adds a streak such as "3-" + noun + " streak · " only when it is non-zero. The
            // detail shows the other measure from the goal: time for a words goal, words for a
            // time goal.
            String streakText = streak == 0 ? "" : streak + "-" + period.noun + " streak \u00b7 ";
            detailText.setText(streakText + (g.kind() == ProgressLog.Kind.WORDS
                    ? ProgressLog.duration(now.millis()) + " of writing " + period.currentLabel
                    : ProgressLog.words(now.wordsShown()) + " " + period.currentLabel));
        } else {
            // Today's totals, whatever period the unfinished goal names.
            ProgressLog.Totals today = log.current(ProgressLog.Period.DAY);
            progressText.setText("Today: " + ProgressLog.words(today.wordsShown())
                    + " \u00b7 " + ProgressLog.duration(today.millis()));
            bar.setVisible(false);
            // The prompt appears when a kind is chosen but the typed goal does not count as set;
            // with no goal the line is blanked to a space to keep its height.
            detailText.setText(g.kind() == ProgressLog.Kind.NONE
                    ? " "
                    : "Enter an amount to set your goal.");
        }

        // 14 bars for days, 12 for every other period; the title uses the period's noun with an
        // "s" and is uppercased.
        int span = period == ProgressLog.Period.DAY ? 14 : 12;
        chartTitle.setText(("Last " + span + " " + period.noun + "s").toUpperCase());
        // The time flag switches the chart to minutes, the unit preview() uses for time goals; an
        // unset goal passes 0, which turns off goal colouring and the goal line.
        chart.set(log.history(period, span), g.kind() == ProgressLog.Kind.TIME,
                g.isSet() ? g.amount() : 0);

        // The book: where its length currently falls, to scale.
        int from = parse(minField), to = parse(maxField);
        if (from > 0 && to > 0 && from > to) {
            int t = from;
            from = to;
            to = t;
        }
        bookBar.set(bookWords, from, to);
        // The prompt appears only when both bounds are empty; a single bound still goes to the
        // summary.
        bookText.setText(from == 0 && to == 0
                ? ProgressLog.words(bookWords) + " so far. Set a range to see how close the book is."
                : BookTargetBar.summary(bookWords, from, to));

        // The note depends only on the kind, so "No goal" shows the words note.
        note.setText(g.kind() == ProgressLog.Kind.TIME
                ? "Time counts while you type; pauses over 2 minutes aren't counted."
                : "Words are counted as you write; deleting words takes them off.");
    }

    /** Shows the dialog modally and returns the chosen goal, or {@code null} if cancelled. */
    public ProgressLog.Goal choose() {
        // Returns only after any dispose: Save, Cancel, Escape or closing the window.
        setVisible(true);
        return result;
    }

    /** The book's minimum length as last saved, or 0 for none. */
    public int bookMin() {
        return bookMin;
    }

    /** The book's maximum length as last saved, or 0 for none. */
    public int bookMax() {
        return bookMax;
    }

    /** Thin bar showing progress towards the goal in the current period. */
    private static final class ProgressBar extends JComponent {
        /**
         * Fraction of the goal reached, from log.currentProgress(); values above 1 draw as full.
         */
        private double p;

        ProgressBar() {
            setPreferredSize(new Dimension(460, 10));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
        }

        void set(double v) {
            this.p = v;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics gg) {
            Theme th = Theme.current();
            // Paints on a copy of the graphics and disposes it, so the antialiasing hint does not
            // carry over to other painting.
            Graphics2D g = (Graphics2D) gg.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            g.setColor(th.border());
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            // At 0 or below only the track is drawn.
            if (p > 0) {
                g.setColor(GoalGauge.colorFor(p, th));
                // The fill is at least h wide, so a small fraction still shows as a full round
                // cap: with w 460, h 10 and p 0.01, 4.6 becomes 10; p 1.5 is capped to 460.
                float fill = (float) Math.max(h, w * Math.min(1.0, p));
                g.fill(new RoundRectangle2D.Float(0, 0, fill, h, h, h));
            }
            g.dispose();
        }
    }

    /**
     * A small bar chart of recent periods. With a goal, bars take the gauge's
     * colour for their progress, and periods that missed the goal are paler.
     */
    private static final class Chart extends JComponent {
        /**
         * Replaced whole by set(); it starts empty, so painting before the first set() draws
         * nothing.
         */
        private List<ProgressLog.Bucket> buckets = List.of();
        private boolean time;
        /**
         * In the same unit as value(): words, or minutes for a time goal; 0 means no goal.
         */
        private int goal;

        Chart() {
            setPreferredSize(new Dimension(460, 130));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
            // Registering any tooltip text makes Swing ask getToolTipText(MouseEvent) for each
            // position; the empty string itself is never shown.
            setToolTipText("");
        }

        void set(List<ProgressLog.Bucket> buckets, boolean time, int goal) {
            this.buckets = buckets;
            this.time = time;
            this.goal = goal;
            repaint();
        }

        /**
         * Minutes for a time chart (60000 ms each), shown words otherwise, so bars compare
         * directly with goal.
         */
        private double value(ProgressLog.Bucket b) {
            return time ? b.totals().millis() / 60000.0 : b.totals().wordsShown();
        }

        /**
         * Maps x evenly onto the same slots paint uses, gaps included: width 460, 14 buckets, x
         * 100 gives 1400/460 = 3. Returns -1 with no buckets or outside the range.
         */
        private int barAt(int x) {
            if (buckets.isEmpty()) return -1;
            int i = x * buckets.size() / Math.max(1, getWidth());
            return i < 0 || i >= buckets.size() ? -1 : i;
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            int i = barAt(event.getX());
            if (i < 0) return null;
            ProgressLog.Bucket b = buckets.get(i);
            // Shows both words and time whatever the goal kind.
            return b.start() + ": " + ProgressLog.words(b.totals().wordsShown())
                    + ", " + ProgressLog.duration(b.totals().millis());
        }

        @Override
        protected void paintComponent(Graphics gg) {
            Theme th = Theme.current();
            Graphics2D g = (Graphics2D) gg.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The plot leaves a 16 px band for labels plus a 4 px gap; at the preferred height of
            // 130 it is 110 px tall.
            int w = getWidth(), labelH = 16, plotH = getHeight() - labelH - 4;

            // The scale includes the goal, so the goal line always lies inside the plot; all zeros
            // with no goal give 1 to avoid dividing by zero. With goal 500 and a tallest bar of
            // 800, top becomes 880 and a 400 bar is 400*110/880 = 50 px tall.
            double top = goal;
            for (ProgressLog.Bucket b : buckets) top = Math.max(top, value(b));
            if (top <= 0) top = 1;
            // A touch of headroom so the tallest bar doesn't touch the roof.
            top *= 1.1;

            int n = buckets.size();
            // Each bar takes 58% of its slot, but no less than 4 px: 460/14 gives a slot of about
            // 32.9 and a bar of about 19.
            float slot = (float) w / Math.max(1, n);
            float barW = Math.max(4, slot * 0.58f);

            g.setFont(UIFonts.ui(10.5f));
            FontMetrics fm = g.getFontMetrics();

            for (int i = 0; i < n; i++) {
                ProgressLog.Bucket b = buckets.get(i);
                double v = value(b);
                float x = i * slot + (slot - barW) / 2f;
                float bh = (float) (plotH * v / top);
                // With a goal, colour comes from the fraction of the goal, and bars that missed it
                // are mixed 25% toward the paper; without a goal every bar uses a softened accent
                // colour.
                boolean met = goal > 0 && v >= goal;
                Color fill = goal > 0
                        ? GoalGauge.colorFor(v / goal, th)
                        : Theme.mix(th.accent(), th.paper(), 0.35f);
                if (!met && goal > 0) {
                    fill = Theme.mix(fill, th.paper(), 0.25f);
                }
                g.setColor(v > 0 ? fill : th.border());
                // An empty period draws a 2 px stub in the border colour; any non-zero value is at
                // least 3 px tall so it stays visible.
                float h = v > 0 ? Math.max(3, bh) : 2;
                g.fill(new RoundRectangle2D.Float(x, plotH - h, barW, h, 4, 4));

                // Label under every bar; the current period's label is drawn in the text colour.
                g.setColor(b.current() ? th.text() : th.faint());
                String lab = b.label();
                // Centred under its bar, with the baseline 4 px above the bottom edge.
                g.drawString(lab, x + (barW - fm.stringWidth(lab)) / 2f, getHeight() - 4);
            }

            // The goal line, when there is one: the target the bars are climbing to.
            if (goal > 0) {
                // The line sits at goal/top of the plot height: with goal 500, top 880 and plotH
                // 110, gy = 110 - 62.5 = 47.5. It is dashed 4 px on, 4 px off.
                float gy = (float) (plotH - plotH * goal / top);
                g.setColor(Theme.alpha(th.muted(), 170));
                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                        10f, new float[] { 4, 4 }, 0));
                g.draw(new Line2D.Float(0, gy, w, gy));
            }
            g.dispose();
        }

    }
}

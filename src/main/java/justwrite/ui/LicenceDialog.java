/*
 * Modal dialog that shows either a trial-and-buy view or a licensed-management view, switching
 * between them through a CardLayout keyed "trial" and "licensed". Every state change ends in
 * showState, whether it comes from the constructor, an activation, a check or a deactivation.
 * showState re-reads the LicenceManager, picks the card, refreshes the licensed labels, runs the
 * owner's onChange callback and re-packs. Licence calls go through run, which sets the shared
 * working flag and disables input. It then runs the call on a SwingWorker and reports success or
 * the exception's message in a card's status label back on the event thread. While working is set,
 * Done and Escape leave the dialog open.
 */
package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import justwrite.JustShuoApp;
import justwrite.licensing.LicenceConfig;
import justwrite.licensing.LicenceException;
import justwrite.licensing.LicenceManager;

/**
 * Buying and licence management, in one place.
 *
 * <p>Without a licence this shows the trial card, with the key field and a
 * buy link; with one, it shows the licensed card.</p>
 */
public final class LicenceDialog extends JDialog {

    /** Why it was opened, for the trial card's wording. */
    public enum Reason { NONE, BOOK_LIMIT, CHAPTER_LIMIT, EXPORT, EXPIRED }

    /**
     * Source of licence state; showState and the card builders query it each time rather than
     * keeping their own copy.
     */
    private final LicenceManager licences;
    /**
     * Optional callback, run at the end of every showState so the owner can refresh itself; null
     * skips it.
     */
    private final Runnable onChange;

    /**
     * Shared by both cards; a CardLayout's preferred size is the largest of its cards, so packing
     * fits whichever card is bigger.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);

    /* Trial / buy. */
    private final JTextField keyField = new JTextField(30);
    /**
     * Disabled together with the key field by setButtonsEnabled while an operation runs.
     */
    private final JButton activateButton = new JButton("Activate");
    /**
     * Starts as a single space so the label still reserves a line of height before any message is
     * shown.
     */
    private final JLabel trialStatus = new JLabel(" ");

    /* Licensed / manage. */
    private final JLabel licensedHeading = new JLabel();
    /**
     * activate sets this before calling showState, and showState only fills in its default text
     * when this is blank, so the thank-you wording survives.
     */
    private final JLabel licensedNote = new JLabel(" ");
    private final JLabel keyValue = new JLabel();
    private final JLabel computerValue = new JLabel();
    private final JLabel checkedValue = new JLabel();
    /**
     * Status line for checks and deactivation, written through status and run like trialStatus.
     */
    private final JLabel licensedStatus = new JLabel(" ");
    private final JButton checkButton = new JButton("Check Now");
    private final JButton moveButton = new JButton("Move to Another Computer…");

    /** True while a licence operation runs; the dialog can't be closed meanwhile. */
    private boolean working;

    /**
     * Builds both cards up front, then selects one; reason only affects the trial card's heading
     * and blurb. showState runs before the final pack, so the first layout is sized around the
     * chosen card's real text.
     */
    public LicenceDialog(JFrame owner, LicenceManager licences, Reason reason, Runnable onChange) {
        super(owner, "JustWrite licence", true);
        this.licences = licences;
        this.onChange = onChange;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setBorder(BorderFactory.createEmptyBorder(22, 26, 18, 26));

        cardPanel.setOpaque(false);
        // Each card is wrapped by top, so it sits at the top of the card area instead of
        // stretching to the taller card's height.
        cardPanel.add(top(trialCard(reason)), "trial");
        cardPanel.add(top(licensedCard()), "licensed");
        root.add(cardPanel, BorderLayout.CENTER);

        JButton done = new JButton("Done");
        done.addActionListener(e -> close());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        south.setOpaque(false);
        south.add(done);
        root.add(south, BorderLayout.SOUTH);

        setContentPane(root);
        // Escape is bound at window level so it works from any focused field, and it routes
        // through close so it is ignored while an operation runs.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { close(); }
        });

        showState();
        // The clipboard is only read when there is no licence, because the key field lives on the
        // trial card.
        if (licences.licence() == null) {
            fillKeyFromClipboard();
        }
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /**
     * Fills in a licence key found on the clipboard, and says so in the
     * status line.
     */
    private void fillKeyFromClipboard() {
        try {
            // getData throws when the clipboard holds no text, and that case falls through to the
            // catch below.
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);
            String text = data == null ? "" : data.toString().strip();
            // This is a case-insensitive whole-string match: JW, digits, a hyphen, letters or
            // digits, a hyphen, then at least eight letters, digits or hyphens. For example,
            // jw2-ab12-CDEFGH34 matches, while a sentence that merely contains a key does not. The
            // length cap keeps long runs of hyphens and letters out.
            if (text.matches("(?i)JW\\d+-[A-Z0-9]+-[A-Z0-9-]{8,}") && text.length() < 100) {
                keyField.setText(text);
                status(trialStatus, "Your licence key was on the clipboard, so it's filled in. "
                        + "Click Activate.", false);
            }
        } catch (Exception ignored) {
            // No clipboard access, or not text -- the field just isn't filled.
        }
    }

    /**
     * The exit used by both Done and Escape; it does nothing while working is set, so those
     * controls can't dismiss the dialog mid-operation.
     */
    private void close() {
        if (!working) dispose();
    }

    /* ---- The trial / buy card. ---- */

    private JPanel trialCard(Reason reason) {
        // Theme and platform are read once, when the card is built, so colours, price and wording
        // reflect the state at construction.
        Theme t = Theme.current();
        LicenceConfig.Platform platform = licences.platform();
        JPanel card = column();

        // Expiry overrides the reason: an expired trial gets the "ended" heading and the read-only
        // blurb, whatever reason was passed.
        boolean expired = licences.status() == LicenceManager.Status.TRIAL_EXPIRED;
        JLabel heading = new JLabel(expired ? "Your trial has ended"
                : reason == Reason.NONE ? "JustWrite licence" : "Unlock JustWrite");
        heading.setFont(UIFonts.serif(Font.PLAIN, 22));

        int left = licences.trialDaysLeft();
        // The word is chosen from the count: 1 gives " day", while 0 or 2 give " days". The
        // leading space lets the text be appended straight after a sentence.
        String timeLeft = " Your trial has " + left + (left == 1 ? " day" : " days") + " left.";

        String blurb;
        if (expired) {
            blurb = "Your 7-day trial is over, so JustWrite is now "
                    + "read-only. Enter your licence key, or buy JustWrite, to keep writing. "
                    + "Your books are safe: you can still open and read them, and they're "
                    + "ordinary RTF files in your books folder.";
        } else {
            blurb = switch (reason) {
                case BOOK_LIMIT -> "The trial lets you write one book of your own (the sample book doesn't count)."
                        + timeLeft;
                case CHAPTER_LIMIT -> "The trial allows up to 2 chapters in a book." + timeLeft;
                case EXPORT -> "Exporting to print PDF, EPUB, Word and other formats is part of the "
                        + "full version." + timeLeft;
                // NONE lands here, and so does EXPIRED when the manager doesn't report the trial
                // as expired.
                default -> "You're using the free trial: " + left + (left == 1 ? " day" : " days")
                        + " left. It allows one book of your own with up to 2 chapters; exporting is part of the "
                        + "full version.";
            };
        }
        JLabel heroParagraph = wrapped(blurb, 440);
        // The danger colour is used only for the expired blurb; every other reason gets the muted
        // colour.
        heroParagraph.setForeground(expired ? t.danger() : t.muted());

        // The price block.
        JPanel price = new JPanel(new GridBagLayout());
        // The price box has three rows. Row 0 holds title and amount, and the title's weightx of 1
        // pushes the amount to the right edge. Row 1 spans both columns for the feature list, and
        // row 2 holds the buy row. Because one constraints object is reused, each field changed
        // for one row is reset explicitly for the next.
        price.setBackground(t.paper());
        price.setBorder(BorderFactory.createCompoundBorder(new RoundedBorder(12, new Insets(0, 0, 0, 0)),
                BorderFactory.createEmptyBorder(16, 18, 16, 18)));
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        g.gridy = 0;
        g.weightx = 1;
        JLabel productTitle = new JLabel("JustWrite 2 for " + platform.name());
        productTitle.setFont(UIFonts.serif(Font.PLAIN, 18));
        price.add(productTitle, g);
        g.gridx = 1;
        g.weightx = 0;
        g.anchor = GridBagConstraints.EAST;
        JLabel amount = new JLabel(platform.price());
        amount.setFont(UIFonts.serif(Font.PLAIN, 24));
        amount.setForeground(t.accent());
        price.add(amount, g);
        g.gridx = 0;
        g.gridy = 1;
        g.gridwidth = 2;
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(8, 0, 12, 0);
        JLabel features = new JLabel("<html>Pay once, no subscription<br>Every JustWrite "
                + "2 update included<br>One person, on "
                + platform.name() + "</html>");
        features.setForeground(t.muted());
        price.add(features, g);
        g.gridy = 2;
        g.insets = new Insets(0, 0, 0, 0);
        // When the platform isn't on sale, the button is still shown with "Coming soon" wording
        // but disabled, so its listener can't fire.
        JButton buy = new JButton(platform.onSale()
                ? "Buy JustWrite – " + platform.price()
                : "Coming soon for " + platform.name());
        buy.putClientProperty("jw.style", "primary");
        buy.setEnabled(platform.onSale());
        buy.addActionListener(e -> open(LicenceConfig.buyUrl(platform)));
        JPanel buyRow = new JPanel(new BorderLayout(12, 0));
        buyRow.setOpaque(false);
        buyRow.add(buy, BorderLayout.WEST);
        JLabel buyFootnote = new JLabel("<html>Secure checkout by Polar.<br>Your licence key "
                + "arrives by email.</html>");
        buyFootnote.setFont(UIFonts.ui(11.5f));
        buyFootnote.setForeground(t.faint());
        buyRow.add(buyFootnote, BorderLayout.CENTER);
        price.add(buyRow, g);

        // Key entry.
        JLabel haveAKey = new JLabel("ALREADY BOUGHT IT?");
        haveAKey.setFont(UIFonts.ui(Font.BOLD, 10.5f));
        haveAKey.setForeground(t.faint());
        // The placeholder is built from the platform's key prefix followed by an ellipsis.
        keyField.putClientProperty("JTextField.placeholder", platform.keyPrefix() + "-…");
        keyField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        keyField.setToolTipText("Paste the licence key from your order email");
        // Enter in the field and the button share activate, whose working check stops a second
        // submission while one is running.
        keyField.addActionListener(e -> activate());
        activateButton.addActionListener(e -> activate());

        JPanel keyRow = new JPanel(new BorderLayout(8, 0));
        keyRow.setOpaque(false);
        keyRow.add(keyField, BorderLayout.CENTER);
        keyRow.add(activateButton, BorderLayout.EAST);

        trialStatus.setFont(UIFonts.ui(12f));

        // Clicking goes through open, which shows the address in a dialog if the browser can't be
        // launched.
        JLabel support = link("Lost your key? Find it in your Polar customer portal", () ->
                open("https://polar.sh/example-publisher/portal"));

        // BoxLayout aligns children by alignmentX, so every part is set to left alignment; mixed
        // values would shift them against each other.
        for (JComponent part : new JComponent[] { heading, heroParagraph, price, haveAKey, keyRow,
                trialStatus, support }) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        card.add(heading);
        card.add(Box.createVerticalStrut(6));
        card.add(heroParagraph);
        card.add(Box.createVerticalStrut(16));
        card.add(price);
        card.add(Box.createVerticalStrut(20));
        card.add(haveAKey);
        card.add(Box.createVerticalStrut(6));
        card.add(keyRow);
        card.add(Box.createVerticalStrut(6));
        card.add(trialStatus);
        card.add(Box.createVerticalStrut(4));
        card.add(support);
        return card;
    }

    /**
     * Blank input is refused locally and focus returns to the field. Otherwise the key is passed
     * exactly as typed to LicenceManager.activate on a worker. On success the field is cleared and
     * the thank-you note is set before showState. showState then flips to the licensed card and
     * keeps that note because it isn't blank.
     */
    private void activate() {
        String key = keyField.getText();
        if (working) {
            return;
        }
        if (key.isBlank()) {
            status(trialStatus, "Paste the licence key from your order email.", true);
            keyField.requestFocusInWindow();
            return;
        }
        run(trialStatus, "Activating…", () -> { licences.activate(key); return null; }, ignored -> {
            keyField.setText("");
            licensedNote.setText("Thank you for buying JustWrite. Everything is unlocked.");
            showState();
        });
    }

    /* ---- The licensed card. ---- */

    private JPanel licensedCard() {
        Theme t = Theme.current();
        JPanel card = column();

        JPanel top = new JPanel(new BorderLayout(12, 0));
        top.setOpaque(false);
        // A white tick in a filled circle, in the goal gauge's "complete" colour.
        JComponent tick = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(GoalGauge.colorFor(1.0, Theme.current()));
                g2.fill(new Ellipse2D.Float(0, 0, 34, 34));
                g2.setColor(Color.WHITE);
                g2.setStroke(new BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.drawPolyline(new int[]{10, 15, 25}, new int[]{18, 23, 12}, 3);
                g2.dispose();
            }
        };
        tick.setPreferredSize(new Dimension(34, 34));
        top.add(tick, BorderLayout.WEST);
        JPanel words = column();
        licensedHeading.setFont(UIFonts.serif(Font.PLAIN, 22));
        JLabel subtitle = new JLabel("JustWrite 2 for " + licences.platform().name());
        subtitle.setForeground(t.muted());
        words.add(licensedHeading);
        words.add(subtitle);
        top.add(words, BorderLayout.CENTER);

        licensedNote.setForeground(t.muted());

        // Two-column grid of names and values. The value column's weightx of 1 takes any spare
        // width, and the right inset of 16 separates the columns. The value labels are the shared
        // fields that showState fills.
        JPanel facts = new JPanel(new GridBagLayout());
        facts.setBackground(t.paper());
        facts.setBorder(BorderFactory.createCompoundBorder(new RoundedBorder(12, new Insets(0, 0, 0, 0)),
                BorderFactory.createEmptyBorder(14, 18, 14, 18)));
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(3, 0, 3, 16);
        String[] labels = { "Licence key", "This computer", "Last confirmed" };
        JLabel[] values = { keyValue, computerValue, checkedValue };
        for (int i = 0; i < labels.length; i++) {
            g.gridy = i;
            g.gridx = 0;
            g.weightx = 0;
            JLabel name = new JLabel(labels[i]);
            name.setForeground(t.muted());
            facts.add(name, g);
            g.gridx = 1;
            g.weightx = 1;
            facts.add(values[i], g);
        }
        keyValue.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setOpaque(false);
        // Forces an online check. CONFIRMED gives a success line; any other outcome shows the
        // manager's message if there is one. That message is coloured as an error unless the
        // outcome is OFFLINE and the status is still LICENSED. For example, offline while LICENSED
        // gives a muted note, while offline with NEEDS_CHECK gives a red one. showState runs in
        // every case, so the heading and the last-confirmed date update.
        checkButton.addActionListener(e -> run(licensedStatus, "Checking…",
                () -> licences.check(true), result -> {
                    if (result.outcome() == LicenceManager.Outcome.CONFIRMED) {
                        status(licensedStatus, "Your licence is confirmed.", false);
                    } else if (result.message() != null) {
                        status(licensedStatus, result.message(),
                                result.outcome() != LicenceManager.Outcome.OFFLINE
                                        || licences.status() != LicenceManager.Status.LICENSED);
                    }
                    showState();
                }));
        moveButton.addActionListener(e -> move());
        actions.add(checkButton);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(moveButton);

        licensedStatus.setFont(UIFonts.ui(12f));

        JLabel support = link("Manage your computers in the Polar customer portal", () ->
                open("https://polar.sh/example-publisher/portal"));
        JLabel justShuo = link("Learning Chinese? Have a look at JustShuo, from the same makers",
                () -> open("https://www.publisher.example/justshuo/"));
        // Visibility is decided once, when the card is built, from the installed check.
        justShuo.setVisible(!JustShuoApp.installed());

        for (JComponent part : new JComponent[] { top, licensedNote, facts, actions, licensedStatus,
                support, justShuo }) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        card.add(top);
        card.add(Box.createVerticalStrut(12));
        card.add(licensedNote);
        card.add(Box.createVerticalStrut(14));
        card.add(facts);
        card.add(Box.createVerticalStrut(16));
        card.add(actions);
        card.add(Box.createVerticalStrut(8));
        card.add(licensedStatus);
        card.add(Box.createVerticalStrut(4));
        card.add(support);
        card.add(Box.createVerticalStrut(4));
        card.add(justShuo);
        // Glue takes up any height left below the last link.
        card.add(Box.createVerticalGlue());
        return card;
    }

    /**
     * Asks for confirmation first, and a cancelled dialog does nothing. On success the message
     * goes to the trial card's status label, because deactivation leaves no licence and showState
     * then shows the trial card.
     */
    private void move() {
        if (!Dialogs.confirm(this, "Move your licence",
                "Deactivate JustWrite on this computer?\n\nYou can then activate your key on another "
                        + "computer. This computer goes back to the trial, or becomes read-only if the "
                        + "trial has ended.\nYour books aren't affected.",
                "Deactivate", false)) {
            return;
        }
        run(licensedStatus, "Deactivating…", () -> {
            licences.deactivate();
            return null;
        }, ignored -> {
            status(trialStatus, "JustWrite was deactivated on this computer. You can now use your "
                    + "key on another computer.", false);
            showState();
        });
    }

    /* ---- Plumbing. ---- */

    /** Shows the card that matches the current state. */
    private void showState() {
        // A null licence selects the trial card; otherwise the licensed labels are refreshed from
        // the licence on every call.
        LicenceManager.Licence licence = licences.licence();
        if (licence == null) {
            cards.show(cardPanel, "trial");
        } else {
            // NEEDS_CHECK switches the heading, and puts the note in the danger colour with the
            // read-only warning.
            boolean stale = licences.status() == LicenceManager.Status.NEEDS_CHECK;
            licensedHeading.setText(stale ? "Please confirm your licence" : "JustWrite is licensed");
            if (stale) {
                licensedNote.setText("<html><div style='width:420px'>JustWrite hasn't been able to "
                        + "confirm your licence for over 30"
                        + " days, so it's read-only for now. Connect to the internet and click Check "
                        + "Now.</div></html>");
                licensedNote.setForeground(Theme.current().danger());
            } else if (licensedNote.getText().isBlank()) {
                licensedNote.setText("Thank you for supporting JustWrite.");
                licensedNote.setForeground(Theme.current().muted());
            }
            keyValue.setText(licence.displayKey());
            computerValue.setText(licence.label());
            // lastChecked is treated as epoch milliseconds and formatted as a long date in the
            // default locale.
            checkedValue.setText(DateFormat.getDateInstance(DateFormat.LONG)
                    .format(new Date(licence.lastChecked())));
            cards.show(cardPanel, "licensed");
        }
        if (onChange != null) {
            onChange.run();
        }
        // Re-packs because switching cards and changing note text alter the preferred size.
        pack();
    }

    /**
     * Runs a licence operation off the EDT, with the dialog's buttons disabled
     * and the outcome (or failure) reported in the given status line.
     */
    private <T> void run(JLabel statusLine, String progress, Callable<T> task,
                         Consumer<T> onSuccess) {
        // The flag and the disabled controls are set on the calling thread before the worker
        // starts, so further clicks are blocked at once.
        this.working = true;
        setButtonsEnabled(false);
        status(statusLine, progress, false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<T, Void>() {
            // Runs on a worker thread; any exception from the task reaches done wrapped in an
            // ExecutionException from get.
            @Override protected T doInBackground() throws Exception {
                return task.call();
            }

            // done runs on the event thread, so the Swing components can be updated here. working,
            // the controls and the cursor are restored before the result is examined, whether the
            // task succeeded or failed.
            @Override protected void done() {
                working = false;
                setButtonsEnabled(true);
                setCursor(Cursor.getDefaultCursor());
                try {
                    T result = get();
                    // Clears the progress text first, so onSuccess can either leave the line blank
                    // or write its own message.
                    status(statusLine, " ", false);
                    onSuccess.accept(result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    // A LicenceException's own message is shown as it is. Any other failure is
                    // prefixed, using the cause's message, or the wrapper's message when there is
                    // no cause.
                    String message = cause instanceof LicenceException le ? le.getMessage()
                            : "Something went wrong: " + (cause == null ? ex : cause).getMessage();
                    status(statusLine, message, true);
                    // LIMIT_REACHED replaces the line just set with the same message plus advice
                    // on freeing a computer.
                    if (cause instanceof LicenceException le
                            && le.kind() == LicenceException.Kind.LIMIT_REACHED) {
                        status(statusLine, le.getMessage() + " Free one up in the customer "
                                + "portal (link below), or with Help ▸ Licence ▸ Move to Another "
                                + "Computer on the computer you no longer use.", true);
                    }
                }
            }
        }.execute();
    }

    /**
     * Covers the key field and the activate, check and move buttons; the buy and Done buttons are
     * left as they are.
     */
    private void setButtonsEnabled(boolean enabled) {
        for (JButton b : new JButton[] { activateButton, checkButton, moveButton }) {
            b.setEnabled(enabled);
        }
        keyField.setEnabled(enabled);
    }

    /**
     * Sets a wrapped status line (a single space when blank) in the error or
     * muted colour, and re-packs the dialog.
     */
    private void status(JLabel label, String text, boolean error) {
        // Blank text becomes a single space to keep the line's height; other text is escaped and
        // wrapped at 420 pixels. pack follows because the wrapped height changes with the text.
        label.setText(text.isBlank() ? " "
                : "<html><div style='width:420px'>" + escape(text) + "</div></html>");
        label.setForeground(error ? Theme.current().danger() : Theme.current().muted());
        pack();
    }

    /** The three characters HTML rendering cares about in our own text. */
    private static String escape(String text) {
        // The ampersand must be replaced first. In the other order, the &lt; produced for "<"
        // would become &amp;lt; and show up literally.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Placing the content in NORTH gives it its preferred height and leaves any extra space empty
     * beneath it.
     */
    private static JPanel top(JComponent content) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(content, BorderLayout.NORTH);
        return panel;
    }

    /**
     * Transparent panel that stacks children top to bottom; both cards and the licensed heading
     * block use it.
     */
    private static JPanel column() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * The fixed div width sets where HTML lines break, so the label's preferred height grows with
     * the text. The trial blurb, for example, uses 440 pixels.
     */
    private static JLabel wrapped(String text, int width) {
        return new JLabel("<html><div style='width:" + width + "px'>" + escape(text) + "</div></html>");
    }

    /**
     * Styled as a link with the accent colour and hand cursor; any click on the label runs target.
     */
    private JLabel link(String text, Runnable target) {
        JLabel label = new JLabel(text);
        label.setFont(UIFonts.ui(12f));
        label.setForeground(Theme.current().accent());
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                target.run();
            }
        });
        return label;
    }

    /**
     * Any failure, including a platform without Desktop support or a browse error, falls back to
     * an info dialog showing the address to copy.
     */
    private void open(String url) {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ex) {
            Dialogs.info(this, "Open in your browser", "Please open this address in your web browser:\n"
                    + url);
        }
    }

    /** Shows the dialog, modal, and returns once it's closed. */
    public void showDialog() {
        // Blocks until the dialog is disposed because it is modal, so the caller resumes after the
        // user closes it.
        setVisible(true);
    }
}

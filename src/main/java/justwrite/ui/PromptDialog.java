package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import justwrite.Prompts;

/**
 * A dialog offering a WritingPrompt ({@link justwrite.Prompts}) in an
 * <em>ideas card</em>: a genre picker, the prompt itself, and an
 * "Another Prompt" button to draw another in the same genre.
 *
 * <p>Two styles share the dialog:
 * <ul>
 *   <li><b>new book</b>: asks for the book's name and optionally keeps a
 *       prompt with it; the card opens from the "Need an idea?" link;</li>
 *   <li><b>existing book</b>: shows the card straight away, to view/change
 *       or attach a prompt.</li>
 * </ul>
 */
public final class PromptDialog extends JDialog {

    /** Result of the <em>new book</em> variant: the chosen name and, when the
     *  writer keeps a prompt, the card text. */
    public record NewBook(String title, String prompt) {}

    private final Prompts prompts = Prompts.get();
    private final JTextField titleField = new JTextField(28);
    private final JComboBox<String> genreCombo = new JComboBox<>(prompts.genres().toArray(new String[0]));
    private final JTextArea promptText = new JTextArea(3, 34);
    private final JCheckBox keepBox = new JCheckBox(
            "Keep this prompt with the book (shown above the page, never exported)", true);
    private final JPanel card = new JPanel(new BorderLayout(0, 10));
    private final JButton ideaButton = new JButton("Need an idea? Get a Writing Prompt");
    private final boolean newBook;
    private boolean accepted;

    /**
     * The dialog is application-modal, so setVisible(true) in the static factories blocks until it
     * is disposed and the result fields can be read afterwards.
     */
    private PromptDialog(Window owner, boolean newBook, String initialTitle, String initialPrompt) {
        super(owner, newBook ? "New book" : "Writing prompt", ModalityType.APPLICATION_MODAL);
        this.newBook = newBook;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        build(initialTitle, initialPrompt);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the <em>new book</em> dialog: asks for a name and optionally a
     * WritingPrompt. Returns the {@link NewBook}, or {@code null} on cancel.
     *
     * @param initialTitle the current project name (pre-filled as the field)
     * @param initialPrompt a prompt to pre-seed (may be {@code null})
     */
    public static NewBook newBook(Window owner, String initialTitle, String initialPrompt) {
        PromptDialog d = new PromptDialog(owner, true, initialTitle, initialPrompt);
        d.setVisible(true);
        if (!d.accepted) return null;
        // The prompt counts only if the card was opened, the keep box is ticked and the text is
        // not blank; otherwise the book gets no prompt, even when one was shown and then the box
        // cleared.
        String prompt = d.card.isVisible() && d.keepBox.isSelected()
                && !d.promptText.getText().isBlank()
                ? d.promptText.getText().strip() : null;
        // The title is trimmed here; accept() already refused a blank name, so this is never empty
        // on success.
        return new NewBook(d.titleField.getText().trim(), prompt);
    }

    /**
     * Shows the <em>existing book</em> dialog: for a named book to view or
     * attach a prompt. Returns the prompt to keep with the book, or
     * {@code null} on cancel.
     *
     * @param initialPrompt the prompt already attached to the book (may be
     *        {@code null})
     */
    public static String forBook(Window owner, String initialPrompt) {
        PromptDialog d = new PromptDialog(owner, false, null, initialPrompt);
        d.setVisible(true);
        // Unlike the new-book path this may return an empty string when the card text is blank,
        // which callers must tell apart from null (cancel).
        return d.accepted ? d.promptText.getText().strip() : null;
    }

    private void build(String initialTitle, String initialPrompt) {
        Theme t = Theme.current();
        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        // Stack heading, fields and card top-down as one block.
        JPanel column = new JPanel();
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));

        // Heading + helper copy.
        JLabel heading = new JLabel(newBook ? "A new book" : "A writing prompt");
        heading.setFont(UIFonts.serif(Font.PLAIN, 22f));
        column.add(left(heading));
        column.add(Box.createVerticalStrut(12));

        if (newBook) {
            JLabel hint = new JLabel("What would you like to call your book?");
            hint.setForeground(t.muted());
            column.add(left(hint));
            column.add(Box.createVerticalStrut(6));
            titleField.setText(initialTitle == null ? "" : initialTitle);
            // BoxLayout stretches to the maximum size; capping the height at the preferred height
            // keeps the field one line tall while letting it widen.
            titleField.setMaximumSize(new Dimension(Integer.MAX_VALUE, titleField.getPreferredSize().height));
            column.add(left(titleField));
            column.add(Box.createVerticalStrut(14));

            // Link-style trigger; hidden once the prompt card opens.
            ideaButton.putClientProperty(FlatButtonUI.STYLE, "link");
            ideaButton.setFocusable(false);
            ideaButton.addActionListener(e -> showCard(null));
            column.add(left(ideaButton));
            column.add(Box.createVerticalStrut(6));
        } else {
            JLabel hint = new JLabel("<html>Stuck? Try one of these, or keep the one you started with.</html>");
            hint.setForeground(t.muted());
            column.add(left(hint));
            column.add(Box.createVerticalStrut(10));
        }

        // ---- The ideas card.
        card.setOpaque(true);
        card.setBackground(Theme.mix(t.accent(), t.paper(), t.dark() ? 0.85f : 0.93f));
        card.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(12, new Insets(0, 0, 0, 0)),
                BorderFactory.createEmptyBorder(14, 16, 12, 16)));

        JPanel cardHead = new JPanel(new BorderLayout(10, 0));
        cardHead.setOpaque(false);
        JLabel cardLabel = new JLabel("WRITING PROMPT");
        cardLabel.setFont(UIFonts.ui(Font.BOLD, 11f));
        cardLabel.setForeground(t.accent());
        cardHead.add(cardLabel, BorderLayout.WEST);
        genreCombo.setFocusable(false);
        // This listener also fires when showCard selects a genre for a pre-seeded prompt, so the
        // seeded text can be replaced by a fresh draw; setText runs after the selection to restore
        // it.
        genreCombo.addActionListener(e -> next());   // switching genre draws a fresh prompt
        // Keep the combo at its preferred width.
        JPanel genreHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        genreHolder.setOpaque(false);
        genreHolder.add(genreCombo);
        cardHead.add(genreHolder, BorderLayout.EAST);

        promptText.setEditable(false);
        promptText.setLineWrap(true);
        promptText.setWrapStyleWord(true);
        promptText.setOpaque(false);
        promptText.setBorder(null);
        promptText.setFont(UIFonts.serif(Font.ITALIC, 17f));
        promptText.setForeground(t.text());

        JButton anotherBtn = new JButton("Another Prompt");
        anotherBtn.setFocusable(false);
        anotherBtn.addActionListener(e -> next());

        JPanel cardFoot = new JPanel(new BorderLayout(10, 0));
        cardFoot.setOpaque(false);
        if (newBook) {
            keepBox.setOpaque(false);
            keepBox.setFont(UIFonts.ui(12f));
            keepBox.setForeground(t.muted());
            cardFoot.add(keepBox, BorderLayout.CENTER);
        }
        cardFoot.add(anotherBtn, BorderLayout.EAST);

        card.add(cardHead, BorderLayout.NORTH);
        card.add(promptText, BorderLayout.CENTER);
        card.add(cardFoot, BorderLayout.SOUTH);
        // The card starts hidden so the first pack() sizes the dialog without it; showCard repacks
        // when it appears.
        card.setVisible(false);
        column.add(left(card));

        // ---- Buttons.
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JButton ok = new JButton(newBook ? "Create Book" : "Keep with This Book");
        ok.putClientProperty(FlatButtonUI.STYLE, "primary");
        ok.addActionListener(e -> accept());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(ok);

        root.add(column, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);

        getRootPane().setDefaultButton(ok);
        // Enter in the title field accepts directly, with the same blank-name check as the OK
        // button.
        titleField.addActionListener(e -> accept());
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { dispose(); }
        });

        // The existing-book dialog and a pre-seeded prompt open the card
        // straight away; otherwise it waits for a click.
        if (!newBook || (initialPrompt != null && !initialPrompt.isBlank())) {
            showCard(initialPrompt);
        }

        // Deferred so the focus request lands after the dialog is realised; made earlier it can be
        // ignored.
        SwingUtilities.invokeLater(() -> {
            if (newBook) {
                titleField.requestFocusInWindow();
                titleField.selectAll();
            }
        });
    }

    /** Left-aligns a component inside the vertical stack. */
    private static JComponent left(JComponent c) {
        c.setAlignmentX(LEFT_ALIGNMENT);
        return c;
    }

    /**
     * Shows the ideas card. With a non-blank {@code prompt} the card opens on
     * that exact prompt (e.g. one already attached to the book), and its
     * genre is selected if known; otherwise a fresh prompt is drawn.
     */
    private void showCard(String prompt) {
        if (prompt != null && !prompt.isBlank()) {
            String g = prompts.genreOf(prompt);
            if (!g.isEmpty()) genreCombo.setSelectedItem(g);
            // The exact text is shown even if its genre is unknown to Prompts, in which case the
            // combo keeps its current selection.
            promptText.setText(prompt);
            fitPrompt();
        } else {
            next();
        }
        card.setVisible(true);
        ideaButton.setVisible(false);
        // Repacking and recentring because the card changes the dialog's height.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** Draws another prompt in the selected genre. */
    private void next() {
        // The current text is passed along so Prompts can avoid repeating it.
        promptText.setText(prompts.random((String) genreCombo.getSelectedItem(), promptText.getText()));
        promptText.setCaretPosition(0);
        fitPrompt();
        // During build the dialog is not yet showing; the constructor's own pack() covers that
        // case.
        if (isShowing()) pack();
    }

    /**
     * Sizes the prompt area to a fixed width, with the height its wrapped
     * text needs at that width.
     */
    private void fitPrompt() {
        // Clearing the preferred size first makes the next call compute it from the text rather
        // than return the value fixed last time.
        promptText.setPreferredSize(null);
        // Giving the area its final width before asking for the preferred height makes the line
        // wrap measure at PROMPT_WIDTH; the tall height only avoids clipping during measurement.
        promptText.setSize(new Dimension(PROMPT_WIDTH, Short.MAX_VALUE));
        promptText.setPreferredSize(new Dimension(PROMPT_WIDTH, promptText.getPreferredSize().height));
    }

    /** Width of the prompt text area. */
    private static final int PROMPT_WIDTH = 470;

    private void accept() {
        // Only the new-book style needs a name; the dialog stays open and refocuses the field.
        if (newBook && titleField.getText().isBlank()) {
            Dialogs.error(this, "New book", "Please enter a name for your book.");
            titleField.requestFocusInWindow();
            return;
        }
        accepted = true;
        dispose();
    }
}

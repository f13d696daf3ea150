/*
 * A modal dialog for picking a writing font. The constructor fills one list with heading rows and
 * family names group by group, wires selection, double-click, the buttons and Escape, selects the
 * current family and packs the window. Each time a family is selected, showPreview rebuilds a
 * short styled passage in it; selecting a heading is bounced on to a neighboring family. choose
 * shows the dialog, blocks until it is disposed, then returns the family stored by accept, which
 * stays null if the user cancels or closes it.
 */
package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The writing-font dialog: the editor fonts in groups, with a live preview of a short passage,
 * picked by button, Enter or double-click.
 */
public final class FontPicker extends JDialog {

    /**
     * Holds Heading records and String family names mixed in display order; code tells them apart
     * with instanceof.
     */
    private final DefaultListModel<Object> model = new DefaultListModel<>();
    private final JList<Object> list = new JList<>(model);
    private final JTextPane preview = new JTextPane();
    private final JLabel about = new JLabel(" ");
    /**
     * Point size for the preview text; the list rows use a fixed 17.
     */
    private final int size;
    /**
     * Set only by accept; null means no choice was made.
     */
    private String result;
    /**
     * Index of the last selected non-heading row, -1 at first; compared against to tell which way
     * the selection moved.
     */
    private int lastIndex = -1;

    public FontPicker(JFrame owner, String current, int previewSize) {
        super(owner, "Writing font", true);
        this.size = previewSize;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Theme t = Theme.current();

        for (var group : UIFonts.editorFontGroups().entrySet()) {
            // Empty groups are skipped, so every heading is followed by at least one family and
            // stepping past a heading lands on a family.
            if (group.getValue().isEmpty()) {
                continue;
            }
            model.addElement(new Heading(group.getKey()));
            for (String family : group.getValue()) {
                model.addElement(family);
            }
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new Renderer());
        list.setBackground(t.paper());
        list.addListSelectionListener(event -> {
            Object value = list.getSelectedValue();
            int index = list.getSelectedIndex();
            // Selecting a heading re-selects a neighbor, which fires this listener again with a
            // family. Moving up from row 1 onto the heading at row 0 gives next = -1, out of
            // range, so the selection returns to row 1; moving down onto a heading steps to the
            // row after it.
            if (value instanceof Heading) {
                // jump over a heading, the way the direction was moving
                int next = index < lastIndex ? index - 1 : index + 1;
                if (next < 0 || next >= model.size()) {
                    next = lastIndex;
                }
                list.setSelectedIndex(next);
                // Scrolls to the row above the new one so the heading just skipped stays in view.
                list.ensureIndexIsVisible(Math.max(0, next - 1));
                return;
            }
            // Headings return above, so lastIndex never points at a heading.
            lastIndex = index;
            if (value instanceof String family) {
                showPreview(family);
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click accepts only when the selected row is a family.
                if (e.getClickCount() == 2 && list.getSelectedValue() instanceof String) {
                    accept();
                }
            }
        });
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setPreferredSize(new Dimension(250, 440));
        listScroll.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, t.border()));

        preview.setEditable(false);
        preview.setFocusable(false);
        preview.setBackground(t.paper());
        preview.setBorder(BorderFactory.createEmptyBorder(26, 30, 20, 30));
        JPanel previewPane = new JPanel(new BorderLayout());
        previewPane.setBackground(t.paper());
        previewPane.add(preview, BorderLayout.CENTER);
        about.setBorder(BorderFactory.createEmptyBorder(0, 30, 16, 30));
        about.setForeground(t.muted());
        about.setFont(UIFonts.ui(12f));
        previewPane.add(about, BorderLayout.SOUTH);
        previewPane.setPreferredSize(new Dimension(470, 440));

        JPanel body = new JPanel(new BorderLayout());
        body.setBorder(BorderFactory.createLineBorder(t.border()));
        body.add(listScroll, BorderLayout.WEST);
        body.add(previewPane, BorderLayout.CENTER);

        JButton cancel = new JButton("Cancel");
        JButton use = new JButton("Use this font");
        cancel.addActionListener(e -> dispose());
        use.addActionListener(e -> accept());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(use);
        // Enter activates the default button, which runs accept; under FlatButtonUI this also
        // draws it as the primary button.
        getRootPane().setDefaultButton(use);

        JPanel content = new JPanel(new BorderLayout(0, 14));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 14, 16));
        content.add(body, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);

        // Escape closes without a choice, like Cancel, leaving result null.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Selecting the current family fires the listener, so the preview is filled before the
        // dialog opens. If the family is not in the list, row 1, the first family under the first
        // heading, is selected instead.
        list.setSelectedValue(current, true);
        if (list.getSelectedIndex() < 0) {
            list.setSelectedIndex(1);
        }
        // pack uses the preferred sizes set above, 250 by 440 for the list and 470 by 440 for the
        // preview, plus borders and the button row.
        pack();
        setLocationRelativeTo(owner);
    }

    private void showPreview(String family) {
        Theme t = Theme.current();
        StyledDocument doc = preview.getStyledDocument();
        // Clears the previous sample; all styles below are rebuilt from the current theme and
        // size.
        preview.setText("");
        SimpleAttributeSet base = new SimpleAttributeSet();
        StyleConstants.setFontFamily(base, family);
        StyleConstants.setFontSize(base, size);
        StyleConstants.setForeground(base, t.text());
        StyleConstants.setLineSpacing(base, 0.3f);

        // Each attribute set copies base, so they share family, size, color and line spacing and
        // change only what they name.
        SimpleAttributeSet chapter = new SimpleAttributeSet(base);
        // For a size of 16 the title is round(23.2) = 23 points with 12.8 points of space below.
        StyleConstants.setFontSize(chapter, Math.round(size * 1.45f));
        StyleConstants.setForeground(chapter, t.muted());
        StyleConstants.setSpaceBelow(chapter, size * 0.8f);

        SimpleAttributeSet italic = new SimpleAttributeSet(base);
        StyleConstants.setItalic(italic, true);
        SimpleAttributeSet bold = new SimpleAttributeSet(base);
        StyleConstants.setBold(bold, true);

        try {
            doc.insertString(doc.getLength(), "Chapter One\n", chapter);
            doc.insertString(doc.getLength(), "The lamp flickered as she turned the page, ", base);
            doc.insertString(doc.getLength(), "half afraid", italic);
            doc.insertString(doc.getLength(),
                    " of what came next. Outside, the rain had stopped; the whole street held its breath. And then ", base);
            doc.insertString(doc.getLength(), "everything", bold);
            doc.insertString(doc.getLength(), " changed.\n\n“Are you coming?” he asked — and she was.\n\n", base);
            SimpleAttributeSet small = new SimpleAttributeSet(base);
            // The sample line is 4 points smaller but never below 11: 16 gives 12, 14 gives 11.
            StyleConstants.setFontSize(small, Math.max(11, size - 4));
            StyleConstants.setForeground(small, t.muted());
            doc.insertString(doc.getLength(), "AaBbCc 0123456789 ‘quotes’ … & ? !", small);
            // Setting the paragraph attributes applies the line spacing to every paragraph without
            // replacing the character styles already set. The title's space below is a paragraph
            // attribute too, as paragraph layout reads it only there.
            doc.setParagraphAttributes(0, doc.getLength(), base, false);
            // A zero-length range covers just the paragraph at offset 0, the title line.
            doc.setParagraphAttributes(0, 0, chapter, false);
        } catch (BadLocationException ignored) {
            // inserting at the document's end cannot fail
        }
        // Scrolls the preview back to the title.
        preview.setCaretPosition(0);
        // The note under the preview says whether the family ships with the app or is installed on
        // the system.
        about.setText(UIFonts.isBundled(family)
                ? family + " is included with JustWrite (SIL Open Font License)."
                : family + " is installed on this computer.");
    }

    private void accept() {
        // The result is set only when a family row is selected; the dialog closes either way.
        if (list.getSelectedValue() instanceof String family) {
            result = family;
        }
        dispose();
    }

    /** Show the dialog; returns the chosen family, or null if cancelled. */
    public String choose() {
        // The dialog is modal, so setVisible blocks until accept, Cancel, Escape or the close box
        // disposes it.
        setVisible(true);
        return result;
    }

    /**
     * Marks a group label row in the list model.
     */
    private record Heading(String label) {}

    /** Uppercase group headings in the UI font, and each font row shown in its own face. */
    private static final class Renderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean selected, boolean focus) {
            Theme t = Theme.current();
            if (value instanceof Heading heading) {
                // Headings are drawn uppercase and never as selected; the first gets 8 pixels of
                // top padding, later ones 16 to set the groups apart.
                super.getListCellRendererComponent(list, heading.label().toUpperCase(), index, false, false);
                setFont(UIFonts.ui(Font.BOLD, 10.5f));
                setForeground(t.faint());
                setBackground(t.paper());
                setBorder(BorderFactory.createEmptyBorder(index == 0 ? 8 : 16, 14, 4, 10));
                return this;
            }
            super.getListCellRendererComponent(list, value, index, selected, false);
            String family = (String) value;
            // Each family row is drawn in its own face at 17 points, independent of the preview
            // size.
            setFont(new Font(family, Font.PLAIN, 17));
            setForeground(t.text());
            setBackground(selected ? t.selection() : t.paper());
            setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 10));
            return this;
        }
    }
}

/*
 * Presents a modal dialog that gathers one book's export settings and returns them as an
 * ExportOptions, or null if the user backs out. The constructor builds every panel up front, then
 * load fills the controls from the book and the saved preferences and calls selectFormat, which
 * rebuilds the font list and shows or hides the sections that apply to the chosen format. accept
 * checks the title, copies every control into a new ExportOptions, writes the choices back to the
 * preferences and the book, and disposes the dialog. Because the dialog is modal, showDialog
 * blocks until then and hands back the stored result. savedOptions builds a similar ExportOptions
 * from the same preference keys without showing anything.
 */
package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import justwrite.Book;
import justwrite.BundledFonts;
import justwrite.Prefs;
import justwrite.export.ExportOptions;
import justwrite.export.FontResolver;

/**
 * One dialog for every export format: metadata, front matter, and the
 * layout choices that apply to the selected format.
 *
 * <p>The most recent choices are remembered, so repeat exports need no changes.
 */
public final class ExportDialog extends JDialog {

    /**
     * Font sizes offered in points. load selects the saved size and falls back to 11 when nothing
     * ends up selected.
     */
    private static final Float[] SIZES = {10f, 10.5f, 11f, 11.5f, 12f, 13f, 14f};

    private final Book book;
    /**
     * Shared preference store; every remembered choice is read and written under an "export." key.
     */
    private final Prefs prefs = Prefs.get();
    /** The outcome; non-null only after the user chose to export. */
    private ExportOptions result;

    /**
     * One toggle per format, added in Format.values() order, so a format's ordinal is its index
     * here; load relies on this to select the saved card.
     */
    private final List<JToggleButton> formatButtons = new ArrayList<>();
    /**
     * Format currently shown, set only by selectFormat and null until load first calls it; accept
     * and updateEmbedBox read it.
     */
    private ExportOptions.Format format;

    // Identity.
    private final JTextField titleField = new JTextField(24);
    private final JTextField authorField = new JTextField(24);
    // Front matter.
    private final JCheckBox coverBox = new JCheckBox("Cover image");
    /**
     * Lists the book's image file names in the same order as images, so a selected index maps
     * straight back to a File.
     */
    private final JComboBox<String> coverCombo = new JComboBox<>();
    private final JCheckBox titlePageBox = new JCheckBox("Title page");
    private final JCheckBox contentsBox = new JCheckBox("Table of contents");
    private final JCheckBox copyrightBox = new JCheckBox("Copyright page");
    private final JTextArea copyrightArea = new JTextArea(3, 24);
    // Layout.
    private final JComboBox<ExportOptions.PageSize> pageSizeCombo =
            new JComboBox<>(ExportOptions.PageSize.values());
    private final JComboBox<String> fontCombo = new JComboBox<>();
    private final JComboBox<Float> sizeCombo = new JComboBox<>(SIZES);
    private final JComboBox<String> paragraphCombo =
            new JComboBox<>(new String[]{"Indented (book style)", "Spaced (block style)"});
    /**
     * Its state is saved and passed on for every format, even where the layout section is hidden.
     */
    private final JCheckBox justifyBox = new JCheckBox("Justify text (straight right edge)");
    /** Shown only for Word files (PDF always embeds). */
    private final JCheckBox embedBox = new JCheckBox("Embed the font in the Word file");

    /**
     * Starts as a single space rather than empty so the label keeps its text height before
     * selectFormat sets the real note.
     */
    private final JLabel note = new JLabel(" ");
    // Print (POD) settings.
    private final JComboBox<ExportOptions.PodService> serviceCombo =
            new JComboBox<>(ExportOptions.PodService.values());
    /**
     * Trim and paper combos start on their first enum constant, which is what remains if load
     * cannot restore a saved name.
     */
    private final JComboBox<ExportOptions.Trim> trimCombo =
            new JComboBox<>(ExportOptions.Trim.values());
    private final JComboBox<ExportOptions.Paper> paperCombo =
            new JComboBox<>(ExportOptions.Paper.values());
    /**
     * Print-only options; selectFormat shows them inside printSection only for the PRINT format.
     */
    private final JCheckBox rightBox = new JCheckBox("Start chapters on right-hand pages");
    private final JCheckBox blackBox = new JCheckBox(
            "Print coloured text in black (for black-and-white books)");
    private final JCheckBox bleedBox = new JCheckBox(
            "Bleed (only if pictures run off the page edge)");

    /**
     * Hidden except for PRINT; it holds the printer, trim, paper and print checkboxes.
     */
    private final JPanel printSection = new JPanel(new GridBagLayout());
    /**
     * Hidden for TXT; assigned in the constructor because it is built from rows added there.
     */
    private final JPanel layoutSection;
    /**
     * Kept as fields so selectFormat can hide the page-size label together with its combo.
     */
    private final JLabel pageSizeLabel = formLabel("Page size");
    private final JLabel fontLabel = formLabel("Font");

    /**
     * Taken once from the book; the cover combo's indices refer to this list.
     */
    private final List<File> images;

    /**
     * Builds the whole layout first, then calls load so the controls are filled and the first
     * format applied before the final pack sizes the window.
     */
    public ExportDialog(JFrame parent, Book book, int wordCount) {
        // Modal, so showDialog blocks until accept, Cancel, Escape or closing the window disposes
        // it.
        super(parent, "Export “" + book.title() + "”", true);
        this.book = book;
        images = book.images();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        // Header: what is being exported.
        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.setOpaque(false);
        JLabel heading = new JLabel("Export your book");
        heading.setFont(UIFonts.serif(Font.PLAIN, 22f));
        // Picks singular or plural and formats the count with locale grouping, e.g. 1 chapter with
        // 45210 words gives "1 chapter · 45,210 words" in an English locale.
        JLabel subtitle = new JLabel(book.chapterCount() + (book.chapterCount() == 1
                ? " chapter" : " chapters") + " · "
                + NumberFormat.getIntegerInstance().format(wordCount) + " words");
        subtitle.setForeground(Theme.current().muted());
        header.add(heading, BorderLayout.NORTH);
        header.add(subtitle, BorderLayout.SOUTH);

        // Format cards, one toggle per format.
        JPanel formats = new JPanel(new GridLayout(1, ExportOptions.Format.values().length, 8, 0));
        formats.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (ExportOptions.Format f : ExportOptions.Format.values()) {
            // HTML text centres a bold label over a smaller description taken from the format.
            JToggleButton card = new JToggleButton("<html><div style='text-align:center'>"
                    + "<b>" + f.label + "</b><br><span style='font-size:90%'>"
                    + f.description + "</span></div></html>");
            card.putClientProperty(FlatButtonUI.STYLE, "card");
            card.setHorizontalAlignment(SwingConstants.CENTER);
            card.setPreferredSize(new Dimension(112, 64));
            // Clicking a card switches the dialog to that format; the ButtonGroup keeps exactly
            // one card selected.
            card.addActionListener(e -> selectFormat(f));
            group.add(card);
            formatButtons.add(card);
            formats.add(card);
        }

        // Settings, in a single column.
        JPanel fields = new JPanel(new GridBagLayout());
        fields.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 0, 4, 12);
        gc.anchor = GridBagConstraints.WEST;
        // Row counter for the outer grid, advanced by each row added to fields.
        int row = 0;

        addRow(fields, gc, row++, formLabel("Title"), titleField);
        addRow(fields, gc, row++, formLabel("Author"), authorField);

        JPanel front = new JPanel(new GridBagLayout());
        front.setOpaque(false);
        GridBagConstraints fc = new GridBagConstraints();
        fc.anchor = GridBagConstraints.WEST;
        fc.insets = new Insets(1, 0, 1, 10);
        // Row 0 pairs the cover checkbox with the stretching image combo; later rows span both
        // columns.
        fc.gridx = 0; fc.gridy = 0; front.add(coverBox, fc);
        fc.gridx = 1; fc.fill = GridBagConstraints.HORIZONTAL; fc.weightx = 1; front.add(coverCombo, fc);
        fc.fill = GridBagConstraints.NONE; fc.weightx = 0; fc.gridx = 0; fc.gridwidth = 2;
        fc.gridy = 1; front.add(titlePageBox, fc);
        fc.gridy = 2; front.add(contentsBox, fc);
        fc.gridy = 3; front.add(copyrightBox, fc);
        fc.gridy = 4; fc.fill = GridBagConstraints.HORIZONTAL; fc.insets = new Insets(2, 24, 2, 0);
        copyrightArea.setLineWrap(true);
        copyrightArea.setWrapStyleWord(true);
        JScrollPane copyrightScroll = new JScrollPane(copyrightArea);
        copyrightScroll.setBorder(new RoundedBorder(8, new Insets(2, 2, 2, 2)));
        front.add(copyrightScroll, fc);
        addRow(fields, gc, row++, formLabel("Include"), front);

        layoutSection = new JPanel(new GridBagLayout());
        layoutSection.setOpaque(false);
        GridBagConstraints lc = new GridBagConstraints();
        lc.insets = new Insets(4, 0, 4, 12);
        lc.anchor = GridBagConstraints.WEST;
        // The layout rows live in their own grid so the whole block can be hidden at once for
        // plain text.
        addRow(layoutSection, lc, 0, pageSizeLabel, pageSizeCombo);
        JPanel fontRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        fontRow.setOpaque(false);
        fontRow.add(fontCombo);
        fontRow.add(Box.createHorizontalStrut(8));
        fontRow.add(sizeCombo);
        JLabel pt = new JLabel("  pt");
        pt.setForeground(Theme.current().muted());
        fontRow.add(pt);
        addRow(layoutSection, lc, 1, fontLabel, fontRow);
        addRow(layoutSection, lc, 2, formLabel("Paragraphs"), paragraphCombo);
        // An empty label fills the label column so the checkbox lines up with the fields above.
        addRow(layoutSection, lc, 3, new JLabel(""), justifyBox);
        addRow(layoutSection, lc, 4, new JLabel(""), embedBox);
        embedBox.setToolTipText("Word shows the font even on computers that don't have it installed");
        // Embedding is only offered for bundled fonts; otherwise the box says why.
        fontCombo.addActionListener(e -> updateEmbedBox());
        fontCombo.setMaximumRowCount(14);
        fontCombo.setRenderer(new FontNameRenderer());
        // The shared constraints are reused for a full-width row with zero insets, so the nested
        // section's own rows line up with the outer ones.
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2; gc.fill = GridBagConstraints.HORIZONTAL; gc.insets = new Insets(0, 0, 0, 0);
        fields.add(layoutSection, gc);

        // Print settings, shown only for print export.
        printSection.setOpaque(false);
        GridBagConstraints pc = new GridBagConstraints();
        pc.insets = new Insets(4, 0, 4, 12);
        pc.anchor = GridBagConstraints.WEST;
        addRow(printSection, pc, 0, formLabel("Printer"), serviceCombo);
        addRow(printSection, pc, 1, formLabel("Trim size"), trimCombo);
        addRow(printSection, pc, 2, formLabel("Paper"), paperCombo);
        JPanel printOptions = new JPanel(new GridLayout(0, 1, 0, 2));
        printOptions.setOpaque(false);
        printOptions.add(rightBox);
        printOptions.add(blackBox);
        printOptions.add(bleedBox);
        addRow(printSection, pc, 3, new JLabel(""), printOptions);
        // Placed on the next row with the same full-width settings; it is the last row, so the
        // counter is not advanced.
        gc.gridy = row; fields.add(printSection, gc);

        JPanel center = new JPanel(new BorderLayout(0, 16));
        center.setOpaque(false);
        center.add(formats, BorderLayout.NORTH);
        center.add(fields, BorderLayout.CENTER);

        // Footer: a note about the chosen format, and the two buttons.
        JPanel footer = new JPanel(new BorderLayout(12, 0));
        footer.setOpaque(false);
        note.setForeground(Theme.current().muted());
        note.setFont(UIFonts.ui(12f));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        JButton cancel = new JButton("Cancel");
        JButton export = new JButton("Export…");
        // Cancel disposes without setting result, so showDialog returns null.
        cancel.addActionListener(e -> dispose());
        export.addActionListener(e -> accept());
        buttons.add(cancel);
        buttons.add(export);

        footer.add(note, BorderLayout.CENTER);
        footer.add(buttons, BorderLayout.EAST);

        // Enter triggers Export… from anywhere in the dialog.
        getRootPane().setDefaultButton(export);

        root.add(header, BorderLayout.NORTH);
        root.add(center, BorderLayout.CENTER);
        root.add(footer, BorderLayout.SOUTH);
        setContentPane(root);
        // Escape runs the same dispose as Cancel, again leaving result null.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { dispose(); }
        });

        // Whole sizes are shown without a trailing ".0".
        sizeCombo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                      int index, boolean isSelected, boolean cellHasFocus) {
                // Passes false for focus so no focus border is drawn; the padding border is set
                // just after.
                super.getListCellRendererComponent(list, value, index, isSelected, false);
                if (value instanceof Float f) {
                    setText(f % 1 == 0 ? Integer.toString(f.intValue()) : f.toString());
                }
                setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
                setBackground(isSelected ? Theme.current().selection() : Theme.current().paper());
                setForeground(Theme.current().text());
                return this;
            }
        });

        // Runs before pack so the final size reflects the controls that load and selectFormat
        // leave visible.
        load();
        addWindowListener(new WindowAdapter() {
            // Puts the caret in the title field once the window is actually showing.
            @Override public void windowOpened(WindowEvent e) { titleField.requestFocusInWindow(); }
        });
        pack();
        setResizable(false);
        setLocationRelativeTo(parent);
    }

    private static JLabel formLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(Theme.current().muted());
        // A fixed 84-pixel width makes labels in the separate grids (fields, layout, print) form
        // one aligned column.
        label.setPreferredSize(new Dimension(84, label.getPreferredSize().height));
        return label;
    }

    private static void addRow(JPanel panel, GridBagConstraints gc, int row,
                               JComponent label, JComponent field) {
        // Resets gridwidth, weightx and fill each time, because the caller's constraints object
        // carries settings from earlier rows.
        gc.gridx = 0; gc.gridy = row; gc.gridwidth = 1; gc.weightx = 0;
        gc.fill = GridBagConstraints.NONE; gc.anchor = GridBagConstraints.NORTHWEST;
        Insets insets = gc.insets;
        // The label gets six extra pixels on top so it lines up with the first line of a tall
        // field such as the front-matter panel; the caller's insets are restored right after.
        gc.insets = new Insets(insets.top + 6, insets.left, insets.bottom, insets.right);
        panel.add(label, gc);
        gc.insets = insets;
        // The field column takes all spare width and stretches horizontally.
        gc.gridx = 1; gc.weightx = 1; gc.fill = GridBagConstraints.HORIZONTAL; gc.anchor = GridBagConstraints.WEST;
        panel.add(field, gc);
    }

    // --- State -----------------------------------------------------------

    private void load() {
        // Fills every control from the book first, then the preferences; listeners are attached
        // here after the initial values are set.
        titleField.setText(book.title());
        String savedAuthor = book.property("author");
        // An author stored on the book wins; otherwise the last author typed in any export is
        // reused.
        if (savedAuthor.isEmpty()) savedAuthor = prefs.get("export.author", "");
        authorField.setText(savedAuthor);

        DefaultComboBoxModel<String> cover = new DefaultComboBoxModel<>();
        for (File img : images) cover.addElement(img.getName());
        coverCombo.setModel(cover);
        File chosenCover = book.coverImage();
        // Reselects the book's chosen cover by file name among the listed images.
        if (chosenCover != null) coverCombo.setSelectedItem(chosenCover.getName());
        // The cover is ticked only when the book has images and the saved choice allows it; with
        // no images the box is disabled.
        coverBox.setSelected(!images.isEmpty() && prefs.getBoolean("export.cover", true));
        coverBox.setEnabled(!images.isEmpty());
        coverCombo.setEnabled(coverBox.isSelected());
        // With no images the box explains where to add one and the empty combo is hidden.
        if (images.isEmpty()) {
            coverBox.setText("Cover image (add one via Book › Covers & Images)");
            coverCombo.setVisible(false);
        }
        coverBox.addActionListener(e -> coverCombo.setEnabled(coverBox.isSelected()));

        titlePageBox.setSelected(prefs.getBoolean("export.titlePage", true));
        contentsBox.setSelected(prefs.getBoolean("export.contents", true));

        String saved = book.property("copyright");
        copyrightBox.setSelected(prefs.getBoolean("export.copyright", false));
        String isbn = book.property("isbn");
        // The suggestion adds an ISBN line only for a non-blank ISBN, stripped of surrounding
        // spaces and set off by a blank line.
        copyrightArea.setText(saved.isEmpty()
                ? ExportOptions.defaultCopyright(savedAuthor, book.title())
                  + (isbn.isBlank() ? "" : "\n\nISBN " + isbn.strip())
                : saved);
        copyrightArea.setEnabled(copyrightBox.isSelected());
        copyrightBox.addActionListener(e -> copyrightArea.setEnabled(copyrightBox.isSelected()));
        // The Word note depends on the table-of-contents choice.
        contentsBox.addActionListener(e -> selectFormat(format));
        // Keep the copyright line's author in step while the copyright text is
        // still the unedited suggestion.
        authorField.getDocument().addDocumentListener(new DocumentListener() {
            // Seeded from the author text as it stands when the listener is attached, which is
            // after load() has already filled the author field. Both carry the ISBN line that
            // the suggestion above was given.
            private final String isbnLine = isbn.isBlank() ? "" : "\n\nISBN " + isbn.strip();
            private String lastDefault = ExportOptions.defaultCopyright(
                    authorField.getText(), book.title()) + isbnLine;
            private void sync() {
                String fresh = ExportOptions.defaultCopyright(authorField.getText(), book.title()) + isbnLine;
                if (copyrightArea.getText().equals(lastDefault)) copyrightArea.setText(fresh);
                // Always updated, so the next edit is compared with the suggestion for the author
                // just typed.
                lastDefault = fresh;
            }
            @Override public void insertUpdate(DocumentEvent e) { sync(); }
            @Override public void removeUpdate(DocumentEvent e) { sync(); }
            // Attribute-only changes do not alter the author text, so there is nothing to sync.
            @Override public void changedUpdate(DocumentEvent e) { }
        });

        // A saved name that matches no page size makes valueOf throw, and TRADE is used instead.
        try {
            pageSizeCombo.setSelectedItem(ExportOptions.PageSize.valueOf(
                    prefs.get("export.pageSize", ExportOptions.PageSize.TRADE.name())));
        } catch (IllegalArgumentException x) {
            pageSizeCombo.setSelectedItem(ExportOptions.PageSize.TRADE);
        }
        // A saved size is restored when it is one of SIZES; otherwise the fallback below applies.
        sizeCombo.setSelectedItem(prefs.getFloat("export.fontSize", 11f));
        if (sizeCombo.getSelectedIndex() < 0) sizeCombo.setSelectedItem(11f);
        // Index 0 is indented paragraphs, index 1 spaced.
        paragraphCombo.setSelectedIndex(prefs.getBoolean("export.indent", true) ? 0 : 1);
        justifyBox.setSelected(prefs.getBoolean("export.justify", true));
        embedBox.setSelected(prefs.getBoolean("export.embedFonts", true));

        // One try covers all three; the first unknown name ends the block, so that combo and any
        // after it keep their initial selection.
        try {
            serviceCombo.setSelectedItem(ExportOptions.PodService.valueOf(prefs.get("export.service", "KDP")));
            trimCombo.setSelectedItem(ExportOptions.Trim.valueOf(prefs.get("export.trim", "T6X9")));
            paperCombo.setSelectedItem(ExportOptions.Paper.valueOf(prefs.get("export.paper", "CREAM")));
        } catch (IllegalArgumentException x) { /* keep defaults */ }
        rightBox.setSelected(prefs.getBoolean("export.chaptersOnRight", true));
        blackBox.setSelected(prefs.getBoolean("export.blackText", true));
        bleedBox.setSelected(prefs.getBoolean("export.bleed", false));
        // The print note names the chosen printer, so a printer change refreshes it.
        serviceCombo.addActionListener(e -> selectFormat(format));

        // Restores the last format, with PDF for a missing or unknown name.
        ExportOptions.Format first;
        try {
            first = ExportOptions.Format.valueOf(prefs.get("export.format", ExportOptions.Format.PDF.name()));
        } catch (IllegalArgumentException x) {
            first = ExportOptions.Format.PDF;
        }
        // setSelected does not fire an action event, so the card is selected here and selectFormat
        // is called explicitly.
        formatButtons.get(first.ordinal()).setSelected(true);
        selectFormat(first);
    }

    /**
     * Records the format, rebuilds the font list for it, shows or hides the sections that apply,
     * sets the note and repacks.
     */
    private void selectFormat(ExportOptions.Format f) {
        format = f;
        // PDF and print offer the resolver's families; other formats offer the
        // editor's fonts, sorted by name.
        String current = (String) fontCombo.getSelectedItem();
        String preferred = prefs.get("export.font", "Georgia");
        DefaultComboBoxModel<String> fonts = new DefaultComboBoxModel<>();
        boolean pdfOrPrint = f == ExportOptions.Format.PDF
                || f == ExportOptions.Format.PRINT;
        // PDF and print use the resolver's list in its own order; other formats copy the editor
        // families into a new list so sorting leaves the source untouched.
        List<String> choices = pdfOrPrint
                ? FontResolver.availableFamilies()
                : new ArrayList<>(UIFonts.editorFamilies());
        if (!pdfOrPrint) choices.sort(String.CASE_INSENSITIVE_ORDER);
        for (String name : choices) fonts.addElement(name);
        fontCombo.setModel(fonts);
        // Keeps the current font when the new list still has it, else tries the saved preference.
        String wanted = current != null ? current : preferred;
        fontCombo.setSelectedItem(wanted);
        // Falls back to the first family whenever nothing ends up selected.
        if (fontCombo.getSelectedIndex() < 0) fontCombo.setSelectedIndex(0);
        // Called explicitly so the embed box is refreshed for the new format now that format is
        // set.
        updateEmbedBox();

        boolean text = f == ExportOptions.Format.TXT;
        boolean print = f == ExportOptions.Format.PRINT;
        printSection.setVisible(print);
        // For print, the cover choice becomes the source of a full wrap cover, so the wording
        // changes.
        coverBox.setText(images.isEmpty()
                ? "Cover image (add one via Book › Covers & Images)"
                : print ? "Also make the full cover (back, spine, front) from"
                : "Cover image");
        // Plain text has no layout, so the whole layout section is hidden.
        layoutSection.setVisible(!text);
        // Page size applies to PDF, Word and RTF; print uses the trim size.
        boolean fixedLayout = f == ExportOptions.Format.PDF || f == ExportOptions.Format.DOCX
                || f == ExportOptions.Format.RTF;
        pageSizeCombo.setVisible(fixedLayout);
        pageSizeLabel.setVisible(fixedLayout);
        // E-readers use their own sizes, so EPUB hides the size combo but keeps the font choice.
        sizeCombo.setVisible(f != ExportOptions.Format.EPUB);
        coverBox.setVisible(!text);
        // The cover combo stays hidden without images, whatever the format.
        coverCombo.setVisible(!text && !images.isEmpty());

        note.setText(switch (f) {
            case PDF -> "Ready to read or share. Fonts are embedded.";
            case EPUB -> "E-readers use their own fonts and sizes; your formatting is kept.";
            // For Word, the note depends on whether a table of contents is requested.
            case DOCX -> contentsBox.isSelected()
                    ? "Word will offer to update the table of contents when you open the file."
                    : "Opens in Word, Google Docs, Pages and LibreOffice.";
            case RTF -> "A single file with every chapter, for any word processor.";
            case TXT -> "Plain UTF-8 text, without formatting.";
            case PRINT -> serviceCombo.getSelectedItem() == ExportOptions.PodService.INGRAM
                    ? "Interior PDF with mirrored margins and embedded fonts. Check the spine width with IngramSpark's cover template."
                    : "Interior PDF sized for KDP, with mirrored margins and embedded fonts.";
        });
        // Repacks so the window grows or shrinks to fit the controls just shown or hidden.
        pack();
    }

    // --- Accept ----------------------------------------------------------

    private void accept() {
        // An empty title after trimming keeps the dialog open with an error and leaves result
        // null.
        String title = titleField.getText().trim();
        if (title.isEmpty()) {
            Dialogs.error(this, "Missing title", "Please give your book a title.");
            titleField.requestFocusInWindow();
            return;
        }

        ExportOptions o = new ExportOptions();
        o.format = format;
        o.title = title;
        o.author = authorField.getText().trim();
        // Requires the box to be enabled too, so a book without images never asks for a cover.
        o.includeCover = coverBox.isSelected() && coverBox.isEnabled();
        if (o.includeCover && coverCombo.getSelectedIndex() >= 0) {
            // Maps the combo index back through images, which lists the files in the same order.
            o.coverImage = images.get(coverCombo.getSelectedIndex());
        }
        o.includeTitlePage = titlePageBox.isSelected();
        o.includeContents = contentsBox.isSelected();
        o.includeCopyright = copyrightBox.isSelected();
        o.copyrightText = copyrightArea.getText();
        // Every control is copied, including those hidden for the current format, so the exporter
        // always gets a full set.
        o.pageSize = (ExportOptions.PageSize) pageSizeCombo.getSelectedItem();
        o.font = (String) fontCombo.getSelectedItem();
        Float size = (Float) sizeCombo.getSelectedItem();
        // Falls back to 11 points if no size is selected.
        o.fontSize = size == null ? 11f : size;
        o.indentParagraphs = paragraphCombo.getSelectedIndex() == 0;
        o.justify = justifyBox.isSelected();
        o.embedFonts = embedBox.isSelected();
        o.service = (ExportOptions.PodService) serviceCombo.getSelectedItem();
        o.trim = (ExportOptions.Trim) trimCombo.getSelectedItem();
        o.paper = (ExportOptions.Paper) paperCombo.getSelectedItem();
        o.chaptersOnRight = rightBox.isSelected();
        o.blackText = blackBox.isSelected();
        o.bleed = bleedBox.isSelected();
        // For print, the cover becomes a separate full cover wrap.
        if (format == ExportOptions.Format.PRINT) {
            // e.g. print with the cover ticked gives coverWrap true and includeCover false, so no
            // cover page is put inside the interior.
            o.coverWrap = o.includeCover;
            o.includeCover = false;
        }

        // Bibliographic metadata travels from the book itself.
        o.subtitle = book.subtitle();
        o.language = book.language();
        o.synopsis = book.property("synopsis");
        o.genre = book.property("genre");
        o.isbn = book.property("isbn");

        // Preferences are written on every accept, whatever the format, so hidden settings keep
        // their last values too.
        prefs.put("export.format", format.name());
        prefs.put("export.author", o.author);
        // A disabled cover box (no images) keeps the saved choice rather than
        // clearing it.
        prefs.putBoolean("export.cover",
                coverBox.isSelected() || (!coverBox.isEnabled()
                        && prefs.getBoolean("export.cover", true)));
        prefs.putBoolean("export.titlePage", o.includeTitlePage);
        prefs.putBoolean("export.contents", o.includeContents);
        prefs.putBoolean("export.copyright", o.includeCopyright);
        // Assumes a page size, service, trim and paper are always selected, since load selects
        // each.
        prefs.put("export.pageSize", o.pageSize.name());
        prefs.put("export.font", o.font);
        prefs.putFloat("export.fontSize", o.fontSize);
        prefs.putBoolean("export.indent", o.indentParagraphs);
        prefs.putBoolean("export.justify", o.justify);
        prefs.putBoolean("export.embedFonts", o.embedFonts);
        prefs.put("export.service", o.service.name());
        prefs.put("export.trim", o.trim.name());
        prefs.put("export.paper", o.paper.name());
        prefs.putBoolean("export.chaptersOnRight", o.chaptersOnRight);
        prefs.putBoolean("export.blackText", o.blackText);
        prefs.putBoolean("export.bleed", o.bleed);

        // A failed book write is ignored; the export still goes ahead with the chosen options.
        try {
            // The author belongs to the book.
            book.setProperty("author", o.author);
            // The copyright text is only stored when it differs from the
            // generated suggestion.
            String suggested = ExportOptions.defaultCopyright(o.author, book.title())
                    + (o.isbn.isBlank() ? "" : "\n\nISBN " + o.isbn.strip());
            // Compares with surrounding whitespace stripped, so trailing newlines alone do not
            // make the text count as custom. A null removes the stored property so later opens
            // regenerate the suggestion, ISBN line included, from the current author.
            book.setProperty("copyright",
                    o.copyrightText.strip().equals(suggested.strip())
                            ? null : o.copyrightText);
        } catch (IOException ignored) { }

        // Set only here, so showDialog returns a value only after a successful accept.
        result = o;
        // Disposing ends the modal wait in showDialog.
        dispose();
    }

    /**
     * The box is visible only for Word and enabled only when the selected font is found by
     * BundledFonts; its ticked state is not cleared when disabled, so accept passes the stored
     * choice on.
     */
    private void updateEmbedBox() {
        String font = (String) fontCombo.getSelectedItem();
        boolean bundled = font != null && BundledFonts.find(font) != null;
        embedBox.setVisible(format == ExportOptions.Format.DOCX);
        embedBox.setEnabled(bundled);
        embedBox.setText(bundled ? "Embed the font in the Word file"
                : "Embed the font (only for fonts included with JustWrite)");
    }

    /** Renders each font family in its own face, so the choice is visible. */
    private static final class FontNameRenderer extends DefaultListCellRenderer {
        @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int index, boolean sel, boolean focus) {
            // Passes false for focus to draw no focus border, then applies its own padding.
            super.getListCellRendererComponent(list, value, index, sel, false);
            String name = String.valueOf(value);
            // The closed combo (index -1) and the built-in Times entry use the UI font.
            setFont(index >= 0 && !name.equals(FontResolver.BUILT_IN)
                    ? new Font(name, Font.PLAIN, 15) : UIFonts.ui(13f));
            setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
            setBackground(sel ? Theme.current().selection() : Theme.current().paper());
            setForeground(Theme.current().text());
            return this;
        }
    }

    /** First guess at the options for a format, from the book and saved prefs. */
    public static ExportOptions savedOptions(Book book, ExportOptions.Format format) {
        // Builds options without showing the dialog, using the same preference keys and defaults
        // as load; fields not set here keep whatever ExportOptions gives them.
        Prefs prefs = Prefs.get();
        ExportOptions o = new ExportOptions();
        o.format = format;
        o.title = book.title();
        // Uses book.author() rather than the "author" property that load reads, falling back to
        // the saved author.
        o.author = book.author().isEmpty() ? prefs.get("export.author", "") : book.author();
        o.coverImage = book.coverImage();
        // The cover is included only when the book has a chosen cover and the saved choice allows
        // it.
        o.includeCover = o.coverImage != null && prefs.getBoolean("export.cover", true);
        o.includeTitlePage = prefs.getBoolean("export.titlePage", true);
        o.includeContents = prefs.getBoolean("export.contents", true);
        o.includeCopyright = prefs.getBoolean("export.copyright", false);
        String saved = book.property("copyright");
        String isbn = book.property("isbn");
        o.copyrightText = saved.isEmpty()
                ? ExportOptions.defaultCopyright(o.author, book.title())
                  + (isbn.isBlank() ? "" : "\n\nISBN " + isbn.strip())
                : saved;
        // An unknown saved page-size name falls back to TRADE, as in load.
        try {
            o.pageSize = ExportOptions.PageSize.valueOf(
                    prefs.get("export.pageSize", ExportOptions.PageSize.TRADE.name()));
        } catch (IllegalArgumentException x) {
            o.pageSize = ExportOptions.PageSize.TRADE;
        }
        // Font and size are taken as saved, without checking them against the lists the dialog
        // would offer.
        o.font = prefs.get("export.font", "Georgia");
        o.fontSize = prefs.getFloat("export.fontSize", 11f);
        o.indentParagraphs = prefs.getBoolean("export.indent", true);
        o.justify = prefs.getBoolean("export.justify", true);
        o.subtitle = book.subtitle();
        o.language = book.language();
        o.synopsis = book.property("synopsis");
        o.genre = book.property("genre");
        o.isbn = isbn;
        return o;
    }

    /** Shows the dialog; returns the chosen options, or null if cancelled. */
    public ExportOptions showDialog() {
        // Blocks until the dialog is disposed; Cancel, Escape or closing the window leave result
        // null.
        setVisible(true);
        return result;
    }
}

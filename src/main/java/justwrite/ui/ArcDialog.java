/*
 * Collects what is needed to make personalised advance reader copies of a book: the format, the
 * reader addresses, whether to show each address, and an output folder. ask opens the modal
 * dialog, and build lays out the form, seeding it from saved preferences and the folder remembered
 * for the book. Each edit of the address box runs parseReaders again through count, which updates
 * the status line and enables the make button only for a non-empty list with no rejected input.
 * accept checks the list again, confirms overwriting existing files, saves the choices and stores
 * the Request that ask returns. identify and showCopies are static and are also reached from the
 * dialog's left-hand buttons.
 */
package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import justwrite.Book;
import justwrite.Files2;
import justwrite.Prefs;
import justwrite.arc.ArcIdentifier;
import justwrite.arc.ArcRegister;
import justwrite.export.ExportOptions;

/**
 * The ARC wizard: book, readers, format, and where to put the copies.
 */
public final class ArcDialog extends JDialog {

    /** What the writer asked for. */
    public record Request(ExportOptions.Format format, List<String> emails, boolean showEmail, File folder) {}

    // ----- model ------------------------------------------------------------------------------------

    private static final Pattern EMAIL = Pattern.compile(
            "[^@\\s<>,;\"()\\[\\]]+@[^@\\s<>,;\"()\\[\\]]+\\.[^@\\s<>,;\"()\\[\\]]{2,}");

    /** Turn pasted text into addresses: one per line, or separated by commas or semicolons. Returns the
     *  addresses in the order they were given, duplicates removed (case-insensitively), plus anything
     *  that didn't look like an address. */
    public static Readers parseReaders(String text) {
        // Keyed by the lower-cased address, so duplicates that differ only in case collapse;
        // putIfAbsent keeps the spelling given first, and the linked map keeps input order.
        Map<String, String> found = new LinkedHashMap<>();
        List<String> rejected = new ArrayList<>();
        for (String line : text.split("[\\r\\n;]+")) {
            String s = line.strip();
            // Skips blank pieces and a piece that is only a comma, such as one left at the end of
            // a line.
            if (s.isEmpty() || s.equals(",")) continue;
            Matcher m = EMAIL.matcher(s);
            boolean any = false;
            while (m.find()) {
                // A leading mailto: is removed in any case, since the pattern lets a colon into
                // the part before @; trailing dots are dropped because the last part of the
                // pattern can take in a full stop after the address.
                String addr = m.group().replaceFirst("(?i)^mailto:", "").replaceAll("\\.+$", "");
                found.putIfAbsent(addr.toLowerCase(Locale.ROOT), addr);
                any = true;
            }
            // A piece counts as rejected only when it holds no match at all; it is cut to 40
            // characters plus an ellipsis to keep the status line short.
            if (!any) rejected.add(s.length() > 40 ? s.substring(0, 40) + "…" : s);
        }
        return new Readers(new ArrayList<>(found.values()), rejected);
    }

    /**
     * emails holds the kept addresses in input order; problems holds the rejected pieces, already
     * shortened for display.
     */
    public record Readers(List<String> emails, List<String> problems) {}

    /** The file name for one copy: filesystem-safe in both title and address, and bounded in length. */
    public static String fileName(String title, String email, String ext) {
        // The title is made safe by Files2, then cut to 60 characters and stripped so that the cut
        // leaves no trailing space.
        String t = Files2.safeFileName(title);
        if (t.length() > 60) t = t.substring(0, 60).strip();
        String e = email.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (e.length() > 120) e = e.substring(0, 120);
        // An empty title falls back to Book, so the name never starts with the separator.
        return (t.isEmpty() ? "Book" : t) + " - ARC - " + e + "." + ext;
    }

    // ----- dialog -----------------------------------------------------------------------------------

    private final Book book;
    /**
     * Asked for its sources at the moment the user identifies a copy from this dialog, not when
     * the dialog is built.
     */
    private final Host host;
    /**
     * Prefs keeps the format and show-email choices across books; the folder is stored per book
     * instead, as a Book property.
     */
    private final Prefs prefs = Prefs.get();

    private final JRadioButton epub = new JRadioButton("EPUB – for e-readers, Kindle, tablets and phones");
    private final JRadioButton pdf  = new JRadioButton("PDF – for reading on a computer, or printing");
    private final JTextArea readersArea = new JTextArea(7, 40);
    private final JCheckBox  showEmail  = new JCheckBox("Show each reader's email address in their copy");
    private final JLabel     folderLabel = new JLabel();
    /**
     * Starts as a single space so the label keeps its line height before count fills it.
     */
    private final JLabel     count = new JLabel(" ");
    /**
     * Its text and enabled state are kept up to date by count.
     */
    private final JButton    make = new JButton("Make Copies");

    /**
     * Starts from build's default and changes only through chooseFolder; it may name a folder that
     * doesn't exist yet.
     */
    private File folder;
    /**
     * Set only by accept; it stays null when the dialog is cancelled, closed or escaped, which is
     * how ask reports a cancel.
     */
    private Request result;

    /** Supplies the sources a copy might have been made from. */
    public interface Host { List<ArcIdentifier.Source> sources(); }

    private ArcDialog(Window owner, Book book, Host host) {
        // Application-modal, so setVisible in ask blocks until dispose, and result can be read
        // afterwards.
        super(owner, "Advance reader copies", Dialog.ModalityType.APPLICATION_MODAL);
        this.book = book;
        this.host = host;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        build();
        pack();
        setLocationRelativeTo(owner);
    }

    /** Show the dialog; returns what to do, or null if cancelled. */
    public static Request ask(Window owner, Book book, Host host) {
        ArcDialog d = new ArcDialog(owner, book, host);
        d.setVisible(true);
        return d.result;
    }

    private void build() {
        Theme t = Theme.current();
        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JLabel h1 = new JLabel("Advance reader copies of “" + book.title() + "”");
        h1.setFont(UIFonts.serif(Font.PLAIN, 22f));
        body.add(left(h1));
        body.add(Box.createVerticalStrut(6));
        // The fixed-width div makes the label wrap instead of widening the dialog.
        JLabel explain = new JLabel("<html><div style='width:500px'>"
                + "A personal copy of the book for each early reader. Every copy is invisibly marked "
                + "with the reader it was made for, so if one turns up where it shouldn't, JustWrite "
                + "can tell you whose it was."
                + "</div></html>");
        explain.setForeground(t.muted());
        body.add(left(explain));
        body.add(Box.createVerticalStrut(16));

        // format
        body.add(left(head("FORMAT")));
        ButtonGroup fmt = new ButtonGroup();
        fmt.add(epub); fmt.add(pdf);
        epub.setOpaque(false); pdf.setOpaque(false);
        // Only a stored value of exactly PDF selects PDF; a missing or unknown value falls back to
        // EPUB.
        ExportOptions.Format last = ExportOptions.Format.PDF.name()
                .equals(prefs.get("arc.format", ExportOptions.Format.EPUB.name()))
                ? ExportOptions.Format.PDF : ExportOptions.Format.EPUB;
        (last == ExportOptions.Format.PDF ? pdf : epub).setSelected(true);
        body.add(left(epub));
        body.add(left(pdf));
        body.add(Box.createVerticalStrut(14));

        // readers
        body.add(left(head("READERS' EMAIL ADDRESSES, ONE PER LINE")));
        body.add(Box.createVerticalStrut(6));
        readersArea.setLineWrap(false);
        readersArea.setFont(UIFonts.ui(13f));
        readersArea.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        // Every insert or removal parses the whole text again, so the status line and button
        // follow typing and pasting; attribute changes don't alter the text and are ignored.
        readersArea.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { count(); }
            public void removeUpdate(DocumentEvent e) { count(); }
            public void changedUpdate(DocumentEvent e) {}
        });
        JScrollPane rs = new JScrollPane(readersArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        rs.setBorder(new RoundedBorder(8, new Insets(2, 2, 2, 2)));
        rs.setPreferredSize(new Dimension(520, 150));
        // Capping the height stops BoxLayout from stretching the address box into spare vertical
        // space.
        rs.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        body.add(left(rs));
        count.setFont(UIFonts.ui(12f));
        count.setForeground(t.muted());
        body.add(Box.createVerticalStrut(4));
        body.add(left(count));
        body.add(Box.createVerticalStrut(10));

        showEmail.setOpaque(false);
        showEmail.setSelected(prefs.getBoolean("arc.showEmail", false));
        showEmail.setToolTipText(
                "On a notice page at the start (and, in PDFs, at the foot of each page). "
              + "Copies are marked invisibly either way.");
        body.add(left(showEmail));
        body.add(Box.createVerticalStrut(14));

        // folder
        body.add(left(head("SAVE THE COPIES IN")));
        body.add(Box.createVerticalStrut(6));
        File docs = new File(System.getProperty("user.home"), "Documents");
        String remembered = book.property("arc.folder");
        // Uses the book's remembered folder only while it still exists as a directory; otherwise
        // it proposes a new subfolder named after the book under Documents, or under the home
        // folder when there is no Documents folder.
        folder = !remembered.isEmpty() && new File(remembered).isDirectory()
                ? new File(remembered)
                : new File(docs.isDirectory() ? docs : new File(System.getProperty("user.home")),
                           Files2.safeFileName(book.title() + " ARCs"));
        JButton browse = new JButton("Change…");
        browse.addActionListener(e -> chooseFolder());
        JPanel fp = new JPanel(new BorderLayout(10, 0));
        fp.setOpaque(false);
        fp.add(folderLabel, BorderLayout.CENTER);
        fp.add(browse, BorderLayout.EAST);
        // Capping the height at the button's height keeps BoxLayout from stretching this row.
        fp.setMaximumSize(new Dimension(Integer.MAX_VALUE, browse.getPreferredSize().height));
        body.add(left(fp));
        // The sample name uses a placeholder address and is escaped because the title may contain
        // characters that are significant in HTML.
        JLabel note = new JLabel("<html>Each file is named after its reader, e.g. “"
                + esc(fileName(book.title(), "jane@example.com", "epub")) + "”.</html>");
        note.setFont(UIFonts.ui(12f));
        note.setForeground(t.muted());
        body.add(Box.createVerticalStrut(4));
        body.add(left(note));
        showFolder();

        // buttons
        JButton identify = new JButton("Identify a Copy…");
        identify.setToolTipText("Choose a file (EPUB, PDF, or text copied out of one) to find out whose copy it was");
        identify.addActionListener(e -> identify(this, host.sources()));
        // Counts the register entries once, when the dialog is built; the button is disabled when
        // there are none.
        int made = new ArcRegister(book.dir()).list().size();
        JButton copies = new JButton("Copies Made" + (made == 0 ? "" : " (" + made + ")") + "…");
        copies.setEnabled(made > 0);
        copies.addActionListener(e -> showCopies(this, book));
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.setOpaque(false);
        left.add(identify);
        left.add(copies);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        make.putClientProperty(FlatButtonUI.STYLE, "primary");
        make.addActionListener(e -> accept());
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        right.add(cancel);
        right.add(make);
        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);
        bar.add(left, BorderLayout.WEST);
        bar.add(right, BorderLayout.EAST);

        root.add(body, BorderLayout.CENTER);
        root.add(bar, BorderLayout.SOUTH);
        setContentPane(root);
        // Escape disposes the dialog and leaves result null, the same as Cancel.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { dispose(); }
        });
        // Sets the first status text and button state for the empty address box.
        count();
    }

    private static JLabel head(String s) {
        JLabel h = new JLabel(s);
        h.setFont(UIFonts.ui(Font.BOLD, 11f));
        h.setForeground(Theme.current().faint());
        return h;
    }

    /**
     * BoxLayout aligns children by their alignmentX, so every row is set to the left edge to keep
     * rows from being centred against one another.
     */
    private static JComponent left(JComponent c) { c.setAlignmentX(Component.LEFT_ALIGNMENT); return c; }

    private void count() {
        Readers r = parseReaders(readersArea.getText());
        int n = r.emails().size();
        countLabel(r, n);
        // An empty list also reads Make Copy, but the button is then disabled; it is enabled only
        // for at least one address and no rejected pieces.
        make.setText(n <= 1 ? "Make Copy" : "Make " + n + " Copies");
        make.setEnabled(n > 0 && r.problems().isEmpty());
    }

    private void countLabel(Readers r, int n) {
        // Rejected pieces take priority over the count and are shown in the danger colour.
        if (!r.problems().isEmpty()) {
            count.setForeground(Theme.current().danger());
            count.setText("Not an email address: " + String.join(", ", r.problems()));
        } else if (n == 0) {
            count.setForeground(Theme.current().muted());
            count.setText("Paste or type the addresses of the readers you're sending the book to.");
        } else {
            count.setForeground(Theme.current().muted());
            count.setText(n + (n == 1 ? " reader" : " readers"));
        }
    }

    private void showFolder() {
        folderLabel.setText(folder.getAbsolutePath());
        folderLabel.setToolTipText(folder.getAbsolutePath());
    }

    private void chooseFolder() {
        // Opens at the chosen folder, or at its parent when it doesn't exist yet, as with the
        // default new subfolder.
        JFileChooser fc = new JFileChooser(folder.isDirectory() ? folder : folder.getParentFile());
        fc.setDialogTitle("Where should the copies go?");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setApproveButtonText("Save Copies Here");
        if (fc.showDialog(this, null) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
            folder = fc.getSelectedFile();
            showFolder();
        }
    }

    private void accept() {
        Readers r = parseReaders(readersArea.getText());
        // Repeats count's checks so a Request never carries an empty list or one with rejected
        // input.
        if (r.emails().isEmpty() || !r.problems().isEmpty()) return;
        ExportOptions.Format fmt = pdf.isSelected() ? ExportOptions.Format.PDF : ExportOptions.Format.EPUB;
        // Confirm before replacing copies that are already in the folder.
        List<String> clash = new ArrayList<>();
        // Checks the exact names that will be written; copies made earlier in the other format
        // have another extension and aren't counted.
        for (String email : r.emails()) {
            File f = new File(folder, fileName(book.title(), email, fmt.extension));
            if (f.exists()) clash.add(f.getName());
        }
        // Declining keeps the dialog open with its choices intact and result still null.
        if (!clash.isEmpty() && !Dialogs.confirm(this, "Replace files?",
                (clash.size() == 1 ? "“" + clash.get(0) + "” is" : clash.size() + " of the files are")
                        + " already in that folder.\nReplace " + (clash.size() == 1 ? "it" : "them") + " with new copies?",
                "Replace", true)) return;
        // Choices are saved only here, so cancelling leaves the previous settings as they were.
        prefs.put("arc.format", fmt.name());
        prefs.putBoolean("arc.showEmail", showEmail.isSelected());
        // A failure to remember the folder is ignored; the copies are still requested.
        try { book.setProperty("arc.folder", folder.getAbsolutePath()); } catch (IOException ignored) {}
        result = new Request(fmt, r.emails(), showEmail.isSelected(), folder);
        dispose();
    }

    // ----- identify / register ----------------------------------------------------------------------

    /** Identify an advance reader copy: pick a file, get the reader it was made for. */
    public static void identify(Window owner, List<ArcIdentifier.Source> sources) {
        File file = Dialogs.openFile(owner, "Choose the copy to identify", null,
                List.of("epub", "pdf", "txt", "html", "htm", "xhtml", "docx", "odt", "md", "rtf", "zip"));
        // A null file means the user cancelled the chooser.
        if (file == null) return;
        try {
            // The cursor is reset in finally so the wait cursor doesn't stick if identification
            // throws.
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ArcIdentifier.Result r;
            try {
                r = ArcIdentifier.identify(file, sources);
            } finally {
                owner.setCursor(Cursor.getDefaultCursor());
            }
            // Without a match, the result's message explains why, and it is shown as information
            // rather than an error.
            if (r.match() == null) {
                Dialogs.info(owner, "Identify a copy", r.message());
                return;
            }
            ArcIdentifier.Match m = r.match();
            String made;
            try {
                // A date in ISO form is shown as day, full English month name and year; anything
                // that doesn't parse is shown as stored.
                made = LocalDate.parse(m.date()).format(
                        DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK));
            } catch (RuntimeException e) { made = m.date(); }
            // Every value from the file or the match is escaped before it goes into the HTML. The
            // hint colour is the theme's muted colour as six hex digits: the mask drops alpha and
            // %06x keeps leading zeros, so an RGB of 0x0a0b0c becomes 0a0b0c.
            JOptionPane.showMessageDialog(owner,
                    "<html><div style='width:360px'>“" + esc(file.getName()) + "” is the advance reader copy of "
                    + "<b>" + esc(m.bookTitle()) + "</b> made for<br><br>"
                    + "<span style='font-size:120%'><b>" + esc(m.email()) + "</b></span><br><br>"
                    + "on " + esc(made) + (m.format().isEmpty() ? "" : " (" + esc(m.format()) + ")")
                    + ", copy code " + esc(m.code()) + ".<br><br>"
                    + "<span style='color:#" + String.format("%06x", Theme.current().muted().getRGB() & 0xffffff) + "'>"
                    + "Found from " + esc(m.how()) + ".</span></div></html>",
                    "Identify a copy", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException | RuntimeException e) {
            // Read and parse failures, checked or not, end in the same error dialog.
            Dialogs.error(owner, "Identify a copy", "That file couldn't be read.\n\n" + Dialogs.friendly(e));
        }
    }

    /** Show the copies made for this book, with whose. */
    public static void showCopies(Window owner, Book book) {
        // Reads the register afresh on each call, so copies made since the dialog opened are
        // included.
        List<ArcRegister.Copy> copies = new ArcRegister(book.dir()).list();
        StringBuilder text = new StringBuilder();
        for (ArcRegister.Copy c : copies) {
            // Padding the format to five characters keeps the email column aligned; each row is
            // date, code, format and reader.
            text.append(c.date()).append("   ").append(c.code()).append("   ")
                .append(String.format("%-5s", c.format())).append("   ").append(c.email()).append('\n');
        }
        // Rows are one more than the copies, at least 4 and at most 18: 2 copies give 4 rows, and
        // 30 copies give 18 with a scroll bar.
        JTextArea list = new JTextArea(text.toString(), Math.min(18, Math.max(4, copies.size() + 1)), 60);
        list.setEditable(false);
        list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        list.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        JScrollPane sc = new JScrollPane(list);
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.add(new JLabel(copies.size() + (copies.size() == 1 ? " copy" : " copies")
                + " of “" + book.title() + "” (date, copy code, format, reader):"), BorderLayout.NORTH);
        p.add(sc, BorderLayout.CENTER);
        JOptionPane.showMessageDialog(owner, p, "Copies made", JOptionPane.PLAIN_MESSAGE);
    }

    private static String esc(String s) {
        // Ampersands are replaced first so the entities added afterwards aren't escaped again; for
        // example a<b&c becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

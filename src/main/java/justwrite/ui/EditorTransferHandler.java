package justwrite.ui;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import justwrite.Book;
import justwrite.Files2;
import justwrite.ImageRef;
import justwrite.RtfStore;

/**
 * Cut/copy/paste for the editor, which carries each copy along as RTF as well as
 * plain text so formatting and any pictures come with it.
 */
public final class EditorTransferHandler extends TransferHandler {

    /** What the editor does with pictures arriving by paste or drop. */
    public interface Pictures {

        /** Adds the picture files at the given position; returns whether that succeeded. */
        boolean insertFiles(List<File> files, int caret);

        /** Adds a pasted picture at the given position; returns whether that succeeded. */
        boolean insertImage(Image image, int caret);

        /** Where a picture stored in this book lives, for carrying it across. */
        File fileOf(ImageRef ref);

        /** Claim a picture copied in from elsewhere, or null to drop it. */
        ImageRef adopt(ImageRef ref);
    }

    /**
     * Null when the flavor can't be built; every use checks for null and falls back to plain text
     * only.
     */
    private static final DataFlavor RTF_STREAM =
            flavor("text/rtf;class=java.io.InputStream");

    private final Pictures pictures;

    // Where the last copied text was, so a Move can delete its source afterwards.
    private Position cutStart;
    private Position cutEnd;

    public EditorTransferHandler() {
        this(null);
    }

    public EditorTransferHandler(Pictures pictures) {
        this.pictures = pictures;
    }

    private static DataFlavor flavor(String mime) {
        try {
            return new DataFlavor(mime);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        JTextPane pane = (JTextPane) c;
        int start = pane.getSelectionStart();
        int end = pane.getSelectionEnd();
        // An empty selection exports nothing.
        if (start == end) return null;
        StyledDocument doc = pane.getStyledDocument();
        try {
            cutStart = doc.createPosition(start);
            cutEnd = doc.createPosition(end);
            // Picture placeholder characters are removed so the plain flavour carries only words.
            String plain = doc.getText(start, end - start).replace(ImageRef.TEXT, "");
            DefaultStyledDocument copy = copyRange(doc, start, end);
            if (pictures != null) {
                // Replace each picture's reference with the absolute path of its file,
                // where the book knows one.
                forEachPicture(copy, ref -> {
                    File file = pictures.fileOf(ref);
                    return file == null ? ref : new ImageRef(file.getAbsolutePath(), ref.widthPercent());
                });
            }
            String rtf = RtfStore.toRtf(copy);
            return new RichSelection(plain, rtf);
        } catch (BadLocationException e) {
            return null;
        }
    }

    /** The two representations a copied selection carries: rich and plain. */
    private static final class RichSelection implements Transferable {

        private final String plain;
        private final String rtf;

        RichSelection(String plain, String rtf) {
            this.plain = plain;
            this.rtf = rtf;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // The RTF flavour comes first as the preferred one.
            return RTF_STREAM == null
                    ? new DataFlavor[] {DataFlavor.stringFlavor}
                    : new DataFlavor[] {RTF_STREAM, DataFlavor.stringFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (DataFlavor mine : getTransferDataFlavors()) {
                if (mine.equals(flavor)) return true;
            }
            return false;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (flavor.equals(DataFlavor.stringFlavor)) return plain;
            if (RTF_STREAM != null && flavor.equals(RTF_STREAM)) {
                // ASCII encoding assumes RtfStore.toRtf produces RTF escaped to ASCII.
                return new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII));
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }

    @Override
    protected void exportDone(JComponent c, Transferable data, int action) {
        // A move removes the source only in an editable pane; the saved positions mark the source
        // even if the drop landed before it and shifted it.
        if (action == MOVE && cutStart != null && c instanceof JTextPane pane && pane.isEditable()) {
            try {
                int s = cutStart.getOffset();
                int e = cutEnd.getOffset();
                // The range may have collapsed if its text was deleted meanwhile, so only a
                // nonempty range is removed.
                if (e > s) pane.getDocument().remove(s, e - s);
            } catch (BadLocationException ignored) {
            }
        }
        // Cleared on every export so a later move cannot delete a stale range.
        cutStart = null;
        cutEnd = null;
    }

    /** A read-only pane can't cut, so a cut from it becomes a copy. */
    @Override
    public void exportToClipboard(JComponent c, Clipboard clip, int action)
            throws IllegalStateException {
        // Downgrading keeps the read-only text in place while still placing it on the clipboard.
        if (action == MOVE && c instanceof JTextPane pane && !pane.isEditable()) action = COPY;
        super.exportToClipboard(c, clip, action);
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        JTextPane pane = (JTextPane) support.getComponent();
        if (!pane.isEditable() || !pane.isEnabled()) return false;
        // File lists and images are accepted only when there is a picture handler to receive them.
        if (pictures != null && (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                || support.isDataFlavorSupported(DataFlavor.imageFlavor))) return true;
        return support.isDataFlavorSupported(DataFlavor.stringFlavor)
                || (RTF_STREAM != null && support.isDataFlavorSupported(RTF_STREAM));
    }

    private static int insertionPoint(JTextPane pane, TransferHandler.TransferSupport support) {
        // Drops go to the drop point; pastes go to the start of the selection.
        if (support.isDrop() && support.getDropLocation() instanceof JTextComponent.DropLocation dl) {
            return dl.getIndex();
        }
        return pane.getSelectionStart();
    }

    /** Handles pictures arriving as files or as an image. Null means "not a picture—carry on". */
    @SuppressWarnings("unchecked")
    private Boolean importPictures(JTextPane pane, TransferHandler.TransferSupport support) {
        Transferable tr = support.getTransferable();
        try {
            if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List<File> files = new ArrayList<>();
                for (Object o : (List<Object>) tr.getTransferData(DataFlavor.javaFileListFlavor)) {
                    if (o instanceof File f && f.isFile()
                            && Book.IMAGE_EXTENSIONS.contains(Files2.extension(f.getName()))) {
                        files.add(f);
                    }
                }
                // A file list with no usable pictures still yields to text when text is offered as
                // well.
                if (files.isEmpty()) {
                    // No picture files: let the text flavour handle it when there is one.
                    if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) return null;
                    return false;
                }
                return pictures.insertFiles(files, insertionPoint(pane, support));
            }
            // A bare image is taken only when no text or RTF is offered, so copies from rich
            // sources paste as text with their pictures.
            if (tr.isDataFlavorSupported(DataFlavor.imageFlavor)
                    && !tr.isDataFlavorSupported(DataFlavor.stringFlavor)
                    && (RTF_STREAM == null || !tr.isDataFlavorSupported(RTF_STREAM))) {
                Object data = tr.getTransferData(DataFlavor.imageFlavor);
                if (data instanceof Image img) {
                    return pictures.insertImage(img, insertionPoint(pane, support));
                }
            }
        } catch (UnsupportedFlavorException | IOException | RuntimeException ignored) {
        }
        return null;
    }

    /** Maps each picture's reference through {@code change}; null deletes the picture. */
    private static void forEachPicture(StyledDocument doc,
                                       UnaryOperator<ImageRef> change) {
        try {
            String text = doc.getText(0, doc.getLength());
            // Walks backwards so deleting a picture does not shift offsets still to be visited.
            for (int i = text.length() - 1; i >= 0; i--) {
                // Pictures sit on the object replacement character.
                if (text.charAt(i) != '\ufffc') continue;
                ImageRef ref = ImageRef.of(doc.getCharacterElement(i).getAttributes());
                if (ref == null) continue;
                ImageRef next = change.apply(ref);
                if (next == null) doc.remove(i, 1);
                else if (!next.equals(ref)) {
                    SimpleAttributeSet a = new SimpleAttributeSet();
                    a.addAttribute(ImageRef.ATTRIBUTE, next);
                    doc.setCharacterAttributes(i, 1, a, false);
                }
            }
        } catch (BadLocationException ignored) {
        }
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        if (!canImport(support)) return false;
        JTextPane pane = (JTextPane) support.getComponent();
        // Text dragged and dropped back onto itself stays where it is: nothing is inserted, and
        // the move then has no source to remove.
        if (support.isDrop() && cutStart != null
                && support.getDropLocation() instanceof JTextComponent.DropLocation dl
                && dl.getIndex() >= cutStart.getOffset() && dl.getIndex() <= cutEnd.getOffset()) {
            cutStart = null;
            cutEnd = null;
            return true;
        }
        if (pictures != null) {
            Boolean handled = importPictures(pane, support);
            // Null means the transfer was not pictures and falls through to text; true or false is
            // final.
            if (handled != null) return handled;
        }
        Transferable tr = support.getTransferable();

        // The plain text flavour tells what was actually copied.
        String plain = null;
        try {
            if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                plain = (String) tr.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (UnsupportedFlavorException | IOException ignored) {
        }

        // Use the RTF only when its words match the plain text; otherwise paste the
        // plain text.
        DefaultStyledDocument rich = null;
        if (RTF_STREAM != null && tr.isDataFlavorSupported(RTF_STREAM)) {
            try {
                String rtf = readRtf(tr.getTransferData(RTF_STREAM));
                DefaultStyledDocument parsed = new DefaultStyledDocument();
                RtfStore.readString(rtf, parsed);
                String flat = parsed.getText(0, parsed.getLength()).replace(ImageRef.TEXT, "");
                // RTF whose words differ from the plain text is ignored, so mismatched clipboard
                // contents paste as the plain text.
                if (plain == null || sameWords(flat, plain)) {
                    // Let the book claim each picture, or drop it when there is no book
                    // to keep it.
                    forEachPicture(parsed, pictures != null ? pictures::adopt : ref -> null);
                    rich = parsed;
                }
            } catch (Exception ignored) {
                // Bad or foreign RTF—fall through to plain text.
            }
        }
        // Nothing readable in either flavour means the import fails with the document untouched.
        if (rich == null && plain == null) return false;

        StyledDocument doc = pane.getStyledDocument();
        int start = pane.getSelectionStart();
        int end = pane.getSelectionEnd();
        if (support.isDrop() && support.getDropLocation() instanceof JTextComponent.DropLocation dl) {
            start = dl.getIndex();
            end = start;
        }
        try {
            // The selection is replaced before inserting, so start stays the insertion offset.
            if (end > start) doc.remove(start, end - start);
            int inserted;
            if (rich != null) {
                inserted = insertFragment(doc, start, rich);
            } else {
                // Clipboard text can carry CRLF or lone CR; documents use bare LF, and
                // the count must match the text actually stored.
                String text = plain.replace("\r\n", "\n").replace('\r', '\n');
                doc.insertString(start, text, RtfStore.cleanAttributes(
                        pane.getInputAttributes().copyAttributes()));
                inserted = text.length();
            }
            RtfStore.normalize(doc, start, start + inserted);
            // Clamped because normalize may shorten the inserted text.
            pane.setCaretPosition(Math.min(doc.getLength(), start + inserted));
            return true;
        } catch (BadLocationException e) {
            return false;
        }
    }

    /** Reads the clipboard's RTF, from a stream or a reader, into a string. */
    private static String readRtf(Object data) throws IOException {
        if (data instanceof InputStream in) {
            try (in) {
                // Trailing NULs are padding; they would otherwise end up as
                // U+0000 characters in the text.
                byte[] all = in.readAllBytes();
                int end = all.length;
                while (end > 0 && all[end - 1] == 0) end--;
                // ISO-8859-1 maps each byte to one char, so RTF's ASCII and any 8-bit bytes
                // survive for the RTF parser.
                return new String(all, 0, end, StandardCharsets.ISO_8859_1);
            }
        }
        if (data instanceof Reader r) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            return sb.toString();
        }
        throw new IOException("Unexpected clipboard data");
    }

    /** Same words, whatever the spacing between them. */
    private static boolean sameWords(String a, String b) {
        // "a  b\n" and " a b" compare equal; case and punctuation still matter.
        return a.replaceAll("\\s+", " ").strip()
                .equals(b.replaceAll("\\s+", " ").strip());
    }

    /**
     * Copies a range into a detached document, keeping paragraph breaks and each
     * run's attributes, then re-applies each paragraph's alignment.
     */
    static DefaultStyledDocument copyRange(StyledDocument src, int start, int end)
            throws BadLocationException {
        DefaultStyledDocument out = new DefaultStyledDocument();
        int p = start;
        while (p < end) {
            Element run = src.getCharacterElement(p);
            // Runs may extend past the selection, so each piece is clipped to end.
            int to = Math.min(run.getEndOffset(), end);
            out.insertString(out.getLength(), src.getText(p, to - p), run.getAttributes().copyAttributes());
            p = to;
        }
        // Re-apply paragraph alignment, paragraph by paragraph.
        Element srcRoot = src.getDefaultRootElement();
        Element dstRoot = out.getDefaultRootElement();
        int srcPara = srcRoot.getElementIndex(start);
        // Both counts bound the loop, since the copy can end with one paragraph more or fewer than
        // the source range.
        for (int i = 0; i < dstRoot.getElementCount() && srcPara + i < srcRoot.getElementCount(); i++) {
            AttributeSet srcAttributes = srcRoot.getElement(srcPara + i).getAttributes();
            SimpleAttributeSet pa = new SimpleAttributeSet();
            StyleConstants.setAlignment(pa, StyleConstants.getAlignment(srcAttributes));
            out.setParagraphAttributes(dstRoot.getElement(i).getStartOffset(), 0, pa, false);
        }
        return out;
    }

    private static int insertFragment(StyledDocument dst, int at, DefaultStyledDocument frag)
            throws BadLocationException {
        int p = at;
        Element root = frag.getDefaultRootElement();
        int paragraphs = root.getElementCount();
        for (int i = 0; i < paragraphs; i++) {
            Element para = root.getElement(i);
            int paraStart = p;
            for (int j = 0; j < para.getElementCount(); j++) {
                Element run = para.getElement(j);
                int a = run.getStartOffset();
                // Clipped to the length because the last run ends with the document's implicit
                // trailing newline, which must not be copied.
                int b = Math.min(run.getEndOffset(), frag.getLength());
                if (b > a) {
                    String text = frag.getText(a, b - a);
                    dst.insertString(p, text, RtfStore.cleanAttributes(run.getAttributes()));
                    p += text.length();
                }
            }
            // The first paragraph merges into the destination's paragraph at the insertion point
            // and keeps its alignment.
            if (i > 0) {
                SimpleAttributeSet pa = new SimpleAttributeSet();
                StyleConstants.setAlignment(pa, StyleConstants.getAlignment(para.getAttributes()));
                dst.setParagraphAttributes(paraStart, 0, pa, false);
            }
        }
        // Returns the number of characters inserted, used for normalizing and placing the caret.
        return p - at;
    }
}

package justwrite.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Plain UndoManager that groups consecutive single-character inserts (and
 * deletes) into one undoable step, so Ctrl+Z undoes a word, not a letter.
 * Grouping breaks on a pause, on a punctuation/line/whitespace boundary, or
 * explicitly via {@link #beginCompound()}/{@link #endCompound()} so a set of
 * edits can be undone as a single unit.
 */
public final class UndoHistory extends UndoManager {

    private CompoundEdit group;
    private DocumentEvent.EventType groupType;
    private long lastTime;
    private CompoundEdit explicit;

    public UndoHistory() {
        // Keeps at most 2000 undo steps; one typing group counts as one.
        setLimit(2000);
    }

    @Override
    public synchronized void undoableEditHappened(UndoableEditEvent e) {
        UndoableEdit edit = e.getEdit();
        if (explicit != null) {
            // While an explicit compound is open, every edit joins it and the typing group and its
            // timer are left untouched.
            explicit.addEdit(edit);
            return;
        }
        long now = System.currentTimeMillis();
        DocumentEvent.EventType type = null;
        String ch = null;
        // Only one-character inserts or removes can join a group; attribute changes, pastes and
        // multi-character deletes stand alone.
        if (edit instanceof AbstractDocument.DefaultDocumentEvent de && de.getLength() == 1
                && de.getType() != DocumentEvent.EventType.CHANGE) {
            type = de.getType();
            if (type == DocumentEvent.EventType.INSERT) {
                try {
                    ch = de.getDocument().getText(de.getOffset(), 1);
                } catch (BadLocationException ex) {
                    // An empty string never matches a sealing character, so an unreadable insert
                    // only joins the group.
                    ch = "";
                }
            }
        }
        // An insert never joins a delete group, and a gap of 1500 ms or more starts a new step.
        if (type != null && group != null && type == groupType && (now - lastTime) < 1500) {
            group.addEdit(edit);
        } else {
            endGroup();
            if (type != null) {
                group = new CompoundEdit();
                groupType = type;
                group.addEdit(edit);
                // The group goes onto the history while still open, so later keystrokes extend the
                // same undo step.
                addEdit(group);
            } else {
                addEdit(edit);
            }
        }
        lastTime = now;
        // Seal the group after a sentence/newline or whitespace so the next
        // word is its own undo step rather than merging with the last one.
        if (ch != null && (ch.equals("\n") || ch.equals(".") || ch.equals("!") || ch.equals("?"))) {
            endGroup();
        } else if (ch != null && ch.isBlank()) {
            endGroup();
        }
    }

    /** Start a deliberate compound edit; edits until
     *  {@link #endCompound} undo together as one step. */
    public synchronized void beginCompound() {
        endGroup();
        explicit = new CompoundEdit();
    }

    /** Close the explicit compound edit. */
    public synchronized void endCompound() {
        if (explicit != null) {
            CompoundEdit c = explicit;
            explicit = null;
            c.end();
            if (c.isSignificant()) {
                addEdit(c);
            }
        }
    }

    private void endGroup() {
        if (group != null) {
            group.end();
            group = null;
            groupType = null;
        }
    }

    @Override
    public synchronized boolean canUndo() {
        // Querying undo state seals the open group, so a later keystroke cannot join a step the
        // menu already reported.
        endGroup();
        return super.canUndo();
    }

    @Override
    public synchronized boolean canRedo() {
        endGroup();
        return super.canRedo();
    }

    @Override
    public synchronized void undo() throws CannotUndoException {
        endGroup();
        super.undo();
    }

    @Override
    public synchronized void redo() throws CannotRedoException {
        endGroup();
        super.redo();
    }
}

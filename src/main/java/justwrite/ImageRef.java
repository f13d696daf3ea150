package justwrite;

import javax.swing.text.AttributeSet;

/**
 * A picture in a chapter: one {@link #TEXT} character in its own paragraph, carrying this record
 * under {@link #ATTRIBUTE}. The path is relative to the book folder ("images/x.png") or absolute;
 * the width is the share of the text column, in percent.
 */
public record ImageRef(String path, int widthPercent) {

    /** The character that stands for a picture in the text. */
    public static final String TEXT = "\uFFFC";

    /** The attribute key whose value is the picture's ImageRef. */
    public static final Object ATTRIBUTE = new Object() {
        @Override
        public String toString() {
            return "picture";
        }
    };

    /** The picture these attributes carry, or null. */
    public static ImageRef of(AttributeSet attrs) {
        return attrs != null && attrs.getAttribute(ATTRIBUTE) instanceof ImageRef r ? r : null;
    }

    public ImageRef withWidth(int percent) {
        return new ImageRef(path, percent);
    }
}

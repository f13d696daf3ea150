/*
 * Draws a JComboBox as one themed field. paint fills the area inside the border with the field
 * color, then BasicComboBoxUI calls back into paintCurrentValue, which draws only the selected
 * item's text, trimmed to fit. The arrow is a small chevron button tagged as a link, and the popup
 * list uses the padded Renderer. A focus listener, installed and removed alongside the inherited
 * listeners, repaints the box whenever focus comes or goes. Colors come from Theme.current() at
 * the moment of painting or of building the popup.
 */
package justwrite.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A JComboBox look drawn as a single themed, rounded field, with a link-style chevron button as
 * its arrow.
 */
public class FlatComboBoxUI extends BasicComboBoxUI {

    public static ComponentUI createUI(JComponent c) {
        return new FlatComboBoxUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // The combo is opaque, and paint fills everything inside the border itself.
        LookAndFeel.installProperty(comboBox, "opaque", Boolean.TRUE);
        // A border set by the app is left alone; only a missing or look-and-feel border is
        // replaced.
        if (comboBox.getBorder() == null || comboBox.getBorder() instanceof UIResource) {
            comboBox.setBorder(new RoundedBorder(8, new Insets(1, 4, 1, 2)));
        }
    }

    /** Kept so that uninstalling the UI can take it off the combo box again. */
    private FocusListener repaintOnFocus;

    @Override
    protected void installListeners() {
        // The adapter is stored in repaintOnFocus as it is added, so uninstallListeners can remove
        // that same instance.
        super.installListeners();
        // Repaint on focus changes.
        comboBox.addFocusListener(repaintOnFocus = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                comboBox.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                comboBox.repaint();
            }
        });
    }

    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        // Mirrors installListeners; without the pairing, each reinstall of the UI would leave
        // another repaint listener behind.
        comboBox.removeFocusListener(repaintOnFocus);
    }

    @Override
    protected ListCellRenderer<Object> createRenderer() {
        return new Renderer();
    }

    @Override
    protected JButton createArrowButton() {
        // The button is unfocusable so clicking it leaves keyboard focus on the combo box, and
        // content-area filling is off so only the icon shows.
        JButton button = new JButton(Icons.chevronDown().sized(12));
        // Tagged link so that, under FlatButtonUI, it gets no fill or outline.
        button.putClientProperty(FlatButtonUI.STYLE, "link");
        button.setFocusable(false);
        button.setBorder(new EmptyBorder(0, 4, 0, 8));
        button.setContentAreaFilled(false);
        return button;
    }

    /** A popup with a themed hairline border. */
    @Override
    protected ComboPopup createPopup() {
        return new BasicComboPopup(comboBox) {
            @Override
            protected void configurePopup() {
                // configurePopup runs while the popup is built, so the border takes the theme
                // color current at that moment.
                super.configurePopup();
                setBorder(BorderFactory.createCompoundBorder(
                        new LineBorder(Theme.current().border()), new EmptyBorder(4, 0, 4, 0)));
            }
        };
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // Fill the area inside the border with the field color.
        g.setColor(c.isEnabled() ? Theme.current().field() : Theme.current().chrome());
        Insets insets = c.getInsets();
        // Fills only the inside of the insets, leaving the border's strip to the border.
        g.fillRect(insets.left, insets.top, c.getWidth() - insets.left - insets.right,
                c.getHeight() - insets.top - insets.bottom);
        super.paint(g, c);
    }

    /**
     * Empty, so the fill from paint is not painted over and the shown value gets no highlight.
     */
    @Override
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
        // The background is already filled in paint().
    }

    @Override
    public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
        // Draw the renderer's text directly, clipped to fit the value area.
        Object value = comboBox.getSelectedItem();
        String text = value == null ? "" : value.toString();
        // The renderer is asked with index -1, the slot for the closed box's value, so its label
        // text can differ from toString; a non-label component falls back to toString. Only the
        // text is used; the component itself is never painted.
        Component c = comboBox.getRenderer().getListCellRendererComponent(listBox, value, -1, false, false);
        if (c instanceof JLabel label) {
            text = label.getText();
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(comboBox.getFont());
        g2.setColor(comboBox.isEnabled() ? Theme.current().text() : Theme.current().faint());
        FontMetrics fm = g2.getFontMetrics();
        // Used here only to truncate: the text is fitted into the value area less 8 pixels and
        // comes back shortened with an ellipsis when too long.
        String shown = SwingUtilities.layoutCompoundLabel(fm, text, null, 0, 0,
                0, 0, new Rectangle(0, 0, bounds.width - 8, bounds.height),
                new Rectangle(), new Rectangle(), 0);
        // The baseline centers the line vertically: with a height of 28, a font height of 16 and
        // an ascent of 12, the text sits at y + 6 + 12 = y + 18.
        g2.drawString(shown, bounds.x + 6, bounds.y + (bounds.height - fm.getHeight()) / 2 + fm.getAscent());
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        Dimension d = super.getMinimumSize(c);
        // At least 30 pixels tall and 10 pixels wider, e.g. 120 by 24 becomes 130 by 30.
        d.height = Math.max(d.height, 30);
        d.width += 10;
        return d;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Preferred and minimum sizes are the same, so the box asks for no more room than its
        // minimum.
        return getMinimumSize(c);
    }

    /** Padded, themed rows. */
    static final class Renderer extends DefaultListCellRenderer implements UIResource {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean selected, boolean focus) {
            // The focus flag is dropped and the border is replaced just after, so every row gets
            // the same 5/10 padding and a selected row shows only the selection color.
            super.getListCellRendererComponent(list, value, index, selected, false);
            Theme t = Theme.current();
            setBorder(new EmptyBorder(5, 10, 5, 10));
            setBackground(selected ? t.selection() : t.paper());
            setForeground(t.text());
            return this;
        }
    }
}

/*
 * Shows a bundled legal text, read from the classpath, in a modal dialog that either asks for a
 * decision or is read-only. The three static entry points build the dialog through the private
 * constructor with a resource path and a flag for the decision buttons. Because the dialog is
 * modal, setVisible blocks, so ask can read the accepted field once the user has dismissed it. ask
 * returns true only after Agree, and the checkbox must be ticked before Agree is enabled.
 * Declining or closing the window leaves it false, and the caller decides what happens next.
 */
package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

/**
 * The EULA and third-party notices screens. When asked for a decision, the EULA is a hard gate:
 * the user presses {@code Agree} or the app closes. Otherwise the text is shown read-only.
 */
public final class AgreementDialog extends JDialog {

    public static final int  VERSION = 1;
    public static final String AGREEMENT = "/legal/EULA.txt";
    public static final String NOTICES   = "/legal/THIRD-PARTY-NOTICES.txt";

    /**
     * Set only by the Agree button and read by ask after the dialog has closed, so it stays false
     * when the user declines or closes the window.
     */
    private boolean accepted;

    private AgreementDialog(JFrame owner, String title, String heading, String intro,
                            String resource, boolean hasDecision) {
        // The true flag makes the dialog modal, so setVisible in the static methods blocks until
        // the dialog is disposed.
        super(owner, title, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Theme t = Theme.current();

        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBorder(BorderFactory.createEmptyBorder(22, 26, 18, 26));

        JPanel head = new JPanel(new BorderLayout(0, 4));
        head.setOpaque(false);
        JLabel h1 = new JLabel(heading);
        h1.setFont(UIFonts.serif(Font.PLAIN, 22f));
        JLabel sub = new JLabel(intro);
        sub.setForeground(t.muted());
        head.add(h1, BorderLayout.NORTH);
        head.add(sub, BorderLayout.SOUTH);

        // load never throws: a missing or unreadable resource becomes a short message in the text
        // area instead.
        JTextArea area = new JTextArea(load(resource));
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Notices are recognised by comparing the resource path with NOTICES and get a fixed-width
        // font; any other text, including the EULA, uses the UI font.
        area.setFont(resource.equals(NOTICES)
                ? new Font(Font.MONOSPACED, Font.PLAIN, 12) : UIFonts.ui(13f));
        area.setMargin(new Insets(12, 14, 12, 14));
        // Puts the caret at the start so the scroll pane opens at the first line of the text.
        area.setCaretPosition(0);
        // Horizontal scrolling is off because word wrapping already fits the text to the width.
        JScrollPane scroll = new JScrollPane(area,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setPreferredSize(new Dimension(620, 420));
        scroll.getVerticalScrollBar().setUnitIncrement(24);

        JPanel foot = new JPanel(new BorderLayout(12, 0));
        foot.setOpaque(false);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        if (hasDecision) {
            JCheckBox chk = new JCheckBox("I have read and agree to the JustWrite licence agreement");
            chk.setOpaque(false);
            JButton decline = new JButton("Decline");
            JButton agree   = new JButton("Agree");
            agree.putClientProperty(FlatButtonUI.STYLE, "primary");
            // Agree starts disabled and follows the checkbox, so the user must tick it before
            // accepting; unticking disables it again.
            agree.setEnabled(false);
            chk.addActionListener(e -> agree.setEnabled(chk.isSelected()));
            decline.addActionListener(e -> dispose());
            // The flag is set before dispose so it is already in place when setVisible returns in
            // ask.
            agree.addActionListener(e -> { accepted = true; dispose(); });
            buttons.add(decline);
            buttons.add(agree);
            foot.add(chk, BorderLayout.CENTER);
            JLabel hint = new JLabel("If you decline, JustWrite will close.");
            hint.setFont(UIFonts.ui(11.5f));
            hint.setForeground(t.faint());
            foot.add(hint, BorderLayout.SOUTH);
        } else {
            JButton close = new JButton("Close");
            close.addActionListener(e -> dispose());
            buttons.add(close);
            // Enter closes through the default button and Escape through the root pane binding;
            // the decision variant binds neither, so it is left only through its buttons or the
            // window's close control.
            getRootPane().setDefaultButton(close);
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
            getRootPane().getActionMap().put("close", new AbstractAction() {
                public void actionPerformed(ActionEvent e) { dispose(); }
            });
        }
        foot.add(buttons, BorderLayout.EAST);

        root.add(head, BorderLayout.NORTH);
        root.add(scroll, BorderLayout.CENTER);
        root.add(foot, BorderLayout.SOUTH);
        setContentPane(root);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Reads the whole classpath resource as UTF-8; a null stream means the resource isn't on the
     * classpath, and try-with-resources closes the stream otherwise.
     */
    private static String load(String resource) {
        try (InputStream in = AgreementDialog.class.getResourceAsStream(resource)) {
            return in == null ? "(This text is missing from this copy of JustWrite.)"
                              : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "(This text couldn't be read: " + e.getMessage() + ")";
        }
    }

    /** Asks the user to agree. Returns true if the user agreed. */
    public static boolean ask(JFrame owner) {
        AgreementDialog d = new AgreementDialog(owner, "Licence Agreement",
                "Before you start",
                "Please read JustWrite's licence agreement. You need to agree to it to use JustWrite.",
                AGREEMENT, true);
        // Blocks here until the dialog is disposed, because it is modal.
        d.setVisible(true);
        return d.accepted;
    }

    /** Read-only. */
    public static void showAgreement(JFrame owner) {
        new AgreementDialog(owner, "Licence Agreement", "JustWrite licence agreement",
                "The terms you agreed to when you started using JustWrite.", AGREEMENT, false).setVisible(true);
    }

    public static void showNotices(JFrame owner) {
        new AgreementDialog(owner, "Open-Source Notices", "Open-source notices",
                "JustWrite is built with these open-source components, fonts and dictionaries.",
                NOTICES, false).setVisible(true);
    }
}

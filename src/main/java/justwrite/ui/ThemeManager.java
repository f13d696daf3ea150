/*
 * Pushes a Theme's palette and the UI font into Swing's global defaults. install records the theme
 * as current, builds a Metal theme from it and installs a fresh Metal look and feel. putDefaults
 * then writes many UIManager keys: fonts, colours, borders, icons, and the names of custom
 * ComponentUI classes. Finally every open window's components are rebuilt. The toggle and
 * menu-check icons hold no colours of their own; they read Theme.current() each time they paint,
 * so a later install restyles them without being recreated. Colours, fonts, borders and icons are
 * wrapped in UIResource types so Swing treats them as look-and-feel values and swaps them on the
 * next install.
 */
package justwrite.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Bridges {@link Theme} into the Swing look and feel, so stock components
 * (scrollbars, combo boxes, menus, check boxes, spinners, …) inherit the
 * palette through the cross-platform Metal L&F. {@link #install(Theme)}
 * applies a theme and refreshes every open window.
 */
public final class ThemeManager {

    /**
     * Static-only utility; never instantiated.
     */
    private ThemeManager() {}

    /** Applies {@code t} to the Swing L&F and re-installs the text shortcuts. */
    public static void install(Theme t) {
        // Recorded first so that anything reading Theme.current() while the look and feel is
        // rebuilt, including the icons below, already sees the new theme.
        Theme.setCurrent(t);
        try {
            // Metal builds its defaults from the current MetalTheme when the look and feel is
            // installed. The theme must therefore be set before setLookAndFeel, and a new
            // MetalLookAndFeel instance is installed each time so the new theme is picked up.
            MetalLookAndFeel.setCurrentTheme(new JwMetalTheme(t));
            UIManager.setLookAndFeel(new MetalLookAndFeel());
        } catch (Exception ignored) {
            // Metal is always present; this path is defensive.
        }
        // Written after the look and feel is installed, so these per-key values replace whatever
        // Metal just derived from JwMetalTheme.
        putDefaults(t);
        TextShortcuts.install();

        // Re-point every live window's component tree at the new ComponentUIs.
        for (Window w : Window.getWindows()) {
            // updateComponentTreeUI reinstalls every component's UI delegate. Properties that
            // still hold UIResource values are replaced with the new defaults; values set directly
            // on a component by application code are kept.
            SwingUtilities.updateComponentTreeUI(w);
            w.repaint();
        }
    }

    /**
     * Wraps a plain colour as a ColorUIResource so UI delegates treat it as look-and-feel-supplied
     * and replace it on the next re-theme.
     */
    private static ColorUIResource cr(Color c) {
        return new ColorUIResource(c);
    }

    private static void putDefaults(Theme t) {
        // Two sizes are used throughout: 13 for ordinary component text, 12 for menu accelerators
        // and tooltips.
        FontUIResource ui = new FontUIResource(UIFonts.ui(13f));
        FontUIResource uiSmall = new FontUIResource(UIFonts.ui(12f));

        // Package prefix with a trailing dot. For this class it yields "justwrite.ui.", so
        // "ButtonUI" maps to "justwrite.ui.FlatButtonUI".
        String pkg = ThemeManager.class.getPackageName() + ".";
        // The hand-drawn component UIs (buttons, scrollbars, combo boxes)
        // are loaded through this class's loader.
        UIManager.put("ClassLoader", ThemeManager.class.getClassLoader());
        // UIDefaults.getUI looks up the class name stored under a component's UIClassID and calls
        // its static createUI. Plain and toggle buttons share FlatButtonUI.
        UIManager.put("ButtonUI", pkg + "FlatButtonUI");
        UIManager.put("ToggleButtonUI", pkg + "FlatButtonUI");
        UIManager.put("ScrollBarUI", pkg + "FlatScrollBarUI");
        UIManager.put("ComboBoxUI", pkg + "FlatComboBoxUI");

        // Every listed component prefix gets the same 13-size UI font under its ".font" key.
        for (String id : new String[] {
                "Button", "ToggleButton", "Label", "CheckBox", "RadioButton",
                "ComboBox", "List", "TextField", "FormattedTextField",
                "PasswordField", "TextArea", "TextPane", "EditorPane",
                "Menu", "MenuItem", "CheckBoxMenuItem", "RadioButtonMenuItem",
                "MenuBar", "PopupMenu", "OptionPane", "Panel",
                "ToolTip", "Table", "TableHeader", "Spinner",
                "ColorChooser", "TitledBorder", "Viewport", "ScrollPane",
                "Tree", "TabbedPane", "ProgressBar", "Slider" }) {
            UIManager.put(id + ".font", ui);
        }
        UIManager.put("MenuItem.acceleratorFont", uiSmall);
        UIManager.put("Menu.acceleratorFont", uiSmall);
        UIManager.put("CheckBoxMenuItem.acceleratorFont", uiSmall);
        UIManager.put("RadioButtonMenuItem.acceleratorFont", uiSmall);
        UIManager.put("OptionPane.messageFont", ui);
        UIManager.put("OptionPane.buttonFont", ui);

        // Theme colours wrapped once and reused across many keys below.
        ColorUIResource panel = cr(t.chrome());
        ColorUIResource text = cr(t.text());
        ColorUIResource muted = cr(t.muted());
        ColorUIResource paper = cr(t.paper());
        ColorUIResource field = cr(t.field());
        ColorUIResource stroke = cr(t.border());
        ColorUIResource accent = cr(t.accent());

        // ---- window surfaces ----
        UIManager.put("control", panel);
        UIManager.put("Panel.background", panel);
        UIManager.put("Panel.foreground", text);
        UIManager.put("Label.foreground", text);
        UIManager.put("Label.disabledForeground", cr(t.faint()));
        UIManager.put("Viewport.background", panel);
        UIManager.put("ScrollPane.background", panel);
        // Scroll panes get no border at all.
        UIManager.put("ScrollPane.border", new BorderUIResource(new EmptyBorder(0, 0, 0, 0)));
        // Scrollbar thickness in pixels, stored as an Integer.
        UIManager.put("ScrollBar.width", 11);

        // ---- buttons ----
        UIManager.put("Button.background", field);
        UIManager.put("Button.foreground", text);
        UIManager.put("ToggleButton.background", field);
        UIManager.put("ToggleButton.foreground", text);
        // With this false, the root pane's default button stays fixed when focus moves to another
        // button.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.FALSE);

        // ---- text components: rounded outline border, air inside ----
        for (String id : new String[] { "TextField", "FormattedTextField",
                "PasswordField", "TextArea", "TextPane", "EditorPane" }) {
            // Applied to each text component. "inactive" keys cover non-editable components and
            // "disabled" keys cover disabled ones; both use the chrome colour.
            UIManager.put(id + ".background", cr(t.field()));
            UIManager.put(id + ".foreground", text);
            UIManager.put(id + ".caretForeground", accent);
            UIManager.put(id + ".selectionBackground", cr(t.textSelection()));
            UIManager.put(id + ".selectionForeground", text);
            UIManager.put(id + ".inactiveForeground", cr(t.faint()));
            UIManager.put(id + ".inactiveBackground", cr(t.chrome()));
            UIManager.put(id + ".disabledBackground", cr(t.chrome()));
        }
        // One border instance is shared by the three single-line field types. TextArea gets only
        // empty padding with the same insets and no outline.
        RoundedBorder roundBorder = new RoundedBorder(8, new Insets(6, 9, 6, 9));
        UIManager.put("TextField.border", roundBorder);
        UIManager.put("FormattedTextField.border", roundBorder);
        UIManager.put("PasswordField.border", roundBorder);
        UIManager.put("TextArea.border", new BorderUIResource(new EmptyBorder(6, 9, 6, 9)));
        UIManager.put("TextField.margin", new InsetsUIResource(0, 0, 0, 0));

        // ---- lists ----
        UIManager.put("List.background", paper);
        UIManager.put("List.foreground", text);
        UIManager.put("List.selectionBackground", cr(t.selection()));
        UIManager.put("List.selectionForeground", text);
        UIManager.put("List.dropLineColor", accent);
        // A 1-pixel empty border keeps the focused list cell the same size as the others without
        // drawing a focus outline.
        UIManager.put("List.focusCellHighlightBorder",
                new BorderUIResource(new EmptyBorder(1, 1, 1, 1)));

        // ---- combo boxes ----
        UIManager.put("ComboBox.background", field);
        UIManager.put("ComboBox.foreground", text);
        UIManager.put("ComboBox.selectionBackground", cr(t.selection()));
        UIManager.put("ComboBox.selectionForeground", text);
        UIManager.put("ComboBox.disabledBackground", cr(t.chrome()));
        UIManager.put("ComboBox.disabledForeground", cr(t.faint()));
        UIManager.put("ComboBox.buttonBackground", field);

        // ---- toggles: rounded square / dot ----
        UIManager.put("CheckBox.background", panel);
        UIManager.put("CheckBox.foreground", text);
        UIManager.put("RadioButton.background", panel);
        UIManager.put("RadioButton.foreground", text);
        // Wrapped in IconUIResource so a re-theme replaces them; the same instance repaints in
        // whichever theme is current.
        UIManager.put("CheckBox.icon", new IconUIResource(new ToggleIcon(false)));
        UIManager.put("RadioButton.icon", new IconUIResource(new ToggleIcon(true)));
        // The Metal focus rectangle is painted in the chrome colour, the same value used for the
        // check box background, so it blends in; ToggleIcon draws its own focus ring instead.
        UIManager.put("CheckBox.focus", cr(t.chrome()));
        UIManager.put("RadioButton.focus", cr(t.chrome()));

        // ---- menus: flat, hairline rules ----
        UIManager.put("MenuBar.background", panel);
        UIManager.put("MenuBar.border", new BorderUIResource(
                BorderFactory.createCompoundBorder(
                        new MatteBorder(0, 0, 1, 0, stroke),
                        new EmptyBorder(2, 4, 2, 4))));
        // A null gradient removes Metal's gradient fill from the menu bar, leaving the flat
        // background.
        UIManager.put("MenuBar.gradient", null);
        for (String id : new String[] { "Menu", "MenuItem", "CheckBoxMenuItem",
                "RadioButtonMenuItem" }) {
            // Top-level menus use chrome to match the menu bar; items use paper to match the popup
            // they appear in.
            UIManager.put(id + ".background", cr(id.equals("Menu") ? t.chrome() : t.paper()));
            UIManager.put(id + ".foreground", text);
            UIManager.put(id + ".selectionBackground", cr(t.hover()));
            UIManager.put(id + ".selectionForeground", text);
            UIManager.put(id + ".acceleratorForeground", muted);
            UIManager.put(id + ".acceleratorSelectionForeground", muted);
            UIManager.put(id + ".disabledForeground", cr(t.faint()));
            UIManager.put(id + ".border", new BorderUIResource(new EmptyBorder(6, 10, 6, 14)));
            UIManager.put(id + ".borderPainted", Boolean.FALSE);
        }
        // Overrides the "Menu.border" just written in the loop with tighter padding; it must come
        // after the loop or the loop would overwrite it.
        UIManager.put("Menu.border", new BorderUIResource(new EmptyBorder(5, 9, 5, 9)));
        // Non-opaque top-level menus let the menu bar background show through.
        UIManager.put("Menu.opaque", Boolean.FALSE);
        UIManager.put("CheckBoxMenuItem.checkIcon", new IconUIResource(new MenuCheckIcon(false)));
        UIManager.put("RadioButtonMenuItem.checkIcon", new IconUIResource(new MenuCheckIcon(true)));

        // ---- popups & dialogs ----
        UIManager.put("PopupMenu.background", cr(t.paper()));
        // Popup outline is the theme's border colour, with 4 px of vertical padding inside.
        UIManager.put("PopupMenu.border", new BorderUIResource(
                BorderFactory.createCompoundBorder(
                        new LineBorder(stroke),
                        new EmptyBorder(4, 0, 4, 0))));
        UIManager.put("Separator.foreground", stroke);
        UIManager.put("Separator.background", cr(t.paper()));
        UIManager.put("Separator.highlight", cr(t.paper()));
        UIManager.put("Separator.shadow", stroke);
        UIManager.put("PopupMenuSeparator.foreground", stroke);
        UIManager.put("PopupMenuSeparator.background", cr(t.paper()));

        // Tooltips use a fixed colour pair picked by t.dark() rather than the palette, so they
        // contrast with the surrounding theme.
        UIManager.put("ToolTip.background", cr(t.dark()
                ? new Color(0xF0EDE6) : new Color(0x2B2825)));
        UIManager.put("ToolTip.foreground", cr(t.dark()
                ? new Color(0x2B2825) : new Color(0xF4F1EB)));
        UIManager.put("ToolTip.border", new BorderUIResource(new EmptyBorder(5, 8, 5, 8)));
        UIManager.put("ToolTip.font", uiSmall);

        UIManager.put("OptionPane.background", panel);
        UIManager.put("OptionPane.messageForeground", text);
        UIManager.put("OptionPane.border", new BorderUIResource(new EmptyBorder(18, 18, 14, 18)));
        UIManager.put("OptionPane.buttonAreaBorder", new BorderUIResource(new EmptyBorder(16, 0, 0, 0)));
        // The stock option pane icons are replaced by Icons.badge results, wrapped as UIResource.
        UIManager.put("OptionPane.informationIcon", new IconUIResource(Icons.badge("info")));
        UIManager.put("OptionPane.warningIcon", new IconUIResource(Icons.badge("warning")));
        UIManager.put("OptionPane.errorIcon", new IconUIResource(Icons.badge("error")));
        UIManager.put("OptionPane.questionIcon", new IconUIResource(Icons.badge("question")));
        // Makes JOptionPane buttons share one width.
        UIManager.put("OptionPane.sameSizeButtons", Boolean.TRUE);

        // ---- everything else that paints an L&F surface ----
        UIManager.put("ColorChooser.background", panel);
        UIManager.put("ColorChooser.foreground", text);
        UIManager.put("TabbedPane.background", panel);
        UIManager.put("TabbedPane.foreground", text);
        UIManager.put("TitledBorder.titleColor", text);
        UIManager.put("Slider.background", panel);
        UIManager.put("Spinner.background", field);
        UIManager.put("Table.background", paper);
        UIManager.put("Table.foreground", text);
        UIManager.put("Table.gridColor", stroke);
        UIManager.put("Table.selectionBackground", cr(t.selection()));
        UIManager.put("Table.selectionForeground", text);
        UIManager.put("TableHeader.background", panel);
        UIManager.put("TableHeader.foreground", muted);
        UIManager.put("RootPane.background", panel);
        UIManager.put("FileChooser.background", panel);
    }

    // ---- Metal theme feeding the Swing-colored ComponentUIs ----

    private static final class JwMetalTheme extends DefaultMetalTheme {
        /**
         * Theme whose colours Metal asks for through the getters below. Each getter wraps a fresh
         * ColorUIResource on every call.
         */
        private final Theme t;

        JwMetalTheme(Theme t) {
            this.t = t;
        }

        @Override
        public String getName() {
            return "JustWrite " + t.name();
        }

        @Override
        protected ColorUIResource getPrimary1() {
            // The primary colours feed Metal's highlighted and selected states: accent for the two
            // darker primaries, selection for primary3.
            return cr(t.accent());
        }

        @Override
        protected ColorUIResource getPrimary2() {
            return cr(t.accent());
        }

        @Override
        protected ColorUIResource getPrimary3() {
            return cr(t.selection());
        }

        @Override
        protected ColorUIResource getSecondary1() {
            // The secondary colours feed Metal's neutral surfaces: muted, border and chrome from
            // darkest to lightest.
            return cr(t.muted());
        }

        @Override
        protected ColorUIResource getSecondary2() {
            return cr(t.border());
        }

        @Override
        protected ColorUIResource getSecondary3() {
            return cr(t.chrome());
        }

        @Override
        protected ColorUIResource getBlack() {
            // Metal's black and white slots carry text and field colours, so its control text and
            // light fills follow the theme.
            return cr(t.text());
        }

        @Override
        protected ColorUIResource getWhite() {
            return cr(t.field());
        }

        @Override
        public FontUIResource getControlTextFont() {
            // All text fonts are 13 built from UIFonts.ui; only the window title is bold and the
            // sub-text font is 11.
            return new FontUIResource(UIFonts.ui(13f));
        }

        @Override
        public FontUIResource getMenuTextFont() {
            return new FontUIResource(UIFonts.ui(13f));
        }

        @Override
        public FontUIResource getSystemTextFont() {
            return new FontUIResource(UIFonts.ui(13f));
        }

        @Override
        public FontUIResource getUserTextFont() {
            return new FontUIResource(UIFonts.ui(13f));
        }

        @Override
        public FontUIResource getWindowTitleFont() {
            return new FontUIResource(UIFonts.ui(Font.BOLD, 13f));
        }

        @Override
        public FontUIResource getSubTextFont() {
            return new FontUIResource(UIFonts.ui(11f));
        }
    }

    // ---- icons ----

    /** Rounded-square checkbox / dot radio in an outline style. */
    private static final class ToggleIcon implements Icon, UIResource {
        /**
         * Chooses circle versus rounded square for both the outline and the focus ring.
         */
        private final boolean radio;

        ToggleIcon(boolean radio) {
            this.radio = radio;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Theme t = Theme.current();
            // Requires an AbstractButton host, which supplies the selected, enabled, rollover and
            // focus state read below.
            AbstractButton b = (AbstractButton) c;
            boolean on = b.isSelected();
            // Works on a copy so the translate, stroke and hints do not leak into the caller's
            // Graphics; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(x, y);
            // The 0.5 offset centres a 1-pixel stroke on pixel boundaries, and 15×15 keeps the
            // shape inside the 16×16 icon bounds.
            Shape box = radio
                    ? new Ellipse2D.Float(0.5f, 0.5f, 15f, 15f)
                    : new RoundRectangle2D.Float(0.5f, 0.5f, 15f, 15f, 5f, 5f);
            // Selected and enabled gives a solid accent fill with an onAccent mark; every other
            // state draws an outlined box.
            if (on && b.isEnabled()) {
                g2.setColor(t.accent());
                g2.fill(box);
                g2.setColor(t.onAccent());
                if (radio) {
                    // A 6×6 dot at 5,5 has its centre at 8,8, the same centre as the box (0.5 +
                    // 15/2).
                    g2.fill(new Ellipse2D.Float(5f, 5f, 6f, 6f));
                } else {
                    g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    Path2D mark = new Path2D.Float();
                    // Check mark polyline drawn with round caps inside the 16-pixel box.
                    mark.moveTo(4.0, 8.3);
                    mark.lineTo(7.0, 11.0);
                    mark.lineTo(12.0, 5.0);
                    g2.draw(mark);
                }
            } else {
                // Disabled boxes use the chrome fill, so they sit flat against the panel.
                g2.setColor(b.isEnabled() ? t.field() : t.chrome());
                g2.fill(box);
                // Rollover on an enabled button strengthens the outline to muted; otherwise the
                // outline is Theme.mix of border and muted with factor 0.35.
                g2.setColor(b.getModel().isRollover() && b.isEnabled()
                        ? t.muted() : Theme.mix(t.border(), t.muted(), 0.35f));
                g2.draw(box);
                // Selected but disabled: a faint dot is shown for both the radio and the check box
                // shape.
                if (on) {
                    g2.setColor(t.faint());
                    g2.fill(new Ellipse2D.Float(5f, 5f, 6f, 6f));
                }
            }
            if (b.isFocusOwner()) {
                g2.setColor(Theme.alpha(t.accent(), 120));
                g2.setStroke(new BasicStroke(1.5f));
                // The focus ring starts at -1,-1 and is 18 wide, so it reaches one pixel beyond
                // the 16×16 icon bounds on every side; its colour is Theme.alpha of accent with
                // 120.
                g2.draw(radio ? new Ellipse2D.Float(-1f, -1f, 18f, 18f)
                        : new RoundRectangle2D.Float(-1f, -1f, 18f, 18f, 7f, 7f));
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            // Matches the 15-pixel shape plus its half-pixel offset and stroke.
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    /** Minimal accent check / dot for menus. */
    private static final class MenuCheckIcon implements Icon, UIResource {
        private final boolean radio;

        MenuCheckIcon(boolean radio) {
            this.radio = radio;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Paints nothing for unselected items or non-button hosts, yet the icon still reports
            // 14×14, so menu item text stays aligned either way.
            if (!(c instanceof AbstractButton b) || !b.isSelected()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(x, y);
            g2.setColor(Theme.current().accent());
            if (radio) {
                // A 6×6 dot at 4,4 is centred at 7,7, the middle of the 14-pixel icon.
                g2.fill(new Ellipse2D.Float(4f, 4f, 6f, 6f));
            } else {
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D mark = new Path2D.Float();
                mark.moveTo(2.5, 7.5);
                mark.lineTo(5.5, 10.5);
                mark.lineTo(11.5, 3.5);
                g2.draw(mark);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            // Fixed size regardless of selection state; see the early return above.
            return 14;
        }

        @Override
        public int getIconHeight() {
            return 14;
        }
    }
}

/*
 * Shows a modal dialog that lists every Language with either an installed label or a Download
 * button, based on SpellChecker.isInstalled. Pressing Download starts a SwingWorker that calls
 * spell.download off the event thread. Progress strings published by that call are shown in the
 * status label. When the download finishes, the list is rebuilt and, on success, onInstalled is
 * told about the language. The downloading flag allows only one download at a time and stops Done
 * and Escape from closing the dialog while a download runs.
 */
package justwrite.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import justwrite.spell.Language;
import justwrite.spell.SpellChecker;

/** Manages downloadable spell-check dictionaries. */
public final class LanguagesDialog extends JDialog {

  private final SpellChecker spell;
  private final Consumer<Language> onInstalled;
  private final JPanel list = new JPanel(new GridBagLayout());
  private final JLabel status = new JLabel(" ");
  /**
   * This flag is only read and written on the event thread, from the button listeners, the Escape
   * action and SwingWorker.done.
   */
  private boolean downloading;

  public LanguagesDialog(Window owner, SpellChecker spell, Consumer<Language> onInstalled) {
    super(owner, "Spelling languages", Dialog.ModalityType.APPLICATION_MODAL);
    this.spell = spell;
    this.onInstalled = onInstalled;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    Theme t = Theme.current();
    JPanel root = new JPanel(new BorderLayout(0, 14));
    root.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

    JPanel head = new JPanel(new BorderLayout(0, 4));
    head.setOpaque(false);
    JLabel title = new JLabel("Spelling languages");
    title.setFont(UIFonts.serif(Font.PLAIN, 22));
    JLabel intro =
        new JLabel(
            "<html>English is built in. Other dictionaries are downloaded once (they're free and open-licence)<br>and then work without an internet connection.</html>");
    intro.setForeground(t.muted());
    head.add(title, BorderLayout.NORTH);
    head.add(intro, BorderLayout.SOUTH);

    list.setOpaque(false);
    JScrollPane scroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setBorder(new RoundedBorder(10, new Insets(6, 10, 6, 6)));
    scroll.getViewport().setBackground(t.paper());
    scroll.setPreferredSize(new Dimension(520, 360));
    scroll.getVerticalScrollBar().setUnitIncrement(20);

    status.setForeground(t.muted());
    status.setFont(UIFonts.ui(12));
    JButton done = new JButton("Done");
    // While a download runs, Done is ignored so the worker's completion still has a live dialog to
    // update.
    done.addActionListener(e -> { if (!downloading) dispose(); });
    JPanel footer = new JPanel(new BorderLayout(12, 0));
    footer.setOpaque(false);
    footer.add(status, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    buttons.setOpaque(false);
    buttons.add(done);
    footer.add(buttons, BorderLayout.EAST);

    root.add(head, BorderLayout.NORTH);
    root.add(scroll, BorderLayout.CENTER);
    root.add(footer, BorderLayout.SOUTH);
    setContentPane(root);
    getRootPane().setDefaultButton(done);
    // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child holds focus, and it is guarded by
    // the same downloading check as Done.
    getRootPane()
        .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
    getRootPane().getActionMap().put("close", new AbstractAction() {
      @Override public void actionPerformed(ActionEvent e) { if (!downloading) dispose(); }
    });

    fill();
    pack();
    setLocationRelativeTo(owner);
  }

  private void fill() {
    // Rebuilds every row from scratch, so it can be called again after each download to swap a
    // finished language's button for its installed label.
    list.removeAll();
    Theme t = Theme.current();
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(5, 4, 5, 8);
    c.anchor = GridBagConstraints.WEST;
    int row = 0;
    for (Language lang : Language.ALL) {
      c.gridy = row++;
      c.gridx = 0;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      JLabel name =
          new JLabel(
              "<html><b>"
                  + lang.name()
                  + "</b><br><span style='font-size:90%'>"
                  + (lang.bundled() ? "Built in" : "About " + sizeText(lang.sizeKb()))
                  + " · "
                  + lang.licence()
                  + "</span></html>");
      name.setForeground(t.text());
      list.add(name, c);

      c.gridx = 1;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      // An installed non-bundled language takes the colour GoalGauge gives a full ratio of 1.0;
      // bundled languages are shown faint.
      if (spell.isInstalled(lang)) {
        JLabel ok = new JLabel(lang.bundled() ? "Built in" : "✓ Installed");
        ok.setForeground(lang.bundled() ? t.faint() : GoalGauge.colorFor(1.0, t));
        list.add(ok, c);
      } else {
        JButton dl = new JButton("Download");
        // The button is captured so download can disable and relabel that specific row while it
        // runs.
        dl.addActionListener(e -> download(lang, dl));
        list.add(dl, c);
      }
      // The constraints object is reused across rows, so the anchor is reset here or the next
      // row's name label would be anchored east.
      c.anchor = GridBagConstraints.WEST;
    }
    // A final empty cell with weighty 1 soaks up the spare height, so the rows stay packed at the
    // top of the scroll view.
    c.gridy = row;
    c.weighty = 1;
    list.add(new JLabel(), c);
    list.revalidate();
    list.repaint();
  }

  private static String sizeText(int kb) {
    // Worked example: 900 gives "900 KB", 1024 gives "1.0 MB" and 1536 gives "1.5 MB"; the decimal
    // separator follows the default locale.
    return kb >= 1024 ? String.format("%.1f MB", kb / 1024.0) : kb + " KB";
  }

  private void download(Language lang, JButton button) {
    if (downloading) return;
    downloading = true;
    button.setEnabled(false);
    button.setText("Downloading…");
    status.setText("Downloading " + lang.name() + "…");
    new SwingWorker<Void, String>() {
      @Override protected Void doInBackground() throws Exception {
        // Runs off the event thread; publish is handed to spell.download as its progress callback,
        // and process delivers the messages back on the event thread.
        spell.download(lang, this::publish);
        return null;
      }

      @Override protected void process(List<String> messages) {
        // Published messages can arrive in batches, so only the newest one is shown.
        status.setText(messages.get(messages.size() - 1));
      }

      @Override protected void done() {
        // The flag is cleared before get() so the dialog can close again on both the success and
        // the failure path.
        downloading = false;
        try {
          get();
          status.setText(lang.name() + " is ready.");
          onInstalled.accept(lang);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
          // The real failure is carried as the cause of the ExecutionException; the exception
          // itself is used only when it has no cause.
          Throwable cause = ex.getCause() == null ? ex : ex.getCause();
          status.setText(" ");
          Dialogs.error(
              LanguagesDialog.this,
              "Couldn't download " + lang.name(),
              Dialogs.friendly(cause) + "\n\nCheck your internet connection and try again.");
        }
        // Runs after both success and failure: a failed language gets a fresh, enabled Download
        // button in place of the disabled one.
        fill();
      }
    }.execute();
  }
}

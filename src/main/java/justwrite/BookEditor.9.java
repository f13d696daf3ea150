package justwrite;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import justwrite.licensing.LicenceManager;
import justwrite.ui.Dialogs;
import justwrite.ui.Icons;
import justwrite.ui.LicenceDialog;
import justwrite.ui.PromptDialog;
import justwrite.ui.Theme;
import justwrite.ui.Toast;
import justwrite.ui.UIFonts;
import justwrite.ui.UpdateDialog;
import justwrite.update.Updater;

/**
 * The main editor window.
 */
public final class BookEditor extends JFrame {

  private final Library library;
  private final Prefs prefs;
  private Book book;

  // Live editing state
  private ChapterSession session;              // the open chapter; may be null
  private boolean busy;
  private boolean focusMode;

  private final JTextPane editor = new JTextPane();
  private final JPanel statusBar = new JPanel(new BorderLayout());
  private Toast toast;
  private final JLabel bookWordsLabel = new JLabel(" ");
  private final JLabel copyrightLabel = new JLabel();

  private final ProgressLog progress;

  private final LicenceManager licences;
  private final JButton trialButton = new JButton();
  private final JPanel lockBanner = new JPanel(new BorderLayout(12, 0));
  private final JLabel lockMessage = new JLabel();

  private final JPanel promptBanner = new JPanel(new BorderLayout(12, 0));
  private final JLabel promptLabel = new JLabel();
  private final JButton promptHide = new JButton();
  private final JButton promptMore = new JButton("Another Idea\u2026");

   private void switchBooksFolder(File folder, Library.MoveResult moved) {
      try {
         library.setBooksDir(folder);
      }
      catch (IOException ex) {
         Dialogs.error(this, "Couldn't use that folder", Dialogs.friendly(ex));
         // If the new folder can't be used, the library is reopened instead of being left with no
         // book shown.
         openInitialBook();
         return;
      }
      // The default location is stored as "no override".
      boolean atDefault = library.booksDir().equals(library.defaultBooksDir());
      // Stores null for the default folder, so the books folder isn't pinned to one path.
      prefs.put("booksDir", atDefault ? null : library.booksDir().getAbsolutePath());
      refreshBookHeader();
      // A folder with no books shows the welcome page.
      if (library.listBooks().isEmpty()) { showEmpty("welcome"); refreshBookHeader(); }
      else openInitialBook();

      if (moved == null)
      {
         toast.show("Now using " + library.booksDir().getName());
      }
      else if (!moved.problems().isEmpty())
      {
         Dialogs.error(this, "Some books weren't moved",
            String.join("\n", moved.problems()) + "\n\nThey're still in their old folder.");
      }
      else
      {
         toast.show("Moved " + moved.moved() + (moved.moved() == 1 ? " book" : " books")
            + " to " + library.booksDir().getName());
      }
   }

   /** Opens the sample book, adding it if it isn't there yet. */
   private void openSampleBook() {
      for (String id : library.listBooks())
      {
         // The sample is found by its title, so a book of your own with that title opens instead.
         if (library.titleOf(id).equals("The Legend of Sleepy Hollow")) { openBook(id); return; }
      }
      // Stops without installing the sample if the open chapter can't be saved.
      if (!saveCurrent(true)) return;
      try {
         openBook(SampleBook.install(library.booksDir()));
         toast.show("Added the sample book. Delete it from the Book menu whenever you like.");
      }
      catch (IOException ex) {
         Dialogs.error(this, "Couldn't add the sample book", Dialogs.friendly(ex));
      }
   }

   // ---------- Licensing ----------

   /**
    * May another book of <b>your own</b> be created?
    *
    * <p>Without a licence only one book is allowed; the sample book doesn't count.
    */
   private boolean allowNewBook() {
      if (licences.unlocked()) { return true; }
      // Counts only books that aren't the sample. With one such book the trial limit is reached.
      long mineIs = library.listBooks().stream().filter(id -> !library.isSample(id)).count();
      if (mineIs < 1) { return true; }
      showLicence(LicenceDialog.Reason.BOOK_LIMIT);
      // The dialog may unlock the licence, so the answer is read again after it closes.
      return licences.unlocked();
   }

   private void showLicence(LicenceDialog.Reason reason)
   {
      // The dialog gets refreshLicence as a callback so it can update while open, and the refresh
      // runs again once it closes.
      new LicenceDialog(this, licences, reason, this::refreshLicence).showDialog();
      refreshLicence();
   }

   /** Shows whatever the current licence status calls for: button, lock banner, and writing rights. */
   private void refreshLicence()
   {
      LicenceManager.Status status = licences.status();
      boolean locked = licences.locked();

      //the button is shown until JustWrite is licensed.
      trialButton.setVisible(status != LicenceManager.Status.LICENSED);
      int days = licences.trialDaysLeft();
      Theme t0 = Theme.current();
      switch (status)
      {
         case NEEDS_CHECK -> {
            trialButton.setText("Confirm your licence");
            trialButton.setToolTipText("JustWrite needs to go online to confirm your licence");
            lockMessage.setText("JustWrite couldn't confirm your licence for 30 days, so it's read-only. Connect to the internet and check your licence.");
         }
         case TRIAL_EXPIRED -> {
            trialButton.setText("Trial expired · Enter key");
            trialButton.setToolTipText("Your trial has ended. Enter your licence key to keep writing.");
            lockMessage.setText("Your 7-day trial has ended, so JustWrite is read-only. Enter your licence key to keep writing. Your books are safe.");
         }
         default -> {
            trialButton.setText("Trial · " + days + (days == 1 ? " day" : " days") + " left");
            trialButton.setToolTipText("The trial allows one book of your own with up to 2 chapters, without exporting. Buy JustWrite to remove the limits.");
         }
      }
      trialButton.setForeground(locked ? t0.danger() : t0.accent());

      // Revalidates only when visibility actually changes, because this runs on every licence
      // refresh.
      if (lockBanner.isVisible() != locked) { lockBanner.setVisible(locked); lockBanner.revalidate(); }
      // Changes editability only when it disagrees with the lock. With no chapter open the editor
      // is left as it is.
      if (session != null && editor.isEditable() == locked) { editor.setEditable(!locked); }
      updateTitle();
      refreshActions();
      fitStatusBar();
      //explain once each time writing becomes blocked.
      if (locked && !lockPrompted && isShowing())
      {
         lockPrompted = true;
         SwingUtilities.invokeLater(() -> showLicence(LicenceDialog.Reason.EXPIRED));
      }
      // Clears the flag once writing is allowed again, so the next lock shows the licence dialog
      // one more time.
      if (!locked) lockPrompted = false;
   }

   private boolean lockPrompted;

   /** May writing continue? When writing is locked, it offers the licence dialog. */
   private boolean mayWrite() {
      if (!licences.locked()) { return true; }
      showLicence(LicenceDialog.Reason.EXPIRED);
      // Reports whether the dialog lifted the lock, so the caller can carry on in the same action.
      return !licences.locked();
   }

   private String licenceTitle() {
      return switch (licences.status()) {
         case TRIAL -> {
            int d = licences.trialDaysLeft();
            yield "  —  TRIAL MODE (" + d + (d == 1 ? " day" : " days") + " left)";
         }
         case TRIAL_EXPIRED -> "  —  TRIAL EXPIRED";
         case NEEDS_CHECK -> "  —  LICENCE NOT CONFIRMED";
         default -> "";
      };
   }

   /**
    * The read-only notice shown while writing is locked.
    */
   private void buildLockBanner() {
      Theme t = Theme.current();
      lockBanner.setBackground(Theme.mix(t.danger(), t.chrome(), t.dark() ? 0.78f : 0.90f));
      lockBanner.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(0, 0, 1, 0, t.border()),
         new EmptyBorder(8, 16, 8, 12)));
      lockMessage.setForeground(t.text());

      JButton key = new JButton("Enter Licence Key");
      key.putClientProperty("jw.style", "primary");
      key.setFocusable(false);
      key.addActionListener(e -> showLicence(LicenceDialog.Reason.EXPIRED));

      JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      east.setOpaque(false);
      east.add(key);

      lockBanner.add(lockMessage, BorderLayout.CENTER);
      lockBanner.add(east, BorderLayout.EAST);
      lockBanner.setVisible(false);
   }

   // ---------- The writing prompt ----------

   private void buildPromptBanner() {
      promptBanner.setVisible(false);
      promptLabel.setFont(UIFonts.serif(Font.ITALIC, 14f));

      promptMore.putClientProperty("jw.style", "link");
      promptMore.setFocusable(false);
      promptMore.setToolTipText("See other prompts, or change this one");
      promptMore.addActionListener(e -> showPrompt());

      promptHide.putClientProperty("jw.style", "toolbar");
      promptHide.setIcon(Icons.close());
      promptHide.setFocusable(false);
      promptHide.setToolTipText("Hide the prompt (Book ▸ Writing Prompt shows it again)");
      promptHide.addActionListener(e -> {
         if (book != null) { try { book.setProperty("prompt.hidden", "true"); } catch (IOException ignore) { } }
         refreshPromptBanner();
      });

      JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
      east.setOpaque(false);
      east.add(promptMore);
      east.add(promptHide);

      promptBanner.add(promptLabel, BorderLayout.CENTER);
      promptBanner.add(east, BorderLayout.EAST);

      //rewrap the prompt whenever the banner's width changes.
      promptBanner.addComponentListener(new ComponentAdapter() {
         private int lastWidth;
         @Override public void componentResized(ComponentEvent e) {
            if (promptBanner.getWidth() != lastWidth)
            {
               lastWidth = promptBanner.getWidth();
               refreshPromptBanner();
            }
         }
      });
   }

   /** Shows or hides the writing prompt of the open book. */
   private void refreshPromptBanner() {
      String text = book == null ? "" : book.property("prompt");
      // Relies on the first test: when book is null the text is "", isBlank() is true and the &&
      // stops before book.property is called.
      boolean show = !text.isBlank() && !"true".equals(book.property("prompt.hidden")) && !focusMode;
      if (show)
      {
         Theme t = Theme.current();
         promptBanner.setBackground(Theme.mix(t.accent(), t.chrome(), t.dark() ? 0.86f : 0.93f));
         promptBanner.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(0, 0, 1, 0, t.border()),
            new EmptyBorder(7, 16, 7, 8)));
         promptLabel.setForeground(t.text());
         // The banner shares its row with the two buttons, so the prompt is given the room
         // they leave over and wraps within it.
         int width = promptBanner.getWidth() > 0 ? promptBanner.getWidth() : getWidth() - 268;
         // Subtracts 198 for the two buttons and 12 for the layout gap, and never goes below 240
         // px. With a 1000 px banner the prompt gets 790 px.
         int room = Math.max(240, width - 198 - 12);
         // The tag uses the theme's accent colour.
         String tint = String.format("%06x", t.accent().getRGB() & 0xFFFFFF);
         promptLabel.setText("<html><div style='width:" + room + "px'>"
            + "<span style='font-style:normal;font-size:90%;color:#" + tint + "'><b>YOUR PROMPT</b></span>"
            + "&nbsp;&nbsp;" + text.replace("&", "&amp;").replace("<", "&lt;") + "</div></html>");
         promptLabel.setToolTipText(text);
      }
      if (promptBanner.isVisible() != show) { promptBanner.setVisible(show); promptBanner.revalidate(); }
      promptBanner.repaint();
   }

   private void showPrompt() {
      if (book == null || !mayWrite()) { return; }
      String updated = PromptDialog.forBook(this, book.property("prompt"));
      if (updated == null) { return; }
      try {
         Map<String, String> patch = new HashMap<>();
         patch.put("prompt", updated);
         patch.put("prompt.hidden", null); //a newly chosen prompt is shown even if hidden before
         book.setProperties(patch);
      }
      catch (IOException ex) { Dialogs.error(this, "Couldn't keep the prompt", Dialogs.friendly(ex)); }
      refreshPromptBanner();
   }

   // ---------- Confirming the licence with the server ----------

   private boolean licenceChecking;
   private long lastLicenceAttempt;

   /**
    * Confirms the licence with the server, in the background.
    */
   private void checkLicence()
   {
      // Only one check runs at a time; a second request while one is running is dropped.
      if (licenceChecking) return;
      licenceChecking = true;
      lastLicenceAttempt = System.currentTimeMillis();

      new SwingWorker<LicenceManager.CheckResult, Void>() {
         @Override protected LicenceManager.CheckResult doInBackground()
         {
            return licences.check(false);
         }

         @Override protected void done()
         {
            // Cleared before get(), so a failed or interrupted check doesn't block later checks. A
            // failed check shows nothing to the user.
            licenceChecking = false;
            LicenceManager.CheckResult result;
            try { result = get(); }
            catch (InterruptedException | ExecutionException ie) { return; }

            refreshLicence();

            if (result.outcome() == LicenceManager.Outcome.REVOKED)
            {
               Dialogs.info(BookEditor.this, "JustWrite licence", result.message());
            }
            else if (result.outcome() == LicenceManager.Outcome.OFFLINE
                  && licences.status() == LicenceManager.Status.LICENSED
                  && licences.offlineDaysLeft() <= 7)
            {
               int d = licences.offlineDaysLeft();
               toast.show("Connect to the internet within " + d + (d == 1 ? " day" : " days")
                  + " so JustWrite can confirm your licence");
            }
         }
      }.execute();
   }

   /** A one-line summary of the licence. */
   private String licenceSummary()
   {
      return switch (licences.status())
      {
         case TRIAL -> "Trial version";
         case NEEDS_CHECK -> "Licence waiting to be confirmed online";
         case LICENSED -> "Licensed: JustWrite 2 for "
            + licences.platform().name();
         default -> "Trial version";
      };
   }

   /**
    * Restores the last position and size, but only if it falls on a screen that can be seen.
    */
   private void restoreBounds() {
      Rectangle saved = prefs.getBounds("window");
      setMinimumSize(new Dimension(760, 520));

      boolean onScreen = false;
      if (saved != null)
      {
         for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
         {
            // A saved window counts only if at least 201×151 px of it lies on one screen, so a
            // window on a removed monitor isn't restored out of sight.
            Rectangle visible = device.getDefaultConfiguration().getBounds().intersection(saved);
            if (visible.width > 200 && visible.height > 150) { onScreen = true; }
         }
      }
      if (onScreen)
      {
         setBounds(saved);
      }
      else
      {
         // A first run, or a monitor that has since gone away: a centred window no larger
         // than 86% of the screen.
         Dimension available = Toolkit.getDefaultToolkit().getScreenSize();
         // A 1920×1080 screen gives 1320×880, because 86% of it (1651×928) is larger than the
         // caps.
         setSize(Math.min(1320, (int) (available.width * 0.86)), Math.min(880, (int) (available.height * 0.86)));
         setLocationRelativeTo(null);
      }

      // Maximised state is applied after the normal bounds, so un-maximising returns to those
      // bounds.
      if (prefs.getBoolean("maximized", false)) { setExtendedState(MAXIMIZED_BOTH); }
   }

   // ---------- Updates ----------

   private final Updater updater;
   private final JButton updateButton = new JButton();
   private Updater.Release pendingUpdate;
   private File pendingInstall;                 // downloaded, waiting for the next exit
   private boolean installOnExit;
   private boolean updateChecking;
   private long lastUpdateCheck;

   /** Checks in the background; shows results only for an explicit check, or a new version. */
   private void checkForUpdates(boolean userRequested) {
      // Only one check runs at a time; a second request while one is running is dropped.
      if (updateChecking) { return; }
      updateChecking = true;
      lastUpdateCheck = System.currentTimeMillis();

      new SwingWorker<Updater.CheckResult, Void>() {
         @Override protected Updater.CheckResult doInBackground() throws Exception { return updater.check(); }

         @Override protected void done() {
            updateChecking = false;
            Updater.CheckResult result;
            try { result = get(); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
            catch (ExecutionException ee) {
               // Reports the worker's own exception where there is one, rather than the wrapper.
               Throwable cause = ee.getCause() == null ? ee : ee.getCause();
               if (userRequested)
               {
                  Dialogs.error(BookEditor.this, "Check for updates",
                     "JustWrite couldn't check for updates.\n\n" + Dialogs.friendly(cause));
               }
               return;                          // silent unless the user asked
            }

            String next = result.nextMajorVersion() == null ? "" :
               "\n\nJustWrite " + result.nextMajorVersion()
               + " is also available as a new version" + (result.nextMajorUrl() == null
                  ? "." : ":\n" + result.nextMajorUrl());

            if (result.update() == null)
            {
               if (userRequested)
               {
                  Dialogs.info(BookEditor.this, "Check for updates",
                     "You have the latest version of JustWrite (2.1.1)."
                     + next);
               }
               else if (result.nextMajorVersion() != null
                     && !result.nextMajorVersion().equals(prefs.get("update.announced", "")))
               {
                  // Each new major version is announced only once.
                  prefs.put("update.announced", result.nextMajorVersion());
                  toast.show("JustWrite " + result.nextMajorVersion() + " is available · see Help ▸ Check for Updates");
               }
               return;
            }

            Updater.Release release = result.update();
            // A skipped version is still offered when the user checks by hand.
            if (!userRequested && release.version().equals(prefs.get("update.skip", "")))
            {
               return;                          // the user skipped this version
            }

            // Set before any branch, so the update button can show whatever path is taken below.
            pendingUpdate = release;
            if (userRequested)
            {
               showUpdate(release);
            }
            else if (prefs.getBoolean("autoUpdate", true)
                  && Updater.installMode(release) == Updater.InstallMode.AUTOMATIC)
            {
               downloadUpdate(release);         // quietly; installed when JustWrite is closed
            }
            else
            {
               refreshUpdateButton();           // shows the update button
               toast.show("JustWrite " + release.version() + " is available");
            }
         }
      }.execute();
   }

   /**
    * Reports how an update install went.
    */
   private void showUpdateOutcome(Updater.Outcome outcome) {
      if (outcome.ok())
      {
         // Only mention it when this is the version that was installed.
         if (outcome.version().equals("2.1.1"))
         {
            toast.show("JustWrite has been updated to 2.1.1");
         }
         return;
      }
      String reason = "cancelled".equals(outcome.detail())
         ? "Windows asked for permission to change JustWrite's files, and it wasn't given."
         : "Windows didn't let the update finish (error " + outcome.detail() + "). On some "
           + "computers, Windows Smart App Control blocks new programs that aren't signed.";
      Dialogs.info(this, "Update not installed",
         "JustWrite " + outcome.version() + " couldn't be installed. " + reason
            + "\n\nYou're still using JustWrite 2.1.1, and your books are "
            + "fine. JustWrite will offer the update again (Help ▸ Check for Updates), or you can "
            + "download it from\nhttps://books-app.example/justwrite/");
   }

   private void downloadUpdate(Updater.Release release) {
      new SwingWorker<File, Void>() {
         @Override protected File doInBackground() throws Exception { return updater.download(release, null); }

         @Override protected void done() {
            try
            {
               pendingInstall = get();
               installOnExit = true;
               refreshUpdateButton();
               toast.show("JustWrite " + release.version() + " will be installed when you close JustWrite");
            }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            catch (ExecutionException ee) { refreshUpdateButton(); }
         }
      }.execute();
   }

   /** Opens the update dialog and acts on the choice made there. */
   private void showUpdate(Updater.Release release) {
      // Prefers an installer already downloaded in this session, then any the updater already has
      // for this release.
      File installer = pendingInstall != null ? pendingInstall : updater.downloaded(release);
      UpdateDialog.Result choice = new UpdateDialog(this, updater, release, installer).showDialog();
      switch (choice.choice())
      {
         case INSTALL_NOW   -> exitApp(choice.installer(), true);
         case INSTALL_ON_EXIT -> {
            pendingInstall = choice.installer();
            installOnExit = true;
            toast.show("JustWrite " + release.version() + " will be installed when you close JustWrite");
         }
         // Skipping clears all pending state, and the version is stored so automatic checks ignore
         // it.
         case SKIP -> {
            prefs.put("update.skip", release.version());
            pendingUpdate = null;
            pendingInstall = null;
            installOnExit = false;
         }
         default -> { }
      }
      refreshUpdateButton();
   }

   /**
    * Shows the update button while an update is pending.
    */
   private void refreshUpdateButton() {
      updateButton.setVisible(pendingUpdate != null);
      if (pendingUpdate != null)
      {
         // "Ready" needs both a downloaded file and the install-on-exit choice.
         boolean ready = installOnExit && pendingInstall != null;
         updateButton.setText(ready ? "Update ready · Restart" : "Update available");
         updateButton.setToolTipText(ready
            ? "JustWrite " + pendingUpdate.version() + " will be installed when you close JustWrite. Click to install now."
            : "JustWrite " + pendingUpdate.version() + " is available. Click for details.");
         updateButton.setForeground(Theme.current().accent());
      }
      fitStatusBar();
   }

   /**
    * The two halves of the bar must always fit, so the least important labels are hidden
    * until they do.
    */
   private void fitStatusBar() {
      BorderLayout layout = (BorderLayout) statusBar.getLayout();
      Component w = layout.getLayoutComponent(BorderLayout.WEST);
      Component e = layout.getLayoutComponent(BorderLayout.EAST);
      // Before the first layout the bar has no width, so nothing is hidden yet.
      if (w == null || e == null || statusBar.getWidth() == 0) { return; }
      Insets in = statusBar.getInsets();
      int available = statusBar.getWidth() - in.left - in.right - 24;
      // Most expendable first.
      for (JComponent c : new JComponent[] { copyrightLabel, bookWordsLabel })
      {
         c.setVisible(true);
      }
      for (JComponent c : new JComponent[] { copyrightLabel, bookWordsLabel })
      {
         if (w.getPreferredSize().width + e.getPreferredSize().width <= available) { break; }
         c.setVisible(false);
      }
      statusBar.revalidate();
   }

   /**
    * Installs on quit only when a download is waiting and auto-update is still on, so turning
    * auto-update off after downloading cancels the install.
    */
   private void quit() { exitApp(installOnExit && prefs.getBoolean("autoUpdate", true) ? pendingInstall : null, false); }

   /** Saves everything, remembers the window, and (if an update is due) installs on the way out. */
   private void exitApp(File installer, boolean relaunch) {
      // Quitting is refused while an export is running.
      if (busy) { toast.show("Please wait for the export to finish"); return; }
      if (!saveCurrent(true))
      {
         if (!Dialogs.confirm(this, "Quit without saving?",
            "The latest changes to this chapter couldn't be saved.\nQuit anyway and lose them?", "Quit Anyway", true))
         {
            return;
         }
      }
      // Leaves focus mode first, so the saved bounds and view state are those of the normal
      // window.
      if (focusMode) { toggleFocusMode(); }
      boolean maximized = (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
      prefs.putBoolean("maximized", maximized);
      // Bounds are saved only for a normal window, so a maximised window's screen size isn't
      // restored as its normal size.
      if (!maximized) { prefs.putBounds("window", getBounds()); }
      trackWords(session);
      saveViewState();
      progress.saveIfDirty();
      prefs.flush();

      // Checks the install mode again at exit, because INSTALL_NOW can arrive here for any
      // release.
      if (installer != null && Updater.installMode(pendingUpdate) == Updater.InstallMode.AUTOMATIC)
      {
         try { updater.installAfterExit(installer, relaunch); }
         catch (IOException ex)
         {
            // If the install can't start, only an install-and-relaunch stops the exit. A plain
            // quit closes without installing.
            if (relaunch) { Dialogs.error(this, "Couldn't start the update", Dialogs.friendly(ex)); return; }
         }
      }
      dispose();
      System.exit(0);
   }
}

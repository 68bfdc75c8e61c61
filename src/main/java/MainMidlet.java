import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Startup runs on a background thread started by startApp. started becomes true only once that
 * thread finishes without error or early exit.
 */
public class MainMidlet extends MIDlet implements Runnable, CommandListener {
    private boolean started = false;
    private Thread startup;

    public void run() {
        try {
            SplashCanvas.appendDot();
            // The store manager must exist before Settings.start and before listStores below reads
            // its instance.
            Storage.init(new RecordStoreHelper(), new Placeholder());

            SplashCanvas.appendDot();
            Settings.start(this);


            SplashCanvas.appendDot();
            // newDeployment is true only when stores already exist and the stored version differs
            // from MIDlet-Version. A descriptor without MIDlet-Version makes the comparison throw,
            // ending in the error screen.
            boolean newDeployment = false;
            // Setting 114 holds the version of the last run
            if (Storage.getInstance().listStores().isEmpty()) {
                // No stores at all means a first run: record the current version and skip the
                // upgrade wipe.
                Settings.put((short) 114, getAppProperty("MIDlet-Version"));
            } else if (!getAppProperty("MIDlet-Version").equals(Settings.getString((short) 114))) {
                // Version changed: drop cached data and the old stores
                newDeployment = true;

                CacheRegistry.getModelCache().clear();
                CacheRegistry.getStringCache().reset();
                CacheRegistry.getAdCache().clear();

                // Deleting the Settings store means Settings must be started again and saved
                // before anything reads it.
                Storage.getInstance().deleteStore("Settings");
                Storage.getInstance().deleteStore("phonebook");

                // The new version is not written here, only at the end of run. If startup fails
                // before then, the next launch sees the mismatch again and repeats this wipe.
                Settings.start(this);
                Settings.save();
            }

            // The server address comes from the descriptor: stored as phone book entry 0 on a
            // first run, and again after an upgrade dropped the phone book.
            if (PhoneBook.getInstance().getEntry((short) 0) == null && getAppProperty("App-Server") != null) {
                PhoneBook.getInstance().store(new ServerAddress((short) 0, getAppProperty("App-Server"), null, -1));
                PhoneBook.getInstance().save();
            }

            SplashCanvas.appendDot();
            // Read these flags before initCache and the dialog, which may change the stored
            // values.
            boolean notifyForNameDefaulted = Settings.isTrue((short) 100);
            boolean spamNameSelected = Settings.isTrue((short) 127);
            boolean pin2Failed = Settings.isTrue((short) 119);

            // initCache and its save run only while setting 127 is false.
            if (!spamNameSelected) {
                Settings.initCache();

                SplashCanvas.appendDot();
                Settings.save();
                SplashCanvas.appendDot();
            }

            SplashCanvas.appendDot();
            AppController.initialize();

            SplashCanvas.appendDot();
            AppController.getInstance().createScreens();

            SplashCanvas.appendDot();
            // Hide the splash before the dialog below so the dialog can take the screen.
            SplashCanvas.hide();


            // Only setting 100 is cleared on confirm. If 119 stays true, this dialog returns on
            // every launch.
            if (notifyForNameDefaulted || pin2Failed) {
                String failureTitle = Strings.get(173);

                ScrollableScreen msgBox = new ScrollableScreen(failureTitle, null, AppHelper.getStartupNoticeText());

                if (new DialogScreen(msgBox, 16388, null).waitForResult()) {
                    Settings.put((short) 100, Settings.FALSE_STRING);
                    Settings.save();
                } else {
                    // Declining ends the MIDlet here with started still false. Under MIDP,
                    // notifyDestroyed does not lead to destroyApp, so the exit save does not run.
                    notifyDestroyed();
                    return;
                }
            }

            TaskQueue.getInstance().enqueue(new StartupTask());


            // The session is registered with the display manager before the root channel is marked
            // running.
            DisplayManager.getInstance().register(AppController.getInstance().getSession().getId(), AppController.getInstance().getSession());
            AppController.getInstance().getRootChannel().setRunning(true);

            Channel rootChannel = AppController.getInstance().getRootChannel();
            // The restore runs on every start, but its result matters only after an upgrade.
            boolean restored = AccountStore.getInstance().restore();

            if (newDeployment) {
                // After an upgrade with nothing restored, the root channel is scheduled on the
                // default delay.
                if (!restored) {
                    ProfileSync.getInstance().setListener(rootChannel);
                    ProfileSync.getInstance().startSync();
                }
                // Writing the version last marks the upgrade as finished only after every step
                // above succeeded.
                Settings.put((short) 114, getAppProperty("MIDlet-Version"));
                Settings.save();
            }

            started = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            showError(ex);
        }
    }

    /**
     * startApp is also called on resume from pause; the started check keeps a finished startup
     * from running twice, and the startup check one that is still running.
     */
    public void startApp() {
        if (started || startup != null && startup.isAlive()) return;
        try {
            DisplayManager.setDisplay(Display.getDisplay(this));
            SplashCanvas.show();
            SplashCanvas.appendDot();
            // The long startup leaves the lifecycle call so that startApp returns quickly and the
            // splash can repaint.
            (startup = new Thread(this)).start();
        } catch (Exception ex) {
            showError(ex);
        }
    }

    public void pauseApp() { }

    /**
     * The exit save (CacheRegistry.saveAll) runs only after a complete startup; unconditional is not consulted.
     */
    protected void destroyApp(boolean unconditional) {
        if (started) {
            CacheRegistry.saveAll();
        }
    }

    private void showError(Throwable ex) {
        Form form = new Form(Strings.get(226));
        String message = ex.getMessage();
        // Errors and blank messages show the generic text 226 instead, so no Error message ever
        // reaches the screen.
        if (message == null || message.trim().length() == 0 || ex instanceof Error) {
            message = Strings.get(226);
        }
        form.append(message);
        Display.getDisplay(this).setCurrent(form);
        // EXIT is the only command added, matching the only type commandAction handles.
        form.addCommand(new Command(Strings.get(1291), Command.EXIT, 0));
        form.setCommandListener(this);
        CacheRegistry.deleteAllStores();
    }

    /**
     * Only EXIT commands act; any other command type is ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            notifyDestroyed();
        }
    }
}

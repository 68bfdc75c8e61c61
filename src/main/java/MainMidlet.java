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

    public void run() {
        try {
            SplashScreen.appendDot();
            // The store manager must exist before Settings.start and before listStores below reads
            // its instance.
            StoreManager.init(new RecordStoreBackend(), new RecordStoreCodec());

            SplashScreen.appendDot();
            Settings.start(this);


            SplashScreen.appendDot();
            // newDeployment is true only when stores already exist and the stored version differs
            // from MIDlet-Version. A descriptor without MIDlet-Version makes the comparison throw,
            // ending in the error screen.
            boolean newDeployment = false;
            // Setting 114 holds the version of the last run
            if (StoreManager.getInstance().listStores().isEmpty()) {
                // No stores at all means a first run: record the current version and skip the
                // upgrade wipe.
                Settings.put((short) 114, getAppProperty("MIDlet-Version"));
            } else if (!getAppProperty("MIDlet-Version").equals(Settings.getString((short) 114))) {
                // Version changed: drop cached data and the old stores
                newDeployment = true;

                Caches.getModelCache().clear();
                Caches.getStringCache().reset();
                Caches.getAdCache().clear();

                // Deleting the Settings store means Settings must be started again and saved
                // before anything reads it.
                StoreManager.getInstance().deleteStore("Settings");
                StoreManager.getInstance().deleteStore("phonebook");

                // The new version is not written here, only at the end of run. If startup fails
                // before then, the next launch sees the mismatch again and repeats this wipe.
                Settings.start(this);
                Settings.save();
            }

            SplashScreen.appendDot();
            // Read these flags before initCache and the dialog, which may change the stored
            // values.
            boolean notifyForNameDefaulted = Settings.isTrue((short) 100);
            boolean spamNameSelected = Settings.isTrue((short) 127);
            boolean pin2Failed = Settings.isTrue((short) 119);

            // initCache and its save run only while setting 127 is false.
            if (!spamNameSelected) {
                Settings.initCache();

                SplashScreen.appendDot();
                Settings.save();
                SplashScreen.appendDot();
            }

            SplashScreen.appendDot();
            AppController.initialize();

            SplashScreen.appendDot();
            AppController.getInstance().createHelpState();

            SplashScreen.appendDot();
            // Hide the splash before the dialog below so the dialog can take the screen.
            SplashScreen.hide();


            // Only setting 100 is cleared on confirm. If 119 stays true, this dialog returns on
            // every launch.
            if (notifyForNameDefaulted || pin2Failed) {
                String failureTitle = Strings.get(173);

                MessageBox msgBox = new MessageBox(failureTitle, null, Client.getLocalizedLabel());

                if (new ModalDialog(msgBox, 16388, null).waitForResult()) {
                    Settings.put((short) 100, Settings.FALSE_STRING);
                    Settings.save();
                } else {
                    // Declining ends the MIDlet here with started still false. Under MIDP,
                    // notifyDestroyed does not lead to destroyApp, so Client.start5 is not called.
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
                    ChannelScheduler.defaultDelay().attach(rootChannel);
                    ChannelScheduler.defaultDelay().start();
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
     * from running twice.
     */
    public void startApp() {
        if (started) return;
        try {
            DisplayManager.setDisplay(Display.getDisplay(this));
            SplashScreen.show();
            SplashScreen.appendDot();
            // The long startup leaves the lifecycle call so that startApp returns quickly and the
            // splash can repaint.
            new Thread(this).start();
        } catch (Exception ex) {
            showError(ex);
        }
    }

    public void pauseApp() { }

    /**
     * Client.start5 runs only after a complete startup; unconditional is not consulted.
     */
    protected void destroyApp(boolean unconditional) {
        if (started) {
            Client.start5(true);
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
        Caches.clearSubscriptions();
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

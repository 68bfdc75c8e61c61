/*
 * Drives the program's start through the MicroEmulator bridge and checks what the start leaves on
 * screen and in the record stores. setUp gives each test a restarted emulator and empty caches.
 * The helpers start a MainMidlet in its own MIDlet context and poll with waitFor until a condition
 * holds. They answer the list request's notice that a first start puts over the menu, and send
 * keys and commands through the device's DisplayAccess so they take the path real input takes.
 * Tests that restart call destroyApp and releaseMemory first, then reload settings with
 * Settings.start and initCache, so the next start reads only what the stores kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * The start jobs of issue 4, run through MainMidlet as MicroEmulator starts it (headless device,
 * record stores in memory), reading what DisplayManager shows and sending keys and commands the
 * way the device sends them.
 */
public class StartJobsTest {

    /**
     * The program under test; each startAsync replaces it, so tests that wait for an instance to
     * end copy it into a final local first.
     */
    private MainMidlet app;

    @Before
    public void setUp() {
        // Restarting the emulator and then dropping the caches keeps one test's menu, settings and
        // stores from reaching the next.
        TestEmulator.start();
        forgetCaches();
    }

    /** The next test class gets the emulator's usual context back. */
    @After
    public void tearDown() {
        MIDletBridge.setThreadMIDletContext(null);
    }

    /** The caches live as long as the JVM; a test begins with none in memory. */
    static void forgetCaches() {
        // The caches are reached through CacheRegistry and outlive a single start, which is why
        // StartRulesTest calls this helper too.
        CacheRegistry.getStringCache().reset();
        CacheRegistry.getModelCache().clear();
        CacheRegistry.getServiceCache().clear();
        CacheRegistry.getAdCache().clear();
    }

    @Test
    public void startShowsTheServiceMenuAndASecondStartReadsItFromTheStores() throws Exception {
        start();
        // The rows are the model cache's labels in catalogue order, not node names: node news
        // shows as News.
        assertEquals("[News, Weather, Games, More, Downloads]", rows().toString());
        assertEquals("1.0.0", Settings.getString((short) 114));

        // a change the catalogue does not hold: the next start must show it
        CacheRegistry.getStringCache().remove("weather");
        Settings.put((short) 151, "operator");
        // Shutting down and releasing memory, then reloading the settings, makes the next check
        // read the operator code the way a new process would.
        app.destroyApp(true);
        CacheRegistry.releaseMemory();
        Settings.start(app);
        Settings.initCache();
        assertEquals("operator", Settings.getString((short) 151));

        start();
        // Weather stays gone, so the second start took its tree from the stored string cache
        // instead of rebuilding it from the catalogue.
        assertEquals("[News, Games, More, Downloads]", rows().toString());
        // a new process's model cache finds the folders' files in the store (setting 102)
        assertEquals("games.sf", new FileCache(30, "md_").getFileName("games"));
    }

    @Test
    public void browseMovesOpensFoldersGoesBackAndShowsServiceInfo() throws Exception {
        start();
        ConversationScreen menu = AppController.getInstance().getVisibleState();
        assertEquals("news", menu.getSelectedItem().getName());
        // The menu starts on news; DOWN, DOWN reaches games, UP goes back to weather, and the last
        // DOWN leaves games selected for the open.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals("games", menu.getSelectedItem().getName());
        press(Canvas.UP);
        assertEquals("weather", menu.getSelectedItem().getName());
        press(Canvas.DOWN);

        // The open is polled for rather than assumed, since the visible state changes only once
        // the command has been handled.
        command(CommandHandler.CMD_OPEN);
        waitFor(new Check() {
            public boolean ok() {
                return "games".equals(AppController.getInstance().getVisibleState().getCurrentItem().getName());
            }
        });
        assertEquals("[Puzzle]", rows().toString());
        // The folder's rows are shown by the same MainCanvas as the top menu, not by a new screen.
        assertSame(menu.getDisplayHost(), DisplayManager.getInstance().getCurrent());

        // Inside a folder, EXIT goes up to root instead of ending the program, and the selection
        // is back on news.
        command(CommandHandler.CMD_EXIT);
        waitFor(new Check() {
            public boolean ok() {
                return "root".equals(AppController.getInstance().getVisibleState().getCurrentItem().getName());
            }
        });
        assertEquals("[News, Weather, Games, More, Downloads]", rows().toString());

        assertEquals("news", menu.getSelectedItem().getName());
        command(CommandHandler.CMD_OPEN);
        waitFor(new Check() {
            public boolean ok() {
                return DisplayManager.getInstance().getCurrent() instanceof FormScreen;
            }
        });
        // Opening the service news shows a FormScreen while the menu's current item stays root.
        assertEquals("root", menu.getCurrentItem().getName());
    }

    @Test
    public void startupNoticeContinueGoesOnAndDoneEndsTheProgram() throws Exception {
        // With flag 100 stored, the start shows a notice first; CONTINUE goes on to the menu and
        // clears the flag, so the notice does not come again.
        storedSettings("100", "true");
        startAsync();
        Displayable notice = waitForNotice();
        DisplayAccess device = MIDletBridge.getMIDletAccess().getDisplayAccess();
        device.commandAction(StandardCommands.CONTINUE, notice);
        waitStarted();
        assertEquals("[News, Weather, Games, More, Downloads]", rows().toString());
        assertFalse(Settings.isTrue((short) 100));

        // Second half on a fresh emulator: with flag 119 stored, DONE on the notice ends the
        // program before it counts as started.
        TestEmulator.start();
        forgetCaches();
        storedSettings("119", "true");
        startAsync();
        notice = waitForNotice();
        final MainMidlet ending = app;
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(StandardCommands.DONE, notice);
        waitFor(new Check() {
            public boolean ok() {
                // The bridge drops an ended MIDlet's context, so a null context for the old
                // instance marks the end.
                return MIDletBridge.getMIDletContext(ending) == null;
            }
        });
        assertFalse(started());
    }

    @Test
    public void firstStartShowsTheListRequestsNoticeOverTheMenuAndItsAnswerClosesIt() throws Exception {
        startAsync();
        waitFor(new Check() {
            public boolean ok() {
                return started();
            }
        });
        // Answering NO also closes the notice; the wait checks that both DisplayManager and the
        // device's Display show the menu again.
        answerStartNotice(StandardCommands.NO);
        final MainCanvas menu = AppController.getInstance().getVisibleState().getDisplayHost();
        waitFor(new Check() {
            public boolean ok() {
                return DisplayManager.getInstance().getCurrent() == menu && display().getCurrent() == menu;
            }
        });
    }

    @Test
    public void newVersionWipesCachesSettingsAndPhonebookThenRecordsTheVersion() throws Exception {
        start();
        // State the new version must drop: a removed menu row, an operator code and a phonebook
        // store.
        CacheRegistry.getStringCache().remove("weather");
        Settings.put((short) 151, "operator");
        app.destroyApp(true);
        Storage.getInstance().saveObject("phonebook", new Vector());
        CacheRegistry.releaseMemory();

        // The descriptor's version now differs from the 1.0.0 that setting 114 holds.
        TestEmulator.setAppProperty("MIDlet-Version", "2.0.0");
        try {
            // with no account to restore, the start also asks the server for one (progress form)
            startAsync();
            waitFor(new Check() {
                public boolean ok() {
                    return started();
                }
            });
            // Weather is back, so the wipe dropped the stored tree and the start rebuilt it from
            // the catalogue.
            assertEquals("[News, Weather, Games, More, Downloads]", rows().toString());
            // the old phone book is gone (the start may store a new one from the descriptor)
            assertTrue(!Storage.getInstance().listStores().contains("phonebook")
                    || Storage.getInstance().loadObject("phonebook") instanceof PhoneBook);
            // the old operator code is gone (the menu's list request stores the current one)
            assertTrue(!"operator".equals(Settings.getString((short) 151)));
            // The new version is recorded, and reloading the settings shows it was saved, not only
            // held in memory.
            assertEquals("2.0.0", Settings.getString((short) 114));
            Settings.start(app);
            Settings.initCache();
            assertEquals("2.0.0", Settings.getString((short) 114));
        } finally {
            // Restored in finally so a failed check cannot leave later tests starting as another
            // version.
            TestEmulator.setAppProperty("MIDlet-Version", "1.0.0");
        }
    }

    @Test
    public void failureShowsTheErrorFormWhoseExitEndsTheProgram() throws Exception {
        // A stored version but no MIDlet-Version in the descriptor makes the start fail and put an
        // error form on the device's Display.
        storedSettings("114", "1.0.0");
        TestEmulator.setAppProperty("MIDlet-Version", null);
        try {
            startAsync();
            waitFor(new Check() {
                public boolean ok() {
                    return display().getCurrent() instanceof Form;
                }
            });
        } finally {
            TestEmulator.setAppProperty("MIDlet-Version", "1.0.0");
        }
        Form error = (Form) display().getCurrent();
        assertEquals(Strings.get(226), error.getTitle());
        // The failure leaves no record stores at all, not even the settings this test just saved.
        assertEquals(0, Storage.getInstance().listStores().size());
        // The form's first command is an EXIT, given straight to the midlet, which must end just
        // as DONE ended it above.
        Command exit = (Command) commandsOf(error).elementAt(0);
        assertEquals(Command.EXIT, exit.getCommandType());
        final MainMidlet ending = app;
        app.commandAction(exit, error);
        waitFor(new Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(ending) == null;
            }
        });
        assertFalse(started());
    }

    @Test
    public void aFolderTheServerRenewedKeepsItsExpiryAndValueOnTheNextStart() throws Exception {
        start();
        // the list reply's event 8 for Downloads: no items, expired, a new value
        String server = PhoneBook.getInstance().getEntry((short) 0).getAddress();
        // The reply is sent from the address of the phone book's first entry, as the list
        // request's answer would arrive.
        ResponseHandler.getInstance().onResponse(server, "8,root,downloads,0,2000-01-01T00:00:00,main_scroll");
        app.destroyApp(true);
        CacheRegistry.releaseMemory();

        start();
        // After a full restart the model cache still returns an ExpiringRecord with the past
        // expiry and the new value, so the store kept both.
        ExpiringRecord downloads = (ExpiringRecord) CacheRegistry.getModelCache().fetch("downloads");
        assertTrue(downloads.isExpired());
        assertEquals("main_scroll", downloads.getValue());
    }

    // ---- helpers

    private void start() throws Exception {
        startAsync();
        waitStarted();
    }

    /** A MIDlet of its own context, as the emulator gives each started MIDlet. */
    private void startAsync() {
        // A fresh context per start, and setCurrentMIDlet, let Display.getDisplay and the bridge
        // find this instance; startApp is not relied on to finish the start, so callers wait.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        app = new MainMidlet();
        MIDletBridge.setCurrentMIDlet(app);
        app.startApp();
    }

    private void waitStarted() throws Exception {
        // First the started flag; any screen other than the menu's host is then taken to be the
        // list request's notice and answered YES.
        waitFor(new Check() {
            public boolean ok() {
                return started();
            }
        });
        final ConversationScreen menu = AppController.getInstance().getVisibleState();
        // a first start's list request (the catalogue's id3_7) puts its notice over the menu
        if (DisplayManager.getInstance().getCurrent() != menu.getDisplayHost()) {
            answerStartNotice(StandardCommands.YES);
        }
        // This checks the device's Display, not DisplayManager, so the menu has really reached the
        // screen.
        waitFor(new Check() {
            public boolean ok() {
                return display().getCurrent() == menu.getDisplayHost();
            }
        });
    }

    /** Waits until the list request's notice is on top, over the menu, and answers it. */
    private Displayable answerStartNotice(AppCommand answer) throws Exception {
        // The notice is recognised by its NO command; while nothing is current the reflective call
        // throws, and that counts as not yet.
        waitFor(new Check() {
            public boolean ok() {
                try {
                    return commandsOf(DisplayManager.getInstance().getCurrent()).contains(StandardCommands.NO);
                } catch (Exception e) {
                    return false;
                }
            }
        });
        Displayable notice = DisplayManager.getInstance().getCurrent();
        // The answer goes in as a device command, the way a key on the phone would send it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(answer, notice);
        return notice;
    }

    private Displayable waitForNotice() throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                // The startup notice is a ScrollableScreen; the first one on top is returned.
                return DisplayManager.getInstance().getCurrent() instanceof ScrollableScreen;
            }
        });
        return DisplayManager.getInstance().getCurrent();
    }

    private Display display() {
        return Display.getDisplay(app);
    }

    private boolean started() {
        try {
            // The flag is private to MainMidlet, so it is read reflectively; a reflection failure
            // is an error, never a false.
            Field f = MainMidlet.class.getDeclaredField("started");
            f.setAccessible(true);
            return f.getBoolean(app);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Settings as an earlier run of this version left them, with one flag set. */
    private static void storedSettings(String id, String value) {
        // The cache is loaded before the puts and then saved so the start reads them from the
        // store; version 1.0.0 matches the descriptor, so no new-version wipe clears the flag.
        Settings.initCache();
        Settings.put((short) 114, "1.0.0");
        Settings.put(Short.parseShort(id), value);
        Settings.save();
    }

    /** The labels of the rows the visible menu lists. */
    private static Vector rows() {
        Vector labels = new Vector();
        // Each child node's title is the model cache's key for its BaseItem, whose label is the
        // row's text.
        Vector nodes = AppController.getInstance().getVisibleState().getCurrentItem().getDescendants();
        for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
            MailNode node = (MailNode) e.nextElement();
            labels.addElement(((BaseItem) CacheRegistry.getModelCache().fetch(node.getTitle())).getLabel());
        }
        return labels;
    }

    private void press(int gameAction) throws InterruptedException {
        Canvas host = AppController.getInstance().getVisibleState().getDisplayHost();
        // The game action becomes the menu canvas's own key code before it is sent as a device key
        // press.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(host.getKeyCode(gameAction));
        final boolean[] ran = new boolean[1];
        // callSerially queues a marker behind the key's handling; once it has run, the key has
        // been processed. The wait gives up after about one second without failing.
        display().callSerially(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        for (int i = 0; i < 100 && !ran[0]; i++) {
            Thread.sleep(10);
        }
    }

    private void command(AppCommand c) {
        // Commands go to what DisplayManager shows, which can be the app's own screen rather than
        // the device's current one.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, DisplayManager.getInstance().getCurrent());
    }

    private static Vector commandsOf(Displayable d) throws Exception {
        // Displayable's command list is reached by reflection, because the tests cannot call it
        // directly.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(Check check) throws InterruptedException {
        // Up to 300 polls of 20 ms, about six seconds; the final check fails the test on a timeout
        // instead of going on.
        for (int i = 0; i < 300 && !check.ok(); i++) {
            Thread.sleep(20);
        }
        assertTrue(check.ok());
    }
}

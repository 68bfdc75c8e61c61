/*
 * Drives the display layer one screen at a time on MicroEmulator. setUp starts the emulator and
 * binds DisplayManager to its Display; each test then shows a screen through DisplayManager and
 * waits until the device really shows it. Keys and commands are sent through DisplayAccess, the
 * path the device uses, and results are checked through DisplayManager's top screen or through
 * pixels painted into a 176×220 image. Blocking dialog waits run on a separate thread joined with
 * a timeout, so a hang fails the test instead of stalling it. Reflection reads lcdui's command
 * list to check which commands a screen offers and in what order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The display jobs of issue 3, each shown by MicroEmulator's Display through DisplayManager, with
 * keys and commands sent the way the device sends them.
 */
public class DisplayJobsTest {

    private DisplayManager dm;
    /**
     * The emulator's display side, used to inject key presses and commands and to paint the
     * current screen; it is fetched after TestEmulator.start so it belongs to the MIDlet just
     * started.
     */
    private DisplayAccess device;

    @Before
    public void setUp() {
        TestEmulator.start();
        // Binding happens before getInstance, so the instance used by every test shows on this
        // run's emulator Display.
        DisplayManager.setDisplay(TestEmulator.display());
        dm = DisplayManager.getInstance();
        device = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    @Test
    public void splashShowsLoadingTextGrowingByDotsThenHides() throws Exception {
        SplashCanvas.show();
        Displayable splash = dm.getCurrent();
        assertTrue(splash instanceof SplashCanvas);
        // Pixels are read only after the device shows the splash; reading earlier would capture
        // whatever was shown before.
        waitShown(splash);
        int[] before = pixelsOfScreen();
        SplashCanvas.appendDot();
        // Appending a dot must change at least one pixel, which is how the growing text is
        // detected without reading the text itself.
        assertFalse(java.util.Arrays.equals(before, pixelsOfScreen()));
        SplashCanvas.hide();
        // After hide nothing is left on DisplayManager's stack, so getCurrent is null.
        assertNull(dm.getCurrent());
    }

    @Test
    public void textScreenScrollsWithUpAndDown() throws Exception {
        StringBuffer text = new StringBuffer();
        // The test relies on 60 words being more than the screen holds, so DOWN has room to
        // scroll.
        for (int i = 0; i < 60; i++) {
            text.append("word").append(i).append(' ');
        }
        ScrollableScreen screen = new ScrollableScreen("title", "caption", text.toString());
        dm.show(screen);
        waitShown(screen);
        int[] top = pixelsOfScreen();
        press(screen, Canvas.DOWN);
        press(screen, Canvas.DOWN);
        int[] two = pixelsOfScreen();
        assertFalse(java.util.Arrays.equals(top, two));
        press(screen, Canvas.UP);
        int[] one = pixelsOfScreen();
        // One UP after two DOWNs must land on a third view, distinct from both the two-step view
        // and the top, so each key moves one step.
        assertFalse(java.util.Arrays.equals(two, one) || java.util.Arrays.equals(top, one));
        // 100 DOWN presses reach the end; the extra press after them must change nothing, so
        // scrolling stops at the bottom rather than wrapping.
        for (int i = 0; i < 100; i++) {
            press(screen, Canvas.DOWN);
        }
        int[] bottom = pixelsOfScreen();
        press(screen, Canvas.DOWN);
        assertTrue(java.util.Arrays.equals(bottom, pixelsOfScreen()));
        // Likewise 100 UP presses must return to exactly the first view, stopping at the top.
        for (int i = 0; i < 100; i++) {
            press(screen, Canvas.UP);
        }
        assertTrue(java.util.Arrays.equals(top, pixelsOfScreen()));
    }

    @Test
    public void aPagePaintsItsBackgroundOverThePreviousScreen() throws Exception {
        ScrollableScreen text = new ScrollableScreen("title", "caption", "some words of the screen before");
        dm.show(text);
        waitShown(text);
        Image buffer = Image.createImage(176, 220);
        // The buffer keeps the text screen's pixels; the page is later painted over them.
        pixelsOfScreen(buffer);
        MessageScreen page = new MessageScreen("page");
        dm.show(page);
        waitShown(page);
        // Painting the page over a blank image and over the earlier screen's pixels must give
        // identical arrays, so the page paints its whole background and nothing of the previous
        // screen shows through.
        assertTrue(java.util.Arrays.equals(pixelsOfScreen(), pixelsOfScreen(buffer)));
    }

    @Test
    public void continueDoneDialogWaitsForTheChosenAnswer() throws Exception {
        assertTrue(answer(StandardCommands.CONTINUE));
        assertFalse(answer(StandardCommands.DONE));
    }

    @Test
    public void dialogAnsweredBeforeItsWaitStillReturns() throws Exception {
        // One-element array so the anonymous canvas can reach the dialog, which is built after it.
        final DialogScreen[] dialog = new DialogScreen[1];
        Canvas quick = new Canvas() {
            protected void paint(Graphics g) {
            }

            // Answers YES as soon as a listener is installed, which can be before any thread calls
            // waitForResult; the test checks that an answer given that early still ends the wait.
            public void setCommandListener(CommandListener l) {
                super.setCommandListener(l);
                dialog[0].onCommandAction(StandardCommands.YES, this);
            }
        };
        dialog[0] = new DialogScreen(quick, 0x102, null);
        final boolean[] result = new boolean[] { false };
        Thread waiter = new Thread() {
            public void run() {
                result[0] = dialog[0].waitForResult();
            }
        };
        waiter.start();
        // join is bounded at 3 s; a thread still alive afterwards means waitForResult missed the
        // early YES and is blocked.
        waiter.join(3000);
        assertFalse(waiter.isAlive());
        assertTrue(result[0]);
    }

    /** MainMidlet's first-run dialog: the flag mask 0x4004 offers CONTINUE and DONE. */
    private boolean answer(AppCommand chosen) throws Exception {
        final ScrollableScreen box = new ScrollableScreen(Strings.get(173), null, "label");
        final boolean[] result = new boolean[] { false };
        final boolean[] done = new boolean[] { false };
        Thread waiter = new Thread() {
            public void run() {
                // waitForResult blocks until a command arrives, so it cannot run on the test
                // thread that must send that command.
                result[0] = new DialogScreen(box, 0x4004, null).waitForResult();
                done[0] = true;
            }
        };
        waiter.start();
        waitShown(box);
        // Order is checked too, since lcdui keeps commands in the order they were added.
        Vector commands = commandsOf(box);
        assertEquals(2, commands.size());
        assertSame(StandardCommands.CONTINUE, commands.elementAt(0));
        assertSame(StandardCommands.DONE, commands.elementAt(1));
        // Before any command is sent the waiter must still be blocked.
        assertFalse(done[0]);
        // The command goes through DisplayAccess, as a soft key does, not straight to the dialog.
        device.commandAction(chosen, box);
        waiter.join(3000);
        assertTrue(done[0]);
        // Answering removes the box, leaving DisplayManager's stack empty.
        assertNull(dm.getCurrent());
        return result[0];
    }

    @Test
    public void flagMaskCommandReachesTheListener() throws Exception {
        final AppCommand[] got = new AppCommand[1];
        CommandReceiver listener = new CommandReceiver() {
            public void onCommandAction(AppCommand command, Displayable disp) {
                got[0] = command;
                // Removing the form here is what empties the stack checked at the end of the test.
                DisplayManager.getInstance().remove(disp);
            }

            public void onCommand(short command, Displayable source) {
            }
        };
        // 258 is the same mask as the 0x102 used above; the test expects it to offer YES and NO.
        Displayable form = (Displayable) DialogScreen.showImageForm("question", 258, null, listener);
        waitShown(form);
        Vector commands = commandsOf(form);
        assertEquals(2, commands.size());
        assertTrue(commands.contains(StandardCommands.YES) && commands.contains(StandardCommands.NO));
        device.commandAction(StandardCommands.NO, form);
        // Commands are delivered on the emulator's event thread, so the test polls up to about 2 s
        // (100 × 20 ms).
        for (int i = 0; i < 100 && got[0] == null; i++) {
            Thread.sleep(20);
        }
        assertSame(StandardCommands.NO, got[0]);
        assertNull(dm.getCurrent());
    }

    @Test
    public void implicitListSelectionReachesTheHandlerAsSelect() throws Exception {
        final AppCommand[] got = new AppCommand[1];
        List list = new List("l", List.IMPLICIT);
        list.append("one", null);
        // push takes a DisplayHandler: it adds BACK through the CommandCollector and receives
        // commands already turned into AppCommand values.
        dm.push(list, new DisplayHandler() {
            public void handleCommandsForScreen(CommandCollector cmdc, Displayable d) {
                cmdc.add(StandardCommands.BACK);
            }

            public void onCommandAction(AppCommand command, Displayable disp) {
                got[0] = command;
            }

            public void onCommand(short command, Displayable source) {
            }
        });
        waitShown(list);
        // lcdui's List.SELECT_COMMAND, sent when an implicit list item is chosen, must reach the
        // handler as AppCommand.SELECT.
        device.commandAction(List.SELECT_COMMAND, list);
        for (int i = 0; i < 100 && got[0] == null; i++) {
            Thread.sleep(20);
        }
        assertSame(AppCommand.SELECT, got[0]);
    }

    @Test
    public void errorAndInfoAlertsShowAboveTheScreenAndTimeOut() throws Exception {
        Form base = new Form("base");
        dm.show(base);
        DialogScreen.showErrorAlert("failed");
        // The alert goes on top of base at once, so getCurrent returns it without waiting.
        Alert error = (Alert) dm.getCurrent();
        assertEquals(AlertType.ERROR, error.getType());
        assertEquals("failed", error.getString());
        waitShown(error);
        // The second alert goes on top of the first.
        DialogScreen.showInfoAlert("done");
        Alert info = (Alert) dm.getCurrent();
        assertEquals(AlertType.INFO, info.getType());
        assertEquals("done", info.getString());
        waitShown(info);
        // Both alerts are expected to time out on their own; the test polls up to 5 s (100 × 50
        // ms) for base to be on top again.
        for (int i = 0; i < 100 && dm.getCurrent() != base; i++) {
            Thread.sleep(50);
        }
        assertSame(base, dm.getCurrent());
        waitShown(base);
    }

    private static void waitShown(Displayable d) throws InterruptedException {
        // Polls the emulator's Display rather than DisplayManager, since the device switches
        // screens on its own thread; after about 2 s the assertion fails.
        for (int i = 0; i < 100 && TestEmulator.display().getCurrent() != d; i++) {
            Thread.sleep(20);
        }
        assertSame(d, TestEmulator.display().getCurrent());
    }

    /** The commands lcdui holds for d, in the order they were added. */
    private static Vector commandsOf(Displayable d) throws Exception {
        // getCommands is read through reflection with setAccessible.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    /** The shown screen as the device paints it. */
    private int[] pixelsOfScreen() {
        return pixelsOfScreen(Image.createImage(176, 220));
    }

    /** The shown screen as the device paints it over what the image holds. */
    private int[] pixelsOfScreen(Image img) {
        // device.paint draws the current screen into the image's Graphics, over whatever the image
        // already holds.
        device.paint(img.getGraphics());
        int[] rgb = new int[176 * 220];
        // With scanlength 176 the whole 176×220 area lands row by row in one array, so two screens
        // compare with Arrays.equals.
        img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    /** Presses a key as the device does and waits until its event has run. */
    private void press(Canvas c, int gameAction) throws InterruptedException {
        // keyPressed only queues the event; a callSerially marker queued behind it runs after it,
        // so waiting for the marker (up to about 1 s) means the key was handled before pixels are
        // read.
        device.keyPressed(c.getKeyCode(gameAction));
        final boolean[] ran = new boolean[1];
        TestEmulator.display().callSerially(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        for (int i = 0; i < 100 && !ran[0]; i++) {
            Thread.sleep(10);
        }
    }
}

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

import stub.Billing;
import stub.StubServer;

/**
 * Starts the program as MainMidlet does, against the stand-in server on a free port, and drives
 * it the way the phone's keys and soft keys do.
 */
public final class AppDriver {

    /** Services the stand-in's billing answers as paid for; empty unless a test adds one. */
    public final Set paid = new HashSet();
    public final StubServer server;

    public AppDriver() throws Exception {
        server = new StubServer(new Billing() {
            public boolean isPaid(String service, String user) {
                return paid.contains(service);
            }
        });
        server.start(0);
        TestEmulator.start();
        TestEmulator.setAppProperty("App-Server", server.getUrl());
        MainMidlet app = new MainMidlet();
        MIDletBridge.setCurrentMIDlet(app);
        app.startApp();
        for (int i = 0; i < 100 && !(AppController.getInstance() != null && showing(menu())); i++) {
            // the menu's list request (the catalogue's id3_7) shows its notice over the menu: once
            // its reply is in and the notice on top, YES closes it
            Displayable shown = current();
            if (CacheRegistry.getServiceCache().getSubCache("news") != null && offers(shown, StandardCommands.YES)) {
                press(StandardCommands.YES, shown);
            }
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    public void stop() {
        server.stop();
    }

    public static ConversationScreen menu() {
        return AppController.getInstance().getVisibleState();
    }

    public static Displayable current() {
        return DisplayManager.getInstance().getCurrent();
    }

    static boolean showing(ConversationScreen s) {
        return s != null && current() == s.getDisplayHost();
    }

    /** True when the screen offers the command. */
    static boolean offers(Displayable d, AppCommand c) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return d != null && ((java.util.Vector) m.invoke(d)).contains(c);
    }

    /** Moves the menu's selection down to the named node, as the DOWN key does. */
    public static void select(String name) throws Exception {
        ConversationScreen s = menu();
        MainCanvas c = s.getDisplayHost();
        String seen = "";
        for (int i = 0; i < 20 && !name.equals(s.getSelectedItem().getName()); i++) {
            seen += s.getSelectedItem().getName() + " ";
            key(c.getKeyCode(Canvas.DOWN));
        }
        if (!name.equals(s.getSelectedItem().getName())) {
            MailNode at = s.getCurrentItem();
            throw new AssertionError("no menu entry " + name + " in " + (at == null ? null : at.getName() + " "
                    + at.getChildren()) + ", shown: " + current() + " seen " + seen);
        }
    }

    /** Presses a key through the device's event queue and waits until it has been handled. */
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        final Object done = new Object();
        synchronized (done) {
            TestEmulator.display().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(2000);
        }
    }

    /** Gives the command to the shown screen, as a soft key does, and lets its handler run. */
    public static void press(AppCommand c) throws Exception {
        press(c, current());
    }

    /** Gives the command to the screen (one a later alert may cover by now) and lets its handler run. */
    public static void press(AppCommand c, Displayable d) throws Exception {
        DisplayManager.getInstance().commandAction(c, d);
        Thread.sleep(400);
    }

    /** Selects the named entry of the menu and opens it (GET); an advert page on the way is left with BACK. */
    public static void open(String name) throws Exception {
        select(name);
        press(CommandHandler.CMD_OPEN);
        if (current() instanceof MessageScreen) {
            press(CommandHandler.CMD_BACK);
        }
    }

    /** Opens a service item: its info screen first, then the service itself. */
    public static void openService(String name) throws Exception {
        open(name);
        if (current() instanceof FormScreen) {
            press(SubscriptionManager.OPEN_SERVICE);
        }
        if (current() instanceof MessageScreen) {
            press(CommandHandler.CMD_BACK);
        }
    }

    /** Back to the top of the service menu with nothing over it. */
    public static void home() throws Exception {
        for (int i = 0; i < 30; i++) {
            if (!showing(menu())) {
                DisplayManager.getInstance().remove(current());
                Thread.sleep(100);
            } else if (menu().getStore().countPosition() > 0) {
                press(CommandHandler.CMD_BACK);
            } else {
                Thread.sleep(300);
                if (showing(menu())) {
                    return;
                }
            }
        }
    }

    /** Waits until the shown screen is of the type, up to 5 s. */
    public static Displayable waitFor(Class type) throws Exception {
        for (int i = 0; i < 50 && !type.isInstance(current()); i++) {
            Thread.sleep(100);
        }
        if (!type.isInstance(current())) {
            throw new AssertionError("expected " + type.getName() + " but " + current() + " is shown");
        }
        return current();
    }

    /** Waits until an alert whose text starts with the given one is shown, up to 5 s. */
    public static Alert waitForAlert(String start) throws Exception {
        for (int i = 0; i < 50; i++) {
            Displayable d = current();
            if (d instanceof Alert && ((Alert) d).getString() != null && ((Alert) d).getString().startsWith(start)) {
                return (Alert) d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert " + start + ", shown: " + current()
                + (current() instanceof Alert ? " " + ((Alert) current()).getString() : ""));
    }

    /** Types the text into the first text field of the form shown now. */
    public static void type(String text) throws Exception {
        Form f = (Form) waitFor(Form.class);
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField) {
                ((TextField) f.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no text field");
    }

    /** The text of the alert shown now. */
    public static String alertText() throws Exception {
        return ((Alert) waitFor(Alert.class)).getString();
    }

    /** Waits until the stand-in has received a request starting with the text, up to 5 s. */
    public boolean received(String start) throws Exception {
        return received(start, 1);
    }

    /** Waits until the stand-in has received n requests starting with the text, up to 5 s. */
    public boolean received(String start, int n) throws Exception {
        for (int i = 0; i < 50; i++) {
            Object[] r = server.getReceived().toArray();
            int found = 0;
            for (int j = 0; j < r.length; j++) {
                if (((String) r[j]).startsWith(start)) {
                    found++;
                }
            }
            if (found >= n) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The option state behind a menu node: blocked options show their title instead of running. */
    public static BaseItem option(String name) {
        return (BaseItem) CacheRegistry.getModelCache().fetch(name);
    }
}

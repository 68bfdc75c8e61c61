import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import stub.StubServer;

/**
 * Starts the app the way startApp's thread does, against a stand-in server, for the job tests of
 * requests and adverts.
 */
final class AppStart {
    private AppStart() {
    }

    /** Points the JAD's App-Server at the stand-in and runs MainMidlet's start. */
    static MainMidlet start(StubServer stub) {
        return start(stub.getUrl());
    }

    /** Runs MainMidlet's start with the JAD's App-Server set to the address. */
    static MainMidlet start(String serverUrl) {
        TestEmulator.setAppProperty("App-Server", serverUrl);
        MainMidlet app = new MainMidlet();
        MIDletBridge.setCurrentMIDlet(app);
        DisplayManager.setDisplay(Display.getDisplay(app));
        SplashCanvas.show();
        app.run();
        return app;
    }

    /**
     * Starts the app and lets the top menu's list request (sent because the menu holds an id3_7
     * node) bring the first items and the adverts of the top-menu services.
     */
    static void startWithAdverts(StubServer stub) throws InterruptedException {
        start(stub);
        AppController.getInstance().getVisibleState().prepareAndShow();
        await(() -> CacheRegistry.getServiceCache().getRecord("weather", "weather_page") != null);
        // the list request's notice and its result alert: the alert times out (3 s), then the
        // notice is closed, as the user would
        Thread.sleep(3500);
        MainCanvas menu = AppController.getInstance().getVisibleState().getDisplayHost();
        for (int i = 0; i < 5 && DisplayManager.getInstance().getCurrent() != menu; i++) {
            DisplayManager.getInstance().remove(DisplayManager.getInstance().getCurrent());
        }
        Thread.sleep(300);
    }

    /** Moves the menu into the named top-menu node, as selecting it does. */
    static void enter(String name) throws InterruptedException {
        AppController.getInstance().getRootChannel().open(CacheRegistry.getStringCache().get(name));
        // lets the device show what the move put up (it shows and hides screens on its own thread)
        Thread.sleep(300);
    }

    /** Sends a command to the displayable on top, as its soft key does. */
    static void command(javax.microedition.lcdui.Command c) throws InterruptedException {
        DisplayManager.getInstance().commandAction(c, DisplayManager.getInstance().getCurrent());
        Thread.sleep(300);
    }

    /** The current horizontal position of a canvas's ticker text. */
    static int tickerOffset(MainCanvas canvas) throws Exception {
        java.lang.reflect.Field f = ScrollingText.class.getDeclaredField("scrollOffset");
        f.setAccessible(true);
        return ((Integer) f.get(canvas.getScrollingTicker())).intValue();
    }

    /** Waits until the condition holds or five seconds passed. */
    static boolean await(Condition c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.holds(); i++) {
            Thread.sleep(25);
        }
        return c.holds();
    }

    interface Condition {
        boolean holds();
    }
}

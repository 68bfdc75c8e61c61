import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs a callback once it is shown.
 */
final class ShowCallbackCanvas extends Canvas {

    /**
     * callback interface to run when the show call is called.
     */
    private final DisplayManager callback;

    /**
     * Default constructor. It needs the callback to run at the end.
     * 
     * @param run The callback code to run after the showNotify.
     */
    ShowCallbackCanvas(final DisplayManager run) {
        // Not checked for null. A null here fails when the canvas is first shown.
        this.callback = run;
    }

    /**
     * Paints on the canvas. Does nothing.
     * 
     * @param g The graphics object we are painting to.
     */
    public final void paint(final Graphics g) {}

    /**
     * Overriden case of the showNotify method, that runs the associated
     * callback.
     */
    public final void showNotify() {
        // Runs every time the canvas is shown, not only the first time.
        callback.run();
    }
}

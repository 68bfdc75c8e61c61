import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * An Alert subclass which has some help methods for dynamically
 * changing this alert while it is displayed.
 */
public final class NotificationAlert extends Alert implements AlertView {
    // Progress bar stuff
    private static Gauge indicator;
    
    static {
        // One gauge is shared by every alert. Alert.setIndicator only accepts a gauge with no
        // label, default layout and no interaction, which is why it is built this way.
        indicator = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_UPDATING);
        indicator.setLayout(Item.LAYOUT_DEFAULT);
    }
    
    // current indicator state
    private int state;
    
    // whether this alert will automatically time out
    private boolean timed;
    
    NotificationAlert() {
        super("\u00A0", null, null, null);
        timed = false;
        // -1 means no progress indicator. copyFrom attaches the shared gauge only when state is
        // something other than -1.
        state = -1;
    }
    
    /**
     * Copies the specified alert, in particular, indicator state, type,
     * message, timeout, title and image of the alert.
     */
    synchronized final void copyFrom(NotificationAlert other) {
        // Set indicator state
        state = other.state;
        // State 1 sets the shared gauge to INCREMENTAL_UPDATING and state 0 to CONTINUOUS_RUNNING.
        // Any other state leaves the gauge as the last copy set it, and that affects every alert
        // using it.
        if (state == 1) {
            indicator.setValue(Gauge.INCREMENTAL_UPDATING);
        } else if (state == 0) {
            indicator.setValue(Gauge.CONTINUOUS_RUNNING);
        }
        try {
            
            // The shared gauge satisfies the Alert indicator rules, so the
            // IllegalArgumentException from setIndicator is ignored.
            super.setIndicator(state == -1 ? null : indicator);
        } catch(IllegalArgumentException impossible) {}
        
        super.setString("\u00A0");
        super.setType(other.getType());
        super.setString(other.getString());
        super.setTimeout(other.getTimeout());
        super.setTitle(other.getTitle());
        // This calls this class's setImage, so the copied image is scaled to the display's best
        // alert size.
        setImage(other.getImage());
    }
    
    /**
     * True only after showError, showInfo, showConfirmation or showWarning. The constructor, showPlain and
     * showProgress leave it false.
     */
    public final boolean isTimed() {
        return timed;
    }
    
    public final void setTimeout(int i) {
        super.setTimeout(i);
    }
    
    public final void setTitle(String s) {
        super.setTitle(s);
    }
    
    /** Display the given message as an error alert. */
    public final void showError(String s) {
        super.setType(AlertType.ERROR);
        super.setString(s);
        super.setTimeout(3000);
        timed = true;
    }
    
    /** Display the given message as an info alert. */
    public final void showInfo(String s) {
        super.setType(AlertType.INFO);
        super.setString(s);
        super.setTimeout(3000);
        timed = true;
    }
    
    /** Display the given message as a confirmation alert. */
    public final void showConfirmation(String s) {
        super.setType(AlertType.CONFIRMATION);
        super.setString(s);
        super.setTimeout(1500);
        timed = true;
    }
    
    /** Display the given message as a label. */
    public final void showPlain(String s) {
        super.setType(null);
        super.setString(s);
        super.setTimeout(Alert.FOREVER);
        timed = false;
    }
    
    /** Display the given message as a warning alert. */
    public final void showWarning(String s) {
        super.setType(AlertType.WARNING);
        super.setString(s);
        super.setTimeout(3000);
        timed = true;
    }
    
    /** Show a progress bar. */
    public final synchronized void showProgress(String s, int st,
            boolean finishing, int defaultTimeout) {
        // st is stored but the gauge is not touched here. It takes effect on the next copyFrom.
        // defaultTimeout applies only when finishing.
        super.setType(null);
        super.setString(s);
        if (finishing) {
            super.setTimeout(defaultTimeout);
        } else {
            super.setTimeout(Alert.FOREVER);
        }
        timed = false;
        state = st;
    }
    
    /** Sets the alert image scaled to an appropriate size, if possible. */
    public final void setImage(Image image) {
        DisplayManager dm = DisplayManager.getInstance();
        try {
            // Without an image or a DisplayManager the image is used unscaled. Any exception while
            // scaling also falls back to the original image.
            if (image != null && dm != null) {
                final Display display = dm.getDisplay();
                int dh = display.getBestImageHeight(Display.ALERT);
                int dw = display.getBestImageWidth(Display.ALERT);
                BitmapImage bmp = new BitmapImage(image);
                bmp = ImageUtil.scaleToFit(bmp, dw, dh);
                image = bmp.getImage();
            }
        } catch (Exception impossible) {}
        super.setImage(image);
    }
}

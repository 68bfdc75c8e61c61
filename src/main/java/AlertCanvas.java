/*
 * Draws a skinned, full-screen alert popup and closes it on a timer or a key press. The show
 * methods set the alert type, message and timeout. showNotify then starts a thread whose run
 * sleeps for the timeout and calls dismiss. paint builds and caches the background, scroll track
 * and type icon from the active skin, wraps the message into lines once, and draws the visible
 * rows, a scroll thumb when the text overflows, and the soft-key labels. keyPressed uses
 * scrollOffset and lines to scroll or dismiss, or forwards soft-key commands to DisplayManager;
 * addCommand fills the soft-key slots that keyPressed reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlertCanvas extends Canvas implements AlertView, Runnable {

    /**
     * Shared by all alerts. keyPressed compares a soft key with it by identity and calls dismiss
     * instead of forwarding it. paint adds it to the right slot for typed alerts whose text needs
     * scrolling.
     */
    private static final Command dismissCommand = new Command(Strings.get(107), Command.BACK, 1);

    /**
     * Milliseconds the timer thread sleeps; Alert.FOREVER keeps showNotify from starting a timer.
     * Confirmations use 1500, and errors, info and warnings use 3000.
     */
    private int timeout = Alert.FOREVER;

    private String message;

    private AlertType alertType;

    private Image image;

    /**
     * Guards dismiss so the alert is removed from DisplayManager at most once.
     */
    private boolean dismissed;

    /**
     * Index of the first wrapped line shown; keyPressed keeps it between 0 and lines.size() -
     * visibleLines.
     */
    private int scrollOffset;

    /**
     * Wrapped message; null until the first paint that has a message, then reused by every later
     * paint.
     */
    private Vector lines;

    /**
     * Slot 0 is the left soft key, 1 the centre and 2 the right; addCommand only fills slots 1 and
     * 2.
     */
    private Command[] softKeys;

    /**
     * Screen-sized background shared by all instances: the main skin image with the popup image
     * drawn on it. It and cachedFrame persist until clearCache.
     */
    private static Image cachedBackground = null;

    private static BitmapImage cachedFrame = null;

    /**
     * Scroll thumb, scaled to the thumb height on the first paint whose text overflows; unlike the
     * frame it belongs to one alert.
     */
    private BitmapImage cachedScrollBar;

    /**
     * Position of the popup image inside the cached background.
     */
    private int backgroundX;

    private int backgroundY;

    /**
     * Size of the scroll track; frameHeight is also divided among the lines to size the thumb.
     */
    private int frameWidth;

    private int frameHeight;

    private int frameX;

    private int frameY;

    /**
     * Box that every alert image is scaled to, whether set by setImage or picked by setTypeIcon.
     */
    private int imageWidth;

    private int imageHeight;

    private int imageX;

    private int imageY;

    /**
     * Extra pixels between rows, added to the font line height.
     */
    private int lineGap;

    /**
     * Left inset of the text column; it is also subtracted from textWidth for wrapping.
     */
    private int textMargin;

    /**
     * Rows drawn at once, set by applyLineLayout.
     */
    private int visibleLines;

    private int textY;

    private int textWidth;

    private FontExt textStyle;

    private FontExt softKeyStyle;

    /**
     * Reads every layout value from the active skin, with the second argument of getInt as the
     * default. It falls back to system fonts when the skin gives none. Layout starts as if there
     * were no image and no scroll bar; paint revises both.
     */
    AlertCanvas() {
        dismissed = false;
        scrollOffset = 0;
        lines = null;
        softKeys = new Command[3];
        cachedScrollBar = null;
        message = null;
        image = null;
        alertType = null;
        setFullScreenMode(true);
        SkinLoader skin = SkinManager.getInstance().getActiveSkin();
        backgroundX = skin.getInt((short) 630, 0);
        backgroundY = skin.getInt((short) 631, 64);
        frameX = skin.getInt((short) 640, 222);
        frameY = skin.getInt((short) 641, 72);
        frameWidth = skin.getInt((short) 642, 10);
        frameHeight = skin.getInt((short) 643, 201);
        imageX = skin.getInt((short) 650, 80);
        imageY = skin.getInt((short) 651, 72);
        imageWidth = skin.getInt((short) 652, 80);
        imageHeight = skin.getInt((short) 653, 80);
        textStyle = skin.getFontSpec((short) 620);
        if (textStyle == null) {
            textStyle = new FontExt(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), 0);
        }
        softKeyStyle = skin.getFontSpec((short) 621);
        if (softKeyStyle == null) {
            softKeyStyle = new FontExt(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0);
        }
        textMargin = skin.getInt((short) 660, 8);
        lineGap = skin.getInt((short) 667, 6);
        applyTextWidth(false);
        applyLineLayout(false);
    }

    /**
     * Drops the shared background and frame so the next paint rebuilds them from the current skin;
     * each alert's cachedScrollBar and image are left as they are.
     */
    public static void clearCache() {
        cachedBackground = null;
        cachedFrame = null;
    }

    /**
     * The scroll bar needs room, so when it is shown the text column narrows (skin default 219
     * instead of 232).
     */
    private void applyTextWidth(boolean withScrollBar) {
        SkinLoader skin = SkinManager.getInstance().getActiveSkin();
        if (withScrollBar) {
            textWidth = skin.getInt((short) 663, 219);
        } else {
            textWidth = skin.getInt((short) 664, 232);
        }
    }

    /**
     * With an image above the text, text starts lower and fewer rows fit: by default 4 rows from y
     * 156 instead of 6 rows from y 72.
     */
    private void applyLineLayout(boolean hasImage) {
        SkinLoader skin = SkinManager.getInstance().getActiveSkin();
        if (hasImage) {
            visibleLines = skin.getInt((short) 665, 4);
            textY = skin.getInt((short) 661, 156);
        } else {
            visibleLines = skin.getInt((short) 666, 6);
            textY = skin.getInt((short) 662, 72);
        }
    }

    /**
     * Synchronized because the timer thread and key handling can both call it. The alert is
     * removed only once.
     */
    private synchronized void dismiss() {
        if (!dismissed) {
            DisplayManager.getInstance().remove(this);
        }
        dismissed = true;
    }

    public final void showConfirmation(String text) {
        alertType = AlertType.CONFIRMATION;
        message = text;
        timeout = 1500;
    }

    public final void showError(String text) {
        alertType = AlertType.ERROR;
        message = text;
        timeout = 3000;
    }

    /**
     * Scales a non-null image to the image box; if decoding or scaling throws, the unscaled image
     * is kept. A null argument leaves any earlier image, so paint falls back to the type icon when
     * none was set.
     */
    public final void setImage(Image img) {
        try {
            if (img != null) {
                BitmapImage picture = new BitmapImage(img);
                image = picture.scale(imageWidth, imageHeight).getImage();
            }
        } catch (Throwable t) {
            image = img;
        }
    }

    public final void showInfo(String text) {
        alertType = AlertType.INFO;
        message = text;
        timeout = 3000;
    }

    /**
     * Only clears the type and sets the text; progress, readonly, displayMode and the timeout are
     * left as they were.
     */
    public final void showProgress(String text, int progress, boolean readonly, int displayMode) {
        alertType = null;
        message = text;
    }

    /**
     * With no type and no timeout the alert has no icon and no timer, and ordinary keys only
     * scroll it.
     */
    public final void showPlain(String text) {
        alertType = null;
        message = text;
        timeout = Alert.FOREVER;
    }

    public final void setTimeout(int msecs) {
        timeout = msecs;
    }

    /**
     * Titles are accepted but not drawn.
     */
    public final void setTitle(String title) {
    }

    public final void showWarning(String text) {
        alertType = AlertType.WARNING;
        message = text;
        timeout = 3000;
    }

    /**
     * Timer body started by showNotify; an interrupt just ends the wait early, and dismiss still
     * runs.
     */
    public final void run() {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ie) {
        }
        dismiss();
    }

    protected final void keyPressed(int keyCode) {
        int index = -1;
        // left, centre and right soft keys
        if (keyCode == -6) {
            index = 0;
        } else if (keyCode == -5) {
            index = 1;
        } else if (keyCode == -7) {
            index = 2;
        }
        // Soft keys are always consumed here, even when their slot is empty, so they never scroll.
        if (index >= 0) {
            Command softKey;
            if ((softKey = softKeys[index]) == dismissCommand) {
                dismiss();
            } else if (softKey != null) {
                DisplayManager.getInstance().commandAction(softKey, this);
            }
            return;
        }
        // A typed alert whose text fits, or has not been wrapped yet, closes on any other key.
        // Once its text scrolls, only the dismiss soft key closes it.
        if (alertType != null && (lines == null || lines.size() <= visibleLines)) {
            dismiss();
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                // At the top nothing changes, so there is no repaint.
                if (scrollOffset > 0) {
                    scrollOffset--;
                } else {
                    return;
                }
                break;
            case DOWN:
                // Scrolls only when the text overflows, and clamps at the last page: 10 lines with
                // 6 visible allow offsets 0 to 4.
                if (lines != null && lines.size() > visibleLines) {
                    scrollOffset++;
                    if (scrollOffset > lines.size() - visibleLines) {
                        scrollOffset = lines.size() - visibleLines;
                    }
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        repaint();
    }

    /**
     * Each time the canvas is shown with a finite timeout, a new timer thread starts; the
     * dismissed flag keeps several timers from removing the alert twice.
     */
    protected final void showNotify() {
        if (timeout != Alert.FOREVER) {
            (new Thread(this)).start();
        }
    }

    protected final void paint(Graphics g) {
        SkinLoader skin = SkinManager.getInstance().getActiveSkin();
        // Built once until clearCache. If anything throws, the field is reset, so only the
        // background is skipped and the next paint tries again.
        if (cachedBackground == null) {
            try {
                cachedBackground = Image.createImage(getWidth(), getHeight());
                BitmapImage main = SkinManager.getInstance().getMainSkin().getImageByKey((short) 200, getWidth(), getHeight(), (short) 1);
                main.draw(cachedBackground.getGraphics(), 0, 0);
                BitmapImage popupBg = skin.getImageById((short) 610);
                if (popupBg != null) {
                    cachedBackground.getGraphics().drawImage(popupBg.getImage(), backgroundX, backgroundY, 0);
                }
            } catch (Throwable t) {
                cachedBackground = null;
            }
        }
        // A failed load leaves the frame null, and the next paint retries it; if only the scaling
        // throws, the unscaled frame stays cached.
        if (cachedFrame == null) {
            try {
                cachedFrame = skin.getImageById((short) 611);
                cachedFrame = cachedFrame.scale(frameWidth, frameHeight);
            } catch (Throwable t) {
            }
        }
        // setTypeIcon stores its result in image, so the icon lookup repeats only until an icon is
        // found.
        if (image == null) {
            setTypeIcon(skin);
        }
        if (cachedBackground != null) {
            g.drawImage(cachedBackground, 0, 0, 0);
        }
        if (image != null) {
            g.drawImage(image, imageX, imageY, 0);
        }
        // Must come before wrapping, because visibleLines decides whether the text overflows.
        applyLineLayout(image != null);
        if (message != null) {
            if (lines == null) {
                // Wraps to the column width minus the margin. If more lines come out than fit, the
                // width narrows for the scroll bar and the text is wrapped again; with defaults,
                // 224 pixels become 211. Typed alerts then get the dismiss soft key, since
                // keyPressed no longer closes them on other keys.
                lines = textStyle.wrapText(message, textWidth - textMargin, 20);
                if (lines.size() > visibleLines) {
                    applyTextWidth(true);
                    lines = textStyle.wrapText(message, textWidth - textMargin, 20);
                    if (alertType != null) {
                        addCommand(dismissCommand);
                    }
                }
            }
            if (lines.size() > visibleLines) {
                if (cachedFrame != null) {
                    cachedFrame.draw(g, frameX, frameY);
                }
                // Each line gets an equal integer share of the track. With frameHeight 201 and 10
                // lines that share is 20 pixels, so 6 visible lines make a 120-pixel thumb whose
                // top moves 20 pixels per scroll step and reaches frameY + 80 at offset 4.
                int scrollTop = frameY + (frameHeight / lines.size()) * scrollOffset;
                int scrollHeight = (frameHeight / lines.size()) * visibleLines;
                // The thumb is scaled only once; lines never change after wrapping, so its height
                // stays valid.
                if (cachedScrollBar == null) {
                    try {
                        cachedScrollBar = skin.getImageById((short) 612);
                        cachedScrollBar = cachedScrollBar.scale(frameWidth, scrollHeight);
                    } catch (Throwable t) {
                    }
                }
                if (cachedScrollBar != null) {
                    cachedScrollBar.draw(g, frameX, scrollTop);
                }
            }
            // Centre of the text column; with default width 232 and margin 8 it is 112 + 8 = 120
            // pixels.
            int lineCentre = (textWidth - textMargin) / 2 + textMargin;
            // Rows past the end of lines throw in elementAt and are skipped, so short messages
            // simply draw fewer rows.
            for (int row = 0; row < visibleLines; row++) {
                String lineText = null;
                try {
                    lineText = (String) lines.elementAt(scrollOffset + row);
                    int textX = lineCentre - textStyle.getFont().stringWidth(lineText) / 2;
                    int lineTop = textY + row * (textStyle.getLineHeight() + lineGap);
                    textStyle.drawText(g, lineText, textX, lineTop, 0);
                } catch (Exception ex) {
                }
            }
        }
        // Soft-key labels share the bottom line: the left one at x 0, the centre one centred on
        // the screen, the right one flush with the right edge.
        int softkeyTop = getHeight() - softKeyStyle.getLineHeight();
        if (softKeys[0] != null) {
            String softText = softKeys[0].getLabel();
            int textX = 0;
            softKeyStyle.drawText(g, softText, textX, softkeyTop, 0);
        }
        if (softKeys[1] != null) {
            String softText = softKeys[1].getLabel();
            int textX = (getWidth() - softKeyStyle.getFont().stringWidth(softText)) / 2;
            softKeyStyle.drawText(g, softText, textX, softkeyTop, 0);
        }
        if (softKeys[2] != null) {
            String softText = softKeys[2].getLabel();
            int textX = getWidth() - softKeyStyle.getFont().stringWidth(softText);
            softKeyStyle.drawText(g, softText, textX, softkeyTop, 0);
        }
    }

    /**
     * Maps the alert type to a skin icon and scales it to the image box; plain alerts get no icon,
     * and any failure leaves image unset.
     */
    private void setTypeIcon(SkinLoader skin) {
        try {
            BitmapImage image = null;
            if (alertType == AlertType.CONFIRMATION) {
                image = skin.getImageById((short) 614);
            } else if (alertType == AlertType.ERROR) {
                image = skin.getImageById((short) 616);
            } else if (alertType == AlertType.INFO) {
                image = skin.getImageById((short) 615);
            } else if (alertType == AlertType.WARNING) {
                image = skin.getImageById((short) 613);
            }
            if (image != null) {
                this.image = image.scale(imageWidth, imageHeight).getImage();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Close-type commands (BACK, CANCEL, STOP, EXIT) go to the right soft key and all others to
     * the centre, each replacing what that slot held.
     */
    public final void addCommand(Command command) {
        int index;
        if (command.getCommandType() == Command.BACK || command.getCommandType() == Command.CANCEL || command.getCommandType() == Command.STOP || command.getCommandType() == Command.EXIT) {
            index = 2;
        } else {
            index = 1;
        }
        softKeys[index] = command;
    }
}

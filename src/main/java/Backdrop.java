/*
 * Paints a component's background either as a solid colour or as an image taken from a given
 * bitmap or a skin key. When fillColor is -1, paint loads the image through loadScaled for the
 * current bounds, caches it until the size changes, and draws it at an anchor point derived from
 * alignment. Otherwise it fills the bounds with the colour. A static shared instance, replaceable
 * through setShared, starts as DEFAULT.
 */
import javax.microedition.lcdui.Graphics;

public final class Backdrop extends BaseCanvas {

    /**
     * Image 200 from the active skin, with style 0 and anchor 0.
     */
    public static Backdrop DEFAULT = new Backdrop((short) 200, -1, false, (short) 0, 0);

    public static Backdrop shared = DEFAULT;

    private short imageId = -1;

    /**
     * -1 selects the image path in paint; any other value is the fill colour.
     */
    private int fillColor = -1;

    private boolean fromMainSkin = false;

    private BitmapImage source;

    private short fitMode;

    private int alignment;

    /**
     * Last loaded image; it is reloaded only when the bounds size changes.
     */
    private BitmapImage scaled;

    public static void setShared(Backdrop aBackdrop) {
        shared = aBackdrop;
    }

    public Backdrop(BitmapImage anImage, short style, int anchor) {
        if (anImage == null) {
            throw new IllegalArgumentException();
        }
        source = anImage;
        fitMode = style;
        alignment = anchor;
    }

    private Backdrop(short key, int bgColor, boolean fromMain, short style, int anchor) {
        imageId = key;
        fillColor = bgColor;
        fromMainSkin = fromMain;
        fitMode = style;
        alignment = anchor;
    }

    public Backdrop(int color) {
        fillColor = color;
    }

    /**
     * A supplied source is scaled to the exact size for style 1, fitted by ImageUtil for style 2,
     * and used as it is otherwise. Without a source, the main or active skin does the scaling by
     * key. An OutOfMemoryError gets one retry, then null.
     */
    private BitmapImage loadScaled(int width, int height, boolean retried) {
        BitmapImage result = null;
        try {
            if (source != null) {
                if (fitMode == 1) {
                    result = source.scale(width, height);
                } else if (fitMode == 2) {
                    result = ImageUtil.scaleToFit(source, width, height);
                } else {
                    result = source;
                }
            } else if (fromMainSkin) {
                result = SkinManager.getInstance().getMainSkin().getImageByKey(imageId, width, height, fitMode);
            } else {
                result = SkinManager.getInstance().getActiveSkin().getImageByKey(imageId, width, height, fitMode);
            }
        } catch (OutOfMemoryError oom) {
            // retry once before giving up
            if (retried) {
                return null;
            } else {
                return loadScaled(width, height, true);
            }
        }
        return result;
    }

    public final void paint(Graphics g) {
        int width = getBounds().getWidth();
        int height = getBounds().getHeight();
        if (fillColor == -1) {
            if (scaled == null || scaled.getHeight() != height || scaled.getWidth() != width) {
                scaled = loadScaled(width, height, false);
                if (scaled == null) {
                    return;
                }
            }
            int x = 0;
            int y = 0;
            // Only unscaled or fitted images need an anchor point: VCENTER|HCENTER on 240x320
            // draws at 120,160, while stretched images start at 0,0.
            if (fitMode == 0 || fitMode == 2) {
                if ((alignment & Graphics.VCENTER) != 0) {
                    y = height / 2;
                } else if ((alignment & Graphics.BOTTOM) != 0) {
                    y = height;
                }
                if ((alignment & Graphics.HCENTER) != 0) {
                    x = width / 2;
                } else if ((alignment & Graphics.RIGHT) != 0) {
                    x = width;
                }
            }
            scaled.drawAnchored(g, x, y, alignment);
        } else {
            g.setColor(fillColor);
            g.fillRect(0, 0, width, height);
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
    }

    /**
     * For style 0 the image's natural height at maxWidth is used, with half again added when it is
     * anchored to the top or bottom: 100 becomes 150.
     */
    public final int getBoundsHeight(int maxWidth) {
        if (fitMode == 0) {
            int height = loadScaled(maxWidth, Integer.MAX_VALUE, false).getHeight();
            return ((alignment & Graphics.BOTTOM) != 0 || (alignment & Graphics.TOP) != 0) ? height + height / 2 : height;
        } else {
            return super.getBoundsHeight(maxWidth);
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll bar drawn from skin image slices: a track over the full height and a thumb sized
 * by extent/max.
 */
public final class ScrollIndicator extends BaseCanvas {

    private int position = 0;

    private int max = 1;

    private int extent = 1;

    private final boolean alwaysVisible;

    private String skinName = null;

    private BitmapImage skin = null;

    private int trackOffset = 0;

    private int minThumb = 0;

    private int[] slices = null;

    /**
     * Create vertical scroll region.
     */
    public ScrollIndicator(boolean alwaysVisible,String skinName) {
        this.alwaysVisible = alwaysVisible;
        setSkin(skinName);
    }

    public final void setSkin(String skin_name) {

        // A null or empty name falls back to "main_scroll".
        if(skin_name == null || skin_name.length() == 0) {

            skin_name = "main_scroll";
        }

        // The image and skin metrics are reloaded only when the skin name changes.
        if(!skin_name.equals(this.skinName)) {

            skin = SkinManager.getInstance().getActiveSkin().loadImage(skin_name);
            skinName = skin_name;

            trackOffset = AppHelper.isPaidVersion() ?
                SkinManager.getInstance().getActiveSkin().getInt((short) 511, 0) :
                SkinManager.getInstance().getActiveSkin().getInt((short) 510, 0);

            minThumb = SkinManager.getInstance().getActiveSkin().getInt((short) 509, 9);

            final int[] slicesTmp = (int[])SkinManager.getInstance().getActiveSkin().getValue((short) 500);

            if(slicesTmp != null && skin != null) {

                // Turns six boundaries into (y, height) pairs: pairs 0-2 are the track head,
                // middle and tail, and pairs 3-5 are the thumb. Boundaries {4,10,14,20,24,30} give
                // (0,4),(4,6),(10,4),(14,6),(20,4),(24,6).
                slices = new int[] {
                    0,
                    slicesTmp[0],
                    slicesTmp[0],
                    slicesTmp[1] - slicesTmp[0],
                    slicesTmp[1],
                    slicesTmp[2] - slicesTmp[1],
                    slicesTmp[2],
                    slicesTmp[3] - slicesTmp[2],
                    slicesTmp[3],
                    slicesTmp[4] - slicesTmp[3],
                    slicesTmp[4],
                    slicesTmp[5] - slicesTmp[4]
                };
            }
        }

    }

    /**
    * Specify dimensions and viewport position of scroll indicator.
    * When content corresponding to the scroll indicator is updated
    * due to scrolling or other user interaction, this method
    * should be called to specify the location and size of the
    * visible part.
    *
    * @param position starting position within total range
    * @param extent size of the visible part within total range
    * @param max overall size to which viewport is scrolled
    */
    public final void layout(int position, int extent, int max) {

        // Clamps position into 0..max-extent: position 95, extent 20, max 100 gives 80.
        this.position = position;
        this.max = max;
        this.extent = extent;

        if(extent > max) {

            // Entire range is smaller than a page, essentially no need to
            // worry about which page
            this.position = 0;

        } else if (position <= 0) {

            // Negative values just set page to 0
            this.position = 0;

        } else if(position >= max - extent) {

            // Position is greater than or equal to max - extent
            this.position = max - extent;
        }
    }

    /**
     * return scroll position
     */
    public final int getPosition() {
        return position;
    }

    public final int getMax() {
        return max;
    }

    /**
     * Size of the visible part within total range.
     */
    public final int getExtent() {

        return extent;
    }

    /**
     * Width of the indicator including its paddings.
     */
    public final int getTotalWidth() {

        // Sum of three skin values: the width plus both side paddings.
        return
            SkinManager.getInstance().getActiveSkin().getInt((short) 508, 6) +
            SkinManager.getInstance().getActiveSkin().getInt((short) 510, 0) +
            SkinManager.getInstance().getActiveSkin().getInt((short) 511, 0);
    }

    /**
     * Draws a piece of height extra. Head and tail keep their natural heights and the middle tiles
     * the rest, so nothing is drawn for it when extra is at most head plus tail.
     */
    private void drawSlices(Graphics g, BitmapImage img, int[] slices, int offset, int x, int y, int extra) {

        final int head = slices[offset + 1];
        final int tail = slices[offset + 4 + 1];
        final int middle = extra - head - tail;

        drawRepeated(g, img, slices, offset + 0, x, y, head);
        y += head;
        drawRepeated(g, img, slices, offset + 2, x, y, middle);
        drawRepeated(g, img, slices, offset + 4, x, y + middle, tail);
    }

    /**
     * Tiles one slice downward and cuts the last tile short: row 6 with extra 15 draws 6, 6 and 3.
     */
    private static void drawRepeated(Graphics g, BitmapImage img, int[] slices, int offset, int x, int y, int extra) {

    	final int vWidth = img.getWidth();

    	int rowHeight = slices[offset + 1];

    	while(extra > 0) {

    		rowHeight = rowHeight > extra ? extra : rowHeight;

    		img.drawRegion(g, 0, slices[offset], vWidth, rowHeight, x, y);

    		y += rowHeight; extra -= rowHeight;
    	}
    }

    public final void paint(Graphics g) {

        if((alwaysVisible || extent < max) == true) {

            int size = getBounds().getHeight();
            int offset = 0;
            int length = size;

            if(extent < max) {

                // Thumb length is proportional, with minThumb as the floor: size 200, extent 50,
                // max 400 gives 25.
                length = size * extent / max;

                if(length < minThumb) {

                    length = minThumb;
                }

                // At the end of the range the thumb is pinned to the bottom, so rounding or
                // minThumb growth cannot shift it off the track.
                if(position + extent >= max) {

                    offset = size - length;

                } else {

                    // Position 100 with size 200 and max 400 gives offset 50.
                    offset = position * size / max;
                }
            }

            //draw track
            drawSlices(g, skin, slices, 0, trackOffset, 0, size);

            //draw thumb
            drawSlices(g, skin, slices, 6, trackOffset, offset, length);
        }

    }
}

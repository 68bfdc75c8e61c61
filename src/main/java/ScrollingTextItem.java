/*
 * Custom form item that draws one line of text in the shared styled font and scrolls it sideways
 * on each refresh call. The text width is measured once in setText and used by refresh to wrap the
 * offset from one edge of the display to the other. Traversal into the item turns on a highlight
 * band drawn with the display's highlight colors, and traversal out turns it off.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ScrollingTextItem extends CustomItem implements Refreshable {
    private String text;
    private boolean highlighted = false;
    /**
     * X position of the text's left edge, changed by refresh and used directly as the draw x in
     * paint.
     */
    private int scrollOffset = 0;
    /**
     * Cached by setText; if setText receives null, the previous width is kept.
     */
    private int textWidth = 0;
    
    
    public ScrollingTextItem(String text) {
        super(null);
        setText(text);
    }

    
    public final void setText(String text) {
        this.text = text;
        if (this.text != null) {
            FontExt font = ConfigValues.getInstance().getStyledFont();
            textWidth = font.getFont().stringWidth(this.text);
        }
    }

    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#getMinContentHeight()
     */
    protected final int getMinContentHeight() {
        return ConfigValues.getInstance().getItemHeight();
    }
    
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#getMinContentWidth()
     */
    protected final int getMinContentWidth() {
        return DisplayManager.getInstance().getWidth();
    }
    
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#getPrefContentHeight(int)
     */
    protected final int getPrefContentHeight(int width) {
        // Adds the item top so the preferred height leaves room for the shift applied in paint.
        return ConfigValues.getInstance().getItemHeight()
    		+ ConfigValues.getInstance().getItemTop();
    }
    
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#getPrefContentWidth(int)
     */
    protected final int getPrefContentWidth(int height) {
        return DisplayManager.getInstance().getWidth();
    }
    
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#paint(javax.microedition.lcdui.Graphics, int, int)
     */
    protected final void paint(Graphics g, int width, int height) {
        // Shifts drawing down by the item top; the shift is undone at the end of paint so the
        // Graphics origin is restored.
        g.translate(0, ConfigValues.getInstance().getItemTop());
        Display console = Display.getDisplay(Settings.getMidlet());
        console.getColor(Display.COLOR_BACKGROUND);
        int fgColor = console.getColor(Display.COLOR_FOREGROUND);
        if (this.highlighted) {
            // The band is inset by two skin values, defaulting to 0, from the top and bottom of
            // the item height.
            int yOffset = SkinManager.getInstance().getActiveSkin().getInt(
            	(short) 705, 0);
            int bottomOffset = SkinManager.getInstance().getActiveSkin().getInt(
            	(short) 706, 0);
            height = ConfigValues.getInstance().getItemHeight() - yOffset
            	- bottomOffset;
            fgColor = console.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
            g.setColor(console.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
            g.fillRect(0, yOffset, g.getClipWidth(), height);
        }

        if (text != null) {
            FontExt font = ConfigValues.getInstance().getStyledFont();
            // The styled font is shared, so its color is swapped only for this draw and restored
            // right after.
            int savedColor = font.getColor();
            font.setColor(fgColor);
            // Centers the text vertically: an item height of 20 and a line height of 14 give an
            // offset of 3.
            int yOffset = (ConfigValues.getInstance().getItemHeight() - font.getLineHeight()) / 2;
            font.drawText(g, text, scrollOffset, yOffset, 0);
            font.setColor(savedColor);
        }
        
        g.translate(0, -ConfigValues.getInstance().getItemTop());
    }
    
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#traverse(int, int, int, int[])
     */
    protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        // Returning false means the item has no internal focus positions; it only records that it
        // is highlighted.
        this.highlighted = true;
        return false;
    }
    
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#traverseOut()
     */
    protected final void traverseOut() {
        this.highlighted = false;
    }
    
    
    /**
     * Scrolls the marquee text.
     */
    public final void refresh() {
        // Example with display width 240, text width 100 and step -2: once the offset drops below
        // -100 it jumps to 240, so the text re-enters from the right. A step of 0 never wraps.
        int delta = ConfigValues.getInstance().getScrollStep();
        scrollOffset += delta;
        if (delta < 0 && scrollOffset < -textWidth) {
            scrollOffset = DisplayManager.getInstance().getWidth();
        } else if (delta > 0 && scrollOffset > DisplayManager.getInstance().getWidth()) {
            scrollOffset = -textWidth;
        }
        repaint();
    }
}

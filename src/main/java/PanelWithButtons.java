/*
 * Extends ScrollList with an optional header, a label for the empty-list message, and the scroll
 * bar as children, laid out in equal-height rows beside the bar. invalidate recomputes the item
 * size from the bounds, paint validates before drawing, and refresh sets the label text according
 * to whether there are items.
 */
import javax.microedition.lcdui.Graphics;

public abstract class PanelWithButtons extends ScrollList {

    private BaseCanvas header;

    /**
     * Shows the empty-list text set by refresh; cleared when items exist.
     */
    private TextLabel buttonBar;

    /**
     * The scroll bar's getTotalWidth value is its width. It is reserved at the start in the
     * paid version and at the end otherwise.
     */
    protected PanelWithButtons(BaseCanvas header) {
        if (scrollBar != null) {
            GridLayout layout = new GridLayout();
            if (AppHelper.isPaidVersion()) {
                layout.setHorizontalStartSize(0, scrollBar.getTotalWidth());
            } else {
                layout.setHorizontalSizeAtEnd(0, scrollBar.getTotalWidth());
            }
            scrollBar.setLayout(layout);
        }
        this.header = header;
        buttonBar = new TextLabel();
    }

    /**
     * Attaches the children after the base class sets its count, and the header only when one was
     * given.
     */
    public final void setItemCount(int totalItems) {
        super.setItemCount(totalItems);
        if (header != null) {
            addChild(header, true);
        }
        addChild(buttonBar, false);
        if (scrollBar != null) {
            addChild(scrollBar, false);
        }
    }

    /**
     * Rows share the height equally and leave out the scroll bar's width, so getItemCount must be
     * non-zero. For 240x320 with a 10-pixel bar and 8 items, each row is 230 by 40, starting at x
     * 10 in the paid version and 0 otherwise.
     */
    public final void invalidate(Bounds change) {
        super.invalidate(change);
        int scrollWidth = 0;
        if (scrollBar != null) {
            scrollWidth = scrollBar.getTotalWidth();
        }
        int itemWidth = getBounds().getWidth() - scrollWidth;
        int itemHeight = getBounds().getHeight() / getItemCount();
        layoutChildren(AppHelper.isPaidVersion() == true ? scrollWidth : 0, itemHeight, itemWidth);
    }

    public final void paint(Graphics g) {
        ensureValid();
        super.paint(g);
    }

    /**
     * With no items the label shows string 215 and the scroll bar is laid out at 1,1,1; otherwise
     * the label is cleared. The base refresh runs last in both cases.
     */
    protected final void refresh() {
        if (getTotalItems() <= 0) {
            buttonBar.setContent(Strings.get(215), SkinManager.getInstance().getActiveSkin().getFontSpec((short) 411), 2, 3);
            if (scrollBar != null) {
                scrollBar.layout(1, 1, 1);
            }
        } else {
            buttonBar.setContent(null, null, 0, 0);
        }
        super.refresh();
    }

    public void onKey(int keyCode) {
        navigate(keyCode, true);
    }
}

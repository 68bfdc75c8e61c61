import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * <code>ItemView</code> represents a group of focusable items that
 * begin with an optional icon, followed by short text and optional extra text.
 *
 */
public final class ItemView extends ListItem{

    /**
     * Layout sizes held in style. COMPACT alone adds a focus icon when painting.
     */
    private final static short COMPACT=0;
    private final static short MEDIUM=1;
    private final static short WIDE=2;
    
    private dt group;
    private Vector items;
    private final short style;
    private String selectedStyle;

    /**
     * Constructs an <code>ItemView</code> instance.
     *
     * @param parent parent screen.
     * @param index index of the item.
     * @param size item view style.
     */
    public ItemView(Screen parent, int index, short size) {
	super(parent);
	this.style=size;
	setIndex(index);
    }

    /**
     * Sets items and the container associated with them.
     *
     * @param group parent container.
     * @param items a vector of items.
     */
    public final void setItems(dt group, Vector items) {
	this.group=group;
	this.items=items;
	// refresh runs after both fields are assigned, so it sees the new group and items together.
	refresh();
    }
    
    /**
     * Returns the container associated with items.
     *
     * @return container.
     */
    public final dt getGroup() {
        return group;
    }
    
    /**
     * Returns items in this item view.
     *
     * @return items.
     */
    public final Vector getItems() {
        return items;
    }

    /**
     * Returns the number of items in this item view.
     *
     * @return number of items.
     */
    public final int getItemCount() {
	// Before setItems, or after it is given null, the view reports zero items.
	if (items == null) return 0;
        return items.size();
    }

    /**
     * Paints the item to a drawing context with specified parameters.
     * @param g a drawing context.
     * @param theme item theme.
     * @param index item index.
     * @param focused whether this item has focus.
     * @param width item width.
     * @param height item height.
     */
    public final void paint(Graphics g, Theme theme, int index, 
	    boolean focused, int width, int height) {
	// Nothing is painted until items are set. index must lie inside the vector.
	if(items==null) return;
        dt item = (dt)items.elementAt(index);
	Icon icon=null, focusIcon=null;
	String text=null;
	ItemStyle style=null;

	// The item's key selects its ItemStyle in the registry. That style supplies icon, text, color,
	// boldness, gap and margins.
	if(this.style==MEDIUM || this.style==COMPACT || this.style==WIDE) {
	    style=(ItemStyle)Registry.getInstance().get((Object) item.getKey());
	}
	icon=style.getIcon();
	// Only COMPACT views pass a focus icon, scaled to 16x16 pixels. The other sizes paint with a
	// null focus icon.
	if(this.style==COMPACT) {
	    focusIcon=style.getFocusIcon();
	    if (focusIcon!=null) {
		focusIcon=focusIcon.scale(16, 16);
	    }
	}
	text=style.getText();
	boolean selected=isHighlighted();
	int gap=style.getGap();
	// When setSelectedStyle was never called or was given null, the painter gets "main_selected".
	String selStyle=(selectedStyle!=null) ? selectedStyle : "main_selected";
	ItemPainter.paintItem(g, theme, focused, width, height, icon, focusIcon, text, style.getTextColor(), selected, style.isBold(), gap, selStyle, 0, style.getLeftMargin(), style.getRightMargin());
    }

    /**
     * Selects an item in this item view.
     *
     * @param index index of the item to be selected.
     */
    public final void select(int index) {
        // The selection changes here first. The group is then told to focus this view's own index,
        // not the index argument.
        selectIndex(index, true);
	if(group!=null) {
	    group.focus(getIndex());
	}
    }

    public final void setSelectedStyle(String selectedStyle) {
        this.selectedStyle = selectedStyle;
    }
}

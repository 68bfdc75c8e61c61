import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The rows of the menu: the children of one MailNode that are not hidden, each drawn with the
 * label, icon and badge of its content item.
 */
public final class ItemListView extends PanelWithButtons {

    private final short mode;

    private MailNode parent;

    private Vector items;

    private boolean active;

    /**
     * Skin image behind the selected row.
     */
    private String selectedStyle = "main_selected";

    /**
     * @param header optional header above the rows
     * @param rows number of rows shown at once
     * @param mode row style of the menu screen (0 services, 1 inbox, 3 grid)
     */
    public ItemListView(BaseCanvas header, int rows, short mode) {
        super(header);
        this.mode = mode;
        setItemCount(rows);
    }

    /**
     * Shows the children of parent; the hidden ones are left out.
     */
    public final void setItems(MailNode parent, Vector children) {
        Vector shown = new Vector();
        if (children != null) {
            for (Enumeration e = children.elements(); e.hasMoreElements();) {
                MailNode child = (MailNode) e.nextElement();
                if (!child.isHidden()) {
                    shown.addElement(child);
                }
            }
        }
        this.parent = parent;
        this.items = shown;
        refresh();
    }

    /**
     * The nodes shown, in row order; null before setItems.
     */
    public final Vector getItems() {
        return items;
    }

    /**
     * The node whose children are shown.
     */
    public final MailNode getCurrentItem() {
        return parent;
    }

    /**
     * Back to the first row.
     */
    public final void reset() {
        setSelectedIndex(0);
    }

    /**
     * An active list draws its selected row highlighted.
     */
    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setSelectedStyle(String style) {
        if (style != null) {
            selectedStyle = style;
        }
    }

    public final int getTotalItems() {
        return items == null ? 0 : items.size();
    }

    public final void paint(Graphics g, SkinLoader skin, int index, boolean focused, int width, int height) {
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }
        MailNode node = (MailNode) items.elementAt(index);
        String label = null;
        BitmapImage icon = null;
        BitmapImage badge = null;
        try {
            BaseItem item = (BaseItem) CacheRegistry.getModelCache().fetch(node.getTitle());
            if (item != null) {
                label = item.getLabel();
                icon = item.getIcon();
                badge = item.getBadge();
            }
        } catch (RuntimeException e) {
            // a row without its item shows the node's name
        }
        if (label == null) {
            label = node.getTitle();
        }
        boolean selected = focused && (active || mode != 0);
        drawItem(g, skin, selected, width, height, icon, badge, label, null, mode != 0, false, 0,
                selected ? selectedStyle : null, mode, 0, false);
    }
}

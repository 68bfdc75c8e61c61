import javax.microedition.lcdui.Graphics;

/**
 * List of the saved records (messages) of one box, newest first as the caller sorts them. A
 * record not yet opened is drawn with the unread overlay.
 */
public final class RecordListView extends PanelWithButtons {

    /** Skin image behind the selected row, also used behind the ticker of the list screen. */
    private static final String SELECTED_STYLE = "main_selected";

    private final short mode;

    private BaseItem item;

    private SavedRecord[] records;

    /**
     * @param header optional header above the rows
     * @param rows number of rows shown at once
     * @param mode row style, 0 for the message list
     */
    public RecordListView(BaseCanvas header, int rows, short mode) {
        super(header);
        this.mode = mode;
        setItemCount(rows);
    }

    /**
     * @param item the model item of the box; its icon is drawn on every row
     * @param records the records, or null for an empty box
     */
    public final void setItems(BaseItem item, SavedRecord[] records) {
        this.item = item;
        this.records = records;
        setSelectedIndex(0);
        refresh();
    }

    /**
     * Null when the box was empty.
     */
    public final SavedRecord[] getRecords() {
        return records;
    }

    /**
     * Drops the records and the item; the list shows nothing afterwards.
     */
    public final void release() {
        records = null;
        item = null;
    }

    /**
     * Opens the selected record, as the GET command of the list screen does.
     */
    public final void activateSelection() {
        if (records != null && getSelectedIndex() >= 0 && getSelectedIndex() < records.length) {
            MessageListScreen.getInstance().onCommandAction(StandardCommands.GET, DisplayManager.getInstance().getCurrent());
        }
    }

    public final String getImageName() {
        return SELECTED_STYLE;
    }

    /**
     * The ticker shown above the list, or null; while it is highlighted no row is selected.
     */
    public static ScrollingText getHeaderItem() {
        return getCurrentTicker();
    }

    public final int getTotalItems() {
        return records == null ? 0 : records.length;
    }

    /**
     * Paints row index: the first page's subtitle, the date it arrived, the box icon and, while the
     * record is unread, the unread overlay.
     */
    public final void paint(Graphics g, SkinLoader skin, int index, boolean focused, int width, int height) {
        if (records == null || index < 0 || index >= records.length) {
            return;
        }
        SavedRecord record = records[index];
        String caption;
        try {
            caption = record.getFirstChildName();
        } catch (RuntimeException e) {
            caption = null;
        }
        if (caption == null) {
            caption = record.getName();
        }
        String date = record.getCreated() == null ? null : AppHelper.formatIsoDateTime(record.getCreated());
        BitmapImage unread = record.isEnabled() ? skin.loadImage("unread_overlay") : null;
        drawItem(g, skin, focused, width, height, item == null ? null : item.getIcon(), unread, caption, date,
                mode != 0, false, 0, focused ? SELECTED_STYLE : null, mode, 0, !record.isEnabled());
    }
}

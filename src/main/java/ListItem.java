/*
 * Defines one typed input field and lazily builds an LCDUI item for it. Type codes 1 to 3 give a
 * TextField (any, numeric or phone number), and codes 4 and 5 give a DateField (date or time).
 * createItem caches the built item until refresh clears it. getText and getWarning read the user's
 * entry from that cached item. The stored value is separate from the item's contents. Persistence
 * delegates entirely to ListItemBase.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class ListItem extends ListItemBase implements Persistable {
    /**
     * Expected to be 1 to 5; any other code makes createItem return null.
     */
    private int type;

    /**
     * Null until createItem succeeds, and null again after refresh.
     */
    private Item item;

    /**
     * Held only through the setter and getter; it never fills or reads the built item.
     */
    private String value;

    /**
     * Sets item type.
     * 
     * @param type
     *            Message item type.
     */
    public final void setType(int type) {
        this.type = type;
    }

    /**
     * Sets item value.
     * 
     * @param value
     *            Item value.
     */
    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns item value.
     * 
     * @return Item value.
     */
    public final String getValue() {
        return value;
    }

    /**
     * Returns display item's text.
     * 
     * @return Text.
     */
    public final String getText() {
        String result = "";

        // Requires a built item, because anything that is not a TextField is treated as a
        // DateField.
        if (item instanceof TextField) {
            result = ((TextField) item).getString();
        } else {
            Date date = ((DateField) item).getDate();
            result = AppHelper.formatIsoDateTime(date);
        }
        return result;
    }

    /**
     * Refreshes dependent objects.
     */
    public final void refresh() {
        item = null;
    }

    public final Item createItem() {
        if (item == null) {
            Item it;
            switch (type) {
                // text input types
                case 1:
                case 2:
                case 3:
                    // The cast selects the String[] overload of localize.
                    String mslLabel = first.localize((String[]) null);
                    // Text entries are capped at 20 characters, and mapItemType supplies the input
                    // constraint.
                    it = new TextField(mslLabel, null, 20,
                            mapItemType(type));
                    break;
                // date input types
                case 4:
                case 5:
                    mslLabel = first.localize((String[]) null);
                    it = new DateField(mslLabel, mapItemType(type));
                    break;
                // Unknown types are not cached, so each later call goes through the switch again.
                default:
                    return null;
            }
            item = it;
        }
        return item;
    }

    /**
     * Returns the item's warning.
     * 
     * @return Warning text if item's value needs user action, or
     *         <code>null</code> if item's value is ok.
     */
    public final String getWarning() {
        String title = null;
        if (item instanceof TextField) {
            String value = ((TextField) item).getString();
            // An empty entry and one made only of spaces, such as "   ", get the same warning. A
            // tab counts as content.
            if (TextUtil.isEmpty(value)) {
                title = Strings.get(370);
            } else {
                char chr = ' ';
                boolean flag = true;
                for (int i = 0; i < value.length(); i++) {
                    if (value.charAt(i) != chr) {
                        flag = false;
                        break;
                    }
                }

                if (flag == true) {
                    title = Strings.get(370);
                }
            }
        } else if (item instanceof DateField) {
            if (((DateField) item).getDate() == null) {
                title = Strings.get(216);
            }
        }
        // Null also results when no item has been built yet.
        return title;
    }

    public final void writeTo(OutputStream output) {
        // Only the superclass state is written; type, value and the built item are not part of it.
        super.writeTo(output);
    }

    public final short getTypeId() {
        return 20494;
    }

    public final void readFrom(InputStream input) {
        super.readFrom(input);
    }

    /**
     * Maps package's message item types to {@link Item} types.
     * 
     * @param type
     *            Message item type.
     * @return Item type.
     */
    private static int mapItemType(int type) {
        // Returns -1 for codes outside 1 to 5. createItem never passes such codes, because its own
        // switch returns null first.
        int result;
        switch (type) {
            case 1:
                result = TextField.ANY;
                break;
            case 2:
                result = TextField.NUMERIC;
                break;
            case 3:
                result = TextField.PHONENUMBER;
                break;
            case 4:
                result = DateField.DATE;
                break;
            case 5:
                result = DateField.TIME;
                break;
            default:
                result = -1;
                break;
        }

        return result;
    }
}

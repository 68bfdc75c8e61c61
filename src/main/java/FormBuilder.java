/*
 * Builds an LCDUI form from a serialized description and tracks whether the user has edited it.
 * load reads a status code for the title, then an item count, then a name, style, visible-text
 * code and valid-text code for each item. Style 0 becomes a string entry and styles 1 to 5 become
 * list items; any other style is read but dropped. getForm builds the Form lazily from the items
 * and registers this builder as its listener, so any edit sets the changed flag until
 * clearChanged. reset refreshes every item and drops the form so the next getForm rebuilds it.
 * Call load first, with at least one item, because items stays null otherwise and getForm,
 * getFirstLabel and reset walk it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public class FormBuilder implements Persistable, ItemStateListener {

    private Vector items;
    private Form form;
    private StatusMessage resources;
    private boolean changed;

    public final void clearChanged() {
        this.changed = false;
    }

    public final Form getForm() {
        // The form is built once; later calls return the same instance until reset clears it.
        if (form == null) {
            form = new Form(resources.localize((String[]) null));
            Enumeration itemList = items.elements();
            while (itemList.hasMoreElements()) {
                final ListItemBase item = (ListItemBase) itemList.nextElement();
                form.append(item.createItem());
            }
            form.setItemStateListener(this);
        }
        return form;
    }

    private void addItem(ListItemBase current) {
        if (items == null) {
            items = new Vector();
        }
        items.addElement(current);
    }

    public final Vector getItems() {
        return items;
    }

    /**
     * Returns the first non-null warning in item order, or null when no item has one.
     */
    public final String getFirstLabel() {
        Enumeration it = items.elements();
        String ret = null;
        while (it.hasMoreElements()) {
            ListItemBase item = (ListItemBase) it.nextElement();
            ret = item.getWarning();
            if (ret != null) {
                break;
            }
        }
        return ret;
    }

    public final boolean isChanged() {
        return changed;
    }

    public final void reset() {
        Enumeration itemList = items.elements();
        while (itemList.hasMoreElements()) {
            ListItemBase item = (ListItemBase) itemList.nextElement();
            item.refresh();
        }
        // Clearing the form makes the next getForm rebuild it from the refreshed items.
        form = null;
    }

    public final void writeTo(OutputStream output) {
    }

    public final short getTypeId() {
        return 0;
    }

    public final void readFrom(InputStream input) {
    }

    public final void load(DataInputStream inputStream) {
        int statusCode = ((Integer) Serializer.readObject(inputStream)).intValue();
        resources = new StatusMessage(statusCode, null, (byte) 1);
        int itemCount = ((Integer) Serializer.readObject(inputStream)).intValue();
        for (int i = 0; i < itemCount; i++) {
            String name = Serializer.readObject(inputStream).toString();
            // The style is parsed from the object's text, so both an Integer and a numeric String
            // are accepted.
            int style = Integer.valueOf(Serializer.readObject(inputStream).toString()).intValue();
            int visible = ((Integer) Serializer.readObject(inputStream)).intValue();
            int valid = ((Integer) Serializer.readObject(inputStream)).intValue();
            StatusMessage visibleText = new StatusMessage(visible, null, (byte) 1);
            StatusMessage validText = new StatusMessage(valid, null, (byte) 1);
            if (style == 0) {
                StringItemEntry entry = new StringItemEntry();
                entry.setFirst(visibleText);
                entry.setSecond(validText);
                addItem(entry);
            } else if (style >= 1 && style <= 5) {
                ListItem listItem = new ListItem();
                listItem.setValue(name);
                listItem.setType(style);
                listItem.setFirst(visibleText);
                listItem.setSecond(validText);
                addItem(listItem);
            }
        }
    }

    public void itemStateChanged(Item item) {
        changed = true;
    }
}

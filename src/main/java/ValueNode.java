import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * A form page: its listeners are the fields (ComponentBase) whose values its commands submit or
 * test. ScreenNavigator shows it but keeps it out of the history.
 */
public class ValueNode extends BaseScreen {

    private Form form;

    public ValueNode(String title, String name) {
        super(title, name);
    }

    public ValueNode() {
        super();
    }

    /**
     * The form is built once; the fields keep their items, so their values stay readable.
     */
    public final Displayable createDisplayable() {
        if (form == null) {
            form = new Form(getSubtitle());
            Vector fields = getListeners();
            if (fields != null) {
                for (int i = 0; i < fields.size(); i++) {
                    Item[] items = ((ComponentBase) fields.elementAt(i)).getItems();
                    for (int j = 0; j < items.length; j++) {
                        if (items[j] != null) {
                            form.append(items[j]);
                        }
                    }
                }
            }
        }
        return form;
    }

    /**
     * Releases the fields' items so a later form can take them again.
     */
    public final void refresh() {
        if (form != null) {
            form.deleteAll();
            form = null;
        }
    }

    public final short getTypeId() {
        return 16399;
    }
}

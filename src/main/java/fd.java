/*
 * Turns a node's children, each cast to FormItem, into an LCDUI Form by appending every LCDUI Item
 * a child supplies. buildForm creates the Form once, makes this object its item listener, and
 * registers it with Navigator under its id. attach copies the page's ticker onto the form.
 * itemStateChanged runs when a ChoiceGroup changes: it finds the child whose first Item is that
 * group and calls Controller update when the number of checked flags equals the child's selected
 * index.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Ticker;

/**
 * Represents a parameter form.
 * @see javax.microedition.lcdui.Form
 *
 */
public class fd extends Node implements ItemStateListener {

    private Form form;

    public fd(String path, String context) {
        super(path, context);
    }

    /**
     * ClassFactory needs this no-argument constructor to create the class by reflection for id
     * 16394.
     */
    public fd() {
    }

    public final Displayable buildForm() {
        // Keeping the existing Form keeps its listener, and deleteAll empties it so that repeat
        // calls do not append the items twice.
        if (form == null) {
            form = new Form(getTitle());
            form.setItemStateListener(this);
        } else
            form.deleteAll();

        //
        // Create form items
        //
        Enumeration children = getChildren().elements();
        while (children.hasMoreElements()) {
            FormItem formItem = (FormItem) children.nextElement();
            Item[] items = formItem.getItems();
            for (int i = 0; i < items.length; i++) {
                form.append(items[i]);
                // A newline string item follows every appended Item, so each Item starts on its
                // own line.
                form.append("\n");
            }
        }

        //
        // Register with the navigator
        //
        Navigator.getInstance().register(getId(), (short) 7, this);
        return form;
    }

    public final void attach(ck page) {
        super.attach(page);

        if (page != null) {
            Ticker ticker = page.getTicker();
            // The ticker is set only when buildForm has already created the form.
            if (form != null) {
                form.setTicker(ticker);
            }
        }
    }

    public final short getTypeId() {
        return 16394;
    }

    public void itemStateChanged(Item item) {
        if (item instanceof ChoiceGroup) {
            Enumeration enumeration = getChildren().elements();
            while (enumeration.hasMoreElements()) {
                FormItem child = (FormItem) enumeration.nextElement();
                if (item == child.getItems()[0]) {

                    int focus = ((s) child).getSelectedIndex();
                    int size = ((s) child).getSize();

                    // ChoiceGroup.getSelectedFlags needs an array at least as long as the group,
                    // so the child's getSize must be no smaller than the group's element count.
                    boolean[] flags = new boolean[size];

                    ((ChoiceGroup) item).getSelectedFlags(flags);

                    int selectCount = 0;
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i])
                            selectCount++;
                    }

                    // For example, a selected index of 2 with flags {true, false, true} gives a
                    // count of 2, which triggers an update. The loop goes on through the remaining
                    // children after a match.
                    if (focus == selectCount)
                        Controller.getInstance().update();
                }
            }
        }
    }
}

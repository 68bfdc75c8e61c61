/**
 * The visible menu state as the rest of the program sees it: the node list it shows, its
 * selection, and the actions on them.
 */
public interface Viewable {

    /**
     * Rebuilds the list; with refreshText true the screen is shown and repainted as well.
     */
    void refresh(boolean refreshText);

    /**
     * The selected node, or null when nothing is selected.
     */
    MailNode getSelectedItem();

    /**
     * The node whose children are listed.
     */
    MailNode getCurrentItem();

    /**
     * Acts on the selected node.
     */
    void handleCurrentItem();

    /**
     * Goes back to the top of the list.
     */
    void reset();
}

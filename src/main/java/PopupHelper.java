/**
 * Short notes over a menu screen, shown as info alerts that time out by themselves.
 */
public final class PopupHelper {

    private final ConversationScreen owner;

    public PopupHelper(ConversationScreen owner) {
        this.owner = owner;
    }

    public final void show(String text) {
        if (text != null) {
            DialogScreen.showInfoAlert(text);
        }
    }

    /**
     * Shows an item's title; an item without one shows the title of the owner's screen.
     */
    public final void showTitle(String title) {
        if (title == null) {
            title = owner.getDisplayHost().getTitle();
        }
        show(title);
    }
}

/**
 * Redraws the visible main menu after the model under it changed.
 */
public final class ViewRefresher {

	private ViewRefresher() {
	}

	public static void refresh() {
		ConversationScreen state = AppController.getInstance().getCurrentState();
		if (state != null) {
			state.refresh(true);
		}
		DisplayManager.refresh();
	}
}

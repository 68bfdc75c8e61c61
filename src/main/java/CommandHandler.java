import javax.microedition.lcdui.Displayable;

/**
 * Handles the main menu's commands for a ConversationScreen, and, built without a screen, the
 * answer of a dialog it was given as listener. Its CMD_* constants are StandardCommands' objects.
 */
public class CommandHandler implements CommandReceiver {

	public static final AppCommand CMD_SELECT = StandardCommands.OK;
	public static final AppCommand CMD_SEND = StandardCommands.YES;
	public static final AppCommand CMD_CANCEL = StandardCommands.CANCEL;
	public static final AppCommand CMD_BACK = StandardCommands.BACK;
	public static final AppCommand CMD_HELP = StandardCommands.HELP;
	/** Offered on the root channel in place of back: leaves the program. */
	public static final AppCommand CMD_EXIT = StandardCommands.DONE;
	/** Opens the selected item. */
	public static final AppCommand CMD_OPEN = StandardCommands.GET;

	/** The dialog a handler without a screen answers for; it is closed on its first command. */
	public static AlertView currentDisplay = null;

	private final ConversationScreen screen;

	public CommandHandler(ConversationScreen screen) {
		this.screen = screen;
	}

	public void onCommandAction(AppCommand command, Displayable disp) {
		if (screen == null && currentDisplay != null && disp == currentDisplay) {
			currentDisplay = null;
			DisplayManager.getInstance().remove(disp);
		}
		handleLinkCommand(command, null);
	}

	public void onCommand(short command, Displayable source) {
	}

	/**
	 * Runs a main-menu command on the item with the given title (null when nothing is selected).
	 */
	public void handleLinkCommand(AppCommand command, String selectedTitle) {
		if (screen == null) {
			return;
		}
		if (command == CMD_OPEN || command == AppCommand.SELECT) {
			MailNode node = screen.getSelectedItem();
			if (node == null) {
				return;
			}
			// An option node runs its service action; an action that is no option (5, the
			// settings folder) opens the node like any other.
			if (node.getType() == 2 || node.getType() == 3) {
				ContentItem option = (ContentItem) CacheRegistry.getModelCache().fetch(selectedTitle);
				if (option != null && SubscriptionManager.handleAction(option.getAction())) {
					return;
				}
			}
			screen.handleCurrentItem();
		} else if (command == CMD_BACK && screen.getStore().countPosition() == 0) {
			// The top of the inbox goes back to the service menu under it.
			AppController.getInstance().getRootChannel().refreshScreen();
			DisplayManager.getInstance().remove(screen.getDisplayHost());
		} else if (command == CMD_BACK || command == CMD_EXIT && screen.getStore().countPosition() > 0) {
			screen.reset();
		} else if (command == CMD_EXIT) {
			((MainMidlet) Settings.getMidlet()).destroyApp(true);
			Settings.getMidlet().notifyDestroyed();
		} else {
			CommandDispatcher.dispatch(command);
		}
	}
}

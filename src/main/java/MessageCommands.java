import javax.microedition.lcdui.Command;

/**
 * Commands of the message list and the dialogs. The advert, delete and subscription commands are
 * SubscriptionManager's (the ones ScreenNavigator offers in the same order and under the same
 * conditions); the others are new, with label ids past the end of the string table.
 */
public final class MessageCommands {

	private MessageCommands() {
	}

	public static final AppCommand SHOW_ADVERT = SubscriptionManager.SHOW_ADVERT;
	public static final AppCommand DELETE = SubscriptionManager.DELETE;
	public static final AppCommand OPEN_ADVERT = SubscriptionManager.OPEN_ADVERT;
	public static final AppCommand UNSUBSCRIBE = SubscriptionManager.CHECK_SUBSCRIPTION;
	public static final AppCommand CONFIRM_SUBSCRIPTION = SubscriptionManager.SERVICE_OPTION;
	public static final AppCommand SUBSCRIPTION_INFO = SubscriptionManager.SERVICE_SETTINGS;
	public static final AppCommand SUBSCRIPTION_HELP = SubscriptionManager.SERVICE_HELP;

	public static final AppCommand DELETE_ALL = new AppCommand(1306, Command.ITEM, 3);
	public static final AppCommand SAVE = new AppCommand(1307, Command.SCREEN, 2);
	public static final AppCommand SEND = new AppCommand(1308, Command.SCREEN, 1);
	public static final AppCommand FORWARD = new AppCommand(1309, Command.SCREEN, 3);
	public static final AppCommand DETAILS = new AppCommand(1310, Command.SCREEN, 4);
}

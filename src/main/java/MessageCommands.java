import javax.microedition.lcdui.Command;

/**
 * Commands of the message list and the dialogs. The advert, delete and subscription commands are
 * SubscriptionManager's (the ones ScreenNavigator offers in the same order and under the same
 * conditions); the others are new, with label ids past the end of the string table.
 */
public final class MessageCommands {

	private MessageCommands() {
	}

	public static final Command2 SHOW_ADVERT = SubscriptionManager.SHOW_ADVERT;
	public static final Command2 DELETE = SubscriptionManager.DELETE;
	public static final Command2 OPEN_ADVERT = SubscriptionManager.OPEN_ADVERT;
	public static final Command2 UNSUBSCRIBE = SubscriptionManager.CHECK_SUBSCRIPTION;
	public static final Command2 CONFIRM_SUBSCRIPTION = SubscriptionManager.SERVICE_OPTION;
	public static final Command2 SUBSCRIPTION_INFO = SubscriptionManager.SERVICE_SETTINGS;
	public static final Command2 SUBSCRIPTION_HELP = SubscriptionManager.SERVICE_HELP;

	public static final Command2 DELETE_ALL = new Command2(1306, Command.ITEM, 3);
	public static final Command2 SAVE = new Command2(1307, Command.SCREEN, 2);
	public static final Command2 SEND = new Command2(1308, Command.SCREEN, 1);
	public static final Command2 FORWARD = new Command2(1309, Command.SCREEN, 3);
	public static final Command2 DETAILS = new Command2(1310, Command.SCREEN, 4);
}

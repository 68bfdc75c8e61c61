import javax.microedition.lcdui.Command;

/**
 * The commands that dialogs and screens share. CommandHandler's CMD_* constants are these same
 * objects. The label ids of OK, BACK and CANCEL are the ones SubscriptionManager gives its
 * commands of the same type; the other label ids are not known, so they take ids past the end
 * of the string table (1299 on), which name no text of it.
 */
public final class StandardCommands {

	private StandardCommands() {
	}

	public static final Command2 OK = new Command2(1289, Command.OK, 2);
	public static final Command2 YES = new Command2(1299, Command.OK, 1);
	public static final Command2 NO = new Command2(1300, Command.CANCEL, 1);
	public static final Command2 CANCEL = new Command2(107, Command.CANCEL, 1);
	public static final Command2 BACK = new Command2(1290, Command.BACK, 5);
	public static final Command2 HELP = new Command2(1301, Command.HELP, 9);
	public static final Command2 CONTINUE = new Command2(1302, Command.OK, 1);
	public static final Command2 DONE = new Command2(1303, Command.EXIT, 2);
	public static final Command2 GET = new Command2(1304, Command.ITEM, 1);
	public static final Command2 REFRESH = new Command2(1305, Command.SCREEN, 3);
}

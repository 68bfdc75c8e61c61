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

	public static final AppCommand OK = new AppCommand(1289, Command.OK, 2);
	public static final AppCommand YES = new AppCommand(1299, Command.OK, 1);
	public static final AppCommand NO = new AppCommand(1300, Command.CANCEL, 1);
	public static final AppCommand CANCEL = new AppCommand(107, Command.CANCEL, 1);
	public static final AppCommand BACK = new AppCommand(1290, Command.BACK, 5);
	public static final AppCommand HELP = new AppCommand(1301, Command.HELP, 9);
	public static final AppCommand CONTINUE = new AppCommand(1302, Command.OK, 1);
	public static final AppCommand DONE = new AppCommand(1303, Command.EXIT, 2);
	public static final AppCommand GET = new AppCommand(1304, Command.ITEM, 1);
	public static final AppCommand REFRESH = new AppCommand(1305, Command.SCREEN, 3);
}

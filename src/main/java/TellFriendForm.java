/*
 * Shows a phone-number form and, when SEND is given with a number, opens an "sms:" URL for it
 * through UrlLauncher; any command on the form dismisses it first.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Takes a friend's phone number and opens the phone's message editor addressed to it.
 */
public final class TellFriendForm implements DisplayHandler {

	private static TellFriendForm instance;

	private Form form;
	private TextField number;

	private TellFriendForm() {
	}

	public static TellFriendForm getInstance() {
		if (instance == null) {
			instance = new TellFriendForm();
		}
		return instance;
	}

	/**
	 * Each call builds a new form and field, so no earlier number is kept; onCommandAction only
	 * answers the newest form.
	 */
	public final void show() {
		form = new Form(TextUtil.getAppProperty("MIDlet-Name"));
		number = new TextField("", "", 20, TextField.PHONENUMBER);
		form.append(number);
		DisplayManager.getInstance().push(form, this);
	}

	public final void handleCommandsForScreen(CommandCollector collector, Displayable d) {
		collector.addCommand(CommandHandler.CMD_SEND);
		collector.addCommand(CommandHandler.CMD_BACK);
	}

	public final void onCommandAction(AppCommand c, Displayable d) {
		// Commands from any other screen, such as an older form, are ignored.
		if (d != form) {
			return;
		}
		DisplayManager.getInstance().dismiss(form);
		// BACK, or SEND with an empty field, only closes the form.
		if (c == CommandHandler.CMD_SEND && !TextUtil.isEmpty(number.getString())) {
			UrlLauncher.getInstance().openUrl("sms:" + number.getString());
		}
	}

	public final void onCommand(short command, Displayable source) {
	}
}

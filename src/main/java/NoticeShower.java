import javax.microedition.lcdui.Displayable;

/**
 * Sends a request on its own thread and shows the notice that goes with it.
 */
public final class NoticeShower {
	private NoticeShower() {
	}

	/**
	 * Like showNotice(message, text, flags) with only the hide command on the notice.
	 */
	public static void showNotice(SmsMessage message, String text) {
		showNotice(message, text, 0x800);
	}

	/**
	 * Marks the message sent, shows the text, if any, with the DialogScreen command flags, and
	 * starts its SendTask; the notice is up before any outcome of the send is shown. Any of the
	 * notice's commands closes it.
	 */
	public static void showNotice(SmsMessage message, String text, int flags) {
		message.markSent(true);
		if (text != null) {
			DialogScreen.showDisplayable((Displayable) AlertFactory.createWithOptions(text, 0, false, 0), flags, new CommandReceiver() {
				public void onCommandAction(AppCommand command, Displayable disp) {
					DisplayManager.getInstance().remove(disp);
				}

				public void onCommand(short command, Displayable source) {
				}
			});
		}
		new Thread(new SendTask(message)).start();
	}
}

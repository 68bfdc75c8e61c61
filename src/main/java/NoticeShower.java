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
	 * Marks the message sent, starts its SendTask and shows the text, if any, with the
	 * DialogScreen command flags.
	 */
	public static void showNotice(SmsMessage message, String text, int flags) {
		message.markSent(true);
		new Thread(new SendTask(message)).start();
		if (text != null) {
			DialogScreen.showDisplayable((Displayable) ServiceFactory.createWithOptions(text, 0, false, 0), flags, null);
		}
	}
}

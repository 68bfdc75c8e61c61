/**
 * Entry point of server replies: a reply from a known server address goes to the EventBus.
 */
public final class ResponseHandler {
	private static ResponseHandler instance;

	private ResponseHandler() {
	}

	public static ResponseHandler getInstance() {
		if (instance == null) {
			instance = new ResponseHandler();
		}
		return instance;
	}

	/**
	 * Replies from addresses that are not in the PhoneBook are dropped.
	 * @param address the address the reply came from
	 * @param body the reply text
	 */
	public final void onResponse(String address, String body) {
		if (PhoneBook.getInstance().containsNumber(address)) {
			EventBus.getInstance().handleReply(address, body);
		}
	}
}

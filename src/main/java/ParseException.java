/**
 * Exception class for parser
 */
public final class ParseException extends java.lang.Exception {
	/**
	 * Checked exception thrown by ProfileParser. EventBus.handleReply shows its message in a
	 * warning alert.
	 */
	public ParseException() {
	}
	public ParseException(String msg) {
		super(msg);
	}
}

/**
 * Answers the notice an ActionCommand shows for a pending request: whether the notice may run,
 * and what each of its commands does.
 */
public interface Callback {

	/**
	 * @param type the notice type about to be shown
	 * @return false to veto the notice
	 */
	boolean allow(byte type);

	/**
	 * The user gave the request up.
	 * @param key model key of the request's item
	 */
	void discard(String key);

	/**
	 * The user accepted the result the notice offered.
	 */
	void complete();

	/**
	 * The user asked for the request to be sent again.
	 * @param key model key of the request's item
	 */
	void resend(String key);
}

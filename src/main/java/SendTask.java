/**
 * Sends one request through the transport its address names and tells the request's owner the
 * outcome. The transport calls retry() after a failure and cancel() once the server accepted the
 * request; a failed request is tried up to ATTEMPTS times.
 */
public final class SendTask implements Runnable {
	/** Owner of requests that have none: shows a failure as a warning. */
	public static final Action NULL_LISTENER = new LinkHandler(null);

	private static final int ATTEMPTS = 3;
	private static final long RETRY_DELAY = 1000L;

	private final SmsMessage message;
	private int attempts;
	private boolean again;
	private boolean done;

	public SendTask(SmsMessage message) {
		this.message = message;
	}

	public final void run() {
		String error = null;
		NamedResource resource = null;
		try {
			resource = TransactionFactory.create(message.getNumber());
			resource.setDescription(message.getBody());
		} catch (RuntimeException e) {
			error = e.getMessage();
		}
		while (resource != null && !done) {
			again = false;
			++attempts;
			try {
				resource.apply(this);
				error = null;
			} catch (RuntimeException e) {
				error = e.getMessage();
			}
			if (!again) {
				break;
			}
			try {
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (!done) {
			// Not accepted by the server: report the last failure.
			report(error == null ? "send failed" : error, true);
		}
	}

	/**
	 * Asks for one more attempt while attempts remain.
	 */
	public final void retry() {
		again = attempts < ATTEMPTS;
	}

	/**
	 * The server accepted the request: no more attempts, and the owner is told before the reply
	 * is handled.
	 */
	public final void cancel() {
		again = false;
		if (!done) {
			done = true;
			message.markConfirmed(true);
			report(null, false);
		}
	}

	private void report(String error, boolean failed) {
		Action owner = message.getOwner();
		if (owner == null) {
			owner = NULL_LISTENER;
		}
		owner.onResult(error, failed);
	}
}

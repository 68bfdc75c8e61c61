import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The AsyncRequestTask abstract class is a request task that moves
 * through a series of states, retries on failure and persists its
 * progress.
 */
public abstract class AsyncRequestTask extends SubscriptionBase implements ActionHandler, Callback, ScreenListener {
	/** Form data. */
	protected FormPage session = null;

	/** User id. */
	protected String userId;

	/** The token value. */
	protected String token;

	/** If true, a received response is handled immediately. */
	private boolean resumed = false;

	/** Server response. */
	protected ServerMessage result;

	/** Number of retries. */
	protected int retryCount = 0;

	/** The internal state. */
	private short state = ST_WAIT;

	/** Initial state. */
	private static final short ST_WAIT = 0;

	/** Result received, waiting for a response. */
	private static final short ST_GOTRESULT = 1;

	/** Response received, not yet processed. */
	private static final short ST_IDLE = 2;

	/** Waiting state. */
	protected static final short ST_LOCKED = 3;

	/** The request is complete. */
	protected static final short ST_COMPLETE = 4;

	/** The response is being processed. */
	private static final short ST_PROCESSING = 5;

	/** Closed for any asynchronous activity. */
	protected static final short ST_VOID = 6;

	/**
	 * Create an AsyncRequestTask.
	 * @param uid Service-id of subscription.
	 */
	protected AsyncRequestTask(String uid) {
		super(uid);
	}

	/**
	 * Construct an empty AsyncRequestTask.
	 */
	protected AsyncRequestTask() {
	}

	/**
	 * Cancel this task, setting the listener running.
	 */
	public void cancelTimer() {
		// Cancelling always resets the task and restarts the listener.
		reset(true);
	}

	/**
	 * Reset this object so another auth can be performed.
	 * @param deinitPause True if the listener should be set running.
	 */
	public final void reset(boolean deinitPause) {
		// ST_VOID is terminal here: onResult, discard and resend ignore the task, and allow
		// returns false. Token, user and the stored response are dropped.
		state = ST_VOID;
		token = null;
		userId = null;
		session = null;
		result = null;

		EventBus.getInstance().removeScreenListener(key, this);

		releaseWatcher();
		if (listener != null && deinitPause) {
			listener.setRunning(true);
		}
		notifyChanged();
		super.clear();
	}

	/**
	 * Set whether the listener is displayed.
	 * @param isListenerDisplayed True if the listener is active.
	 */
	public void setActive(boolean isListenerDisplayed) {
		// While the listener is shown, the next response is processed at once through onStart
		// instead of being rescheduled.
		if (isListenerDisplayed) {
			onRelease();
			listener.setRunning(true);
			resumed = true;
			return;
		}

		// With the listener hidden, it is released only once the task has completed or been reset.
		if (state == ST_COMPLETE || state == ST_VOID) {
			onRelease();
			listener.setRunning(true);
		}
	}

	/**
	 * An error occurred.
	 * @param error Error text.
	 */
	public void discard(String error) {
		// Errors after a reset are ignored. Otherwise the task is reset before the alert appears.
		if (state != ST_VOID) {
			cancelTimer();
			DialogScreen.showInfoAlert(Strings.getString(75));
		}
	}

	/**
	 * Process the stored response again.
	 */
	public final void resume() {
		resumed = false;
		defaultDelay();
	}

	/**
	 * Task needs a new request.
	 * @param reason Reason for the retry.
	 */
	public final void resend(String reason) {
		if (state != ST_COMPLETE && state != ST_VOID) {
			try {
				renew();
			} catch (ServiceException e) {
				// If renewing fails, the reason is registered as a notification and the task is
				// reset.
				NotificationCenter.getInstance().register(reason, (byte) 52, null);
				cancelTimer();
			}
		}
	}

	/**
	 * Return true if the given message-id can be handled by this Task.
	 * @param msg Message request.
	 * @return False if the ID is known and is not supported.
	 */
	public final boolean allow(byte msg) {
		boolean isAvail = true;

		if (state == ST_COMPLETE && (msg == 1 || msg == 2 || msg == 3)) {
			isAvail = false;
		} else if (state == ST_LOCKED && (msg == 10 || msg == 11 || msg == 12)) {
			isAvail = false;
		} else if (state == ST_VOID) {
			isAvail = false;
		}

		// Messages 1 to 3 also need a message that has expired
		if ((message == null || !isExpired()) && (msg == 1 || msg == 2 || msg == 3)) {
			isAvail = false;
		}
		return isAvail;
	}

	/**
	 * Start the task asynchronously with given response.
	 * @param httpResult an async response.
	 * @param isErrorPage
	 */
	public final void onResult(String httpResult, boolean isErrorPage) {
		// Ignore results once the task has been reset
		if (state != ST_VOID) {
			// onDisplayChanged and onListLoaded act only from ST_GOTRESULT. A non-null result ends in
			// cancelTimer, which leaves the state at ST_VOID.
			state = ST_GOTRESULT;
			super.onResult(httpResult);

			if (httpResult != null) {
				SendTask.NULL_LISTENER.onResult(httpResult, isErrorPage);
				cancelTimer();
				releaseWatcher();
			}
		}
	}

	/**
	 * Handle task completion event.
	 * @param isOk Outcome of task.
	 * @param errorText Fault text if applicable.
	 */
	public final void onDisplayChanged(boolean isOk, String errorText) {
		if (state != ST_GOTRESULT || !canTransition(ST_COMPLETE)) {
			return;
		}

		state = ST_COMPLETE;
		reschedule(true);
		releaseWatcher();

		if (isOk) {
			onCancelled();

			// Record user and token
			Settings.put((short) 160, userId);
			if (!TextUtil.isEmpty(token)) {
				Settings.put((short) 161, token);
			}
		} else {
			onFailure(errorText);
		}

		// This must come last, because cancelTimer clears userId and token, which are recorded
		// above.
		cancelTimer();
	}

	/**
	 * Handle a succesful response.
	 * @param error Error prefix.
	 * @param errorMessage Error body.
	 * @param headerNames Vector of String.
	 * @param headerValues Vector of String.
	 */
	public final void onListLoaded(short error, String errorMessage, Vector headerNames, Hashtable headerValues) {
		if (state != ST_GOTRESULT || !canTransition(ST_IDLE)) {
			return;
		}

		state = ST_IDLE;
		result = new ServerMessage(error, errorMessage, headerNames, headerValues);

		// Do anything necessary given the current state.
		onPrepare();

		// Here onStart runs before the state becomes ST_PROCESSING.
		if (resumed) {
			onStart();
			state = ST_PROCESSING;
			return;
		}

		defaultDelay();
	}

	/**
	 * Run the task again in the background, or give up.
	 */
	private void defaultDelay() {
		// Give up after three attempts unless the result allows a retry
		if (retryCount >= 3 && result.getCode() != 3 && !(result.getCode() == 1 && result.getText().equals(userId))) {
			onGiveUp();
			cancelTimer();
			return;
		}

		// Otherwise run again on a new thread
		reschedule(true);
		// This local runner is separate from the listener field.
		TaskRunner listener = new TaskRunner((short) 1, this);
		new Thread(listener).start();
		releaseWatcher();
	}

	/**
	 * Returns true if the response is non-null and can be handled.
	 * @return True during processing of response from server.
	 */
	public final boolean isActivated() {
		// True once a response is stored and the task has moved past ST_GOTRESULT.
		if (result != null && state != ST_GOTRESULT) {
			return true;
		}

		return false;
	}

	/**
	 * Task completion has occured.
	 * @param msg Notice text to be shown
	 */
	protected final void finish(String msg) {
		listener.setRunning(false);
		retryCount = 0;
		EventBus.getInstance().addScreenListener(key, this);
		onCleanup();

		// Display temporary popup screen
		NoticeShower.showNotice(message, msg);
		notifyChanged();
	}

	/**
	 * Send the request again.
	 * @param sendData Passed to the request builder.
	 */
	protected final void submit(boolean sendData) {
		++retryCount;
		onCleanup();
		notifyChanged();
		EventBus.getInstance().addScreenListener(key, this);
		// Clearing the result makes isActivated false until the new response arrives.
		result = null;

		try {
			message = ProtocolRequestBuilder.getInstance().sendAuthRequest(sendData, key, userId, null, this);
			NoticeShower.showNotice(message, Strings.getString(1078));
		} catch (ServiceException ex) {
			// A failed send shows a warning and resets the task.
			DialogScreen.showWarningAlert(ex.getMessage());
			cancelTimer();
		}
	}

	/**
	 * Shows the status text on the wait form, replacing the form shown before.
	 * @param text Status text.
	 */
	protected final void setStatus(String text) {
		releaseWatcher();
		startWatcher(text);
	}

	/**
	 * Updates the service's option nodes to this task's state.
	 */
	protected final void refreshView() {
		SubscriptionManager.refreshService(key);
	}

	/**
	 * Post an event informing that model has changed.
	 */
	protected final void notifyChanged() {
		SubscriptionManager.refreshService(key);
		if (listener != null) {
			listener.refreshScreen();
		}
	}

	/**
	 * Read persistable contents from disk.
	 * @param is Input stream.
	 */
	public void readFrom(InputStream is) throws IOException {
		super.readFrom(is);
		DataInputStream in = new DataInputStream(is);
		// Fields are read in the same order writeTo writes them: token, user, session, result,
		// state.
		token = (String) Serializer.readObject(in);
		userId = (String) Serializer.readObject(in);
		session = (FormPage) Serializer.readObject(in);
		result = (ServerMessage) Serializer.readObject(in);
		state = in.readShort();
		// A restored response is processed as soon as it arrives, without rescheduling.
		resumed = true;

		// Reset state if the write occurred while processing the response
		if (state == ST_PROCESSING) {
			// A response that was mid-processing when saved returns to ST_IDLE, so onActivated
			// runs onStart for it again.
			state = ST_IDLE;
		}
	}

	/**
	 * @param os Output stream
	 */
	public void writeTo(OutputStream os) throws IOException {
		super.writeTo(os);
		DataOutputStream out = new DataOutputStream(os);
		Serializer.writeObject(token, out);
		Serializer.writeObject(userId, out);
		Serializer.writeObject(session, out);
		Serializer.writeObject(result, out);
		out.writeShort(state);
	}

	/**
	 * Schedule next request phase.
	 */
	public void onActivated() {
		super.onActivated();
		if (active) {
			// Process a stored response that was not yet handled
			if (result != null && state == ST_IDLE) {
				// Unlike onListLoaded, the state is set before onStart runs.
				state = ST_PROCESSING;
				onStart();
			}

			if (isExpired()) {
				onExpire();
			} else {
				scheduleExpiry();
			}
		}
	}

	/**
	 * Set this object to the waiting state.
	 */
	protected final void setWaiting() {
		state = ST_LOCKED;
	}

	/**
	 * Return true if this AsyncRequestTask can accept a new state.
	 * @param newState State to transition to.
	 * @return True if transition is permitted 
	 */
	protected abstract boolean canTransition(short newState);

	/**
	 * Handle valid start state.
	 */
	protected abstract void onStart();

	/**
	 * Get ready for a server callback.
	 */
	protected abstract void onPrepare();

	/**
	 * The request failed after too many attempts.
	 */
	protected abstract void onGiveUp();

	/**
	 * The server operation finished without error.
	 */
	protected abstract void onCancelled();

	/**
	 * The request failed.
	 * @param formattedMessage User display message.
	 */
	protected abstract void onFailure(String formattedMessage);

	/**
	 * Handle release of the listener.
	 */
	protected abstract void onRelease();

	/**
	 * Handle exit from a result display state.
	 */
	protected abstract void onCleanup();
}

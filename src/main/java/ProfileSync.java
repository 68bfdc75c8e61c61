/**
 * Runs a single, lazily created sync subscription. startSync sends the sync request, starts a
 * watcher with string 1090 and shows a notice, or shows a warning when sending throws.
 * prepareRenew repeats that same watcher start. resend calls renew, and when renew throws it
 * registers notification type 52 for the key and cancels the timer. Once stop sets the stopped
 * flag, allow refuses every type and onExpire no longer registers type 5 under "*".
 */
public class ProfileSync extends SubscriptionBase implements Callback {

	private ProfileSync() {

		super();
	}

	public static ProfileSync getInstance() {

		if (instance == null) {

			instance = new ProfileSync();
		}

		return instance;
	}

	public final void startSync() {

		try {

			message = ProtocolRequestBuilder.getInstance().sendSyncRequest(this);

			fetchSettings();

			NoticeShower.showNotice(message, Strings.getString(1080));

		} catch (ServiceException e) {

			DialogScreen.showWarningAlert(e.getMessage());
		}
	}

	public final void setActive(boolean anActive) {

		if (anActive) {

			DialogScreen.showErrorAlert(Strings.getString(1083));
		}

		listener.setRunning(true);
	}

	public final boolean isActivated() {

		return false;
	}

	public final short getTypeId() {

		return 20491;
	}

	public final void onResult(String error, boolean failed) {

		super.onResult(error);

		if (error != null) {

			// A failed send is also passed to SendTask.NULL_LISTENER before the timer and
			// watcher are released.
			SendTask.NULL_LISTENER.onResult(error, failed);

			cancelTimer();

			releaseWatcher();
		}
	}

	protected final void prepareRenew() {

		fetchSettings();
	}

	protected final synchronized void onExpire() {

		if (!stopped) {

			NotificationCenter.getInstance().register("*", (byte) 5, this);
		}
	}

	public final void discard(String text) {

		DialogScreen.showErrorAlert(Strings.getString(1079));
	}

	public final void complete() {
	}

	public final void resend(String key) {

		try {

			renew();

		} catch (ServiceException e) {

			NotificationCenter.getInstance().register(key, (byte) 52,
					null);

			cancelTimer();
		}
	}

	/**
	 * One-way: stopped is never reset here, so allow returns false from then on.
	 */
	public final synchronized void stop() {

		cancelTimer();

		releaseWatcher();

		if (listener != null) {

			listener.setRunning(true);
		}

		stopped = true;

		NotificationCenter.getInstance().register("*", (byte) 51, null);
	}

	public final boolean allow(byte anType) {

		return !stopped;
	}

	private void fetchSettings() {

		startWatcher(Strings.getString(1090));
	}

	private boolean stopped = false;

	private static ProfileSync instance;
}

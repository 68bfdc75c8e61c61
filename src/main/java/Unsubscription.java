/*
 * Keeps one unsubscription object per key in a shared table that is loaded from and saved to the
 * "Unsubscribes" store. unsubscribe takes the selected item's display name as the address, sends a
 * close request and shows a waiting form, and onResult completes the request. On startup,
 * refreshAll reactivates each entry, which either expires it at once or schedules its expiry.
 * cancelTimer also drops the entry from the table.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Unsubscription extends SubscriptionBase implements Action, Callback {

	private Unsubscription(String anKey) {

		super(anKey);

		timestamp = null;
	}

	public static synchronized Unsubscription getInstance(String anKey) {

		Unsubscription result;

		// The first call creates the table itself, so the lookup branch runs only once a table
		// exists.
		if (instances == null) {

			instances = new Hashtable();
			result = new Unsubscription(anKey);

			instances.put(anKey, result);

		} else {

			synchronized (instances) {

				if ((result = (Unsubscription) instances.get(anKey)) == null) {

					result = new Unsubscription(anKey);

					instances.put(anKey, result);
				}
			}
		}

		return result;
	}

	/**
	 * Check if entry exists in existed subscriptions.
	 */
	public static boolean exists(String anKey) {

		return hasEntry(anKey, instances);
	}

	public static void loadInstances() {

		// Replaces the whole table, so it must run before refreshAll, as StartupTask does; entries
		// created before this call are lost.
		instances = loadTable(unsubscribeStore);
	}

	public static void refreshAll() {

		if (instances != null) {

			final Enumeration subscriptions = instances.elements();

			while (subscriptions.hasMoreElements()) {

				Unsubscription subscription = (Unsubscription) subscriptions
						.nextElement();

				subscription.onActivated();
			}
		}
	}

	public static void saveInstances() {

		saveTable(instances, unsubscribeStore);
	}

	/**
	 * Default constructor. Need for making copies.
	 */
	public Unsubscription() {

		super();
	}

	/**
	 * While unsubscribing is set, repeated calls do nothing. onResult with a message id, or a failed
	 * send, clears it.
	 */
	public final void unsubscribe() {

		synchronized (this) {

			if (!unsubscribing) {

				unsubscribing = true;

				final MailNode subscriptionNode = AppController.getInstance()
						.getVisibleState().getSelectedItem();

				// The selected node's title is the key into the model cache, and its display name
				// becomes the address used here and later in onResult.
				address = ((ContentItem) CacheRegistry.getModelCache().fetch(
						subscriptionNode.getTitle())).getDisplayName();

				try {

					message = ProtocolRequestBuilder.getInstance().sendCloseRequest(
							address, this);

					// Shows the waiting form whose presence onResult checks.
					prepareRenew();

					NoticeShower.showNotice(message, Strings.getString(1036),
							513);

				} catch (ServiceException e) {

					// Cleared on failure so that a later call can send again.
					unsubscribing = false;
					DialogScreen.showWarningAlert(e.getMessage());
				}
			}
		}
	}

	public final void setActive(boolean anActive) {
	}

	public final boolean isActivated() {

		return false;
	}

	public final short getTypeId() {

		return 20490;
	}

	public final void readFrom(InputStream anInput) throws IOException {

		super.readFrom(anInput);
	}

	protected final void prepareRenew() {

		pending = DialogScreen.showForm(Strings.getString(988), 0);
	}

	public final void onActivated() {

		super.onActivated();

		if (active) {

			// An entry that is already past its expiry is handled now instead of being scheduled.
			if (isExpired()) {

				onExpire();

				return;
			}

			scheduleExpiry();
		}
	}

	/**
	 * A non-null id ends the request: the timer is cancelled and unsubscribing cleared. A null id
	 * with a pending form clears the stored subscription's flag, refreshes the service and reports
	 * the day count from setting 126.
	 */
	public final void onResult(String anMessageId, boolean aStatus) {

		super.onResult(anMessageId);

		if (anMessageId != null) {

			cancelTimer();

			synchronized (this) {

				unsubscribing = false;
			}

		} else if (pending != null) {

			final ResourceRecord resource = SubscriptionStore.getInstance()
					.getSubscription(address);

			if (resource != null) {

				resource.clearFlag();

				SubscriptionStore.save();
			}

			SubscriptionManager.refreshService(key);

			final String days = Integer.toString(Settings
					.getInt((short) 126));

			DialogScreen.showInfoAlert(Strings.getString(
					1038, new String[] { days }));

			DisplayManager.getInstance().remove((javax.microedition.lcdui.Displayable) pending);
			pending = null;
		}

		DisplayManager.getInstance().remove((javax.microedition.lcdui.Displayable) pending);
		pending = null;

		listener.setRunning(true);
	}

	public final void onExpire() {

		// Registers notification type 4 for this key, with this object as the callback.
		NotificationCenter.getInstance().register(key, (byte) 4, this);
	}

	public final void discard(String reason) {

		cancelTimer();

		DialogScreen.showInfoAlert(Strings.getString(75));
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

	public final boolean allow(byte anType) {

		return true;
	}

	public final void cancelTimer() {

		super.cancelTimer();

		timestamp = null;

		// After the entry is removed, saveInstances no longer stores this key.
		removeEntry(key, instances);

		listener.setRunning(true);
	}

	private String address;
	private boolean unsubscribing = false;

	private static Hashtable instances;

	private static String unsubscribeStore = "Unsubscribes";
	private AlertView pending;
}

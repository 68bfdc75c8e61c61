import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pushes a subscribed service's configuration (the user id the purchase recorded) to the server
 * again. One instance per service while a push is pending, kept in the "Configurations" store;
 * while it exists the service's settings options stay blocked.
 */
public class Configuration extends AsyncRequestTask {

	private static Hashtable instances;

	private static final String STORE_NAME = "Configurations";

	private final LanguageSelectionFlow flow = new LanguageSelectionFlow(this);

	public Configuration() {
	}

	private Configuration(String key) {
		super(key);
	}

	public static synchronized Configuration getInstance(String key) {
		if (instances == null) {
			instances = new Hashtable();
		}
		Configuration conf;
		synchronized (instances) {
			conf = (Configuration) instances.get(key);
			if (conf == null) {
				conf = new Configuration(key);
				instances.put(key, conf);
			}
		}
		return conf;
	}

	public static boolean exists(String key) {
		return hasEntry(key, instances);
	}

	/**
	 * Replaces the table with the stored one.
	 */
	public static void loadCache() {
		instances = loadTable(STORE_NAME);
	}

	public static void saveCache() {
		saveTable(instances, STORE_NAME);
	}

	/**
	 * Reactivates every loaded push, drops those that are no longer alive and saves the rest.
	 */
	public static void saveAll() {
		if (instances != null) {
			Vector keys = new Vector();
			for (Enumeration e = instances.keys(); e.hasMoreElements();) {
				keys.addElement(e.nextElement());
			}
			for (Enumeration e = keys.elements(); e.hasMoreElements();) {
				Configuration conf = (Configuration) instances.get(e.nextElement());
				conf.onActivated();
				if (!conf.active) {
					conf.cancelTimer();
				}
			}
		}
		saveCache();
	}

	public final void setStore(Channel store) {
		setListener(store);
	}

	/**
	 * Asks for a new user id, then pushes it.
	 */
	public final void startWithNameEntry() {
		String user = Settings.getString((short) 160);
		if (TextUtil.isEmpty(user)) {
			flow.showNameEntry("", true, false, true);
		} else {
			flow.showNameEntry(user, true, true, true);
		}
	}

	/**
	 * Pushes the recorded user id without waiting on it.
	 */
	public final void startInBackground() {
		send(Settings.getString((short) 160), false);
	}

	/**
	 * Pushes the recorded user id again from a fresh retry count.
	 */
	public final void startRetryInBackground() {
		retryCount = 0;
		send(Settings.getString((short) 160), false);
	}

	private void send(String user, boolean wait) {
		userId = user;
		token = Settings.getString((short) 161);
		if (wait) {
			startWatcher(Strings.get(1078));
		}
		submit(true);
		saveCache();
	}

	/**
	 * Forgets this push and resets the request.
	 */
	public final void cancelTimer() {
		removeEntry(key, instances);
		saveCache();
		flow.releaseDisplayables();
		super.reset(true);
	}

	// ---- ActionHandler: only the name entry of startWithNameEntry reports here ----

	public final void saveName(String name) {
		send(name.trim(), true);
	}

	public final void cancel() {
		cancelTimer();
	}

	public final void selectLocale(String locale) {
	}

	public final void finish() {
	}

	public final void saveChanges() {
	}

	public final void discardChanges() {
	}

	// ---- Callback ----

	/**
	 * The answer is applied without asking.
	 */
	public final void complete() {
	}

	// ---- request states ----

	protected final boolean canTransition(short newState) {
		return newState == ST_IDLE_STATE;
	}

	/** The one transition a push takes: to its answer. */
	private static final short ST_IDLE_STATE = 2;

	/**
	 * The server answered: its user id becomes the recorded one and the service's record
	 * follows it.
	 */
	protected final void onStart() {
		String user = result.getUserId();
		String text = result.getText();
		if (!TextUtil.isEmpty(user)) {
			Settings.put((short) 160, user);
			ResourceRecord rec = SubscriptionStore.getInstance().getSubscription(key);
			if (rec != null) {
				rec.setLabel(user);
				SubscriptionStore.save();
			}
		}
		String name = key;
		cancelTimer();
		SubscriptionManager.refreshService(name);
		if (text != null) {
			DialogScreen.showInfoAlert(text);
		}
	}

	protected final void onPrepare() {
	}

	protected final void onGiveUp() {
		DialogScreen.showWarningAlert(Strings.get(748));
	}

	protected final void onCancelled() {
	}

	protected final void onFailure(String text) {
		NotificationCenter.getInstance().register(key, (byte) 30, text, null);
	}

	protected final void onRelease() {
		flow.releaseDisplayables();
	}

	protected final void onCleanup() {
	}

	protected final void prepareRenew() {
	}

	/**
	 * An unanswered push asks whether to send it again.
	 */
	protected final void onExpire() {
		NotificationCenter.getInstance().register(key, (byte) 4, this);
	}

	public final short getTypeId() {
		return 20487;
	}
}

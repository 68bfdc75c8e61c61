/*
 * Maps each item key to a HandlerStack of ActionCommands. register looks up the referent in the
 * model cache, and addHandler pushes a new entry, then refreshes the current state's store, or the
 * root channel when no state is set. dispatch pops and runs entries until one returns true.
 * isActive removes and runs only the newest special-type entry.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lazily created singleton holding one HandlerStack per item key. Handlers run newest first.
 */
public final class NotificationCenter {

	private Hashtable handlers;

	private static NotificationCenter instance;

	public static NotificationCenter getInstance() {
		if (instance == null) {
			instance = new NotificationCenter();
		}
		return instance;
	}

	private NotificationCenter() {
		handlers = new Hashtable();
	}

	public final void register(String itemKey, byte type, Callback callback) {
		// Delegates with no custom text.
		register(itemKey, type, null, callback);
	}

	/**
	 * The referent is the ref value of the cached model root, or null when that item is not
	 * cached.
	 */
	public final void register(String itemKey, byte type, String customText, Callback callback) {
		String ref = null;
		BaseItem root = (BaseItem) CacheRegistry.getModelCache().fetch(itemKey);
		if (root != null) {
			ref = root.getRefValue();
		}
		addHandler(ref, itemKey, type, customText, callback);
	}

	/**
	 * Skips the model-cache lookup and uses the given referent directly.
	 */
	public final void registerFor(String referent, String itemKey, byte type, Callback callback) {
		addHandler(referent, itemKey, type, null, callback);
	}

	/**
	 * The entry it finds is removed even when its execute returns false, so a second call may find
	 * an older entry or none.
	 */
	public final boolean isActive(String itemKey) {
		if (itemKey == null) {
			throw new IllegalArgumentException();
		}
		if ("*".equals(itemKey)) {
			return false;
		}
		HandlerStack stack = (HandlerStack) handlers.get(itemKey);
		if (stack == null) {
			return false;
		}
		ActionCommand entry = stack.popActive();
		if (entry != null) {
			return entry.execute();
		} else {
			return false;
		}
	}

	/**
	 * With "*", every stack is drained in Hashtable order until one returns true, so stacks after
	 * it keep their entries. Stacks emptied on the way stay mapped.
	 */
	public final boolean dispatch(String itemKey) {
		boolean result = false;
		if ("*".equals(itemKey)) {
			for (Enumeration e = handlers.elements(); e.hasMoreElements();) {
				HandlerStack stack = (HandlerStack) e.nextElement();
				if (stack.hasEntries() && drainHandlers(stack)) {
					result = true;
					return result;
				}
			}

		} else {
			HandlerStack stack = (HandlerStack) handlers.get(itemKey);
			if (stack != null && stack.hasEntries()) {
				result = drainHandlers(stack);
			}
		}
		return result;
	}

	/**
	 * Entries are removed as they run, failures included. Example: with entries A, B, C pushed in
	 * that order, C runs first; if it fails and B succeeds, A stays.
	 */
	private static boolean drainHandlers(HandlerStack stack) {
		boolean result;
		for (result = false; !result && stack.hasEntries();) {
			ActionCommand entry = stack.pop();
			result = entry.execute();
		}

		return result;
	}

	/**
	 * The stack is put back under the key after each push, so the first registration for a key
	 * creates the mapping. A null or empty customText leaves the entry's default text.
	 */
	private void addHandler(String referent, String itemKey, byte type, String customText, Callback callback) {
		HandlerStack stack = (HandlerStack) handlers.get(itemKey);
		if (stack == null) {
			stack = new HandlerStack();
		}
		ActionCommand entry = new ActionCommand(referent, itemKey, type, callback);
		if (customText != null && !customText.equals("")) {
			entry.setCustomText(customText);
		}
		stack.push(entry);
		handlers.put(itemKey, stack);
		if (AppController.getInstance().getCurrentState() != null) {
			AppController.getInstance().getCurrentState().getStore().refreshState();
		} else {
			AppController.getInstance().getRootChannel().refreshState();
		}
	}
}

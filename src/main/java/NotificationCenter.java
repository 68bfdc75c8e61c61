import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lazily created singleton holding one HandlerStack per target type. Handlers run newest first.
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

	public final void register(String targetType, byte flags, Callback callback) {
		register(targetType, flags, null, callback);
	}

	/**
	 * The referent is the ref value of the cached model root, or null when that type is not
	 * cached.
	 */
	public final void register(String targetType, byte flags, String methodName, Callback callback) {
		String ref = null;
		BaseItem root = (BaseItem) CacheRegistry.getModelCache().fetch(targetType);
		if (root != null) {
			ref = root.getRefValue();
		}
		addHandler(ref, targetType, flags, methodName, callback);
	}

	public final void registerFor(String referent, String targetType, byte flags, Callback callback) {
		addHandler(referent, targetType, flags, null, callback);
	}

	/**
	 * "*" never matches here. Only the newest special-type entry is removed and run, and its
	 * result is returned.
	 */
	public final boolean isActive(String targetType) {
		if (targetType == null) {
			throw new IllegalArgumentException();
		}
		if ("*".equals(targetType)) {
			return false;
		}
		HandlerStack stack = (HandlerStack) handlers.get(targetType);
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
	 * "*" visits stacks in Hashtable order and stops at the first stack whose drain returns true.
	 */
	public final boolean dispatch(String targetType) {
		boolean result = false;
		if ("*".equals(targetType)) {
			for (Enumeration e = handlers.elements(); e.hasMoreElements();) {
				HandlerStack stack = (HandlerStack) e.nextElement();
				if (stack.hasEntries() && drainHandlers(stack)) {
					result = true;
					return result;
				}
			}

		} else {
			HandlerStack stack = (HandlerStack) handlers.get(targetType);
			if (stack != null && stack.hasEntries()) {
				result = drainHandlers(stack);
			}
		}
		return result;
	}

	/**
	 * Pops and runs entries until one returns true. Entries that return false are discarded as
	 * well, so each runs at most once.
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
	 * After adding, the current state is refreshed, or the root channel when no state exists.
	 */
	private void addHandler(String referent, String targetType, byte flags, String methodName, Callback callback) {
		HandlerStack stack = (HandlerStack) handlers.get(targetType);
		if (stack == null) {
			stack = new HandlerStack();
		}
		ActionCommand entry = new ActionCommand(referent, targetType, flags, callback);
		if (methodName != null && !methodName.equals("")) {
			entry.setCustomText(methodName);
		}
		stack.push(entry);
		handlers.put(targetType, stack);
		if (AppController.getInstance().getCurrentState() != null) {
			AppController.getInstance().getCurrentState().getStore().refreshState();
		} else {
			AppController.getInstance().getRootChannel().refreshState();
		}
	}
}

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Delivers the content items that arrived while the inbox channel was running. EventBus parks
 * them in the sub-cache "Buffer_id" under "service#item"; once the inbox channel no longer runs
 * each goes into its service's cache and is announced as added.
 */
public final class PendingUpdates {
	private PendingUpdates() {
	}

	public static void process() {
		Channel inbox = AppController.getInstance().getInboxChannel();
		if (inbox != null && inbox.isRunning()) {
			return;
		}
		NestedCache cache = CacheRegistry.getServiceCache();
		ItemIndex parked = cache.getSubCache("Buffer_id");
		if (parked == null) {
			return;
		}
		Hashtable entries = parked.getEntries();
		String[] keys = new String[entries.size()];
		int n = 0;
		for (Enumeration e = entries.keys(); e.hasMoreElements();) {
			keys[n++] = (String) e.nextElement();
		}
		for (int i = 0; i < n; i++) {
			int split = keys[i].indexOf('#');
			if (split == -1) {
				continue;
			}
			String service = keys[i].substring(0, split);
			String item = keys[i].substring(split + 1);
			SavedRecord record = cache.getRecord("Buffer_id", keys[i]);
			cache.remove("Buffer_id", keys[i]);
			cache.put(service, item, record);
			EventBus.getInstance().fireEvent(service, item, (short) 1);
		}
	}
}

import java.util.Hashtable;

/**
 * The usage log: one WordCounter per advert unit or service name, kept in the store "LogStore".
 * Only names that have an entry are counted.
 */
public final class LogStore {
	private static LogStore instance;
	private Hashtable entries;

	private LogStore() {
		try {
			entries = (Hashtable) Storage.getInstance().loadObject("LogStore");
		} catch (Exception e) {
		}
		if (entries == null) {
			entries = new Hashtable();
		}
	}

	public static synchronized LogStore getInstance() {
		if (instance == null) {
			instance = new LogStore();
		}
		return instance;
	}

	/**
	 * @return the entry of the name, or null when the name is not logged
	 */
	public final WordCounter getEntry(String name) {
		if (name == null) {
			return null;
		}
		return (WordCounter) entries.get(name);
	}

	/**
	 * Stores the entry under its name and writes the log.
	 */
	public final synchronized void putEntry(WordCounter entry) {
		entries.put(entry.getName(), entry);
		try {
			Storage.getInstance().saveObject("LogStore", entries);
		} catch (RuntimeException e) {
		}
	}
}

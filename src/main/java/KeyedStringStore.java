import java.util.Enumeration;

/**
 * Looks up the string values a screen waits for: the variables kept with the saved records of
 * one service in the service cache, keyed by the service (the screen title) and the variable name.
 */
public final class KeyedStringStore {

    private static KeyedStringStore instance;

    private KeyedStringStore() {
    }

    public static KeyedStringStore getInstance() {
        if (instance == null) {
            instance = new KeyedStringStore();
        }
        return instance;
    }

    /**
     * Returns the first set value of the variable among the service's records, or null when no
     * record of the service holds it.
     */
    public static String get(String key, String name) {
        ItemIndex index;
        if (key == null || name == null || (index = CacheRegistry.getServiceCache().getSubCache(key)) == null) {
            return null;
        }
        Enumeration records = index.getEntries().elements();
        Variable v;
        String value;
        while (records.hasMoreElements()) {
            v = ((SavedRecord) records.nextElement()).findEntry(name);
            if (v != null && (value = v.getStringValue()) != null) {
                return value;
            }
        }
        return null;
    }
}

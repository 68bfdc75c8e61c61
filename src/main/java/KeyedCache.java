import java.util.Enumeration;

/**
 * <code>KeyedCache</code> implements a keyed cache of entries, each holding
 * named property handlers.
 *
 */
public final class KeyedCache extends Cache {

    /**
     * Constructs a keyed cache with a dump name. The cache always holds 20 elements.
     *
     * @param size ignored.
     * @param dumpName key for the cache inside a persistent storage.
     */
    public KeyedCache(int size, String dumpName) {
        // The size argument is ignored. Capacity is always 20.
        super(20, dumpName);
    }

    /**
     * Returns the entry related to a specific key, or <code>null</code>.
     *
     * @param key resource name.
     */
    public final synchronized ec getEntry(String key) {
        // Called from the other synchronized methods. The monitor is reentrant, so this does not
        // block.
        return (ec)get(key);
    }

    /**
     * Returns the value with the given name in the entry of a specific key,
     * or <code>null</code> if there is no such entry.
     *
     * @param key resource name.
     * @param name value name.
     */
    public final synchronized cz getValue(String key, String name) {
        cz value = null;
        
        ec entry = getEntry(key);
        if (entry != null)
            value = entry.getValue(name);
        
        return value;
    }

    /**
     * Stores a named value in the entry of a specific key, creating
     * the entry if needed.
     *
     * @param key resource name.
     * @param name value name.
     * @param value value to store.
     */
    public final synchronized void putValue(String key, String name, cz value) {
        // An entry that already exists is changed in place and then put again, so the cache
        // records the update.
        ec entry = getEntry(key);

        if (entry == null) 
            entry = new ec(key);
        
        entry.putValue(name, value);
        put(key, entry);
    }
    
    /**
     * Removes a named value from the entry of a specific key. The entry
     * is removed when it becomes empty.
     *
     * @param key resource name.
     * @param name value name.
     */
    public final synchronized void removeValue(String key, String name) {
        // Precondition: an entry for key must exist. getEntry returns null otherwise, and the next
        // line throws NullPointerException.
        ec entry = getEntry(key);
        entry.removeValue(name);
        
        // Empty entries are dropped rather than kept in the cache.
        if (entry.isEmpty())
            remove(key);
        else
            put(key, entry);
    }
    
    public final synchronized void saveAll() {
        // Every entry goes to Store under its own key before the base save. The lock keeps put and
        // remove from changing map during the walk.
        for (Enumeration e = map.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Store.getInstance().put(key, getEntry(key));
        }        
        super.saveAll();
    }
}

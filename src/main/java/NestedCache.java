import java.util.Enumeration;

/**
 * Cache structure for mapping of mappings.
 * 
 * Holds set of indices (sub-caches).
 */
public final class NestedCache extends PersistentCache {
   
    public NestedCache(int capacity, String cacheId) {
        super(capacity, cacheId);
    }
    
    /**
     * Gets required sub-cache. Actually works like regular {@link #fetch(String)} 
     * with type-cast.
     * @return prefetched index 
     */
    public synchronized ItemIndex getSubCache(String cacheId) {
        return (ItemIndex) fetch(cacheId);
    }
    
    /**
     * Fetch record from specified sub-cache.
     * @return item key binding (obtained by key) 
     */
    public synchronized SavedRecord getRecord(String cacheId, String key) {
        SavedRecord record = null;
        
        ItemIndex index;
        if ((index = getSubCache(cacheId)) != null) {
            record = index.get(key);
        }
        
        return record;
    }

    /**
     * Put record to specified sub-cache. 
     * When specified sub-cache is absent, new sub-cache is implicitly created.
     */
    public synchronized void put(String cacheId, String key, SavedRecord item) {
        // The whole sub-cache is stored back after each put, which registers a new index and
        // rewrites a changed one.
        ItemIndex index = null;
        if ((index = getSubCache(cacheId)) == null) {
            index = new ItemIndex(cacheId);
        }
        index.put(key, item);
        put(cacheId, index);
    }
    
    /**
     * Remove bound item by specified key.
     * When given sub-cache turns to be empty, it is evicted from main cache. 
     * @param cacheId pointer at sub-cache
     */
    public synchronized void remove(String cacheId, String key) {
        // cacheId must name an existing sub-cache.
        ItemIndex index = getSubCache(cacheId);
        index.remove(key);
        if (index.isEmpty()) {
            evict(cacheId);
        } else {
            put(cacheId, index);
        }
    }
    
    /**
     * Cleans-up cache instance.
     * Removes the buffer listener of every sub-cache. 
     */
    public synchronized void reset() {
        // Listeners are removed before super.reset() clears entries, while each sub-cache can
        // still be fetched by its id.
        for (Enumeration e = wrappers.keys(); e.hasMoreElements();) {
            String cacheId = (String) e.nextElement();
            EventBus.getInstance().removeBufferListener(cacheId, 
                getSubCache(cacheId));
        }
        super.reset();
    }
}

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps entries in memory through the BoundedCache structures and on disk through Storage, under
 * names starting with prefix.
 */
public class PersistentCache extends BoundedCache {
    /**
     * List containing the keys of the stores that have data saved under this
     * cache's prefix.
     */
    private Vector storedKeys = null;

    /**
     * {@inheritDoc} Constructor.
     * 
     * @param maxEntries
     *            Max number of objects to keep in memory.
     * @param prefixName
     *            Prefix for resources on disk.
     */
    public PersistentCache(final int maxEntries, final String prefixName) {
        super(maxEntries, prefixName);
    }

    /**
     * Builds a key using the prefixName.
     * 
     * @param key The key to modify.
     * @return the key used by the store to identify this entry.
     */
    private String buildKey(final Object key) {
        // The disk name is prefix plus key.toString(). For example, prefix "img_" and key 42 give
        // "img_42". Keys with equal strings share one store.
        return new StringBuffer().append(prefix).append(key.toString()).toString();
    }

    /**
     * Clears the cache and forgets the stored keys.
     */
    public synchronized void clear() {
        super.clear();
        storedKeys = null;
    }

    /**
     * Fetches an item from the cache.
     * 
     * @param key the key to find the resource data.
     * @return the resource associated to the given key, null if key doesn't
     *         exist in the cache.
     */
    public synchronized Persistable fetch(final Object key) {
        ListNode lNode;
        if (key == null) {
            throw new IllegalArgumentException();
        }

        // Use the weak ref to see if the object is still in memory.
        if ((lNode = (ListNode) wrappers.get(key)) != null) {
            Object obj = lNode.getValue();
            Persistable cached = null;

            // Make a quick type check. If the value is a Persistable
            // object, we just retrieved the tied object. Otherwise,
            // it's a weak ref and we need to extract it.
            if (obj instanceof Persistable) {
                cached = (Persistable) obj;

                // Delink it since we are moving the link back.
                lNode.unlink();
            } else {
                final WeakReference wRef = (WeakReference) obj;
                cached = (Persistable) wRef.get();
            }

            // see if resource identified by key is still in memory.
            if (cached != null) {
                // Bring the object back to the front of the list and update
                // its associated weak reference to a strong ref.
                lNode.setValue(cached);
                order.moveToFront(lNode);

                return cached;
            } else {
                // The GC took its toll and collected our object. Remove the
                // reference from cache.
                wrappers.remove(key);
            }
        }

        // If we didn't find the object in memory, fetch it from disk.
        Persistable retVal = null;
        try {
            // Use the cache prefix with the key passed in.
            if ((retVal = (Persistable) Storage.getInstance().loadObject(buildKey(key))) != null) {
                store(key, retVal, false);
            }
        } catch (final StorageException ex) {}

        return retVal;
    }

    /**
     * Removes an entry from memory and permanent storage.
     * 
     * @param key The entry to remove.
     */
    public synchronized void evict(final Object key) {
        // Memory, pending writes and disk are all cleared, so a later fetch cannot revive the
        // entry.
        if (key == null) {
            throw new IllegalArgumentException();
        }

        // Remove the entry from memory.
        wrappers.remove(key);

        // Remove any pending write of the entry.
        values.remove(key);

        // Remove the entry from disk and from storedKeys if there's something there.
        Storage.getInstance().deleteStore(buildKey(key));
        if (storedKeys != null) {
            // storedKeys holds full prefixed names, so the built name is removed, not the raw key.
            storedKeys.removeElement(buildKey(key));
        }
    }

    /**
     * Resets the cache and forgets the stored keys.
     */
    public synchronized void reset() {
        super.reset();
        storedKeys = null;
    }

    /**
     * Flushes the entire memory cache to disk.
     */
    public synchronized void flushAll() {
        // If the store hasn't been initialized, initialize it now and append
        // any
        // preexisting tags to the stored keys collection.
        if (values != null && storedKeys == null) {
            // The store list is scanned only while storedKeys is null. clear and reset null it, so
            // the next flush scans again.
            final Vector stores = Storage.getInstance().listStores();
            storedKeys = new Vector();
            for (final Enumeration e = stores.elements(); e.hasMoreElements();) {
                String next;

                // Remember any store which starts with the prefix.
                if ((next = (String) e.nextElement()).startsWith(prefix)) {
                    storedKeys.addElement(next);
                }
            }
        }

        // Save the items from memory. First load them from cache, then save
        // them to the proper store.
        for (final Enumeration e = values.keys(); e.hasMoreElements();) {
            final Object obj = e.nextElement();
            try {
                final Persistable ref = (Persistable) values.get(obj);

                final String key = buildKey(obj);
                Storage.getInstance().saveObject(key, ref);
                // Adds the full prefixed name, the same form the listStores scan collects.
                if (!storedKeys.contains(key)) {
                    storedKeys.addElement(key);
                }
            } catch (final StorageException ex) {}
        }

        // Clear list.
        values.clear();
    }
}

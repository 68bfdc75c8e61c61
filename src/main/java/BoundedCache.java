import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Caches objects with a strict limit on the number of entries it keeps
 * strongly referenced. Entries pushed out of the limit are kept only as weak
 * references.
 */
public abstract class BoundedCache {

    /**
     * Maps each key to its list node. The node holds either the value itself or a WeakReference to
     * it once pushed out of the limit.
     */
    protected Hashtable wrappers = new Hashtable();
    /**
     * Strong references to values stored with the accessed flag set.
     */
    protected Hashtable values = new Hashtable();
    protected NodeList order = new NodeList();
    private int capacity;

    /**
     * Prefix of the names of the stores belonging to this cache.
     */
    protected String prefix;

    /**
     * Creates a new cache with specified capacity and store name prefix.
     *
     * @param capacity number of objects to keep in this cache, must be
     * non-negative
     * @param prefix store name prefix, must have at least one character
     */
    protected BoundedCache(int capacity, String prefix) {

        // A capacity of zero is allowed. Then every store immediately demotes the node it just
        // added.
        if (capacity < 0 || prefix == null || prefix.length() == 0) {
            throw new IllegalArgumentException();
        }

        this.capacity = capacity;
        this.prefix = prefix;
    }

    /**
     * Stores the value in cache, setting the accessed flag appropriately.
     */
    protected synchronized void store(Object key, Persistable value, boolean accessed) {
        if (key == null || value == null) {
            throw new IllegalArgumentException();
        }

        // Every store appends a new node, so a key that is stored again leaves its previous node
        // in the order list.
        ListNode node = new ListNode(order, value);
        order.add(node);
        wrappers.remove(key);
        wrappers.put(key, node);
        if (accessed) {
            values.remove(key);
            values.put(key, value);
        }

        // At most one node, taken from the end of the order list, is weakened and unlinked per
        // call.
        if (order.getSize() > capacity || values.size() > capacity) {
            node = order.getLast();
            node.setValue(new WeakReference(node.getValue()));
            node.unlink();

            // Writing back is left to the subclass's flushAll.
            if (values.size() > capacity) {
                // The purge above didn't help
                flushAll();
            }

            // Collected entries are swept only when the map grows past twice the limit: with
            // capacity 10, that is above 22 entries.
            if (wrappers.size() > 2 * (capacity + 1)) {
                purgeCollected();
            }
        }
    }

    private void purgeCollected() {
        Object key;
        Object value;
        Enumeration enumeration = wrappers.keys();
        while (enumeration.hasMoreElements()) {
            key = enumeration.nextElement();
            value = ((ListNode) wrappers.get(key)).getValue();
            if (value instanceof WeakReference) {
                if (((WeakReference) value).get() == null) {
                    wrappers.remove(key);
                }
            }
        }
    }

    public void put(Object key, Persistable value) {
        store(key, value, true);
    }

    public abstract Persistable fetch(Object key);
    public abstract void evict(Object key);

    /**
     * Deletes all stores with this cache's prefix and empties the cache.
     */
    public synchronized void clear() {
        // Matching is by prefix only, so any store whose name merely starts with this prefix is
        // deleted too.
        Vector v = Storage.getInstance().listStores();
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            if (name.startsWith(prefix)) {
                Storage.getInstance().deleteStore(name);
            }
        }

        wrappers = new Hashtable();
        values = new Hashtable();
        order = new NodeList();
    }

    /**
     * Flushes the cache and then empties it.
     */
    public synchronized void reset() {
        // Flushing must come before the tables are replaced, since the new tables would give
        // flushAll nothing to write.
        flushAll();
        wrappers = new Hashtable();
        values = new Hashtable();
        order = new NodeList();
    }

    public abstract void flushAll();
}

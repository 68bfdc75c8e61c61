import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One sub-cache of the service cache: the saved records of one service or box, by key. Stored
 * with type id 16403.
 */
public final class ItemIndex implements Persistable, PairCallback {

    private String id;
    private Hashtable entries = new Hashtable();

    public ItemIndex() {
    }

    public ItemIndex(String id) {
        this.id = id;
    }

    public final synchronized SavedRecord get(String key) {
        return (SavedRecord) entries.get(key);
    }

    public final synchronized void put(String key, SavedRecord record) {
        entries.put(key, record);
    }

    public final synchronized void remove(String key) {
        entries.remove(key);
    }

    public final synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * The table itself, key to SavedRecord.
     */
    public final Hashtable getEntries() {
        return entries;
    }

    /**
     * Number of records still enabled.
     */
    public final synchronized int enabledCount() {
        int count = 0;
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            if (((SavedRecord) e.nextElement()).isEnabled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The records, newest first; records without a date come last.
     */
    public final synchronized SavedRecord[] getSortedItems() {
        SavedRecord[] items = new SavedRecord[entries.size()];
        int n = 0;
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            SavedRecord rec = (SavedRecord) e.nextElement();
            // insertion sort, the lists are short
            int i = n++;
            while (i > 0 && newer(rec, items[i - 1])) {
                items[i] = items[i - 1];
                i--;
            }
            items[i] = rec;
        }
        return items;
    }

    private static boolean newer(SavedRecord a, SavedRecord b) {
        Date da = a.getCreated();
        Date db = b.getCreated();
        if (da == null) {
            return false;
        }
        return db == null || da.getTime() > db.getTime();
    }

    /**
     * Buffer events: the records of an index change only through NestedCache, which stores the
     * index again, so the events need nothing here.
     */
    public final void onAdded(String key, String value) {
    }

    public final void onRemoved(String key, String value) {
    }

    public final void onChanged(String key, String value) {
    }

    public final short getTypeId() {
        return 16403;
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        id = (String) Serializer.readObject(dis);
        entries = (Hashtable) Serializer.readObject(dis);
        if (entries == null) {
            entries = new Hashtable();
        }
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        Serializer.writeObject(id, dos);
        Serializer.writeObject(entries, dos);
    }
}

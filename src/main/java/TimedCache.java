/*
 * Maps keys to time spans in a Hashtable and serializes the table with its spans. Every access to
 * the table goes through one private lock. put stores the given expiry as the span start and the
 * current time as its end. A key counts as expired once its start is set and earlier than now.
 * touch either adds a never-expiring entry or moves an existing entry's end to now. evictExpired
 * removes every expired key and returns the removed keys. The table is written as a count followed
 * by each key and its two longs, and read back in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TimedCache implements Persistable {

    private Hashtable entries;
    private Object lock = new Object();

    public TimedCache() {
        entries = new Hashtable();
    }

    public final void put(Object key, long expiryDate) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        final long now = TextUtil.currentTime();
        // The span's second argument is its start, so an expiry of -1 means the entry never
        // expires.
        Span entry = new Span(this, expiryDate, now); // '-1' means not expiring
        synchronized (lock) {
            entries.put(key, entry);
        }
    }

    public final void remove(Object key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        synchronized (this.lock) {
            entries.remove(key);
        }
    }

    public final boolean isExpired(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("null key");
        }
        synchronized (lock) {
            Span span = (Span) entries.get(key);
            if (span != null) {
                // At time 1000, a start of 900 is expired, but a start of -1 or 1500 is not;
                // unknown keys also count as not expired.
                return (span.start != -1 && span.start < TextUtil.currentTime());
            }
            return false;
        }
    }

    public final void touch(Object key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        Span span;
        synchronized (lock) {
            span = (Span) entries.get(key);
            if (span == null) {
                span = new Span(this, -1, TextUtil.currentTime()); // '-1' means not expiring
            } else {
                // Only the end changes, so touching a key never changes whether it is expired.
                span.end = TextUtil.currentTime();
            }
            entries.put(key, span);
        }
    }

    public final Vector evictExpired() {
        final Vector keys;
        synchronized (lock) {
            keys = new Vector();
            Enumeration e = entries.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                // isExpired and remove take the same lock again, which Java monitors allow for the
                // owning thread.
                if (isExpired(key)) {
                    keys.addElement(key);
                }
            }
            // Keys are removed only after the scan finishes, so the key enumeration is not walked
            // while the table changes.
            e = keys.elements();
            while (e.hasMoreElements()) {
                remove(e.nextElement());
            }
        }
        return keys;
    }

    public final void clear() {
        synchronized (lock) {
            entries.clear();
        }
    }

    public final short getTypeId() {
        return 28676;
    }

    public final void writeTo(OutputStream output) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        synchronized (this.lock) {
            out.writeInt(entries.size());
            Enumeration e = entries.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Span span = (Span) entries.get(key);
                Serializer.writeObject(key, out);
                out.writeLong(span.start);
                out.writeLong(span.end);
            }
        }
    }

    public final void readFrom(InputStream input) throws IOException {
        DataInputStream stream = new DataInputStream(input);
        synchronized (this.lock) {
            long start, end;
            int count = stream.readInt();
            // The table is replaced wholesale, so entries held before the read are discarded.
            entries = new Hashtable(count);
            for (int i = 0; i < count; i++) {
                Object name = Serializer.readObject(stream);
                start = stream.readLong();
                end = stream.readLong();
                entries.put(name, new Span(this, start, end));
            }
        }
    }
}

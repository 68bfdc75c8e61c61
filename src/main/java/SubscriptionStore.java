/*
 * Keeps subscription records by key in a single persisted instance. getInstance loads it from the
 * "Subscriptions" store on first use and falls back to an empty instance if loading fails. Every
 * subscribe or unsubscribe writes the whole instance back at once. The map is created lazily, so
 * lookups on a store that never had a subscription return false or null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class SubscriptionStore implements Persistable {

    private Hashtable subscriptions;
    private static SubscriptionStore instance;

    public static SubscriptionStore getInstance() {
        if (instance == null) {
            try {
                instance = (SubscriptionStore) Storage.getInstance().loadObject("Subscriptions");
                // The instance is written back right after a successful load.
                SubscriptionStore.save();
            } catch (StorageException ex) {
                // A failed load, such as a missing store, starts from an empty instance instead of
                // failing.
                instance = new SubscriptionStore();
            }
        }
        return instance;
    }

    public static void save() {
        if (instance == null) {
            return;
        }
        Storage.getInstance().saveObject("Subscriptions", instance);
    }

    public final void subscribe(ResourceRecord rec) {
        if (subscriptions == null) {
            subscriptions = new Hashtable();
        }
        // An existing record under the same key is replaced.
        subscriptions.put(rec.getKey(), rec);
        save();
    }

    public final void unsubscribe(String key) {
        // Without a map nothing is removed, so nothing is saved either.
        if (subscriptions != null) {
            subscriptions.remove(key);
            save();
        }
    }

    public final boolean isSubscribed(String key) {
        boolean ret = false;
        if (subscriptions != null) {
            ret = (((ResourceRecord) subscriptions.get(key)) != null);
        }
        return ret;
    }

    public final ResourceRecord getSubscription(String key) {
        ResourceRecord ret = null;
        if (subscriptions != null) {
            ret = (ResourceRecord) subscriptions.get(key);
        }
        return ret;
    }

    public final void writeTo(OutputStream output) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        Serializer.writeObject(subscriptions, out);
        // Closing the DataOutputStream also closes the caller's stream.
        out.close();
    }

    public final short getTypeId() {
        return 20484;
    }

    public final void readFrom(InputStream input) throws IOException {
        DataInputStream inputStream = new DataInputStream(input);
        subscriptions = (Hashtable) Serializer.readObject(inputStream);
        inputStream.close();
    }
}

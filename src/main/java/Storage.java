import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class Storage {

    private RecordStoreHelper connector;
    private Placeholder serializer;
    private static Storage instance = null;

    /**
     * Must run before getInstance(), which returns null until then. A second call replaces the
     * instance.
     */
    public static void init(RecordStoreHelper recordStoreConnector, Placeholder serializer) {
        instance = new Storage(recordStoreConnector, serializer);
    }

    /**
     * Retrieve the 'Storage' singleton
     *
     * @return a 'Storage' instance
     */
    public static Storage getInstance() {
        return instance;
    }

    private Storage(RecordStoreHelper recordStoreConnector, Placeholder serializationOrganizer) {
        this.connector = recordStoreConnector;
        this.serializer = serializationOrganizer;
    }

    /**
     * Returns the underlying serializer object.
     *
     * @return the serializer
     */
    public final Placeholder getSerializer() {
        return serializer;
    }

    /**
     * Saves the given object to storage
     *
     * @param name the name of the storage
     * @param obj the data that should be saved
     */
    public final synchronized void saveObject(String name, Object obj) {
        // Names must be 1 to 30 characters; a null object is rejected before anything is written.
        checkName(name);
        if (obj == null) {
            throw new IllegalArgumentException("cannot store null object");
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        try {
            Serializer.writeObject(obj, o);

            // finally synch the data with the storage
            saveBytes(name, bo.toByteArray());
        } catch (Exception err) {
            throw new StorageException("Couldn't write store: " + name);
        } catch (Error err) {
            // Errors such as OutOfMemoryError are turned into StorageException, so callers deal
            // with one unchecked exception type.
            throw new StorageException("Error: " + err.toString());
        } finally {
            try {
                bo.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the object from storage
     *
     * @param name the name of the storage
     * @return the object value
     */
    public final synchronized Object loadObject(String name) {
        // A missing store throws here, before any stream is opened.
        byte[] buffer = loadBytes(name);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(buffer));
        try {
            return Serializer.readObject(input);
        } catch (IllegalArgumentException err) {
            String error = "Illegal class ID: " + -1;
            throw new StorageException(error);
        } catch (ClassCastException err) {
            String error = "Unexpected objects found: " + name;
            throw new StorageException(error);
        } catch (Exception err) {
            String error = "Invalid record: " + name;
            throw new StorageException(error);
        } catch (Error err) {
            String error = "Error: " + err.toString();
            throw new StorageException(error);
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the given byte array to storage.
     *
     * @param name the name of the storage.
     * @param data a byte array containing the data.
     */
    public final synchronized void saveBytes(String name, byte[] data) {
        checkName(name);
        if (data == null) {
            throw new IllegalArgumentException("cannot store null data");
        }
        // The connector reports failure by returning false, which becomes a StorageException.
        if (!this.connector.save(name, data)) {
            throw new StorageException("Cannot store byte array");
        }
    }

    /**
     * Loads a byte array from the storage.
     *
     * @param name the name of the storage.
     * @return a byte array containing the storage's data.
     */
    public final synchronized byte[] loadBytes(String name) {
        byte[] ret;
        checkName(name);
        if ((ret = this.connector.load(name)) == null) {
            throw new StorageException("Cannot open storage: " + name);
        }
        return ret;
    }

    /**
     * Removes the given object from storage
     *
     * @param name the name of the storage to delete
     */
    public final synchronized void deleteStore(String name) {
        checkName(name);
        // The connector's result is ignored, so deleting an absent store is silent.
        this.connector.delete(name);
    }

    public final synchronized Vector listStores() {
        final String[] recordTables = RecordStore.listRecordStores();
        // MIDP returns null when no record stores exist; this becomes an empty vector.
        if (recordTables == null) {
            return new Vector();
        }
        Vector ret = new Vector(recordTables.length);
        for (int i = 0; i < recordTables.length; i++) {
            String candidate = recordTables[i];
            // A name containing '~' is listed only if it ends in "0", as the text before the first
            // '~'. For example, "md_a~0" gives "md_a" and "md_a~1" is skipped.
            int ending = candidate.indexOf('~');
            if (ending != -1) {
                if (candidate.endsWith("0")) {
                    ret.addElement(candidate.substring(0, ending));
                }
            } else {
                ret.addElement(candidate);
            }
        }
        return ret;
    }

    private static void checkName(String name) {
        // MIDP allows record store names of up to 32 characters; this check is stricter.
        if (name == null || name.length() == 0 || name.length() > 30) {
            throw new IllegalArgumentException("Illegal store name: " + name);
        }
    }
}

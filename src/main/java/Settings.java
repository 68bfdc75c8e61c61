import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Application settings: a table of short ids to values, kept in the store "Settings" through
 * Storage. The table is read from the store on first use after start and written only by save,
 * so starting creates no store.
 */
public final class Settings {

    public static final String FALSE_STRING = "false";

    private static final String TRUE_STRING = "true";

    private static final String STORE_NAME = "Settings";

    private static MIDlet midlet;

    private static Hashtable values;

    private Settings() {
    }

    /**
     * Keeps the MIDlet and drops the table in memory, so the next access reads the store again.
     */
    public static synchronized void start(MIDlet aMidlet) {
        midlet = aMidlet;
        values = null;
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Reads the table from the store if it is not in memory yet. A missing or unreadable store
     * gives an empty table.
     */
    public static synchronized void initCache() {
        if (values == null) {
            try {
                values = (Hashtable) Storage.getInstance().loadObject(STORE_NAME);
            } catch (StorageException e) {
                values = new Hashtable();
            }
        }
    }

    /**
     * Writes the table to the store "Settings".
     */
    public static synchronized void save() {
        initCache();
        Storage.getInstance().saveObject(STORE_NAME, values);
    }

    /**
     * Sets the value of an id; a null value removes it.
     */
    public static synchronized void put(short id, String value) {
        initCache();
        if (value == null) {
            values.remove(new Short(id));
        } else {
            values.put(new Short(id), value);
        }
    }

    /**
     * Returns the stored value of an id; when none is stored, the JAD's "Setting-<id>" value, or
     * null.
     */
    public static synchronized Object get(short id) {
        initCache();
        Object value = values.get(new Short(id));
        if (value == null && midlet != null) {
            value = midlet.getAppProperty("Setting-" + id);
        }
        return value;
    }

    public static String getString(short id) {
        Object value = get(id);
        return value == null ? null : value.toString();
    }

    /**
     * Returns the value as a number, 0 if none is set.
     */
    public static int getInt(short id) {
        String value = getString(id);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public static boolean isTrue(short id) {
        return TRUE_STRING.equals(getString(id));
    }

    /**
     * Returns the user id the server last assigned (160), sent as the client id of requests.
     */
    public static String getUserId() {
        return getString((short) 160);
    }
}

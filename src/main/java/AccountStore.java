import java.util.Hashtable;

/**
 * A copy of the account the server gave (user id, setting 160, and token, setting 161) in a
 * store of its own, "Account", which a new version's wipe of "Settings" leaves alone.
 */
public final class AccountStore {

    private static final String STORE = "Account";
    private static final short USER_ID = 160;
    private static final short TOKEN = 161;

    private static AccountStore instance;

    private AccountStore() {
    }

    public static synchronized AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    /**
     * Makes Settings and the copy agree: an account in Settings is copied to the store, and an
     * account only in the store is put back into Settings. Returns true when an account is
     * known afterwards.
     */
    public final boolean restore() {
        String user = Settings.getString(USER_ID);
        String token = Settings.getString(TOKEN);
        if (user != null) {
            Hashtable account = new Hashtable();
            account.put(new Short(USER_ID), user);
            if (token != null) {
                account.put(new Short(TOKEN), token);
            }
            Storage.getInstance().saveObject(STORE, account);
            return true;
        }
        Hashtable stored;
        try {
            stored = (Hashtable) Storage.getInstance().loadObject(STORE);
        } catch (StorageException e) {
            return false;
        }
        if (stored == null || stored.get(new Short(USER_ID)) == null) {
            return false;
        }
        Settings.put(USER_ID, (String) stored.get(new Short(USER_ID)));
        if (stored.get(new Short(TOKEN)) != null) {
            Settings.put(TOKEN, (String) stored.get(new Short(TOKEN)));
        }
        Settings.save();
        return true;
    }
}

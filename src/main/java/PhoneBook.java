/*
 * Singleton table of ServerAddress entries keyed by short server id, kept in Storage under
 * "phonebook". getInstance loads it once and falls back to an empty table. defaultActive makes
 * findEntry return entry 0 at once; a fallback to entry 0 sets it again and saves. containsNumber
 * and matchesNumber first compare a number without its SMS scheme exactly, then by substring when
 * it is not all digits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PhoneBook implements Persistable {

	private static PhoneBook instance;
	private Hashtable entries;
	/**
	 * While true, any lookup that is not defaultOnly returns entry 0.
	 */
	private boolean defaultActive;

	/**
	 * Failures to save are swallowed, so the stored copy may lag behind memory.
	 */
	public final void save() {
		try {
			Storage.getInstance().saveObject("phonebook", this);
		} catch (Exception e) {
		}
	}

	public static final PhoneBook getInstance() {
		if (instance == null) {
			try {
				instance = (PhoneBook) Storage.getInstance().loadObject("phonebook");
			} catch (Exception e) {
			}
			if (instance == null) {
				instance = new PhoneBook();
			}
		}
		return instance;
	}

	public PhoneBook() {
		entries = new Hashtable();
		defaultActive = true;
	}

	public final void disableDefault(boolean disable) {
		defaultActive = false;
	}

	/**
	 * The lookup order is: entry 5 when subscriptionOnly, then serverId, then entry 1, then entry
	 * 0, and entries 1 and 0 are used only when not defaultOnly. An expired entry counts as
	 * missing, except that with defaultOnly an expired serverId entry is still returned. Example:
	 * serverId 3 is expired and entry 1 is missing, so entry 0 is returned and defaultActive is
	 * set and saved.
	 */
	public final ServerAddress findEntry(short serverId, boolean defaultOnly, boolean subscriptionOnly) {
		ServerAddress entry = null;
		if (defaultActive && !defaultOnly) {
			entry = getEntry((short) 0);
		} else {
			if (subscriptionOnly && getEntry((short) 5) != null) {
				return getEntry((short) 5);
			}
			if ((entry = getEntry(serverId)) == null || entry.isExpired()) {
				if (!defaultOnly) {
					entry = getEntry((short) 1);
				}
			}
			if ((entry == null || entry.isExpired()) && !defaultOnly) {
				entry = getEntry((short) 0);
				defaultActive = true;
				save();
			}
		}
		return entry;
	}

	public final void store(ServerAddress entry) {
		// Entry 0 can be written only once; other ids are overwritten in place.
		if (entry.getServerId() == 0 && getEntry((short) 0) != null) {
			throw new IllegalArgumentException("trying to update existing persistent number");
		} else {
			entries.put(new Short(entry.getServerId()), entry);
		}
	}

	public final ServerAddress getEntry(short serverId) {
		// Both getEntry and removeEntry reject ids that ServerAddress.isValidId refuses, so
		// callers must pass only valid ids.
		if (!ServerAddress.isValidId(serverId)) {
			throw new IllegalArgumentException();
		}
		return (ServerAddress) entries.get(new Short(serverId));
	}

	public final void removeEntry(short serverId) {
		if (!ServerAddress.isValidId(serverId)) {
			throw new IllegalArgumentException();
		}
		entries.remove(new Short(serverId));
	}

	public final boolean containsNumber(String number) {
		String stripped = ServerAddress.stripSmsScheme(number);
		boolean result = false;
		for (Enumeration en = entries.elements(); en.hasMoreElements();) {
			ServerAddress entry = (ServerAddress) en.nextElement();
			String address = entry.getDisplayAddress();
			if (stripped.equals(address)) {
				result = true;
				break;
			}
		}

		// The substring pass runs only when no entry matched exactly and the input is not a plain
		// phone number. Example: "ref12345" matches an entry "12345", but "9912345" does not.
		if (!result) {
			for (Enumeration en = entries.elements(); en.hasMoreElements();) {
				ServerAddress entry = (ServerAddress) en.nextElement();
				String address = entry.getDisplayAddress();
				if (stripped.indexOf(address) != -1 && !isPhoneNumber(stripped)) {
					result = true;
					break;
				}
			}

		}
		return result;
	}

	/**
	 * Compared only against entry 0, using the same exact-then-substring rules; false without an
	 * entry 0.
	 */
	public final boolean matchesNumber(String number, short serverId) {
		ServerAddress entry = getEntry((short) 0);
		String stripped = ServerAddress.stripSmsScheme(number);
		boolean result = false;
		if (entry != null && stripped.equals(entry.getDisplayAddress())) {
			result = true;
		} else if (entry != null && stripped.indexOf(entry.getDisplayAddress()) != -1 && !isPhoneNumber(stripped)) {
			result = true;
		}
		return result;
	}

	/**
	 * The order of entries then flag must match readFrom.
	 */
	public final void writeTo(OutputStream out) {
		DataOutputStream dout = new DataOutputStream(out);
		Serializer.writeObject(entries, dout);
		Serializer.writeObject(new Boolean(defaultActive), dout);
	}

	public final short getTypeId() {
		return 28675;
	}

	public final void readFrom(InputStream in) {
		DataInputStream din = new DataInputStream(in);
		entries = (Hashtable) Serializer.readObject(din);
		defaultActive = ((Boolean) Serializer.readObject(din)).booleanValue();
	}

	/**
	 * True for text that is all digits with an optional leading '+'. Example: "+4412" is true and
	 * "44-12" is false.
	 */
	private boolean isPhoneNumber(String text) {
		boolean result = false;
		if (text.charAt(0) == '+' && isDigits(text.substring(1, text.length()))) {
			result = true;
		} else if (isDigits(text)) {
			result = true;
		}
		return result;
	}

	private static boolean isDigits(String text) {
		boolean result = true;
		char chars[] = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isDigit(chars[i])) {
				result = false;
				break;
			}
		}

		return result;
	}
}

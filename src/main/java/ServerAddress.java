import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One PhoneBook entry: a server id, the address requests go to (an http(s) URL or an SMS number),
 * the SMS centre as label, and an optional expiry time.
 */
public final class ServerAddress implements Persistable {
	private short serverId;
	private String address;
	private String label;
	/** Expiry time in milliseconds, or -1 for never. */
	private long expiry = -1;

	public ServerAddress() {
	}

	public ServerAddress(short serverId, String address, String label, long expiry) {
		if (!isValidId(serverId)) {
			throw new IllegalArgumentException();
		}
		this.serverId = serverId;
		this.address = address;
		this.label = label;
		this.expiry = expiry;
	}

	/**
	 * Server ids are never negative.
	 */
	public static boolean isValidId(short id) {
		return id >= 0;
	}

	/**
	 * Drops a leading "sms://" so numbers compare the same with or without the scheme.
	 */
	public static String stripSmsScheme(String address) {
		if (address != null && address.startsWith("sms://")) {
			return address.substring(6);
		}
		return address;
	}

	public final short getServerId() {
		return serverId;
	}

	public final String getAddress() {
		return address;
	}

	public final String getLabel() {
		return label;
	}

	public final String getDisplayAddress() {
		return stripSmsScheme(address);
	}

	public final boolean isExpired() {
		return expiry != -1 && TextUtil.currentTime() > expiry;
	}

	public final short getTypeId() {
		return 28674;
	}

	public final void writeTo(OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeShort(serverId);
		Serializer.writeObject(address, dos);
		Serializer.writeObject(label, dos);
		dos.writeLong(expiry);
	}

	public final void readFrom(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		serverId = dis.readShort();
		address = (String) Serializer.readObject(dis);
		label = (String) Serializer.readObject(dis);
		expiry = dis.readLong();
	}
}

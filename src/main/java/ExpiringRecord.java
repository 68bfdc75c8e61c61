import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A catalogue item whose content the server renews (reply event 8): it holds the value the new
 * children take as their key, and the time after which the content is out of date.
 */
public class ExpiringRecord extends BaseItem {
	private String value;
	/** Expiry time in milliseconds, or -1 for never. */
	private long expiry = -1;

	public ExpiringRecord() {
	}

	public ExpiringRecord(String name) {
		super(name);
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	/**
	 * A null date means the record never expires.
	 */
	public final void setExpiry(Date date) {
		expiry = date == null ? -1 : date.getTime();
	}

	public final boolean isExpired() {
		return expiry != -1 && TextUtil.currentTime() > expiry;
	}

	public final BitmapImage getBadge() {
		return null;
	}

	public short getTypeId() {
		return 1;
	}

	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		DataOutputStream dos = new DataOutputStream(out);
		Serializer.writeObject(value, dos);
		dos.writeLong(expiry);
	}

	public void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		DataInputStream dis = new DataInputStream(in);
		value = (String) Serializer.readObject(dis);
		expiry = dis.readLong();
	}
}

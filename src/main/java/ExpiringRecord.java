import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Item of a ufolder node (node type 4): a folder with its own background image, row height and
 * scroll-bar style, open until its expiry time. The server renews its content (reply event 8):
 * the new children take its value as their key, and the reply sets its value and expiry.
 */
public class ExpiringRecord extends BaseItem {
	private String value;
	private int rowHeight;
	private String scrollBarSkin;
	/** Expiry time in milliseconds, or 0 for never. */
	private long expiry;

	public ExpiringRecord() {
	}

	public ExpiringRecord(String name) {
		super(name);
	}

	/**
	 * Skin image key of the folder's background, or null.
	 */
	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	/**
	 * A null date means the record never expires. The server sets it: from then on the record is
	 * stored whole, no longer read again from the jar.
	 */
	public final void setExpiry(Date date) {
		expiry = date == null ? 0 : date.getTime();
		typeCode = null;
	}

	/**
	 * True once the expiry time (if any) has passed.
	 */
	public final boolean isExpired() {
		return expiry > 0 && TextUtil.currentTime() > expiry;
	}

	/**
	 * Height of the folder's row backdrop; 0 keeps the shared one.
	 */
	public final int getRowHeight() {
		return rowHeight;
	}

	/**
	 * Skin name of the scroll bar shown in the folder, or null.
	 */
	public final String getScrollBarSkin() {
		return scrollBarSkin;
	}

	public final BitmapImage getBadge() {
		return null;
	}

	public short getTypeId() {
		return 1;
	}

	/**
	 * After the base layout: background key, row height (Integer), scroll-bar style and the
	 * expiry time (Long, 0 for none).
	 */
	public void loadWithType(InputStream in, String path) throws IOException {
		super.loadWithType(in, path);
		readOwn(new DataInputStream(in));
	}

	public void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		if (TextUtil.isEmpty(typeCode)) {
			readOwn(new DataInputStream(in));
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		if (TextUtil.isEmpty(typeCode)) {
			DataOutputStream dos = new DataOutputStream(out);
			Serializer.writeObject(value, dos);
			Serializer.writeObject(new Integer(rowHeight), dos);
			Serializer.writeObject(scrollBarSkin, dos);
			Serializer.writeObject(new Long(expiry), dos);
		}
	}

	private void readOwn(DataInputStream dis) {
		value = (String) Serializer.readObject(dis);
		Object h = Serializer.readObject(dis);
		rowHeight = h instanceof Integer ? ((Integer) h).intValue() : 0;
		scrollBarSkin = (String) Serializer.readObject(dis);
		Object e = Serializer.readObject(dis);
		expiry = e instanceof Long ? ((Long) e).longValue() : 0;
	}
}

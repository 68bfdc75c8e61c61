import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Item;

/**
 * A form entry model: two texts (the label and the second text of the entry) and the lcdui Item
 * it builds.
 */
public abstract class ListItemBase {

	protected StatusMessage first;
	protected StatusMessage second;

	public final void setFirst(StatusMessage first) {
		this.first = first;
	}

	public final void setSecond(StatusMessage second) {
		this.second = second;
	}

	/** Writes the two texts. */
	public void writeTo(OutputStream os) {
		DataOutputStream out = os instanceof DataOutputStream ? (DataOutputStream) os : new DataOutputStream(os);
		Serializer.writeObject(first, out);
		Serializer.writeObject(second, out);
	}

	/** Reads the two texts. */
	public void readFrom(InputStream is) {
		DataInputStream in = is instanceof DataInputStream ? (DataInputStream) is : new DataInputStream(is);
		first = (StatusMessage) Serializer.readObject(in);
		second = (StatusMessage) Serializer.readObject(in);
	}

	/** Drops the built item so the next createItem builds it anew. */
	public abstract void refresh();

	/** A text telling what the entry still needs, or null when it is fine. */
	public abstract String getWarning();

	public abstract Item createItem();
}

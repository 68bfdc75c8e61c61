import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A server's answer to a purchase request (reply event 1): the choice type as code, the user id
 * as text, the items to choose from and the form pages by product id.
 */
public final class ServerMessage implements Persistable {
	private short code;
	private String text;
	private Vector items;
	private Hashtable pages;

	public ServerMessage() {
	}

	public ServerMessage(short code, String text, Vector items, Hashtable pages) {
		this.code = code;
		this.text = text;
		this.items = items;
		this.pages = pages;
	}

	public final short getCode() {
		return code;
	}

	public final String getText() {
		return text;
	}

	/**
	 * 1: confirm the user id, 2: enter a name, 3: choose among the items.
	 */
	public final short getChoiceType() {
		return code;
	}

	public final String getUserId() {
		return text;
	}

	public final Vector getItems() {
		return items;
	}

	/**
	 * Product id to FormPage, or null.
	 */
	public final Hashtable getPages() {
		return pages;
	}

	public final short getTypeId() {
		return 20488;
	}

	public final void writeTo(OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeShort(code);
		Serializer.writeObject(text, dos);
		Serializer.writeObject(items, dos);
		Serializer.writeObject(pages, dos);
	}

	public final void readFrom(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		code = dis.readShort();
		text = (String) Serializer.readObject(dis);
		items = (Vector) Serializer.readObject(dis);
		pages = (Hashtable) Serializer.readObject(dis);
	}
}

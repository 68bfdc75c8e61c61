import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The StatusMessage class holds a message code and
 * details of message context in order to perform
 * localization when it is rendered.
 */
public class StatusMessage implements Persistable {
	/** Message code. */
	private int code = -1;

	/** Message text. */
	private String message = null;

	/** Origin of message */
	private byte type = -1;

	/**
	 * Construct an empty StatusMessage.
	 */
	public StatusMessage() {
	}

	/**
	 * Create a StatusMessage.
	 * @param code Message code.
	 * @param message Message text.
	 * @param msgType Origin of message.
	 */
	public StatusMessage(int code, String message, byte msgType) {
		this.code = code;
		this.message = message;
		this.type = msgType;
	}

	/**
	 * Localize this message.
	 * @param args Message arguments.
	 * @return String message from arguments.
	 */
	public final String localize(String[] args) {
		// A code of -1 means no lookup; the stored text is returned as is and may be null.
		if (code == -1) {
			return message;
		}

		// Every branch overwrites message, so text given to the constructor is lost once localize
		// runs with a code other than -1. Types 5 and unknown types always fall through to the
		// code lookup below.
		switch (type) {
			case 1 :
				message = Localizer.getCaption(code);
				break;
			case 2 :
				// Codes 156, 163 and 164 are not listed; like any other unlisted code they reach
				// the default and use the fallback below.
				switch (code) {
					case 150 :
						message = Strings.getString(1248);
						break;
					case 151 :
						message = Strings.getString(1247);
						break;
					case 152 :
						message = Strings.getString(1249);
						break;
					case 153 :
						message = Strings.getString(1250);
						break;
					case 154 :
						message = Strings.getString(1246);
						break;
					case 155 :
						message = Strings.getString(1245);
						break;
					case 157 :
						message = Strings.getString(1256);
						break;
					case 158 :
						message = Strings.getString(1253);
						break;
					case 159 :
						message = Strings.getString(1254);
						break;
					case 160 :
						message = Strings.getString(1255);
						break;
					case 161 :
						message = Strings.getString(1251);
						break;
					case 162 :
						message = Strings.getString(1252);
						break;
					case 165 :
						message = Strings.getString(1258);
						break;
					case 166 :
						message = Strings.getString(1266);
						break;
					case 167 :
						message = Strings.getString(1262);
						break;
					case 168 :
						message = Strings.getString(1264);
						break;
					case 169 :
						message = Strings.getString(1257);
						break;
					case 170 :
						message = Strings.getString(1269);
						break;
					case 171 :
						message = Strings.getString(1268);
						break;
					case 172 :
						message = Strings.getString(1267);
						break;
					case 173 :
						message = Strings.getString(1265);
						break;
					case 174 :
						message = Strings.getString(1261);
						break;
					case 175 :
						message = Strings.getString(1263);
						break;
					case 176 :
						message = Strings.getString(1260);
						break;
					case 177 :
						message = Strings.getString(1259);
						break;
					default :
						message = null;
						break;
				}

				break;
			case 3 :
				message = Localizer.getHint(code, args);
				break;
			case 4 :
				message = Localizer.getMessage(code, args);
				break;
			case 5 :
				message = null;
				break;
			default :
				message = null;
				break;
		}

		// Make sure there is a valid message...
		if (message == null || message.equals("")) {
			message = Strings.getString(code);
		}

		return message;
	}

	/**
	 * Get the numeric code of this message.
	 * @return Message code.
	 */
	public final int getCode() {
		return code;
	}

	/**
	 * Write this object to disk.
	 * @param os Output stream.
	 * @throws IOException Error writing object.
	 */
	public final void writeTo(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		// Fields are written as int code, byte type, then message; read expects exactly this
		// order.
		out.writeInt(code);
		out.writeByte(type);
		Serializer.writeObject(message, out);
	}

	/**
	 * Get the persistable type-id for this object.
	 * @return Type-id of this object.
	 */
	public final short getTypeId() {
		// Keep this distinct from other persistable type-ids, such as Advertisement's 28673.
		return 28678;
	}

	/**
	 * Read a persistable from this stream.
	 * @param is Input stream.
	 * @throws IOException Error reading persistable.
	 */
	public final void readFrom(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);

		code = in.readInt();
		type = in.readByte();
		message = (String) Serializer.readObject(in);
	}
}

/*
 * Shows two localized strings as a cached MIDP StringItem; persistence is left to the base class.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class StringItemEntry extends ListItemBase implements Persistable {
	private StringItem item;

	public final void refresh() {
		// Clearing the cache makes the next createItem() rebuild from the current first and
		// second.
		item = null;
	}

	public final String getWarning() {
		return null;
	}

	// Built on first use and kept until refresh() drops it.
	public final Item createItem() {
		if (item == null) {
			// first becomes the label and second the text, each localized with a null argument
			// array.
			item = new StringItem(first.localize((String[]) null), second.localize((String[]) null));
		}
		return item;
	}

	public final void writeTo(OutputStream output) {
		super.writeTo(output);
	}

	public final short getTypeId() {
		return 20493;
	}

	public final void readFrom(InputStream input) {
		super.readFrom(input);
	}
}

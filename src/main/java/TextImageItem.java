/*
 * A form field that shows one image, loaded by AppHelper.loadImage from the stored text, both in
 * getItems and in getValue. The text is stored after the base fields, using Serializer.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public class TextImageItem extends ComponentBase {

	private String text;
	public TextImageItem(String title, BaseScreen screen) {
		super(title, screen);
	}
	public TextImageItem() {
	}

	public final void setText(String text) {
		this.text = text;
	}
	public final Object getValue() {
		return AppHelper.loadImage(text);
	}
	
	public final Item[] getItems() {
		// Each call loads the image again and wraps it in a new ImageItem.
		ImageItem ii = new ImageItem(null, AppHelper.loadImage(text), Item.LAYOUT_DEFAULT, null);
		return new Item[]{ii};
	}

	public final void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		DataInputStream din = new DataInputStream(in);
		text = (String) Serializer.readObject(din);
	}

	public final void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		DataOutputStream dout = new DataOutputStream(out);
		Serializer.writeObject(text, dout);
	}	
	
	public final short getTypeId() {
		return 16396;
	}
}

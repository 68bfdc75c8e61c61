/*
 * Displayable element that holds an image label. getContent loads that image and wraps it in a
 * Backdrop each time it is called. readFrom and writeTo store only the label, through Serializer.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public class ImageElement extends BaseElement {

	private String label;

	public ImageElement(BaseScreen parent) {
		super(parent);
	}

	public ImageElement() {
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * A new image is loaded on every call; nothing is cached here.
	 */
	public final BaseCanvas getContent() {
		Image img = AppHelper.loadImage(label);
		BitmapImage bimg = new BitmapImage(img);
		return new Backdrop(bimg, (short) 0, 20);
	}

	public final short getTypeId() {
		return (short) (0x4000 | 5);
	}

	/**
	 * Reads exactly the one object that writeTo writes.
	 */
	public final void readFrom(InputStream in) {
		DataInputStream din = new DataInputStream(in);
		label = (String) Serializer.readObject(din);
	}

	public final void writeTo(OutputStream out) {
		DataOutputStream dout = new DataOutputStream(out);
		Serializer.writeObject(label, dout);
	}
}

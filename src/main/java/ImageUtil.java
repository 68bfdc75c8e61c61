import javax.microedition.lcdui.Image;

/**
 * Image helpers for the toolkit.
 */
public final class ImageUtil {

	private ImageUtil() {
	}

	/**
	 * Scales the image to fit in w by h, keeping its aspect ratio. Null for a null image or an
	 * empty box.
	 */
	public static BitmapImage scaleToFit(BitmapImage image, int w, int h) {
		if (image == null || w < 1 || h < 1) {
			return null;
		}
		int iw = image.getWidth();
		int ih = image.getHeight();
		int sw = w;
		int sh = ih * w / iw;
		if (sh > h) {
			sh = h;
			sw = iw * h / ih;
		}
		return image.scale(Math.max(sw, 1), Math.max(sh, 1));
	}

	public static BitmapImage decodeImage(byte[] data) {
		return new BitmapImage(Image.createImage(data, 0, data.length));
	}
}

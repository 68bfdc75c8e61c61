/*
 * Full-screen splash canvas that shows an image and a loading text that grows by one dot per
 * appendDot call. show and hide manage the single static instance through DisplayManager. paint
 * loads the image on first use and fixes the text position on its first run; until then appendDot
 * repaints the whole screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

	private Image splashImage;
	private Font font;
	private final StringBuffer loadingText;

	private int textX;
	private int textY;
	private static SplashCanvas instance = null;

	public SplashCanvas() {
		loadingText = new StringBuffer(Strings.getString(746));
		textX = -1;
		textY = -1;
	}

	public static void show() {
		instance = new SplashCanvas();
		instance.setFullScreenMode(true);
		DisplayManager.getInstance().setSize(instance.getWidth(), instance.getHeight());
		DisplayManager.getInstance().show(instance);
	}

	public static void hide() {
		if (instance != null) {
			DisplayManager.getInstance().remove(instance);
			instance = null;
		}
	}

	public static void appendDot() {
		if (instance != null) {
			instance.loadingText.append('.');
			if (instance.textX != -1) {
				// After the first paint, only the strip holding the text is repainted.
				instance.repaint(0, instance.textY, instance.getWidth(), instance.font.getHeight());
			} else {
				instance.repaint();
			}
		}
	}

	protected final void paint(Graphics g) {
		if (splashImage == null) {
			try {
				splashImage = Image.createImage("/graphics/SplashScreen.jpg");
			} catch (IOException e) {
			}
		}
		// The strip repaint also starts at x 0, so the image is redrawn under the text before it
		// is drawn.
		if (g.getClipX() == 0) {
			g.drawImage(splashImage, 0, 0, 0);
		}
		if (font == null) {
			font = g.getFont();
		}
		// The position comes from the starting text width. Example: width 176 and text width 60
		// give textX 59.
		if (textX == -1) {
			textX = getWidth() / 2 - font.stringWidth(loadingText.toString()) / 2 + 1;
			textY = getHeight() - font.getHeight() - 5;
		}
		// The paid layout mirrors the position, so the right end stays fixed and new dots extend
		// the text to the left. Example: textX 59 and width 60 on a 176-wide screen give x 57.
		if (AppHelper.isPaidVersion()) {
			int textWidth = font.stringWidth(loadingText.toString());
			g.drawString(loadingText.toString(), getWidth() - textX - textWidth, textY, 0);
		} else {
			g.drawString(loadingText.toString(), textX, textY, 0);
		}
	}
}

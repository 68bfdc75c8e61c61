import javax.microedition.lcdui.Font;

/**
 * Metrics of the scrolling ticker strip: its font, height, top offset, step and tick interval.
 * No skin key is known for them, so they follow from the plain small system font.
 */
public final class ConfigValues {

	private static ConfigValues instance = null;

	private final FontExt font;
	private final int tickerHeight;

	private ConfigValues() {
		font = new FontExt(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0);
		tickerHeight = font.getLineHeight() + 4;
	}

	public static synchronized ConfigValues getInstance() {
		if (instance == null) {
			instance = new ConfigValues();
		}
		return instance;
	}

	public final FontExt getStyledFont() {
		return font;
	}

	/** Scheduler ticks (100 ms each) between two steps; at least 1. */
	public final int getScrollInterval() {
		return 1;
	}

	/** Pixels per step; the sign is the direction (negative: to the left). */
	public final int getScrollStep() {
		return -2;
	}

	public final int getTickerHeight() {
		return tickerHeight;
	}

	public final int getTickerTop() {
		return 0;
	}

	/** Height of the whole strip; the main area starts below it. */
	public final int getStripHeight() {
		return getTickerTop() + tickerHeight;
	}

	/** Row height of the ticker item. */
	public final int getItemHeight() {
		return tickerHeight;
	}

	/** Top offset of the ticker item. */
	public final int getItemTop() {
		return getTickerTop();
	}
}

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends BaseCanvas {
	/** Current text to show */
	private String text;

	/** Current font attributes */
	private FontExt font;

	/** Current max width */
	private int maxWidth = Integer.MAX_VALUE;

	/** Alignment. */
	private int alignFlags;

	/** Current line table */
	private Vector lines;

	/** Current cached line table width */
	private int cachedWidth;

	/** Top offset */
	private int topOffset = 0;

	/**
	 * Constructor.
	 */
	public TextLabel() {
	}

	/**
	 * Set a fixed top offset used for layout and clipping.
	 * 
	 * @param clipTop Ignored.
	 */
	public final void resetOffset(int clipTop) {
		// The offset is always 10 whatever clipTop is; paint subtracts it from the height and
		// getBoundsHeight adds it back.
		topOffset = 10;
	}

	/**
	 * Set the content of this TextLabel.
	 * @param initText  Text to show.
	 * @param initFont  Font to use.
	 * @param wrapWidth Wrap lines longer than this.
	 * @param flags Alignment flags.
	 */
	public final void setContent(String initText, FontExt initFont, int wrapWidth, int flags) {
		text = initText;
		font = initFont;
		maxWidth = wrapWidth;
		alignFlags = flags;
		// Clearing the cached lines makes the next getLines call rewrap, even at an unchanged
		// width, because the text or font may have changed.
		lines = null;
		clearLayout();
	}

	/**
	 * Get the current set of lines.
	 * @param width Target paint width.
	 * @return Vector of wrapped lines.
	 */
	private Vector getLines(int width) {
		// Wrapped lines are cached per paint width and rebuilt only when the width changes or
		// setContent cleared them.
		if (lines == null || width != cachedWidth) {
			lines = font.wrapText(text, width, maxWidth);
			cachedWidth = width;
		}
		return lines;
	}

	/**
	 * Paint this TextLabel.
	 * @param g Graphics area.
	 */
	public final void paint(Graphics g) {
		int width = getBounds().getWidth();
		int height = getBounds().getHeight() - topOffset;

		if (width == 0 || text == null || font == null) {
			return;
		}

		Vector vec = getLines(width);

		int lineHeight = font.getLineHeight();
		// Only whole lines count; a 50 pixel area with 12 pixel lines gives 4.
		int lineCount = height / lineHeight;

		// Calculate maximum lines and vertical center
		int drawTop = topOffset;

		int drawFlags = alignFlags;

		if ((alignFlags & Graphics.VCENTER) != 0) {
			// Text is drawn with TOP instead of VCENTER, the block is
			// centered by moving the start line
			drawFlags &= ~Graphics.VCENTER;
			drawFlags |= Graphics.TOP;
			// Moves the start down by half the unused lines. With 4 lines fitting, 2 lines of
			// text, line height 12 and offset 10, drawing starts at 10 + (2 * 12) / 2 = 22. More
			// text than fits makes the shift negative.
			drawTop += ((lineCount - vec.size()) * lineHeight) / 2;
		} else if ((alignFlags & Graphics.BOTTOM) != 0) {
			drawTop = height - (vec.size() - 1) * lineHeight;
		}

		// Calculate text x position
		int drawX = 0;
		if ((alignFlags & Graphics.HCENTER) != 0) {
			drawX = width / 2;
		} else if ((alignFlags & Graphics.RIGHT) != 0) {
			drawX = width;
		}

		// Render the lines
		int clipYU = g.getClipY() - lineHeight - topOffset;
		int clipYL = g.getClipHeight() + g.getClipY();

		Enumeration lines = vec.elements();
		while (lines.hasMoreElements()) {
			String line = (String) lines.nextElement();

			if (drawTop < clipYU) {
				drawTop += lineHeight;
			} else if (drawTop > clipYL) {
				// Lines only move downwards, so nothing after this one can fall inside the clip.
				break;
			} else {
				font.drawText(g, line, drawX, drawTop, drawFlags);
				drawTop += lineHeight;
			}
		}
	}

	/**
	 * Calculate the bounds height for the TextLabel.
	 * @param width Target paint width.
	 * @return Bounds height.
	 */
	public final int getBoundsHeight(int width) {
		if (width == 0 || text == null || font == null) {
			return 0;
		}

		// Limit to the current bounds width
		Bounds clientBounds = getBounds();
		// Capped at the bounds width so the height comes from the same wrapping that paint uses.
		if (clientBounds != null && clientBounds.getWidth() < width) {
			width = clientBounds.getWidth();
		}

		// For example, 3 lines of height 12 plus the offset of 10 give 46.
		return font.getLineHeight() * getLines(width).size() + topOffset;
	}

	/**
	 * A key press, ignored.
	 * @param keyCode The key code.
	 * @param gameAction Its game action.
	 */
	public final void keyPressed(int keyCode, int gameAction) {
	}
}

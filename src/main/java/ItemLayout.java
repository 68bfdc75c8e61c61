import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemLayout extends BaseCanvas {
	/** The renderable items */
	private Vector items;
	/** The total height of the rows */
	private int totalHeight = 0;
	/** The segregated rows */
	private TextBlock[] rows = null;
	/*
	 * @see BaseCanvas#keyPressed(int, int)
	 */
	public final void keyPressed(int keyCode, int gameAction) {
	}
	/**
	 * Constructs the individual rows.
	 * @param width the optimal width of each row
	 * @param items the items to build
	 * @param idx an index of the current items
	 * @return the rows
	 */
	private TextBlock[] buildRows(int width, Vector items, int idx) {
		// Each call splits off one block and then recurses. The call that finds items empty
		// allocates the array at its depth, so there is exactly one slot per block. For example,
		// three blocks give length 3, and slots 2, 1 and 0 are filled while unwinding. The
		// recursion only ends if each split removes what it uses from items.
		TextBlock[] r;
		if(items != null && !items.isEmpty()) {
			TextBlock tb = TextBlock.split(items, width);
			r = buildRows(width, items, idx + 1);
			r[idx] = tb;
			// Accumulates the same getWidth value that paint advances y by for each row.
			totalHeight += tb.getWidth();
		}
		else r = new TextBlock[idx];
		return r;
	}
	
	/**
	 * Accessor for the items field
	 * @param items the items to set
	 */
	public final void setItems(Vector items) {
		this.items = items;
		clearLayout();
	}

	/*
	 * @see BaseCanvas#paint(Graphics)
	 */
	public final void paint(Graphics g) {
		int width = getBounds().getWidth();
		// Builds the rows on the first paint with a nonzero width.
		getBoundsHeight(width);
		int startY = g.getClipY();
		int endX = g.getClipHeight() + g.getClipY();
		int y = 0;
		// Stops at the clip bottom. Rows above the clip top are not drawn but still advance y.
		for(int i = 0, c = rows == null ? 0 : rows.length; i < c && y < endX; i++) {
			TextBlock b = rows[i];
			if(y + b.getWidth() > startY) {
				TextLine[] lines = b.getLines();
				if(lines != null && lines.length > 0 && width != 0) {
					// Matches the 5 pixel margin subtracted when the rows were built.
					int x = 5;
					for(int k = 0; k < lines.length; k++) {
						TextLine line = lines[k];
						FontExt font = line.getFont();
						font.drawText(g, line.getText(), x, y, Graphics.TOP | Graphics.LEFT);
						x += line.getTextWidth();
					}
				}
			}
			y += b.getWidth();
		}
	}
	
	/*
	 * @see BaseCanvas#getBoundsHeight(int)
	 */
	public final int getBoundsHeight(int width) {
		int h = 0;
		if(width != 0) {
			// Rows are built once only. Items are dropped afterwards, so later width changes or
			// setItems calls do not rebuild them.
			if(rows == null) {
				// keep a 5 pixel margin on both sides
				int rowWidth = width - 5 - 5;
				rows = buildRows(rowWidth, items, 0);
				items = null;
			}
			h = totalHeight;
		}
		return h;
	}
}

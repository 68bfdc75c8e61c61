/*
 * Draws a bordered text table from a flat list of values that fill the table row by row. The
 * constructor pads the list to whole rows, stores it as per-column arrays, and sizes each column
 * to its widest cell plus padding, marking each column that contains a number. When the table is
 * wider than its bounds, paint shrinks columns, picking which one gives way from those marks. It
 * then draws only the rows that meet the clip.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TableLayout extends BaseCanvas {

	private final String[][] cells;
	private final FontExt font;
	private final int rowCount;
	private final int[] columnWidths;

	private int totalWidth = 0;
	private final int rowHeight;

	private int linkedColumns = 0;

	public TableLayout(Vector aValues, int aColumnCount) {

		if (aValues == null) {

			aValues = new Vector();
		}

		// An empty list becomes one empty cell, so the table always has at least one row.
		if (aValues.size() == 0) {

			aValues.addElement("");
		}

		if (aColumnCount < 1) {

			aColumnCount = 1;
		}

		// For example, 5 values in 2 columns get one "" added, giving 3 rows.
		while (aValues.size() % aColumnCount != 0) {

			// A short last row is filled with empty cells.
			aValues.addElement("");
		}

		final int size = aValues.size();

		columnWidths = new int[aColumnCount];

		rowCount = aColumnCount == 0 ? 0 : size / aColumnCount;

		// Indexed [column][row]: value i goes to column i % count and row i / count.
		cells = new String[aColumnCount][rowCount];

		for (int i = 0; i < size; i++) {

			final int column = i % aColumnCount;
			final int row = i / aColumnCount;

			cells[column][row] = (String) aValues.elementAt(i);
		}

		font = SkinManager.getInstance().getActiveSkin().getFontSpec(
				(short) 406);
		// One text line plus CELL_V_PADD above and below; a 14-pixel line gives 20-pixel rows.
		rowHeight = font.getLineHeight() + CELL_V_PADD * 2;

		computeColumnWidths();
	}

	public final String toString() {

		if (cells.length == 0) {

			return "<empty table>";
		}

		final StringBuffer sb = new StringBuffer("|");

		for (int i = 0; i < rowCount; i++) {

			for (int j = 0; j < cells.length; j++) {

				sb.append(cells[j][i]).append('|');
			}
		}

		return sb.toString();
	}

	private void computeColumnWidths() {

		totalWidth = 0;

		for (int column = 0; column < cells.length; column++) {

			int maxWidth = 0;
			boolean linked = false;

			final String[] columnCells = cells[column];

			for (int i = 0; i < columnCells.length; i++) {

				final String cellValue = columnCells[i];
				final int w = font.getFont().stringWidth(cellValue);

				if (w > maxWidth) {

					maxWidth = w;
				}

				// A column is marked once any of its cells parses as a number; the flag stops it
				// being marked again.
				if (linked == false && TextUtil.parseLong(cellValue) != null) {

					// one hex digit per column: 0x1, 0x10, 0x100
					linkedColumns |= 1 << (column * 4);
					linked = true;
				}
			}

			// For example, a widest cell of 40 pixels gives a column width of 44.
			columnWidths[column] = maxWidth + 2 * CELL_H_PADD;

			totalWidth += columnWidths[column];
		}
	}

	public final int getBoundsHeight(int aWidth) {

		// The width is ignored because each cell shows one line, so the height depends only on the
		// row count plus 5 pixels.
		return rowCount * rowHeight + 5;
	}

	public final void paint(Graphics aGraphics) {

		int availWidth = getBounds().getWidth() - (2 * TABLE_H_PADD);

		// Only two- and three-column tables are adjusted; other column counts keep their measured
		// widths.
		if (availWidth < totalWidth) {
			/*
			 * The table is wider than the available space: tune column sizes
			 * depending on which columns contain information links
			 */
			if (cells.length == 2) {

				// With only column 0 marked, it keeps its width and column 1 takes the rest: 100
				// available and 30 kept leaves 70.
				if (linkedColumns == 1 << 0) {

					columnWidths[1] = availWidth - columnWidths[0];

				} else if (linkedColumns == 1 << 4) {

					columnWidths[0] = availWidth - columnWidths[1];

				} else if (linkedColumns == (1 << 4 | 1 << 0)
						|| linkedColumns == 0) {

					// When both columns or neither are marked, distributeWidth lets the narrower
					// one keep its width.
					distributeWidth(0, 1, availWidth);
				}

			} else if (cells.length == 3) {

				if (linkedColumns == 1 << 0) {

					// When one of three columns is marked, it keeps its width and the other two
					// share what remains.
					distributeWidth(1, 2, availWidth - columnWidths[0]);

				} else if (linkedColumns == 1 << 4) {

					distributeWidth(0, 2, availWidth - columnWidths[1]);

				} else if (linkedColumns == 1 << 8) {

					distributeWidth(0, 1, availWidth - columnWidths[2]);

				} else if (linkedColumns == (1 << 4 | 1 << 0)) {

					// Two marked columns keep their widths and the unmarked one takes the rest.
					columnWidths[2] = availWidth - columnWidths[0]
							- columnWidths[1];

				} else if (linkedColumns == (1 << 8 | 1 << 0)) {

					columnWidths[1] = availWidth - columnWidths[0]
							- columnWidths[2];

				} else if (linkedColumns == (1 << 8 | 1 << 4)) {

					columnWidths[0] = availWidth - columnWidths[1]
							- columnWidths[2];

				} else if (linkedColumns == 0 || linkedColumns == (1 << 8
						| 1 << 4 | 1 << 0)) {

					// With all columns or none marked, the narrowest keeps its width and the other
					// two share the rest; on a tie the first of the tied columns keeps its width.
					if (columnWidths[0] <= columnWidths[1]
							&& columnWidths[0] <= columnWidths[2]) {

						availWidth -= columnWidths[0];

						distributeWidth(1, 2, availWidth);

					} else if (columnWidths[1] <= columnWidths[0]
							&& columnWidths[1] <= columnWidths[2]) {

						availWidth -= columnWidths[1];

						distributeWidth(0, 2, availWidth);

					} else if (columnWidths[2] <= columnWidths[0]
							&& columnWidths[2] <= columnWidths[1]) {

						availWidth -= columnWidths[2];

						distributeWidth(0, 1, availWidth);

					} else {

						columnWidths[0] = availWidth / 3;
						columnWidths[1] = availWidth / 3;
						columnWidths[2] = availWidth / 3;
					}
				}
			}

			final int[] tempColumns = columnWidths;

			// Recomputed because the adjusted widths stay in columnWidths and the total is
			// compared again on the next paint.
			totalWidth = 0;

			// Recalculate total
			for (int i = 0; i < tempColumns.length; i++)
				totalWidth += tempColumns[i];

		}

		// border color
		aGraphics.setColor(0);
		// translate graphics to the left side of bounds
		aGraphics.translate(TABLE_H_PADD, 0);

		final int absoluteClipY = aGraphics.getClipY();
		final int clipBottom = absoluteClipY + aGraphics.getClipHeight();

		int y = 0;
		// по рядам
		for (int row = 0; row < rowCount; row++) {
			// если за экран - прерываем вывод
			if (y > clipBottom) {
				break;
			}

			// only draw if row will intersect the clip
			if (y + rowHeight >= absoluteClipY) {

				int x = 0;
				// по колонкам
				for (int column = 0; column < cells.length; column++) {

					String cellValue = cells[column][row];
					int cellWidth = columnWidths[column];

					// A height of one line gives maxLines 1 in drawText, so each cell shows only
					// its first wrapped line.
					drawText(aGraphics, font,
					// text
							cellValue,
							// x
							x + CELL_H_PADD,
							// y
							y + CELL_V_PADD,
							// wrap width
							cellWidth - 3,
							// available height
							font.getLineHeight(),
							// anchor
							Graphics.TOP | H_ALIGN);

					// выводим рамку
					aGraphics.drawRect(x, y, cellWidth, rowHeight);
					// сдвигаем Х
					x += cellWidth;
				}
			}
			// сдвигаем базовую точку y
			y += rowHeight;
		}
	}

	/**
	 * Draws text wrapped to the given width, as many lines as fit into the
	 * given height.
	 */
	private static void drawText(Graphics aGraphics, FontExt aFont,
			String aText, int aX, int aY, int aWidth, int aHeight, int anAnchor) {

		int lineHeight = aFont.getLineHeight();

		final int maxLines = aHeight / lineHeight;

		final Vector lines = aFont.wrapText(aText, aWidth, maxLines);

		if ((anAnchor & Graphics.VCENTER) != 0) {

			anAnchor = (anAnchor & ~Graphics.VCENTER) | Graphics.TOP;

			// Centres the lines in the box: with 3 lines available, 1 used and 12-pixel lines, the
			// text moves down 12 pixels.
			aY += (maxLines - lines.size()) * lineHeight / 2;

		} else if (maxLines > 1
				&& (aHeight - maxLines * lineHeight) / (maxLines - 1) > 0) {

			// Line spacing grows by one pixel when the leftover height gives each gap between
			// lines at least one pixel.
			lineHeight++;
		}

		final Enumeration lineEnum = lines.elements();

		while (lineEnum.hasMoreElements()) {

			aFont.drawText(aGraphics, (String) lineEnum.nextElement(), aX,
					aY, anAnchor);

			aY += lineHeight;
		}
	}

	/**
	 * Divide available width between columns.
	 */
	private void distributeWidth(int aLinked, int aUnlinked, int aWidth) {

		/*
		 * The narrower column keeps its width, the other one takes the rest
		 */
		boolean takeFirst = columnWidths[aLinked] < columnWidths[aUnlinked];

		// Widths 30 and 80 with 100 available keep 30 and set the other to 70; on a tie, the
		// aUnlinked column keeps its width.
		if (takeFirst) {

			columnWidths[aUnlinked] = aWidth - columnWidths[aLinked];

		} else {

			columnWidths[aLinked] = aWidth - columnWidths[aUnlinked];
		}
	}

	private static final int CELL_H_PADD = 2;
	private static final int CELL_V_PADD = 3;
	private static final int TABLE_H_PADD = 5;
	/**
	 * Paid builds align cell text to the right, all others to the left.
	 */
	private static final int H_ALIGN = AppHelper.isPaidVersion() ? Graphics.RIGHT
			: Graphics.LEFT;
}

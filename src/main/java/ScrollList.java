/*
 * Abstract scrolling list that draws a fixed number of row views over a larger data set.
 * keyPressed passes up and down moves to the subclass's onKey. navigate moves or wraps the
 * selection, sometimes onto the ticker, then refresh works out scrollOffset and gives each view
 * its row index. The settled flag is cleared by changes and set by navigate, and getSelectedIndex
 * calls onKey(0) while it is clear. drawItem is a shared static painter for a single row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract list that shows a window of itemCount item views over getTotalItems() rows. The
 * selected row index is kept in selectedIndex, and scrollOffset is the first row shown.
 */
public abstract class ScrollList extends ComponentContainer {

	/**
	 * Cleared by setItemCount, setSelectedIndex and invalidate, and set only at the end of
	 * navigate.
	 */
	private boolean settled;

	/**
	 * Number of view slots on screen, not data rows; getTotalItems gives the rows.
	 */
	private int itemCount;
	private ListItemView items[];
	protected final ScrollIndicator scrollBar;
	private int scrollOffset;
	private int selectedIndex;

	/**
	 * Only stored and read back here, through setReady and isReady.
	 */
	private boolean ready;

	/**
	 * Static, so the last row background fetched is shared by every list.
	 */
	private static BitmapImage backgroundImage;

	public ScrollList() {
		settled = false;
		ready = false;

		scrollBar = new ScrollIndicator(true, "main_scroll");
		items = null;
		selectedIndex = 0;
		scrollOffset = 0;

	}

	/**
	 * A zero count is rejected, and the same count keeps the current views. Otherwise every child
	 * is removed, not only the old views, and new views with empty bounds are added;
	 * layoutChildren must then place them.
	 */
	public void setItemCount(int cnt) {
		if (cnt == 0) {
			throw new IllegalArgumentException();
		}
		if (itemCount == cnt) {
			return;
		}
		itemCount = cnt;
		releaseItems();
		items = new ListItemView[cnt];
		for (int i = 0; i < cnt; i++) {
			ListItemView item = new ListItemView(this);
			item.setBounds(new Bounds());
			addChild(item, false);
			items[i] = item;
		}
		settled = false;
	}

	/** Drops the item views and every other child. */
	public final void releaseItems() {
		removeAllChildren();
	}

	public final int getItemCount() {
		return itemCount;
	}

	public final void setReady(boolean ready) {
		this.ready = ready;
	}

	protected final boolean isReady() {
		return ready;
	}

	/**
	 * Ignored while the list is empty. The index is stored without a range check; navigate, which
	 * treats direction 0 as no move, can bring it back into range.
	 */
	public final void setSelectedIndex(int i) {
		if (getTotalItems() == 0) {
			return;
		}
		selectedIndex = i;
		invalidate();
	}

	public final int getSelectedIndex() {
		ensureValid();
		return selectedIndex;
	}

	/**
	 * Key 0 is passed as a no-move request, since navigate takes direction 0 to mean stay in
	 * place.
	 */
	protected final void ensureValid() {
		if (!settled) {
			onKey(0);
		}
	}

	protected final void invalidate() {
		settled = false;
	}

	public abstract void paint(Graphics g, SkinLoader skin, int index, boolean focused, int width, int height);

	/**
	 * Game actions 1 and 6 are Canvas.UP and Canvas.DOWN in MIDP; other keys are ignored.
	 */
	public final void keyPressed(int keyCode, int gameAction) {
		switch (gameAction) {
		case 1:
		case 6:
			onKey(gameAction);
			break;
		default:
			break;
		}
	}

	public abstract void onKey(int key);

	/**
	 * Static painter for one list row, shared by all lists. AppHelper.isIconColumnMirrored() and
	 * isPaidVersion() switch which side the icon column and the text anchor use.
	 */
	public static void drawItem(Graphics g, SkinLoader skin, boolean selected, int width, int height, BitmapImage icon,
			BitmapImage svcIcon, String primaryText, String secondaryText, boolean treeStyle, boolean indented, int cornerFlags,
			Object bgId, int listStyle, int borderFlags, boolean disabled) {
		int iconInset = 0;
		if (treeStyle && indented) {
			// Extra inset for the icon, read from skin value 121, applies only to indented tree
			// rows.
			iconInset = skin.getInt((short) 121, 0);
		}

		int fillColor = 0;
		if (fillColor != 0) {
			g.setColor(fillColor);
			g.fillRect(0, 0, width, height);
		}

		// Selected rows use background id 220 unless one is given. When the skin returns no image,
		// the Integer colour at skin value 104 fills the row instead.
		if (selected) {
			if (bgId == null) {
				bgId = new Short((short) 220);
			}
			if (bgId != null) {
				backgroundImage = skin.getImage(bgId, width, height, (short) 1);
			}
			if (backgroundImage != null) {
				backgroundImage.draw(g, 0, 0);
			} else {
				Object bgColor = skin.getValue((short) 104);
				if (bgColor instanceof Integer) {
					g.setColor(((Integer) bgColor).intValue());
					g.fillRect(0, 0, width, height);
				}
			}
		}
		g.setColor(0x000000);

		int rightInset = 0;
		int leftInset = 0;
		int iconSpacing;
		if (treeStyle) {
			iconSpacing = 1;
		} else {
			iconSpacing = 2;
		}
		// Icon size is capped by the skin value and by the row height minus padding. Example:
		// treeStyle with skin value 32 and height 40 gives spacing 1, max 32, gap 34, halfIcon 17.
		int maxIconHeight = Math.min(skin.getInt((short) 102, treeStyle ? 32 : 42), height - 2 * iconSpacing);
		int iconGap = 2 * iconSpacing + maxIconHeight;
		// When mirrored, the icon column is at the left, centred at halfIcon + iconInset, and
		// rightInset holds its gap, which left-anchored text starts after. Otherwise the icon is
		// at the right, and leftInset holds the gap used by right-anchored text. Example: width
		// 176 and gap 34, not mirrored, put the icon centre at 159.
		if (AppHelper.isIconColumnMirrored()) {
			rightInset += iconGap;
		} else {
			leftInset += iconGap;
		}
		int halfIcon = iconGap / 2;
		int iconCenterX = AppHelper.isIconColumnMirrored() ? halfIcon + iconInset : width - halfIcon - iconInset;
		int middleY = height / 2;
		// Tree connectors are two pixels wide at x 8 from the icon side. borderFlags 0x10 draws
		// the lower vertical half and 0x100 the horizontal link to the icon centre. cornerFlags
		// needs 0x100 set; bit 1 then adds the upper half and 0x10 the lower half.
		if (treeStyle) {
			g.setColor(0x3D9140);
			int lineX = AppHelper.isIconColumnMirrored() ? 8 : width - 8;
			if ((borderFlags & 0x10) == 16) {
				g.drawLine(lineX, middleY, lineX, height);
				int secondLineX = AppHelper.isIconColumnMirrored() ? lineX - 1 : lineX + 1;
				g.drawLine(secondLineX, middleY, secondLineX, height);
			}
			if ((borderFlags & 0x100) == 256) {
				g.drawLine(lineX, height / 2, iconCenterX, height / 2);
				g.drawLine(lineX, height / 2 + 1, iconCenterX, height / 2 + 1);
			}
			if ((cornerFlags & 0x100) == 256) {
				int secondLineX = AppHelper.isIconColumnMirrored() ? lineX - 1 : lineX + 1;
				if ((cornerFlags & 1) == 1) {
					g.drawLine(lineX, 0, lineX, height / 2);
					g.drawLine(secondLineX, 0, secondLineX, height / 2);
				}
				if ((cornerFlags & 0x10) == 16) {
					g.drawLine(lineX, height / 2, lineX, height);
					g.drawLine(secondLineX, height / 2, secondLineX, height);
				}
			}
		}

		// Draw main and service icons
		if (icon != null || svcIcon != null) {
			BitmapImage scaledIcon = icon;
			if (scaledIcon != null) {
				scaledIcon = ImageUtil.scaleToFit(scaledIcon, maxIconHeight, maxIconHeight);
				if (scaledIcon != null) {
					scaledIcon.drawAnchored(g, iconCenterX, middleY, 3);
				}
			}
			BitmapImage scaledSvc = svcIcon;
			if (scaledSvc != null) {
				// The service badge is scaled to a quarter of the icon size and placed above and
				// beside it. Example: maxIconHeight 32 gives an 8-pixel badge at iconCenterX - 6
				// and middleY - 16.
				scaledSvc = ImageUtil.scaleToFit(scaledSvc, maxIconHeight / 4, maxIconHeight / 4);
				if (scaledSvc != null) {
					scaledSvc.drawAnchored(g, iconCenterX - maxIconHeight / 5, middleY - maxIconHeight / 2, 24);
				}
			}
		}

		g.setColor(0); // text settings
		FontExt primaryFont = skin.getFontSpec(selected ? (short) 404 : (short) 402);
		FontExt secondaryFont = skin.getFontSpec(selected ? (short) 405 : (short) 403);
		int top = 0;
		int spacing = 0;
		// Free space is split into three equal gaps. Example: height 40 with line heights 14 and
		// 12 gives a gap of 4, with primary text at 4 and secondary at 22. Without secondary text
		// and a 14-pixel font, the gap is 4 and top is 4.
		if (secondaryText != null) {
			top = spacing = (height - primaryFont.getLineHeight() - secondaryFont.getLineHeight()) / 3;
		} else {
			spacing = (height - primaryFont.getLineHeight() * 2) / 3;
			top = height - 2 * spacing - 2 * primaryFont.getLineHeight();
		}

		int text_x; // text settings
		// The paid layout anchors text on the right and the free one on the left. Without icon
		// room, iconInset replaces the 4-pixel padding.
		if (AppHelper.hasIconRoom()) {
			if (AppHelper.isPaidVersion()) {
				text_x = width - leftInset - 4;
			} else {
				text_x = rightInset + 4;
			}
		} else {
			if (AppHelper.isPaidVersion()) {
				text_x = width - leftInset - iconInset;
			} else {
				text_x = rightInset + iconInset;
			}
		}
		int maxTextWidth = width - (leftInset + rightInset) - iconInset;
		// 8 and 4 equal Graphics.RIGHT and Graphics.LEFT, and 0x10 equals Graphics.TOP.
		int anchor = AppHelper.isPaidVersion() ? 8 : 4; // text settings
		String text = primaryText;
		if (text != null) {
			if (disabled) {
				primaryFont.setColor(0xA1A1A1);
			}
			String sub = secondaryText;
			if (sub == null || sub.equals("")) {
				Vector lines = primaryFont.wrapText(text, maxTextWidth, 2);
				if (lines.size() > 1) {
					primaryFont.drawText(g, (String) lines.elementAt(0), text_x, top, anchor | 0x10);
					primaryFont.drawText(g, (String) lines.elementAt(1), text_x, top + primaryFont.getLineHeight()
							+ spacing, anchor | 0x10);
				} else {
					// Text that fits on one line is centred vertically instead. Example: height 40
					// and line height 14 give top 13.
					top = (height - primaryFont.getLineHeight()) / 2;
					primaryFont.drawText(g, (String) lines.elementAt(0), text_x, top, anchor | 0x10);
				}
			} else {
				// Text truncation
				primaryFont.drawText(g, TextUtil.truncate(text, primaryFont.getFont(), maxTextWidth), text_x, top, anchor
						| 0x10);
			}
			// Puts the colour set for disabled back to black on this font object.
			primaryFont.setColor(0);
		}
		if (secondaryText != null) {
			secondaryFont.drawText(g, TextUtil.truncate(secondaryText, secondaryFont.getFont(), maxTextWidth), text_x,
					(spacing << 1) + primaryFont.getLineHeight(), anchor | 0x10);
		}
	}

	/**
	 * Null unless the current displayable is a MainCanvas.
	 */
	public static ScrollingText getCurrentTicker() {
		Displayable d = DisplayManager.getInstance().getCurrent();
		if (d instanceof MainCanvas) {
			return ((MainCanvas) d).getScrollingTicker();
		} else {
			return null;
		}
	}

	/**
	 * Direction 1 moves up, 6 moves down and 0 stays; any other value returns without refreshing
	 * or settling. Example with 5 rows: down from 4 wraps to 0. Up from 0 wraps to 4, unless a
	 * ticker exists; then the index stays -1 and the ticker is highlighted. With direction 0, an
	 * index left past the end, as after rows were removed, resets to 0.
	 */
	public final void navigate(int direction, boolean flag) {
		int total = getTotalItems();
		if (total == 0) {
			this.selectedIndex = 0;
		} else {
			int offset = 0;
			switch (direction) {
			case 0:
				break;
			case 1:
				offset = -1;
				break;
			case 6:
				offset = 1;
				break;
			default:
				return;
			}

			this.selectedIndex += offset;
			ScrollingText st = getCurrentTicker();
			if (st != null) {
				st.setHighlighted(false);
			}
			if (this.selectedIndex < 0) {
				if (st != null && this.selectedIndex == -1) {
					st.setHighlighted(true);
				} else if (offset == 0) {
					this.selectedIndex = 0;
				} else {
					this.selectedIndex = total - 1;
				}
			} else if (this.selectedIndex >= total) {
				this.selectedIndex = 0;
			}
			if (this.selectedIndex >= total) {
				if (offset == 1 || offset != 0) {
					this.selectedIndex = total - 1;
				} else {
					this.selectedIndex = 0;
				}
			}
		}
		refresh();
		settled = true;
	}

	/**
	 * Stacks the views with the second coordinate at i * rowHeight. Example: 30-pixel rows put
	 * slot 2 at 60.
	 */
	protected final void layoutChildren(int x, int rowHeight, int width) {
		for (int i = 0; i < itemCount; i++) {
			Bounds b = items[i].getBounds();
			b.setBounds(x, i * rowHeight, width, rowHeight);
		}

	}

	/**
	 * With more rows than slots, a row is kept beyond the selection where possible. Example: 4
	 * slots, 10 rows, offset 0. Selecting 3, the last shown row, moves offset to 1, so rows 1 to 4
	 * are shown. Selecting 9 gives offset 6. The clamps below then make sure the selection is
	 * inside the window.
	 */
	protected void refresh() {
		int total = getTotalItems();
		int slotCount = itemCount;
		if (total > 0) {
			int shownRows = Math.min(slotCount, total);
			if (total > shownRows) {
				if (selectedIndex == total - 1) {
					scrollOffset = (selectedIndex - shownRows) + 1;
				} else if (selectedIndex == (scrollOffset + shownRows) - 1) {
					scrollOffset = (selectedIndex - shownRows) + 2;
				} else if (selectedIndex == 0) {
					scrollOffset = 0;
				} else if (selectedIndex == scrollOffset) {
					scrollOffset = selectedIndex - 1;
				}
				if (selectedIndex < scrollOffset) {
					scrollOffset = selectedIndex;
				} else if (selectedIndex >= scrollOffset + shownRows) {
					scrollOffset = selectedIndex - (itemCount - 1);
				}
				// Needed because index -1 is below any offset, so the clamp above would set the
				// offset to -1 and slot 0 would ask for row -1.
				if (getCurrentTicker() != null && selectedIndex == -1) {
					scrollOffset = 0;
				}
			} else {
				scrollOffset = 0;
			}
			if (scrollBar != null) {
				scrollBar.layout(selectedIndex, 1, total - 1 + 1);
			}
		}
		for (int i = 0; i < slotCount; i++) {
			int idx = scrollOffset + i;
			// Slots past the last row get -1, which marks them empty.
			if (idx >= total) {
				items[i].setSelectedIndex(-1);
			} else {
				items[i].setSelectedIndex(idx);
			}
		}
	}

	public abstract int getTotalItems();

	public final ScrollIndicator getScrollBar() {
		return scrollBar;
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * One visible slot of a ScrollList; the list paints the row the slot shows.
 */
public final class ListItemView extends BaseCanvas {

	private final ScrollList owner;
	private int row = -1;

	public ListItemView(ScrollList owner) {
		this.owner = owner;
	}

	/** The row this slot shows; -1 leaves it empty. */
	public final void setSelectedIndex(int row) {
		this.row = row;
	}

	public final void paint(Graphics g) {
		if (row >= 0) {
			Bounds b = getBounds();
			owner.paint(g, SkinManager.getInstance().getActiveSkin(), row, row == owner.getSelectedIndex(),
					b.getWidth(), b.getHeight());
		}
	}
}

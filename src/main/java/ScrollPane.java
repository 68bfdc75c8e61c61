import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Shows a taller content container through a window, with a scroll bar at the start (right-to-left
 * layout) or at the end. UP and DOWN move the window by one line of the default font.
 */
public final class ScrollPane extends ComponentContainer {

	private final ComponentContainer content;
	private final ScrollIndicator bar;
	private final GridLayout contentLayout = new GridLayout();
	private int offset = 0;
	private int contentHeight = 0;

	public ScrollPane(ComponentContainer content, ScrollIndicator bar, boolean barAtStart) {
		this.content = content;
		this.bar = bar;
		int barWidth = bar.getTotalWidth();
		GridLayout barLayout = new GridLayout();
		if (barAtStart) {
			contentLayout.setHorizontalStartEnd(barWidth, 0);
			barLayout.setHorizontalStartSize(0, barWidth);
		} else {
			contentLayout.setHorizontalStartEnd(0, barWidth);
			barLayout.setHorizontalSizeAtEnd(0, barWidth);
		}
		contentLayout.setVerticalStartSize(0, 0);
		content.setLayout(contentLayout);
		bar.setLayout(barLayout);
		addChild(content, false);
		addChild(bar, false);
	}

	/** Lays the pane out, then fits the content's height and the window to it. */
	public final void invalidate(Bounds parent) {
		super.invalidate(parent);
		int h = content.getBoundsHeight(content.getBounds().getWidth());
		if (h != contentHeight) {
			contentHeight = h;
			moveTo(offset);
			content.invalidate(getBounds());
		}
	}

	public final void keyPressed(int keyCode, int gameAction) {
		int step = Font.getDefaultFont().getHeight();
		if (gameAction == Canvas.UP) {
			moveTo(offset - step);
		} else if (gameAction == Canvas.DOWN) {
			moveTo(offset + step);
		} else {
			super.keyPressed(keyCode, gameAction);
			return;
		}
		content.invalidate(getBounds());
	}

	/** Sets the window's top, kept within the content, and updates the bar. */
	private void moveTo(int y) {
		int view = getBounds().getHeight();
		int max = contentHeight - view;
		if (y > max) {
			y = max;
		}
		if (y < 0) {
			y = 0;
		}
		offset = y;
		contentLayout.setVerticalStartSize(-offset, contentHeight);
		bar.layout(offset, view, contentHeight);
	}
}

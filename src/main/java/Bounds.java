/**
 * A component's rectangle, relative to its parent. The laid-out flag tells that the rectangle has
 * been worked out; clearLayout makes the next layOut work it out again.
 */
public class Bounds {
	protected int left;
	protected int top;
	protected int width;
	protected int height;
	private boolean laidOut = false;

	public void setBounds(int left, int top, int width, int height) {
		synchronized (BaseCanvas.getLock()) {
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
			laidOut = true;
		}
	}

	public final int getLeft() {
		return left;
	}

	public final int getTop() {
		return top;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final boolean isLaidOut() {
		return laidOut;
	}

	public final void clearLayout() {
		laidOut = false;
	}

	/** Marks the rectangle as worked out against the parent; subclasses work it out first. */
	public void layOut(Bounds parent) {
		laidOut = true;
	}
}

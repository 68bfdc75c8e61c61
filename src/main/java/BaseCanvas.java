import javax.microedition.lcdui.Graphics;

/**
 * Base of the toolkit's components: a rectangle in its parent, painted by the parent, with a
 * listener that is asked to repaint. Keys reach a component through keyPressed(keyCode,
 * gameAction). Layout and painting share one lock.
 */
public abstract class BaseCanvas implements RefreshListener {

	private static final Object lock = new Object();

	private Bounds bounds = new GridLayout();
	private RefreshListener listener = null;

	public static Object getLock() {
		return lock;
	}

	public final Bounds getBounds() {
		return bounds;
	}

	public final void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public final void setLayout(Bounds bounds) {
		setBounds(bounds);
	}

	public final void setListener(RefreshListener listener) {
		this.listener = listener;
	}

	public final void clearListener() {
		listener = null;
	}

	/** Passes the repaint request on to the listener. */
	public void onRefresh() {
		RefreshListener l = listener;
		if (l != null) {
			l.onRefresh();
		}
	}

	/** Makes the next invalidate lay this component out again. */
	public void clearLayout() {
		bounds.clearLayout();
	}

	/** Lays this component out in its parent's rectangle. */
	public void invalidate(Bounds parent) {
		bounds.layOut(parent);
	}

	public abstract void paint(Graphics g);

	/** A key press: the key code and its game action. */
	public void keyPressed(int keyCode, int gameAction) {
	}

	/** Height this component needs at the given width. */
	public int getBoundsHeight(int w) {
		return bounds.getHeight();
	}
}

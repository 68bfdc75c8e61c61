import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Ticker;

/**
 * Stacks an optional scrolling ticker above the main screen and paints an optional overlay first.
 * Layout and painting both run under BaseCanvas's shared lock.
 */
public class MainCanvas extends Canvas implements RefreshListener {
	private ScrollingText ticker; // lazy
	private Bounds tickerBounds;
	private BaseCanvas mainScreen;
	private Bounds mainBounds;
	private BaseCanvas overlay = null;
	private Bounds overlayBounds = null;
	
	public final ScrollingText getScrollingTicker() {
		return ticker;
	}
	/**
	 * Sets the overlay screen
	 * @param s the overlay
	 */
	public final void setOverlay(BaseCanvas s) {
		// Detaches the previous overlay's listener before replacing it. Passing null only removes
		// the overlay.
		if(overlay != null) {
			overlay.clearListener();
			overlay = null;
		}
		if(s != null) {
			overlay = s;
			overlayBounds = new Bounds();
			overlay.setBounds(overlayBounds);
			overlay.setListener(this);
		}
	}

	/**
	 * Sets the main screen
	 * @param screen the main screen
	 */
	public final void setMainScreen(BaseCanvas screen) {
		// A main screen is required. The previous one is detached and the new one gets fresh
		// Bounds.
		if(screen == null) {
			throw new IllegalArgumentException();
		}
		if(mainScreen != null) {
			mainScreen.clearListener();
		}
		mainScreen = screen;
		mainBounds = new Bounds();
		mainScreen.setBounds(mainBounds);
		mainScreen.setListener(this);
	}

	/*
	 * @see javax.microedition.lcdui.Canvas#sizeChanged(int, int)
	 */
	protected void sizeChanged(int w, int h) {
		synchronized (BaseCanvas.getLock()) {
			if(overlay != null) {
				overlayBounds.setBounds(0, 0, w, h);
				overlay.clearLayout();
			}

			// && binds tighter than ||: this returns when there are no main bounds, or when they
			// are already laid out at the same size. Anything else forces a relayout.
			// The main area starts below the ticker, so its top counts towards the height.
			if (mainBounds == null || mainBounds.isLaidOut()
					&& (w == mainBounds.getWidth() && h == mainBounds.getTop() + mainBounds.getHeight())) {

				return;
			}
			if (ticker == null) {
				mainBounds.setBounds(0, 0, w, h);
			} else {
				ConfigValues ft = ConfigValues.getInstance();
				// Height of the ticker strip; the main area starts below it. With h=320 and
				// off=20, the main bounds are y=20, height 300.
				int off = ft.getStripHeight();
				mainBounds.setBounds(0, off, w, h - off);
				if (tickerBounds == null) {
					tickerBounds = new Bounds();
					ticker.setBounds(tickerBounds);
				}
				tickerBounds.setBounds(0, 0, w, off);
				ticker.setListener(this);
				ticker.reset();
			}
			mainScreen.clearLayout();
		}
	}
	
	/*
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		synchronized (BaseCanvas.getLock()) {
			if(mainScreen != null || overlay != null) {
				// Layout is rechecked on every paint; the early return in sizeChanged keeps this
				// cheap.
				sizeChanged(getWidth(), getHeight());
			}
			if(overlay != null) {
				overlay.paint(g);
			}
			if (mainScreen != null) {
				if (ticker != null) { // draw the scrolling text
					g.translate(tickerBounds.getLeft(), tickerBounds.getTop());
					g.setClip(0, 0, tickerBounds.getWidth(), tickerBounds.getHeight());
					ticker.paint(g);
				}
				// fix any translation
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.translate(mainBounds.getLeft(), mainBounds.getTop());
				g.setClip(0, 0, mainBounds.getWidth(), mainBounds.getHeight());
				mainScreen.invalidate(mainBounds);

				mainScreen.paint(g);
			}
		}
	}

	/*
	 * @see javax.microedition.lcdui.Canvas#keyRepeated(int)
	 */
	protected void keyRepeated(int keyCode) {
		// Held keys are handled as repeated presses.
		keyPressed(keyCode);
	}
	/*
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected void keyPressed(int keyCode) {
		DisplayManager.refresh();
		// Keys are ignored unless this canvas is the displayed one.
		if (DisplayManager.getInstance().getCurrent() != this) {
			return;
		}
		if (mainScreen != null) {
			int gameCode = 0;
			try {
				// getGameAction throws IllegalArgumentException for an invalid key code; gameCode
				// then stays 0.
				gameCode = getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
				// ignore can't do anything about wrong game code 
			}
			// The key code and game action reach the main screen through its keyPressed(int,
			// int).
			mainScreen.keyPressed(keyCode, gameCode);
			repaint();
			DisplayManager.getInstance().show(this);
		}
	}

	/*
	 * @see RefreshListener#onRefresh()
	 */
	public final void onRefresh() {
		repaint();
	}
		
	/*
	 * @see javax.microedition.lcdui.Displayable#setTicker(javax.microedition.lcdui.Ticker)
	 */
	public void setTicker(Ticker t) {
		String tick = t == null ? null : t.getString();
		// The ticker and the layout flag change under the lock that paint and sizeChanged hold.
		synchronized (BaseCanvas.getLock()) {
			// No change when both texts are null or the new text equals the current one.
			if(tick == null && ticker == null || tick != null && ticker != null && tick.equals(ticker.getText()))
				return;
			if(tick != null) {
				if(ticker == null) {
					ticker = new ScrollingText(tick);
					ticker.register();
				}
				else {
					ticker.setText(tick);
				}
			}
			else {
				if(ticker != null) {
					// The ticker is unscheduled and stopped before it is dropped.
					Scheduler.getInstance().unschedule(ticker);
					ticker.stop();
				}
				ticker = null;
			}
			// mainBounds must already exist (setMainScreen first). Clearing the flag forces
			// sizeChanged to lay out again for the changed ticker area.
			mainBounds.clearLayout();
		}
		repaint();
	}
	
	/*
	 * @see javax.microedition.lcdui.Canvas#hideNotify()
	 */
	protected void hideNotify() {
		// A hide that arrives after the canvas was shown again (two quick setCurrent calls for
		// it) leaves the ticker running.
		if (ticker != null && !isShown()) {
			// The ticker is scheduled only while the canvas is shown; showNotify registers it
			// again.
			Scheduler.getInstance().unschedule(ticker);
		}
		super.hideNotify();
	}

	/*
	 * @see javax.microedition.lcdui.Canvas#showNotify()
	 */
	protected void showNotify() {
		if(ticker != null) {
			ticker.register();
		}
		super.showNotify();
	}
}

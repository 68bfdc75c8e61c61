/**
 * Shows a timed form and runs a waiter thread for it.
 */
public final class TimeoutWatcher {

	/**
	 * Message form callback.
	 */
	private AlertView screen;

	private boolean cancelled;

	/**
	 * Process thread.
	 */
	private Thread worker;

	public TimeoutWatcher(String msgId, int limit, Activatable owner) {
		// The form is shown at once; the waiter thread does not run until start().
		screen = DialogScreen.showForm(msgId, 0);

		// cancelled and worker are set under the same screen lock that cancel() uses.
		synchronized(screen) {
			cancelled = false;
			worker = new Thread(new TimeoutWaiter(this, limit, owner));			
		}
	}
	
	/*-----------------------------------------------------------------*/

	/**
	 * Starts the waiter thread. 
	 */
	public final void start() {
		worker.start();
	}

	/**
	 * While the waiter is alive, cancellation is flagged and the thread is woken through the
	 * screen's monitor. Otherwise the form is removed here directly.
	 */
	public final void cancel() {
		if (screen != null) {
			synchronized (screen) {
				if (worker != null && worker.isAlive()) {
					cancelled = true;
					screen.notify();
				} else {
					dismiss();
				}
			}
		}
	}

	private void dismiss() {
		if (screen != null) {
			DisplayManager.getInstance().remove((javax.microedition.lcdui.Displayable) screen);
		}
	}
	
	/*-----------------------------------------------------------------*/
	
	// accessors used by the waiter thread

	static AlertView getScreen(TimeoutWatcher watcher) {
		return watcher.screen;
	}

	static boolean isCancelled(TimeoutWatcher watcher) {
		return watcher.cancelled;
	}

	static void dismissScreen(TimeoutWatcher watcher) {
		watcher.dismiss();
	}
}

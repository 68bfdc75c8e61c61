import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Wraps the lcdui Display and keeps the stack of shown screens, each with the DisplayHandler that
 * offers its commands and answers them. The top of the stack is the shown screen. As the lcdui
 * CommandListener of every screen it shows, it hands each command to the handler of the screen it
 * came from, on a thread of its own, so that a handler may block on a dialog.
 */
public final class DisplayManager implements CommandListener, Runnable {

	private static DisplayManager instance = null;

	private final Display display;
	private final Vector stack = new Vector();
	private final Vector pending = new Vector();
	private final Hashtable sessions = new Hashtable();
	private Displayable requested = null;
	private int width;
	private int height;

	/** One shown screen: the displayable, its handler and the commands put on it. */
	private static final class Entry {
		final Displayable screen;
		DisplayHandler handler;
		Vector commands = new Vector();

		Entry(Displayable screen, DisplayHandler handler) {
			this.screen = screen;
			this.handler = handler;
		}
	}

	private DisplayManager(Display display) {
		this.display = display;
	}

	/** Called once, at the start, with the MIDlet's display. */
	public static void setDisplay(Display display) {
		instance = new DisplayManager(display);
	}

	public static DisplayManager getInstance() {
		return instance;
	}

	public final Display getDisplay() {
		return display;
	}

	/**
	 * Shows d on top with the handler that offers and answers its commands. A screen already on
	 * the stack moves to the top and keeps its place only once.
	 */
	public final void push(Displayable d, DisplayHandler handler) {
		push(d, handler, false);
	}

	/**
	 * Shows d on top like push, unless another screen covers it; the test and the move are one
	 * step, so a screen pushed meanwhile by another thread is not buried under d.
	 */
	public final void pushUncovered(Displayable d, DisplayHandler handler) {
		push(d, handler, true);
	}

	private void push(Displayable d, DisplayHandler handler, boolean unlessCovered) {
		Entry e;
		synchronized (stack) {
			e = find(d);
			if (unlessCovered && e != null && e != stack.lastElement()) {
				return;
			}
			if (e != null) {
				stack.removeElement(e);
				if (handler != null) {
					e.handler = handler;
				}
			} else {
				e = new Entry(d, handler);
			}
			// A timed alert that another alert replaces is gone, as lcdui shows no alert after
			// an alert.
			if (d instanceof Alert && !stack.isEmpty()) {
				Displayable top = ((Entry) stack.lastElement()).screen;
				if (top instanceof Alert && ((Alert) top).getTimeout() != Alert.FOREVER) {
					stack.removeElementAt(stack.size() - 1);
				}
			}
			stack.addElement(e);
		}
		apply(e);
		setCurrent(d);
	}

	/**
	 * Shows d on top. A screen already on the stack keeps its handler; a new one that is its own
	 * handler gets itself.
	 */
	public final void show(Displayable d) {
		push(d, d instanceof DisplayHandler ? (DisplayHandler) d : null);
	}

	/**
	 * Shows a new alert on top. An alert already on the stack (a progress form whose job has
	 * ended) is removed instead.
	 */
	public final void showAlert(AlertView alert) {
		Displayable d = (Displayable) alert;
		if (find(d) != null) {
			remove(d);
		} else {
			push(d, null);
		}
	}

	/** Removes d from the stack; if it was shown, the screen below it is shown again. */
	public final void remove(Displayable d) {
		Entry top = null;
		synchronized (stack) {
			Entry e = find(d);
			if (e == null) {
				return;
			}
			boolean wasTop = e == stack.lastElement();
			stack.removeElement(e);
			if (wasTop && !stack.isEmpty()) {
				top = (Entry) stack.lastElement();
			}
		}
		if (top != null) {
			apply(top);
			setCurrent(top.screen);
			// The service menu on screen again lets its channel's pending notices out.
			AppController app = AppController.getInstance();
			if (app != null && app.getVisibleState() != null && top.screen == app.getVisibleState().getDisplayHost()) {
				app.resumeIfIdle();
			}
		}
	}

	public final void dismiss(Displayable d) {
		remove(d);
	}

	/** The shown screen, or null when the stack is empty. */
	public final Displayable getCurrent() {
		synchronized (stack) {
			return stack.isEmpty() ? null : ((Entry) stack.lastElement()).screen;
		}
	}

	/** Shows the top of the stack again when the display has moved away from it. */
	public static void refresh() {
		if (instance != null) {
			instance.run();
		}
	}

	/** Records the full screen size (taken from the splash canvas). */
	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getScreenWidth() {
		return width;
	}

	/** Height of the separator strip at the top of a scrollable screen. */
	public final int getSeparatorHeight() {
		return 2;
	}

	/** Keeps the session of the running program under its id. */
	public final void register(String id, Object session) {
		sessions.put(id, session);
	}

	/**
	 * From lcdui: queues the command and hands it to the handler of d on a new thread.
	 * List.SELECT_COMMAND goes on as AppCommand.SELECT; an Alert's DISMISS_COMMAND (its timeout)
	 * removes the alert.
	 */
	public final void commandAction(Command c, Displayable d) {
		// HIDE (the only command of a progress or notice form) puts the screen away, like an
		// alert's timeout.
		if (c == Alert.DISMISS_COMMAND || c == AppCommand.HIDE) {
			remove(d);
			return;
		}
		if (c == List.SELECT_COMMAND) {
			c = AppCommand.SELECT;
		}
		if (!(c instanceof AppCommand)) {
			return;
		}
		synchronized (pending) {
			pending.addElement(new Object[] { c, d });
		}
		new Thread(new Runnable() {
			public void run() {
				dispatchNext();
			}
		}).start();
	}

	/** Shows the top of the stack again if the display shows something else. */
	public final void run() {
		Displayable top = getCurrent();
		if (top != null) {
			setCurrent(top);
		}
	}

	private void dispatchNext() {
		Object[] call;
		synchronized (pending) {
			if (pending.isEmpty()) {
				return;
			}
			call = (Object[]) pending.elementAt(0);
			pending.removeElementAt(0);
		}
		Displayable d = (Displayable) call[1];
		Entry e = find(d);
		if (e != null && e.handler != null) {
			try {
				e.handler.onCommandAction((AppCommand) call[0], d);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the commands on the entry's screen by the ones its handler offers now. The screen
	 * gets them on lcdui's event thread, in order with the screens shown: the emulator's soft
	 * keys, updated at each change, must not be changed from two threads at once.
	 */
	private void apply(final Entry e) {
		synchronized (e) {
			final Vector old = e.commands;
			final CommandCollector cc = new CommandCollector();
			if (e.handler != null) {
				e.handler.handleCommandsForScreen(cc, e.screen);
			}
			e.commands = cc.getCommands();
			final Vector commands = e.commands;
			display.callSerially(new Runnable() {
				public void run() {
					for (int i = 0; i < old.size(); i++) {
						e.screen.removeCommand((Command) old.elementAt(i));
					}
					for (int i = 0; i < commands.size(); i++) {
						Command c = (Command) commands.elementAt(i);
						if (c == cc.getDefault() && e.screen instanceof List) {
							((List) e.screen).setSelectCommand(c);
						} else {
							e.screen.addCommand(c);
						}
					}
				}
			});
			e.screen.setCommandListener(this);
		}
	}

	/**
	 * Asks lcdui to show d unless it shows it already and nothing else was asked for since
	 * (lcdui switches screens later, on its event thread). Only the top of the stack is asked
	 * for, under the stack's lock, so that lcdui gets the screens of concurrent pushes and
	 * removes in the stack's order.
	 */
	private void setCurrent(Displayable d) {
		synchronized (stack) {
			if (d != getCurrent() || requested == d && display.getCurrent() == d) {
				return;
			}
			requested = d;
			display.setCurrent(d);
		}
	}

	private Entry find(Displayable d) {
		synchronized (stack) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry e = (Entry) stack.elementAt(i);
				if (e.screen == d) {
					return e;
				}
			}
		}
		return null;
	}
}

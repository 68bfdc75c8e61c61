/*
 * Last-in-first-out list of ActionCommands for one item key. pop takes the newest entry, and
 * Vector.lastElement throws on an empty list, so call hasEntries first. popActive removes only the
 * newest special-type entry and returns null when there is none.
 */
import java.util.Vector;

public final class HandlerStack {

	private Vector entries;

	public HandlerStack() {
		entries = new Vector();
	}

	public final void push(ActionCommand command) {
		entries.addElement(command);
	}

	public final boolean hasEntries() {
		return !entries.isEmpty();
	}

	public final ActionCommand pop() {
		ActionCommand entry = (ActionCommand) entries.lastElement();
		entries.removeElementAt(entries.size() - 1);
		return entry;
	}

	public final ActionCommand popActive() {
		for (int i = entries.size() - 1; i >= 0; i--) {
			ActionCommand entry = (ActionCommand) entries.elementAt(i);
			if (entry.isSpecialType()) {
				entries.removeElementAt(i);
				return entry;
			}
		}

		return null;
	}
}

import java.util.Vector;

/**
 * Collects the commands a DisplayHandler offers for one displayable. DisplayManager fills one
 * per show and puts the commands on the displayable.
 */
public final class CommandCollector {

	private final Vector commands = new Vector();
	private AppCommand defaultCommand = null;

	/** Adds a command once; null is ignored. */
	public final void add(AppCommand c) {
		if (c != null && !commands.contains(c)) {
			commands.addElement(c);
		}
	}

	public final void addCommand(AppCommand c) {
		add(c);
	}

	/** Adds a command that is also the default (the select command of a List). */
	public final void addDefault(AppCommand c) {
		add(c);
		defaultCommand = c;
	}

	public final Vector getCommands() {
		return commands;
	}

	public final AppCommand getDefault() {
		return defaultCommand;
	}
}

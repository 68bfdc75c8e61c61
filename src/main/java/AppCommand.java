import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * The program's command: an lcdui Command whose label comes from Strings, and, for commands
 * built from model data, the key it is stored under.
 */
public class AppCommand extends Command {

	/** What an implicit List sends; DisplayManager hands List.SELECT_COMMAND on as this. */
	public static final AppCommand SELECT = new AppCommand(List.SELECT_COMMAND.getLabel(), Command.SCREEN, 0);

	/** Hides a progress form (dialog flag 0x800). */
	public static final AppCommand HIDE = new AppCommand(107, Command.BACK, 1);

	private final String id;

	public AppCommand(int labelId, int type, int priority) {
		this(Strings.get(labelId), type, priority);
	}

	public AppCommand(String label, int type, int priority) {
		this(label, type, priority, null);
	}

	/**
	 * @param id the key of a model command; getId and getName both return it
	 */
	public AppCommand(String label, int type, int priority, String id) {
		super(label, type, priority);
		this.id = id;
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return id;
	}
}

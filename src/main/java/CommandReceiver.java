import javax.microedition.lcdui.Displayable;

/**
 * Callbacks for a command chosen on a displayable and for short command codes it raises.
 */
public interface CommandReceiver {

	public abstract void onCommandAction(AppCommand command, Displayable disp);

	public abstract void onCommand(short command, Displayable source);
}

import javax.microedition.lcdui.Displayable;

/**
 * Callbacks for display changes and for short command codes raised by a displayable.
 */
public interface CommandReceiver {

	public abstract void onDisplayChanged(Command2 command, Displayable disp);

	public abstract void onCommand(short command, Displayable source);
}

import javax.microedition.lcdui.Displayable;

/**
 * Display handler that can add commands for a screen.
 */
public interface DisplayHandler extends CommandReceiver {

  /**
   * Adds to cmdc the commands this handler offers for d.
   */
  void handleCommandsForScreen(CommandCollector cmdc,Displayable d);
}

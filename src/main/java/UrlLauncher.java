import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;

/**
 * Singleton that opens URLs through the platform.
 */
public final class UrlLauncher implements CommandReceiver {

  private static UrlLauncher instance = null;

  private AlertView dialog;

  private UrlLauncher()
  {
  }

  /**
   * Creates singleton
   */
  public static UrlLauncher getInstance()
  {
    if(instance == null)
    {
      instance = new UrlLauncher();
    }

    return instance;
  }

  /**
   * Opens the URL with a platform request and shows a dialog when the
   * application has to exit first.
   */
  public final void openUrl(String url)
  {
    if(!TextUtil.isEmpty(url))
    {
      try
      {
        // True means the MIDlet must exit before the platform can handle the request, so the user
        // is asked first.
        if(Settings.getMidlet().platformRequest(url))
        {
          String title = Strings.get(69);

          dialog = DialogScreen.showImageForm(title,129,null,this);
        }
      }
      catch(ConnectionNotFoundException ex)
      {
        DialogScreen.showWarningAlert(Strings.get(139));
      }
    }
  }

  public final void onCommandAction(AppCommand c,Displayable d)
  {
    // Reacts only to its own dialog. Any command dismisses it; SELECT also ends the MIDlet.
    if(d == dialog)
    {
      /* exit so the platform can handle the request */
      if(c == CommandHandler.CMD_SELECT)
      {
        Settings.getMidlet().notifyDestroyed();
      }

      DisplayManager.getInstance().remove((Displayable) dialog);
    }
  }

  public final void onCommand(short i,Displayable c)
  {
  }
}

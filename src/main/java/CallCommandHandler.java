import javax.microedition.lcdui.Displayable;

/**
 * Answer of the YES/NO form of a page command (action 3): YES opens the command's address
 * through the platform, as a call or link; either answer closes the form.
 */
public final class CallCommandHandler implements CommandReceiver {

    private final PageCommandRunner owner;

    private final Displayable form;

    /**
     * @param form the form answered, or null to close whichever form reports the answer
     */
    public CallCommandHandler(PageCommandRunner owner, Displayable form) {
        this.owner = owner;
        this.form = form;
    }

    public final void onCommandAction(AppCommand command, Displayable d) {
        if (form != null && d != form) {
            return;
        }
        DisplayManager.getInstance().remove(d);
        if (command == StandardCommands.YES) {
            UrlLauncher.getInstance().openUrl(owner.context.getDescription());
        }
    }

    public final void onCommand(short command, Displayable d) {
    }
}

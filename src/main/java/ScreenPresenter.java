import javax.microedition.lcdui.Displayable;

/**
 * Canvas of an advert page (page mode 2). create() shows the page an advert carries; when the
 * user leaves it, a waiting Channel goes on with the step it held back for the advert.
 */
public class ScreenPresenter extends ScrollableScreen {

    public ScreenPresenter(String title) {
        super(title, true);
    }

    /**
     * Shows the advert's page over the current screen. Without an advert or page the controller
     * resumes at once.
     *
     * @param advert the advert, may be null
     * @param controller the controller waiting for the advert to close, or null
     * @param channelWaits true when the channel asked for the advert (it then waits)
     */
    public static void create(Advertisement advert, Channel controller, boolean channelWaits) {
        BaseScreen page = advert == null ? null : advert.getPage();
        if (page == null) {
            if (controller != null) {
                controller.resume();
            }
            return;
        }
        Displayable d = page.createDisplayable();
        DisplayManager.getInstance().push(d, new Closer(controller));
    }

    /**
     * Offers BACK on the advert page; any command closes it and resumes the controller.
     */
    private static final class Closer implements DisplayHandler {

        private final Channel controller;

        Closer(Channel controller) {
            this.controller = controller;
        }

        public void handleCommandsForScreen(CommandCollector cmdc, Displayable d) {
            cmdc.add(StandardCommands.BACK);
        }

        public void onCommandAction(AppCommand command, Displayable d) {
            DisplayManager.getInstance().remove(d);
            if (controller != null) {
                controller.resume();
            }
        }

        public void onCommand(short command, Displayable d) {
        }
    }
}

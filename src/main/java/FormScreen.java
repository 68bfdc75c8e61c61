/*
 * Builds a scrollable screen that shows an item's caption, its icon if it has one, and a block of
 * text, and handles the screen's commands. The constructor adds these children to the inherited
 * container in that order. handleCommandsForScreen offers back and open-service. onCommandAction
 * acts on the current item only for open-service aimed at this screen.
 */
import javax.microedition.lcdui.Displayable;

public final class FormScreen extends ScrollableScreen implements DisplayHandler {

	public FormScreen(ContentItem cc, String text, String title) {
		super(title, true);
		SkinLoader skin = SkinManager.getInstance().getActiveSkin();
		addCaption(getContainer(), cc.getLabel(), skin);
		BitmapImage image = cc.getIcon();
		if (image != null){
            ComponentContainer container = getContainer();
            if (image != null) {
                Backdrop backdrop = new Backdrop(image, (short) 0, 3);
                GridLayout gridLayout = new GridLayout();
                // The grid's vertical start size is set from the icon's height.
                gridLayout.setVerticalStartSize(5, image.getHeight());
                backdrop.setLayout(gridLayout);
                container.addChild(backdrop, false);
            }
        }
		addTextItem(getContainer(), text, skin.getFontSpec((short) 406),
				Integer.MAX_VALUE, 17, 1, 1);
	}

	public final void onCommandAction(AppCommand command, Displayable displayable) {
		if (displayable == this && command == SubscriptionManager.OPEN_SERVICE) {
			AppController.getInstance().getVisibleState().handleCurrentItem();
		}
		// Runs for every command, back included, so the displayable is removed after any
		// open-service handling above.
		DisplayManager.getInstance().remove(displayable);
	}

	public final void onCommand(short state, Displayable displayable) {
	}

	public final void handleCommandsForScreen(CommandCollector collector, Displayable displayable) {
		collector.addCommand(CommandHandler.CMD_BACK);
		collector.addCommand(SubscriptionManager.OPEN_SERVICE);
	}

}

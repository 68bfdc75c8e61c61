/**
 * Runs the commands that mean the same on every screen: the subscription commands of the
 * service being viewed and help. They run the action of the service option with the same caption
 * (see SubscriptionManager.getOrCreateNode).
 */
public final class CommandDispatcher {

    private CommandDispatcher() {
    }

    /**
     * @return true when the command was one of these and was handled
     */
    public static boolean dispatch(AppCommand command) {
        if (command == SubscriptionManager.CHECK_SUBSCRIPTION) {
            return SubscriptionManager.handleAction((short) 22);
        }
        if (command == SubscriptionManager.SERVICE_OPTION) {
            return SubscriptionManager.handleAction((short) 26);
        }
        if (command == SubscriptionManager.SERVICE_SETTINGS) {
            // The service's settings folder opens in the menu, once the pages and list over it
            // are closed; its rows run their actions there.
            ConversationScreen menu = AppController.getInstance().getVisibleState();
            ScreenNavigator.getInstance().clear();
            DisplayManager dm = DisplayManager.getInstance();
            while (dm.getCurrent() != null && dm.getCurrent() != menu.getDisplayHost()) {
                dm.remove(dm.getCurrent());
            }
            menu.getStore().open(SubscriptionManager.getOrCreateNode(menu.getCurrentItem().getName(), "service_settings"));
            return true;
        }
        if (command == SubscriptionManager.SERVICE_HELP) {
            return SubscriptionManager.handleAction((short) 6);
        }
        if (command == StandardCommands.HELP) {
            return SubscriptionManager.handleAction((short) 7);
        }
        return false;
    }
}

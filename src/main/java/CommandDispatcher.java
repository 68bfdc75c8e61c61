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
    public static boolean dispatch(Command2 command) {
        if (command == SubscriptionManager.CHECK_SUBSCRIPTION) {
            return SubscriptionManager.handleAction((short) 22);
        }
        if (command == SubscriptionManager.SERVICE_OPTION) {
            return SubscriptionManager.handleAction((short) 26);
        }
        if (command == SubscriptionManager.SERVICE_SETTINGS) {
            return SubscriptionManager.handleAction((short) 5);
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

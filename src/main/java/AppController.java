/**
 * Holds the two menu channels and their screens: the service menu ("root") and the inbox
 * ("inbox"), each a Channel walking a tree of the string cache, shown by a
 * ConversationScreen. initialize loads the service catalogue on a start that finds no stored
 * menu; createScreens builds the screens and puts the service menu up.
 */
public final class AppController {

    private static AppController instance;

    private final Channel rootChannel;
    private final Channel inboxChannel;
    private ConversationScreen rootState;
    private ConversationScreen inboxState;
    /**
     * The menu screen shown last.
     */
    private ConversationScreen visibleState;

    private AppController() {
        RecordCache strings = CacheRegistry.getStringCache();
        rootChannel = new Channel("root", strings, (short) 1);
        inboxChannel = new Channel("inbox", strings, (short) 2);
    }

    /**
     * Creates the controller. Without a stored menu (first run, or the caches wiped for a new
     * version) the catalogue is read from the jar and stored, and setting 102 records that the
     * model cache's file-name index is stored too.
     */
    public static synchronized void initialize() {
        RecordCache strings = CacheRegistry.getStringCache();
        if (!strings.isStored("root")) {
            ItemRegistry.initFolders();
            strings.save();
            CacheRegistry.getModelCache().flushAll();
            Settings.put((short) 102, "true");
            Settings.save();
        }
        instance = new AppController();
    }

    public static AppController getInstance() {
        return instance;
    }

    public static boolean isRootChannel(Channel channel) {
        return instance != null && channel == instance.rootChannel;
    }

    /**
     * Builds the menu screens and shows the service menu at its top level. The menu is up before
     * it is prepared, so what its preparing shows (a request's notice) comes up over it.
     */
    public final void createScreens() {
        rootState = new ConversationScreen(rootChannel, new MainCanvas(), (short) 0);
        inboxState = new ConversationScreen(inboxChannel, new MainCanvas(), (short) 1);
        visibleState = rootState;
        rootState.refresh(true);
        rootState.prepareAndShow();
    }

    /**
     * The running program, as DisplayManager registers it.
     */
    public final AppController getSession() {
        return this;
    }

    public final String getId() {
        return "main";
    }

    public final Channel getRootChannel() {
        return rootChannel;
    }

    public final Channel getInboxChannel() {
        return inboxChannel;
    }

    /**
     * The menu screen shown last; the service menu until another was shown.
     */
    public final ConversationScreen getVisibleState() {
        return visibleState;
    }

    final void setVisibleState(ConversationScreen state) {
        visibleState = state;
    }

    /**
     * The menu screen while it is on the display inside a service's settings folder (an option
     * node, type 2), whose rows push the service's configuration; else null.
     */
    public final ConversationScreen getCurrentState() {
        ConversationScreen state = visibleState;
        if (state != null && DisplayManager.getInstance().getCurrent() == state.getDisplayHost()
                && state.getCurrentItem().getType() == 2) {
            return state;
        }
        return null;
    }

    public final ConversationScreen getInboxState() {
        return inboxState;
    }

    /**
     * Stops the service menu's channel while a message list is shown; events for it wait.
     */
    public final void deactivateRoot() {
        rootChannel.setRunning(false);
    }

    /**
     * Lets the service menu's channel run again when it was stopped.
     */
    public final void resumeIfIdle() {
        if (!rootChannel.isRunning()) {
            rootChannel.setRunning(true);
        }
    }

    /**
     * Stores the service records and lets the service menu run again.
     */
    public final void commitBuffer() {
        CacheRegistry.getServiceCache().flushAll();
        resumeIfIdle();
    }
}

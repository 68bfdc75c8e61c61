/*
 * Wraps one numeric action type together with an item key and an optional callback, and turns that
 * type into a user dialog. execute first lets the callback veto the type, then picks a dialog by
 * type: a confirmation form with this object as its handler, or a plain info, warning or error
 * alert. Only form types keep the returned screen and make execute return true. When a command
 * arrives from that same screen, onCommandAction tells the callback to discard, complete or resend
 * the item, then removes the screen.
 */
import javax.microedition.lcdui.Displayable;

/**
 * Action wrapper.
 * 
 */
public final class ActionCommand implements DisplayHandler {
    
    /**
     * Passed as the single argument to the localized message for most types; types 5, 6, 40, 51,
     * 52 and 54 to 56 ignore it.
     */
    private String key;
    /**
     * Used twice: as the model-cache key for the item icon in execute, and as the item id given to
     * callback.discard and callback.resend.
     */
    private String dataKey;
    /**
     * Selects both the dialog in execute and the callback reaction in onCommandAction; a code
     * matched by no case shows nothing and notifies nobody.
     */
    private byte actionType;    
    
    /**
     * Set only by the form cases; onCommandAction compares against it by identity, so commands
     * from any other screen are ignored.
     */
    private AlertView screen;
    /**
     * May be null: execute then shows the dialog without a veto check, and onCommandAction skips
     * every notification but still removes the screen.
     */
    private Callback callback;
    /**
     * Read only by the warning types 30, 31 and 32, where a non-null value replaces the default
     * localized text.
     */
    private String customText;    
    
    public ActionCommand(String key, String data, byte actionType, 
    	Callback callback) 
	{
        super();
        this.key = key;
        dataKey = data;
        this.actionType = actionType;
        this.callback = callback;    
    }
    
    
    /**
     * True for exactly the six codes listed, which span form (3, 12), info (21, 22, 23) and
     * warning (32) kinds.
     */
    public final boolean isSpecialType() {
        return (actionType == 3
            || actionType == 12
            || actionType == 21
            || actionType == 22
            || actionType == 23
            || actionType == 32);
    }
    
    
    public final void setCustomText(String text) {
        customText = text;
    }
    
    /**
     * Returns true only when a form was shown and this object registered as its handler; a vetoed
     * type, an alert type or an unknown type returns false.
     */
    public final boolean execute() 
    {    	
        if (callback != null && !callback.allow(actionType)) 
        {
            return false;
        }

        boolean handlerSet = false;
        BitmapImage image = null;
        
        BaseItem item;
        // The image form types show the item's icon when dataKey is in the model cache and the
        // item has one.
        if ((item = (BaseItem) CacheRegistry.getModelCache().fetch(dataKey)) 
        	!= null) 
        {
            // Without a cached item, image stays null and the forms receive a null image.
            image = item.getIcon();
        }
        
        // All form cases pass 258 and this as handler; types 5, 6 and 40 use fixed text with no
        // key and no image.
        switch (actionType) {
            case 1:
                screen = DialogScreen.showImageForm(
                    Strings.get(818, new String[] { key }), 
                    258, image == null ? null : image.getImage(), this); 
                handlerSet = true;
                break;
            case 2:
                screen = DialogScreen.showImageForm(
                    Strings.get(72, new String[] { key }), 
                    258, image == null ? null : image.getImage(), this);
                handlerSet = true;
                break;
            case 3:
                screen = DialogScreen.showImageForm(
                    Strings.get(127, new String[] { key }), 
                    258, image == null ? null : image.getImage(), this);
                handlerSet = true;
                break;
            case 4:
                screen = DialogScreen.showImageForm(
                    Strings.get(1037, new String[] { key }), 
                    258, image == null ? null : image.getImage(), this);
                handlerSet = true;
                break;
            // Types 5 and 6 build identical forms and differ only in how a later send is handled.
            case 5:
                screen =
                    DialogScreen.showImageForm(Strings.get(1081), 258, null, this);
                handlerSet = true;
                break;            
            case 6:
                screen =
                    DialogScreen.showImageForm(Strings.get(1081), 258, null, this);
                handlerSet = true;
                break;
            case 10:
                screen = DialogScreen.showImageForm(
                    Strings.get(992, new String[] { key }), 
                    258, image == null ? null : image.getImage(), this);
                handlerSet = true;
                break;
            case 11:
                screen = DialogScreen.showImageForm(
                    Strings.get(992, new String[] { key }), 
                    258, image == null ? null : image.getImage(), this);
                handlerSet = true;
                break;
            case 12:
                screen = DialogScreen.showImageForm(
                    Strings.get(991, new String[] { key }), 
                    258, image == null ? null : image.getImage(), this);
                handlerSet = true;
                break;
            // Info alerts have no handler, so screen is not updated and handlerSet stays false.
            case 20:
                DialogScreen.showInfoAlert(
                    Strings.get(819, new String[] { key }));
                break;
            case 21:
                DialogScreen.showInfoAlert(
                    Strings.get(125, new String[] { key }));
                break;
            case 22:
                DialogScreen.showInfoAlert(
                    Strings.get(704, new String[] { key }));
                break;
            case 23:
                DialogScreen.showInfoAlert(
                    Strings.get(125, new String[] { key }));
                break;
            case 24:
                DialogScreen.showInfoAlert(
                    Strings.get(1085, new String[] { key }));
                break;
            case 25:
                DialogScreen.showInfoAlert(
                    Strings.get(884, new String[] { key }));
                break;
            // customText wins when set, so callers must call setCustomText before execute.
            case 30:
                DialogScreen.showWarningAlert(customText != null 
                	? customText 
                	: Strings.get(817, new String[] { key }));
                break;
            case 31:
                DialogScreen.showWarningAlert(customText != null 
                	? customText 
                    : Strings.get(71, new String[] { key }));
                break;                
            case 32:
                DialogScreen.showWarningAlert(customText != null 
                	? customText 
                    : Strings.get(126, new String[] { key }));
                break;
            case 40:
                screen =
                    DialogScreen.showImageForm(Strings.get(1080), 258, null, this);
                handlerSet = true;
                break;
            // Error and warning alerts with fixed texts; only type 53 inserts the key, and 54 and
            // 55 share one message.
            case 51:
                DialogScreen.showErrorAlert(Strings.get(1082));
                break;
            case 52:
                DialogScreen.showWarningAlert(Strings.get(226));
                break;
            case 53:
                DialogScreen.showErrorAlert(Strings.get(844, 
                	new String[] { key }));
                break;
            case 54:
            case 55:                    
                DialogScreen.showErrorAlert(Strings.get(115));
                    break;
            case 56:
                DialogScreen.showErrorAlert(Strings.get(225));
                break;
        }
        
        return handlerSet;
    }
    
    /**
     * Adds no commands to the screen.
     */
    public final void handleCommandsForScreen(CommandCollector container, 
    	Displayable item) { }
    
    public final void onCommandAction(AppCommand command, Displayable screen) 
    {
        // Identity check against the form stored by execute; a stale or foreign screen is ignored
        // completely, including removal.
        if (screen == this.screen) {        	
            // On send, types 1 to 6 discard the item, while 10, 11, 12 and 40 complete the
            // callback. Any other command resends the item for all of these form types. A null
            // callback is told nothing.
            if (callback != null && command == CommandHandler.CMD_SEND) {
                switch (actionType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        callback.discard(dataKey);
                        break;                        
                    case 10:
                    case 11:
                    case 12:
                    case 40:
                        callback.complete();
                        break;
                }
            } else if (callback != null) {
                switch (actionType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 40:
                        callback.resend(dataKey);
                        break;                
                }
            }            
            // Removal happens after the callback is notified, and for every command from the
            // stored screen, whether or not the type matched a case.
            DisplayManager.getInstance().remove(screen);
        }
    }
    
    /**
     * Short command ids are ignored; this handler only reacts through onCommandAction.
     */
    public final void onCommand(short commandId, Displayable screen) { 
    }
    
}

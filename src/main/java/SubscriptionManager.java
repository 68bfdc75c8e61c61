/*
 * Builds and refreshes the option nodes of a service (inbox, subscribe, status check, one-time
 * purchase, unsubscribe, settings, help) and runs the short action codes those nodes carry. Each
 * option is a MailNode in the string cache paired with a BaseItem in the model cache, both looked
 * up under element + '_' + service name, and getOrCreateNode rebuilds the pair when either half is
 * missing. initItem creates a service's first set of options, syncItem and updateServiceStates
 * later pin, block or unblock them from subscription and purchase records, and handleAction reads
 * a node's BaseItem before running its code. A BaseItem configured as enabled acts as a block:
 * handleAction shows its title as an error instead of acting.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class SubscriptionManager {
    // Predefined commands
    public static final AppCommand OPEN_SERVICE = new AppCommand(110, Command.SCREEN, 7);
    public static final AppCommand SHOW_ADVERT = new AppCommand(1294, Command.ITEM, 1);
    
    static {
        // Created but not kept
        new AppCommand(105, Command.ITEM, 2);
    }
    
    public static final AppCommand DELETE = new AppCommand(1295, Command.ITEM, 6);
    public static final AppCommand ITEM_THIRD = new AppCommand(712, Command.ITEM, 7);
    public static final AppCommand CANCEL = new AppCommand(Strings.get(107), Command.CANCEL, 1);
    public static final AppCommand OPEN_ADVERT = new AppCommand(110, Command.SCREEN, 10);
    public static final AppCommand BACK = new AppCommand(Strings.get(1290), Command.BACK, 5);
    public static final AppCommand OK = new AppCommand(1289, Command.OK, 2);
    public static final AppCommand CHANGE = new AppCommand(Strings.get(106), Command.SCREEN, 6);
    public static final AppCommand SCREEN_EXTRA_ALT = new AppCommand(Strings.get(108), Command.SCREEN, 6);
    public static final AppCommand CHECK_SUBSCRIPTION = new AppCommand(Localizer.getCaption(1229), Command.ITEM, 10);
    public static final AppCommand SERVICE_OPTION = new AppCommand(Localizer.getCaption(1240), Command.ITEM, 11);
    public static final AppCommand SERVICE_SETTINGS = new AppCommand(Localizer.getCaption(1234), Command.ITEM, 12);
    public static final AppCommand SERVICE_HELP = new AppCommand(Localizer.getCaption(1221), Command.ITEM, 13);
    
    /**
     * Private and empty: every member is static, so the class is never instantiated.
     */
    private SubscriptionManager() {
    }
    
    /**
     * Synchronized on the class, so two refreshes never interleave their cache removals and
     * recreations. The item cached under canonicalTitle is always synced first; the block below
     * may then sync a second item taken from the visible screen.
     */
    public synchronized static void refreshService(String canonicalTitle) {
        ContentItem info = (ContentItem) CacheRegistry.getModelCache().fetch(canonicalTitle);
        syncItem(info);
        
        // Any exception here, such as a ClassCastException when the visible state is not a
        // ConversationScreen or a failed cache lookup, is swallowed, so this second sync is best
        // effort and never undoes the first.
        try {
            // Possibly sync the visible service node as well.
            ConversationScreen state = (ConversationScreen) AppController.getInstance().getVisibleState();
            MailNode node = state.getCurrentItem();
            // Nothing more happens when the current node's name is canonicalTitle itself;
            // otherwise the item under the node's title is synced only if its display name equals
            // canonicalTitle.
            if (!canonicalTitle.equals(node.getName())) {
                info = (ContentItem) CacheRegistry.getModelCache().fetch(node.getTitle());
                if (info.getDisplayName().equals(canonicalTitle)) {
                    syncItem(info);
                }
            }    
        } catch (Exception e) {}
    }
    
    /**
     * Rebuilds the option nodes of one service in a fixed order: inbox, then the nodes implied by
     * the children's purchase types, then subscribe, status, settings and unsubscribe states, then
     * the one-time purchase state, then help. An item with no children returns at once and leaves
     * every existing node untouched.
     */
    private static void syncItem(ContentItem info) {
        String name = info.getName();
        String displayName = info.getDisplayName();
        
        if (info.getChildCount() == 0) {
            return;
        }
        
        MailNode node = CacheRegistry.getStringCache().get(name);
        // With no service node in the string cache nothing has been built for this service yet, so
        // the whole sync is skipped.
        if (node != null) {
            
            // Remove all children from the cache; the required ones are
            // recreated below.
            Vector v = node.getChildren();
            // Removing by each child's name means any later getOrCreateNode whose key equals one
            // of those names misses the string cache and goes through
            // ResourceLoader.getOrCreateItem again.
            if(v != null) {
                Enumeration en = v.elements();
                while (en.hasMoreElements()) {
                    CacheRegistry.getStringCache().remove(((MailNode)en.nextElement()).getName());
                }
            }
            
            // Create node for available inbox
            if (info.isPending()) {
                getOrCreateNode(name, "inbox_service");
            }
            
            // Get Purchase & subscription children
            StoreItem children[] = info.getChildren();
            boolean subscription = false;
            boolean purchase = false;
            if (children != null) {
                // Purchase type 1 sets subscription and type 2 sets purchase; the loop stops as
                // soon as both are set, so with types [2, 1, 1] it ends after the second child.
                for (int i = 0; i < children.length; i++) {
                    StoreItem child = children[i];
                    subscription = subscription || child.getPurchaseType() == 1;
                    purchase = purchase || child.getPurchaseType() == 2;
                    if (subscription && purchase) {
                        break;
                    }
                }
            }
            // Looked up by display name; the purchase branch further down also reads this flag.
            boolean subscribed = SubscriptionStore.getInstance().isSubscribed(displayName);
            
            // Make sure all required nodes exist
            if (subscription) {
                getOrCreateNode(name, "subscribe");
                getOrCreateNode(name, "sub_check");
                if (purchase) {
                    getOrCreateNode(name, "get_once");
                }
                getOrCreateNode(name, "unsub");
                getOrCreateNode(name, "service_settings");
            } else if (purchase) {
                getOrCreateNode(name, "get_once");
            }
            
            // We have a subscription option in at least one child, enable this service
            if (subscription) {
                
                // 1. Set state of 'subscribe' and subscription status node
                boolean enabled;
                String msg = null;
                boolean configGrabbed = false;
                String title = null;
                boolean needConfig = false;
                
                // Traced: subscribed without a stored Configuration gives enabled true, needConfig
                // false and no message, so updateServiceStates may unblock the settings options;
                // subscribed with a Configuration blocks them with 1010; a stored purchase or no
                // record leaves enabled false and blocks them with 1009, and a stored purchase
                // also blocks subscribe.
                if (subscribed) {
                    enabled = true;
                    
                    if(Configuration.exists(displayName)) {
                        needConfig = true;
                        msg = Strings.get(1010);
                    }
                } else if (PurchaseItem.isStored(displayName)) {
                    // Message 981 when the stored purchase has type 1, otherwise 982; the purchase
                    // branch below picks between the same two in reverse order from hasType(name,
                    // 2).
                    int string = PurchaseItem.hasType(displayName, 1) ? 981 : 982;
                    enabled = false;
                    title = Strings.get(string);
                    configGrabbed = true;
                    needConfig = true;
                    msg = Strings.get(1009);
                } else {
                    enabled = false;
                    needConfig = true;
                    msg = Strings.get(1009);
                }
                
                MailNode subs = getOrCreateNode(name, "subscribe");
                MailNode substatus = getOrCreateNode(name, "sub_check");
                // Exactly one of the two is pinned: subscribe once subscribed, sub_check while
                // not.
                subs.setPinned(enabled);
                substatus.setPinned(!enabled);
                // Subscribe is blocked only when a stored purchase set configGrabbed, then showing
                // message 981 or 982; otherwise it stays open with a null title.
                setOptionState(subs, configGrabbed, title);
                
                // Setup service config state
                MailNode settings = getOrCreateNode(name, "service_settings");
                ConversationScreen current = AppController.getInstance().getCurrentState();
                // When a current state exists, the node pinned further down is that state's
                // current item rather than the service_settings node just looked up.
                if (current != null) {
                    settings = current.getCurrentItem();
                }
                
                SubscriptionStore store = SubscriptionStore.getInstance();
                ResourceRecord record = store.getSubscription(displayName);
                // needConfig is passed as the block flag, so a subscribed service without a stored
                // Configuration is the only case where the record can unblock location, activity
                // and contact one by one.
                updateServiceStates(needConfig, msg, record, displayName);
                // Always pin the service settings node.
                settings.setPinned(true);
                
                // Set state of unsubscribe node and pin it
                MailNode unsubscribe = getOrCreateNode(name, "unsub");
                boolean isFresh = Unsubscription.exists(displayName);
                // The unsubscribe option is blocked in two cases. With a fresh Unsubscription it
                // shows message 1038, filled with the hours from setting 126. When not subscribed
                // it shows 1009. Only a subscribed, non-fresh service gets it unblocked.
                if (isFresh) {
                    int hours = Settings.getInt((short) 126);
                    String h = Integer.toString(hours);
                    setOptionState(unsubscribe, true, Strings.get(1038, new String[] {h}));
                } else if (!enabled) {
                    setOptionState(unsubscribe, true, Strings.get(1009));
                } else {
                    setOptionState(unsubscribe, false, null);
                }
                // The unsubscribe node is pinned whatever its blocked state.
                unsubscribe.setPinned(true);
            }
            
            // Set state of the purchase node
            if (purchase) {
                String title = null;
                boolean active = false;
                // The single | runs both isStored calls. A purchase stored under either the
                // display name or the name blocks get_once with 981 or 982; otherwise a subscribed
                // service whose item is unread blocks it with message 70; in every other case it
                // stays open with no title.
                boolean isPurchaseActive = PurchaseItem.isStored(displayName);
                isPurchaseActive = isPurchaseActive | PurchaseItem.isStored(name);
                if (isPurchaseActive) {
                    int type = PurchaseItem.hasType(name, 2) ? 982 : 981;
                    title = Strings.get(type);
                    active = true;
                } else if (subscribed && info.isUnread()) {
                    active = true;
                    title = Strings.get(70);
                }
                MailNode purch = getOrCreateNode(name, "get_once");
                setOptionState(purch, active, title);
            }
            
            // Only a non-empty secondary-ref vector creates or restores the id_help option here,
            // after all other options.
            Vector secRef = info.getSecondaryRefs();
            if (!secRef.isEmpty()) {
                getOrCreateNode(name, "id_help");
            }
        }
    }
    
    /**
     * Sets the three settings options of a service, creating them under its service_settings node
     * when needed. With refreshEnabled true all three are blocked with desc. With false each is
     * opened, with desc as title, only if the record offers that feature; a null record or a
     * missing feature blocks it with its own message. Example: a record with location only leaves
     * srv_lo open and blocks srv_la with 705 and srv_co with 910.
     */
    public static void updateServiceStates(boolean refreshEnabled, String desc, ResourceRecord subscription, String displayName) {
        // Update location, activity and contact states
        MailNode location = lookupServiceNode(displayName, "srv_lo");
        MailNode activity = lookupServiceNode(displayName, "srv_la");
        MailNode contact = lookupServiceNode(displayName, "srv_co");
        
        if (refreshEnabled) {
            setOptionState(location, refreshEnabled, desc);
            setOptionState(activity, refreshEnabled, desc);
            setOptionState(contact, refreshEnabled, desc);
            return;
        }
        
        // Set location item
        if (subscription != null && subscription.hasLocation()) {
            setOptionState(location, refreshEnabled, desc);
        } else {
            setOptionState(location, true, Strings.get(751));
        }
        
        // Set activity item
        if (subscription != null && subscription.hasActivity()) {
            setOptionState(activity, refreshEnabled, desc);
        } else {
            setOptionState(activity, true, Strings.get(705));
        }
        
        // Set contact item
        if (subscription != null && subscription.hasContact()) {
            setOptionState(contact, refreshEnabled, desc);
        } else {
            setOptionState(contact, true, Strings.get(910));
        }
    }
    
    /**
     * Configures the BaseItem cached under the node's title. handleAction treats enabled as a
     * block and shows title as an error, so true with a message disables an option and false lets
     * its action run.
     */
    private static void setOptionState(MailNode node, boolean enabled, String title) {
        FileCache modelCache = CacheRegistry.getModelCache();
        BaseItem state = (BaseItem) modelCache.fetch(node.getTitle());
        state.configure(enabled, title);
    }
    
    /**
     * Lookup node using exactly the specified component name as part of
     * the lookup key. (e.g. "inbox_service" or "subscribe")
     */
    private static MailNode lookupNode(String ref, String element) {
        // Key is element, an underscore, then ref: element "subscribe" with ref "svc" looks up
        // "subscribe_svc" in the string cache.
        final StringBuffer sb = new StringBuffer(element).append('_').append(ref);
        final String tag = sb.toString();
        return CacheRegistry.getStringCache().get(tag);
    }
    
    /**
     * Lookup BaseItem state using exactly the specified component name as
     * part of the lookup key. (e.g. "inbox_service" or "subscribe")
     */
    private static BaseItem lookupOptionState(String ref, String element) {
        // Same key in the model cache; an IllegalArgumentException from fetch is swallowed and
        // returned as null, which getOrCreateNode treats as a missing option.
        final StringBuffer sb = new StringBuffer(element).append('_').append(ref);
        final String tag = sb.toString();
        BaseItem item = null;
        try {
            item = (BaseItem) CacheRegistry.getModelCache().fetch(tag);
        } catch (IllegalArgumentException iae) {}
        return item;
    }
    
    /**
     * Returns the cached node for element under service ref, building node and state when either
     * is missing. element is compared with == against the literals below, so it must be the same
     * interned literal; an equal string built at run time matches no branch. The service node must
     * be cached under ref, and its content item too for subscribe, get_once and unsub.
     */
    public static MailNode getOrCreateNode(String ref, String element) {
        MailNode node = lookupNode(ref, element);
        BaseItem state = lookupOptionState(ref, element);
        if (node == null || state == null) {
            // Create the missing node below the service node
            RecordCache cache = CacheRegistry.getStringCache();
            MailNode root = cache.get(ref);
            ContentItem info = (ContentItem) CacheRegistry.getModelCache().fetch(ref);
            
            if (element == "inbox_service") {
                // The short passed to getOrCreateItem matches a case in handleAction. For example
                // 4 opens the inbox list, 2 starts a type 1 purchase, 3 a type 2 purchase and 26
                // unsubscribes.
                node = ResourceLoader.getOrCreateItem(root, "inbox_service", 1230, null, (short) 4, "inbox", true);
            }
            else if (element == "subscribe") {
                String displayName = info.getDisplayName();
                String desc;
                // Message 731 when the item's display name is the service node's own name;
                // otherwise 732 filled with the title of the item cached under that display name,
                // and an absent item throws IllegalArgumentException.
                if (displayName.equals(root.getName())) {
                    desc = Strings.get(731);
                } else {
                    ContentItem alternate = (ContentItem) CacheRegistry.getModelCache().fetch(displayName);
                    if (alternate == null) {
                        throw new IllegalArgumentException("Subscription for a non-existing item found!");
                    }
                    desc = Strings.get(732, new String[] {alternate.getTitle()});
                }
                node = ResourceLoader.getOrCreateItem(root, "subscribe", -1, desc, (short) 2, "subscribe", true);
            }
            else if (element == "sub_check") {
                // Code 22 makes handleAction open the image form with message 990 as title.
                node = ResourceLoader.getOrCreateItem(root, "sub_check", 1229, null, (short) 22, "sub_status", true);
            }
            else if (element == "get_once") {
                StatusMessage status = info.getFallbackRef();
                // The fallback ref supplies both the caption code and the localized text; in
                // initItem a child of rank 4 sets it with code 1228.
                node = ResourceLoader.getOrCreateItem(root, "get_once", status.getCode(), status.localize(null), (short) 3, "get_once", true);
            }
            else if (element == "unsub") {
                String desc;
                String displayName = info.getDisplayName();
                // Unlike the subscribe branch, the display name is compared with ref rather than
                // the service node's name; 733 or 734 is chosen the same way, with the same
                // exception for a missing item.
                if (displayName.equals(ref)) {
                    desc = Strings.get(733);
                } else {
                    ContentItem alternate = (ContentItem) CacheRegistry.getModelCache().fetch(displayName);
                    if (alternate == null) {
                        throw new IllegalArgumentException("Subscription for a non-existing item found!");
                    }
                    desc = Strings.get(734, new String[] {alternate.getTitle()});
                }
                node = ResourceLoader.getOrCreateItem(root, "unsub", -1, desc, (short) 26, "unsubscribe", true);
            }
            else if (element == "service_settings") {
                node = ResourceLoader.getOrCreateItem(root, "service_settings", 1234, null, (short) 5, "settings", true);
            }
            else if (element == "id_help") {
                node = ResourceLoader.getOrCreateItem(root, "id_help", 1221, null, (short) 6, "help_item", true);
            }
            // Writes the new node back so the next lookup under this key hits the string cache.
            cache.update(node);
        }
        return node;
    }
    
    /**
     * Evicts the subscribe, get_once and id_help entries of a service from both caches, using the
     * same element_name keys as lookupNode; the other option keys stay cached, and a later
     * getOrCreateNode rebuilds any of the three removed.
     */
    public static void removeSubscription(String name) {
        StringBuffer sb = new StringBuffer("subscribe");
        sb.append('_').append(name);
        final String sub = sb.toString();
        sb = new StringBuffer("get_once");
        sb.append('_').append(name);
        final String pur = sb.toString();
        sb = new StringBuffer("id_help");
        sb.append('_').append(name);
        final String help = sb.toString();
        
        // Remove in model cache
        CacheRegistry.getModelCache().evict(sub);
        CacheRegistry.getModelCache().evict(pur);
        CacheRegistry.getModelCache().evict(help);
        
        // Remove in UI cache
        CacheRegistry.getStringCache().remove(sub);
        CacheRegistry.getStringCache().remove(pur);
        CacheRegistry.getStringCache().remove(help);
    }
    
    //
    // Value object lookups
    //
    private static MailNode lookupServiceNode(String ref, String element) {
        // Like getOrCreateNode, but the option is created under the service_settings node, itself
        // created first if absent, and gets a null help id. srv_co takes its caption code and text
        // from the content item's selected ref, so that item must be cached under ref.
        ContentItem info = (ContentItem) CacheRegistry.getModelCache().fetch(ref);
        MailNode settings = getOrCreateNode(ref, "service_settings");
        MailNode node = lookupNode(ref, element);
        BaseItem state = lookupOptionState(ref, element);
        if (node == null || state == null) {
            // 23, 24 and 25 match handleAction's cases that push configuration with
            // startWithNameEntry, startInBackground and startRetryInBackground.
            if (element == "srv_co") {
                StatusMessage selRef = info.getSelectedRef();
                node = ResourceLoader.getOrCreateItem(settings, "srv_co", selRef.getCode(), selRef.localize(null), (short) 25, null, true);
            }
            else if (element == "srv_la") {
                node = ResourceLoader.getOrCreateItem(settings, "srv_la", 1236, null, (short) 24, null, true);
            }
            else if (element == "srv_lo") {
                node = ResourceLoader.getOrCreateItem(settings, "srv_lo", 1235, null, (short) 23, null, true);
            }
            CacheRegistry.getStringCache().update(node);
        }
        return node;
    }
    
    /**
     * Runs the code a node was created with. The screen is the current state when there is one,
     * else the visible state, and its selected item's BaseItem is read first: if configured as
     * enabled the option is blocked, its title is shown as an error alert and nothing else runs.
     * Returns false only for code 5 and unknown codes, true otherwise.
     */
    public static boolean handleAction(short action) {
        ConversationScreen vs = AppController.getInstance().getCurrentState();
        if (vs == null) {
            vs = (ConversationScreen) AppController.getInstance().getVisibleState();
        }
        MailNode node;
        node = vs.getSelectedItem();
        String title = null;
        BaseItem state = (BaseItem) CacheRegistry.getModelCache().fetch(node.getTitle());
        if (state.isEnabled()) {
            // Throw up a friendly alert
            state = (BaseItem) CacheRegistry.getModelCache().fetch(node.getTitle());
            title = state.getTitle();
            DialogScreen.showErrorAlert(title);
            return true;
        }
        switch (action) {
            case 2:
                // Purchase codes act on the screen's current item: type 1 uses the content item's
                // display name, while code 3 below uses the node name directly; both report to the
                // root channel.
                node = vs.getCurrentItem();
                ContentItem info = (ContentItem) CacheRegistry.getModelCache().fetch(node.getName());
                PurchaseItem pq = PurchaseItem.getInstance(info.getDisplayName());
                pq.setListener(AppController.getInstance().getRootChannel());
                pq.setType(1);
                pq.refresh();
                return true;
            case 3:
                node = vs.getCurrentItem();
                PurchaseItem pq2 = PurchaseItem.getInstance(node.getName());
                pq2.setListener(AppController.getInstance().getRootChannel());
                pq2.setType(2);
                pq2.refresh();
                return true;
            case 4:
                node = vs.getCurrentItem();
                MessageListScreen mls = MessageListScreen.getInstance();
                title = node.getName();
                mls.showMessages(title, false);
                return true;
            case 5:
                return false;
            case 6:
                // A missing channel, node, title or cached item skips the alert silently, but the
                // code still counts as handled.
                node = null;
                Channel cis = AppController.getInstance().getRootChannel();
                if (cis != null) {
                    node = cis.getCurrentNode();
                }
                if (node != null) {
                    title = node.getTitle();
                    if (title != null) {
                        FileCache modelCache = CacheRegistry.getModelCache();
                        ContentItem info2 = (ContentItem) modelCache.fetch(title);
                        if (info2 != null) {
                            showItemAlerts(info2);
                        }
                    }
                }
                return true;
            case 7:
                // View resource help
                ContentItem msgInfo = (ContentItem) CacheRegistry.getModelCache().fetch("root");
                // App-wide help comes from the refs of the item cached as "root", under message 41
                // as heading.
                postAlertVectors(Strings.get(41), msgInfo.getPrimaryRefs(), msgInfo.getSecondaryRefs());
                return true;
            case 8:
                String appName = Strings.get(828);
                // Vendor and version are read from the MIDlet-Vendor and MIDlet-Version
                // application properties to fill message 43; message 42 gets the app name from
                // message 828.
                String vendor = TextUtil.getAppProperty("MIDlet-Vendor");
                String version = TextUtil.getAppProperty("MIDlet-Version");
                postAlert(Strings.get(41), Strings.get(42, new String[] {appName}), Strings.get(43, new String[] {vendor, version}));
                return true;
            case 9:
                postAlert(Strings.get(41), Strings.get(173), AppHelper.getStartupNoticeText());
                return true;
            case 10:
                TellFriendForm.getInstance().show();
                return true;
            // Codes 11 to 20 map onto startLoader types: 11 to 13 give 1 to 3, 14 to 16 give 5 to
            // 7, 18 gives 4, 20 gives 9, and both 17 and 19 give 8, with 17 the only one passing
            // true.
            case 11:
                ((ConversationScreen) vs).startLoader(false, (short) 1);
                return true;
            case 12:
                ((ConversationScreen) vs).startLoader(false, (short) 2);
                return true;
            case 13:
                ((ConversationScreen) vs).startLoader(false, (short) 3);
                return true;
            case 14:
                ((ConversationScreen) vs).startLoader(false, (short) 5);
                return true;
            case 15:
                ((ConversationScreen) vs).startLoader(false, (short) 6);
                return true;
            case 16:
                ((ConversationScreen) vs).startLoader(false, (short) 7);
                return true;
            case 17:
                ((ConversationScreen) vs).startLoader(true, (short) 8);
                return true;
            case 18:
                ((ConversationScreen) vs).startLoader(false, (short) 4);
                return true;
            case 19:
                ((ConversationScreen) vs).startLoader(false, (short) 8);
                return true;
            case 20:
                ((ConversationScreen) vs).startLoader(false, (short) 9);
                return true;
            case 21:
                final String root = "alerts";
                // The shared backdrop is reset to its default before the list named "alerts" is
                // shown.
                Backdrop.setShared(Backdrop.DEFAULT);
                mls = MessageListScreen.getInstance();
                mls.showMessages(root, false);
                return true;
            case 22:
                title = Strings.get(990);
                CommandHandler handler = new CommandHandler(null);
                // The new image form is kept in CommandHandler's static currentDisplay field.
                CommandHandler.currentDisplay = DialogScreen.showImageForm(title, 258, null, handler);
                return true;
            case 23:
            case 24:
            case 25:
                // Push new configuration to service
                MailNode currentState = null;
                // The service node is found per screen kind: with a current state it is the
                // visible state's selected item, otherwise the parent of the visible state's
                // current item.
                if (AppController.getInstance().getCurrentState() != null) {
                    currentState = AppController.getInstance().getVisibleState().getSelectedItem();
                } else {
                    currentState = AppController.getInstance().getVisibleState().getCurrentItem().getParent();
                }
                info = (ContentItem) CacheRegistry.getModelCache().fetch(currentState.getTitle());
                String displayName = info.getDisplayName();
                // The configuration for the service's display name gets the store of the screen
                // chosen at the top; the inner switch then picks how it starts from code 23, 24 or
                // 25.
                Configuration conf = Configuration.getInstance(displayName);
                conf.setStore(vs.getStore());
                
                // Configure system to push current configuration to service
                switch (action) {
                    case 23:
                        conf.startWithNameEntry();
                        break;
                    case 24:
                        conf.startInBackground();
                        break;
                    case 25:
                        conf.startRetryInBackground();
                        break;
                    default:
                        break;
                }
                return true;
            case 26:
                // Unlike the purchase codes, unsubscribing uses the selected node read at the top,
                // looked up by its name; the Unsubscription for its display name reports to the
                // root channel.
                info = (ContentItem) CacheRegistry.getModelCache().fetch(node.getName());
                Unsubscription unsubscription = Unsubscription.getInstance(info.getDisplayName());
                unsubscription.setListener(AppController.getInstance().getRootChannel());
                unsubscription.unsubscribe();
                return true;
            default:
                // Unrecognized action
                return false;
        }
    }
    
    /**
     * Wraps a heading and two texts in a ScrollableScreen and hands it to DialogScreen with the
     * same 512 argument as postAlertVectors.
     */
    private static void postAlert(String current, String older, String newer) {
        ScrollableScreen post = new ScrollableScreen(current, older, newer);
        DialogScreen.showDisplayable(post, 512, null);
    }
    
    public static void showItemAlerts(ContentItem msgInfo) {
        Vector primaryRefs = msgInfo.getPrimaryRefs();
        Vector secondaryRefs = msgInfo.getSecondaryRefs();
        // With no primary refs, default texts are built from messages 120 and 125 (primary) and
        // 121 and 126 (secondary), each filled with the item name. Any existing secondary refs
        // are replaced.
        if (primaryRefs.isEmpty()) {
            primaryRefs = new Vector();
            secondaryRefs = new Vector();
            primaryRefs.addElement(msgInfo.getName());
            primaryRefs.addElement(Localizer.getMessage(120, new String[] {msgInfo.getName()}));
            primaryRefs.addElement(Localizer.getMessage(125, new String[] {msgInfo.getName()}));
            secondaryRefs.addElement(Localizer.getMessage(121, new String[] {msgInfo.getName()}));
            secondaryRefs.addElement(Localizer.getMessage(126, new String[] {msgInfo.getName()}));
        }
        // A null item title falls back to message 41 inside postAlertVectors.
        postAlertVectors(msgInfo.getTitle(), primaryRefs, secondaryRefs);
    }
    
    private static void postAlertVectors(String current, Vector v1, Vector v2) {
        if (current == null) {
            current = Strings.get(41);
        }
        ScrollableScreen post = new ScrollableScreen(current, v1, v2);
        DialogScreen.showDisplayable(post, 512, null);
    }
    
    
    /**
     * Appends the pair 137 and 138 used by ranks 1, 2, 3 and 8; the two vectors must grow together
     * because initItem reads them by shared index.
     */
    private static void addIds(Vector from, Vector to) {
        from.addElement(new Integer(137));
        to.addElement(new Integer(138));
    }
    
    /**
     * Creates the option nodes of the given service node from the children
     * of its content item.
     * @param bootstrap MailNode to set the properties for
     */
    public static void initItem(MailNode bootstrap) {
        // The bootstrap node's title must name a content item in the model cache whose children
        // array is not null.
        RecordCache cache = CacheRegistry.getStringCache();
        final String name = bootstrap.getTitle();
        ContentItem info = (ContentItem) CacheRegistry.getModelCache().fetch(name);
        
        // Setup item cache
        cache.update(ResourceLoader.getOrCreateItem(bootstrap, "inbox_service", 1230, null, (short) 4, "inbox", true));
        info.activate(true);
        
        StoreItem children[] = info.getChildren();
        Vector to = new Vector();
        Vector from = new Vector();
        int type = 0;
        String text = null;
        int layout = -1;
        String id = null;
        String id_help = null;
        for (int i = 0; i < children.length; i++) {
            final StoreItem child = children[i];
            // Each rank picks one option id, caption, action code and help id; layout is the code
            // handleAction later runs, so rank 1 (layout 11) starts loader type 1. Example: ranks
            // [1, 4] give from = [137, 145], to = [138, 146] and create id_dl_mo and get_once.
            type = child.getRank();
            switch(type) {
                case 1:
                    addIds(from, to);
                    id = "id_dl_mo";
                    text = Strings.get(716);
                    layout = 11;
                    id_help = "download";
                    break;
                case 2:
                    addIds(from, to);
                    id = "id_dl_po";
                    text = Strings.get(717);
                    layout = 12;
                    id_help = "download";
                    break;
                case 3:
                    addIds(from, to);
                    id = "id_dl_tr";
                    text = Strings.get(720);
                    layout = 13;
                    id_help = "download";
                    break;
                case 4:
                    final int code = 1228;
                    // Sets code 1228 as the fallback ref that getOrCreateNode reads when it
                    // rebuilds get_once.
                    info.setFallbackRef(code, null);
                    from.addElement(new Integer(145));
                    to.addElement(new Integer(146));
                    id = "get_once";
                    text = Localizer.getCaption(code);
                    layout = 18;
                    id_help = "get_once";
                    break;
                case 5:
                    from.addElement(new Integer(150));
                    to.addElement(new Integer(151));
                    id = "id_dl_wp";
                    text = Strings.get(721);
                    layout = 14;
                    id_help = "download";
                    info.activate(true);
                    break;
                case 6:
                    from.addElement(new Integer(154));
                    to.addElement(new Integer(155));
                    id = "id_dl_an";
                    text = Strings.get(715);
                    layout = 15;
                    id_help = "download";
                    info.activate(true);
                    break;
                case 7:
                    from.addElement(new Integer(152));
                    to.addElement(new Integer(153));
                    id = "id_dl_th";
                    text = Strings.get(719);
                    layout = 16;
                    id_help = "download";
                    info.activate(true);
                    break;
                case 8:
                    addIds(from, to);
                    from.addElement(new Integer(139));
                    to.addElement(new Integer(140));
                    id = "id_gift_ringtones";
                    text = Strings.get(725);
                    layout = 17;
                    id_help = "gift_ringtone";
                    // Rank 8 also adds a download option with code 19, which runs loader type 8
                    // without the true flag its own code 17 passes.
                    cache.update(ResourceLoader.getOrCreateItem(bootstrap, "id_download_ringtones", -1, Strings.get(714), (short) 19, "download", true));
                    break;
                case 9:
                    from.addElement(new Integer(156));
                    to.addElement(new Integer(157));
                    id = "id_dl_ss";
                    text = Strings.get(718);
                    layout = 20;
                    id_help = "download";
                    info.activate(true);
                    break;
                default:
                    // Ranks outside 1 to 9 skip the node creation below and add no ref ids.
                    continue;
            }
            // Uses the id, text, layout and help id set by the case just taken.
            cache.update(ResourceLoader.getOrCreateItem(bootstrap, id, -1, text, (short) layout, id_help, true));
        }
        Vector existingSec = info.getSecondaryRefs();
        // Refs are added only while the item has no secondary refs, so once any exist a repeat
        // initItem adds none; each from entry becomes a primary ref and the to entry at the same
        // index a secondary ref.
        if (existingSec.size() == 0) {
            for (int i = 0; i < from.size(); i++) {
                info.addSecondaryRef(((Integer) to.elementAt(i)).intValue());
                info.addPrimaryRef(((Integer) from.elementAt(i)).intValue());
            }
        }
        // Help goes last with code 6, which handleAction answers by showing the current item's
        // alerts.
        cache.update(ResourceLoader.getOrCreateItem(bootstrap, "id_help", 1221, null, (short) 6, "help_item", true));
        // Stores the item back under its name so the refs and fallback ref set above stay in the
        // model cache.
        CacheRegistry.getModelCache().put(info.getName(), info);
    }
}

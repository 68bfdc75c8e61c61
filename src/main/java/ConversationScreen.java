/*
 * Shows the children of the channel's current node as a list, opens the chosen node according to
 * the screen mode and node type, and shows an advertisement ticker on the display host. The
 * constructor registers the screen as the channel's listener and as the host's main screen, then
 * sizes the list from the channel's position count. prepareAndShow and refresh later reload the
 * list from the channel's current node and reapply the selected style through restoreFocus. The
 * static focusKey is shared by every instance and also names the fallback background image in
 * setContent. handleCommandsForScreen adds the commands, and onCommandAction routes most of them
 * to the CommandHandler.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Ticker;

public final class ConversationScreen extends ComponentContainer implements MessageListener, DisplayHandler, ContentHolder, Viewable {

    private final Channel store;
    private final MainCanvas displayHost;
    private final CommandHandler commandHandler;
    /**
     * Screen mode from the constructor. Mode 0 activates the list, mode 1 makes handleCurrentItem
     * open only inbox leaves and forces the "main_selected" style, and mode 3 sizes the list like
     * a non-empty mode 0.
     */
    private short mode;
	/**
	 * Advertisement last passed to setContent, which the SHOW_ADVERT command presents.
	 */
	private Advertisement currentTarget;
	/**
	 * Ad unit id taken from setContent, or the current node name while prepareAndShow looks up an
	 * advert. reset sets it back to null, and so does a failed lookup.
	 */
	private String currentId;

    private ItemListView messageList;
    /**
     * Static, so a value set by one screen is seen by every other instance and by later calls of
     * restoreFocus.
     */
    private static String focusKey;

    private ActionFormController pendingLoader;
    /**
     * Dialog pushed by showDialogFor. While it is the current display, no second dialog is
     * created.
     */
    private FormScreen pendingDialog;
    private PopupHelper popupHelper;

	/**
     * Creates a new instance of ConversationScreen.
     */
    public ConversationScreen(Channel st, MainCanvas disp, short type) {
        this.displayHost = disp;
        this.store = st;
        this.commandHandler = new CommandHandler(this);
        this.store.setListener(this);

        this.displayHost.setMainScreen(this);
        // In mode 0 the position count decides the list size inside initLayout.
        int nItems = this.store.countPosition();
        initLayout(type, nItems);
    }

	/**
	 * Sets the construction parameters for this instance
	 * @param type
	 * @param nItems
	 */
	private void initLayout(short type, int nItems) {
		mode = type;
		int sz;
		// Mode 0 with at least one position, and mode 3, read skin value 118 with default 3. Mode
		// 0 with no positions and every other mode read 116 with default 4. The result becomes the
		// list's item count.
		if (mode == 0) {
		    if (nItems >= 1)
		        sz = SkinManager.getInstance().getActiveSkin().getInt((short) 118, 3);
		    else
		        sz = SkinManager.getInstance().getActiveSkin().getInt((short) 116, 4);

		} else if (mode == 3) {
		    sz = SkinManager.getInstance().getActiveSkin().getInt((short) 118, 3);
		} else {
		    sz = SkinManager.getInstance().getActiveSkin().getInt((short) 116, 4);
		}
		// Children are removed first, so the list is added only once even when prepareAndShow
		// rebuilds the layout.
		removeAllChildren();

		Backdrop bkmark = Backdrop.DEFAULT;
		// The list is created once and the overlay is set only then. Later calls keep its items
		// and change only the item count.
		if (messageList == null) {
		    messageList = new ItemListView(null, sz, mode);
		    this.displayHost.setOverlay(bkmark);
		} else {
		    messageList.setItemCount(sz);
		}
		if (mode == 0) {
		    messageList.setActive(true);
		}
		// Each call sets a new grid layout with all four offsets at zero.
		GridLayout gridLayout = new GridLayout();
		gridLayout.resetStartEnds(0, 0, 0, 0);
		messageList.setLayout(gridLayout);
		this.addChild(messageList, false);
	}

    /**
     * When a message node is selected,
     *   handled
     */
    public final void handleCurrentItem() {
        BaseItem item;
        // The node's service resource is loaded before its model entry is fetched by title.
        MailNode node = getSelectedItem();
        node.loadServiceResource();
        item = (BaseItem) CacheRegistry.getModelCache().fetch(node.getTitle());
        short type = node.getType();
        boolean hasChildren = node.hasChildren();
        // In mode 1, only a leaf whose name starts with "inbox_" is acted on, by showing its
        // messages. Any other node does nothing.
        if (mode == 1) {
            // Open mail
            if (!hasChildren && node.getName().startsWith("inbox_")) {
                MessageListScreen.getInstance().showMessages(node.getTitle(), false);
                return;
            }
        } else {
            // Types other than 4 and 5 open the node, unless a new dialog is pushed first.
            if (type != 4 && type != 5) {
                // A subscribed item skips the dialog.
                boolean isSubscribed = false;
                String tag;
                // Only type 0 items are cast to ContentItem to read their tag. A null tag counts
                // as not subscribed.
                if (type == 0 && (tag = ((ContentItem) item).getTag()) != null) {
                    isSubscribed = SubscriptionStore.getInstance().isSubscribed(tag);
                }
                // When showDialogFor pushes a new dialog, the node is not opened on this call.
                if (!isSubscribed && showDialogFor(node)) {
                    return;
                }
                // Cancel any displayed tickers
                this.displayHost.setTicker(null);
                SubscriptionManager.refreshService(node.getName());
                // For a type 0 leaf, an "example" entry in the item's service sub-cache is cleared
                // and announced. The host title then becomes the item label.
                if (type == 0 && !hasChildren) {
                    String key = item.getKey();
                    ItemIndex entry;
                    if( ( entry = CacheRegistry.getServiceCache().getSubCache(key)) != null
                            && entry.get("example") != null ) {
                        // The entry is removed and the service cache written before the event
                        // fires, so listeners see the entry already gone.
                        CacheRegistry.getServiceCache().remove(key, "example");
                        CacheRegistry.getServiceCache().flushAll();
                        EventBus.getInstance().sendMessage(key, "example");
                    }
                    this.displayHost.setTitle(item.getLabel());
                }
                this.store.open(node);
                return;
            }
            if (type == 4) {
                // Type 4 items are cast to ExpiringRecord. Only unexpired items with children are
                // played; otherwise a title popup appears and the children's model entries are
                // loaded.
                if (!((ExpiringRecord) item).isExpired() && hasChildren) {
                    if (showDialogFor(node)) {
                        return;
                    }
                    this.store.open(node);
                    return;
                }
                // Created lazily and shared with showPopup.
                if (this.popupHelper == null) {
                    this.popupHelper = new PopupHelper(this);
                }
                this.popupHelper.showTitle(item.getLabel());
                Vector children = node.getChildren();
                if (children != null) {
                    for (Enumeration e = children.elements(); e.hasMoreElements();) {
                        MailNode child = (MailNode) e.nextElement();
                        CacheRegistry.getModelCache().fetch(child.getTitle());
                    }
                }
                return;
            }
            // Type 5 nodes are initialised through SubscriptionManager before the channel opens
            // them.
            if (type == 5) {
                SubscriptionManager.initItem(node);
                this.store.open(node);
            }
        }
    }
    /**
     * Returns <code>true</code> if this is a new dialog and should
     * return. If there is already an active dialog, returns <code>
     * false</code>.
     */
    private boolean showDialogFor( MailNode node ) {
        // If the pending dialog is already current, nothing new is made and false is returned. A
        // null result from createDisplayItem also returns false.
        if( DisplayManager.getInstance().getCurrent() != this.pendingDialog ) {
            if( (this.pendingDialog = AppHelper.createDisplayItem( node )) != null ) {
                // The same dialog object is passed as both arguments.
                DisplayManager.getInstance().push(this.pendingDialog, this.pendingDialog);
                return true;
            }
        }
        return false;
    }

    public final void reset() {
        // Clearing currentId lets the next prepareAndShow look up an advert again.
        currentId = null;
        this.displayHost.setTicker(null);
        this.messageList.setSelectedIndex(0);
        // The selection is moved to row 0 before the channel steps to the parent node.
        this.store.goToParent();
    }

    /**
     * Gets the node focused in the subscription viewing mode.
     * @return
     */
    public final MailNode getCurrentItem() {
        return this.messageList.getCurrentItem();
    }

    /**
     * Get the selected node
     * @return null if index not on eligible node
     */
    public final MailNode getSelectedItem() {
        MailNode node = null;
        // Returns null for a negative index or for a null or empty item vector. Otherwise it
        // returns the element at the selected index.
        if( this.messageList.getSelectedIndex() >= 0 ) {
            Vector nodes;
            if( (nodes = this.messageList.getItems()) != null && nodes.size() > 0 ) {
                node = (MailNode)nodes.elementAt(this.messageList.getSelectedIndex());
            }
        }
        return node;
    }

    /**
     * Refresh the current ui.
     *
     * @param refreshText If true, the display host is shown and everything
     *   is refreshed.
     */
    public final void refresh(boolean refreshText) {
        // Items, selection and selected style are updated while holding the shared menu lock.
        synchronized (MenuLock.get()) {
            MailNode delegate = this.store.getCurrentNode();
            this.messageList.setItems(delegate,
                    delegate.getChildren());
            // An index of -1, which resetItemState sets, means no remembered row, so row 0 is
            // chosen. For example, index 2 restores the third row.
            if (delegate.getIndex() != -1) {
                this.messageList.setSelectedIndex(delegate.getIndex());
            } else {
                this.messageList.setSelectedIndex(0);
            }
            ConversationScreen.restoreFocus(mode, store.countPosition(), this.messageList);
        }
        // With false, as onCommand passes, only the list contents change and the host is not
        // brought forward.
        if (refreshText) {
            AppController.getInstance().setVisibleState(this);
            // A menu that another screen covers is refreshed in place, not brought up over it.
            DisplayManager.getInstance().pushUncovered(this.displayHost, this);
            this.displayHost.onRefresh();
        }
    }

    /**
     * Shows an info alert naming the item of the given node.
     * @param context
     */
    public final void onMessage(String context) {
        MailNode item;
        BaseItem base;
        // The context is used as a key into the channel's source. An unknown key or an uncached
        // model entry shows nothing.
        if( (item = this.store.getSource().get(context)) != null ) {
            if ((base = (BaseItem)CacheRegistry.getModelCache().fetch(item.getTitle())) != null ) {
                // String 689 is formatted with the item label as its single argument.
                String txt = Strings.get(689, new String[] { base.getLabel() });
                DialogScreen.showInfoAlert(txt);
            }
        }
    }

    public final MainCanvas getDisplayHost() {
        return this.displayHost;
    }

	public final Channel getStore() {
		return this.store;
	}

    /**
     *
     * @param operation
     */
    public final void resetItemState(short operation) {
        // Any nonzero operation clears the current item's remembered index, so the next refresh
        // selects row 0.
        if (operation != 0) {
            this.messageList.getCurrentItem().setIndex(-1);
        }
    }

    public final void prepareAndShow() {
        MailNode delegate;
        // A node that has an ID3 child, or that is available, is synced by name through
        // TagSyncAction first.
        if( (delegate = this.store.getCurrentNode()).hasId3Child() || delegate.isAvailable() ) {
            (new TagSyncAction()).onInput(delegate.getName());
        }
        // An advert is looked up only when none is held and the channel has positions. The node
        // name stays as currentId only if findAdvert returns an advert.
        if( this.currentId == null && this.store.countPosition() != 0 ) {
            this.currentId = delegate.getName();
            Advertisement ad;
            if( (ad = AdvertRegistry.getInstance().findAdvert(this.currentId, (short) 5, this)) == null ){
                this.currentId = null;
            }
        }
        this.messageList.reset();
        // With zero or one positions, the layout is rebuilt because the mode 0 list size depends
        // on whether the count reaches 1. For example, count 0 uses skin value 116 and count 1
        // uses 118.
        if (this.store.countPosition() <= 1) {
            initLayout(this.mode, this.store.countPosition());
        }
        this.refresh(true);
    }

    public final String getFocusKey() {
        return focusKey;
    }

    /**
     * Only override this method if special action is required. Super delegates
     * to the portion of this component that has focus.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        super.keyPressed(keyCode, gameAction);
        // The selected style is reapplied after every key.
        ConversationScreen.restoreFocus(this.mode, this.store.countPosition(),
                this.messageList);
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void handleCommandsForScreen(CommandCollector display, Displayable backdrop) {
        String key;
        // The title is the label of the model entry named by the current item. When that name is
        // null, string 828 is used instead.
        if( (key = this.messageList.getCurrentItem().getName()) != null ) {
            BaseItem entry = (BaseItem)CacheRegistry.getModelCache().fetch(key);
            this.displayHost.setTitle(entry.getLabel());
        } else
            this.displayHost.setTitle(Strings.get(828));
        // Select command
        if( AppController.isRootChannel(this.store) ) {
            // The root channel offers Exit, and every other channel offers Back.
            display.addCommand(CommandHandler.CMD_EXIT);
        } else {
            display.addCommand(CommandHandler.CMD_BACK);
        }
        // Select ticker
        AdvertRegistry.getInstance();
        AdvertRegistry.refreshTicker(display, backdrop, this);
        // When a ticker is showing and no row is selected, only SHOW_ADVERT is added and the
        // method returns before Open.
        if (ScrollList.getCurrentTicker() != null) {
            if (this.messageList.getSelectedIndex() == -1) {
                display.addCommand(SubscriptionManager.SHOW_ADVERT);
                return;
            }
        }
        // Open is offered only when the list holds at least one item.
        if (this.messageList.getItems() != null && this.messageList.getItems().size() > 0) {
            display.addCommand(CommandHandler.CMD_OPEN);
        }
    }

    public final void onCommandAction(AppCommand c, Displayable backdrop) {
        String target = null;
        // target stays null when nothing is selected, and the handler receives that null.
        MailNode item = getSelectedItem();
        if (item != null){
            target = item.getTitle();
        }
        // OPEN_ADVERT and SHOW_ADVERT are handled here. Every other command goes to the handler
        // with the selected title, or null.
        if ( c == SubscriptionManager.OPEN_ADVERT) {
            AdvertRegistry.getInstance()
                    .launch(c, this, this.currentId);
            return;
        } else if ( c == SubscriptionManager.SHOW_ADVERT) {
            // Presents the advertisement last set through setContent, together with this screen's
            // channel.
            ScreenPresenter.create(this.currentTarget,
            		this.store, false);
            return;
        }
        this.commandHandler.handleLinkCommand(c, target);
    }

    public final void onCommand(short oper, Displayable act) {
        // Only operation 0 does anything. It refreshes the list without bringing the host forward.
        switch (oper) {
            case 0:
                this.refresh(false);
                break;
            default:
                break;
        }
    }

    public final Advertisement getContent() {
        return this.currentTarget;
    }

    public final void setContent( Advertisement content ) {
        // A null content is ignored, and the current ticker and target stay as they were.
        if( content != null ) {
            this.currentTarget = content;
            this.currentId = content.getAdUnitId();
            Ticker ticker = content.createTicker();
            WordCounter cnt;
            // The ad unit's log counter, when present, has its "3" entry incremented and is stored
            // back.
            if( (cnt = LogStore.getInstance().getEntry(content.getAdUnitId())) != null ) {
                cnt.increment("3");
                LogStore.getInstance().putEntry(cnt);
            }
            this.displayHost.setTicker(ticker);
            ScrollingText display = this.displayHost.getScrollingTicker();
            MailNode node = this.store.getCurrentNode();
            // The background path comes from the current node's ExpiringRecord value. If there is
            // no such record or the image does not load, the image named by focusKey is used
            // instead.
            BaseItem item = (BaseItem) CacheRegistry.getModelCache().fetch(node.getTitle());
			BitmapImage image = null;
            if (item != null && item instanceof ExpiringRecord) {
                String path = ((ExpiringRecord)item).getValue();
                image = SkinManager.getInstance().getActiveSkin().loadImage(path);
            }
            if( image == null ) {
                image = SkinManager.getInstance().getActiveSkin().loadImage(ConversationScreen.focusKey);
            }
            display.setBackground(image);
        }
    }

    /**
     * Determines the best style for selected state.
     */
    private static void restoreFocus( short type, int options, ItemListView listView ) {
        // Mode 1 always uses "main_selected". In other modes, at least one position lets an
        // ExpiringRecord item set the row height and scroll bar skin while focusKey keeps its
        // earlier value. With no positions, focusKey becomes the selected record's value, or
        // "main_selected" when there is none.
        if( type == 1 )
            ConversationScreen.focusKey = "main_selected";
        else {
            if( options >= 1 ) {
                MailNode item = listView.getCurrentItem();
                BaseItem base = (BaseItem)CacheRegistry.getModelCache().fetch(item.getTitle());
                if( base instanceof ExpiringRecord ) {
                    // Only a positive row height replaces the shared Backdrop.
                    if( ((ExpiringRecord)base).getRowHeight() > 0 ) {
                        Backdrop lb = new Backdrop( ((ExpiringRecord)base).getRowHeight() );
                        Backdrop.shared = lb;
                    }
                    String skin;
                    // A null or empty scroll bar skin leaves the current skin in place.
                    if( (skin = ((ExpiringRecord)base).getScrollBarSkin()) != null && skin.length() > 0) {
                        listView.getScrollBar().setSkin(skin);
                    }
                }
            } else {
                listView.getScrollBar().setSkin("main_scroll");
                MailNode item = listView.getItems().size() == 0 ? null : (MailNode) listView.getItems().elementAt( listView.getSelectedIndex() );
                // In this branch the model entry is fetched by node name, whereas the branch above
                // fetches it by title.
                BaseItem base = item == null ? null : (BaseItem)CacheRegistry.getModelCache().fetch(item.getName());
                if( base != null && base instanceof ExpiringRecord ) {
                    if( ((ExpiringRecord)base).getValue() != null ) {
                        ConversationScreen.focusKey = ((ExpiringRecord)base).getValue();
                    } else
                        ConversationScreen.focusKey = "main_selected";
                } else
                    ConversationScreen.focusKey = "main_selected";
            }
        }
        // Every branch ends by applying focusKey, which can still hold the value from an earlier
        // call.
        listView.setSelectedStyle(focusKey);
    }

    /**
     * Instantiates and starts a controller dialog for the current item.
     */
    public final void startLoader(boolean withText, short type) {
        this.pendingLoader = null;
        // Each call replaces any earlier controller with a new one for the current item.
        this.pendingLoader = new ActionFormController(this.messageList.getCurrentItem());
        this.pendingLoader.show(withText, type);
    }

    public final void showPopup(String txt) {
        // Shares the lazily created helper with the type 4 path in handleCurrentItem.
        if( this.popupHelper == null )
            this.popupHelper = new PopupHelper(this);
        this.popupHelper.show(txt);
    }

}

/*
 * Keeps one screen that lists the saved records of a named box on a MainCanvas, rebuilt from the
 * service cache whenever the box changes. showMessages sets the box and pushes a fresh canvas,
 * while handleCommandsForScreen picks commands from the subscription state, the list contents and
 * the selection. Fetch, delete and refresh commands start work elsewhere: remove tasks report
 * through onStarted, onListLoaded and onFailure, and buffer events for the box arrive through
 * onAdded. BACK releases and nulls messageList, and showMessages must run again before the list is
 * used, while onAdded ignores events once it is null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

public final class MessageListScreen
    implements ResultListener, DisplayHandler, ContentHolder, PairCallback {

  private static MessageListScreen instance;
  private RecordListView messageList;
  private Displayable displayable;
  private Advertisement item;
  private String boxName;
  /**
   * Enables the subscription commands and is passed on to EventBus when a record is fetched.
   */
  private boolean inboxFlag = false;
  /**
   * Progress form shown while a remove task runs; onListLoaded and onFailure close it.
   */
  private AlertView loadingScreen;

  public static MessageListScreen getInstance() {
    if (MessageListScreen.instance == null) {
      MessageListScreen.instance = new MessageListScreen();
    }
    return MessageListScreen.instance;
  }

  private MessageListScreen() {
    super();
  }

  
  public final void showMessages(final String boxName, final boolean inboxFlag) {
    this.boxName = boxName;
    this.inboxFlag = inboxFlag;
    AppController.getInstance().deactivateRoot();
    ModuleNames.check("Creating the message list.", (short) 14);
    // The previous canvas is kept here and removed only after the new one has been pushed.
    final Displayable displayable = this.displayable;
    this.displayable = new MainCanvas();
    ModuleNames.check(
        "Getting messages for " + this.boxName,
        (short) 14);
    this.loadMessages();
    // The advert arrives later through setContent, which puts its ticker on this canvas.
    AdvertRegistry.getInstance().findAdvert(
        this.boxName, (short) 6, this);
    DisplayManager.getInstance().push(
        this.displayable, this);
    if (displayable != null) {
      DisplayManager.getInstance().remove(displayable);
    }
  }

  
  /**
   * Returns null with no selection or an empty list; a non-negative index is taken as valid for
   * the current records.
   */
  private SavedRecord getSelectedMessage() {
    if (this.messageList.getSelectedIndex() < 0) {
      return null;
    }
    SavedRecord[] items;
    if ((items = this.messageList.getRecords()) == null ||
        items.length <= 0) {
      return null;
    }
    return items[this.messageList.getSelectedIndex()];
  }

  
  /**
   * Both branches build the same view; when the box has no sub-cache, the list gets null records
   * instead of the sorted ones. The old list is released before its replacement.
   */
  private void loadMessages() {
    final ItemIndex items;
    if ((items = CacheRegistry.getServiceCache()
         .getSubCache(this.boxName)) != null) {
      final SavedRecord[] sortedItems = items.getSortedItems();
      final ComponentContainer componentContainer = new ComponentContainer();
      final Backdrop panel = Backdrop.DEFAULT;
      if (this.messageList != null) {
        this.messageList.release();
      }
      (this.messageList = new RecordListView(null, 4, (short) 0))
          .setItems((BaseItem) CacheRegistry.getModelCache().fetch(this.boxName),
                                    sortedItems);
      componentContainer.addChild(this.messageList, false);
      ((MainCanvas) this.displayable).setMainScreen(componentContainer);
      ((MainCanvas) this.displayable).setOverlay(panel);
      return;
    }
    final ComponentContainer componentContainer = new ComponentContainer();
    final Backdrop panel = Backdrop.DEFAULT;
    if (this.messageList != null) {
      this.messageList.release();
    }
    (this.messageList = new RecordListView(null, 4, (short) 0))
        .setItems((BaseItem) CacheRegistry.getModelCache().fetch(this.boxName),
                                  null);
    componentContainer.addChild(this.messageList, false);
    ((MainCanvas) this.displayable).setMainScreen(componentContainer);
    ((MainCanvas) this.displayable).setOverlay(panel);
  }

  public final void onCommand(final short command, final Displayable displayable) {
    // Command code 0 opens the selected entry, the same item GET would fetch.
    if (command == 0) {
      this.messageList.activateSelection();
    }
  }

  public final void handleCommandsForScreen(final CommandCollector commandCollector,
                                final Displayable displayable) {
    commandCollector.add(StandardCommands.BACK);
    String displayName = this.boxName;
    ContentItem contentItem;
    try {
      // Any failure in the model-cache lookup leaves the raw box name as the subscription key.
      displayName = (contentItem = (ContentItem) CacheRegistry.getModelCache()
            .fetch(this.boxName)).getDisplayName();
    }
    catch (Exception ex) {}
    final boolean subscribed = SubscriptionStore.getInstance().isSubscribed(displayName);
    // Subscription commands appear only in inbox mode for a subscribed box, and
    // CONFIRM_SUBSCRIPTION only while that subscription is unconfirmed.
    if (this.inboxFlag && subscribed) {
      commandCollector.add(MessageCommands.UNSUBSCRIBE);
      commandCollector.add(MessageCommands.SUBSCRIPTION_INFO);
      commandCollector.add(MessageCommands.SUBSCRIPTION_HELP);
      final ResourceRecord subscription;
      if ((subscription = SubscriptionStore.getInstance()
           .getSubscription(displayName)) != null &&
          !subscription.isConfirmed()) {
        commandCollector.add(MessageCommands.CONFIRM_SUBSCRIPTION);
      }
    }
    if (this.messageList.getRecords() != null &&
        this.messageList.getRecords().length > 0) {
      // Index -1 with a header advert means the advert line is selected, so it gets SHOW_ADVERT in
      // place of the record commands.
      if (RecordListView.getHeaderItem() != null &&
          this.messageList.getSelectedIndex() == -1) {
        commandCollector.add(MessageCommands.SHOW_ADVERT);
      }
      else {
        if (AppHelper.getSettingMode() != 1) {
          commandCollector.add(StandardCommands.GET);
        }
        commandCollector.add(MessageCommands.DELETE);
        commandCollector.add(MessageCommands.DELETE_ALL);
      }
    }
    else {
      // An empty list offers only REFRESH to ask the server for the box's contents.
      commandCollector.add(StandardCommands.REFRESH);
    }
    AdvertRegistry.getInstance();
    AdvertRegistry.refreshTicker(
        commandCollector, displayable, this);
  }

  public final void onCommandAction(final AppCommand command,
                                     final Displayable displayable) {
    if (command == MessageCommands.SHOW_ADVERT) {
      ScreenPresenter.create(this.item, null, false);
      return;
    }
    if (command == StandardCommands.BACK) {
      DisplayManager.getInstance().remove(displayable);
      AppController.getInstance().resumeIfIdle();
      // After this, handleCommandsForScreen and the delete commands need showMessages to run
      // again, since they read messageList.
      this.messageList.release();
      this.messageList = null;
      return;
    }
    if (command == StandardCommands.GET) {
      final SavedRecord selectedMessage;
      if ((selectedMessage = this.getSelectedMessage()) != null) {
        ModuleNames.check(
            "Getting " + selectedMessage.getCode() +
            ":" + selectedMessage.getName(),
            (short) 11);
        EventBus.getInstance().activateBuffer(
            selectedMessage.getCode(), selectedMessage.getName(),
            this.inboxFlag);
      }
      return;
    }
    if (command == MessageCommands.DELETE) {
      final SavedRecord selectedMessage;
      if ((selectedMessage = this.getSelectedMessage()) != null) {
        // A one-record remove task; its progress and outcome return to this screen as
        // ResultListener.
        final RemoveAction removeAction = new RemoveAction(
            new SavedRecord[] {
                selectedMessage
        });
        removeAction.setListener(this);
        TaskQueue.getInstance().enqueue(removeAction);
      }
      return;
    }
    if (command == MessageCommands.DELETE_ALL) {
      final SavedRecord[] items;
      if ((items = this.messageList.getRecords()) != null &&
          items.length > 0) {
        final RemoveAction removeAction = new RemoveAction(
            items);
        removeAction.setListener(this);
        TaskQueue.getInstance().enqueue(removeAction);
      }
      return;
    }
    if (command == MessageCommands.OPEN_ADVERT) {
      AdvertRegistry.getInstance().launch(command, this,
                                               this.item.getAdUnitId());
      return;
    }
    if (command == StandardCommands.REFRESH) {
      // The list request's reply reaches the list through its box's buffer events.
      EventBus.getInstance().addBufferListener(this.boxName, this);
      try {
        NoticeShower.showNotice(ProtocolRequestBuilder.getInstance()
            .sendListRequest(this.boxName, null), Strings.get(1077), 0x102);
      }
      catch (ServiceException e) {
        DialogScreen.showWarningAlert(e.getMessage());
      }
      return;
    }
    // Any command not handled above goes to the shared dispatcher.
    CommandDispatcher.dispatch(command);
  }

  public final void setContent(final Advertisement item) {
    // A null advert is ignored; the ticker is set only once a canvas exists, and each such display
    // adds one to key "3" of the ad unit's log entry.
    if (item != null) {
      this.item = item;
      final Ticker ticker = item.createTicker();
      if (this.displayable != null) {
        final WordCounter entry;
        if ((entry = LogStore.getInstance()
             .getEntry(item.getAdUnitId())) != null) {
          entry.increment("3");
          LogStore.getInstance().putEntry(entry);
        }
        this.displayable.setTicker(ticker);
        try {
          final String imageName = this.messageList.getImageName();
          final SkinLoader activeSkin;
          final BitmapImage loadImage = (activeSkin = SkinManager
              .getInstance().getActiveSkin()).loadImage(imageName);
          ((MainCanvas) this.displayable).getScrollingTicker().setBackground(loadImage);
        }
        catch (Exception ex) {}
      }
    }
  }

  public final Advertisement getContent() {
    return this.item;
  }

  /**
   * A record added to the box shown now joins the list.
   */
  public final void onAdded(final String key, final String value) {
    if (key.equals(this.boxName) && this.messageList != null) {
      this.loadMessages();
      // The list is rebuilt from the cache, then the canvas is brought back into view.
      DisplayManager.getInstance().pushUncovered(this.displayable, this);
    }
  }

  public final void onRemoved(final String key, final String value) {
  }

  public final void onChanged(final String key, final String value) {
  }

  public final void onStarted(final Task task) {
    this.loadingScreen = DialogScreen.showForm(Strings.get(172), 0);
  }

  /**
   * Runs after a remove task ends: the list is rebuilt from the cache, a done message shows and
   * the progress form closes.
   */
  public final void onListLoaded(final Task task, final Vector vector) {
    this.loadMessages();
    DialogScreen.showInfoAlert(Strings.get(167));
    DisplayManager.getInstance().showAlert(this.loadingScreen);
    final boolean confirmNeeded = AppHelper.getSettingMode() == 1;
    boolean hasItems = false;
    final ItemIndex items;
    if ((items = CacheRegistry.getServiceCache()
         .getSubCache(this.boxName)) != null && !items.isEmpty()) {
      hasItems = true;
    }
    // When the box is now empty, its node under the inbox node is pinned and saved, this canvas is
    // removed and the inbox screen refreshes.
    if (!hasItems) {
      final String name = this.boxName;
      final MailNode inboxNode = CacheRegistry.getStringCache()
          .get("inbox");
      final MailNode boxNode = CacheRegistry.getStringCache()
          .get("inbox_" + name);
      if (inboxNode.hasChild(boxNode)) {
        boxNode.setPinned(true);
        this.messageList.release();
        CacheRegistry.getStringCache().update(inboxNode);
      }
      DisplayManager.getInstance().remove(this.displayable);
      ((ConversationScreen) AppController.getInstance().getInboxState()).refresh(true);
    }
    final String prompt = Strings.get(170);
    // With setting mode 1 the user is asked, and confirm blocks this thread until YES or NO (258
    // is 0x102); NO commits the buffer, closes this screen, releases the list and saves the string
    // cache.
    if (confirmNeeded && !DialogScreen.confirm(prompt, 258)) {
      AppController.getInstance().commitBuffer();
      DisplayManager.getInstance().remove(DisplayManager.getInstance().getCurrent());
      DisplayManager.getInstance().remove(this.displayable);
      this.messageList.release();
      this.messageList = null;
      CacheRegistry.getStringCache().save();
    }
  }

  /**
   * Failure only closes the progress form; no message is shown.
   */
  public final void onFailure(final Task task, final Exception ex) {
    DisplayManager.getInstance().showAlert(
        this.loadingScreen);
  }
}

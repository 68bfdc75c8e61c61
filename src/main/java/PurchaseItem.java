import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles purchase item transactions and keeps the pending instances in
 * storage.
 */
public class PurchaseItem extends AsyncRequestTask {

  /**
   * Only this value selects subscription handling; every other type takes the non-subscription
   * branches.
   */
  public static final int TYPE_SUBSCRIPTION = 1;

  public static final byte STATE_PURCHASE_OPTIONS_REQUESTED = 0;
  public static final byte STATE_ANSWER_SUBMIT_REQUESTED = 1;
  public static final byte STATE_PURCHASE_OPTION_SELECTED = 2;
  public static final byte STATE_SUBSCRIPTION_OPTION_SELECTED = 3;
  public static final byte STATE_SUBSCRIPTION_OPTIONS_REQUESTED = 4;
  public static final byte STATE_SUBSCRIPTION_OPTION_ACTIVATION_REQUESTED = 5;
  public static final byte STATE_SUBSCRIPTION_ACTIVATED = 6;
  public static final byte STATE_ERROR = 7;

  public static final short CMD_INIT_PURCHASE = 0;
  public static final short CMD_VERIFY = 3;
  public static final short CMD_START_TRANSACTION = 2;
  public static final short CMD_REFRESH = 4;

  /**
   * One instance per key. It is null until the first getInstance() or load() call.
   */
  private static Hashtable m_instances;

  private static String STORE_NAME = "Purchases";

  private final LanguageSelectionFlow flow = new LanguageSelectionFlow(this);
  private ResultForm optionsHelper;
  private byte state3 = -1;
  private Vector entryValues;
  private int type;
  private int optionId;
  private String selectedOption;
  private String payload;
  private PaymentMethodSelector optionList;
  private FormBuilder quote;

  /**
   * Returns the instance for the specied key
   */
  public static synchronized PurchaseItem getInstance(String key)
  {
    // The first call creates the table and the first instance together. Later calls look the key
    // up under the table lock and create an instance only when the key is missing.
    PurchaseItem inst;

    /* create instances storage cache */
    if(m_instances == null)
    {
      m_instances = new Hashtable();
      inst = new PurchaseItem(key);
      m_instances.put(key,inst);
    }
    /* find existing or create */
    else synchronized(m_instances)
    {
      inst = (PurchaseItem)m_instances.get(key);

      if(inst == null)
      {
        inst = new PurchaseItem(key);
        m_instances.put(key,inst);
      }
    }

    return inst;
  }

  /**
   * Returns true if an instance for the specified key is stored
   */
  public static boolean isStored(String key)
  {
    return hasEntry(key,m_instances);
  }

  /**
   * False when no table exists yet, when the id is not stored, or when the stored instance has
   * another type.
   */
  public static boolean hasType(String id,int t)
  {
    boolean b = false;

    if(m_instances != null) synchronized(m_instances)
    {
      b = isStored(id) &&
          ((PurchaseItem)m_instances.get(id)).type == t;
    }

    return b;
  }

  /**
   * Removes the specified element from the stored instances and saves the
   * container.
   *
   * @param key the id of the item to forget
   */
  private static void forget(String key)
  {
    // The table is saved right after removal, so storage never keeps a forgotten key.
    removeEntry(key,m_instances);
    save();
  }

  /**
   * Loads the cache with the elements saved by the save() method.
   */
  public static void load()
  {
    // Replaces the whole cache, including any instances created before this call.
    m_instances = loadTable(STORE_NAME);
  }

  /**
   * Instances that are no longer alive are cancelled, which removes them from the table.
   */
  public static void releaseAll()
  {
    if(m_instances != null)
    {
      /* put keys in a temporary list to avoid Concurrent modification */
     Vector keys = new Vector();
     // Keys are copied first because cancelTimer() removes entries while the loop runs.
     Enumeration enm = m_instances.keys();

      while(enm.hasMoreElements())
      {
        keys.addElement(enm.nextElement());
      }

      enm = keys.elements();

      while(enm.hasMoreElements())
      {
        String s = (String)enm.nextElement();
        PurchaseItem t;

        if((t = getInstance(s)) != null)
        {
          t.onActivated();

          if(!t.active)
          {
            t.cancelTimer();
          }
        }
      }
    }
  }

  /**
   * Saves all active instances to storage.
   */
  public static void save()
  {
    saveTable(m_instances,STORE_NAME);
  }

  /**
   * Forgets this instance, releases displayables and resets the request state
   */
  public final void cancelTimer()
  {
    // Forgets first so the saved table no longer holds this key, then releases the screens, then
    // resets the request.
    forget(key);
    onRelease();
    /* make sure all other resources are freed*/
    super.reset(false);
    optionList = null;
    optionsHelper = null;
    payload = null;
  }

  /**
   * Constructs new PurchaseItem
   */
  private PurchaseItem(String n)
  {
    super(n);
  }

  public PurchaseItem()
  {
  }

  /**
   * Starts a refresh task if nothing has been requested yet
   */
  public final synchronized void refresh()
  {
    // -1 means nothing has been requested yet. Once any state is set, a refresh is not started.
    if(state3 == -1)
    {
      TaskRunner t = new TaskRunner(CMD_REFRESH,this);
      new Thread(t).start();
    }
  }

  /**
   * Uses the cached form if present, otherwise loads it in a background task
   */
  public final void loadPending()
  {
    // A cached form skips the initial background request.
    quote = ((ContentItem)CacheRegistry.getModelCache().fetch(
      key)).getProperties();

    if(quote != null)
    {
      flow.attachProgress(quote);
    }
    else
    {
      TaskRunner t = new TaskRunner(CMD_INIT_PURCHASE,this);
      new Thread(t).start();
    }
  }

  /**
   * Sends the create request and marks the purchase options as requested
   */
  public final void open()
  {
    String iName = Strings.get(1084);

    try
    {
      message = ProtocolRequestBuilder.getInstance().sendCreateRequest(key,
              quote,Settings.getString((short)160),
              Settings.getString((short)161),this);
      // The state is set only after the create request and finish() both succeed. On
      // ServiceException the instance is cancelled and forgotten instead.
      super.finish(iName);
      state3 = STATE_PURCHASE_OPTIONS_REQUESTED;
    }
    catch(ServiceException ex)
    {
      DialogScreen.showWarningAlert(ex.getMessage());
      cancelTimer();
    }
  }

  /**
   * Builds the payment method selector from the purchase options of this
   * item's type and shows it.
   */
  public final void buildOptions()
  {
    ContentItem rec =
        ((ContentItem)CacheRegistry.getModelCache().fetch(key));
    Vector ids = new Vector();
    // Filled in step with ids: one entry per option of this item's type.
    entryValues = new Vector();
    StoreItem opts[];

    if((opts = rec.getChildren()) != null)
    {
      for(int i = 0; i < opts.length; i++)
      {
        StoreItem o = opts[ i ];

        if(o != null && o.getPurchaseType() == type)
        {
          ids.addElement(o);
          entryValues.addElement(selectedOption);
        }
      }
    }

    // The selector is built once and reused on later calls.
    if(optionList == null)
    {
      optionList = new PaymentMethodSelector(rec,ids);
    }

    if(rec != null)
    {
      // With no option chosen yet, the list is shown; otherwise the methods of the chosen option
      // are shown.
      if(selectedOption == null)
      {
        boolean b = (quote == null);
        optionList.showItems(b);
      }
      else
      {
        optionList.setMethods(rec.findChild(selectedOption));
      }
    }

    refreshView();
  }

  /**
   * Sets selected purchase option and shows appropriate dialog.
   *
   * @param selectedItem the purchase option to select
   */
  public final void selectOption(StoreItem selectedItem)
  {
    selectedOption = selectedItem.getProductId();
    // The form page of the chosen option, or null when the result has no pages.
    session = (result.getPages() == null) ? null :
                (FormPage)result.getPages().get(selectedOption);
    // Falls back to the stored setting when no token is present yet.
    String c = TextUtil.isEmpty(token) ?
                   Settings.getString((short)161) : token;
    switch(result.getChoiceType())
    {
      case 1:
        flow.showNameConfirmation(result.getUserId(),c,result.getItems(),false);
        break;
      case 2:
        {
          // The flag is true only on the first attempt (retryCount 0).
          boolean b = (retryCount == 0);
          flow.showNameEntry("",false,false,b);
          break;
        }
      case 3:
        state3 = STATE_SUBSCRIPTION_OPTION_SELECTED;

        if(result.getItems() != null && result.getItems().size() > 0)
        {
          if(!TextUtil.isEmpty(Settings.getString((short)161)))
          {
            flow.showNameConfirmation(null,c,result.getItems(),false);
          }
          else
          {
            flow.showLocaleList(result.getItems(),false);
          }

          break;
        }

        // With no items to confirm, the flow goes straight on with an empty contact.
        selectLocale(null);
        break;
      default:
        break;
    }

    boolean b = (quote == null);
    optionList.updateItems(b);
  }

  /**
   * The options notice was accepted: builds the option list in a background task.
   */
  public final void complete()
  {
    // The state is set before the thread starts, so the task sees it.
    state3 = STATE_SUBSCRIPTION_OPTIONS_REQUESTED;
    TaskRunner t = new TaskRunner(CMD_VERIFY,this);
    new Thread(t).start();
  }

  /**
   * Starts a purchase operation with the given payment method.
   */
  public final void startPurchase(PaymentMethod method,String pass)
  {
    // startPurchase() needs a chosen option because applyOption() and execute() look the option up
    // by it.
    if(selectedOption == null)
    {
      throw new IllegalArgumentException("PurchaseOption can't be null.");
    }

    // The state and inputs are stored before the thread starts, so the task reads them.
    state3 = STATE_SUBSCRIPTION_OPTION_ACTIVATION_REQUESTED;
    optionId = method.getPaymentType();
    payload = pass;
    TaskRunner t = new TaskRunner(CMD_START_TRANSACTION,this);
    new Thread(t).start();
  }

  /**
   * Shows the result form for the selected purchase option.
   */
  public final synchronized void applyOption()
  {
    if(state3 != STATE_ERROR)
    {
      if(optionsHelper == null)
      {
        optionsHelper = new ResultForm(this);
      }

      ContentItem rec =
          (ContentItem)CacheRegistry.getModelCache().fetch(key);

      if(state3 != STATE_ERROR)
      {
        StoreItem si = rec.findChild(selectedOption);
        PaymentMethod selectedOpt = si.findOption(optionId);
        // Takes the payment type from the option actually found in the record.
        optionId = selectedOpt.getPaymentType();

        optionsHelper.showResult(si,selectedOpt.getPaymentType(),payload);
      }
    }
  }

  /**
   * Executes transaction after purchase option details has been entered
   */
  public final void execute()
  {
    // Set before onCleanup() so the status shows the activated text.
    state3 = STATE_SUBSCRIPTION_ACTIVATED;
    onCleanup();

    try
    {
      ContentItem rec =
          (ContentItem)CacheRegistry.getModelCache().fetch(key);
      StoreItem s = rec.findChild(selectedOption);
      PaymentMethod p = s.findOption(optionId);

      message = ProtocolRequestBuilder.getInstance().sendTransactionRequest(
            key,userId,token,s,p,payload,session,this);

      NoticeShower.showNotice(message,Strings.get(951),129);
      super.setWaiting();
    }
    catch(ServiceException ex)
    {
      DialogScreen.showWarningAlert(ex.getMessage());
    }
  }

  /**
   * Returns true unless the item is in the error state.
   */
  public synchronized final boolean isActive()
  {
    return (state3 != STATE_ERROR);
  }

  /**
   * Specifies the purchase type.
   *
   * @param t the purchase type
   */
  public final void setType(int t)
  {
    type = t;
  }

  /**
   * Shows an alert when activated while options are requested or the
   * subscription is activated.
   */
  public final synchronized void setActive(boolean active)
  {
    // Warns only when activated in these two states; the base class is told in every case.
    if(active)
    {
      switch(state3)
      {
        case STATE_PURCHASE_OPTIONS_REQUESTED:
        case STATE_SUBSCRIPTION_ACTIVATED:
          {
            DialogScreen.showErrorAlert(Strings.get(983));
            break;
          }
        default:
          break;
      }
    }

    super.setActive(active);
  }

  /**
   * Returns the record type of this class
   */
  public final short getTypeId()
  {
    return 0x5006;
  }

  /**
   * Reads the purchase state after the base record.
   */
  public final void readFrom(InputStream s) throws IOException
  {
    super.readFrom(s);
    DataInputStream dis = new DataInputStream(s);
    // Field order must match writeTo(): type, state, optionId, selectedOption, payload.
    type = dis.readInt();
    state3 = dis.readByte();
    optionId = dis.readInt();
    selectedOption = (String)Serializer.readObject(dis);
    payload = (String)Serializer.readObject(dis);

    // With no result loaded yet, listens for the screen event of this code.
    if(result == null)
    {
      EventBus.getInstance().addScreenListener(key,this);
    }
  }

  /**
   * Writes the purchase state after the base record.
   */
  public final void writeTo(OutputStream s) throws IOException
  {
    super.writeTo(s);
    DataOutputStream dos = new DataOutputStream(s);
    // Written after the base record in the order readFrom() reads back.
    dos.writeInt(type);
    dos.writeByte(state3);
    dos.writeInt(optionId);
    Serializer.writeObject(selectedOption,dos);
    Serializer.writeObject(payload,dos);
  }

  /**
   * Handles activation error by removing element from pending items cache.
   */
  public final void discard(String s)
  {
    // Set first so isActive() returns false from here on.
    state3 = STATE_ERROR;
    forget(key);
    super.discard(s);
  }

  /**
   * Registers a verification notification when the item is not activated or
   * its subscription has been activated.
   */
  public final void onExpire()
  {
    if(!isActivated() || state3 == STATE_SUBSCRIPTION_ACTIVATED)
    {
      // The notification kind depends on the type: 1 for subscriptions, 2 otherwise.
      int t2 = (type == TYPE_SUBSCRIPTION) ? 1 : 2;
      NotificationCenter.getInstance().register(key,(byte)t2,this);
    }
  }

  public final void onActivated()
  {
    super.onActivated();
  }

  /**
   * Sets the location and submits it, or shows the locale list when the
   * location is unchanged
   */
  public final void saveName(String s)
  {
    // Null or blank input only shows a warning and keeps the state.
    if(s != null && s.trim().length() != 0)
    {
      s = s.trim();

      // The value is compared after trimming, so surrounding spaces do not count as a change.
      if(!s.equals(userId))
      {
        userId = s;
        state3 = STATE_ANSWER_SUBMIT_REQUESTED;
        submit(true);
      }
      else
      {
        ModuleNames.check("No location defined, continuing with the original",
      (short)7);
        state3 = STATE_SUBSCRIPTION_OPTION_SELECTED;
        flow.showLocaleList(result.getItems(),false);
        refreshView();
      }
    }
    else
    {
      DialogScreen.showWarningAlert(Strings.get(849));
    }
  }

  /**
   * Sets contact and continues with the form page of the selected option or
   * with the payment methods.
   */
  public final void selectLocale(String s)
  {
    // The state becomes PURCHASE_OPTION_SELECTED, or SUBSCRIPTION_OPTIONS_REQUESTED when no form
    // page exists.
    token = s;
    state3 = STATE_PURCHASE_OPTION_SELECTED;

    if(session == null)
    {
      synchronized(this)
      {
        state3 = STATE_SUBSCRIPTION_OPTIONS_REQUESTED;
      }

      optionList.loadMethods();
    }
    else
    {
      flow.attachItem(session,false);
    }
  }

  public final void finish()
  {
    optionList.loadMethods();
  }

  /**
   * Ends the purchase.
   */
  public final void cancel()
  {
    cancelTimer();
  }

  /**
   * The edited form goes with the create request.
   */
  public final void saveChanges()
  {
    new Thread(new TaskRunner(CMD_INIT_PURCHASE,this)).start();
  }

  public final void discardChanges()
  {
    new Thread(new TaskRunner(CMD_INIT_PURCHASE,this)).start();
  }

  protected final void prepareRenew()
  {
    onCleanup();
  }

  /**
   * Sets the status text matching the current state.
   */
  protected final void onCleanup()
  {
    String s;

    // The state is read under the lock; setStatus() runs outside it.
    synchronized(this)
    {
      if(state3 == STATE_SUBSCRIPTION_ACTIVATED)
      {
        s = (type == TYPE_SUBSCRIPTION) ?
                     Strings.get(118) :
                     Strings.get(117);
      }
      else if(state3 == STATE_ANSWER_SUBMIT_REQUESTED)
      {
        s = Strings.get(1089);
      }
      else
      {
        s = Strings.get(986);
      }
    }

    setStatus(s);
  }

  /**
   * Returns whether the given command is allowed in the current state.
   */
  protected final boolean canTransition(short cmdType)
  {
    boolean ret = false;

    switch(cmdType)
    {
      // CMD_START_TRANSACTION is allowed only after options were requested or an answer was
      // submitted.
      case 2:
        synchronized(this)
        {
          ret = (state3 == STATE_PURCHASE_OPTIONS_REQUESTED) ||
                (state3 == STATE_ANSWER_SUBMIT_REQUESTED);
        }
        break;
      // CMD_REFRESH is allowed only after options were requested or the subscription was
      // activated. Every other command is refused.
      case 4:
        synchronized(this)
        {
          ret = (state3 == STATE_SUBSCRIPTION_ACTIVATED) ||
                (state3 == STATE_PURCHASE_OPTIONS_REQUESTED);
        }
        break;
    }

    return ret;
  }

  /**
   * Registers the options notification for this item's type.
   */
  protected final void onStart()
  {
    // The message kind depends on the type: 10 for subscriptions, 11 otherwise.
    int msg = (type == TYPE_SUBSCRIPTION) ? 10 : 11;
    NotificationCenter.getInstance().register(key,(byte)msg,this);
  }

  /**
   * Moves from requested options to answer submission and picks the form page
   * of the selected option.
   */
  protected final void onPrepare()
  {
    synchronized(this)
    {
      // Acts only once, on the first prepare after options were requested.
      if(state3 == STATE_PURCHASE_OPTIONS_REQUESTED)
      {
        state3 = STATE_ANSWER_SUBMIT_REQUESTED;

        if(selectedOption == null || result.getPages() == null)
        {
          session = null;
        }
        else
        {
          session = (FormPage)result.getPages().get(selectedOption);
        }

        userId = result.getUserId();
      }
    }
  }

  /**
   * Shows the cancel warning and releases the flow displayables.
   */
  protected final void onGiveUp()
  {
    DialogScreen.showWarningAlert(Strings.get(748));
    flow.releaseDisplayables();
  }

  /**
   * Finishes an activated purchase: stores a new subscription, updates the
   * related items and forgets this instance.
   */
  protected final void onCancelled()
  {
    // Runs only once: the state moves to -2 at once, so a later call, or refresh(), does nothing.
    if(state3 == STATE_SUBSCRIPTION_ACTIVATED)
    {
      state3 = -2;
      refreshView();

      if(type == TYPE_SUBSCRIPTION)
      {
        // A subscription record is created only when the code is not already subscribed.
        if(!SubscriptionStore.getInstance().isSubscribed(key))
        {
          ResourceRecord rec = new ResourceRecord(key);
          rec.setSubject(token);
          rec.setLabel(userId);
          rec.setKey(selectedOption);
          rec.setFlagged(session != null);
          SubscriptionStore.getInstance().subscribe(rec);

          NotificationCenter.getInstance().register(key,(byte)20,null);

          ContentItem cr = (ContentItem)CacheRegistry.getModelCache().fetch(
                key);

          if(cr.publish())
          {
            EventBus.getInstance().fireEvent(key,"example2",(short)1);
          }

          /* update sibling items that refer to this item */
          MailNode node = CacheRegistry.getStringCache().get(key);
          MailNode parent = (node == null) ? null : node.getParent();

          Vector v = (parent == null) ? null : parent.getChildren();

          if(v != null)
          {
            Enumeration en = v.elements();

            while(en.hasMoreElements())
            {
              MailNode child = (MailNode)en.nextElement();

              // Siblings under the same parent are updated only when their display name equals
              // this code and their parent id does not.
              if(child.isAvailable())
              {
                // A failing sibling is skipped so the remaining siblings are still updated.
                try
                {
                  ContentItem vr =
                      (ContentItem)CacheRegistry.getModelCache().fetch(
                            child.getTitle());

                  if(!(key.equals(vr.getName())))
                  {
                    if(key.equals(vr.getDisplayName()))
                    {
                      if(vr.publish())
                      {
                        child.onAdded(key,"example2");
                      }
                    }
                  }
                }
                catch(Exception ex)
                {
                }
              }
            }
          }

          ViewRefresher.refresh();

          /* clear the visible state if its root item refers to this item */
          MailNode root = AppController.getInstance().getVisibleState().
                  getCurrentItem();

          try
          {
            ContentItem ri =
                (ContentItem)CacheRegistry.getModelCache().fetch(
                      root.getTitle());

            // The visible state is cleared when the root item's display name is this code.
            if(ri.getDisplayName().equals(key))
            {
              AppController.getInstance().getVisibleState().reset();
            }
          }
          catch(Exception ex)
          {
          }

          if(root.isLocked())
          {
            CacheRegistry.getStringCache().evict(root);
          }
        }
      }

      // Runs for every type once activated: forget and save, then notify, then release the
      // screens.
      forget(key);
      notifyChanged();
      onRelease();
    }
  }

  /**
   * Sends a failure notification for this item.
   */
  protected final void onFailure(String t)
  {
    // A non-empty message is sent with kind 30. Without one, the kind is 30 for subscriptions and
    // 31 otherwise.
    if(t != null && t.length() > 0)
    {
      NotificationCenter.getInstance().register(
        key, (byte)30, t, null);
    }
    else if(this.type == PurchaseItem.TYPE_SUBSCRIPTION)
    {
      NotificationCenter.getInstance().register(
        key, (byte)30, null);
    }
    else
    {
      NotificationCenter.getInstance().register(
        key, (byte)31, null);
    }
  }

  /**
   * Releases the flow, the result form and the payment method selector.
   */
  protected final void onRelease()
  {
    if(flow != null)
    {
      flow.releaseDisplayables();
    }

    if(optionsHelper != null)
    {
      optionsHelper.dismiss();
    }

    if(optionList != null)
    {
      optionList.dismiss();
    }
  }
}

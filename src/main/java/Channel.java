/**
 * Keeps a current key into a RecordCache of MailNodes and moves it down with open or up with
 * goToParent and goToRoot. After each move the ConversationScreen listener redraws, so setListener
 * must be called first. A move down (action 0) goes through dispatch, which may give the listener
 * an advert picked by tree depth and park the move in pendingKind and pendingKey until resume runs
 * it. While running is set, refreshState checks the current node with NotificationCenter after
 * each move and clears running once a call there returns true.
 */
public final class Channel
  implements ContentHolder {
  private RecordCache source; 
  private short kind;
  private ConversationScreen listener;
  private String initialKey; 
  private String currentKey = null;
  private String pendingKey;
  private short pendingKind;
  private boolean running=false; 
  private Advertisement content;

  public Channel(String key, RecordCache source, short kind) {
    this.source = source;
    this.kind = kind;
    this.currentKey = key;
    this.initialKey = key;
  }
  
  public final boolean isKeyUnchanged() {
    // A null current key makes equals throw, which is caught and reported as changed.
    try {
      return this.currentKey.equals(this.initialKey); 
    } catch (NullPointerException e) {
      return false;
    }
  }

  public final short getKind() {
    return this.kind;
  }

  public final RecordCache getSource() {
    return this.source;
  }

  
  public final void open(MailNode node) {
    // Item state is reset at once, even when an advert then delays the move until resume.
    if(node != null && node.getName() != null) {
      this.listener.resetItemState((short)0);
      this.dispatch((short)0, node.getName());
    } else {
      throw new IllegalArgumentException();
    }
  }

  
  public final void goToRoot() {
    if(this.getCurrentNode().getParent() != null) {
      
      // Climbs one ancestor per pass, re-reading the current node each time, until it has no
      // parent.
      while(this.getCurrentNode().getParent() != null) {
        this.currentKey = this.getCurrentNode().getParent().getName();
      }
      
      this.listener.prepareAndShow();
    }
  }

  
  public final boolean containsItem(String name) {
    MailNode node = this.getCurrentNode();
    
    // The current node counts too, so this is true for its own name as well as any ancestor's.
    do {
      if(node.getName().equals(name)) {
        return true;
      }
    } while((node = node.getParent()) != null);

    return false;
  }

  
  public final void goToParent() {
    if(this.currentKey == null) {
      throw new IllegalStateException();
    } else if(!this.isAtRoot()) {
      
      MailNode parent;
      if((parent = this.getCurrentNode().getParent()).getType() == 1) { 
        AppHelper.checkMemory();
      }

      String name = parent.getName();
      // An unloaded parent makes goToParent do nothing at all.
      if(parent.isLoaded()) {
        this.listener.resetItemState((short)1);
        this.dispatch((short)1, name);
      }
    }
  }

  
  public final void refreshScreen() {
    this.listener.refresh(true);
  }

  
  private void dispatch(short action, String key) {
    if(action != 0) {
      this.performAction(action, key); 
    } else {
      this.pendingKind = action;
      this.pendingKey = key;
      byte slot = -1;
      // The slot depends on the depth of the node being left: at the root (0) it is slot 1, one
      // level down slot 2, and deeper levels get no advert and move straight on.
      switch(this.countPosition()) { 
        case 0:
          slot = 1; 
          break;
        case 1:
          slot = 2; 
      }

      Advertisement advert = null;
      if(slot != -1) {
        advert = AdvertRegistry.getInstance().findAdvert(key, slot, this);
        this.listener.setContent(advert);
      }

      // With no advert the move happens now; otherwise it waits for resume.
      if(advert == null) {
        this.performAction(action, key);
      }
    }

  }

  
  public final void resume() {
    // Before any move has been parked this replays action 0 with a null key, leaving the current
    // key null.
    this.performAction(this.pendingKind, this.pendingKey);
  }

  
  private void performAction(short action, String key) {
    switch(action) { 
      case 0:
        this.currentKey = key;
        this.listener.prepareAndShow();
        this.refreshState();
        return;
      case 1:
        // The parent comes from the current node again; the key argument is not used for action 1.
        this.currentKey =  this.getCurrentNode().getParent().getName();
        this.listener.prepareAndShow();
        this.refreshState();
    }

  }

  
  private boolean isAtRoot() {
    return this.getCurrentNode().getParent() == null;
  }

  public final void setListener(ConversationScreen listener) {
    this.listener = listener;
  }

  
  public final MailNode getCurrentNode() {
    return this.source.get(this.currentKey);
  }

  
  public final int countPosition() {
    int position = 0;

    // Counts ancestors: 0 at the root, 2 for a grandchild.
    for(MailNode node = this.getCurrentNode(); node.getParent() != null; ++position) {
      node = node.getParent();
    }

    return position;
  }

  
  public final synchronized void setRunning(boolean running) {
    this.running = running;
    // Turning running on checks notifications straight away, and refreshState may turn it off
    // again in the same call.
    if(this.running) {
      this.refreshState();
    }

  }

  
  public final synchronized boolean isRunning() {
    return this.running;
  }

  
  
  public final void refreshState() {
    if(this.running) {
      if(this.kind == 2) {
        NotificationCenter center = NotificationCenter.getInstance();
        MailNode node = this.getCurrentNode();
        if(this.kind == 2) {
          node = AppController.getInstance().getVisibleState().getSelectedItem();
        }
        String title;
        ContentItem item;
        // The title is looked up in the model cache and the item's display name goes to isActive,
        // or * when there is no title or cached item.
        if(center.isActive((title = node.getTitle()) != null && (item = (ContentItem)CacheRegistry.getModelCache().fetch(title)) != null ? item.getDisplayName() : "*")) {
          this.setRunning(false);
          return;
        }

      } else if(this.isAtRoot()) {
        if(NotificationCenter.getInstance().dispatch("*")) {
          this.setRunning(false);
          return;
        }
      } else {
        String name = this.getCurrentNode().getName();
        // A type 2 node is checked under its parent's name.
        if(this.getCurrentNode().getType() == 2) {
          name = this.getCurrentNode().getParent().getName();
        }
        if(NotificationCenter.getInstance().dispatch(name)) {
          this.setRunning(false);
          return;
        }

        BaseItem item;
        String displayName;
        // If the name found nothing, the cached item's display name gets a second try when it is a
        // ContentItem with a non-null display name.
        if((item = (BaseItem)CacheRegistry.getModelCache().fetch(name)) instanceof ContentItem && (displayName = ((ContentItem)item).getDisplayName()) != null && NotificationCenter.getInstance().dispatch(displayName)) {
          this.setRunning(false);
        }
      }
    }
  }

  
  
  
  
  public final void setContent(Advertisement advert) {
    this.content = advert;
    ScreenPresenter.create(advert, this, true);
  }

  /**
   * The advert whose page this channel showed last, or null.
   */
  public final Advertisement getContent() {
    return this.content;
  }

  
}

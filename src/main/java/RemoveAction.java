/**
 * A Task that asks for confirmation and then removes each given SavedRecord from the service cache
 * by code and name, flushing the cache and sending an EventBus message for each one; declining
 * throws TaskException(0).
 */
public final class RemoveAction extends Task {
  private SavedRecord[] targets;

  public RemoveAction(SavedRecord[] targets) {
    if(targets != null && targets.length != 0) {
      this.targets = targets;
    } else {
      throw new IllegalArgumentException();
    }
  }

  
  public final void execute() {
    String message;
    if(this.targets.length > 1) {
      // More than one record uses a message with the count filled in.
      message = Strings.get(169, new String[]{Integer.toString(this.targets.length)});
    } else {
      message = Strings.get(171);
    }

    if(DialogScreen.confirm(message, 258)) {
      for(int i = 0; i < this.targets.length; ++i) {
        CacheRegistry.getServiceCache().remove((this.targets[i]).getCode(), (this.targets[i]).getName());
        CacheRegistry.getServiceCache().flushAll();
        EventBus.getInstance().sendMessage((this.targets[i]).getCode(), (this.targets[i]).getName()); 
      }

    } else {
      throw new TaskException(0);
    }
  }
}

/*
 * Base class for subscriptions tied to an SmsMessage that expire on a timer. Each instance keeps a
 * start timestamp and at most one pending RefreshTask on a Timer shared by all instances. The
 * period is 172800000 ms (48 hours) when the message is expired or the subclass reports itself
 * activated, and otherwise the number of minutes from setting 126. renew runs the subclass hook,
 * shows a notice and restarts the period. Static helpers load and save tables of subscriptions,
 * dropping those whose active flag is false.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * A SMS message-based subscription.
 * 
 * Expires after the period read from Settings (126), measured in minutes.
 */
public abstract class SubscriptionBase implements Action, Persistable, Activatable {
    /**
     * Start of the current period; reschedule resets it to now, and clear sets it to null so
     * isExpired reports false.
     */
    protected Date timestamp;
    protected String key;
	
	/**
	 * Static, so every subscription's task runs on this one Timer thread.
	 */
	private static Timer scheduler = new Timer();
	/**
	 * Cancelled before each replacement in scheduleExpiry and reschedule, so those paths leave one
	 * outstanding task per instance.
	 */
	private RefreshTask pendingTask;
	
	/**
	 * Records the crucial flag from the last reschedule and is persisted with the subscription.
	 */
	private boolean permanent = false;
	
	protected SmsMessage message;	
	private TimeoutWatcher timeoutWatcher;
	protected Channel listener;	
	/**
	 * Transient: never written, so a loaded instance starts true until onActivated may clear it;
	 * loadTable drops entries where it is false.
	 */
	protected transient boolean active = true;
	
	// default timer delay, milliseconds
    private static long defaultDelay() {
        // Converts minutes to milliseconds: a setting of 30 gives 30 × 60 × 1000 = 1,800,000 ms.
        return 
        	Settings.getInt((short) 126) 
        	* 60 * 1000;
    }
	
    
    // ----------------------------------------------------------------------
    //                               abstracts
    // ----------------------------------------------------------------------

    /**
     * Pre-renewal event handler. 
     */
    protected abstract void prepareRenew();

    /**
     * Expiration event handler.
     */
    protected abstract void onExpire();

    /**
     * Activation query: decides, whether subscription is active, or not.
     */
    public abstract boolean isActivated();
    
    // ----------------------------------------------------------------------
    //                             instantiation
    // ----------------------------------------------------------------------
    
    public SubscriptionBase() {
    }
    
    /**
     * Stamps creation time as the start of the first period.
     */
    public SubscriptionBase(String key) {
    	timestamp = new Date(); 
    	this.key = key;
    }
    
    public void cancelTimer() {
    	if (pendingTask != null) {
    		pendingTask.cancel();
    	}
    }
    

    /**
     * Without a message or timestamp nothing counts as expired; otherwise the end is the timestamp
     * plus the chosen period.
     */
    protected final boolean isExpired() {
        if (message == null || timestamp == null) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        long origin = timestamp.getTime();
        
        long expiryTime = (message.isExpired() || isActivated())
        	? origin + 172800000L
			: origin + defaultDelay();

		return (currentTime > expiryTime);
    }
    
    
    /**
     * Initialize timed task for subscription expiry handling. 
     */
    protected final void scheduleExpiry() {
        // Needs message and timestamp set. Example: a 30-minute period with 10 minutes already
        // elapsed schedules the task 20 minutes out.
        if (pendingTask != null) {            
            pendingTask.cancel();
        }
        pendingTask = new RefreshTask(this);
        
        // calculate expiration delay (if any)
        long nominalDelay = (message.isExpired() || isActivated())
        	? 172800000L
			: defaultDelay();
        
		long actualDelay = nominalDelay + (timestamp.getTime() - System.currentTimeMillis());
        // An overdue subscription gets a fresh full default delay instead of firing at once.
        if (actualDelay < 0) {
        	actualDelay = defaultDelay();
        }
        
        scheduler.schedule(pendingTask, actualDelay);
    }
    
    
    /**
     * Reschedule timed task.
     */
    public final void reschedule(boolean crucial) {
        // Unlike scheduleExpiry, this restarts the period from now rather than from the old
        // timestamp.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        timestamp = new Date();
        pendingTask = new RefreshTask(this);
        this.permanent = crucial; 
        if (crucial) {
	        scheduler.schedule(pendingTask, 172800000L);
        } else {
        	scheduler.schedule(pendingTask, defaultDelay());
        }
    }
    
    
    /**
     * Service renewal: prepares renewal, shows notice 
     * and reschedules timed task.
     * 
     * @throws ServiceException if there is no message
     */
    public final void renew() throws ServiceException {
        // Order matters: the subclass prepares first, then the notice is shown, then the period
        // restarts using the message's expired flag.
        if (message != null) {
        	prepareRenew();
            NoticeShower.showNotice(message, null);
            reschedule(message.isExpired());
        } else {
        	throw new ServiceException();
        }
    }
    
    
    public final void setListener(Channel listener) {
    	this.listener = listener;
    }

    /**
     * Releases watcher.
     */
    protected final void releaseWatcher() {
    	// Nulled even when no watcher existed, so a second call does nothing.
    	if (timeoutWatcher != null) {
        	timeoutWatcher.cancel();
        }
        timeoutWatcher = null;
    }

    protected final void startWatcher(String msgFormat) {
        // The watcher shows its form as soon as it is constructed, but its waiting thread starts
        // only in onResult; 30 is its limit.
        timeoutWatcher = new TimeoutWatcher(msgFormat, 30, this);
    }

    protected final void clear() {
        timestamp = null;
        pendingTask = null;
        timeoutWatcher = null;
        message = null;
        key = null;
    }
    
    public final void onResult(String msgId) {    	
        // Only a null message id restarts the period and starts the watcher; any other id is
        // ignored.
        if (msgId == null) {
            reschedule(message.isExpired());
            if (timeoutWatcher != null) {
                timeoutWatcher.start();
            }
        }
    }
    
    
    protected static boolean hasEntry(String key, Hashtable table) {
    	if (table != null) {
	    	// Locks the table for the lookup so other users synchronizing on it see a consistent
	    	// state.
	    	synchronized (table) {
	            return table.containsKey(key);
	        }
    	}
        return false;
    }
    
    protected static void removeEntry(String key, Hashtable table) {
    	if (table != null) {
	    	synchronized(table) {
	            table.remove(key);
	        }
    	}
    }
	
    /**
     * Loads table from persistent storage, dropping inactive entries.
     * 
     * @param filename table to be loaded
     * @return table being loaded.
     */
    protected static Hashtable loadTable(String filename) {
        Hashtable table = null;
        
        try {
            // A StorageException is swallowed and null is returned; every value must be a
            // SubscriptionBase, or the cast fails.
            table = (Hashtable) Storage.getInstance().loadObject(filename);
            if (table != null) {
                // Keys are collected first and removed in a second pass, so the table is not
                // changed while it is being enumerated.
                Vector expired = new Vector();
                for (Enumeration e = table.elements(); e.hasMoreElements();) {
                    SubscriptionBase msg = (SubscriptionBase) e.nextElement();
                    if (!msg.active) {
                        expired.addElement(msg.key);
                    }
                }                
                // clean-up inactive messages
                for (Enumeration e = expired.elements(); e.hasMoreElements();) {
                    table.remove(e.nextElement());
                }
            }
        } catch (StorageException se) {}
        
        return table;
    }
    
    /**
     * Saves table in persistent storage.
     * @param table table to be saved
     * @param filename proposed filename
     */
    protected static void saveTable(Hashtable table, String filename) {
        // A null table is ignored rather than saved.
        if (table == null) {
            return;
        }
        Storage.getInstance().saveObject(filename, table);
    }
    
    // ----------------------------------------------------------------------
    //                           persistence
    // ----------------------------------------------------------------------
    
    public void readFrom(InputStream in) throws IOException {
        // Reads in writeTo's order; the listener is not stored, so it is set to the root channel
        // after loading.
        DataInputStream di = new DataInputStream(in);
        key = (String) Serializer.readObject(di);
        timestamp = (Date) Serializer.readObject(di);
        message = (SmsMessage) Serializer.readObject(di);
        permanent = di.readBoolean();
        
        listener = AppController.getInstance().getRootChannel();
    }

    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        Serializer.writeObject(key, dos);
        Serializer.writeObject(timestamp, dos);
        Serializer.writeObject(message, dos);
        dos.writeBoolean(permanent);
    }

    /**
     * A loaded subscription whose message is missing or unsent is marked inactive; otherwise the
     * message's owner link, which is not persisted, is restored.
     */
    public void onActivated() {
        if (message != null && message.isSent()) {
            message.setOwner(this);
        } else {
            active = false;
        }
        listener = AppController.getInstance().getRootChannel(); 
    }    
}

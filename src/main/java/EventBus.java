import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles the event listeners for the UI elements 
 * and channel messages
 */
public final class EventBus {
	private static EventBus instance;
	/**
	 * Listener tables map a key to a Vector of listeners. Listeners under "*" receive events for
	 * every key.
	 */
	private final Hashtable bufferListeners = new Hashtable();
	private final Hashtable screenListeners = new Hashtable();
	private final Vector messageListeners = new Vector();
	private ProfileParser parser;
	
	/**
	 * Default Constructor
	 */
	private EventBus() {		
	}
	/**
	 * Accessor for the instance variable
	 * @return EventBus the Only instance of the class
	 */
	public static EventBus getInstance() {
		if(instance == null) {
			instance = new EventBus();
		}
		return instance;
	}

	/**
	 * Assigns the listener
	 * @param bl the listener to subscribe
	 */
	public final void addMessageListener(MessageListener bl) {
		// Null and duplicate listeners are ignored.
		if(bl != null && !messageListeners.contains(bl)) {
			messageListeners.addElement(bl);
		}
	}
	
	/**
	 * Sends the message and notifies all listeners
	 * @param key the key to notify
	 * @param value the value of the notification
	 */
	public final void sendMessage(String key, String value) {
		// Type 6 reaches listeners as onChanged and marks the log entry "2".
		fireEvent(key, value, (short) 6);
	}
	
	/**
	 * Assigns the PairCallback
	 * @param key the key to use as a reference
	 * @param bl the listener to subscribe
	 */
	public final void addBufferListener(String key, PairCallback bl) {
		addToTable(bufferListeners, key, bl);
	}
	/**
	 * Assigns the ScreenListener
	 * @param key the key to use as a reference
	 * @param sl the listener to subscribe
	 */
	public final void addScreenListener(String key, ScreenListener sl) {
		addToTable(screenListeners, key, sl);
	}
	/**
	 * Unsubscribes the PairCallback
	 * @param key the key to use as a reference
	 * @param bl the listener to subscribe
	 */
	public final void removeBufferListener(String key, PairCallback bl) {
		removeFromTable(bufferListeners, key, bl);
	}
	/**
	 * Unsubscribes the ScreenListener
	 * @param key the key to use as a reference
	 * @param sl the listener to subscribe
	 */
	public final void removeScreenListener(String key, ScreenListener sl) {
		removeFromTable(screenListeners, key, sl);
	}
	
	/**
	 * Activates the buffer of the given key
	 * @param key the subscription key
	 * @param bufferKey the string index
	 * @param reset reset the tab stack
	 */
	public final void activateBuffer(String key, String bufferKey, boolean reset) {
		// Order matters: the navigator is named and pushed before the removed event (type 2)
		// fires. Then the cached item is re-enabled and written back, and finally all caches are
		// cleared.
		ScreenNavigator.getInstance().setName(key, bufferKey);
		ScreenNavigator.getInstance().push(1, reset);
		fireEvent(key, bufferKey, (short) 2);
		SavedRecord item = CacheRegistry.getServiceCache().getRecord(key, bufferKey);
		item.disable(false);
		CacheRegistry.getServiceCache().put(key, bufferKey, item);
		CacheRegistry.saveAll();
	}
	
	/**
	 * Parses a server reply
	 * @param address the address the reply came from
	 * @param reply the reply text
	 */
	public final void handleReply(String address, String reply) {
		// A fresh parser per reply. Its events come back through handleEvent, which reads state
		// from this field, so handleEvent depends on the parser set here.
		parser = new ProfileParser();
		parser.setListener(this);
		try {
			parser.processMessage(address, reply);
			
			// Pending updates run only when the parse left a pending item.
			if(parser.getPendingItem() != null) {
				PendingUpdates.process();
			}			
		}
		catch (ParseException e) {
			DialogScreen.showWarningAlert(e.getMessage());
		}
	}
	/**
	 * Restore the MLBuffers
	 * @param buffer the buffer to work with
	 */
	private void restoreBuffers(String buffer) {
		NestedCache cache = CacheRegistry.getServiceCache();
		// Items parked by handleEvent case 5 wait in the sub-cache "MLBuffer_id#" plus the buffer
		// key.
		ItemIndex sub = cache.getSubCache("MLBuffer_id#"+buffer);
		if(sub == null) {
			return;
		}
		Hashtable entries = sub.getEntries();
		Enumeration it = entries.keys();
		while(it.hasMoreElements()) {
			String k = (String) it.nextElement();
			SavedRecord item = (SavedRecord) entries.get(k);
			// While the root channel runs, an item is moved into the buffer's own cache and
			// announced as added. Otherwise it is parked under "Buffer_id" with key buffer#k.
			if(item.updatePending()) {
				if(AppController.getInstance().getRootChannel().isRunning()) {
					cache.remove("MLBuffer_id#"+buffer, k);
					cache.put(buffer, k, item);
					fireEvent(buffer, k, (short) 1);
				}
				else {
					CacheRegistry.getServiceCache().put("Buffer_id", buffer+'#'+k, item);
				}
			}
		}
	}
	/**
	 * Notifies all the message listeners subscribed
	 * @param label the label to pass on
	 * @param messageType the type of the message
	 */
	private void notifyListeners(String label, short messageType) {
		Enumeration it = this.messageListeners.elements();
		while(it.hasMoreElements()) { // for all the listeners
			MessageListener listener = (MessageListener) it.nextElement();
			// Only type 3 is delivered; other types reach no listener.
			if(messageType == 3)
				listener.onMessage(label);
		}
	}
	
	/**
	 * Fires the event by updating each buffer and notifying each listener
	 * @param key the key to update
	 * @param value his value
	 * @param eventType the event type
	 */
	public final void fireEvent(String key, String value, short eventType) {
        // Array layout: key listeners first, then keyNode, then inboxNode when present. Two key
        // listeners plus an inbox list give length 4: slots 0-1 hold the listeners, slot 2
        // keyNode and slot 3 inboxNode.
        PairCallback[] listeners;
        PairCallback[] keyListeners = null;
        int extra = 1;
        final MailNode keyNode = CacheRegistry.getStringCache().get(key);
        final MailNode inboxNode = CacheRegistry.getStringCache().get("inbox_"+key);
        if(inboxNode != null)
            extra++;

        // Listeners are copied under the lock so callbacks run outside it and may add or remove
        // listeners.
        synchronized(bufferListeners) {
        	Vector v = (Vector) bufferListeners.get(key);
        	Vector vstar = (Vector) bufferListeners.get("*");
        	listeners = new PairCallback[(v == null ? 0 : v.size())+extra];
        	if(v != null) {
        		v.copyInto(listeners);
        	}
        	if(vstar != null) {
        		keyListeners = new PairCallback[vstar.size()];
        		vstar.copyInto(keyListeners);
        	}
        }
        if(extra == 2) {
            listeners[listeners.length-2] = keyNode;
            listeners[listeners.length-1] = inboxNode;
        }
        else {
            listeners[listeners.length-1] = keyNode;
        }
        notifyBuffers(listeners, key, value, eventType);
        // Wildcard listeners are notified after the key's own listeners.
        notifyBuffers(keyListeners, key, value, eventType);
                
        String mark = null;
        // Log marks: state 1 gives "1", 2 gives "0", 6 gives "2". Any other state leaves the log
        // entry untouched.
        switch(eventType) {
	        case 1:
	        	mark = "1";
	        	break;
	        case 2:
	        	mark = "0";
	        	break;
	        case 6:
	        	mark = "2";
	        	break;
        }
        WordCounter entry = null;
        if(mark != null && (entry = LogStore.getInstance().getEntry(key)) != null) {
        	entry.increment(mark);
        	LogStore.getInstance().putEntry(entry);
        }
        ConversationScreen current = AppController.getInstance().getVisibleState();
        // The visible view is refreshed after every event.
        current.refresh(true);
	}
	
	/**
	 * Notifies the buffers and calls their respective callbacks
	 * @param list the listeners to notify
	 * @param key the key of the buffer
	 * @param valueStr the value of the buffer
	 * @param operation the operation to perform
	 */
	private static void notifyBuffers(PairCallback[] list, String key, String valueStr, short operation) {
        if(list != null) {
            for(int i = 0; i < list.length; i++) {
                // A key without a string-cache node leaves a null slot.
                if(list[i] == null)
                    continue;
                // Operation 1 is added, 2 removed and 6 changed; other codes notify nobody.
                if(operation == 1)
                    list[i].onAdded(key, valueStr);
                else if(operation == 2)
                    list[i].onRemoved(key, valueStr);
                else if(operation == 6)
                    list[i].onChanged(key, valueStr);
            }
        }
    }
	/**
	 * Calls the listeners onListLoaded callback
	 * @param listeners the list
	 * @param key the key of the listeners
	 * @param choiceType the purchase reply's choice type
	 * @param userId the user id
	 * @param items the items to choose from
	 * @param pages the form pages by product id
	 */
	private static void notifyListLoaded(Vector listeners, String key, short choiceType, String userId, Vector items, Hashtable pages) {
        if(listeners != null) {
            Enumeration it = listeners.elements();
            while(it.hasMoreElements()) {
                ScreenListener l = (ScreenListener) it.nextElement();
                l.onListLoaded(choiceType, userId, items, pages);
            }
        }
    }
    /**
     * Calls the onDisplayChanged callback
     * @param listeners the listener list
     * @param key the key of the request
     * @param ok whether the request succeeded
     * @param resultText the server's text
     */
    private static void notifyRequestDone(Vector listeners, String key, boolean ok, String resultText) {
        if(listeners != null) {
            Enumeration it = listeners.elements();
            while(it.hasMoreElements()) {
                ScreenListener l = (ScreenListener) it.nextElement();
                l.onDisplayChanged(ok, resultText);
            }
        }
    }
    /**
     * Adds the listener into the hashtable and vector list
     * @param t the hashtable
     * @param key the key of the pair
     * @param value the value of the pair
     */
    private static void addToTable(Hashtable t, String key, Object value) {
        synchronized(t) {
            Vector v = (Vector) t.get(key);
            if(v == null) {
                // A new Vector enters the table only when a listener is actually added.
                v = new Vector(3);
            }
            if(!v.contains(value)) {
                v.addElement(value);
                t.put(key, v);
            }
        }
    }
    /**
     * Removes the listener from the vector
     * @param t the hashtable
     * @param key the key of the pair
     * @param value the value of the pair
     */
    private static void removeFromTable(Hashtable t, String key, Object value) {
        synchronized(t) {
            Vector v = (Vector) t.get(key);
            if(v == null) {
                return;
            }
            // Emptied Vectors stay in the table.
            v.removeElement(value);
        }
    }

    /**
     * Handles the events reported by the parser
     * @param event the event type
     */
    public final void handleEvent(short event) {
        // Uses the parser created by the latest handleReply.
        String key = parser.getKey();
        switch(event) {
        case 1:
            short choiceType = parser.getChoiceType();
            String userId = parser.getUserId();
            Vector items = parser.getItems();
            Hashtable pages = parser.getPages();
            // Key listeners first, then "*". Java monitors are reentrant, so a listener may add or
            // remove screen listeners on this thread.
            synchronized(screenListeners) {
                Vector v = (Vector) screenListeners.get(key);
                Vector vstar = (Vector) screenListeners.get("*");
                notifyListLoaded(v, key, choiceType, userId, items, pages);
                notifyListLoaded(vstar, key, choiceType, userId, items, pages);
            }
            break;
        	case 5: {
        		String code = parser.getName();
        		SavedRecord item = parser.getPendingItem();
        		// Items with pending changes wait in the MLBuffer sub-cache until case 11 restores
        		// them. If the inbox channel runs, the item is parked under "Buffer_id". Otherwise
        		// it is stored and announced as added.
        		if(item.hasPendingChanges()) {
        			CacheRegistry.getServiceCache().put("MLBuffer_id#"+key, code, item);
        		}
                else if(AppController.getInstance().getInboxChannel() != null && AppController.getInstance().getInboxChannel().isRunning())
                    CacheRegistry.getServiceCache().put("Buffer_id", key + '#'+code, item);
                else {
                    CacheRegistry.getServiceCache().put(key, code, item);
                    fireEvent(key, code, (short) 1);
                }
        		// The service cache is written after every case 5, whichever branch ran.
        		CacheRegistry.getServiceCache().flushAll();
        		break;
        	}
            case 6:
            	// The alert is shown only when no channel is stored under this key.
            	if(!PurchaseItem.isStored(key)) {
            		String argument = Strings.get(828);
            		String text = Strings.get(115, new String[]{argument});
            		DialogScreen.showInfoAlert(text);
            	}
            	break;
        	case 8:
                String label = parser.getLabel();
                notifyListeners(label, (short) 3);
                break;
        	case 4:
        		break;
        	case 3:
        		notifyListeners(null, (short) 5);
        		break;
        	case 12:
        		break;
        	case 13:
        		ProfileSync.getInstance().stop();
        		break;
        	case 11:
        		restoreBuffers(key);
        		break;
        	case 19:
        		String parentName;
                MailNode node;
                // The parent name of the "id3_7" list is used when present, otherwise the wildcard
                // key.
                if((node = CacheRegistry.getStringCache().get("id3_7")) != null) {
                    parentName = node.getParent().getName();
                }
                else {
                	parentName = "*";
                }
                String value = Settings.getString((short) 152);
                NotificationCenter.getInstance().registerFor(value, parentName, (byte) 25, null);
                break;
            case 9:
                boolean ok = parser.isOk();
                String resultText = parser.getResultText();
                synchronized(screenListeners) {
                    Vector v = (Vector) screenListeners.get(key);
                    Vector vstar = (Vector) screenListeners.get("*");
                    notifyRequestDone(v, key, ok, resultText);
                    notifyRequestDone(vstar, key, ok, resultText);
                }
                break;
    		case 2:
    			PhoneBook.getInstance().disableDefault(false);
                PhoneBook.getInstance().save();
                break;
        }
    }
}

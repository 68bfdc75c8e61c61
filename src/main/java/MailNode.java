/*
 * Builds a tree of named nodes, each typed by a short code, where service names subscribed at a
 * node also flow up to every ancestor. onAdded, onChanged and onRemoved pass each event toward the
 * root. At the root the node is marked unloaded, registered with the string cache, marked loaded
 * again and saved. isHidden combines the locked and availability check, the emptiness of an
 * inbox's service sub-cache, the pinned flag and type 3. Persistence writes the fields in a fixed
 * order, with children only for types 1 and 4. loadServiceResource fills a folder once from a
 * bundled resource.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tree node that persists through Persistable. Children are kept twice: as nodes in children and
 * as their names in childNames, and the two must change together. Sibling names are unique.
 */
public class MailNode implements Persistable, PairCallback
{
	private String 		name;
	/**
	 * Codes as set by readEntry: 0 item, 1 folder, 4 ufolder, 2 action, 3 hidden action, -1
	 * unknown.
	 */
	private short		type;
	
	private MailNode parent = null;
	private Vector	 children = null;
	private Vector	childNames = null;
	
	private boolean		 pinned = false;
	/**
	 * Briefly set to false around each cache registration at the root, then restored to true.
	 */
	private boolean		 loaded = true;
	
	private int index = -1;
	
	private String			title;
	/**
	 * Service names; onAdded copies each one up through the ancestors.
	 */
	private Vector			subscriptions;
	/**
	 * Set when a child is added or setChildren gets a list; removeChild and setChildren(null)
	 * leave it unchanged.
	 */
	private boolean			hasChildren = false;
	private boolean			resourceLoaded = false;
	
	private boolean			locked = false;
	private boolean			id3Child = false;
	
	private boolean selected = false;
	
	public MailNode(String name)
	{
		this.name = name;
	}
	
	public MailNode() {}
	
	/**
	 * A name already present is silently ignored, so the first child with that name stays. The
	 * parent link is set only for an accepted child.
	 */
	public final synchronized void addChild(MailNode child)
	{	
		if(child == null)
			throw new IllegalArgumentException();

		if(this.childNames == null)
			this.childNames = new Vector();

		String childName = child.name;

		if(this.childNames.contains(childName) == false)
		{
			if(this.children == null)
			this.children = new Vector();
				child.parent = this;
			this.children.addElement(child);
			this.hasChildren = true;
			this.childNames.addElement(childName);
			if(childName.equals("id3_7")) {
				id3Child = true;
			}
		}
	}
	
	public final boolean hasId3Child() {
		return id3Child;
	}
	
	public final boolean isId3() {
		return this.name.equals("id3_7");
	}
	
	/**
	 * Appends each direct child whose isHidden returns false; it does not recurse.
	 */
	private synchronized void collectChildren(Vector vector, boolean all)
	{
		if(this.children != null)
		{
			Enumeration enumeration = this.children.elements();
			
			while(enumeration.hasMoreElements())
			{
				MailNode child = (MailNode)enumeration.nextElement();
				
				if(child.isHidden() == false)
					vector.addElement(child);
			}
		}
	}

	/**
	 * Returns a shallow copy, so callers can change the returned Vector without touching this
	 * node's list.
	 */
	public final synchronized Vector getChildren()
	{
		if(this.children == null)
			return null;

		else
		{
			// Create copy
			
			Vector mirror = new Vector(this.children.size());
			Enumeration enumeration = this.children.elements();

			while(enumeration.hasMoreElements())
				mirror.addElement(enumeration.nextElement());
 
 			return mirror;
		}
	}
	
	/**
	 * Removes the first child with a matching name and its entry in childNames; since names are
	 * unique, there is at most one.
	 */
	public final synchronized void removeChild(String sName)
	{
		if(this.children == null || sName == null)
			return;
		
		for(int i=0;i<children.size();i++)
		{
			MailNode child = (MailNode)children.elementAt(i);
			String childName = child.name;
			
			if(sName.equals(childName))
			{
				// appears only once
				children.removeElementAt(i);
				this.childNames.removeElement(sName);
				return;
			}
		}
	}
	
	public final void setTitle(String title) { this.title = title; }
	public final String getTitle() { return title == null ? name : title; }

	public final synchronized MailNode getParent() { return this.parent;  }
	public final boolean hasChild(MailNode child) 
	{
		return (this.children == null) ? false : this.children.contains(child);
	}
	
	public final String getName()
	{
		return this.name;
	}
	
	/**
	 * Follows parent links until one is null; a node with no parent is its own root.
	 */
	public final synchronized MailNode getRoot()
	{
		MailNode node = null, root = null;
		
		root = this;
		node = getParent();
		
		while(node != null)
		{
			root = node;
			node = node.getParent();
		}
		
		return root;
	}
	
	public final int getIndex() { return this.index; }
	public final short getType() { return this.type; }
	
	/**
	 * Returns only direct visible children, or null if children was never set.
	 */
	public final synchronized Vector getDescendants()
	{
		if(this.children == null)
			return null;
		
		else if(this.children != null)
		{
			Vector descendants = new Vector(this.children.size());
			collectChildren(descendants, false);
			return descendants;
		}
		
		else
			return new Vector(0);
	}
	
	public final boolean hasChildren() { return this.hasChildren; }
	
	private synchronized void markUnloaded() { this.loaded = false; }
	
	/**
	 * An inbox_ node with no title looks up its parent's name in the service cache, so it needs a
	 * parent. Example: a missing or empty sub-cache hides the node.
	 */
	public final synchronized boolean isHidden()
	{
		if (locked && isAvailable()) {
			return true;
		}
		
		if(name.startsWith("inbox_"))
		{
			String serviceName;
			
			if(title != null)
				serviceName =  title;
			
			else
			{
				MailNode parent = this.parent;
				serviceName = parent.name;
			}
			
			ItemIndex index;
			
			if((index = CacheRegistry.getServiceCache().getSubCache(serviceName)) == null || index.isEmpty())
				return true;
		}
		
		if (pinned || type == 3) {
			return true;
		}
		
		return false;
	}
	
	public final boolean isLocked() {
		return locked;
	}
	
	/**
	 * Any exception, such as a missing model entry, makes the node count as unavailable.
	 */
	public final boolean isAvailable() {
		try {
			ContentItem item = (ContentItem)CacheRegistry.getModelCache().fetch(this.getTitle());
			return SubscriptionStore.getInstance().isSubscribed(item.getDisplayName());
		} catch (Exception e) {}
		return false;
	}
	
	public final synchronized boolean isLoaded() { return loaded; }
	
	/**
	 * Rebuilds both lists together and re-parents every child, so the name list matches the nodes
	 * again after loading.
	 */
	private synchronized void setChildren(Vector children)
	{		
		if(children != null)
		{
			this.children = new Vector(children.size());
			this.childNames = new Vector(children.size());
			
			Enumeration enumeration = children.elements();
			
			while(enumeration.hasMoreElements())
			{
				MailNode child = null;
				child = (MailNode)enumeration.nextElement();
				child.parent = this;
				this.children.addElement(child);
				this.childNames.addElement(child.name);
			}
			
			hasChildren = true;
		}
		
		else
		{
			this.children = null;
			this.childNames = null; 
		}
	}

	public final synchronized void setPinned(boolean pinned) { this.pinned = pinned; }
	public final void setIndex(int index) { this.index = index; }
	public final void setType(short type) { this.type = type; }

	/**
	 * Throws when there are no children or when sourceChild is not found. The stored name is
	 * updated only when the two name references differ.
	 */
	protected final synchronized void replaceChild(MailNode sourceChild, MailNode targetChild)
	{
		if(this.children == null)
			throw new IllegalArgumentException();

		int index;

		targetChild.parent = this;

		if((index = this.children.indexOf(sourceChild)) != -1)
		{
			this.children.setElementAt(targetChild, index);
			
			if(sourceChild.name != targetChild.name)
			{
				this.childNames.setElementAt(targetChild.name, this.childNames.indexOf(sourceChild.name));
			}
		}

		else
			throw new IllegalArgumentException();
	}

	public final void setSelected(boolean selected) { this.selected  = selected; }
	public final boolean isSelected() { return selected; }
	
	public final boolean hasEntries()
	{
		return ((subscriptions != null && subscriptions.isEmpty() == false));
	}
	
	public String toString()
	{
		return ((getName()).toString());
	}
	
	/**
	 * Removes the service at each level on the way up; only the root saves.
	 */
	public final void onChanged(String sType, String sService) 
	{
		if(subscriptions != null)
			subscriptions.removeElement(sService);
		
		if(parent == null)
		{
			markUnloaded();
			CacheRegistry.getStringCache().register(this);
			loaded = true;
			CacheRegistry.getStringCache().save();
		}
		
		else
			parent.onChanged(sType, sService);
	}
	
	/*
	 * ITEM REMOVAL MANAGEMENT
	 */
	
	public final void onRemoved(String sType, String sService)
	{
		// Inbox nodes don't track subscribers
		
		if(name.startsWith("inbox"))
			return;
		
		// Keeps the service here while any direct child still lists it, so shared subscriptions
		// survive.
		boolean bPresent = false;
		
		if(subscriptions != null)
		{
			// Keep the subscriber while a child still lists it
			MailNode child = null;
			String subscriber = sService;

			if(this.children != null)
			{
				Enumeration enumeration = this.children.elements();
				
				while(enumeration.hasMoreElements())
				{
					child = (MailNode)enumeration.nextElement();
					
					if(child.subscriptions != null && child.subscriptions.contains(subscriber))
					{
						bPresent = true;
						break;
					}
				}
			}
			
			if(!bPresent)
				subscriptions.removeElement(sService);
		}
		
		if(parent == null)
		{
			markUnloaded();
			CacheRegistry.getStringCache().register(this);
			loaded = true;
			CacheRegistry.getStringCache().save();
			return;
		}
		
		else
		{
			// Ancestors are handled first; the pruning below runs afterwards for this node.
			parent.onRemoved(sType, sService);
			
			// Applies only when this node's name equals sType and it has at most two subscribers.
			// With no sub-cache every subscriber is dropped. When the enabled count differs, each
			// subscriber that is missing or disabled is removed here and up the chain.
			if(sType.equals(this.name) && subscriptions != null && subscriptions.size() <= 2)
			{
				// The snapshot is needed because removeSubscriber changes subscriptions while the
				// loop runs.
				String[] subscribers = new String[subscriptions.size()];
				subscriptions.copyInto(subscribers);
				
				// Lookup service
				ItemIndex index = null;
				
				if((index = CacheRegistry.getServiceCache().getSubCache(this.name)) == null)
					subscriptions.removeAllElements();
				
				else if(index.enabledCount() != subscriptions.size())
				{
					Hashtable table = index.getEntries();
					
					SavedRecord sub = null;
					
					for(int i=0;i<subscribers.length;i++)
					{
						if((sub = (SavedRecord)table.get(subscribers[i])) == null || !sub.isEnabled())
							removeSubscriber(subscribers[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Inbox nodes get no subscription; a hidden inbox is unpinned and updated in the cache. Other
	 * nodes add the service once, and propagation stops where it is already present.
	 */
	public final void onAdded(String sType, String sService)
	{
		if(name.startsWith("inbox"))
		{
			if(isHidden() == true)
			{
				setPinned(false);
				markUnloaded();
				CacheRegistry.getStringCache().update(this);
				loaded = true;
			}
			
			return;
		}
		
		else
		{			
			if(subscriptions == null)
				subscriptions = new Vector(5);
			
			if(!subscriptions.contains(sService))
			{
				subscriptions.addElement(sService);
				
				if(parent != null)
					parent.onAdded(sType, sService);
				
				else
				{
					markUnloaded();
					CacheRegistry.getStringCache().register(this);
					loaded = true;
					CacheRegistry.getStringCache().save();
				}
			}
		}
	}
	
	/**
	 * Removes the name at this node and at every ancestor.
	 */
	private void removeSubscriber(String s)
	{
		if(subscriptions != null)
			subscriptions.removeElement(s);
		
		if(parent != null)
			parent.removeSubscriber(s);
	}
	
	/* 
	 * PERSISTABLE
	 */
	
	public final short getTypeId() { return 12 * 1024; }
	
	/**
	 * Must mirror writeTo field for field; children are present in the stream only for types 1 and
	 * 4.
	 */
	public final void readFrom(InputStream istream) throws IOException
	{
		DataInputStream _dis = new DataInputStream(istream);
		
		name = (String)Serializer.readObject(_dis);
		type = _dis.readShort();
		title = (String)Serializer.readObject(_dis);
		loaded = _dis.readBoolean();
		pinned = _dis.readBoolean();
		locked = _dis.readBoolean();
		
		if(type == 1 || type == 4)
			setChildren((Vector)Serializer.readObject(_dis));
		
		resourceLoaded = _dis.readBoolean();
		subscriptions = (Vector)Serializer.readObject(_dis);
		id3Child = _dis.readBoolean();
	}
	
	public final void writeTo(OutputStream ostream) throws IOException
	{
		DataOutputStream _dos = new DataOutputStream(ostream);
		
		Serializer.writeObject(name, _dos);
		_dos.writeShort(type);
		Serializer.writeObject(title, _dos);
		_dos.writeBoolean(loaded);
		_dos.writeBoolean(pinned);
		_dos.writeBoolean(locked);
		if(type == 1 || type == 4)
			Serializer.writeObject(children, _dos);
		_dos.writeBoolean(resourceLoaded);
		Serializer.writeObject(subscriptions, _dos);
		_dos.writeBoolean(id3Child);
	}
	
	/**
	 * Runs only for type 1 and only once. An IOException is ignored, and the root is still updated
	 * and saved, the model cache flushed and the node marked loaded.
	 */
	public final void loadServiceResource()
	{
		if(this.resourceLoaded || type != 1)
			return;
		
		RecordCache syscache = CacheRegistry.getStringCache();
		FileCache resources = CacheRegistry.getModelCache();
		
		MailNode root = syscache.get("root");
		
		String fileName = resources.getFileName(name);
		
		if (fileName != null) {
			try
			{
	 			 ResourceLoader.loadFromResource("/resource/services/"+fileName, this);	 		
			}
		
			catch(IOException ioe)
			{
				;
			}
			
			syscache.update(root);
			syscache.save();
			
			CacheRegistry.getModelCache().flushAll();
		}
		
		this.resourceLoaded = true;
	}
	
	/**
	 * Reads name, type word, title and three Boolean flags; children and subscriptions are left as
	 * they were.
	 */
	public final void readEntry(InputStream istream, String sModel)
	{
		DataInputStream _dis = new DataInputStream(istream);

		
		name = (String)Serializer.readObject(_dis);
		String _resourceType = (String)Serializer.readObject(_dis);
		type = _resourceType.equals("item") ? (short)0 : _resourceType.equals("folder") ? (short)1 : _resourceType.equals("ufolder") ? (short)4 : _resourceType.equals("action") ? (short)2 : (_resourceType.equals("hidden action") || _resourceType.equals("hidden_action")) ? (short)3 : (short)-1;
		title = (String)Serializer.readObject(_dis);
		loaded = ((Boolean)Serializer.readObject(_dis)).booleanValue();
		pinned = ((Boolean)Serializer.readObject(_dis)).booleanValue();
		locked = ((Boolean)Serializer.readObject(_dis)).booleanValue();		

	}
}

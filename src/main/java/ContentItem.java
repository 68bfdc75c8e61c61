/*
 * Adds child purchase options, primary and secondary reference lists, an action code, and optional
 * properties to the base item. It extends each of the three base stream layouts by calling the
 * base method first and then reading or writing its own fields. The reference lists live in a
 * ContentItemRefs object, so the full layout stores them as one nested tagged value. On its first
 * load, loadWithType resolves child product ids through ItemRegistry and registers the item in the
 * model cache. publish writes a help record to the service cache, but only after the item has been
 * marked pending.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Content item of the catalogue (a service, folder or option of the menu): purchase options as
 * children, reference lists held in its data object, and optional properties. An option's
 * action is the code SubscriptionManager.handleAction runs for it. Stored with type id 0.
 */
public class ContentItem extends BaseItem {
    /**
     * Null when there are no children; getChildCount reports that as 0, and readFrom resets it to
     * null before reading.
     */
    private StoreItem[] children = null;
    /**
     * Set by the first loadWithType. Once true, later loads skip child lookup and model-cache
     * registration. It is also persisted by writeTo and readFrom.
     */
    private boolean registered = false;
    private String tag;
    private boolean pending = false;
    private boolean unread = false;
    /**
     * Both constructors create an empty instance, so the add methods and loadWithType can write
     * into it directly.
     */
    private ContentItemRefs data;
    private int action = 0;
    private FormBuilder properties;

    public ContentItem(String name) {
        super(name);
        this.data = new ContentItemRefs();
    }

    public ContentItem() {
        this.data = new ContentItemRefs();
    }

    public final String getTag() {
        return this.tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final Vector getPrimaryRefs() {
        // Builds a new Vector of strings on each call, localizing every stored message with this
        // item's own reference value as its single argument. The result is empty when no primary
        // refs exist.
        Vector vector = new Vector();
        if (this.data.primaryRefs != null) {
            for (int i = 0; i < this.data.primaryRefs.size(); i++) {
                vector.addElement(((StatusMessage) this.data.primaryRefs.elementAt(i)).localize(new String[]{getRefValue()}));
            }
        }
        return vector;
    }

    public final Vector getSecondaryRefs() {
        Vector vector = new Vector();
        if (this.data.secondaryRefs != null) {
            for (int i = 0; i < this.data.secondaryRefs.size(); i++) {
                vector.addElement(((StatusMessage) this.data.secondaryRefs.elementAt(i)).localize(new String[]{getRefValue()}));
            }
        }
        return vector;
    }

    public final void setChildren(StoreItem[] items) {
        this.children = items;
    }

    public final int getChildCount() {
        return this.children == null ? 0 : this.children.length;
    }

    public final StoreItem[] getChildren() {
        return this.children;
    }

    public final StoreItem findChild(String productId) {
        // Linear search by product id that returns the first match, or null when there are no
        // children or none matches.
        if (this.children != null) {
            for (int i = 0; i < this.children.length; i++) {
                if (this.children[i].getProductId().equals(productId)) {
                    return this.children[i];
                }
            }
        }
        return null;
    }

    public final String getDisplayName() {
        String name;
        // Uses the description of the first child whose purchase type is 1 and whose description
        // is non-null; otherwise it falls back to the item's name.
        if (this.children != null) {
            for (int i = 0; i < this.children.length; i++) {
                StoreItem item = this.children[i];
                if (item.getPurchaseType() == (byte) 1 && item.getDescription() != null) {
                    name = item.getDescription();
                    return name;
                }
            }
        }
        name = getName();
        return name;
    }

    /**
     * The action code of an option, for SubscriptionManager.handleAction.
     */
    public final short getAction() {
        // The int field is narrowed, so values outside the short range wrap; for example, 70000
        // becomes 4464.
        return (short) this.action;
    }

    public final void setAction(short action) {
        this.action = action;
    }

    public final FormBuilder getProperties() {
        return this.properties;
    }

    public final boolean isPending() {
        return this.pending;
    }

    public final boolean isUnread() {
        return this.unread;
    }

    public final void activate(boolean z) {
        // Only sets pending, which publish requires before it writes anything.
        this.pending = true;
    }

    public final void addSecondaryRef(int code) {
        // The list is created on first use; each entry holds the given id and no text.
        if (this.data.secondaryRefs == null) {
            this.data.secondaryRefs = new Vector();
        }
        this.data.secondaryRefs.addElement(new StatusMessage(code, null, (byte) 4));
    }

    public final void addPrimaryRef(int code) {
        if (this.data.primaryRefs == null) {
            this.data.primaryRefs = new Vector();
        }
        this.data.primaryRefs.addElement(new StatusMessage(code, null, (byte) 4));
    }

    public final void setData(ContentItemRefs refs) {
        this.data = refs;
    }

    public final String getHeaderRef() {
        return this.data.headerRef != null ? this.data.headerRef.localize(null) : null;
    }

    public final StatusMessage getSelectedRef() {
        return this.data.selectedRef;
    }

    public final StatusMessage getFallbackRef() {
        return this.data.fallbackRef;
    }

    public final void setFallbackRef(int code, String text) {
        this.data.fallbackRef = new StatusMessage(code, text, (byte) 1);
    }

    public final boolean publish() {
        // Returns false and writes nothing unless the item is pending.
        if (!this.pending) {
            return false;
        }
        SavedRecord savedRecord;
        String name = getName();
        int i = this.action;
        int refId = getRefId();
        // Wraps a HelpScreen built from the name, action and ref id in a SavedRecord keyed by this
        // item's name, then flushes the whole service cache. pending is not cleared, so repeated
        // calls write again.
        NestedCache serviceCache = CacheRegistry.getServiceCache();
        HelpScreen helpScreen = new HelpScreen(name, i, refId);
        (savedRecord = new SavedRecord(name, "example2")).addChild(helpScreen);
        serviceCache.put(name, "example2", savedRecord);
        serviceCache.flushAll();
        return true;
    }

    public final BitmapImage getBadge() {
        SkinLoader skin;
        BitmapImage bitmapImage = null;
        // The unread overlay is returned only when the string cache has entries under this item's
        // name; otherwise the result is null.
        if (CacheRegistry.getStringCache().get(getName()).hasEntries()) {
            skin = SkinManager.getInstance().getActiveSkin();
            bitmapImage = skin.loadImage("unread_overlay");
        }
        return bitmapImage;
    }

    public short getTypeId() {
        return 0;
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        super.writeTo(outputStream);
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        Serializer.writeObject(this.tag, dataOutputStream);
        // The child count is written as a single byte, and each child writes its own layout inline
        // rather than as a tagged value, which matches how readFrom rebuilds them.
        int childCount = getChildCount();
        dataOutputStream.writeByte(childCount);
        for (int i = 0; i < childCount; i++) {
            this.children[i].writeTo(dataOutputStream);
        }
        dataOutputStream.writeBoolean(this.registered);
        dataOutputStream.writeInt(this.action);
        // Pending, refs and unread are written only for the full layout, matching the same check
        // in readFrom.
        if (TextUtil.isEmpty(this.typeCode)) {
            dataOutputStream.writeBoolean(this.pending);
            Serializer.writeObject(this.data, dataOutputStream);
            dataOutputStream.writeBoolean(this.unread);
        }
    }

    public void readFrom(InputStream inputStream) throws IOException {
        super.readFrom(inputStream);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        this.tag = (String) Serializer.readObject(dataInputStream);
        this.children = null;
        // readByte is signed, so only counts from 1 to 127 build an array; zero or a negative byte
        // leaves children null.
        byte readByte = dataInputStream.readByte();
        if (readByte > (byte) 0) {
            this.children = new StoreItem[readByte];
            for (int i = 0; i < readByte; i++) {
                this.children[i] = new StoreItem();
                this.children[i].readFrom(dataInputStream);
            }
        }
        this.registered = dataInputStream.readBoolean();
        this.action = dataInputStream.readInt();
        // typeCode was already filled in by super.readFrom, so this check sees the value just read
        // and stays in step with writeTo.
        if (TextUtil.isEmpty(this.typeCode)) {
            this.pending = dataInputStream.readBoolean();
            this.data = (ContentItemRefs) Serializer.readObject(dataInputStream);
            this.unread = dataInputStream.readBoolean();
        }
    }

    /**
     * After the base layout it reads, in order: a pair count and that many primary/secondary id
     * pairs, pending, unread, one more primary/secondary pair, header id, action, selected and
     * fallback ids, optional properties, and child product ids. Non-Integer values in the id slots
     * are skipped.
     */
    public void loadWithType(InputStream inputStream, String typeCode) throws IOException {
        super.loadWithType(inputStream, typeCode);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // Each loop pass consumes two values even when one is skipped, so a count of 2 reads four
        // values.
        int pairCount = ((Integer) Serializer.readObject(dataInputStream)).intValue();
        for (int i = 0; i < pairCount; i++) {
            Object value = Serializer.readObject(dataInputStream);
            if (value instanceof Integer) {
                addPrimaryRef(((Integer) value).intValue());
            }
            value = Serializer.readObject(dataInputStream);
            if (value instanceof Integer) {
                addSecondaryRef(((Integer) value).intValue());
            }
        }
        this.pending = ((Boolean) Serializer.readObject(dataInputStream)).booleanValue();
        this.unread = ((Boolean) Serializer.readObject(dataInputStream)).booleanValue();
        // This pair is appended after the looped entries, so it ends up last in each list.
        Object value = Serializer.readObject(dataInputStream);
        if (value instanceof Integer) {
            addPrimaryRef(((Integer) value).intValue());
        }
        value = Serializer.readObject(dataInputStream);
        if (value instanceof Integer) {
            addSecondaryRef(((Integer) value).intValue());
        }
        // A non-Integer header slot leaves any previous header ref in place.
        value = Serializer.readObject(dataInputStream);
        if (value instanceof Integer) {
            this.data.headerRef = new StatusMessage(((Integer) value).intValue(), null, (byte) 2);
        }
        // Only an Integer replaces the action; otherwise the value from before the load remains.
        value = Serializer.readObject(dataInputStream);
        if (value instanceof Integer) {
            this.action = ((Integer) value).intValue();
        }
        value = Serializer.readObject(dataInputStream);
        // Unlike the header, the selected and fallback refs always receive a message; a
        // non-Integer slot uses the fixed default id set here.
        int selectedId = 1237;
        if (value instanceof Integer) {
            selectedId = ((Integer) value).intValue();
        }
        this.data.selectedRef = new StatusMessage(selectedId, null, (byte) 1);
        value = Serializer.readObject(dataInputStream);
        int fallbackId = 1226;
        if (value instanceof Integer) {
            fallbackId = ((Integer) value).intValue();
        }
        this.data.fallbackRef = new StatusMessage(fallbackId, null, (byte) 1);
        // A FormBuilder reads its own data from the stream only when this marker value's string
        // form is non-empty; an empty string skips that block entirely.
        if (Serializer.readObject(dataInputStream).toString().length() > 0) {
            this.properties = new FormBuilder();
            this.properties.load(dataInputStream);
        }
        int childCount = ((Integer) Serializer.readObject(dataInputStream)).intValue();
        for (int i = 0; i < childCount; i++) {
            String childId = (String) Serializer.readObject(dataInputStream);
            // Ids are looked up only before the first registration, and ids with no registered
            // service are dropped. Each found item is appended by copying into an array one
            // element longer, so stream order is kept after any children already present.
            if (childId != null && !this.registered) {
                StoreItem item = ItemRegistry.getService(childId);
                if (item != null) {
                    if (this.children == null) {
                        this.children = new StoreItem[]{item};
                    } else {
                        StoreItem[] oldChildren = this.children;
                        this.children = new StoreItem[(oldChildren.length + 1)];
                        System.arraycopy(oldChildren, 0, this.children, 0, oldChildren.length);
                        this.children[oldChildren.length] = item;
                    }
                }
            }
        }
        // The model cache receives the item once under its name, and the flag stops later loads
        // from adding children again.
        if (!this.registered) {
            this.registered = true;
            CacheRegistry.getModelCache().addFile(getName(), this);
        }
    }
}

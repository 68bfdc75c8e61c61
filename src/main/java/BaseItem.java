/*
 * Holds the state common to items: name, label, icon key, reference message, padding and margin
 * flags, and enabled and hidden state. It reads and writes that state in three stream layouts.
 * readFrom and writeTo mirror each other. A null or empty typeCode selects the full layout with
 * ref, key, link and spacing fields, and any other typeCode stores only a sequence number and
 * marks the item not loaded. loadWithType reads a separate layout in which almost every value is a
 * Serializer tagged value, turns text side lists into bit flags, and stamps the given typeCode.
 * Subclasses extend each layout by calling the base method first and then handling their own
 * fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseItem implements ScreenMarker {
    /**
     * Shared by every instance: getIcon looks keys up here, and clearCache empties it for all
     * items at once.
     */
    private static ImageCache cache = new ImageCache(10);
    private StatusMessage ref;
    private String label;
    private String key;
    private boolean linked;
    private int padding;
    private int margin;
    private String name;
    private boolean enabled;
    private String title;
    private boolean hidden;
    /**
     * Starts true, so an item built in code counts as loaded; readFrom sets it false when only the
     * short layout is present.
     */
    private boolean loaded = true;
    /**
     * Chooses the stream layout in readFrom and writeTo, here and in subclasses. Null or empty
     * means the full layout, and anything else means the short one.
     */
    protected String typeCode;
    private int sequence;

    protected BaseItem(String name) {
        this.name = name;
    }

    protected BaseItem() {
    }

    public static void clearCache() {
        cache.clear();
    }

    public final BitmapImage getIcon() {
        // With no key set this returns null without consulting the cache; otherwise it returns
        // whatever the shared cache holds for the key.
        if (this.key == null) {
            return null;
        }
        return cache.get(this.key);
    }

    public final String getKey() {
        return this.key;
    }

    public final String getName() {
        return this.name;
    }

    public abstract BitmapImage getBadge();

    public final boolean isLinked() {
        return this.linked;
    }

    public final int getPadding() {
        return this.padding;
    }

    public final int getMargin() {
        return this.margin;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void configure(boolean enabled, String title) {
        this.enabled = enabled;
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getRefValue() {
        // Localizes with no arguments. ref is assigned only by readFrom's full layout, by
        // loadWithType when the slot holds an Integer, or by setRef.
        return this.ref.localize(null);
    }

    public final int getRefId() {
        return this.ref.getCode();
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getLabel() {
        return this.label;
    }

    public final String getTypeCode() {
        return this.typeCode;
    }

    public final long getSequence() {
        // The stored int is widened to long on return.
        return this.sequence;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public void readFrom(InputStream inputStream) throws IOException {
        // Fields are read in exactly the order writeTo writes them, so a change to one must be
        // made in the other; subclass overrides read their own fields after this returns.
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        this.name = (String) Serializer.readObject(dataInputStream);
        this.label = (String) Serializer.readObject(dataInputStream);
        this.typeCode = (String) Serializer.readObject(dataInputStream);
        // typeCode is read before the branch because its value decides which of the two layouts
        // follows.
        if (TextUtil.isEmpty(this.typeCode)) {
            this.ref = (StatusMessage) Serializer.readObject(dataInputStream);
            this.key = (String) Serializer.readObject(dataInputStream);
            this.linked = dataInputStream.readBoolean();
            this.padding = dataInputStream.readInt();
            this.margin = dataInputStream.readInt();
            this.loaded = true;
        } else {
            // Short layout: only the sequence is stored, so ref, key, link and spacing keep
            // whatever values they held before this call.
            this.sequence = dataInputStream.readInt();
            this.loaded = false;
        }
        // Written last in both layouts, so it is read after either branch.
        this.enabled = dataInputStream.readBoolean();
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        Serializer.writeObject(this.name, dataOutputStream);
        Serializer.writeObject(this.label, dataOutputStream);
        Serializer.writeObject(this.typeCode, dataOutputStream);
        if (TextUtil.isEmpty(this.typeCode)) {
            Serializer.writeObject(this.ref, dataOutputStream);
            Serializer.writeObject(this.key, dataOutputStream);
            dataOutputStream.writeBoolean(this.linked);
            dataOutputStream.writeInt(this.padding);
            dataOutputStream.writeInt(this.margin);
        } else {
            dataOutputStream.writeInt(this.sequence);
        }
        dataOutputStream.writeBoolean(this.enabled);
    }

    public void loadWithType(InputStream inputStream, String typeCode) throws IOException {
        // Only the ref slot is checked with instanceof; if it is not an Integer, ref keeps its
        // previous value. The other slots are cast directly.
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        this.name = (String) Serializer.readObject(dataInputStream);
        Object readObject = Serializer.readObject(dataInputStream);
        if (readObject instanceof Integer) {
            int intValue = ((Integer) readObject).intValue();
            String text = null;
            // An id of -1 carries its text in the next value. Any other id has no text, so the
            // stream holds one value fewer.
            if (intValue == -1) {
                text = (String) Serializer.readObject(dataInputStream);
            }
            this.ref = new StatusMessage(intValue, text, (byte) 1);
        }
        // This int is read and discarded so that the next read starts at the stored label.
        dataInputStream.readInt();
        String storedLabel = (String) Serializer.readObject(dataInputStream);
        // A label already set on this object, for example by setLabel before loading, takes
        // priority over the stored one.
        if (TextUtil.isEmpty(this.label)) {
            this.label = storedLabel;
        }
        this.key = (String) Serializer.readObject(dataInputStream);
        this.linked = ((Boolean) Serializer.readObject(dataInputStream)).booleanValue();
        // Padding and margin arrive as '|'-separated side names. For example, "left|top" becomes
        // 0x100 | 0x1 = 257.
        this.padding = parsePadding((String) Serializer.readObject(dataInputStream));
        this.margin = parseMargin((String) Serializer.readObject(dataInputStream));
        this.sequence = dataInputStream.readInt();
        this.typeCode = typeCode;
        this.loaded = true;
    }

    // Converts a '|'-separated list of sides into flags: top 0x1, bottom 0x10, left 0x100, right 0x1000.
    private static int parsePadding(String str) {
        int i = 0;
        Enumeration elements = splitFields(str).elements();
        while (elements.hasMoreElements()) {
            String side = (String) elements.nextElement();
            // "all" assigns 4369 (0x1111, all four flags) instead of OR-ing, so it overwrites the
            // sides named before it; sides named after it add nothing new.
            if (side.equals("all")) {
                i = 4369;
            } else if (side.equals("left")) {
                i |= 256;
            } else if (side.equals("right")) {
                i |= 4096;
            } else if (side.equals("top")) {
                i |= 1;
            } else if (side.equals("bottom")) {
                i |= 16;
            }
        }
        // Unrecognised names are ignored, so an empty string or unknown names give 0.
        return i;
    }

    private static Vector splitFields(String str) {
        // Splits on '|' (char 124) and keeps empty fields. "a||b" gives a, empty, b; "a|" gives a
        // and an empty last field; an empty string gives no fields.
        int i = 0;
        Vector vector = new Vector();
        if (str.length() > 0) {
            do {
                String field;
                i = str.indexOf(124);
                if (i == -1) {
                    field = str;
                } else {
                    field = str.substring(0, i);
                    str = str.substring(i + 1);
                }
                vector.addElement(field);
            } while (i >= 0);
        }
        return vector;
    }

    private static int parseMargin(String str) {
        // Uses the same flags as parsePadding but has no "all" shorthand, so "all" yields 0 here.
        int i = 0;
        Enumeration elements = splitFields(str).elements();
        while (elements.hasMoreElements()) {
            String side = (String) elements.nextElement();
            if (side.equals("left")) {
                i |= 256;
            } else if (side.equals("right")) {
                i |= 4096;
            } else if (side.equals("top")) {
                i |= 1;
            } else if (side.equals("bottom")) {
                i |= 16;
            }
        }
        return i;
    }

    public final void setKey(String key) {
        // A null argument is ignored, so once a key is set, this method cannot clear it.
        if (key != null) {
            this.key = key;
        }
    }

    public final void setRef(String text, int code) {
        this.ref = new StatusMessage(code, text, (byte) 1);
    }
}

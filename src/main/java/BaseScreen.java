/*
 * Holds a screen's persisted model: title, name, commands keyed by header id, attached parts,
 * subtitle, advertisement content, pending names and a mode byte. Concrete screens build their
 * Displayable from it and refresh it. writeTo stores the fields behind a format marker, and
 * readFrom reads records with or without that marker, relinking each command and part to this
 * screen. validate checks pending names against KeyedStringStore under the title and lets
 * comparing parts clear matched names.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public abstract class BaseScreen implements Persistable, ContentHolder {

    private String title;

    private String name;

    /**
     * Null until the first addCommand, or a read record that stored commands; getCommand expects
     * it to be non-null.
     */
    private Hashtable commands;

    /**
     * Parts attached to this screen; findItem and validate iterate it and need it non-null.
     */
    private Vector listeners;

    private String subtitle;

    private Advertisement owner;

    /**
     * Set by addAllPending, and set by validate to the opposite of its result.
     */
    private boolean modified = false;

    /**
     * Names still waiting for values; validate needs addAllPending to have created it.
     */
    protected Vector pending;

    /**
     * -1 from the two-argument constructor, 1 from the one taking prefs, 2 after markDirty;
     * written as the last byte of a record.
     */
    private byte mode = -1;

    public abstract Displayable createDisplayable();

    public abstract void refresh();

    public BaseScreen(String title, String name) {
        this.title = title;
        this.name = name;
        mode = -1;
    }

    /**
     * prefs is not stored; choosing this constructor only gives mode 1.
     */
    public BaseScreen(String title, String name, int prefs) {
        this.title = title;
        this.name = name;
        mode = 1;
    }

    public BaseScreen() {
    }

    public final void addCommand(PageCommand cmd) {
        if (commands == null) {
            commands = new Hashtable();
        }
        // All select commands share one key, so a later select command replaces an earlier one.
        // Other commands are kept under their header id, the key the menu looks them up by.
        if (TextUtil.isSelectCommand(cmd.getHeader().getId())) {
            commands.put("Select_Command", cmd);
        } else {
            commands.put(cmd.getHeader().getId(), cmd);
        }
        // Links the command back to this screen.
        cmd.setSource(this);
    }

    public final void addListener(ScreenPart listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    public final PageCommand getCommand(String key) {
        return (PageCommand) commands.get(key);
    }

    public final Hashtable getCommands() {
        return commands;
    }

    /**
     * Order follows the Hashtable enumeration, not insertion order; with no commands the result is
     * null rather than an empty array.
     */
    public final PageCommand[] getCommandArray() {
        if (commands == null || commands.size() == 0) {
            return null;
        }
        PageCommand[] result = new PageCommand[commands.size()];
        Enumeration enu = commands.elements();
        for (int i = 0; i < result.length; i++) {
            result[i] = (PageCommand) enu.nextElement();
        }
        return result;
    }

    /**
     * Every part must be a ComponentBase; returns the first whose name matches, or null.
     */
    public ComponentBase findItem(String name) {
        ComponentBase item;
        Enumeration enu = listeners.elements();
        while (enu.hasMoreElements()) {
            if ((item = (ComponentBase) enu.nextElement()).getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public final Vector getListeners() {
        return listeners;
    }

    public final String getTitle() {
        return title;
    }

    public final String getName() {
        return name;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    /**
     * Null leaves the current content. Otherwise the log entry for the ad unit, if there is one,
     * is incremented and written back before the content is stored.
     */
    public void setContent(Advertisement content) {
        if (content != null) {
            WordCounter counter;
            if ((counter = LogStore.getInstance().getEntry(content.getAdUnitId())) != null) {
                counter.increment("3");
                LogStore.getInstance().putEntry(counter);
            }
            this.owner = content;
        }
    }

    public final Advertisement getContent() {
        return owner;
    }

    public void readFrom(InputStream aStream) throws IOException {
        DataInputStream in = new DataInputStream(aStream);
        String marker = null;
        String o = null;
        // newer records start with a format marker and end with the mode byte
        if (TextUtil.isVersionNumber(o = (String) Serializer.readObject(in))) {
            marker = o;
            title = (String) Serializer.readObject(in);
        } else {
            title = o;
        }
        // Records without the marker have no trailing mode byte, so mode keeps its constructed
        // value.
        boolean history = marker == null;
        name = (String) Serializer.readObject(in);
        commands = (Hashtable) Serializer.readObject(in);
        // Deserialized commands and parts do not know their screen, so each is relinked here.
        if (commands != null) {
            Enumeration enu = commands.elements();
            while (enu.hasMoreElements()) {
                ((PageCommand) enu.nextElement()).setSource(this);
            }
        }
        listeners = (Vector) Serializer.readObject(in);
        if (listeners != null) {
            Enumeration enu = listeners.elements();
            while (enu.hasMoreElements()) {
                ((ScreenPart) enu.nextElement()).setOwner(this);
            }
        }
        subtitle = (String) Serializer.readObject(in);
        if (!history) {
            mode = in.readByte();
        }
    }

    /**
     * Writes the marker from setting 114 first and the mode last, in the order readFrom expects.
     */
    public void writeTo(OutputStream aStream) throws IOException {
        DataOutputStream out = new DataOutputStream(aStream);
        Serializer.writeObject(Settings.getString((short) 114), out);
        Serializer.writeObject(title, out);
        Serializer.writeObject(name, out);
        Serializer.writeObject(commands, out);
        Serializer.writeObject(listeners, out);
        Serializer.writeObject(subtitle, out);
        out.writeByte(mode);
    }

    /**
     * Appends every element, duplicates included, and marks the screen modified.
     */
    public final void addAllPending(Vector o) {
        if (pending == null) {
            pending = new Vector();
        }
        Enumeration enu = o.elements();
        while (enu.hasMoreElements()) {
            pending.addElement(enu.nextElement());
        }
        modified = true;
    }

    public final boolean isModified() {
        return modified;
    }

    /**
     * Looks up each pending name under the title. A missing value makes the result false, and
     * found ones become name-value pairs. Each StringComparator part then compares every pair, and
     * a positive result n removes up to n occurrences of the name from pending. The screen is
     * valid only if every name had a value and pending ends empty; pending [a, a] with both values
     * found and a comparator returning 1 is cleared and valid.
     */
    public boolean validate() {
        boolean valid = true;
        Enumeration enu = pending.elements();
        Vector values = new Vector(pending.size());
        String name;
        String s;
        while (enu.hasMoreElements()) {
            name = (String) enu.nextElement();
            KeyedStringStore.getInstance();
            if ((s = KeyedStringStore.get(title, name)) != null) {
                values.addElement(new String[]{name, s});
            } else {
                valid = false;
            }
        }
        Object listener;
        enu = listeners.elements();
        StringComparator comparator;
        String[] pair;
        Enumeration pairEnum;
        int offset;
        while (enu.hasMoreElements()) {
            listener = enu.nextElement();
            if (!(listener instanceof StringComparator)) {
                continue;
            }
            comparator = (StringComparator) listener;
            pairEnum = values.elements();
            while (pairEnum.hasMoreElements()) {
                pair = (String[]) pairEnum.nextElement();
                if ((offset = comparator.compare(pair[0], pair[1])) > 0) {
                    for (int i = 0; i < offset; i++) {
                        pending.removeElement(pair[0]);
                    }
                }
            }
        }
        if (valid) {
            valid = pending.isEmpty();
        }
        modified = !valid;
        return valid;
    }

    /**
     * The flags are ignored; any call sets mode 2.
     */
    public final void markDirty(byte flags) {
        mode = 2;
    }

    public final byte getMode() {
        return mode;
    }
}

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A command of a page: the menu command it shows (the header), an action code that
 * PageCommandRunner runs, an optional payload, and the texts the action reads. The page that
 * holds it is its source; BaseScreen sets it when adding or reading the command.
 */
public final class PageCommand implements Persistable {

    private String label;

    private String id;

    private byte type;

    private byte priority;

    private AppCommand header;

    private byte action;

    private CommandCondition payload;

    private String description;

    private String text;

    private String title;

    private CodedText[] attachments;

    private BaseScreen source;

    public PageCommand() {
    }

    /**
     * @param text the service key the action works on
     * @param title the record (or request) name the action works on
     * @param description the action's argument: page number, variable name or address
     */
    public PageCommand(String label, String id, int type, int priority, int action, String text, String title, String description) {
        this.label = label;
        this.id = id;
        this.type = (byte) type;
        this.priority = (byte) priority;
        this.action = (byte) action;
        this.text = text;
        this.title = title;
        this.description = description;
    }

    /**
     * The header is built once and then kept, so the menu and the lookup see the same object.
     */
    public final AppCommand getHeader() {
        if (header == null) {
            header = new AppCommand(label, type, priority, id);
        }
        return header;
    }

    public final void setSource(BaseScreen source) {
        this.source = source;
    }

    public final BaseScreen getSource() {
        return source;
    }

    /**
     * Runs the action on the page that holds this command.
     */
    public final void send() {
        new PageCommandRunner(this, source).executeCommand();
    }

    public final byte getAction() {
        return action;
    }

    public final void setPayload(CommandCondition payload) {
        this.payload = payload;
    }

    public final CommandCondition getPayload() {
        return payload;
    }

    public final String getDescription() {
        return description;
    }

    public final String getText() {
        return text;
    }

    public final String getTitle() {
        return title;
    }

    public final void setAttachments(CodedText[] attachments) {
        this.attachments = attachments;
    }

    /**
     * Never null; an empty array when none were set.
     */
    public final CodedText[] getAttachments() {
        if (attachments == null) {
            attachments = new CodedText[0];
        }
        return attachments;
    }

    public final short getTypeId() {
        return 16387;
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        label = (String) Serializer.readObject(dis);
        id = (String) Serializer.readObject(dis);
        type = dis.readByte();
        priority = dis.readByte();
        action = dis.readByte();
        text = (String) Serializer.readObject(dis);
        title = (String) Serializer.readObject(dis);
        description = (String) Serializer.readObject(dis);
        payload = dis.readBoolean() ? new CommandCondition(dis) : null;
        attachments = new CodedText[dis.readInt()];
        for (int i = 0; i < attachments.length; i++) {
            byte code = dis.readByte();
            attachments[i] = new CodedText(code, (String) Serializer.readObject(dis));
        }
        header = null;
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        Serializer.writeObject(label, dos);
        Serializer.writeObject(id, dos);
        dos.writeByte(type);
        dos.writeByte(priority);
        dos.writeByte(action);
        Serializer.writeObject(text, dos);
        Serializer.writeObject(title, dos);
        Serializer.writeObject(description, dos);
        dos.writeBoolean(payload != null);
        if (payload != null) {
            payload.writeTo(dos);
        }
        CodedText[] list = getAttachments();
        dos.writeInt(list.length);
        for (int i = 0; i < list.length; i++) {
            dos.writeByte(list[i].getCode());
            Serializer.writeObject(list[i].getText(), dos);
        }
    }
}

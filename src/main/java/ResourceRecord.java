import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One subscription as SubscriptionStore keeps it, filed under the service code it was made for.
 * It holds the server token and user id of the purchase and the product id of the option
 * chosen. A subscription whose purchase still needs a form to be completed stays flagged until
 * clearFlag. Stored with type id 20485.
 */
public final class ResourceRecord implements Persistable {

    private String code;
    private String subject;
    private String label;
    private String option;
    private boolean flagged;

    public ResourceRecord() {
    }

    public ResourceRecord(String code) {
        this.code = code;
    }

    /**
     * The service code, the key SubscriptionStore files the record under.
     */
    public final String getKey() {
        return code;
    }

    /**
     * Sets the product id of the option chosen.
     */
    public final void setKey(String option) {
        this.option = option;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public final void clearFlag() {
        this.flagged = false;
    }

    /**
     * True once nothing is left to complete.
     */
    public final boolean isConfirmed() {
        return !flagged;
    }

    public final boolean isCreated() {
        return !flagged;
    }

    /**
     * The service settings (location, activity, contact) are open to a confirmed subscription.
     */
    public final boolean hasLocation() {
        return isConfirmed();
    }

    public final boolean hasActivity() {
        return isConfirmed();
    }

    public final boolean hasContact() {
        return isConfirmed();
    }

    public final short getTypeId() {
        return 20485;
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        code = (String) Serializer.readObject(dis);
        subject = (String) Serializer.readObject(dis);
        label = (String) Serializer.readObject(dis);
        option = (String) Serializer.readObject(dis);
        flagged = dis.readBoolean();
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        Serializer.writeObject(code, dos);
        Serializer.writeObject(subject, dos);
        Serializer.writeObject(label, dos);
        Serializer.writeObject(option, dos);
        dos.writeBoolean(flagged);
    }
}

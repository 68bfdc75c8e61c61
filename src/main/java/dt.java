import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The reference lists of a ContentItem: the StatusMessages of its help texts (added and removed
 * entries) and its header, selected and fallback refs. Stored with type id 28679.
 */
public final class dt implements Persistable {

    Vector addedEntries;
    Vector removedEntries;
    StatusMessage primaryTag;
    StatusMessage secondaryTag;
    StatusMessage tertiaryTag;

    public dt() {
    }

    public final short getTypeId() {
        return 28679;
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        addedEntries = (Vector) Serializer.readObject(dis);
        removedEntries = (Vector) Serializer.readObject(dis);
        primaryTag = (StatusMessage) Serializer.readObject(dis);
        secondaryTag = (StatusMessage) Serializer.readObject(dis);
        tertiaryTag = (StatusMessage) Serializer.readObject(dis);
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        Serializer.writeObject(addedEntries, dos);
        Serializer.writeObject(removedEntries, dos);
        Serializer.writeObject(primaryTag, dos);
        Serializer.writeObject(secondaryTag, dos);
        Serializer.writeObject(tertiaryTag, dos);
    }
}

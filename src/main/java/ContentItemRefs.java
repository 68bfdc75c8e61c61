/*
 * Carries the five ref fields of a ContentItem through the store: readFrom and writeTo pass them
 * to Serializer in one fixed order, so both methods must change together. ContentItem sets the
 * fields directly, as they are package-private.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The reference lists of a ContentItem: the StatusMessages of its help texts (primary and secondary
 * entries) and its header, selected and fallback refs. Stored with type id 28679.
 */
public final class ContentItemRefs implements Persistable {

    /**
     * Null until ContentItem adds the first entry; ContentItem's getPrimaryRefs and
     * getSecondaryRefs read null as an empty list.
     */
    Vector primaryRefs;
    Vector secondaryRefs;
    StatusMessage headerRef;
    StatusMessage selectedRef;
    StatusMessage fallbackRef;

    public ContentItemRefs() {
    }

    public final short getTypeId() {
        return 28679;
    }

    /**
     * The casts expect writeTo's order; a stream written in another order throws
     * ClassCastException.
     */
    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        primaryRefs = (Vector) Serializer.readObject(dis);
        secondaryRefs = (Vector) Serializer.readObject(dis);
        headerRef = (StatusMessage) Serializer.readObject(dis);
        selectedRef = (StatusMessage) Serializer.readObject(dis);
        fallbackRef = (StatusMessage) Serializer.readObject(dis);
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        Serializer.writeObject(primaryRefs, dos);
        Serializer.writeObject(secondaryRefs, dos);
        Serializer.writeObject(headerRef, dos);
        Serializer.writeObject(selectedRef, dos);
        Serializer.writeObject(fallbackRef, dos);
    }
}

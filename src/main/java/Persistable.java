import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that Serializer stores as tag 1002, followed by its type id and its own fields.
 * Serializer creates it by the class name it maps to the id, through a public no-argument
 * constructor.
 */
public interface Persistable {

    /**
     * Returns the id that Serializer maps back to this class.
     */
    short getTypeId();

    /**
     * Reads the fields in the order writeTo writes them.
     */
    void readFrom(InputStream in) throws IOException;

    void writeTo(OutputStream out) throws IOException;
}

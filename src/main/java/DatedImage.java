/*
 * Stores encoded image bytes with their time, -1 when no date was given, and persists them as a
 * long timestamp, an int length and the raw bytes. toImage decodes the bytes on each call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DatedImage implements Persistable {

    private long timestamp;

    private byte[] data;

    public DatedImage() {
        timestamp = -1;
    }

    public DatedImage(Date date, byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        timestamp = date == null ? -1 : date.getTime();
        this.data = data;
    }

    /**
     * A NullPointerException from decoding, or a null result, ends in IllegalStateException.
     */
    public final BitmapImage toImage() {
        BitmapImage result = null;
        try {
            result = ImageUtil.decodeImage(data);
        } catch (NullPointerException npe) {
        }
        if (result == null) {
            throw new IllegalStateException("Invalid image data");
        }
        return result;
    }

    public final void prepare() {
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final short getTypeId() {
        return 28677;
    }

    public final void writeTo(OutputStream aStream) throws IOException {
        DataOutputStream out = new DataOutputStream(aStream);
        out.writeLong(timestamp);
        // The length comes before the bytes so readFrom can size its buffer before readFully.
        out.writeInt(data.length);
        out.write(data);
    }

    public final void readFrom(InputStream aStream) throws IOException {
        DataInputStream in = new DataInputStream(aStream);
        timestamp = in.readLong();
        data = new byte[in.readInt()];
        in.readFully(data);
    }
}

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Closes record stores and streams, ignoring null and any error on close.
 */
public final class StreamCloser {

    private StreamCloser() {
    }

    public static void closeQuietly(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Reads characters from a UTF-8 encoded stream.
 */
public class Utf8Reader extends InputStreamReader {

    public Utf8Reader(InputStream in) throws UnsupportedEncodingException {
        super(in, "UTF-8");
    }
}

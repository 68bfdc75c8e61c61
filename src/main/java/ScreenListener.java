import java.util.Hashtable;
import java.util.Vector;

/**
 * Listener that EventBus keeps per key: told when a list for the key has been loaded and when a
 * screen for the key is shown or hidden.
 */
public interface ScreenListener {

    void onListLoaded(short type, String code, Vector status, Hashtable table);

    void onDisplayChanged(boolean visible, String alternate);
}

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps the relays that want to run again when the program's data was reloaded. StartupTask
 * registers itself here.
 */
public final class ActionHub {

    private static ActionHub instance;

    private final Vector listeners = new Vector();

    private ActionHub() {
    }

    public static synchronized ActionHub getInstance() {
        if (instance == null) {
            instance = new ActionHub();
        }
        return instance;
    }

    /**
     * A relay for a task already registered replaces nothing: each task is held once.
     */
    public final synchronized void addListener(ActionRelay relay) {
        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
            if (((ActionRelay) e.nextElement()).getTask() == relay.getTask()) {
                return;
            }
        }
        listeners.addElement(relay);
    }
}

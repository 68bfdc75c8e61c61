import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps the relays that want to run again when the program's data was reloaded, and fires them.
 * StartupTask registers itself here, so firing repeats the loading of the stored data.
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

    public final void fire() {
        Vector copy;
        synchronized (this) {
            copy = new Vector(listeners.size());
            for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
                copy.addElement(e.nextElement());
            }
        }
        for (Enumeration e = copy.elements(); e.hasMoreElements();) {
            ((ActionRelay) e.nextElement()).run();
        }
    }
}

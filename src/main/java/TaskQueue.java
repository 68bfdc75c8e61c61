import java.util.Vector;

/**
 * Runs queued Tasks one at a time, each on its own ThreadTask thread. A task's listener, when it
 * has one, hears onStarted as the task starts, then onListLoaded on success or onFailure with
 * the exception that ended it.
 */
public final class TaskQueue {

    private static TaskQueue instance;

    private final Vector pending = new Vector();
    private boolean busy = false;

    private TaskQueue() {
    }

    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    /**
     * Adds the task at the end of the queue; it starts at once when no task is running.
     */
    public final synchronized void enqueue(Task task) {
        pending.addElement(task);
        startNext();
    }

    private void startNext() {
        if (!busy && !pending.isEmpty()) {
            Task task = (Task) pending.elementAt(0);
            pending.removeElementAt(0);
            busy = true;
            new ThreadTask(this, task);
        }
    }

    /**
     * Called on the ThreadTask's thread: runs the task, reports to its listener and starts the
     * next one.
     */
    static void completeTask(TaskQueue owner, Task task) {
        owner.runTask(task);
    }

    private void runTask(Task task) {
        ResultListener listener = task.getListener();
        try {
            if (listener != null) {
                listener.onStarted(task);
            }
            task.execute();
            if (listener != null) {
                listener.onListLoaded(task, null);
            }
        } catch (Exception ex) {
            if (listener != null) {
                listener.onFailure(task, ex);
            }
        } finally {
            synchronized (this) {
                busy = false;
                startNext();
            }
        }
    }
}

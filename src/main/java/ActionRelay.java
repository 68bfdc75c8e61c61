/**
 * Listener of ActionHub whose run puts its task on the TaskQueue again.
 */
public final class ActionRelay {

    private final Task task;

    public ActionRelay(Task task) {
        this.task = task;
    }

    public final Task getTask() {
        return task;
    }

    public final void run() {
        TaskQueue.getInstance().enqueue(task);
    }
}

/**
 * Listener of ActionHub that runs its task again, through the TaskQueue, each time the hub
 * fires.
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

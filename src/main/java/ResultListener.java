import java.util.Vector;

/**
 * Callbacks reporting a Task's outcome: completion, a loaded result list, or a failure with its
 * exception.
 */
public interface ResultListener {
    void onComplete(Task task);

    void onListLoaded(Task task, Vector result);

    void onFailure(Task task, Exception ex);
}

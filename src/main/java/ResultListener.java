import java.util.Vector;

/**
 * Callbacks reporting a Task's start and its outcome: a loaded result list, or a failure with its
 * exception.
 */
public interface ResultListener {
    void onStarted(Task task);

    void onListLoaded(Task task, Vector result);

    void onFailure(Task task, Exception ex);
}

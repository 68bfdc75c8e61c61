/**
 * Ends a running task early; the code tells why (0: the user declined).
 */
public class TaskException extends RuntimeException {
    public TaskException(int code) {
        super("task ended: " + code);
    }
}

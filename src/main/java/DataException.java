/**
 * A transport failure: the server could not be reached or did not answer 200.
 */
public class DataException extends RuntimeException {
    public DataException(String message) {
        super(message);
    }
}

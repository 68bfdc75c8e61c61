/**
 * Unchecked failure of a store operation.
 */
public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }
}

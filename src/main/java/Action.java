/**
 * Owner of a sent request: told the outcome of the send.
 */
public interface Action {
    /**
     * @param error null when the request was sent, otherwise the failure text
     * @param failed true when the send failed
     */
    void onResult(String error, boolean failed);
}

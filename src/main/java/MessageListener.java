/**
 * Told the label of an item-updated event (reply event 8).
 */
public interface MessageListener {
	void onMessage(String label);
}

/**
 * Receives notice when a key-value pair is added, removed or changed.
 */
public interface PairCallback {

	void onAdded(String aKey, String aValue);

	void onRemoved(String aKey, String aValue);

	void onChanged(String aKey, String aValue);
}

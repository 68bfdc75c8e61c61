/**
 * Receives a single callback when a refresh is requested.
 */
public interface RefreshListener {
	public void onRefresh();
}

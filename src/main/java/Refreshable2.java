public interface Refreshable2 {
	/**
	 * A single callback invoked to ask the implementer to refresh itself.
	 */
	public void onRefresh();
}

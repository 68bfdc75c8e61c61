/**
 * A target the Scheduler calls on its ticks.
 */
public interface Refreshable {
	public void refresh();
}

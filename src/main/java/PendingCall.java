/**
 * One Scheduler entry: the target and the number of 100 ms ticks between its refresh calls.
 */
final class PendingCall {
	final Refreshable target;
	final int period;

	PendingCall(Refreshable target, int period) {
		this.target = target;
		this.period = period;
	}
}

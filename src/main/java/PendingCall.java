/**
 * One Scheduler entry: the target and the number of 100 ms ticks between its refresh calls.
 */
final class PendingCall {
	final Refreshable target;
	final int attempt;

	PendingCall(Scheduler scheduler, Refreshable target, int attempt) {
		this.target = target;
		this.attempt = attempt;
	}
}

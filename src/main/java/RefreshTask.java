import java.util.TimerTask;

/**
 * Timer job of one SubscriptionBase: at its time the subscription either expires or, when its
 * period is not over yet, schedules itself again. A subscription cleared meanwhile (no message
 * left) has nothing to wait for.
 */
public final class RefreshTask extends TimerTask {

	private final SubscriptionBase owner;

	public RefreshTask(SubscriptionBase owner) {
		this.owner = owner;
	}

	public final void run() {
		if (owner.isExpired()) {
			owner.onExpire();
		} else if (owner.message != null) {
			owner.scheduleExpiry();
		}
	}
}

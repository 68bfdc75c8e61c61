/**
 * Waits on the watcher's screen until the timeout passes or the wait is cancelled, then reports
 * the outcome.
 */
final class TimeoutWaiter implements Runnable {
    private final TimeoutWatcher lock;

    private final int timeoutSeconds;
  private final Activatable callback;

    private long deadline;

    protected TimeoutWaiter(TimeoutWatcher st, int seconds, Activatable token) {
        super();

        lock = st;
        this.timeoutSeconds = seconds;
        this.callback = token;
    }

    public final void run() {
        deadline = System.currentTimeMillis() + timeoutSeconds * 1000;

        synchronized (TimeoutWatcher.getScreen(lock)) {
            long longwait = deadline - System.currentTimeMillis();

            // Spurious wakeups and interrupts only recompute the remaining time.
            while (!TimeoutWatcher.isCancelled(lock) && longwait > 0) {
                try {
                    TimeoutWatcher.getScreen(lock).wait(longwait);
                } catch (InterruptedException e) {
                }
                longwait = deadline - System.currentTimeMillis();
            }

            TimeoutWatcher.dismissScreen(lock);
            // Marks the callback active only when the timeout ran out without a cancel.
            callback.setActive(!TimeoutWatcher.isCancelled(lock));
        }
    }
}

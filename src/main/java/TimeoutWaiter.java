/**
 * Waits on a thread for up to the given number of seconds, or until the watcher is cancelled. It
 * waits on the watcher's screen object and recomputes the time left after each wakeup, so an
 * interrupt or a stray notify does not shorten the wait. A canceller that notifies on that object
 * ends the wait early. Afterwards it dismisses the screen and activates the callback only if the
 * wait was not cancelled.
 */
final class TimeoutWaiter implements Runnable {
    private final TimeoutWatcher watcher;

    private final int timeoutSeconds;
  private final Activatable callback;

    private long deadline;

    protected TimeoutWaiter(TimeoutWatcher watcher, int seconds, Activatable callback) {
        super();

        this.watcher = watcher;
        this.timeoutSeconds = seconds;
        this.callback = callback;
    }

    public final void run() {
        deadline = System.currentTimeMillis() + timeoutSeconds * 1000;

        synchronized (TimeoutWatcher.getScreen(watcher)) {
            long remaining = deadline - System.currentTimeMillis();

            while (!TimeoutWatcher.isCancelled(watcher) && remaining > 0) {
                try {
                    TimeoutWatcher.getScreen(watcher).wait(remaining);
                } catch (InterruptedException e) {
                }
                remaining = deadline - System.currentTimeMillis();
            }

            TimeoutWatcher.dismissScreen(watcher);
            callback.setActive(!TimeoutWatcher.isCancelled(watcher));
        }
    }
}

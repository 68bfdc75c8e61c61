public abstract class Task {

    private int priority;
    private ResultListener listener;

    /**
     * Priority is always 100 because this class offers no setter; the listener stays null until
     * setListener.
     */
    protected Task() {
        priority = 100;
        listener = null;
    }

    public abstract void execute();

    public final void setListener(ResultListener resultListener) {
        this.listener = resultListener;
    }

    public final ResultListener getListener() {
        return this.listener;
    }

    public final int getPriority() {
        return this.priority;
    }
}

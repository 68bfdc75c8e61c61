/**
 * Thread task wrapper class. Will call back into the queue when its done.
 */

final class ThreadTask implements Runnable {
    private final TaskQueue owner;
    private Task task;
    
    public ThreadTask(TaskQueue owner, Task task) {
        this.owner = owner;
        this.task = task;
        // The thread starts inside the constructor, so creating a ThreadTask runs it at once.
        new Thread(this).start();
    }
    
    public final void run() {
        TaskQueue.completeTask(owner, task);
    }
}

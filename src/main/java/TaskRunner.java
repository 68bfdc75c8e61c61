/**
 * Runs one step of an AsyncRequestTask on its own thread. Command 1 starts the task's next
 * phase; the others are the PurchaseItem.CMD_* steps.
 */
public final class TaskRunner implements Runnable {

	private final short command;
	private final AsyncRequestTask task;

	public TaskRunner(short command, AsyncRequestTask task) {
		this.command = command;
		this.task = task;
	}

	public final void run() {
		switch (command) {
			case 1:
				task.onStart();
				break;
			case PurchaseItem.CMD_INIT_PURCHASE:
				((PurchaseItem) task).open();
				break;
			case PurchaseItem.CMD_START_TRANSACTION:
				((PurchaseItem) task).applyOption();
				break;
			case PurchaseItem.CMD_VERIFY:
				((PurchaseItem) task).buildOptions();
				break;
			case PurchaseItem.CMD_REFRESH:
				((PurchaseItem) task).loadPending();
				break;
			default:
				break;
		}
	}
}

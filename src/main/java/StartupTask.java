/**
 * Startup sequence: loads stored unsubscriptions, purchases and cached configuration, registers
 * listeners, then reactivates each unsubscription, releases purchases and saves all configuration.
 */
public final class StartupTask extends Task {

	public final void execute() {

		Unsubscription.loadInstances();

		PurchaseItem.load();

		Configuration.loadCache();

		SubscriptionStore.getInstance();

		EventBus.getInstance().addMessageListener(
				AppController.getInstance().getVisibleState());

		ActionHub.getInstance().addListener(new ActionRelay(this));

		Unsubscription.refreshAll();

		PurchaseItem.releaseAll();

		Configuration.saveAll();
	}
}

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Sums up the chosen option and payment method before the transaction is sent. OK executes the
 * purchase; BACK returns to the payment methods.
 */
public final class ResultForm implements DisplayHandler {

	private final PurchaseItem item;
	private Form form;

	public ResultForm(PurchaseItem item) {
		this.item = item;
	}

	/**
	 * @param option the chosen option
	 * @param paymentType type of the chosen payment method
	 * @param payload the code entered for it, or null
	 */
	public final void showResult(StoreItem option, int paymentType, String payload) {
		Form prev = form;
		form = new Form(option.getTitle() == null ? "" : option.getTitle());
		if (option.getDescription() != null) {
			form.append(option.getDescription());
		}
		if (option.getPrice() != null) {
			form.append(option.getPrice());
		}
		PaymentMethod method = option.findOption(paymentType);
		if (method != null && method.getLabel() != null) {
			form.append(method.getLabel());
		}
		if (payload != null) {
			form.append(payload);
		}
		DisplayManager.getInstance().push(form, this);
		if (prev != null) {
			DisplayManager.getInstance().dismiss(prev);
		}
	}

	public final void dismiss() {
		if (form != null) {
			DisplayManager.getInstance().dismiss(form);
		}
	}

	public final void handleCommandsForScreen(CommandCollector collector, Displayable d) {
		collector.addCommand(CommandHandler.CMD_SELECT);
		collector.addCommand(CommandHandler.CMD_BACK);
	}

	public final void onCommandAction(AppCommand c, Displayable d) {
		if (d != form) {
			return;
		}
		dismiss();
		if (c == CommandHandler.CMD_SELECT) {
			item.execute();
		} else {
			item.finish();
		}
	}

	public final void onCommand(short command, Displayable source) {
	}
}

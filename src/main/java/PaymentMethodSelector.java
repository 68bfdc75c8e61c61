import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Lists the purchase options of a service, then the payment methods of the chosen option. A
 * chosen option goes to PurchaseItem.selectOption; a chosen method (with its code for a scratch
 * card) to PurchaseItem.startPurchase.
 */
public final class PaymentMethodSelector implements DisplayHandler {

	/** Payment type that needs a code entered. */
	private static final int TYPE_SCRATCH_CARD = 2;

	private final ContentItem item;
	private final Vector options;
	private List optionList;
	private List methodList;
	private Form codeForm;
	private TextField codeField;
	private StoreItem current;
	private PaymentMethod method;
	/** True when BACK on the option list ends the purchase. */
	private boolean cancelable;

	/**
	 * @param item the service being bought
	 * @param options its StoreItems of the purchase type
	 */
	public PaymentMethodSelector(ContentItem item, Vector options) {
		this.item = item;
		this.options = options;
	}

	/**
	 * Shows the option list.
	 * @param cancelable true when BACK ends the purchase, false when it only closes the list
	 */
	public final void showItems(boolean cancelable) {
		updateItems(cancelable);
		DisplayManager.getInstance().push(optionList, this);
	}

	/**
	 * Rebuilds the option rows, keeping the chosen option selected.
	 */
	public final void updateItems(boolean cancelable) {
		this.cancelable = cancelable;
		if (optionList == null) {
			optionList = new List(item.getTitle(), List.IMPLICIT);
		}
		optionList.deleteAll();
		for (int i = 0; i < options.size(); i++) {
			StoreItem si = (StoreItem) options.elementAt(i);
			optionList.append(label(si.getTitle(), si.getPrice()), null);
			if (si == current) {
				optionList.setSelectedIndex(i, true);
			}
		}
	}

	/**
	 * Shows the payment methods of the given option.
	 */
	public final void setMethods(StoreItem option) {
		current = option;
		Vector methods = option.getOptions();
		Displayable prev = methodList;
		methodList = new List(label(option.getTitle(), option.getPrice()), List.IMPLICIT);
		for (int i = 0; methods != null && i < methods.size(); i++) {
			methodList.append(((PaymentMethod) methods.elementAt(i)).getLabel(), null);
		}
		DisplayManager.getInstance().push(methodList, this);
		if (prev != null) {
			DisplayManager.getInstance().dismiss(prev);
		}
	}

	/**
	 * Shows the payment methods of the option chosen last.
	 */
	public final void loadMethods() {
		if (current != null) {
			setMethods(current);
		}
	}

	/**
	 * Removes every screen of this selector.
	 */
	public final void dismiss() {
		DisplayManager.getInstance().dismiss(codeForm);
		DisplayManager.getInstance().dismiss(methodList);
		DisplayManager.getInstance().dismiss(optionList);
	}

	/**
	 * An option's row: its title and price, whichever it has.
	 */
	private static String label(String title, String price) {
		if (TextUtil.isEmpty(title)) {
			return price == null ? "" : price;
		}
		if (TextUtil.isEmpty(price)) {
			return title;
		}
		return title + " " + price;
	}

	/**
	 * The purchase of this service, or null once it is gone.
	 */
	private PurchaseItem purchase() {
		String key = item.getName();
		return PurchaseItem.isStored(key) ? PurchaseItem.getInstance(key) : null;
	}

	public final void handleCommandsForScreen(CommandCollector collector, Displayable d) {
		if (d == codeForm) {
			collector.addCommand(CommandHandler.CMD_SELECT);
		}
		collector.addCommand(CommandHandler.CMD_BACK);
	}

	public final void onCommandAction(AppCommand c, Displayable d) {
		PurchaseItem purchase = purchase();
		if (c == CommandHandler.CMD_BACK) {
			DisplayManager.getInstance().dismiss(d);
			if (d == optionList && cancelable && purchase != null) {
				purchase.cancel();
			}
			return;
		}
		if (purchase == null) {
			dismiss();
			return;
		}
		if (d == optionList && c == AppCommand.SELECT) {
			current = (StoreItem) options.elementAt(optionList.getSelectedIndex());
			purchase.selectOption(current);
		} else if (d == methodList && c == AppCommand.SELECT) {
			method = (PaymentMethod) current.getOptions().elementAt(methodList.getSelectedIndex());
			if (method.getPaymentType() == TYPE_SCRATCH_CARD) {
				codeForm = new Form(method.getLabel());
				codeField = new TextField("", "", 20, TextField.ANY);
				codeForm.append(codeField);
				DisplayManager.getInstance().push(codeForm, this);
			} else {
				purchase.startPurchase(method, null);
			}
		} else if (d == codeForm && c == CommandHandler.CMD_SELECT) {
			DisplayManager.getInstance().dismiss(codeForm);
			purchase.startPurchase(method, codeField.getString());
		}
	}

	public final void onCommand(short command, Displayable source) {
	}
}

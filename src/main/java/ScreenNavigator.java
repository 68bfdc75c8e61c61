import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The ScreenNavigator handles a tree of back-able screens including
 * creation, de-allocation from the DisplayManager stack and UI generation.
 */
public final class ScreenNavigator implements ResultListener, DisplayHandler {
	/** The instance. */
	private static ScreenNavigator instance;

	/** The screen model node. */
	private SavedRecord screenModel;

	/** The screen name. */
	private String currentName;

	/** Navigation history. */
	private Stack history;

	/** If set, subscription commands are added to the menu. */
	private boolean showSubscriptionCommands = false;

	/** Current node screen. */
	private Displayable displayable = null;

	/** The last value node shown; while its form is current, its commands make the menu. */
	private BaseScreen valueNode = null;

	/**
	 * Get instance.
	 * @return ScreenNavigator instance.
	 */
	public static ScreenNavigator getInstance() {
		// Created on first use; every later call returns the same instance.
		if (instance == null) {
			instance = new ScreenNavigator();
		}
		return instance;
	}

	/**
	 * Assign a name
	 * @param name Screen name.
	 * @param titleText Title text.
	 */
	public final void setName(String name, String titleText) {
		currentName = name;
		// push, handleCommandsForScreen and the command handlers use screenModel, so setName must
		// run before them.
		screenModel = CacheRegistry.getServiceCache().getRecord(name, titleText);
	}

	/**
	 * Navigate to new item in tree.
	 * @param pos Slot to navigate to.
	 * @param menuUpdate If true, menu has completed updating.
	 */
	public final void push(int pos, boolean menuUpdate) {
		// handleCommandsForScreen adds the subscription commands only while this is true.
		showSubscriptionCommands = menuUpdate;

		// Return to existing screen if we can
		boolean inHistory = false;
		Enumeration steps = history.elements();
		while (steps.hasMoreElements()) {
			if (((Integer) steps.nextElement()).intValue() == pos) {
				inHistory = true;
				break;
			}
		}
		// A slot already in history is reached by popping back to it. Nothing new is created or
		// displayed, and pos stays on top of the stack.
		if (inHistory) {
			// Swap...
			while (!history.empty() && ((Integer) history.peek()).intValue() != pos) {
				pop();
			}
			return;
		}

		// Clear existing contents
		if (pos == 1) {
			// Slot 1 starts a fresh pass, so the model's entries are cleared before the child is
			// fetched.
			screenModel.resetEntries();
		}

		// Value nodes are not kept in the history
		BaseScreen node = screenModel.getChild(pos);
		// A ValueNode is displayed but not recorded, so pops and BACK go to the screen below it.
		if (!(node instanceof ValueNode)) {
			history.addElement(new Integer(pos));
		} else {
			valueNode = node;
		}

		// Get a display according to the navigate node
		displayable = node.createDisplayable();

		// On the first screen, show any advert registered for this name
		if (pos == 1) {
			String adName = currentName;
			Advertisement ad = AdvertRegistry.getInstance().findAdvert(adName, (short) 3, null);
			if (ad != null) {
				// The advert is stored on the node so SHOW_ADVERT can show it again later. The node
				// is displayed first so the advert is presented over it.
				node.setContent(ad);

				// Display the node, then present the advert
				DisplayManager.getInstance().push(displayable, this);
				ScreenPresenter.create(ad, null, false);
				return;
			}
		}

		// Nothing better to do - just display this node
		DisplayManager.getInstance().push(displayable, this);
	}

	/**
	 * Invoke the selection command associated with the active list.
	 */
	public final void selectCommand() {
		// Unless the value node's form is shown, history.peek throws EmptyStackException until at
		// least one non-value slot has been pushed.
		BaseScreen screen = screenFor(DisplayManager.getInstance().getCurrent());
		PageCommand selectmsg = screen.getCommand("Select_Command");
		if (selectmsg != null) {
			selectmsg.send();
		}
	}

	/**
	 * The model of the displayable shown: the value node whose form it is, else the history's top.
	 */
	private BaseScreen screenFor(Displayable current) {
		if (valueNode != null && valueNode.createDisplayable() == current) {
			return valueNode;
		}
		return screenModel.getChild(((Integer) history.peek()).intValue());
	}

	/**
	 * Go back, removing a displayable.
	 */
	private void pop() {
		int pos = ((Integer) history.pop()).intValue();
		BaseScreen screen = screenModel.getChild(pos);
		Displayable d = screen.createDisplayable();
		DisplayManager.getInstance().remove(d);
		screen = screenModel.getChild(pos);
		screen.refresh();
	}

	/**
	 * Remove all screens from DisplayManager.
	 */
	public final void clear() {
		while (!history.empty()) {
			pop();
		}
	}

	/**
	 * Build the menu to display for the target screen.
	 * @param collector Command collector.
	 * @param current Current displayable.
	 */
	public final void handleCommandsForScreen(CommandCollector collector, Displayable current) {
		BaseScreen screen = screenFor(current);

		// Show menu if item has changed...
		String appId = currentName;
		try {
			// Any lookup failure leaves appId as the screen name.
			ContentItem rec = (ContentItem) CacheRegistry.getModelCache().fetch(currentName);
			appId = rec.getDisplayName();
		} catch (Exception ex) {
		}
		boolean isUser = SubscriptionStore.getInstance().isSubscribed(appId);
		if (showSubscriptionCommands && isUser) {
			collector.add(MessageCommands.UNSUBSCRIBE);
			collector.add(MessageCommands.SUBSCRIPTION_INFO);
			collector.add(MessageCommands.SUBSCRIPTION_HELP);

			// Add this item only for subscriptions not yet created
			ResourceRecord account = SubscriptionStore.getInstance().getSubscription(appId);
			if (account != null) {
				if (!account.isCreated()) {
					collector.add(MessageCommands.CONFIRM_SUBSCRIPTION);
				}
			}
		}

		// Check for active ad on a message screen
		boolean hasAdvert = false;
		if (current instanceof MessageScreen) {
			MessageScreen msg = (MessageScreen) current;
			if (msg.getAdvert() != null) {
				hasAdvert = !msg.getAdvert().isExpired();
			}
		}

		// Add dynamic command from view model...
		Hashtable menu = screen.getCommands();
		// Commands from the model replace the help hint; help appears only when the screen has
		// none and is not a dialog or advert screen.
		if (menu != null && menu.size() > 0) {
			Enumeration cmdEnum = menu.elements();
			while (cmdEnum.hasMoreElements()) {
				PageCommand menuItem = (PageCommand) cmdEnum.nextElement();
				if (!TextUtil.isEmpty(menuItem.getHeader().getId())) {
					collector.add(menuItem.getHeader());
				}
			}
		} else {
			// Use visual hints to show available commands,
			// except on dialogs and advert screens
			boolean isDialog = current instanceof javax.microedition.lcdui.Alert || current instanceof javax.microedition.lcdui.Form || hasAdvert;
			if (!isDialog) {
				collector.add(CommandHandler.CMD_HELP);
			}
		}

		boolean isMsg = true;
		// Reply and remove are offered on every screen except alerts.
		if (current instanceof Alert || current instanceof AlertCanvas) {
			isMsg = false;
		}

		// Outside alerts, add the reply and remove items
		if (isMsg) {
			collector.add(CommandHandler.CMD_BACK);
			collector.add(MessageCommands.DELETE);
		}

		// Add advert related menu items
		if (hasAdvert) {
			collector.add(MessageCommands.SHOW_ADVERT);
		}

		// Refresh ticker
		AdvertRegistry.getInstance().refreshTicker(collector, current, screen);
	}

	/**
	 * Handle navigation.
	 * @param cmd a non-null command - the item should be in the menu.
	 * @param current the active displayable.
	 */
	public final void onCommandAction(AppCommand cmd, Displayable current) {
		// Common commands including exit etc.
		if (CommandDispatcher.dispatch(cmd)) {
			return;
		}

		// Queue removal of this screen model
		if (cmd == MessageCommands.DELETE) {
			// Removal is queued as a task rather than done inline; the task is given this
			// navigator so it can call back.
			RemoveAction removeAction = new RemoveAction(new SavedRecord[] {
				screenModel
			});
			removeAction.setListener(this);
			TaskQueue.getInstance().enqueue(removeAction);
			return;
		}

		// Go back one screen
		if (cmd == CommandHandler.CMD_BACK) {
			// History is popped first, then the displayable now on show is removed as well. A value
			// node's form is not in the history, so only the form goes.
			if (screenFor(current) != valueNode) {
				pop();
			}
			DisplayManager.getInstance().remove(current);
			return;
		}

		if (cmd == MessageCommands.OPEN_ADVERT) {
			BaseScreen screen = screenFor(current);
			AdvertRegistry.getInstance().launch(cmd, screen, currentName);
			return;
		}

		// Show the advert again
		if (cmd == MessageCommands.SHOW_ADVERT) {
			BaseScreen screen = screenFor(current);
			Advertisement ad = screen.getContent();
			ScreenPresenter.create(ad, null, false);
			return;
		}

		// Execute the active command
		try {
			// An unknown command id or an empty history only ends in the printed stack trace.
			BaseScreen screen = screenFor(current);
			PageCommand cmdObj = screen.getCommand(cmd.getId());
			cmdObj.send();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Empty event handler.
	 * @param item Menu item.
	 * @param current Target displayable.
	 */
	public final void onCommand(short item, Displayable current) {
	}

	/**
	 * Construct an empty ScreenNavigator.
	 */
	private ScreenNavigator() {
		history = new Stack();
	}

	/**
	 * Handle failure of asynchronous method.
	 * @param request Request event.
	 * @param t Exception raised.
	 */
	public final void onFailure(Task request, Exception t) {
		MessageListScreen.getInstance().onFailure(request, t);
	}

	/**
	 * Handle the start of an asynchronous task.
	 * @param request Request event.
	 */
	public final void onStarted(Task request) {
		MessageListScreen.getInstance().onStarted(request);
	}

	/**
	 * Handle loading of asynchronous list.
	 * @param request Request event.
	 * @param loadedList  Loaded list elements.
	 */
	public final void onListLoaded(Task request, Vector loadedList) {
		// Existing screens are removed before the list screen takes over the loaded list.
		clear();
		MessageListScreen.getInstance().onListLoaded(request, loadedList);
	}
}

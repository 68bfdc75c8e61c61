/**
 * Creates the alert views the dialogs show: skinned AlertCanvases when remote (skinned) popups are
 * enabled, else lcdui NotificationAlerts.
 */
public final class AlertFactory {

	private AlertFactory() {
	}

	/** Skinned popups are off: alerts are plain lcdui Alerts. */
	public static boolean isRemoteEnabled() {
		return false;
	}

	private static AlertView create() {
		if (isRemoteEnabled()) {
			return new AlertCanvas();
		}
		return new NotificationAlert();
	}

	public static AlertView createErrorAlert(String s) {
		AlertView a = create();
		a.showError(s);
		return a;
	}

	public static AlertView createInfoAlert(String s) {
		AlertView a = create();
		a.showInfo(s);
		return a;
	}

	public static AlertView createWarningAlert(String s) {
		AlertView a = create();
		a.showWarning(s);
		return a;
	}

	/** Text that stays until one of its commands is chosen. */
	public static AlertView createAlert(String s) {
		AlertView a = create();
		a.showPlain(s);
		return a;
	}

	public static AlertView createWithOptions(String s, int state, boolean finishing, int timeout) {
		AlertView a = create();
		a.showProgress(s, state, finishing, timeout);
		return a;
	}
}

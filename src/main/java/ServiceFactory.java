/**
 * Creates the alert views the dialogs show: skinned AlertCanvases when remote (skinned) popups are
 * enabled, else lcdui NotificationAlerts.
 */
public final class ServiceFactory {

	private ServiceFactory() {
	}

	/** Skinned popups are off: alerts are plain lcdui Alerts. */
	public static boolean isRemoteEnabled() {
		return false;
	}

	private static DisplayCallback create() {
		if (isRemoteEnabled()) {
			return new AlertCanvas();
		}
		return new NotificationAlert();
	}

	public static DisplayCallback createErrorAlert(String s) {
		DisplayCallback a = create();
		a.showError(s);
		return a;
	}

	public static DisplayCallback createInfoAlert(String s) {
		DisplayCallback a = create();
		a.showInfo(s);
		return a;
	}

	public static DisplayCallback createWarningAlert(String s) {
		DisplayCallback a = create();
		a.showWarning(s);
		return a;
	}

	/** Text that stays until one of its commands is chosen. */
	public static DisplayCallback createAlert(String s) {
		DisplayCallback a = create();
		a.showPlain(s);
		return a;
	}

	public static DisplayCallback createWithOptions(String s, int state, boolean finishing, int timeout) {
		DisplayCallback a = create();
		a.showProgress(s, state, finishing, timeout);
		return a;
	}
}

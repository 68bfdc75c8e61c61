final class LinkHandler implements Action {

	/**
	 * Shows an info alert when the link equals string 75 and a warning otherwise; null is ignored.
	 */
	public final void onResult(String link, boolean trusted) {
		if (link != null) {
			if (link.equals(Strings.getString(75))) {
				DialogScreen.showInfoAlert(link);
			} else {
				DialogScreen.showWarningAlert(link);
			}
		}
	}

	LinkHandler(ReservedHolder reservedholder) {
		this();
	}

	private LinkHandler() {
	}
}

final class LinkHandler implements Action {

	/**
	 * Shows an info alert when the text equals string 75 and a warning otherwise; null is ignored.
	 */
	public final void onResult(String text, boolean failed) {
		if (text != null) {
			if (text.equals(Strings.getString(75))) {
				DialogScreen.showInfoAlert(text);
			} else {
				DialogScreen.showWarningAlert(text);
			}
		}
	}

	LinkHandler(ReservedHolder reservedholder) {
		this();
	}

	private LinkHandler() {
	}
}

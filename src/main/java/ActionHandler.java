/**
 * Receives the decisions taken on the screens of a LanguageSelectionFlow.
 */
public interface ActionHandler {

	/**
	 * A locale was chosen; null when none was offered.
	 */
	void selectLocale(String locale);

	/**
	 * A name was entered or confirmed.
	 */
	void saveName(String name);

	/**
	 * The whole flow was cancelled.
	 */
	void cancel();

	/**
	 * The last form page was answered.
	 */
	void finish();

	/**
	 * The progress form was confirmed after edits.
	 */
	void saveChanges();

	/**
	 * The progress form was confirmed without edits.
	 */
	void discardChanges();
}

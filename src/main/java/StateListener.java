/**
 * Callbacks for a state value change keyed by id, for an enabled toggle and for a plain action.
 */
public interface StateListener {

	public abstract void onValueChanged(String stateId, String value);

	public abstract void onToggle(boolean isEnabled);

	public abstract void onAction();
}

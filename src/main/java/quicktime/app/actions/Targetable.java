package quicktime.app.actions;

/**
 * An action that works on a target object.
 */
public interface Targetable {

	/**
	 * Sets the target of this action.
	 */
	public void setTarget(Object target);

	/**
	 * Returns the target of this action.
	 */
	public Object getTarget();
}

package quicktime.app.actions;

import quicktime.QTException;

/**
 * An object that performs an action when it is triggered, for instance by a
 * PeriodicAction or a Dragger when their constraint is reached.
 */
public interface Actionable {

	/**
	 * Performs the action.
	 */
	public void trigger() throws QTException;
}

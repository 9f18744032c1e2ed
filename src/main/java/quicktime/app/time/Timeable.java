package quicktime.app.time;

import quicktime.QTException;
import quicktime.std.clocks.TimeBase;

/**
 * An object whose time is kept by a TimeBase.  A space slaves the time base
 * of its Timeable members to its own time base.
 */
public interface Timeable {

	/**
	 * Returns the TimeBase that keeps the time of this object.
	 */
	public TimeBase getTimeBase() throws QTException;
}

package quicktime.app.spaces;

import quicktime.app.time.Ticklish;
import quicktime.app.time.Timer;

/**
 * A space is a collection of members that share its time (its Timer) and its
 * listener source, and with which controllers may be associated.
 */
public interface Space extends Collection, Listener, Ticklish {

	/**
	 * Returns the Timer that keeps the time of this space.
	 */
	public Timer getTimer();
}

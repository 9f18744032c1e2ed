package quicktime.app.time;

import quicktime.QTException;

/**
 * An object that is called back (tickled) by a Timer or a space at regular
 * intervals, and told when the time of its time base changes.
 */
public interface Ticklish {

	/**
	 * Called when the time of the tickling time base has changed (jumped),
	 * or its rate has changed.
	 * @param newTime the current time in milliseconds
	 */
	public void timeChanged(int newTime) throws QTException;

	/**
	 * Called at each period of the tickling time base.
	 * @param rate the current effective rate of the time base
	 * @param time the current time in milliseconds
	 * @return true to go on being tickled, false to stop
	 */
	public boolean tickle(float rate, int time) throws QTException;
}

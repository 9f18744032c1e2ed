package quicktime.app.players;

import quicktime.QTException;
import quicktime.app.time.Timeable;

/**
 * An object that plays through time, such as a movie.
 */
public interface Playable extends Timeable {

	/** Sets the current time, in the scale of this object. */
	public void setTime(int time) throws QTException;

	/** Returns the current time, in the scale of this object. */
	public int getTime() throws QTException;

	/** Returns the duration, in the scale of this object. */
	public int getDuration() throws QTException;

	/** Sets the play rate: 0 stops, 1 plays forwards at normal speed. */
	public void setRate(float rate) throws QTException;

	/** Returns the play rate. */
	public float getRate() throws QTException;

	/** Returns the time scale of this object. */
	public int getScale() throws QTException;
}

package quicktime.app.actions;

import quicktime.QTException;
import quicktime.app.anim.TwoDSprite;
import quicktime.app.time.Ticklish;

public class Invalidator implements Ticklish
{
	protected TwoDSprite s;
	
	public Invalidator(TwoDSprite s)
	{
		this.s = s;
	}
	public TwoDSprite getTarget()
	{
		return this.s;
	}
	/* (non-Javadoc)
	 * @see quicktime.app.time.Ticklish#timeChanged(int)
	 */
	public void timeChanged(int newTime) throws QTException
	{
	}
	/**
	 * Invokes invalidate() on the associated TwoDSprite at every tick.
	 */
	public boolean tickle(float rate, int time) throws QTException
	{
		// Invalidates the sprite on every tick, whatever the rate or time, and always returns
		// true.
		s.invalidate();
		return true;
	}
}

package quicktime.app.actions;

import quicktime.QTException;
import quicktime.app.time.Ticklish;

/**

The class <code>PeriodicAction</code> is an abstract class that
your code may extend to create periodic events. A
<code>PeriodicAction</code> is a <code>Ticklish</code>. Subclasses
provide <code>doAction</code>, which is called whenever a period has
elapsed, and <code>constraintReached</code>, which decides whether the
<code>Actionable</code> is triggered.

 */
public abstract class PeriodicAction implements Ticklish {
	private final static boolean doPrint = false;
	protected Actionable actor;
	
	/**
	A period of zero makes <code>doAction</code> get called on every tickle.
	
@param scale The time scale. Values below 1 are treated as 1.
@param period The period, in units of the scale.
	*/
	protected PeriodicAction(int scale, int period) {
		setScale(scale);
		setPeriod(period);
	}
	
	protected boolean reschedule = true;
	private int theTime; // in milliseconds
	private int scale = 1;
	private int period = 1; // one by default
	/**
	 * Period length in milliseconds: period / scale * 1000. E.g. scale 600, period 30 gives 50 ms.
	 */
	private float multiplier;
	// bit 1 allows forward triggering, bit 2 backward triggering
	private int triggerCondition = 3;
	
	/**
	Records the time from which the next period is measured.
	
	@see Ticklish#timeChanged
	*/
	public void timeChanged(int time) throws QTException {
		theTime = time;
	}
	
	/**
	Called by QTJ to cause the tickle of this <code>PeriodicAction</code>. If it is time to trigger an action
	<code>doAction</code> will be called.
	
	@see Ticklish#tickle
	*/
	public boolean tickle(float rate, int time) throws QTException {
		// A zero period fires on every tickle, ignoring rate and triggerCondition.
		if (period == 0) {
			theTime = time;
			doAction(rate, time);
			if (actor != null) {
				if (constraintReached())
					actor.trigger();
			}
			return reschedule;
		}
		// The period scaled by playback rate; its sign follows the rate. E.g. multiplier 50: rate
		// 2 gives 25, rate -1 gives -50. If |rate| exceeds the multiplier, the truncated margin is
		// 0 and neither branch below can fire.
		int margin = (int) (multiplier/rate);
		int currentTime = theTime + margin;
		// Backward playback fires once time falls to theTime + margin, only with bit 2 set.
		// Forward playback fires once time reaches theTime + margin, only with bit 1 set.
		if (
			(margin < 0 && 
				(
					time <= currentTime) &&
					(triggerCondition&2) != 0) || 
			(margin > 0 && 
				(
					 time >= currentTime) && (triggerCondition&1) != 0)) {
			// The next period is measured from the actual firing time, so late ticks are not
			// caught up.
			theTime = time;
			doAction(rate, time);
			if (actor != null) {
				if (constraintReached())
					actor.trigger();
			}
		}
		return reschedule;
	}
	
/**
Called by the tickle method to provide for action behavior. This method must be overridden by subclasses.
*/
	protected abstract void doAction(float rate, int time) throws QTException;
	protected abstract boolean constraintReached();
	
	/** Sets the actor that is triggered when the constraint is reached. */
	public void setActionable(Actionable actor) {this.actor = actor;}
	
	/** @see #setActionable*/
	public Actionable getActionable() {return actor;}
	
/** Set the period of this action.
*/
	public void setPeriod(int value) {
		period = value;
		doMultiplier();
	}
	
	/** Return the period of this action.
	*/
	public int getPeriod() {return period;}
	
	/** Set the scale for this tickler. Values below 1 are treated as 1. 
*/
	public void setScale(int value) {
		// Clamping keeps doMultiplier() from dividing by zero.
		if (value < 1)
			value = 1;
		scale = value;
		doMultiplier();
	}
	
	/** Return the scale for this tickler. */
	public int getScale() {return scale;}
	
	/**
	Returns the trigger condition bit-mask.
	
	@see #setTriggerCondition(int)
*/
	public int getTriggerCondition() {
		return triggerCondition;
	}
	
	/**
	@see #getTriggerCondition()
	*/
	public void setTriggerCondition(int value) {
		triggerCondition = value;
	}
	
	/** For Debugging purposes. */
	public String toString() {
		return super.toString()+"[scale="+getScale()+
		",period="+getPeriod()+"]";
	}
	
	/** Only equal to itself. 
	*/
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if((obj instanceof PeriodicAction)) {
			PeriodicAction sa = (PeriodicAction)obj;
			// The final this == obj makes this identity equality; the field comparisons never
			// change the result.
			return ((reschedule == sa.reschedule)&&(theTime == sa.theTime)&&(scale == sa.scale)&&(period == sa.period)&&(triggerCondition == sa.triggerCondition)&&(this == obj));
		}
		else{
			return false;
		}
	}
	
	private void doMultiplier() {
		float p = period;
		multiplier = (p / scale) * 1000;
	}
}

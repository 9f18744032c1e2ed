package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.std.StdQTException;

/**
 *  callback called when the time of the timebase changes discontinuously
 */

public abstract class TimeJumpCallBack extends QTCallBack
{
	/** Create a callback on the given time base.
	*/

	public TimeJumpCallBack(TimeBase tb) throws QTException
	{
		super(tb, callBackAtTimeJump);
	}

	/** Re-set the call to occur again.
	*/

	public final void callMeWhen() throws StdQTException
	{
		super.callMeWhen(0, 0, 0);
	}
}

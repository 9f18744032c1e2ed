package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

/**
 *  callback called when the timebase reaches a specified rate
 */

public abstract class RateCallBack extends QTCallBack
{
    /**
     * This default is always replaced by the constructor argument.
     */
    public float rate = 1.0F;
    public int flags;

    public RateCallBack(TimeBase tb, float rate, int flags) throws QTException
    {
        super(tb, callBackAtRate);
        this.rate = rate;
        this.flags = flags;
    }

    /** Re-set the call to occur again.
    */

    public final void callMeWhen() throws StdQTException
    {
        // The rate is sent in fixed-point form in the recycle-value slot, and the recycle factor
        // is zero.
        super.callMeWhen(flags, QTUtils.X2Fix(rate), 0);
    }


    public String toString()
    {
        return getClass().getName()+"["+
        "rate="+rate+
        ",flags="+flags+
        "]";
    }
}

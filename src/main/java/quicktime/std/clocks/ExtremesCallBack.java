package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.std.StdQTException;

/**
 *  callback called when the timebase has reached a user visible extreme.  
 * The rate is non-zero a start or end callback has been requested, and the
 * time base has reached an end which cannot be tracked past.
 */

public abstract class ExtremesCallBack extends QTCallBack
{
    /**
     * Passed unchanged to CallMeWhen each time the callback is rescheduled.
     */
    public int flags;

    public ExtremesCallBack(TimeBase tb, int flags) throws QTException
    {
        super(tb, callBackAtExtremes);
        this.flags = flags;
    }

    /** Re-set the call to occur again.
    */

    public final void callMeWhen() throws StdQTException
    {
        // An extremes callback needs no trigger value, so both recycle arguments are zero.
        super.callMeWhen(flags, 0, 0);
    }


    public String toString()
    {
        return super.toString()+",[flags="+flags+"]";
    }
}

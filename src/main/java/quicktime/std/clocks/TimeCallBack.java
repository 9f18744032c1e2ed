/*
 * Schedules a callback for when a time base reaches a given time. The constructor registers it
 * with the at-time type. callMeWhen passes the public fields on each call, so changed fields take
 * effect when it is next called.
 */
package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.std.StdQTException;

/**
 *  callback called when the timebase reaches a specified time
 */

public abstract class TimeCallBack extends QTCallBack
{
    public int scale;
    public int value;
    public int flags;

    public TimeCallBack(TimeBase tb, int scale,int value, int flags) throws QTException
    {
        super(tb, callBackAtTime);
        this.scale = scale;
        this.value = value;
        this.flags = flags;
    }

    /** Re-set the call to occur again.
    */

    public final void callMeWhen() throws StdQTException
    {
        // value and scale fill the recycleValue and recycleFactor slots of the shared scheduling
        // call.
        super.callMeWhen(flags, value, scale);
    }


    public String toString()
    {
        return super.toString()+
        		"[scale="+scale+
                ",value="+value+
                ",flags="+flags+
                "]";
    }
}

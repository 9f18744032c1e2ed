/*
 * Wraps a native clock component. The public constructor opens one from a fixed type code and the
 * given id, and the package constructor wraps an existing handle tied to an owner. getTime
 * allocates a TimeRecord, lets the native call fill it, and turns a nonzero result code into an
 * exception.
 */
package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

/** A clock component.
*/
public final class Clock extends Component implements QuickTimeLib
{
    static
    {
        // Native methods are bound explicitly when the class loads only on Windows.
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(Clock.class);
    }
    
    public Clock(int id) throws QTException
    {
        super(1668050795, id);
    }
    
    /**
     * TimeBase.getMasterClock uses this to wrap a handle that belongs to that time base.
     */
    Clock(int id, Object owner) 
    {
        super(id, owner);
    }
    

    /**
     *   clockGetTime
     *
     *   get the clock time
     *
     *   Parameters:
     *      aClock:     clock to use
     *      time:       return time from clock
     */

    public TimeRecord getTime() throws QTException
    {
        TimeRecord tr = new TimeRecord();
        // checkError throws on a nonzero code, so a failed read returns no record.
        StdQTException.checkError(ClockGetTime(_ID(), QTObject.ID(tr)));
        return tr;
    }

    private static native int ClockGetTime(int aClock, int time);
}

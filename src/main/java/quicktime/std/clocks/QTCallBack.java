package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.Dispatcher;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;

/** 
    The Java class analog to the QuickTime CallMeWhen feature.
    Subclasses implement <code>execute</code>, which is invoked when the
    callback fires, and <code>callMeWhen</code>, which schedules the callback.
*/

public abstract class QTCallBack extends QTObject implements QuickTimeLib
{
    static final int callBackAtTime         = 1;        // timebase has reached specified value
    static final int callBackAtRate         = 2;        // timebase rate has reached specified value
    static final int callBackAtTimeJump     = 3;        // timebase time has changed disocontinuously
    static final int callBackAtExtremes     = 4;        // timebase has reached a user visible extreme and cannot travel any further
    /**
     * These are flag bits, separate from the type codes 1 to 4 above: 1 << 15 is 32768 and 1 << 14
     * is 16384.
     */
    static final int callBackAtInterrupt	= (1 << 15);    // only once per interrupt
    static final int callBackAtDeferredTask	= (1 << 14);    // execute within a deferred task
    
    private Object tb; // keeps the time base reachable while the callback exists
    private Dispatcher upp; // dispatches native callbacks to this object
    
    static
    {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(QTCallBack.class);
    }
    
    QTCallBack(TimeBase tb, int type) throws QTException
    {
        // allocate runs before the object exists, so a failed NewCallBack throws and no wrapper is
        // ever built around a zero id.
        super(QTCallBack.allocate(tb, type));
        this.tb = tb;
    }

    private static int allocate(TimeBase tb, int type) throws QTException
    {
        // The type is narrowed to short, and every code above fits.
        int id = NewCallBack(QTObject.ID(tb), (short)type);
        if (id == 0) throw new StdQTException("QTCallback.<init>");
        return id;
    }
    // Schedules the callback, creating the dispatcher on first use.
    final void callMeWhen(int flags, int recycleValue,int recycleFactor) throws StdQTException
    {
        // The dispatcher is created on the first call and reused by every later reschedule.
        if (upp == null) upp = Dispatcher.make(this);
        // The refcon is always 0, because the dispatcher carries the link back to this object.
        StdQTException.checkError(
        CallMeWhen(_ID(), upp.ID(), 0, flags, recycleValue, recycleFactor));
    }

    /**
     * Each subclass supplies its own trigger values and calls the package-level overload.
     */
    public abstract void callMeWhen() throws StdQTException;
    public abstract void execute();

    /** Cancel the callback.  The underlying UPP
        isn't disposed of.
    */

    public final void cancel()
    {
        CancelCallBack(_ID());
    }

    /** Cancel and dispose the underlying dispatcher.
        */
        
    public final void cancelAndCleanup()
    {
        // A QTNullPointerException from the cancel is swallowed so that the dispatcher cleanup
        // below still runs.
        try
        {
            CancelCallBack(_ID());
        }
        catch (QTNullPointerException e)
        {
        }
    
        // Skipped when callMeWhen was never called, since no dispatcher exists then.
        if (upp != null) upp.cleanupMethodClosure();
    }
    
    public final TimeBase getTimeBase()
    {
        return TimeBase.fromQTCallBack(this);
    }
        
    public final int getType()
    {
        return GetCallBackType(_ID());
    }

    private static native short GetCallBackType(int cb);    
    private static native void CancelCallBack(int cb);
    private static native short CallMeWhen(int cb, int u, int refcon, int flags, int rv, int rf);    
    private static native int NewCallBack(int tb, short type);
}

package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.image.ICMFrameTime;
import quicktime.std.movies.Movie;
import quicktime.std.music.TunePlayer;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/** A QuickTime time base.
*/
public final class TimeBase extends QTObject implements QuickTimeLib
{
    /**
     * Native methods are linked explicitly only on Win32.
     */
    static
    {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(TimeBase.class);
    }
    
    /** Get the time base from a time record, if there is one.
    */

    public static TimeBase fromTimeRecord(TimeRecord tr)
    {
        // Offset 12 holds the time base in the 16-byte native record, and 0 means the record
        // carries none. The record owns the returned wrapper.
        if (getIntFromPointer(QTObject.ID(tr), 12) == 0) return null; // no timebase in there.
        return new TimeBase(getIntFromPointer(QTObject.ID(tr), 12),tr);
    }

    /** Get the time base from a QT callback.
        */

    public static TimeBase fromQTCallBack(QTCallBack cb)
    {
        // The callback becomes the owner of the returned wrapper.
        int id = GetCallBackTimeBase(QTObject.ID(cb));
        return new TimeBase(id,cb);
    }


    /** Get the time base from a frame time, if there is one.
    */

    public static TimeBase fromICMFrameTime(ICMFrameTime t)
    {
        // Reads the time base from byte 12 of the frame time's bytes, and 0 yields null.
        int id = getIntFromArray(t.getBytes(),12);
        if (id == 0) return null;
        else
        {
            return new TimeBase(id,t);
        }
    }
    

    /** Get the time base from a movie.
    */

    public static TimeBase fromMovie(Movie m) throws StdQTException
    {
        int id = GetMovieTimeBase(QTObject.ID(m));
        // GetMovieTimeBase reports failure only through GetMoviesError, so the error is read right
        // after the call and before the wrapper is built.
        StdQTException.checkError(GetMoviesError());
        return new TimeBase(id,m);
    }

    /** Get the time base from a tune player.
    */

    public static TimeBase fromTunePlayer(TunePlayer tp) throws StdQTException
    {
        // The one-element out array receives the native time base, and it is read only after the
        // error check passes.
        int[] tb = new int[1];
        StdQTException.checkError(TuneGetTimeBase(QTObject.ID(tp), tb));
        return new TimeBase(tb[0],tp);
    }    
    
	/** Get the time base from a sequence grabber.
	*/

    public static TimeBase fromSequenceGrabber(SequenceGrabber sg) throws StdQTException
    {
        // Same out-array pattern as fromTunePlayer.
        int[] tb = new int[1];
        StdQTException.checkError(SGGetTimeBase(QTObject.ID(sg), tb));
        return new TimeBase(tb[0],sg);
    }
    

    /** Create a new time-base.
     * This method will use <code>NewTimeBase</code>.
    */
    
    public TimeBase() throws QTException
    {
        // Wraps a newly created native time base, with no owner recorded.
        super(NewTimeBase());
    }
    
    private TimeBase(int tmbs, Object owner)
    {
        super(tmbs,owner);
    }
    
    
    /** Get the current time in the time base's own time scale.
        Use <code>getTRTime</code> to get a TimeRecord.
    */
    
    public int getTime()
    {
        // Scale 0 gives the time in the time base's own scale, as documented above.
        return getTime(0);
    }
        
    /** Get the current time in the given time scale.
        Use <code>getTRTime</code> to get a TimeRecord.
    */
    
    public int getTime(int scale)
    {
        // Passing 0 as the record id means only the return value carries the time.
        return GetTimeBaseTime(_ID(), scale,0);
    }
    

    /** Get the time in TimeRecord format.
    */

    public TimeRecord getTRTime() throws QTException
    {
        return getTRTime(0);
    }
    
    /** Get the time in TimeRecord format, in the given time scale.
    */

    public TimeRecord getTRTime(int scale) throws QTException
    {
        TimeRecord tr = new TimeRecord();
        // The int result is ignored, the time is read from the filled record, and no error is
        // checked.
        GetTimeBaseTime(_ID(), scale, QTObject.ID(tr));
        return tr;
    }
    
    /** Set the current time of the time base.
    */

    public void setTime(TimeRecord time)
    {
        SetTimeBaseTime(_ID(), QTObject.ID(time));
    }
    

    /** Implement the SetTimeBaseValue behavior from QuickTime API.
    */

    public void setValue(int value, int scale)
    {
        SetTimeBaseValue(_ID(), value, scale);
    }

    
    /** Get the relative rate. 1.0F means normal speed.
    */

    public float getRate()
    {
        // The native rate is fixed-point, and Fix2X converts it to a float, where 1.0F is normal
        // speed.
        return QTUtils.Fix2X(GetTimeBaseRate(_ID()));
    }

    /** 
        Set the relative rate. 1.0F means normal speed.
    */

    public void setRate(float rate)
    {
        // The float is converted to fixed-point before the native call.
        SetTimeBaseRate(_ID(), QTUtils.X2Fix(rate));
    }
    
    /** Get the effective rate of the time base.
    */

    public float getEffectiveRate()
    {
        return QTUtils.Fix2X(GetTimeBaseEffectiveRate(_ID()));
    }
    

    /** Get the start time in units of the time base.
    */

    public int getStartTime()
    {
        return getStartTime(0);
    }

    /** Get the start time in units of the time base.
    */

    public int getStartTime(int scale)
    {
        // As with getTime, a zero record id returns only the value.
        return GetTimeBaseStartTime(_ID(), scale, 0);
    }

    /** Get the start time in units of the time base.
    */

    public TimeRecord getTRStartTime() throws QTException
    {
        return getTRStartTime(0);
    }

    /** Get the start time in units of the time base.
    */

    public TimeRecord getTRStartTime(int scale) throws QTException
    {
        TimeRecord tr = new TimeRecord();
        // The return value is ignored, and the start time comes from the filled record.
        GetTimeBaseStartTime(_ID(), scale, QTObject.ID(tr));
        return tr;
    }
        
    public void setStartTime(TimeRecord t)
    {
        SetTimeBaseStartTime(_ID(), QTObject.ID(t));
    }
    
        
    /** Get the stop time in units of the time base.
    */

    public int getStopTime()
    {
        return getStopTime(0);
    }
    
    /** Get the stop time in units of the time base.
    */

    public int getStopTime(int scale)
    {
        return GetTimeBaseStopTime(_ID(), scale, 0);
    }

    /** Get the stop time in TimeRecord format.
    */

    public TimeRecord getTRStopTime() throws QTException
    {
        return getTRStopTime(0);
    }


    /** Get the stop time in TimeRecord format.
    */

    public TimeRecord getTRStopTime(int scale) throws QTException
    {
        TimeRecord tr = new TimeRecord();
        // The return value is ignored, and the stop time comes from the filled record.
        GetTimeBaseStopTime(_ID(), scale, QTObject.ID(tr));
        return tr;
    }

        
    public void setStopTime(TimeRecord t)
    {
        SetTimeBaseStopTime(_ID(), QTObject.ID(t));
    }
    
        
    /** Return the flags associated with the time base.
    */
    
    public int getFlags()
    {
        return GetTimeBaseFlags(_ID());
    }
    
    /** Set the flags of the time base.
    */
    
    public void setFlags(int f)
    {
        SetTimeBaseFlags(_ID(), f);
    }
    
    public int getStatus(TimeRecord unpinnedTime)
    {
        return GetTimeBaseStatus(_ID(), QTObject.ID(unpinnedTime));
    }

    /** Sets the zero point of the TimeBase maintained time. */
    
    public void setZero(TimeRecord t)
    {
        SetTimeBaseZero(_ID(), QTObject.ID(t));
    }
    
    
    /** Sets the relationship between a TimeBase and its master TimeBase. */
     
    public void setMasterTimeBase(TimeBase master, TimeRecord slaveZero)
    {
        // Both arguments are passed by id, and no error is checked.
        SetTimeBaseMasterTimeBase(_ID(), QTObject.ID(master), QTObject.ID(slaveZero));
    }
    
    public TimeBase getMasterTimeBase()
    {
        int tb = GetTimeBaseMasterTimeBase(_ID());

        // 0 means there is no master time base. Otherwise the wrapper is owned by this time base.
        if (tb == 0) return null;

        return new TimeBase(tb, this);
    }

    /** Sets the clock component that drives this time base. */
     
    public void setMasterClock(Clock component, TimeRecord slaveZero)
    {
        SetTimeBaseMasterClock(_ID(), QTObject.ID(component), QTObject.ID(slaveZero));
    }

    public Clock getMasterClock()
    {
        int clock = GetTimeBaseMasterClock(_ID());
        
        // 0 means there is no master clock. Otherwise the returned Clock is owned by this time
        // base.
        if (clock == 0) return null;
        
        return new Clock(clock, this);
    }


    public String toString()
    {
        // Makes two native calls, so the time base must still be live.
        return super.toString()+"["+
        "rate="+getRate()+
        ",flags="+getFlags()+
        "]";
    }

    private static native int getIntFromPointer(int pId, int offset);

    private static native int getIntFromArray(byte[] pId, int offset);

    private static native int GetCallBackTimeBase(int cb);

    private static native int GetMovieTimeBase(int m);

    private static native int TuneGetTimeBase(/*TunePlayer*/ int tp, int[] tb);

    private static native short GetMoviesError();    
    private static native int NewTimeBase();

    private static native int GetTimeBaseTime(int tb, int atTime, int outTR);
    private static native void SetTimeBaseTime(int tb, int time);
    private static native void SetTimeBaseValue(int tb, int value, int scale);
    private static native int GetTimeBaseRate(int tb);
    private static native void SetTimeBaseRate(int tb, int rate);
    private static native int GetTimeBaseEffectiveRate(int tb);
    private static native int GetTimeBaseStartTime(int tb, int timescale, int time);
    private static native void SetTimeBaseStartTime(int tb, int time);
    private static native int GetTimeBaseStopTime(int tb, int timescale, int time);
    private static native void SetTimeBaseStopTime(int tb, int time);
    private static native int GetTimeBaseFlags(int tb);
    private static native void SetTimeBaseFlags(int tb, int f);
    private static native int GetTimeBaseStatus(int tb, int t);
    private static native void SetTimeBaseZero(int tb, int t);
    private static native void SetTimeBaseMasterTimeBase(int tb, int mtb, int t);
    private static native int GetTimeBaseMasterTimeBase(int tb);
    private static native void SetTimeBaseMasterClock(int tb, int c, int t);
    private static native int GetTimeBaseMasterClock(int tb);
    private static native int SGGetTimeBase(int componentId, int[] value);
}

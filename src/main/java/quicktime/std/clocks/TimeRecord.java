/*
 * Wraps a 16-byte native time record. It holds a 64-bit value at offset 0, a 32-bit scale at
 * offset 8, and a time base handle at offset 12 that TimeBase.fromTimeRecord reads. Getters and
 * setters access these offsets directly, while the conversion and arithmetic methods change the
 * record in place through native calls.
 */
package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.util.QTPointerRef;

/**
 *  TimeRecord is a wrapper for the native time record structure: a time value,
 * its time scale and an optional time base.
 */


public class TimeRecord extends QTPointerRef implements QuickTimeLib {
    
    /**
     * Must cover offsets 0 to 15: eight bytes of value, four of scale and four of time base
     * handle.
     */
    private static final int kNativeSize = 16;
    
    static {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(TimeRecord.class);
    }
    
    public TimeRecord() throws QTException
    {
        super(kNativeSize, true);
    }
    
    protected TimeRecord(int id, Object owner) {
        // Wraps memory that already exists under another owner, with the same 16-byte layout.
        super(id, kNativeSize, owner);
    }
    
    public final long getValue()
    {
        return getLongAt(0);
    }
    
    public final int getScale()
    {
        return getIntAt(8);
    }


    /** Returns null if the record has no time base.
    */

    public final TimeBase getTimeBase()
    {
        // A zero handle at offset 12 gives null; otherwise the returned TimeBase keeps this record
        // as its owner.
        return TimeBase.fromTimeRecord(this); // if any.
    }

    public final void setValue(long value)
    {
        setLongAt(0, value);
    }
    
    public final void setScale(int scale)
    {
        setIntAt(8, scale);
    }
    
    public final void convertTime(TimeBase newSource)
    {
             ConvertTime(_ID(), QTObject.ID(newSource));
    }
    
    public final void convertTimeScale(int newScale)
    {
                ConvertTimeScale(_ID(), newScale);
    }
    
    public final void addTime(TimeRecord t)
    {
           // The sum is stored in this record, so the caller's value and scale are replaced.
           AddTime(_ID(), QTObject.ID(t));
    }
    
    public final void subtractTime(TimeRecord t)
    {
              SubtractTime(_ID(), QTObject.ID(t));
    }

    public String toString()
    {
        return super.toString()+
        		"[value="+getValue()+
               	",scale="+getScale()+
                "]";
    }

    private static native void ConvertTime(int tr, int nt);    
    private static native void ConvertTimeScale(int tr, int ns);
    private static native void AddTime(int tr, int t);
    private static native void SubtractTime(int tr, int t);
}

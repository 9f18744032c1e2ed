package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.TimeCodeMedia;
import quicktime.std.movies.media.VisualMediaHandler;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;

/**
 * Media handler for a time code track. Every native call takes this handler's ID and reports
 * failure through a status code, which is checked with StdQTException.
 */
public final class TimeCoder extends VisualMediaHandler implements
        QuickTimeLib {

    /**
     * Create a TimeCoder object using a media associated with a time code
     * track.
     */
    public static TimeCoder fromMedia (TimeCodeMedia m) throws StdQTException {
        // GetMediaHandler returns no status, so the movie error is read right after it and checked
        // before the handler is wrapped.
        int handler = GetMediaHandler(QTObject.ID(m));
        StdQTException.checkError(GetMoviesError());
        return new TimeCoder(handler, m);
    }

    private TimeCoder (int id, Object owner) {
        super(id, owner);
    }

    //
    // Convenience Methods
    //

    /**
     * Get the time code data associated with the current time for a particular
     * media.
     */
    public TimeCodeInfo getCurrent () throws QTException {
        return QTHandle.fromTimeCoderCurrent(this);
    }

    /**
     * Get the time code data associated with a specific time for a particular
     * media.
     */
    public TimeCodeInfo getAtTime (int time) throws QTException {
        return QTHandle.fromTimeCoderTime(this, time);
    }

    native private static int TCTimeCodeToString(int id, byte[] tcDef, byte[] tcTime, byte[] text);
    /**
     * Generate a human legible string representing the time code time.
     */
    public String timeCodeToString (TimeCodeDef def, TimeCodeTime time)
            throws StdQTException {
        // The native call fills a length-prefixed string: data[0] is the length and the text
        // starts at index 1. 256 bytes holds any length a single byte can give. The text is
        // decoded with the platform default charset.
        byte[] data = new byte[256];
        StdQTException.checkError(TCTimeCodeToString(_ID(), def.getBytes(), time.getBytes(), data));
        return new String(data, 1, data[0]);
    }

    native private static int TCTimeCodeToString(int id, byte[] tcDef, int[] val, byte[] text);
    /**
     * Generate a human legible string representing the frame time.
     */
    public String timeCodeToString (TimeCodeDef def, int val)
            throws StdQTException {
        byte[] data = new byte[256];
        // Passed as a one-element array so that the counter overload of the native call is chosen,
        // not the TimeCodeTime one.
        int[] val2 = { val };
        StdQTException.checkError(TCTimeCodeToString(_ID(), def.getBytes(), val2, data));
        return new String(data, 1, data[0]);
    }

    native private static int TCTimeCodeToFrameNumber(int id, byte[] tcDef, byte[] tcTime, int[] frameNumber);
    /**
     * Converts the supplied time code time into a frame time.
     */
    public int toFrameNumber (TimeCodeTime time, TimeCodeDef def)
            throws StdQTException {
        // The single-element array receives the frame number written by the native call.
        int[] res = new int[1];
        StdQTException.checkError(TCTimeCodeToFrameNumber(_ID(), def.getBytes(), time.getBytes(), res));
        return res[0];
    }

    native private static int TCFrameNumberToTimeCode(int id, int frameNumber, byte[] tcDef, byte[] tcTime);
    /**
     * Converts the supplied frame time into time code time.
     */
    public TimeCodeTime toTimeCode (int frameNumber, TimeCodeDef def)
            throws StdQTException {
        TimeCodeTime time = new TimeCodeTime();
        // The native call writes hours, minutes, seconds and frames straight into the new object's
        // byte array.
        StdQTException.checkError(TCFrameNumberToTimeCode(_ID(), frameNumber, def.getBytes(), time.getBytes()));
        return time;
    }

    /**
     * Retrieve the source reference for a time code media handler.
     */
    public QTHandle getSourceRef (TimeCodeDescription desc) throws QTException {
        return QTHandle.fromTimeCoderSource(this, desc);
    }

    native private static int TCSetSourceRef(int id, int desc, int data);
    /**
     * Sets the source reference for a time code media handler.
     */
    public void setSourceRef (TimeCodeDescription desc, QTHandleRef h)
            throws StdQTException {
        StdQTException.checkError(TCSetSourceRef(_ID(), QTObject.ID(desc), QTObject.ID(h)));
    }

    native private static int TCSetTimeCodeFlags(int id, int flags, int flagsMask);
    /**
     * Sets the time code flags selected by the mask in a time code handler.
     */
    public void setFlags (int flags, int mask) throws StdQTException {
        // Only the bits set in mask change. For example, flags 1 with mask 1 sets bit 0 and leaves
        // the rest alone.
        StdQTException.checkError(TCSetTimeCodeFlags(_ID(), flags,
                mask));
    }

    native private static int TCGetTimeCodeFlags(int id, int[] flags);
    /**
     * Gets the time code flags from a time code handler.
     */
    public int getFlags () throws StdQTException {
        int[] flags = new int[1];
        StdQTException.checkError(TCGetTimeCodeFlags(_ID(), flags));
        return flags[0];
    }

    native private static int TCSetDisplayOptions(int id, byte[] options);
    /**
     * Changes the text display options of a time code handler.
     */
    public void setDisplayOptions (TCTextOptions options)
            throws StdQTException {
        StdQTException.checkError(TCSetDisplayOptions(_ID(), options.getBytes()));
    }

    native private static int TCGetDisplayOptions(int id, byte[] options);
    /**
     * Returns the current display options for a time code handler.
     */
    public TCTextOptions getDisplayOptions () throws StdQTException {
        // The options are filled in place by the native call.
        TCTextOptions options = new TCTextOptions();
        StdQTException.checkError(TCGetDisplayOptions(_ID(), options.getBytes()));
        return options;
    }

    native private static int GetMediaHandler(int theMedia);
    native private static short GetMoviesError();
    
    static {
        // Native methods are bound through JDirectLinker only on Win32.
        if (QTSession.isCurrentOS(QTSession.kWin32)) {
            JDirectLinker.linkNativeMethods(TimeCoder.class);
        }
    }

}

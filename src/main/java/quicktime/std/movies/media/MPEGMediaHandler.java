package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

/**
 * MPEG media handler.
 * <p>
 * @see VisualMediaHandler
 */
public class MPEGMediaHandler extends VideoMediaHandler implements QuickTimeLib,
                                                                   AudioMediaHandler {
    /**
     * Wraps an existing handler ID; only code in this package can construct one.
     */
    MPEGMediaHandler(int id, Object owner) { super(id, owner); }

    private native static int MediaGetSoundBalance(int id, short[] balance);
    private native static int MediaSetSoundBalance(int id, short balance);
    
    /**
     * Gets the sound balance of this MPEG media handler.
     * <p>
     * @return The balance value.
     */
    public final float getBalance() throws StdQTException {
	   	// A one-element array receives the native out-parameter.
	   	short val[] = { 0 };
        StdQTException.checkError(MediaGetSoundBalance(_ID(), val));    
        // Native code stores balance as a 16-bit fixed-point value, which is converted to float
        // here.
        return QTUtils.ShortFix2X(val[0]);
    }

    /**
     * Sets the sound balance for an MPEG media handler to the value supplied.
     * <p>
     * @param balance A balance value.
     */
    public final void setBalance(float balance) throws StdQTException {
    	// The float is converted to 16-bit fixed point, so precision beyond that format is lost.
    	StdQTException.checkError(MediaSetSoundBalance(_ID(), QTUtils.X2ShortFix(balance)));
    }
    
    static {
        // Natives are linked through JDirect only when running on Win32.
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(MPEGMediaHandler.class);
    }
}

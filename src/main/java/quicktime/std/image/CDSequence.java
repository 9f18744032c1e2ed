/*
 * Base for sequence objects that are keyed by a native sequence id. It holds the ImageDescription
 * that a subclass sets; CSequence sets it in its constructor. The other methods forward this
 * sequence's id to native calls: one to set the time base, one to test whether the sequence is
 * busy, and one to compare an image description against the sequence's own.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;

public class CDSequence extends QTObject implements QuickTimeLib {
		
    /**
     * This field is package-private, so CSequence can assign it after the superclass constructor
     * returns. It stays null until then.
     */
    ImageDescription mImageDescription;
    
    static {
	if (QTSession.isCurrentOS(QTSession.kWin32)) {
	    JDirectLinker.linkNativeMethods(CDSequence.class);
	}
    }
		
    CDSequence (int seqID) throws QTException {
	super(seqID);
    }

    public final ImageDescription getDescription() {
	return mImageDescription;
    }
		
    public final void setTimeBase (TimeBase timeBase) throws StdQTException {
	StdQTException.checkError(
	    CDSequenceSetTimeBase(_ID(), ID(timeBase))
	);
    }

    /**
     * The native status doubles as the answer. Negative values are errors, 0 means not busy, and
     * any positive value, such as 1, returns true.
     */
    public boolean busy() throws StdQTException {
	short err = CDSequenceBusy(_ID());
	if (err < 0) StdQTException.checkError(err);
	return (err == 0) ? false : true;
    }

    public final boolean equivalentImageDescription(ImageDescription id)
	throws StdQTException 
    {
	// A one-byte out-flag, where any nonzero value counts as equivalent.
	byte[] bool = new byte[1];
	StdQTException.checkError(CDSequenceEquivalentImageDescription(_ID(), ID(id), bool));
	if (bool[0] == 0) return false;
	return true;
    }
		
    private static native short CDSequenceSetTimeBase(int sequenceID, int timerID); 
    private static native short CDSequenceBusy(int sequenceID);
    private static native short CDSequenceEquivalentImageDescription(int seqID, int idID, byte[] equivFlag);
}

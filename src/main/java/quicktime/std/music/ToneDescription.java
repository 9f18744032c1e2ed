package quicktime.std.music;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.QTByteObject;

/**
 * Describes an instrument: the synthesizer type and name, the instrument
 * name and number and its General MIDI number.
 *
 * @see NoteRequest
 */
public final class ToneDescription extends QTByteObject implements QuickTimeLib
{
	/** The size of the native ToneDescription structure. */
	public static final int kNativeSize = 76;

	static
	{
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(ToneDescription.class);
	}

	/**
	 * Creates an empty tone description.
	 */
	public ToneDescription()
	{
		// This allocates the kNativeSize (76) byte buffer and leaves it unfilled.
		super(kNativeSize);
	}

	/**
	 * Creates a tone description for the given General MIDI instrument
	 * number, filled in by the default note allocator.
	 *
	 * @param gmNumber
	 *            General MIDI instrument number.
	 */
	public ToneDescription(int gmNumber) throws QTException
	{
		// The default note allocator fills the description.
		this(NoteAllocator.getDefault(), gmNumber);
	}

	/**
	 * Creates a tone description for the given General MIDI instrument
	 * number, filled in by the note allocator na.
	 *
	 * @param na
	 *            The note allocator.
	 * @param gmNumber
	 *            General MIDI instrument number.
	 */
	public ToneDescription(NoteAllocator na, int gmNumber) throws QTException
	{
		// The 76-byte buffer must exist before the native writes into it.
		this();
		// NAStuffToneDescription writes straight into bytes. A nonzero result is thrown as a
		// StdQTException.
		StdQTException.checkError(NAStuffToneDescription(QTObject.ID(na), gmNumber, bytes));
	}

	private static native int NAStuffToneDescription(int na, int gmNumber, byte[] td);
}

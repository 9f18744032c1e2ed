package quicktime.std.music;

import quicktime.util.QTByteObject;

/**
 * How a music device is connected: its client, MIDI ports, channel and
 * flags.
 *
 * @see NoteAllocator#registerMusicDevice
 */
public final class SynthesizerConnections extends QTByteObject
{
	/** The size of the native SynthesizerConnections structure. */
	public static final int kNativeSize = 32;

	/**
	 * Creates an empty connections record.
	 */
	public SynthesizerConnections()
	{
		super(kNativeSize);
	}
}

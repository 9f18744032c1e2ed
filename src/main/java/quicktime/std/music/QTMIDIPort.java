package quicktime.std.music;

import quicktime.util.QTByteObject;

/**
 * A MIDI port: its connections and name.
 *
 * @see QTMIDIPortList#getPort
 */
public final class QTMIDIPort extends QTByteObject
{
	/** The size of the native QTMIDIPort structure. */
	public static final int kNativeSize = 96;

	QTMIDIPort()
	{
		super(kNativeSize);
	}
}

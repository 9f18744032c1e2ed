package quicktime.std.music;

import quicktime.util.QTByteObject;

/**
 * Describes a synthesizer: its type, name, flags and capabilities.
 *
 * @see MusicComponent#getDescription
 */
public final class SynthesizerDescription extends QTByteObject
{
	/** The size of the native SynthesizerDescription structure. */
	public static final int kNativeSize = 132;

	SynthesizerDescription()
	{
		super(kNativeSize);
	}
}

package quicktime.std.movies.media;

import quicktime.QTException;

/**
 * The sample description of sprite media.
 */
public final class SpriteDescription extends SampleDescription
{
	/** The size of a SpriteDescription: the SampleDescription header, version, decompressorType and sampleFlags. */
	public static final int kNativeSize = 28;

	/**
	 * Creates an empty sprite sample description.
	 */
	public SpriteDescription() throws QTException
	{
		// 1936749172 is the 'sprt' media type
		super(kNativeSize, true, 1936749172);
	}
}

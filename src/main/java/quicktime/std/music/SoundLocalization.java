package quicktime.std.music;

import quicktime.QTException;
import quicktime.util.QTHandle;

/**
 * A handle of sound localization data for a note channel.
 *
 * @see NoteChannel#setSoundLocalization
 */
public final class SoundLocalization extends QTHandle
{
	/**
	 * Creates a sound localization handle that holds a copy of data.
	 */
	public SoundLocalization(byte[] data) throws QTException
	{
		super(data);
	}
}

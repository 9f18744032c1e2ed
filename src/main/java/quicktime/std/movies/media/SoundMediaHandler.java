/*
 * Reads and writes the left-right balance of a sound media handler through two native calls on the
 * handler's ID. The balance crosses the native boundary as a short fixed-point value and is
 * converted to and from float with QTUtils. Any failing status throws StdQTException. Native
 * methods are linked explicitly only on Windows.
 */
package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

/**
 * The implementation of <code>AudioMediaHandler</code> for sound media
 * handlers.
 *
 * @see quicktime.std.movies.media.MediaHandler
 * @see quicktime.std.movies.media.AudioMediaHandler
 */
public class SoundMediaHandler extends MediaHandler implements QuickTimeLib, AudioMediaHandler
{
	static
	{
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(SoundMediaHandler.class);
		}
	}

	SoundMediaHandler(int id, Object owner)
	{
		super(id, owner);
	}

	public final float getBalance() throws StdQTException
	{
		// One-element array serves as the out parameter that the native call fills.
		short[] b = new short[1];
		StdQTException.checkError(MediaGetSoundBalance(_ID(), b));
		return QTUtils.ShortFix2X(b[0]);
	}

	private static native int MediaGetSoundBalance(int mh, short[] balance);

	public final void setBalance(float balance) throws StdQTException
	{
		// X2ShortFix turns the float into the short fixed-point form the native call takes.
		StdQTException.checkError(MediaSetSoundBalance(_ID(), QTUtils.X2ShortFix(balance)));
	}

	private static native int MediaSetSoundBalance(int mh, short balance);
}

/*
 * Plays a sound handle through a native call, linking that native method on Win32 when the class
 * loads.
 */
package quicktime.sound;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;

/**
*<i>[Mac OS only]</i> Basic sound handling.
*/
public final class Sound implements QuickTimeLib {

	public static final void play(SndHandle sndHandle) throws SoundException
	{
		// Passes channel 0 and async flag 0; the native status goes to the error check.
		SoundException.checkError(SndPlay(0,QTObject.ID(sndHandle),(byte)0));
	}

	private static native short SndPlay(int chan,int sndHandle,byte async);

	static {
		if(QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods (Sound.class);
	}

}

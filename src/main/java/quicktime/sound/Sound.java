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
		SoundException.checkError(SndPlay(0,QTObject.ID(sndHandle),(byte)0));
	}

	private static native short SndPlay(int chan,int sndHandle,byte async);

	static Class soundClass;
	static {
		if(QTSession.isCurrentOS(2)) JDirectLinker.linkNativeMethods ( soundClass != null 
						  		 ? soundClass
								 : (soundClass = classForName ("quicktime.sound.Sound")));
	}
	static Class classForName (String name) {
		try {
			return Class.forName (name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage ());
		}
	}

}

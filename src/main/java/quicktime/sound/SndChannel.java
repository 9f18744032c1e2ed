package quicktime.sound;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;

/**
	This class corresponds to SndChannelPtr. A channel's quietNow state can 
	be examined or set. play(SndHandle) can be used to play a recorded sound.
*/
public final class SndChannel extends QTObject implements QuickTimeLib {
  static {
    if(QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(SndChannel.class);
  }
  /**
   * This is kept only on the Java side. No method here passes it to native code.
   */
  byte quietNow; // a boolean

  public SndChannel(int synth, int initOptions) throws QTException {
    // allocate runs first, so a failed SndNewChannel throws before the object exists.
    super(allocate((short) synth, initOptions));
  }
  private static int allocate(short synth, int initOptions) throws SoundException {
    int[] retval = new int[1];
    // The last argument 0 passes no user routine.
    SoundException.checkError(SndNewChannel(retval, synth, initOptions, 0));
    return retval[0];
  }

  public final boolean isQuietNow() {
		return (quietNow == 0) ? false : true;
	}
  public final void setQuietNow(boolean quietNow) {
		this.quietNow = (byte) (quietNow ? 1 : 0);
	}

  
  public final void play(SndHandle sound) throws SoundException {
		byte synchronously = 1;
		// synchronously is fixed at 1, so the async argument is always 0.
		SoundException.checkError(SndPlay(_ID(), ID(sound), (byte) (1 - synchronously)));
	}
  
  // Native methods
  private static native short SndNewChannel(int[] chan, short synth, int init, int userRoutine);
  private static native short SndPlay(int chan, int sndHandle, byte async);
}

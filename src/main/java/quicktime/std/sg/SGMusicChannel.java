package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.music.ToneDescription;

/**
 * SGMusicChannel for use with the music component.
 */
public final class SGMusicChannel extends AudioChannel implements QuickTimeLib{

	static{
		if(QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(SGMusicChannel.class);
	}  
    /**
     * Wraps an existing channel ID; the public constructor creates a new one.
     */
    SGMusicChannel(int sgChannelID,SequenceGrabber sg)throws StdQTException{
      super(sgChannelID,sg);
    }
  
    public SGMusicChannel(SequenceGrabber sg) throws StdQTException{
  	  super(sg,1836413801); // 'musi'
    }
  
  /**
   * Returns an instrument description
   * @see ToneDescription
   * @return ToneDescription object
   * @throws StdQTException when an error occurs
   */
  public ToneDescription getInstrument() throws StdQTException{
    ToneDescription td = new ToneDescription();
    // The native call fills the byte buffer of a fresh ToneDescription, which is returned only on
    // success.
    StdQTException.checkError(SGGetInstrument(_ID(), td.getBytes() ));
    return td;
  }
  
  /**
   * Sets an instrument description
   * @see ToneDescription
   * @param td ToneDescription object
   * @throws StdQTException when an error occurs
   */
  public void setInstrument(ToneDescription td)throws StdQTException{
    // A null td throws NullPointerException before any native call.
    StdQTException.checkError(SGSetInstrument(_ID(), td.getBytes() ));
  	return;
  }
  
  private native static int SGGetInstrument(int channel, byte[] instrument);
  private native static int SGSetInstrument(int channel, byte[] instrument);
}

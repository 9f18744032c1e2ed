package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

/**
 * Base class for sequence grabber channels that carry audio.
 *
 * @see SequenceGrabber
 * @see SGSoundChannel
 * @see SGMusicChannel
 */

public abstract class AudioChannel extends SGChannel implements QuickTimeLib{

  static{
     // Native methods are linked explicitly only when running on Win32; on other systems this
     // block does nothing.
     if(QTSession.isCurrentOS(QTSession.kWin32))
       JDirectLinker.linkNativeMethods(AudioChannel.class);
  }
  
  /**
   * Wraps a channel that already exists under the given ID.
   */
  AudioChannel(int ID,SequenceGrabber sg)throws StdQTException{
    super(ID,sg);
  }

  /**
   * Asks the grabber to create a new channel of the given type.
   */
  AudioChannel(SequenceGrabber sg,int type)throws StdQTException{
    super(sg,type);
  }

  /** 
   * Set the volume of this channel.
   * @param volume the volume of the channel
   */ 
   public void setVolume(float volume)throws StdQTException{
    // The float is converted to QuickTime's short fixed-point form before the native call.
    StdQTException.checkError(SGSetChannelVolume(_ID(), QTUtils.X2ShortFix(volume))); 
  }  
  
  /** 
   * @return volume of the channel
   */ 
   public float getVolume()throws StdQTException{
    short vol[] = new short[1]; 
    StdQTException.checkError(SGGetChannelVolume(_ID(), vol));
    return QTUtils.ShortFix2X(vol[0]);  
  }  

  private static native int SGSetChannelVolume(int channelID, short val);
  private static native int SGGetChannelVolume(int channelID, short[] val);
}

/*
 * Wraps one video channel of a SequenceGrabber. Each method passes the channel id from _ID() to a
 * native routine and hands the returned status code to StdQTException.checkError, which turns a
 * failure into an exception. Getters give the native call one-element arrays, or the byte array of
 * a fresh QDRect, to fill, and read them only after the check. Bounds, clip and matrix calls come
 * from VisualChannel.
 */
package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

/**
 * QuickTime-for-Java wrapper for <code>SGVideoChannel</code>.<p>
 * To create a <code>SGVideoChannel</code> you need to have a <code>SequenceGrabber</code>:
 *
 <pre>
 SequenceGrabber sg = new SequenceGrabber();
 SGVideoChannel vChan = new SGVideoChannel(sg);
 </pre>
 *
 *
 * @see SGChannel
 */

public final class SGVideoChannel extends VisualChannel implements QuickTimeLib {

  static {
    // Native methods are linked here only when running on Win32; on other systems this block links
    // nothing.
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(SGVideoChannel.class);
  }

    /**
     * Wraps an existing channel id; SequenceGrabber.getIndChannel uses this when the reported
     * channel type matches.
     */
    SGVideoChannel(int id, SequenceGrabber sg) throws StdQTException
    { 
      super(id, sg); 
    } 

    public SGVideoChannel(SequenceGrabber sg) throws StdQTException
    { 
      // Asks the superclass to create a new channel with this type value, the same value
      // getIndChannel maps to SGVideoChannel.
      super(sg, 1986618469);
    }

    public void setCompressorType(int compressorType) throws StdQTException
    { StdQTException.checkError(SGSetVideoCompressorType(_ID(), compressorType)); }

    public int getCompressorType() throws StdQTException
    { int[] compressorType = { 0 };
      StdQTException.checkError(SGGetVideoCompressorType(_ID(), compressorType));
      return compressorType[0];
    }

    public void setCompressor(int depth, int compressor, 
           int spatialQuality, int temporalQuality, 
           int keyFrameRate) throws StdQTException
    { 
      // Depth is narrowed to short, so values outside its range wrap; for example, 65568 becomes
      // 32.
      StdQTException.checkError(SGSetVideoCompressor(_ID(), (short)depth,  compressor, spatialQuality, temporalQuality, keyFrameRate));
    }

    public SGVideoCompressorInfo getCompressor() throws StdQTException
    { 
      // Depth comes back as a short and is widened to int when stored in SGVideoCompressorInfo.
      short[] depth = { 0 };
      int[] compressor = { 0 }; 
      int[] spatialQuality = { 0 }; 
      int[] temporalQuality = { 0 }; 
      int[] keyFrameRate = { 0 };
      StdQTException.checkError(SGGetVideoCompressor(_ID(), depth , compressor, spatialQuality, temporalQuality, keyFrameRate));
      return new SGVideoCompressorInfo(depth[0], compressor[0], spatialQuality[0], temporalQuality[0], keyFrameRate[0]);
    }

    /**
     * The status is not checked here: a returned id of 0 makes makeVideoDigitizer return null
     * instead of throwing, and any other id is wrapped with this channel as owner.
     */
    public VideoDigitizer getDigitizerComponent()
    { return VideoDigitizer.makeVideoDigitizer(SGGetVideoDigitizerComponent(_ID()), this); }

    public void setDigitizerComponent(VideoDigitizer dig)  throws StdQTException
    { StdQTException.checkError(SGSetVideoDigitizerComponent(_ID(), ID(dig))); }
    
    public void digitizerChanged()  throws StdQTException
    { StdQTException.checkError(SGVideoDigitizerChanged(_ID())); }

    public void setVideoRect(QDRect rect)  throws StdQTException
    { StdQTException.checkError(SGSetVideoRect(_ID(), rect.getRect())); }

    public QDRect getVideoRect()  throws StdQTException
    { QDRect rect = new QDRect();
      // The native call writes into the byte array from rect.getRect(), and that same QDRect is
      // returned.
      StdQTException.checkError(SGGetVideoRect(_ID(), rect.getRect()));
      return rect; 
    }
      
    public QDRect getSrcVideoBounds()  throws StdQTException
    { QDRect rect = new QDRect();
      StdQTException.checkError(SGGetSrcVideoBounds(_ID(), rect.getRect()));
      return rect; 
    }
      

  // ================  native methods ================
    
  private static native int SGSetVideoCompressorType(int id, int compressorType);
  private static native int SGGetVideoCompressorType(int id, int[] compressorType);
  private static native int SGSetVideoCompressor(int id, short depth,  int compressor, int spatialQuality, int temporalQuality, int keyFrameRate);
  private static native int SGGetVideoCompressor(int id, short[] depth , int[] compressor, int[] spatialQuality, int[] temporalQuality, int[] keyFrameRate);
  private static native int SGGetVideoDigitizerComponent(int id);
  private static native int SGSetVideoDigitizerComponent(int id, int digitizerComponent);
  private static native int SGVideoDigitizerChanged(int id);
  private static native int SGSetVideoRect(int id, byte[] rect);
  private static native int SGGetVideoRect(int id, byte[] rect);
  private static native int SGGetSrcVideoBounds(int id, byte[] rect);
}

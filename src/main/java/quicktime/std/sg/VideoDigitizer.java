/*
 * Wraps a video digitizer component, either created from a component type with a suggested id or
 * handed back by SGVideoChannel with that channel as owner. Each method sends the component id to
 * a native routine and passes the status to StdQTException.checkError. Getters read short or byte
 * out-parameters only after that check.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

/** 
 * QuickTime-for-Java wrapper for <code>VideoDigitizer</code>.<p>
 *
 * @see SequenceGrabber
 * @see SGChannel
 * @see SGVideoChannel
 */
public final class VideoDigitizer extends Component implements QuickTimeLib
{
  
  static {
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(VideoDigitizer.class);
  }
  
  /**
   * Returns null when the native side reports id 0, so callers such as
   * SGVideoChannel.getDigitizerComponent must handle a missing digitizer.
   */
  static VideoDigitizer makeVideoDigitizer(int id, Object ownedBy) {
    return id != 0 ? new VideoDigitizer(id, ownedBy) : null;
  }

  private VideoDigitizer(int id, Object owner)
  {
    super(id, owner);
  }

  /**
   * Passes 0 as the suggested id to the constructor below.
   */
  public VideoDigitizer() throws QTException
  { this(0); } 
 
  /**
   * The int constant is the component type handed to Component together with the suggested id.
   */
  public VideoDigitizer(int id) throws QTException 
  { super(1986292071, id); } 

 /**
  * VDGetNumberOfInputs
  * @throws StdQTException
  */
  public int getNumberOfInputs() throws StdQTException
  { short[] numberOfInputs = new short[1];
    StdQTException.checkError(VDGetNumberOfInputs(_ID(), numberOfInputs));
    // The count arrives as a short and is widened to int.
    return numberOfInputs[0];
  }

 /**
  * VDSetInput
  * @throws StdQTException
  */
  public void setInput(int input) throws StdQTException
  { StdQTException.checkError(VDSetInput(_ID(), (short)input)); }
 
 /**
  * VDGetInput
  * @throws StdQTException
  */
  public int getInput() throws StdQTException
  { short[] input = new short[1];
    StdQTException.checkError(VDGetInput(_ID(), input));
    return input[0];
  }
 /**
  * VDSetClipRgn
  * @throws StdQTException
  */
  public void setClipRgn(Region clippingRegion) throws StdQTException
  { StdQTException.checkError(VDSetClipRgn(_ID(), ID(clippingRegion))); }

 /**
  * VDClearClipRgn
  * @throws StdQTException
  */
  public void clearClipRgn(Region clippingRegion) throws StdQTException
  { StdQTException.checkError(VDClearClipRgn(_ID(), ID(clippingRegion))); }

 /**
  * VDSetClipState
  * @throws StdQTException
  */
  public void setClipState(boolean clipEnabled) throws StdQTException
  { StdQTException.checkError(VDSetClipState(_ID(), (short)(clipEnabled ? 1 : 0))); }

 /**
  * VDGetClipState
  * @throws StdQTException
  */
  public boolean getClipState() throws StdQTException
  { short[] clipEnabled = new short[1]; 
    StdQTException.checkError(VDGetClipState(_ID(), clipEnabled));
    // Any nonzero value reads as enabled, while setClipState writes only 1 or 0.
    return (clipEnabled[0] == 0 ? false : true);
  }


 /**
  * VDGetDigitizerInfo
  * @throws StdQTException
  */  
  public DigitizerInfo getDigitizerInfo() throws StdQTException
  { DigitizerInfo digitizerInfo = new DigitizerInfo();
    // Native code fills the byte array from digitizerInfo.getBytes(), and that same DigitizerInfo
    // is returned.
    StdQTException.checkError(VDGetDigitizerInfo(_ID(), digitizerInfo.getBytes()));
    return digitizerInfo;
  }

   /* 
    * ================================ Native methods here ================================
    */
    private static native int VDGetNumberOfInputs(int id, short[] numberOfInputs);
    /**
     * The input number travels as short, so setInput narrows its int argument; for example, 65537
     * arrives as 1.
     */
    private static native int VDSetInput(int id, short input);
    private static native int VDGetInput(int id, short[] input);
    private static native int VDSetClipRgn(int id, int clippingRegion);
    private static native int VDClearClipRgn(int id, int clippingRegion);
    private static native int VDSetClipState(int id, short clipEnabled);
    private static native int VDGetClipState(int id, short[] clipEnabled);
    private static native int VDGetDigitizerInfo(int id, byte[] digitizerInfo);
}

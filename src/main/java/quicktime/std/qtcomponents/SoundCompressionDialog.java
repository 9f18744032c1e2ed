/*
 * Exposes sound settings of a standard compression dialog component. Each getter or setter passes
 * a numeric selector to native SCGetInfo or SCSetInfo, together with a one-element array whose
 * element type matches the value's width (int or short), and turns the status into a
 * StdQTException. Sample rate crosses as unsigned fixed point. The codec list crosses as a native
 * handle that this class allocates and disposes itself.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

public final class SoundCompressionDialog extends CompressionDialog implements QuickTimeLib{
  public SoundCompressionDialog() throws QTException{
    // The number handed to CompressionDialog selects the component and is used as it stands.
    super(1936684398);
  }

  public float getInfoSampleRate() throws StdQTException
  {
    int[] ss = new int[1];
    int err = SCGetInfo(_ID(), 1936945780, ss);
    StdQTException.checkError(err);
    // The native value is unsigned fixed point and becomes a float through QTUtils.UFix2X;
    // setInfoSampleRate does the reverse with X2UFix.
    return QTUtils.UFix2X(ss[0]);
  }

  public void setInfoSampleRate(float sampleRate) throws StdQTException
  {
    int sr[] = {QTUtils.X2UFix(sampleRate)};
    int err = SCSetInfo(_ID(), 1936945780, sr);
    StdQTException.checkError(err);
  }

  public int getInfoSampleSize() throws StdQTException
  {
    short[] ss = new short[1];
    int err = SCGetInfo(_ID(), 1936946035, ss);
    StdQTException.checkError(err);
    // The short is widened with sign to int.
    return ss[0];
  }

  public void setInfoSampleSize(int sampleSize)  throws StdQTException
  {
    // The cast keeps only the low 16 bits, so 70000 becomes 4464.
    short[] ss = {(short)sampleSize};
    int err = SCSetInfo(_ID(), 1936946035, ss);
    StdQTException.checkError(err);
  }
  
  public int getInfoChannelCount() throws StdQTException
  {
    short[] ss = new short[1];
    int err = SCGetInfo(_ID(), 1936941923, ss);
    StdQTException.checkError(err);
    return ss[0];
  }

  public void setInfoChannelCount(int channelCount) throws StdQTException
  {
    short[] ss = {(short)channelCount};
    int err = SCSetInfo(_ID(), 1936941923, ss);
    StdQTException.checkError(err);
  }

  public void setInfoCompression(int cType) throws StdQTException
  { 
    int[] ci = {cType};
    int err = SCSetInfo(_ID(), 1936941940, ci);
    StdQTException.checkError(err);
  }

  public int getInfoCompression() throws StdQTException
  {
    int[] cType = new int[1];
    int err = SCGetInfo(_ID(), 1936941940, cType);
    StdQTException.checkError(err);
    return cType[0];
  }
  
  public void setInfoCompressionList(int[] codecs) throws StdQTException
  { 
    if (codecs == null) {
      // A null list goes to native code as a null int array. An empty list instead takes the other
      // branch and gets a zero-size handle.
      int err = SCSetInfo(_ID(), 1668577644, (int[])null);
      StdQTException.checkError(err);
    } else {
      // Each codec takes four bytes, so three codecs need a 12-byte handle.
      int aHandle = NewHandle(codecs.length * 4);
      copyArrayToPointer(codecs, 0, getIntFromPointer(aHandle,0), 0,codecs.length * 4);      
      int err = SCSetInfo(_ID(), 1668577644, aHandle);
      // The handle is disposed before the status check, so it is freed even when the set call
      // fails.
      DisposeHandle(aHandle);
      StdQTException.checkError(err);
    }
  }
  
  public int[] getInfoCompressionList() throws StdQTException
  {
    int h = NewHandle(4);
    int[] aHandle = new int[1];
    aHandle[0] = h;
    int err = SCGetInfo(_ID(), 1668577644, aHandle);
    // The handle size is read whether or not err is zero. Under 4 bytes the result is null; 8
    // bytes yields two codecs.
    int size = GetHandleSize(h);
    int[] codecs = null;
    if (size > 3){
      codecs = new int[size / 4];
      copyPointerToArray(getIntFromPointer(h,0),0,codecs,0,size);
    }
    // As in the setter, the handle is disposed before any error is thrown.
    DisposeHandle(h);
    StdQTException.checkError(err);
    return codecs;
  }

  /**
   * The overloads differ only by array type, matching the width of the value each selector reads
   * or writes.
   */
  private static native int SCGetInfo(int componentID, int whichInfo, int[] returnStruct);
  
  private static native int SCSetInfo(int componentID, int whichInfo, int theStruct);

  private static native int SCSetInfo(int componentID, int whichInfo, int[] theStruct);

  private static native int SCGetInfo(int componentID, int whichInfo, short[] returnStruct);

  private static native int SCSetInfo(int componentID, int whichInfo, short[] theStruct);

  private static native int SCGetInfo(int componentID, int whichInfo, byte[] returnStruct);

  private static native int SCSetInfo(int componentID, int whichInfo, byte[] theStruct);
  
  private static native void copyArrayToPointer(int[] jIntArray, int jStartIndex, int handleID, int hStartIndex, int len);
  
  private static native void DisposeHandle(int aHandleID);

  private static native int NewHandle(int size);
  
  private static native int GetHandleSize(int aHandleID);

  private static native void copyPointerToArray(int handleID, int hStartIndex, int[] jIntArray, int jStartIndex, int len);
  
  private static native int getIntFromPointer(int handleID, int offSet);
  
  /* initializer */
  static{
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(SoundCompressionDialog.class);
  }
}

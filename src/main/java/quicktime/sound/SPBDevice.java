/*
 * Wraps an open sound input device, identified by the reference number held as this object's ID,
 * and exposes its settings as typed getters and setters. A device is obtained either by opening it
 * by name, where allocate runs SPBOpenDevice before the superclass is built, or from the input
 * driver of an existing sound channel. Each setting goes through one of the private getDeviceInfo
 * or setDeviceInfo overloads, which hand a Java array sized for that setting to the native call
 * and check its result code. Queries for available values return a count plus a native handle,
 * which is read with raw helpers and then disposed.
 */
package quicktime.sound;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.sg.SGSoundChannel;
import quicktime.util.QTUtils;

/**
 * SPBDevice represents a Sound Input device.
 */
public final class SPBDevice extends QTObject implements QuickTimeLib {

  static {
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(SPBDevice.class);
  }

  public static SPBDevice fromSoundChannel(SGSoundChannel channel) throws StdQTException {
    int id = SGGetSoundInputDriver(ID(channel));
    // The channel goes to the superclass together with the driver reference number, whereas the
    // name-based constructor passes null.
    return new SPBDevice(id, channel);
  }

  private SPBDevice(int device, Object channel) {
    super(device, channel);
  }

  //	Opens the named sound input device.
  public SPBDevice(String inDeviceName, int permission) throws SoundException {
    super(allocate(inDeviceName, permission), null);
  }
  private static int allocate(String inDeviceName, int permission) throws SoundException {
    int[] refnum = new int[1]; 
    // A null name is passed through as null; any other name is converted with
    // QTUtils.String2PString using a limit of 255. The permission is narrowed to short.
    SoundException.checkError(SPBOpenDevice(inDeviceName == null ? null : QTUtils.String2PString(inDeviceName, 255), (short)permission, refnum));
    // The native call writes the new reference number into the one-element array.
    return refnum[0];
  }

  /* NOT an endian aware method */
  private void getDeviceInfo(int infoType, byte[] info) throws SoundException {
    SoundException.checkError(SPBGetDeviceInfo(_ID(), infoType, info));
  }
  /* NOT an endian aware method */
  private void getDeviceInfo(int infoType, short[] info) throws SoundException {
    SoundException.checkError(SPBGetDeviceInfo(_ID(), infoType, info));
  }
  /* NOT an endian aware method */
  private void getDeviceInfo(int infoType, int[] info) throws SoundException {
    SoundException.checkError(SPBGetDeviceInfo(_ID(), infoType, info));
  }
  /* NOT an endian aware method */
  private void setDeviceInfo(int infoType, short[] info) throws SoundException {
    SoundException.checkError(SPBSetDeviceInfo(_ID(), infoType, info));
  }
  /* NOT an endian aware method */
  private void setDeviceInfo(int infoType, int[] info) throws SoundException {
    SoundException.checkError(SPBSetDeviceInfo(_ID(), infoType, info));
  }

  //  Converts between a recording duration and the number of bytes the device records in it.
  public int millisecondsToBytes(int milliseconds) throws SoundException {
    int[] x = new int[] { milliseconds };
    // The one-element array carries the input in and the converted value out, so the same slot is
    // read back.
    SoundException.checkError(SPBMillisecondsToBytes(_ID(), x));
    return x[0];
  }
  public int bytesToMilliseconds(int bytes) throws SoundException {
    int[] x = new int[] { bytes };
    SoundException.checkError(SPBBytesToMilliseconds(_ID(), x));
    return x[0];
  }
  
  public void setLevelMeterOnOff(boolean on) throws SoundException {
    setDeviceInfo(SoundConstants.siLevelMeterOnOff, new short[] { (short) (on ? 1 : 0) });
  }
  public boolean getLevelMeterOnOff() throws SoundException {
    short[] x = new short[2];
    // This selector returns two shorts: the on/off flag first and the current level second.
    // getLevelMeterLevel reads the level from the same query.
    getDeviceInfo(SoundConstants.siLevelMeterOnOff, x);
    return x[0] == 0 ? false : true;
  }
  public int getLevelMeterLevel() throws SoundException {
    short[] x = new short[2];
    getDeviceInfo(SoundConstants.siLevelMeterOnOff, x);
    return x[1];
  }

  public void setAutomaticGainControl(boolean on) throws SoundException {
    setDeviceInfo(SoundConstants.siAGCOnOff, new short[] { (short) (on ? 1 : 0) });
  }
  public boolean getAutomaticGainControl() throws SoundException {
    short[] x = new short[1];
    getDeviceInfo(SoundConstants.siAGCOnOff, x);
    return x[0] == 0 ? false : true;
  }

  public void setInputGain(float gain) throws SoundException {
    // Gain travels as a fixed-point int produced by QTUtils.X2Fix and is converted back with Fix2X
    // when read.
    setDeviceInfo(SoundConstants.siInputGain, new int[] { QTUtils.X2Fix(gain) });
  }
  public float getInputGain() throws SoundException {
    int[] x = new int[1];
    getDeviceInfo(SoundConstants.siInputGain, x);
    return QTUtils.Fix2X(x[0]);
  }
  
  public int getInputSource() throws SoundException {
    int[] x = new int[1];
    getDeviceInfo(SoundConstants.siInputSource, x);
    return x[0];
  }

  public void setInputSource(int inputSource) throws SoundException {
    setDeviceInfo(SoundConstants.siInputSource, new int[] { inputSource });
  }

  public String[] getInputSourceNames() throws SoundException {
    byte[] x = new byte[4];
    // The four bytes received are a native handle. Inside it, a short count at offset 0 is
    // followed by Pascal strings packed one after another from offset 2.
    getDeviceInfo(SoundConstants.siInputSourceNames, x);
    int h = getIntFromArray(x, 0);
    short count = getShortFromHandle(h, 0);
    String[] retval = new String[count];
    int next = 2;
    for (int i = 0 ; i < count ; i++ ) {
      byte len = getByteFromHandle(h, next);
      byte[] name = new byte[len + 1];
      // Each name starts with its length byte, and copying len + 1 bytes from the dereferenced
      // handle keeps that byte so PString2String can read the name from offset 0. With count 2 and
      // the names Mic and Line, the first copy takes bytes 2 to 5 and sets next to 6; the second
      // takes bytes 6 to 10.
      copyPointerToArray(getIntFromPointer(h, 0), next, name, 0, len + 1);
      retval[i] = QTUtils.PString2String(name, 0);
      next += len + 1;
    }
    // The handle is disposed only after every name has been copied into a Java string.
    DisposeHandle(h);
    return retval;
  }

  public int getChannelAvailable() throws SoundException {
    short[] x = new short[1];
    getDeviceInfo(SoundConstants.siChannelAvailable, x);
    return x[0];
  }

  public int getNumberChannels() throws SoundException {
    short[] x = new short[1];
    getDeviceInfo(SoundConstants.siNumberChannels, x);
    return x[0];
  }

  public void setNumberChannels(int numberChannels) throws SoundException {
    setDeviceInfo(SoundConstants.siNumberChannels, new short[] { (short) numberChannels });
  }

  public int getPlayThruOnOff() throws SoundException {
    short[] x = new short[1];
    getDeviceInfo(SoundConstants.siPlayThruOnOff, x);
    return x[0];
  }

  public void setPlayThruOnOff(int playThruOnOff) throws SoundException {
    setDeviceInfo(SoundConstants.siPlayThruOnOff, new short[] { (short) playThruOnOff });
  }

  public void setSampleRate(float rate) throws SoundException {
    // Sample rates use the unsigned fixed-point conversions, X2UFix and UFix2X, rather than the
    // signed ones used for gain.
    setDeviceInfo(SoundConstants.siSampleRate, new int[] { QTUtils.X2UFix(rate) });
  }
  public float getSampleRate() throws SoundException {
    int[] x = new int[1];
    getDeviceInfo(SoundConstants.siSampleRate, x);
    return QTUtils.UFix2X(x[0]);
  }

  public float[] getSampleRateAvailable() throws SoundException {
    // Six bytes receive a short count at offset 0 and a native handle at offset 2 that holds the
    // rate list.
    byte[] x = new byte[6];
    getDeviceInfo(SoundConstants.siSampleRateAvailable, x);
    float[] retval = null;
    // a count of zero means the handle holds a range of two rates
    if (getShortFromArray(x, 0) == 0)
      retval = new float[2];
    else
      retval = new float[getShortFromArray(x, 0)];
    // Each rate is a 32-bit unsigned fixed value, so entry i is read at offset i * 4; with three
    // rates the offsets are 0, 4 and 8.
    for (int i = 0 ; i < retval.length ; i++)
      retval[i] = QTUtils.UFix2X(getIntFromHandle(getIntFromArray(x, 2), i * 4));
    DisposeHandle(getIntFromArray(x, 2));
    return retval;
  }

  public void setSampleSize(int sampleSize) throws SoundException {
    setDeviceInfo(SoundConstants.siSampleSize, new short[] { (short) sampleSize });
  }

  public int getSampleSize() throws SoundException {
    short[] x = new short[1];
    getDeviceInfo(SoundConstants.siSampleSize, x);
    return x[0];
  }
  
  public int[] getSampleSizeAvailable() throws SoundException {
    byte[] x = new byte[6];
    getDeviceInfo(SoundConstants.siSampleSizeAvailable, x);
    // Uses the same count-and-handle layout as the rate list, but each size is a short, so entry i
    // sits at offset i * 2.
    int[] retval = new int[getShortFromArray(x, 0)];
    for (int i = 0 ; i < retval.length ; i++)
      retval[i] = getShortFromHandle(getIntFromArray(x, 2), i * 2);
    DisposeHandle(getIntFromArray(x, 2));
    return retval;
  }

  public void setStereoInputGain(float leftChannel, float rightChannel) throws SoundException {
    // Both channel gains go in one call as two fixed-point ints, left first; each getter queries
    // the pair and picks one.
    setDeviceInfo(SoundConstants.siStereoInputGain, new int[] { QTUtils.X2Fix(leftChannel), QTUtils.X2Fix(rightChannel) });
  }
  public float getStereoInputGainLeft() throws SoundException {
    int[] x = new int[2];
    getDeviceInfo(SoundConstants.siStereoInputGain, x);
    return QTUtils.Fix2X(x[0]);
  }
  public float getStereoInputGainRight() throws SoundException {
    int[] x = new int[2];
    getDeviceInfo(SoundConstants.siStereoInputGain, x);
    return QTUtils.Fix2X(x[1]);
  }

  public void setCompressionType(int compressionType) throws SoundException {
    setDeviceInfo(SoundConstants.siCompressionType, new int[] { compressionType });
  }
  public int getCompressionType() throws SoundException {
    int[] x = new int[1];
    getDeviceInfo(SoundConstants.siCompressionType, x);
    return x[0];
  }
  
  public int[] getCompressionAvailable() throws SoundException {
    byte[] x = new byte[6];
    getDeviceInfo(SoundConstants.siCompressionAvailable, x);
    // Each compression type is a 32-bit value at offset i * 4 in the handle. The count at offset 0
    // sizes the result, so a zero count yields an empty array.
    int[] retval = new int[getShortFromArray(x, 0)];
    for (int i = 0 ; i < retval.length ; i++)
      retval[i] = getIntFromHandle(getIntFromArray(x, 2), i * 4);
    DisposeHandle(getIntFromArray(x, 2));
    return retval;
  }
  
  public boolean hasOptionsDialog() throws SoundException {
    short[] x = new short[1];
    getDeviceInfo(SoundConstants.siOptionsDialog, x);
    // A nonzero short means the device offers an options dialog.
    return x[0] == 0 ? false : true;
  }
  public void showOptionsDialog() throws SoundException {
    // Sends the options selector with one zeroed int as its data.
    setDeviceInfo(SoundConstants.siOptionsDialog, new int[1]);
  }
  
  /* native methods */
  private static native int     SGGetSoundInputDriver(int channel);
  private static native short   SPBOpenDevice(byte[] deviceName, short permission, int[] inRefNum);
  private static native short   SPBGetDeviceInfo(int inRefNum, int infoType, int[] infoData);
  private static native short   SPBSetDeviceInfo(int inRefNum, int infoType, int[] infoData);
  private static native short   SPBGetDeviceInfo(int inRefNum, int infoType, short[] infoData);
  private static native short   SPBSetDeviceInfo(int inRefNum, int infoType, short[] infoData);
  private static native short   SPBGetDeviceInfo(int inRefNum, int infoType, byte[] infoData);
  private static native short   SPBMillisecondsToBytes(int inRefNum, int[] milliseconds);
  private static native short   SPBBytesToMilliseconds(int inRefNum, int[] byteCount);
  /**
   * These helpers read raw native memory: values from the Java byte arrays the device fills, and
   * bytes, shorts and ints at offsets inside returned handles or pointers.
   */
  private static native short   getShortFromArray(byte[] array, int offset);
  private static native int     getIntFromArray(byte[] array, int offset);
  private static native byte    getByteFromHandle(int handle, int offset);
  private static native void    copyPointerToArray(int ptr, int ptrOffset, byte[] array, int arrayOffset, int length);
  private static native int     getIntFromPointer(int ptr, int offset);
  private static native int     getIntFromHandle(int handle, int offset);
  private static native void    DisposeHandle(int handle);
  private static native short   getShortFromHandle(int handle, int offset);
  private static native short   SndDisposeChannel(int chan, byte quietNow);
}

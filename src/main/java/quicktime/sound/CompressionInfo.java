/*
 * Wraps the 20-byte native CompressionInfo record and fills it through one native query. The
 * static get call allocates a record, lets GetCompressionInfo write into its byte array and passes
 * the result code to SoundException.checkError. Fields sit at fixed offsets: two ints (record size
 * and format) at 0 and 4, then five shorts at 8 through 16. Every short except the compression ID
 * is read back unsigned.
 */
package quicktime.sound;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.SoundLib;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

/**
    The CompressionInfo class corresponds to the <I>CompressionInfo</I> data type. 
*/
public final class CompressionInfo extends QTByteObject implements SoundLib {
  public static final int kNativeSize = 20;
  private static final long serialVersionUID = 1829523260885586386L;
  static {
    // Native methods are linked explicitly only when running on Win32.
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(CompressionInfo.class);
  }
  public static CompressionInfo get(int compressionID, int format, int numChannels, int sampleSize) throws SoundException {
    CompressionInfo retval = new CompressionInfo();
    // Compression ID, channel count and sample size are narrowed to short, so only their low 16
    // bits reach the native call.
    SoundException.checkError(GetCompressionInfo((short)compressionID, format, (short)numChannels, (short)sampleSize, retval.getBytes()));
    return retval;
  }
  public CompressionInfo() {
    super(kNativeSize);
    // The record size field starts as 20, the record's own length.
    setRecordSize(kNativeSize);
  }

  public int getRecordSize() {
    return getIntAt(0);
  }
  public void setRecordSize(int i) {
    setIntAt(0, i);
  }
  
  public int getFormat() {
    return getIntAt(4);
  }
  public void setFormat(int i) {
    setIntAt(4, i);
  }

  public int getCompressionID() {
    return getShortAt(8);
  }
  public void setCompressionID(int i) {
    setShortAt(8, (short) i);
  }

  public int getSamplesPerPacket() {
    // Read unsigned, so a stored 0xFFFF comes back as 65535 rather than -1, while the compression
    // ID above stays signed.
    return QTUtils.UShort2Int(getShortAt(10));
  }
  public void setSamplesPerPacket(int i) {
    // The cast keeps only the low 16 bits, so 70000 is stored as 4464.
    setShortAt(10, (short) i);
  }

  public int getBytesPerPacket() {
    return QTUtils.UShort2Int(getShortAt(12));
  }
  public void setBytesPerPacket(int i) {
    setShortAt(12, (short) i);
  }

  public int getBytesPerFrame() {
    return QTUtils.UShort2Int(getShortAt(14));
  }
  public void setBytesPerFrame(int i) {
    setShortAt(14, (short) i);
  }

  public int getBytesPerSample() {
    return QTUtils.UShort2Int(getShortAt(16));
  }
  public void setBytesPerSample(int i) {
    setShortAt(16, (short) i);
  }

  public String toString() {
    return getClass().getName() + "[recordSize=" + getRecordSize()
      + ",format=" + QTUtils.fromOSType(getFormat())
      + ",compressionID=" + getCompressionID()
      + ",samplesPerPacket=" + getSamplesPerPacket()
      + ",bytesPerPacket=" + getBytesPerPacket()
      + ",bytesPerFrame=" + getBytesPerFrame()
      + ",bytesPerSample=" + getBytesPerSample()
      + "]";
  }

  private static native short GetCompressionInfo(short compressionID, int format, short numChannels, short sampleSize, byte[] cp);
}

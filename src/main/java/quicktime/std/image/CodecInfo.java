/*
 * Holds a 72-byte native codec description that the native GetCodecInfo fills for a given codec
 * component. The getters read each field at a fixed byte offset. Java serialization is customized:
 * writeObject stores the numeric fields big-endian, and readObject turns them back to native
 * order. On Win32 the static block links the native methods through JDirectLinker; the class
 * exposes the native Codec Manager version as a static call.
 */
package quicktime.std.image;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;
import quicktime.util.UtilException;

/**
 *  This class is equivalent to the struct called <b>CodecInfo</b>
 */
public final class CodecInfo extends QTByteObject implements QuickTimeLib, Cloneable {

  static final long serialVersionUID = 1284575243605950382L;

  static {if (QTSession.isCurrentOS(QTSession.kWin32)) {JDirectLinker.linkNativeMethods(CodecInfo.class);}}

  /**
   * Byte length of the buffer. The constructor allocates this size, readObject and writeObject
   * move exactly this many bytes, and every getter reads at an offset below it.
   */
  public static final int kNativeSize = 72;

  /**
   * Allocates a buffer of kNativeSize bytes through the superclass and lets the native
   * GetCodecInfo fill it for the codec's ID. The returned status is passed to
   * StdQTException.checkError.
   */
  public CodecInfo(int which, CodecComponent codec) throws StdQTException {
    super(kNativeSize);
    StdQTException.checkError(GetCodecInfo(bytes, which, QTObject.ID(codec)));
  }

  private CodecInfo(byte[] b) {
    super(b);
  }

  /**
   * Rebuilds the buffer from exactly kNativeSize stream bytes; readFully throws EOFException if
   * the stream ends early. The four loops visit the same offsets in the same steps as writeObject,
   * so each numeric field is flipped back once. The byte fields and the type name at offset 0 are
   * kept as read.
   */
  private void readObject(java.io.ObjectInputStream s)
    throws java.io.IOException {
    this.bytes = new byte[kNativeSize];
    s.readFully(this.bytes);
    // serialized form is big-endian; convert the numeric fields back to native order
    for (int i = 32; i < 36; i += 2) {
      setShortInArray(bytes, i, EndianOrder.flipBigEndianToNative16(getShortFromArray(bytes, i)));
    }
    for (int i = 36; i < 52; i += 4) {
      setIntInArray(bytes, i, EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes, i)));
    }
    for (int i = 54; i < 58; i += 2) {
      setShortInArray(bytes, i, EndianOrder.flipBigEndianToNative16(getShortFromArray(bytes, i)));
    }
    for (int i = 60; i < 68; i += 2) {
      setShortInArray(bytes, i, EndianOrder.flipBigEndianToNative16(getShortFromArray(bytes, i)));
    }
  }

  private void writeObject(java.io.ObjectOutputStream s)
    throws java.io.IOException {
    // Works on a copy so the live buffer stays in native order after writing.
    byte[] b = new byte[kNativeSize];
    System.arraycopy(getBytes(), 0, b, 0, kNativeSize);
    // Turns big-endian the shorts at 32 and 34, the ints at 36, 40, 44 and 48, the shorts at 54
    // and 56, and the shorts at 60 to 66. The single-byte fields at 52, 53 and 58 need no swap.
    for (int i = 32; i < 36; i += 2) {
      setShortInArray(b, i, EndianOrder.flipNativeToBigEndian16(getShortFromArray(b, i)));
    }
    for (int i = 36; i < 52; i += 4) {
      setIntInArray(b, i, EndianOrder.flipNativeToBigEndian32(getIntFromArray(b, i)));
    }
    for (int i = 54; i < 58; i += 2) {
      setShortInArray(b, i, EndianOrder.flipNativeToBigEndian16(getShortFromArray(b, i)));
    }
    for (int i = 60; i < 68; i += 2) {
      setShortInArray(b, i, EndianOrder.flipNativeToBigEndian16(getShortFromArray(b, i)));
    }
    // The four bytes at offset 68 are always written as zero, whatever the buffer held.
    setIntInArray(b, 68, 0);
    s.write(b);
  }

  private static native short GetCodecInfo(byte[] b,
                                           int which,
                                           int codec);

  /**
   * Gets the Codec Manager version through a one-element out array once the status has passed the
   * check.
   */
  public static int codecVersion() throws StdQTException {
    int[] version = new int[1];
    StdQTException.checkError(CodecManagerVersion(version));
    return version[0];
  }

  private static native short CodecManagerVersion(int[] version);

  public String getTypeName() throws UtilException {
    return getPStringAt(0);
  }

  public short getVersion() {
    return getShortAt(32);
  }

  public short getRevisionLevel() {
    return getShortAt(34);
  }

  public int getVendor() {
    return getIntAt(36);
  }

  public int getDecompressFlags() {
    return getIntAt(40);
  }

  public int getCompressFlags() {
    return getIntAt(44);
  }

  public int getFormatFlags() {
    return getIntAt(48);
  }

  /**
   * Byte fields are widened through UByte2Int, so a stored 0xFF reads as 255 rather than -1. The
   * speeds at 54 and 56 are widened the same way from shorts.
   */
  public int getCompressionAccuracy() {
    return QTUtils.UByte2Int(getByteAt(52));
  }

  public int getDecompressionAccuracy() {
    return QTUtils.UByte2Int(getByteAt(53));
  }

  public int getCompressionSpeed() {
    return QTUtils.UShort2Int(getShortAt(54));
  }

  public int getDecompressionSpeed() {
    return QTUtils.UShort2Int(getShortAt(56));
  }

  public int getCompressionLevel() {
    return QTUtils.UByte2Int(getByteAt(58));
  }

  public short getMinimumHeight() {
    return getShortAt(60);
  }

  public short getMinimumWidth() {
    return getShortAt(62);
  }

  public String toString() {
    return
      getClass().getName() +
      "[version=" +
      getVersion() +
      "revisionLevel=" +
      getRevisionLevel() +
      "vendor=" +
      getVendor() +
      "decompressFlags=" +
      getDecompressFlags() +
      "compressFlags=" +
      getCompressFlags() +
      "formatFlags=" +
      getFormatFlags() +
      "compressionAccuracy=" +
      getCompressionAccuracy() +
      "decompressionAccuracy=" +
      getDecompressionAccuracy() +
      "compressionLevel=" +
      getCompressionLevel() +
      "minimumHeight=" +
      getMinimumHeight() +
      "minimumWidth=" +
      getMinimumWidth() +
      "]";
  }

  /**
   * These helpers read or write a 16- or 32-bit value at a byte offset of any array. The
   * serialization methods use them on both the live buffer and its copy.
   */
  private static native void setIntInArray(byte[] array, int offset, int value);

  private static native void setShortInArray(byte[] array, int offset, short value);

  private static native int getIntFromArray(byte[] array, int offset);

  private static native short getShortFromArray(byte[] array, int offset);

  /**
   * Wraps the current bytes field through the private constructor, with no native call.
   */
  public Object clone() {
    return new CodecInfo(bytes);
  }

}

/*
 * Wraps a 36-byte native pixel-format record. Static methods look up, register or test pixel
 * formats through native calls, and instances carry the record bytes between those calls.
 * getPixelFormatInfo fills a fresh record in place, and setPixelFormatInfo hands an existing
 * record's bytes down. Serialization writes the record in big-endian form and converts it back to
 * native order on read.
 */
package quicktime.std.image;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;

public class ICMPixelFormatInfo extends QTByteObject implements QuickTimeLib 
{
    private static final int kNativeSize = 36;

    static {
      // The native methods are linked here only when running on Windows.
      if(QTSession.isCurrentOS(QTSession.kWin32))  {
        JDirectLinker.linkNativeMethods(ICMPixelFormatInfo.class);
      }        
    }

    // scratch buffer used only to test whether a pixel format is known
    private static byte[] formatBuffer = new byte[kNativeSize];

    public static boolean isValidPixelFormat(int pixelFormat) {
      // Any nonzero native status counts as an unknown format. The bytes written into the shared
      // buffer are never read, so only the status matters.
      if (ICMGetPixelFormatInfo(pixelFormat, formatBuffer) != 0) return false;
      return true;
    }

    public static void setPixelFormatInfo(int pixelFormat, ICMPixelFormatInfo info) throws StdQTException {
      StdQTException.checkError(ICMSetPixelFormatInfo(pixelFormat, info.getBytes()));
    }

    public static ICMPixelFormatInfo getPixelFormatInfo(int pixelFormat) throws StdQTException {
      ICMPixelFormatInfo info = new ICMPixelFormatInfo();
      // The native call fills the new record's bytes in place. A nonzero status is raised through
      // checkError before the record is returned.
      StdQTException.checkError(ICMGetPixelFormatInfo(pixelFormat, info.getBytes()));
      return info;
    }


    /**
     * Private, so records come only from getPixelFormatInfo or deserialization.
     */
    private ICMPixelFormatInfo() {
      super(kNativeSize);
    }

    static final long serialVersionUID = 8739457055061219117L;
    private void readObject(ObjectInputStream is) throws IOException 
    {
    	// Reads exactly 36 bytes, since readFully fails on a shorter stream. It then swaps the two
    	// 32-bit fields at offsets 0 and 4, and the 16-bit fields from 8 through 34, into native
    	// order, mirroring writeObject.
    	bytes = new byte[kNativeSize];
        is.readFully(bytes);
        int formatFlags = EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes,0));
        setIntInArray(bytes, 0, formatFlags);
        int bitsPerPixel = EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes,4));
        setIntInArray(bytes, 4, bitsPerPixel);
        for (int i = 8; i < kNativeSize; i += 2) {
          short s = EndianOrder.flipBigEndianToNative16(getShortFromArray(bytes,i));
          setShortInArray(getBytes(), i, s);
        }
    }

    private void writeObject(ObjectOutputStream os) throws IOException 
    {
        // The big-endian image is built in a separate array, so the live record keeps native byte
        // order.
        byte[] b = new byte[kNativeSize];
        
        int formatFlags = EndianOrder.flipNativeToBigEndian32
          (getIntFromArray(getBytes(), 0));

        setIntInArray(b, 0, formatFlags);
        
        int bitsPerPixel = EndianOrder.flipNativeToBigEndian32
          (getIntFromArray(getBytes(), 4));

        setIntInArray(b, 4, bitsPerPixel);

        // Offsets 8, 10, ... 34 give (36 - 8) / 2 = 14 shorts flipped one by one.
        for (int i = 8; i < kNativeSize; i += 2) {
          short s = EndianOrder.flipNativeToBigEndian16(getShortFromArray(getBytes(),i));
          setShortInArray(b, i, s);
        }
        
        os.write(b);
    }

    public int getFormatFlags() { return getIntAt(4); }

    public String toString() {
        return getClass().getName() + "[formatFlags=" + getFormatFlags() + "]";
    }

    private static native short ICMSetPixelFormatInfo(int pixelFormat, byte[] info);
    private static native short ICMGetPixelFormatInfo(int pixelFormat, byte[] info);
    private static native void setIntInArray(byte[] bytes, int index, int value);
    private static native void setShortInArray(byte[] bytes, int index, short value);
    private static native int getIntFromArray(byte[] bytes, int index);
    private static native short getShortFromArray(byte[] bytes, int index);
}

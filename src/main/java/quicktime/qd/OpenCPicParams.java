/*
 * Holds a 24-byte parameter block for opening a picture. It stores an 8-byte source rectangle at
 * offset 0, the horizontal and vertical resolutions as ints at offsets 8 and 12, and a short at
 * offset 16 that the main constructor sets to -2. Getters and private setters read and write those
 * offsets in native byte order. Serialization writes each short and int field in big-endian order
 * and reading flips them back, so the stream has the same layout whatever the host byte order.
 */
package quicktime.qd;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

/**
 * This class represents OpenCPicParams, a C structure used with
 * OpenCPicture
 */
public final class OpenCPicParams extends QTByteObject  implements PrimitivesLib, java.lang.Cloneable
{
    public static final int kNativeSize = 24;

    public OpenCPicParams(QDRect srcRect,float hRes,float vRes)
    {
        super(kNativeSize);
        _setSrcRect(srcRect);
        _setHRes(hRes);
        _setVRes(vRes);
        // Bytes 18 to 23 are left as allocated.
        setShortAt(16,(short)-2);
    }

    /**
     * Create a new <code>OpenCPicParams</code>
     * @param src the source rectangle
     */
    public OpenCPicParams(QDRect src)
    {
        // Both resolutions default to 72 pixels per inch.
        this(src,72,72);
    }

    /**
     * Used only by clone, which passes in the current bytes field.
     */
    private OpenCPicParams(byte[] b)
    {
        super(b);
    }

    /**
     * Allocates a new block and reads exactly 24 bytes, failing if the stream ends early. It then
     * flips the fields in place: the four rectangle shorts at 0, 2, 4 and 6, the ints at 8 and 12,
     * and the short at 16.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        bytes = new byte[kNativeSize];
        stream.readFully(bytes);
        // Each short is read from the raw big-endian bytes and written back in native order.
        for (int i = 0; i < 8; i += 2)
            setShortInArray(getBytes(),i,EndianOrder.flipBigEndianToNative16(getShortFromArray(bytes,i)));
        for (int i = 8; i < 16; i += 4)
            setIntInArray(getBytes(),i,EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes,i)));
        setShortInArray(getBytes(),16,EndianOrder.flipBigEndianToNative16(getShortFromArray(bytes,16)));
    }

    /**
     * Converts into a separate buffer so the live native-order bytes stay unchanged. Bytes 18 to
     * 23 go out as zero whatever the object holds there.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        byte[] transferBuffer = new byte[kNativeSize];
        for (int i = 0; i < 8; i += 2)
            setShortInArray(transferBuffer,i,EndianOrder.flipNativeToBigEndian16(getShortFromArray(getBytes(),i)));
        for (int i = 8; i < 16; i += 4)
            setIntInArray(transferBuffer,i,EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(),i)));
        setShortInArray(transferBuffer,16,EndianOrder.flipNativeToBigEndian16(getShortFromArray(getBytes(),16)));
        stream.write(transferBuffer);
    }

    /**
     * get the source rectangle
     * @return the source rectangle
     */
    public QDRect getSrcRect() {
        byte[] b = new byte[8];
        getBytesAt(0,8,b,0);
        return QDRect.fromArray(b,8);
    }

    /**
     * get the horizontal resolution
     * @return the logical resolution in pixels/inch
     */
    public float getHRes() {
        // QTUtils.Fix2X turns the int at offset 8 back into a float, the reverse of the X2Fix call
        // in _setHRes.
        return QTUtils.Fix2X(getIntAt(8));
    }

    /**
     * get the vertical  resolution
     * @return the logical resolution in pixels/inch
     */
    public float getVRes() {
        return QTUtils.Fix2X(getIntAt(12));
    }

    private void _setSrcRect(QDRect rect) {
        // Copies the rectangle's first 8 bytes into offsets 0 to 7.
        setBytesAt(0,8,rect.getBytes(),0);
    }

    private void _setHRes(float res) {
        setIntAt(8,QTUtils.X2Fix(res));
    }

    private void _setVRes(float res) {
        setIntAt(12,QTUtils.X2Fix(res));
    }

    public Object clone()
    {
        // The new object is built from this object's bytes field through the private array
        // constructor.
        return new OpenCPicParams(bytes);
    }

    public String toString()
    {
        return getClass().getName() + "[Bounds=" + getSrcRect() + "]";
    }

    // begin native method declarations using private byte[] methods
    private static native int getIntFromArray(byte[] array, int offset);
    private static native void setIntInArray(byte[]array,int offset,int value);
    private static native short getShortFromArray(byte[] array, int offset);
    private static native void setShortInArray(byte[]array,int offset,short value);
    // end native method declarations using private byte[] methods

    static final long serialVersionUID = -5429124066722306588L;

    static {
        // Only on Windows are the byte-array natives bound by an explicit link call.
        if (QTSession.isCurrentOS(QTSession.kWin32)) {
            JDirectLinker.linkNativeMethods(OpenCPicParams.class);
        }
    }
}

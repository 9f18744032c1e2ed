/*
 * Holds a 14-byte record: flags at offset 0, time scale at 4, frame duration at 8 as 32-bit ints,
 * and frames per second as a single byte at 12, with byte 13 not touched by any accessor. The
 * package constructor copies the bytes from native memory, and TimeCodeDescription uses it for its
 * getter. Serialization byte-swaps only the three ints.
 */
package quicktime.std.qtcomponents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;

/**
 * Corresponds to QTAtomTimeCodeDef. In addition, this class
 * provides some convenience methods for getting at the data in a
 * QTAtomTimeCodeDef.
 */

public final class TimeCodeDef extends QTByteObject implements PrimitivesLib, Cloneable {
    final static public int kNativeSize = 14;
    static final long serialVersionUID = -1950218889120312012L;

        
    /**
     * The int is taken as a native address, and kNativeSize bytes are copied from it into this
     * object's buffer.
     */
    TimeCodeDef (int handle) {
        super(kNativeSize);
        copyPointerToArray(handle, 0, getBytes(), 0, kNativeSize);
    }

    public TimeCodeDef () {
        super(kNativeSize);
    }

    private TimeCodeDef (byte[] array) {
        super(array);
    }

    private void readObject(ObjectInputStream s) throws java.io.IOException {
        bytes = new byte[kNativeSize];
        s.readFully(getBytes());
        // The bound kNativeSize - 2 = 12 gives i = 0, 4, 8, so only the three ints are flipped and
        // bytes 12 and 13 are read as they stand.
        for (int i = 0; i < kNativeSize - 2; i+= 4) {
            int flipped = EndianOrder.flipBigEndianToNative32(getIntFromArray(getBytes(), i));
            setIntInArray(getBytes(), i, flipped);
        }
    }

    private void writeObject(ObjectOutputStream s) throws java.io.IOException {
        byte[] tmp = new byte[kNativeSize];
        // Copying all 14 bytes first keeps bytes 12 and 13 in the output, and the loop then
        // overwrites only the three int slots with big-endian values.
        System.arraycopy(getBytes(), 0, tmp, 0, kNativeSize);
        for (int i = 0; i < kNativeSize - 2; i+= 4) {
            int flipped = EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(), i));
            setIntInArray(tmp, i, flipped);
        }
        s.write(tmp);
    }

    public int getFlags() {
        return getIntAt(0);
    }

    public void setFlags(int v) {
        setIntAt(0, v);
    }

    public int getTimeScale() {
        return getIntAt(4);
    }

    public void setTimeScale(int v) {
        setIntAt(4, v);
    }

    public int getFrameDuration() {
        return getIntAt(8);
    }

    public void setFrameDuration(int v) {
        setIntAt(8, v);
    }

    public int getFramesPerSecond() {
        // The byte is sign-extended, so a stored 200 (0xC8) comes back as -56.
        return bytes[12];
    }

    public void setFramesPerSecond(int v) {
        // Only the low 8 bits are kept, so 300 is stored as 44.
        bytes[12] = (byte)v;
    }

    public String toString() {
        return ""
                + getClass().getName()
                + "[fps=" + this.getFramesPerSecond()
                + "dropFrame=" + ((this.getFlags() & 1) == 1)
                + "]";
    }

    public Object clone() {
        return new TimeCodeDef(this.bytes);
    }

    private static native void copyPointerToArray(int src, int srcOffset, byte[] dst, int dstOffset, int size);
    private native static int getIntFromArray (byte[] src, int offset);
    private native static void setIntInArray (byte[] dst, int offset, int value);

    static {
        if (QTSession.isCurrentOS(QTSession.kWin32)) {
            JDirectLinker.linkNativeMethods(TimeCodeDef.class);
        }
    }

}

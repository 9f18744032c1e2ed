/*
 * Wraps a fixed 12-byte buffer that holds three 32-bit values: temporal quality at offset 0, frame
 * rate at 4 and key frame rate at 8. The public constructor fills all three through the setters,
 * and the getters read them back from the same offsets. Serialization always writes the three
 * words big-endian and converts them back to native order on read.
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
import quicktime.util.QTUtils;

public final class TemporalSettings extends QTByteObject implements
        PrimitivesLib {
    public final static int kNativeSize = 12;
    private static final long serialVersionUID = -5866822543021494879L;
    
    public TemporalSettings (int temporalQuality,
            float frameRate,
            int keyFrameRate) {
        this();
        setTemporalQuality(temporalQuality);
        setFrameRate(frameRate);
        setKeyFrameRate(keyFrameRate);
    }

    /**
     * Reads exactly 12 bytes into a new buffer, then flips each 4-byte word (offsets 0, 4, 8) from
     * big-endian stream order to native order so the getters see correct values.
     */
    private void readObject(ObjectInputStream s) throws java.io.IOException {
        bytes = new byte[kNativeSize];
        s.readFully(bytes);
        for (int i = 0; i < kNativeSize; i+= 4)
            setIntInArray(bytes, i, EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes, i)));
    }

    /**
     * Flips into a separate array so the live buffer stays in native order while the stream gets
     * big-endian words.
     */
    private void writeObject(ObjectOutputStream s) throws java.io.IOException {
        byte[] tmp = new byte[kNativeSize];
        for (int i = 0; i < kNativeSize; i += 4)
            setIntInArray(tmp, i, EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(), i)));
        s.write(tmp);
    }
    
    TemporalSettings () {
        super(kNativeSize);
    }

    public int getTemporalQuality () {
        return getIntAt(0);
    }

    public void setTemporalQuality (int temporalQuality) {
        setIntAt(0, temporalQuality);
    }

    public float getFrameRate () {
        return QTUtils.Fix2X(getIntAt(4));
    }

    public void setFrameRate (float frameRate) {
        // The float is stored through X2Fix as a 32-bit int, and getFrameRate reverses it with
        // Fix2X.
        setIntAt(4, QTUtils.X2Fix(frameRate));
    }

    public int getKeyFrameRate () {
        return getIntAt(8);
    }

    public void setKeyFrameRate (int keyFrameRate) {
        setIntAt(8, keyFrameRate);
    }

    private native static int getIntFromArray (byte[] src, int offset);
    private native static void setIntInArray (byte[] dst, int offset, int value);

    static {
        // The native array helpers are linked explicitly only on Win32.
        if (QTSession.isCurrentOS(QTSession.kWin32)) {
            JDirectLinker.linkNativeMethods(TemporalSettings.class);
        }
    }

}

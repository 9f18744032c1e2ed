/*
 * Holds six 32-bit data-rate settings in a 24-byte native-order buffer, each at a fixed offset
 * four bytes apart, and reads and writes them through paired getters and setters. Custom
 * serialization writes the buffer as big-endian ints and converts them back to native order on
 * reading, so the stream layout does not depend on the host's byte order. Two native helpers do
 * the int reads and writes at byte offsets during that conversion.
 */
package quicktime.std.image;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;

public final class DataRateParams extends QTByteObject implements PrimitivesLib, Cloneable
{
    /**
     * Six 4-byte ints, at offsets 0, 4, 8, 12, 16 and 20.
     */
    public static final int kNativeSize = 24;
    static final long serialVersionUID = 7326971667474597100L;

    static {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(DataRateParams.class);
    }    
    
    public DataRateParams() {
        super(kNativeSize);
    }
    
    public DataRateParams(int dataRate, int dataOverrun, int frameDuration,
                          int keyFrameRate, int minSpatialQuality, int minTemporalQuality) {
        // Allocates the 24-byte buffer before the setters write into it.
        this();
        setDataRate(dataRate);
        setDataOverrun(dataOverrun);
        setFrameDuration(frameDuration);
        setKeyFrameRate(keyFrameRate);
        setMinSpatialQuality(minSpatialQuality);
        setMinTemporalQuality(minTemporalQuality);
    }

    // so we can re-create things.
    private DataRateParams(byte[] bytes) {
        // Wraps the given buffer, which is the path clone uses.
        super(bytes);
    }
    
    private void readObject(ObjectInputStream in) throws IOException {
        // create our buffer to grok from the obj stream.
        bytes = new byte[kNativeSize];
        // read in from obj stream (big endian) and put it into the buffer (native order).
        byte[] tempBuffer = new byte[kNativeSize];
        int val;
        in.readFully(tempBuffer);
        // Converts the six ints one at a time (i = 0, 4, ... 20); readFully throws if the stream
        // holds fewer than 24 bytes.
        for(int i = 0; i < kNativeSize; i+=4) {
            val = EndianOrder.flipBigEndianToNative32(getIntFromArray(tempBuffer, i));
            setIntInArray(getBytes(), i, val);
        }
    }    

    private void writeObject(ObjectOutputStream out) throws IOException {
        byte[] tempBuffer = new byte[kNativeSize];
        int val;
        // Mirrors readObject: each native-order int is flipped to big-endian before writing, so
        // the 24 bytes written match what readObject expects.
        for(int i = 0; i < kNativeSize; i+=4) {
            val = EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(), i));
            setIntInArray(tempBuffer, i, val);
        }
        out.write(tempBuffer);
    }
    
    public int getDataRate() { return getIntAt(0); }
    public int getDataOverrun() { return getIntAt(4); }
    public int getFrameDuration() { return getIntAt(8); }
    public int getKeyFrameRate() { return getIntAt(12); }
    public int getMinSpatialQuality() { return getIntAt(16); }
    public int getMinTemporalQuality() { return getIntAt(20); }
    
    public void setDataRate(int newVal) { setIntAt(0, newVal); }
    public void setDataOverrun(int newVal) { setIntAt(4, newVal); }
    public void setFrameDuration(int newVal) { setIntAt(8, newVal); }
    public void setKeyFrameRate(int newVal) { setIntAt(12, newVal); }
    public void setMinSpatialQuality(int newVal) { setIntAt(16, newVal); }
    public void setMinTemporalQuality(int newVal) { setIntAt(20, newVal); }

    /** Returns a new DataRateParams built from this object's bytes. */
    public Object clone() {
        return new DataRateParams(getBytes());
    }
    
    /**
     * Read or write one int at a byte offset within an array; used only by the serialization
     * loops.
     */
    private static native int getIntFromArray(byte[] arr, int offset);
    private static native void setIntInArray(byte[] arr, int offset, int val);
}

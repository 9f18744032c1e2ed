package quicktime.std.qtcomponents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.util.QTByteObject;

/**
 * Corresponds to the layout of the timeCodeTime member of QTAtomTimeCodeInfo.
 * In addition, this class provides a constructor to create an object with the
 * proper memory layout.
 */
public final class TimeCodeTime extends QTByteObject implements Cloneable {
    /**
     * One byte each for hours, minutes, seconds and frames, in that order, so no byte swapping is
     * ever needed.
     */
    private static final int kNativeSize = 4;
    static final long serialVersionUID = -6484583375141374076L;
	/**
	 * A convenience constructor to create a QTAtomTimeCodeTime struct with the
	 * member fields set to the indicated values.
	 */
	public TimeCodeTime(int hours, int minutes, int seconds, int frames) {
        this();
        setHours(hours);
        setMinutes(minutes);
        setSeconds(seconds);
        setFrames(frames);
	}

	/**
	 * Creates a TimeCodeTime object with the default size.
	 */
	public TimeCodeTime() {
		super(kNativeSize);
	}

    /**
     * A convenience constructor which splits a time code counter value into the fields of this object.
     */
    public TimeCodeTime(int counter) {
        // Hours come from the top byte and frames from the bottom. For example, 0x01020304 gives
        // 1:2:3:4.
        this();
        setHours((counter & 0xff00_0000) >>> 24);
        setMinutes((counter & 0x00ff_0000) >>> 16);
        setSeconds((counter & 0x0000_ff00) >>> 8);
        setFrames((counter & 0x0000_00ff));
    }

	private TimeCodeTime(byte[] array) {
		super(array);
	}

    private void readObject(ObjectInputStream s) throws java.io.IOException{

        bytes = new byte[kNativeSize];
        s.readFully(getBytes());
        //no need to byteswap on single byte objects
    }

    private void writeObject(ObjectOutputStream s) throws java.io.IOException {
        //no need to byteswap on single byte objects
        s.write(getBytes());
    }

    /**
     * Inverse of the counter constructor. Each field is masked to 8 bits so a negative byte can't
     * spill into the higher fields. For example, 1:2:3:4 packs to 0x01020304.
     */
    public int toCounter() {
        return ((0xff & getHours()) << 24)
            | ((0xff & getMinutes()) << 16)
            | ((0xff & getSeconds()) << 8)
            | ((0xff & getFrames()));
    }

    /**
     * @return The <TT>hours</TT> member.
     */
	public int getHours() {
	    return getByteAt(0);
	}
	
	/**
	 * @param h A byte value for the number of hours.
	 * @see #getHours
	 */
	public void setHours(int h) {
	    // Only the low 8 bits are kept, so 300 is stored as 44. The other setters work the same
	    // way.
	    setByteAt(0, (byte) h);
	}
	
	/**
     * @return The <TT>minutes</TT> member.
     */
	public int getMinutes() {
        return getByteAt(1);
    }
	
	/**
	 * @param m A byte value for the number of minutes.
     * @see #getMinutes
	 */
	public void setMinutes(int m) {
	    setByteAt(1, (byte) m);
	}
	
	/**
     * @return The <TT>seconds</TT> member.
     */
	public int getSeconds() {
        return getByteAt(2);
    }
	
	/**
	 * @param s A byte value for the number of seconds.
     * @see #getSeconds
	 */
	public void setSeconds(int s) {
	    setByteAt(2, (byte) s);
	}
	
	/**
     * @return The <TT>frames</TT> member.
     */
	public int getFrames() {
        return getByteAt(3);
    }
	
	/**
	 * @param f A byte value for the number of frames.
     * @see #getFrames
	 */
	public void setFrames(int f) {
	    setByteAt(3, (byte) f);
	}
	
	public String toString() {
		return ""
			+ getClass().getName()
			+ "["
			+ getHours() + ":"
			+ getMinutes() + ":"
			+ getSeconds() + ":"
			+ getFrames()
			+ "]";
	}
	
	public Object clone() {
	    // Wraps the array from getBytes rather than allocating a new default-sized one.
	    return new TimeCodeTime(getBytes());
	}
}

/*
 * Holds a MIDI packet in a 255-byte buffer: a 16-bit length at 0, a reserved 32-bit word at 2, and
 * data from byte 6. In memory the header is in native order, while the serialized form stores it
 * big-endian. The array helpers, which are linked on Win32, do those header conversions.
 */
package quicktime.std.music;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;

/**
 * A MIDI packet: a length, a reserved word and up to 249 data bytes.
 * 
 * @exclude
 * 
 */

public final class MusicMIDIPacket extends QTByteObject implements
		PrimitivesLib, Cloneable {
	
	static final long serialVersionUID = -3977273754888819406L;

	static {
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(MusicMIDIPacket.class);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		bytes = new byte[kNativeSize];
		in.readFully(getBytes());
		// The stream header is big-endian, so after the raw read the length and reserved word are
		// flipped in place to native order; the data bytes are not flipped.
		setShortInArray(getBytes(), 0, EndianOrder
				.flipBigEndianToNative16(getShortFromArray(getBytes(), 0)));
		setIntInArray(getBytes(), 2, EndianOrder
				.flipBigEndianToNative32(getIntFromArray(getBytes(), 2)));
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Flips a copy instead of the live buffer, so the object stays in native order after it is
		// written.
		byte b2[] = new byte[kNativeSize];
		System.arraycopy(getBytes(), 0, b2, 0, kNativeSize);
		setShortInArray(b2, 0, EndianOrder
				.flipNativeToBigEndian16(getShortFromArray(getBytes(), 0)));
		setIntInArray(b2, 2, EndianOrder
				.flipNativeToBigEndian32(getIntFromArray(getBytes(), 2)));
		out.write(b2);
	}

	private static native int getIntFromArray(byte[] a, int index);

	private static native void setIntInArray(byte[] a, int index, int i);

	private static native short getShortFromArray(byte[] a, int index);

	private static native void setShortInArray(byte[] a, int index, short i);

	public MusicMIDIPacket() {
		super(kNativeSize);
	}

	public MusicMIDIPacket(byte[] data) {
		this();
		setMIDIData(data);
	}

	public byte[] getMIDIData() {
		short length = getShortAt(0);
		byte[] result = new byte[length];
		getBytesAt(kDataIndex, length, result, 0);
		return result;
	}

	public void setMIDIData(byte[] data) {
		// Data space is 255 minus 6, which is 249 bytes, so a 300-byte array is cut to its first
		// 249 bytes; the reserved word is always reset to zero.
		int length = (data.length > (kMaxLength - kDataIndex)) ? (kMaxLength - kDataIndex)
				: data.length;
		setShortAt(0, (short) length);
		setIntAt(2, 0); // reserved
		setBytesAt(kDataIndex, length, data, 0);
	}

	public void setDataByte(int index, int value) {
		// Indices at or beyond the stored length are ignored without any error.
		if (index < getShortAt(0))
			setByteAt(index + kDataIndex, (byte) value);
	}

	public int getReserved() {
		return getIntAt(2);
	}

	public String toString() {
		return getClass().getName()
				+ "[length="
				+ getShortAt(0)
				+ "]";
	}

	/**
	 * Clone this MusicMIDIPacket. <br>
	 * @exclude
	 */
	public Object clone() {
		// Copies only the data bytes, so the clone's reserved word is zero even when the source's
		// word is not.
		return new MusicMIDIPacket(getMIDIData());
	}

	public static final int kNativeSize = 255;

	private static final int kDataIndex = 6;

	private static final int kMaxLength = kNativeSize;
}

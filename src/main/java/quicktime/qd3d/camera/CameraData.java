package quicktime.qd3d.camera;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.jdirect.JDirectLinker;

/**
 * The CameraData struct is the fundamental data used by all cameras.
 * A variety of camera types are available by appending new fields to the CameraData record.
 * @see CameraPlacement
 */
public class CameraData extends quicktime.util.QTByteObject implements
		quicktime.jdirect.PrimitivesLib, java.lang.Cloneable {

	/**
	 * Byte layout: CameraPlacement at 0..35, CameraRange at 36..43, CameraViewPort at 44..59, so
	 * 36 + 8 + 16 = 60. Subclasses append their own fields from offset 60.
	 */
	public static final int kNativeSize = 60;

	// Endian Swapping

	public final static quicktime.util.EndianDescriptor getEndianDescriptor() {
		return quicktime.util.EndianDescriptor.flipAll32;
	}

	public CameraData() {
		this(kNativeSize);
	}

	/**
	 * Constructs a CameraData record with a specified CameraPlacement
	 * @see CameraPlacement
	 */
	public CameraData(CameraPlacement placement, CameraRange range,
			CameraViewPort viewPort) {
		// Each argument is copied into its fixed offset. A null argument throws
		// NullPointerException.
		this();

		setPlacement(placement);
		setRange(range);
		setViewPort(viewPort);
	}

	// Used by subclasses to instantiate their own sized byte arrays.
	CameraData(byte[] b) {
		super(b);
	}

	CameraData(int size) {
		super(size);
	}

	// Support for Java serialization

	private static final long serialVersionUID = 8266295306447856273L;

	private void readObject(ObjectInputStream in) throws IOException {
		int size = in.readInt();
		// The swap loop steps one 32-bit word at a time, so the length must be a non-negative
		// multiple of 4. The stream carries the full array length, so longer subclass records
		// round-trip here too.
		if (size < 0 || size % 4 != 0)
			throw new InvalidObjectException("Invalid CameraData size: " + size);
		bytes = readBytes(in, size);

		// Swap the read data from big-endian to native order
		for (int i = 0; i < bytes.length; i = i + 4) {
			int value = getIntFromArray(bytes, i);
			value = quicktime.util.EndianOrder
					.flipBigEndianToNative32(value);
			setIntInArray(getBytes(), i, value);
		}
	}

	private static byte[] readBytes(ObjectInputStream in, int size)
			throws IOException {
		// Reads in 4096-byte chunks, so a large declared size only takes memory as bytes actually
		// arrive. A stream that ends early throws EOFException.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(size, 4096));
		byte[] chunk = new byte[4096];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	private native static int getIntFromArray(byte p[], int offset);

	private native static void setIntInArray(byte p[], int offset, int value);

	private void writeObject(ObjectOutputStream out) throws IOException {
		byte[] tmp = new byte[getSize()];
		int tmpsize = getSize();

		// Stream format is the byte count, then that many bytes, with each 32-bit word in
		// big-endian order.
		out.writeInt(tmpsize);

		// Endian swap native bytes for writing
		for (int i = 0; i < tmpsize; i = i + 4) {
			int value = getIntFromArray(getBytes(), i);
			value = quicktime.util.EndianOrder
					.flipNativeToBigEndian32(value);
			setIntInArray(tmp, i, value);
		}
		out.write(tmp);
	}

	/** Gets the camera's location */
	public final CameraPlacement getPlacement() {
		CameraPlacement placement = new CameraPlacement();
		System.arraycopy(getBytes(), 0, placement.getBytes(), 0,
				CameraPlacement.kNativeSize);
		return placement;
	}

	/** Sets the camera's location */
	public final void setPlacement(CameraPlacement placement) {
		System.arraycopy(placement.getBytes(), 0, getBytes(), 0,
				CameraPlacement.kNativeSize);
	}

	/** Gets the camera's range */
	public final CameraRange getRange() {
		CameraRange range = new CameraRange();
		System.arraycopy(getBytes(), CameraPlacement.kNativeSize,
				range.getBytes(), 0, CameraRange.kNativeSize);
		return range;
	}

	/** Sets the camera's range */
	public final void setRange(CameraRange range) {
		System.arraycopy(range.getBytes(), 0, getBytes(),
				CameraPlacement.kNativeSize, CameraRange.kNativeSize);
	}

	/** Gets the camera's view port */
	public final CameraViewPort getViewPort() {
		byte[] b = new byte[CameraViewPort.kNativeSize];
		System.arraycopy(getBytes(), CameraPlacement.kNativeSize
				+ CameraRange.kNativeSize, b, 0, b.length);
		return new CameraViewPort(b);
	}

	/**
	 * Sets the camera's view port. The view port is expressed as Origin, Width
	 * and Height values. The Width and Height values state how many world units
	 * (not pixels) the camera should look in the x and y axis from the Origin
	 * value.
	 */
	public final void setViewPort(CameraViewPort viewPort) {
		System.arraycopy(viewPort.getBytes(), 0, getBytes(),
				CameraPlacement.kNativeSize + CameraRange.kNativeSize,
				CameraViewPort.kNativeSize);
	}

	/**
	 * Copies only the first 60 bytes, which are the base camera fields. Subclass fields from
	 * offset 60 on are left as they are. The source must hold at least 60 bytes.
	 */
	final void setCameraBytes(CameraData camera) {
		System.arraycopy(camera.getBytes(), 0, getBytes(), 0, kNativeSize);
	}

	public Object clone() {
		return new CameraData(bytes);
	}

	public String toString() {
		return getClass().getName();
	}

	// Native methods are linked explicitly only on OS code 2
	static {
		if (quicktime.QTSession.isCurrentOS(quicktime.QTSession.kWin32))
			JDirectLinker
					.linkNativeMethods(CameraData.class);
	}
}

package quicktime.qd;

import quicktime.util.QTByteObject;

/**
 * A QuickDraw color (RGBColor): red, green and blue as unsigned shorts,
 * in native byte order.
 */
public final class QDColor extends QTByteObject {

	/** The size of an RGBColor. */
	public static final int kNativeSize = 6;

	/** White. */
	public static final QDColor white = full();

	private QDColor() {
		super(kNativeSize);
	}

	private static QDColor full() {
		QDColor c = new QDColor();
		java.util.Arrays.fill(c.getBytes(), (byte)0xff);
		return c;
	}

	/**
	 * Creates a color from the bytes of an RGBColor.
	 * @param b the bytes
	 * @param len the number of bytes to use (6)
	 * @return the color
	 */
	public static QDColor fromArray(byte[] b, int len) {
		QDColor c = new QDColor();
		c.setBytesAt(0, len, b, 0);
		return c;
	}

	/**
	 * Returns the RGBColor itself, the live array that QuickTime reads and fills.
	 * @return the 6 bytes of the RGBColor
	 */
	public byte[] getRGBColor() {
		return getBytes();
	}
}

package quicktime.util;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

/**
 * Utility functions: fixed-point numbers, OSTypes, Pascal and C strings,
 * byte-order flips, memory and event conversions.
 */
public final class QTUtils {
	private QTUtils() {
	}

	// ---- fixed point

	/**
	 * Converts a float to a 16.16 Fixed number, rounding to the nearest value.
	 */
	public static int X2Fix(float x) {
		return (int) Math.round(x * 65536.0);
	}

	/**
	 * Converts a 16.16 Fixed number to a float.
	 */
	public static float Fix2X(int x) {
		return (float) (x / 65536.0);
	}

	/**
	 * Converts a float to an 8.8 ShortFixed number.
	 */
	public static short X2ShortFix(float x) {
		return (short) Math.round(x * 256.0);
	}

	/**
	 * Converts an 8.8 ShortFixed number to a float.
	 */
	public static float ShortFix2X(short x) {
		return (float) (x / 256.0);
	}

	/**
	 * Converts a float to an unsigned 16.16 UnsignedFixed number.
	 */
	public static int X2UFix(float x) {
		return (int) Math.round(x * 65536.0);
	}

	/**
	 * Converts an unsigned 16.16 UnsignedFixed number to a float.
	 */
	public static float UFix2X(int x) {
		return (float) ((x & 0xFFFFFFFFL) / 65536.0);
	}

	// ---- unsigned

	/**
	 * Returns the value of a short taken as unsigned.
	 */
	public static int UShort2Int(short s) {
		return s & 0xFFFF;
	}

	/**
	 * Returns the value of a byte taken as unsigned.
	 */
	public static int UByte2Int(byte b) {
		return b & 0xFF;
	}

	// ---- OSType

	/**
	 * Packs the first four characters of <code>s</code> into an OSType
	 * (padded with spaces if <code>s</code> is shorter).
	 */
	public static int toOSType(String s) {
		int t = 0;
		for (int i = 0; i < 4; i++)
			t = (t << 8) | ((i < s.length() ? s.charAt(i) : ' ') & 0xFF);
		return t;
	}

	/**
	 * Returns the four characters of an OSType.
	 */
	public static String fromOSType(int t) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++)
			c[i] = (char) ((t >>> (24 - 8 * i)) & 0xFF);
		return new String(c);
	}

	// ---- strings

	/**
	 * Converts a String to a Pascal string of at most <code>maxLen</code>
	 * (and 255) characters: a length byte followed by the characters.
	 */
	public static byte[] String2PString(String s, int maxLen) {
		byte[] b = s.getBytes();
		int len = Math.min(Math.min(b.length, maxLen), 255);
		byte[] p = new byte[len + 1];
		p[0] = (byte) len;
		System.arraycopy(b, 0, p, 1, len);
		return p;
	}

	/**
	 * Converts the Pascal string at <code>offset</code> in <code>b</code>
	 * to a String.
	 */
	public static String PString2String(byte[] b, int offset) {
		return new String(b, offset + 1, b[offset] & 0xFF);
	}

	/**
	 * Converts a String to a zero-terminated C string.
	 */
	public static byte[] String2CString(String s) {
		byte[] b = s.getBytes();
		byte[] c = new byte[b.length + 1];
		System.arraycopy(b, 0, c, 0, b.length);
		return c;
	}

	// ---- memory

	/** Memory below which <code>checkFreeMemory</code> reports memFullErr. */
	private static final long kMinFreeMemory = 1024 * 1024;

	/**
	 * Runs the garbage collector and pending finalizers, so that the
	 * QuickTime memory held by unreachable objects is released. The finalizers
	 * are not waited for while the caller holds the session's termination lock,
	 * which they take.
	 */
	public static void reclaimMemory() {
		System.gc();
		if (!Thread.holdsLock(quicktime.QTSession.terminationLock()))
			System.runFinalization();
	}

	/**
	 * Throws memFullErr (-108) if less than 1 MB of memory is available.
	 */
	public static void checkFreeMemory() throws UtilException {
		Runtime rt = Runtime.getRuntime();
		long available = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
		if (available < kMinFreeMemory)
			throw new UtilException(-108);
	}

	// ---- events

	/**
	 * Converts AWT event modifiers (<code>InputEvent</code> masks) to Mac OS
	 * event modifiers (cmdKey, shiftKey, optionKey, controlKey).
	 */
	public static int convertEventModifier(int modifiers) {
		int m = 0;
		if ((modifiers & InputEvent.META_MASK) != 0)
			m |= 0x0100; // cmdKey
		if ((modifiers & InputEvent.SHIFT_MASK) != 0)
			m |= 0x0200; // shiftKey
		if ((modifiers & InputEvent.ALT_MASK) != 0)
			m |= 0x0800; // optionKey
		if ((modifiers & InputEvent.CTRL_MASK) != 0)
			m |= 0x1000; // controlKey
		return m;
	}

	/**
	 * Converts an AWT key code to a Mac OS character code: the arrow,
	 * navigation, return and delete keys get their Mac codes, other keys
	 * keep their value.
	 */
	public static int convertKeyValue(int key) {
		switch (key) {
			case KeyEvent.VK_LEFT:      return 0x1C;
			case KeyEvent.VK_RIGHT:     return 0x1D;
			case KeyEvent.VK_UP:        return 0x1E;
			case KeyEvent.VK_DOWN:      return 0x1F;
			case KeyEvent.VK_HOME:      return 0x01;
			case KeyEvent.VK_END:       return 0x04;
			case KeyEvent.VK_PAGE_UP:   return 0x0B;
			case KeyEvent.VK_PAGE_DOWN: return 0x0C;
			case KeyEvent.VK_ENTER:     return 0x0D;
			case KeyEvent.VK_DELETE:    return 0x7F;
			default:                    return key;
		}
	}

	// ---- endian

	/**
	 * Reverses the byte order of a short.
	 */
	public static short endianFlip16(short value) {
		return Short.reverseBytes(value);
	}

	/**
	 * Reverses the byte order of an int.
	 */
	public static int endianFlip32(int value) {
		return Integer.reverseBytes(value);
	}

	/**
	 * Reverses the byte order of a long.
	 */
	public static long endianFlip64(long value) {
		return Long.reverseBytes(value);
	}

	/**
	 * Flips in place the fields that <code>desc</code> describes, in the
	 * data from <code>offset</code> on.
	 * @param data a <code>QTByteObject</code> or a <code>byte[]</code>
	 * @param offset where the described structure starts in <code>data</code>
	 * @param desc which fields to flip
	 * @exception UtilException paramErr if <code>data</code> is of another type
	 * or a described field lies outside it
	 */
	public static void endianFlip(Object data, int offset, EndianDescriptor desc) throws UtilException {
		byte[] b = bytesOf(data);
		flip(b, offset, b.length - offset, desc);
	}

	/**
	 * Copies <code>src</code> from <code>srcOff</code> to <code>dst</code>
	 * from <code>dstOff</code>, as many bytes as both hold, and flips the
	 * fields that <code>desc</code> describes in the copy.
	 * @param src a <code>QTByteObject</code> or a <code>byte[]</code>
	 * @param dst a <code>QTByteObject</code> or a <code>byte[]</code>
	 * @exception UtilException paramErr if an argument is of another type
	 * or a described field lies outside the copy
	 */
	public static void endianFlip(Object src, int srcOff, Object dst, int dstOff, EndianDescriptor desc) throws UtilException {
		byte[] s = bytesOf(src);
		byte[] d = bytesOf(dst);
		int len = Math.min(s.length - srcOff, d.length - dstOff);
		if (len < 0)
			throw new UtilException(-50);
		System.arraycopy(s, srcOff, d, dstOff, len);
		flip(d, dstOff, len, desc);
	}

	private static byte[] bytesOf(Object data) throws UtilException {
		if (data instanceof QTByteObject)
			return ((QTByteObject) data).getBytes();
		if (data instanceof byte[])
			return (byte[]) data;
		throw new UtilException(-50);
	}

	private static void flip(byte[] b, int off, int len, EndianDescriptor desc) throws UtilException {
		if (off < 0 || len < 0)
			throw new UtilException(-50);
		switch (desc.getFormatFlag()) {
			case EndianDescriptor.kFlipAllFields16:
				flipFields(b, off, 2, len / 2);
				break;
			case EndianDescriptor.kFlipAllFields32:
				flipFields(b, off, 4, len / 4);
				break;
			case EndianDescriptor.kFlipAllFields64:
				flipFields(b, off, 8, len / 8);
				break;
			case EndianDescriptor.kFlipSpecifiedFields:
				for (Enumeration e = desc.flipSpecs(); e != null && e.hasMoreElements(); ) {
					EndianFlipSpec spec = (EndianFlipSpec) e.nextElement();
					int width = spec.getSizeFlag();
					int count = spec.getNumberOfFlips();
					if (width != 2 && width != 4 && width != 8)
						throw new UtilException(-50);
					if (spec.getOffset() < 0 || spec.getOffset() + width * count > len)
						throw new UtilException(-50);
					flipFields(b, off + spec.getOffset(), width, count);
				}
				break;
			default: // kFlipNoFields
				break;
		}
	}

	/** Reverses the bytes of <code>count</code> consecutive fields of <code>width</code> bytes. */
	private static void flipFields(byte[] b, int off, int width, int count) {
		for (int n = 0; n < count; n++, off += width) {
			for (int i = 0, j = width - 1; i < j; i++, j--) {
				byte t = b[off + i];
				b[off + i] = b[off + j];
				b[off + j] = t;
			}
		}
	}
}

package quicktime.util;

import quicktime.QTSession;

/**
 * Convenience class for data exchange between Java 
 * and QuickTime.
 * This class provides methods to convert all data necessary 
 * for exchanging data between the QuickTime for Java API 
 * on Windows and the QuickTime for Java API run on a 
 * Mac OS or any other supported platform. The goal of 
 * this class is to allow you to write your program in a 
 * platform-independent way.
 */
public final class EndianOrder
{
	/**
	 * All members are static, so the class is never instantiated.
	 */
	private EndianOrder()
	{
	}
	

	/**
	 * This is evaluated once, when the class is initialized. Win32 counts as little-endian, and
	 * every other OS counts as big-endian.
	 */
	private static final boolean isLittleEndian = QTSession.isCurrentOS(QTSession.kWin32);
	
	/**
	 * Returns true if the native order is little-endian like on Windows.
	 * @see #isNativeBigEndian
	 */
	public static boolean isNativeLittleEndian()
	{
		return isLittleEndian;
	}
	
	/**
	 * Returns true if the native order is big-endian like on MacOS.
	 * On a Windows system, this method returns false.
	 * @see #isNativeLittleEndian
	 */
	public static boolean isNativeBigEndian()
	{
		// This is the exact negation of isLittleEndian, so exactly one of the two predicates is
		// true on any host.
		return isLittleEndian ? false : true;
	}
	
	/**
	 * Makes 16 bit values that are read by the QTJ Java VM from native 
	 * order, big endian order. On Windows, this switches the two lowest 
	 * bytes of the short, analogous to what the <code>endianFlip16()</code> 
	 * function in <a href="QTUtils.html"><code>QTUtils</code></a> does. 
	 * On MacOS, the value passed is returned unchanged.
	 */
	public static short flipNativeToBigEndian16(short value)
	{
		// A byte swap is its own inverse, so the native-to-big and big-to-native methods share the
		// same body. For example, swapping the two bytes of 0x1234 gives 0x3412. Only a
		// little-endian host changes the value.
		return isNativeLittleEndian() ? QTUtils.endianFlip16(value) : value;
	}

	/**
	 * Makes 16 bit values that were read by the platform from big endian 
	 * order, native order. On Windows, this switches the two lowest bytes 
	 * of the short, analogous to what the <code>endianFlip16()</code> 
	 * function from <a href="QTUtils.html"><code>QTUtils</code></a> does. 
	 * On MacOS, the value passed is returned unchanged.
	 */
	public static short flipBigEndianToNative16(short value)
	{
		return isNativeLittleEndian() ? QTUtils.endianFlip16(value) : value;
	}

	/**
	 * Makes 16 bit values that are read by the platform from native order, 
	 * little endian order. On Windows, this is a no-op. On MacOS, 
	 * it switches the two lowest bytes of the short, analogous to what the 
	 * <code>endianFlip16()</code> function from <a href="QTUtils.html"><code>QTUtils</code></a> 
	 * does.
	 */
	public static short flipNativeToLittleEndian16(short value)
	{
		// Little-endian targets swap only on a big-endian host. On Win32 the value is returned
		// unchanged.
		return isNativeBigEndian() ? QTUtils.endianFlip16(value) : value;
	}
	
	/**
	 * Makes 16 bit values that were read by the QTJ Java VM from 
	 * little endian order, native order. On Windows, this is a no-op. 
	 * On MacOS, it switches the two lowest bytes of the short, 
	 * analogous to what the <code>endianFlip16()</code> function from 
	 * <a href="QTUtils.html"><code>QTUtils</code></a> does.
	 */
	public static short flipLittleEndianToNative16(short value)
	{
		return isNativeBigEndian() ? QTUtils.endianFlip16(value) : value;
	}

	// ----------- 32

	/**
	 * Makes 32 bit values that are read by the QTJ Java VM from native 
	 * order, big endian order. On Windows, this switches the four bytes 
	 * of the int, analogous to what the <code>endianFlip32()</code> 
	 * function in <a href="QTUtils.html"><code>QTUtils</code></a> does. 
	 * On MacOS, the value passed is returned unchanged.
	 */
	public static int flipNativeToBigEndian32(int value)
	{
		// Same rule as the 16-bit pair: the value goes through QTUtils.endianFlip32 only on a
		// little-endian host, otherwise it is returned as is.
		return isNativeLittleEndian() ? QTUtils.endianFlip32(value) : value;
	}

	/**
	 * Makes 32 bit values that were read by the platform from big endian 
	 * order, native order. On Windows, this switches the four bytes 
	 * of the int, analogous to what the <code>endianFlip32()</code> 
	 * function from <a href="QTUtils.html"><code>QTUtils</code></a> does. 
	 * On MacOS, the value passed is returned unchanged.
	 */
	public static int flipBigEndianToNative32(int value)
	{
		return isNativeLittleEndian() ? QTUtils.endianFlip32(value) : value;
	}

	/**
	 * Makes 32 bit values that are read by the platform from native order, 
	 * little endian order. On Windows, this is a no-op. On MacOS, 
	 * it switches the four bytes of the int, analogous to what the 
	 * <code>endianFlip32()</code> function from <a href="QTUtils.html"><code>QTUtils</code></a> 
	 * does.
	 */
	public static int flipNativeToLittleEndian32(int value)
	{
		// Same rule as the 16-bit pair: the value goes through QTUtils.endianFlip32 only on a
		// big-endian host.
		return isNativeBigEndian() ? QTUtils.endianFlip32(value) : value;
	}
	
	/**
	 * Makes 32 bit values that were read by the QTJ Java VM from 
	 * little endian order, native order. On Windows, this is a no-op. 
	 * On MacOS, it switches the four bytes of the int, 
	 * analogous to what the <code>endianFlip32()</code> function from 
	 * <a href="QTUtils.html"><code>QTUtils</code></a> does.
	 */
	public static int flipLittleEndianToNative32(int value)
	{
		return isNativeBigEndian() ? QTUtils.endianFlip32(value) : value;
	}
	
	// ----------- 64

	/**
	 * Makes 64 bit values that are read by the QTJ Java VM from native 
	 * order, big endian order. On Windows, this switches the eight bytes 
	 * of the long, analogous to what the <code>endianFlip64()</code> 
	 * function in <a href="QTUtils.html"><code>QTUtils</code></a> does. 
	 * On MacOS, the value passed is returned unchanged.
	 */
	public static long flipNativeToBigEndian64(long value)
	{
		// The 64-bit methods follow the same host test as the 16- and 32-bit ones, using
		// QTUtils.endianFlip64.
		return isNativeLittleEndian() ? QTUtils.endianFlip64(value) : value;
	}

	/**
	 * Makes 64 bit values that were read by the platform from big endian 
	 * order, native order. On Windows, this switches the eight bytes 
	 * of the long, analogous to what the <code>endianFlip64()</code> 
	 * function from <a href="QTUtils.html"><code>QTUtils</code></a> does. 
	 * On MacOS, the value passed is returned unchanged.
	 */
	public static long flipBigEndianToNative64(long value)
	{
		return isNativeLittleEndian() ? QTUtils.endianFlip64(value) : value;
	}

	/**
	 * Makes 64 bit values that are read by the platform from native order, 
	 * little endian order. On Windows, this is a no-op. On MacOS, 
	 * it switches the eight bytes of the long, analogous to what the 
	 * <code>endianFlip64()</code> function from <a href="QTUtils.html"><code>QTUtils</code></a> 
	 * does.
	 */
	public static long flipNativeToLittleEndian64(long value)
	{
		return isNativeBigEndian() ? QTUtils.endianFlip64(value) : value;
	}
	
	/**
	 * Makes 64 bit values that were read by the QTJ Java VM from 
	 * little endian order, native order. On Windows, this is a no-op. 
	 * On MacOS, it switches the eight bytes of the long, 
	 * analogous to what the <code>endianFlip64()</code> function from 
	 * <a href="QTUtils.html"><code>QTUtils</code></a> does.
	 */
	public static long flipLittleEndianToNative64(long value)
	{
		return isNativeBigEndian() ? QTUtils.endianFlip64(value) : value;
	}
	
	/**
	 * Flips the byte order of a piece of data stored in memory
	 * between platforms. The data flipped is done as flipNativeToBigEndian.
	 * For more information, see <a href="QTUtils.html#endianFlip"><code>QTUtils.endianFlip()</code></a>
	 */
	public static void flipNativeToBigEndian(Object data, int size, EndianDescriptor desc)
         throws UtilException
	{
		// The data is flipped in place. When no flip is needed, neither size nor desc is looked
		// at, so a bad descriptor or size raises UtilException only on a host where
		// QTUtils.endianFlip is reached.
		if (isNativeLittleEndian())
			QTUtils.endianFlip(data, size, desc);
	}
	
	/**
	 * Flips the byte order of a piece of data stored in memory
	 * between platforms. The data flipped is done as flipBigEndianToNative.
	 * For more information, see <a href="QTUtils.html#endianFlip"><code>QTUtils.endianFlip()</code></a>
	 */
	public static void flipBigEndianToNative(Object data, int size, EndianDescriptor desc)
         throws UtilException
	{
		if (isNativeLittleEndian())
			QTUtils.endianFlip(data, size, desc);
	}
	
	/**
	 * Flips the byte order of a piece of data stored in memory
	 * between platforms. The data flipped is done as flipNativeToLittleEndian.
	 * For more information, see <a href="QTUtils.html#endianFlip"><code>QTUtils.endianFlip()</code></a>
	 */
	public static void flipNativeToLittleEndian(Object data, int size, EndianDescriptor desc)
         throws UtilException
	{
		// This is the mirror case: the flip runs only on a big-endian host.
		if (isNativeBigEndian())
			QTUtils.endianFlip(data, size, desc);
	}
	
	/**
	 * Flips the byte order of a piece of data stored in memory
	 * between platforms. The data flipped is done as flipLittleEndianToNative.
	 * For more information, see <a href="QTUtils.html#endianFlip"><code>QTUtils.endianFlip()</code></a>
	 */
	public static void flipLittleEndianToNative(Object data, int size, EndianDescriptor desc)
         throws UtilException
	{
		if (isNativeBigEndian())
			QTUtils.endianFlip(data, size, desc);
	}
	
	// ----- same but doing arraycopys

	/**
	 * Flips the byte order of a piece of data stored in memory
	 * between platforms. The data flipped is done as flipNativeToBigEndian.
	 * For more information, see 
	 * <a href="QTUtils.html#endianFlip(java.lang.Object, int, java.lang.Object, int, quicktime.util.EndianDescriptor)"><code>QTUtils.endianFlip()</code></a>
	 */
	public static void flipNativeToBigEndian(Object src, int srcOff, Object dst, int dstOff, EndianDescriptor desc)
         throws UtilException
	{
		// When no flip is needed, QTUtils.endianFlip is not called at all, so dst is left exactly
		// as it was and nothing from src is copied into it.
		if (isNativeLittleEndian())
			QTUtils.endianFlip(src, srcOff, dst, dstOff, desc);
	}
	
	/**
	 * Flips the byte order of a piece of data stored in memory
	 * between platforms. The data flipped is done as flipBigEndianToNative.
	 * For more information, see 
	 * <a href="QTUtils.html#endianFlip(java.lang.Object, int, java.lang.Object, int, quicktime.util.EndianDescriptor)"><code>QTUtils.endianFlip()</code></a>
	 */
	public static void flipBigEndianToNative(Object src, int srcOff, Object dst, int dstOff, EndianDescriptor desc)
         throws UtilException
	{
		if (isNativeLittleEndian())
			QTUtils.endianFlip(src, srcOff, dst, dstOff, desc);
	}
	
	/**
	 * Flips the byte order of a piece of data stored in memory
	 * between platforms. The data flipped is done as flipNativeToLittleEndian.
	 * For more information, see 
	 * <a href="QTUtils.html#endianFlip(java.lang.Object, int, java.lang.Object, int, quicktime.util.EndianDescriptor)"><code>QTUtils.endianFlip()</code></a>
	 */
	public static void flipNativeToLittleEndian(Object src, int srcOff, Object dst, int dstOff, EndianDescriptor desc)
         throws UtilException
	{
		// Same as above, with the flip running only on a big-endian host; otherwise dst is not
		// written.
		if (isNativeBigEndian())
			QTUtils.endianFlip(src, srcOff, dst, dstOff, desc);
	}
	
	/**
	 * Flips the byte order of a piece of data stored in memory
	 * between platforms. The data flipped is done as flipLittleEndianToNative.
	 * For more information, see 
	 * <a href="QTUtils.html#endianFlip(java.lang.Object, int, java.lang.Object, int, quicktime.util.EndianDescriptor)"><code>QTUtils.endianFlip()</code></a>
	 */
	public static void flipLittleEndianToNative(Object src, int srcOff, Object dst, int dstOff, EndianDescriptor desc)
         throws UtilException
	{
		if (isNativeBigEndian())
			QTUtils.endianFlip(src, srcOff, dst, dstOff, desc);
	}
}

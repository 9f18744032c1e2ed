package qtml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for QuickTime's Memory Manager and for the memory primitives of QTJava.dll.
 * It keeps a simulated 32-bit address space in little-endian order (the native order
 * of QTML): Ptrs are blocks, a Handle is the address of a master pointer that holds
 * the address of its block, so that pointer arithmetic on the ids works. A Ptr grows
 * in place or not at all; a Handle's block moves when it must grow and is not locked.
 * It also keeps the table of QuickTime's objects (movies, tracks, ...), each with an
 * id that is the address of a block of its own.
 * <p>
 * The Memory Manager functions report their result through MemError, kept per thread
 * so that a finalizer disposing of a block does not overwrite another thread's result.
 */
public final class Memory {
	/** The Memory Manager's result codes. */
	static final short noErr = 0, memFullErr = -108, nilHandleErr = -109, memWZErr = -111;
	/** The end of the simulated address space. */
	private static final long LIMIT = 0x7fff0000L;

	private static final TreeMap blocks = new TreeMap();
	private static final Map objects = new HashMap();
	private static final Set handles = new HashSet();
	private static final Set locked = new HashSet();
	private static final ThreadLocal memErr = new ThreadLocal();
	private static int next = 0x10000;

	private Memory() {
	}

	/**
	 * Allocates a cleared block of size bytes and returns its address.
	 * @throws OutOfMemoryError if it does not fit in the address space or in Java's heap
	 */
	public static synchronized int alloc(int size) {
		long end = (long)next + Math.max(size, 1);
		room(size, end);
		int addr = next;
		blocks.put(Integer.valueOf(addr), new byte[size]);
		next = (int)align(end);
		return addr;
	}

	/** Checks that a block of size bytes ending at end fits in the address space and in Java's heap. */
	private static void room(int size, long end) {
		Runtime r = Runtime.getRuntime();
		if (size < 0 || end > LIMIT || size > r.maxMemory() - (r.totalMemory() - r.freeMemory()))
			throw new OutOfMemoryError("no room for " + size + " bytes");
	}

	private static long align(long end) {
		return (end + 15) & ~15L;
	}

	/** Frees the block at addr. */
	public static synchronized void free(int addr) {
		blocks.remove(Integer.valueOf(addr));
		objects.remove(Integer.valueOf(addr));
	}

	/** Returns the size of the block at addr, or -1 if none starts there. */
	public static synchronized int size(int addr) {
		byte[] b = (byte[])blocks.get(Integer.valueOf(addr));
		return b == null ? -1 : b.length;
	}

	/**
	 * Resizes the block at addr in place, keeping its contents.
	 * @throws IllegalStateException if it would grow into the block that follows it
	 * @throws OutOfMemoryError if it would grow past the address space
	 */
	public static synchronized void resize(int addr, int size) {
		byte[] old = array(addr);
		if (old == null)
			throw new IllegalArgumentException("no block at 0x" + Integer.toHexString(addr));
		long end = (long)addr + Math.max(size, 1);
		Integer after = (Integer)blocks.higherKey(Integer.valueOf(addr));
		if (after != null && end > after.intValue())
			throw new IllegalStateException("block 0x" + Integer.toHexString(addr) + " cannot grow in place");
		room(size, end);
		if (after == null)
			next = (int)Math.max(next, align(end));
		byte[] b = new byte[size];
		System.arraycopy(old, 0, b, 0, Math.min(size, old.length));
		blocks.put(Integer.valueOf(addr), b);
	}

	/** Returns the block holding len bytes from addr. */
	private static synchronized Map.Entry block(int addr, int len) {
		Map.Entry e = blocks.floorEntry(Integer.valueOf(addr));
		if (e == null || (long)addr + len > (long)((Integer)e.getKey()).intValue() + ((byte[])e.getValue()).length)
			throw new IllegalArgumentException("bad address 0x" + Integer.toHexString(addr) + " for " + len + " bytes");
		return e;
	}

	/** Copies len bytes from addr to dst[off]. */
	public static void read(int addr, byte[] dst, int off, int len) {
		if (len <= 0)
			return;
		Map.Entry e = block(addr, len);
		System.arraycopy((byte[])e.getValue(), addr - ((Integer)e.getKey()).intValue(), dst, off, len);
	}

	/** Copies len bytes from src[off] to addr. */
	public static void write(int addr, byte[] src, int off, int len) {
		if (len <= 0)
			return;
		Map.Entry e = block(addr, len);
		System.arraycopy(src, off, (byte[])e.getValue(), addr - ((Integer)e.getKey()).intValue(), len);
	}

	/** Returns the number of bytes from addr to the end of the block holding it; 0 if no block holds it. */
	public static synchronized int extent(int addr) {
		Map.Entry e = blocks.floorEntry(Integer.valueOf(addr));
		return e == null ? 0 : Math.max(0, ((Integer)e.getKey()).intValue() + ((byte[])e.getValue()).length - addr);
	}

	/** Returns the array of the block that starts at addr: the memory itself, not a copy. */
	public static synchronized byte[] array(int addr) {
		return (byte[])blocks.get(Integer.valueOf(addr));
	}

	/** Returns the value of size bytes at addr, little-endian. */
	public static long get(int addr, int size) {
		byte[] b = new byte[size];
		read(addr, b, 0, size);
		return get(b, 0, size);
	}

	/** Stores the low size bytes of value at addr, little-endian. */
	public static void set(int addr, int size, long value) {
		byte[] b = new byte[size];
		set(b, 0, size, value);
		write(addr, b, 0, size);
	}

	/** Returns the value of size bytes of an array at off, little-endian. */
	public static long get(byte[] b, int off, int size) {
		long v = 0;
		for (int i = size - 1; i >= 0; i--)
			v = (v << 8) | (b[off + i] & 0xff);
		return v;
	}

	/** Stores the low size bytes of value in an array at off, little-endian. */
	public static void set(byte[] b, int off, int size, long value) {
		for (int i = 0; i < size; i++, value >>= 8)
			b[off + i] = (byte)value;
	}

	/** Returns the value of size bytes at the byte offset off of an int array seen as little-endian memory. */
	public static long get(int[] a, int off, int size) {
		long v = 0;
		for (int i = off + size - 1; i >= off; i--)
			v = (v << 8) | ((a[i >> 2] >>> ((i & 3) * 8)) & 0xff);
		return v;
	}

	/** Returns the bytes of a block from addr to its end. */
	public static byte[] bytes(int addr, int len) {
		byte[] b = new byte[len];
		read(addr, b, 0, len);
		return b;
	}

	// ---- handles

	/** Makes a handle to a cleared block of size bytes. */
	public static int newHandle(int size) {
		int p = alloc(size);
		int h = alloc(4);
		set(h, 4, p);
		synchronized (Memory.class) {
			handles.add(Integer.valueOf(h));
		}
		return h;
	}

	/** Returns the address of a handle's block. */
	public static int deref(int h) {
		return (int)get(h, 4);
	}

	/** Returns true if h is a handle that has not been disposed of. */
	public static synchronized boolean isHandle(int h) {
		return handles.contains(Integer.valueOf(h));
	}

	/** Returns the size of a handle's block, or -1 if h is no handle. */
	public static int handleSize(int h) {
		return isHandle(h) ? size(deref(h)) : -1;
	}

	/** Resizes a handle's block, keeping its contents; the block moves if it cannot grow in place. */
	public static synchronized void setHandleSize(int h, int size) {
		int p = deref(h);
		try {
			resize(p, size);
		} catch (IllegalStateException e) {
			int q = alloc(size);
			System.arraycopy(array(p), 0, array(q), 0, Math.min(size, size(p)));
			set(h, 4, q);
			free(p);
		}
	}

	/** Disposes of a handle and its block. */
	public static synchronized void disposeHandle(int h) {
		if (handles.remove(Integer.valueOf(h)))
			free(deref(h));
		locked.remove(Integer.valueOf(h));
		free(h);
	}

	/** Returns a copy of a handle's bytes. */
	public static byte[] handleBytes(int h) {
		return bytes(deref(h), handleSize(h));
	}

	// ---- the object table

	/** Registers a QuickTime object and returns its id, the address of a block of size bytes. */
	public static synchronized int register(Object o, int size) {
		int id = alloc(size);
		objects.put(Integer.valueOf(id), o);
		return id;
	}

	/** Returns the object with the id, or null. */
	public static synchronized Object object(int id) {
		return objects.get(Integer.valueOf(id));
	}

	/** Disposes of the object with the id. */
	public static void dispose(int id) {
		free(id);
	}

	// ---- the Memory Manager

	/** Returns the result of the last Memory Manager call on this thread. */
	public static short MemError() {
		Short err = (Short)memErr.get();
		return err == null ? noErr : err.shortValue();
	}

	private static short result(short err) {
		memErr.set(Short.valueOf(err));
		return err;
	}

	/** Checks a handle: nilHandleErr for 0, memWZErr for what is no (longer a) handle. */
	private static short check(int h) {
		return result(h == 0 ? nilHandleErr : isHandle(h) ? noErr : memWZErr);
	}

	/** Checks a Ptr: memWZErr unless a block that is no handle starts at p. */
	private static short checkPtr(int p) {
		return result(size(p) < 0 || isHandle(p) ? memWZErr : noErr);
	}

	/** Allocates a handle or a Ptr; 0 and memFullErr if it does not fit. */
	private static int allocate(int size, boolean handle) {
		try {
			int a = handle ? newHandle(size) : alloc(size);
			result(noErr);
			return a;
		} catch (OutOfMemoryError e) {
			result(memFullErr);
			return 0;
		}
	}

	/** Blocks come cleared, so NewHandle and NewHandleClear are the same. */
	public static int NewHandle(int size) {
		return allocate(size, true);
	}

	public static int NewHandleClear(int size) {
		return allocate(size, true);
	}

	public static void DisposeHandle(int h) {
		if (check(h) == noErr)
			disposeHandle(h);
	}

	/** Returns the size of a handle's block; 0 if h is no handle. */
	public static int GetHandleSize(int h) {
		return check(h) == noErr ? handleSize(h) : 0;
	}

	/** Resizes a handle's block, keeping its contents; a locked block that cannot grow in place gives memFullErr. */
	public static synchronized void SetHandleSize(int h, int size) {
		if (check(h) != noErr)
			return;
		try {
			if (locked.contains(Integer.valueOf(h)))
				resize(deref(h), size);
			else
				setHandleSize(h, size);
		} catch (IllegalStateException e) {
			result(memFullErr);
		} catch (OutOfMemoryError e) {
			result(memFullErr);
		}
	}

	public static synchronized void HLock(int h) {
		if (check(h) == noErr)
			locked.add(Integer.valueOf(h));
	}

	/** Blocks never move while locked, so locking high is locking. */
	public static void HLockHi(int h) {
		HLock(h);
	}

	public static synchronized void HUnlock(int h) {
		if (check(h) == noErr)
			locked.remove(Integer.valueOf(h));
	}

	/** Replaces the handle in h[0] with a new handle holding a copy of its block. */
	public static short HandToHand(int[] h) {
		if (check(h[0]) != noErr)
			return MemError();
		byte[] b = handleBytes(h[0]);
		int copy = NewHandle(b.length);
		if (copy != 0) {
			write(deref(copy), b, 0, b.length);
			h[0] = copy;
		}
		return MemError();
	}

	/** Makes a new handle, in dstHndl[0], holding a copy of size bytes at srcPtr. */
	public static short PtrToHand(int srcPtr, int[] dstHndl, int size) {
		byte[] b = new byte[Math.max(size, 0)];
		read(srcPtr, b, 0, b.length);
		dstHndl[0] = NewHandle(size);
		if (dstHndl[0] != 0)
			write(deref(dstHndl[0]), b, 0, b.length);
		return MemError();
	}

	/** Appends the block of src to the block of dst. */
	public static synchronized short HandAndHand(int src, int dst) {
		if (check(src) != noErr || check(dst) != noErr)
			return MemError();
		byte[] b = handleBytes(src);
		int size = handleSize(dst);
		SetHandleSize(dst, size + b.length);
		if (MemError() == noErr)
			write(deref(dst) + size, b, 0, b.length);
		return MemError();
	}

	/** Blocks come cleared, so NewPtr and NewPtrClear are the same. */
	public static int NewPtr(int size) {
		return allocate(size, false);
	}

	public static int NewPtrClear(int size) {
		return allocate(size, false);
	}

	public static void DisposePtr(int p) {
		if (checkPtr(p) == noErr)
			free(p);
	}

	/** Resizes a Ptr in place, keeping its contents; memFullErr if it cannot grow there. */
	public static void SetPtrSize(int p, int size) {
		if (checkPtr(p) != noErr)
			return;
		try {
			resize(p, size);
		} catch (IllegalStateException e) {
			result(memFullErr);
		} catch (OutOfMemoryError e) {
			result(memFullErr);
		}
	}

	/** Copies size bytes from src to dst; the ranges may overlap. */
	public static void BlockMoveData(int src, int dst, int size) {
		byte[] b = new byte[Math.max(size, 0)];
		read(src, b, 0, b.length);
		write(dst, b, 0, b.length);
		result(noErr);
	}

	public static void BlockMove(int src, int dst, int size) {
		BlockMoveData(src, dst, size);
	}

	// ---- the primitives of QTJava.dll: numbers in arrays and at addresses, in native order

	public static short getShortFromArray(byte[] b, int off) { return (short)get(b, off, 2); }
	public static int getIntFromArray(byte[] b, int off) { return (int)get(b, off, 4); }
	public static long getLongFromArray(byte[] b, int off) { return get(b, off, 8); }
	public static float getFloatFromArray(byte[] b, int off) { return Float.intBitsToFloat((int)get(b, off, 4)); }
	public static double getDoubleFromArray(byte[] b, int off) { return Double.longBitsToDouble(get(b, off, 8)); }
	public static void setShortInArray(byte[] b, int off, short v) { set(b, off, 2, v); }
	public static void setIntInArray(byte[] b, int off, int v) { set(b, off, 4, v); }
	public static void setLongInArray(byte[] b, int off, long v) { set(b, off, 8, v); }
	public static void setFloatInArray(byte[] b, int off, float v) { set(b, off, 4, Float.floatToRawIntBits(v)); }
	public static void setDoubleInArray(byte[] b, int off, double v) { set(b, off, 8, Double.doubleToRawLongBits(v)); }

	// int arrays (IntEncodedImage): the offset is in bytes, over the ints as little-endian memory
	public static byte getByteFromArray(int[] a, int off) { return (byte)get(a, off, 1); }
	public static short getShortFromArray(int[] a, int off) { return (short)get(a, off, 2); }
	public static int getIntFromArray(int[] a, int off) { return (int)get(a, off, 4); }

	// at an address: ptr + offset
	public static byte getByteFromPointer(int p, int off) { return (byte)get(p + off, 1); }
	public static short getShortFromPointer(int p, int off) { return (short)get(p + off, 2); }
	public static int getIntFromPointer(int p, int off) { return (int)get(p + off, 4); }
	public static long getLongFromPointer(int p, int off) { return get(p + off, 8); }
	public static float getFloatFromPointer(int p, int off) { return Float.intBitsToFloat((int)get(p + off, 4)); }
	public static double getDoubleFromPointer(int p, int off) { return Double.longBitsToDouble(get(p + off, 8)); }
	public static void setByteInPointer(int p, int off, byte v) { set(p + off, 1, v); }
	public static void setShortInPointer(int p, int off, short v) { set(p + off, 2, v); }
	public static void setIntInPointer(int p, int off, int v) { set(p + off, 4, v); }
	public static void setLongInPointer(int p, int off, long v) { set(p + off, 8, v); }
	public static void setFloatInPointer(int p, int off, float v) { set(p + off, 4, Float.floatToRawIntBits(v)); }

	// in a handle's block: *h + offset
	public static byte getByteFromHandle(int h, int off) { return getByteFromPointer(deref(h), off); }
	public static short getShortFromHandle(int h, int off) { return getShortFromPointer(deref(h), off); }
	public static int getIntFromHandle(int h, int off) { return getIntFromPointer(deref(h), off); }

	// copies; len counts bytes, also for int arrays, whose index counts ints
	public static void copyPointerToArray(int p, int off, byte[] dst, int dstOff, int len) {
		read(p + off, dst, dstOff, len);
	}

	public static void copyArrayToPointer(byte[] src, int srcOff, int p, int off, int len) {
		write(p + off, src, srcOff, len);
	}

	public static void copyPointerToArray(int p, int off, int[] dst, int dstIndex, int len) {
		byte[] b = bytes(p + off, Math.max(len, 0));
		for (int i = 0; i < b.length; i++) {
			int k = dstIndex + (i >> 2), shift = (i & 3) * 8;
			dst[k] = (dst[k] & ~(0xff << shift)) | ((b[i] & 0xff) << shift);
		}
	}

	public static void copyArrayToPointer(int[] src, int srcIndex, int p, int off, int len) {
		byte[] b = new byte[Math.max(len, 0)];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)(src[srcIndex + (i >> 2)] >>> ((i & 3) * 8));
		write(p + off, b, 0, b.length);
	}
}

package qtml;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for QuickTime's Memory Manager and for the memory primitives of QTJava.dll.
 * It keeps a simulated 32-bit address space in little-endian order (the native order
 * of QTML): Ptrs are blocks, a Handle is the address of a master pointer that holds
 * the address of its block, so that pointer arithmetic on the ids works. It also
 * keeps the table of QuickTime's objects (movies, tracks, ...), each with an id that
 * is the address of a block of its own.
 */
public final class Memory {
	private static final TreeMap blocks = new TreeMap();
	private static final Map objects = new HashMap();
	private static final Map handleState = new HashMap();
	private static int next = 0x10000;

	private Memory() {
	}

	/** Allocates a cleared block of size bytes and returns its address. */
	public static synchronized int alloc(int size) {
		int addr = next;
		blocks.put(Integer.valueOf(addr), new byte[Math.max(size, 0)]);
		next += (Math.max(size, 1) + 15) & ~15;
		return addr;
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

	/** Resizes the block at addr in place, keeping its contents. */
	public static synchronized void resize(int addr, int size) {
		byte[] old = (byte[])blocks.get(Integer.valueOf(addr));
		byte[] b = new byte[size];
		System.arraycopy(old, 0, b, 0, Math.min(size, old.length));
		blocks.put(Integer.valueOf(addr), b);
	}

	private static synchronized Map.Entry block(int addr) {
		Map.Entry e = blocks.floorEntry(Integer.valueOf(addr));
		if (e == null || addr - ((Integer)e.getKey()).intValue() >= Math.max(((byte[])e.getValue()).length, 1))
			throw new IllegalArgumentException("bad address 0x" + Integer.toHexString(addr));
		return e;
	}

	/** Copies len bytes from addr to dst[off]. */
	public static void read(int addr, byte[] dst, int off, int len) {
		if (len <= 0)
			return;
		Map.Entry e = block(addr);
		System.arraycopy((byte[])e.getValue(), addr - ((Integer)e.getKey()).intValue(), dst, off, len);
	}

	/** Copies len bytes from src[off] to addr. */
	public static void write(int addr, byte[] src, int off, int len) {
		if (len <= 0)
			return;
		Map.Entry e = block(addr);
		System.arraycopy(src, off, (byte[])e.getValue(), addr - ((Integer)e.getKey()).intValue(), len);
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

	/** Returns the bytes of a block from addr to its end. */
	public static byte[] bytes(int addr, int len) {
		byte[] b = new byte[len];
		read(addr, b, 0, len);
		return b;
	}

	// ---- handles

	/** Makes a handle to a cleared block of size bytes. */
	public static int newHandle(int size) {
		int h = alloc(4);
		set(h, 4, alloc(size));
		return h;
	}

	/** Returns the address of a handle's block. */
	public static int deref(int h) {
		return (int)get(h, 4);
	}

	/** Returns the size of a handle's block, or -1 if h is no handle. */
	public static int handleSize(int h) {
		return size(h) == 4 ? size(deref(h)) : -1;
	}

	/** Resizes a handle's block, keeping its contents. */
	public static void setHandleSize(int h, int size) {
		resize(deref(h), size);
	}

	/** Disposes of a handle and its block. */
	public static void disposeHandle(int h) {
		if (size(h) == 4)
			free(deref(h));
		free(h);
	}

	/** Makes a handle that holds a copy of the bytes. */
	public static int handleOf(byte[] data) {
		int h = newHandle(data.length);
		write(deref(h), data, 0, data.length);
		return h;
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
}

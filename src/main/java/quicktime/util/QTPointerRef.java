package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;

/**
 * A reference to a block of memory of a known size: a Memory Manager
 * pointer, a structure, or part of a locked handle.
 * <p>
 * The offsets that the accessors take are byte offsets from the start of
 * the block. Values are read and written in native byte order.
 */
public class QTPointerRef extends QTObject implements QuickTimeLib {
	static { if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(QTPointerRef.class); }

	/**
	 * Wraps existing memory.
	 * @param ptr the address of the memory
	 * @param size its size in bytes
	 * @param owner the object the memory belongs to
	 */
	protected QTPointerRef(int ptr, int size, Object owner) {
		super(ptr, owner);
		this.size = size;
	}

	/**
	 * Allocates a new pointer (NewPtr or NewPtrClear), which is disposed
	 * when this object is finalized. Memory this class did not allocate is
	 * left to its owner.
	 * @param size the size in bytes
	 * @param clear true to fill the memory with zeros
	 */
	protected QTPointerRef(int size, boolean clear) throws QTException {
		this(allocate(size, clear), size, null);
		// Only memory allocated here is marked; wrapped memory is never disposed by this object.
		allocated = true;
	}

	private static int allocate(int size, boolean clear) throws UtilException {
		int p = clear ? NewPtrClear(size) : NewPtr(size);
		int err = MemError();
		if (err != 0 || p == 0)
			throw new UtilException(err != 0 ? err : -108);
		return p;
	}

	private int size;
	private boolean allocated;

	/**
	 * Disposes the pointer (DisposePtr) if this object allocated it.
	 */
	protected void _dispose() throws QTException {
		if (allocated)
			DisposePtr(_ID());
	}

	/** Records a new size after the memory was resized. */
	void setPointerSize(int size) {
		this.size = size;
	}

	/**
	 * Returns the size of the memory in bytes.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Returns a copy of the memory.
	 */
	public byte[] getBytes() {
		byte[] b = new byte[getSize()];
		copyPointerToArray(_ID(), 0, b, 0, b.length);
		return b;
	}

	/**
	 * Copies <code>len</code> bytes of <code>src</code>, from
	 * <code>srcOffset</code>, into the memory at <code>offset</code>.
	 */
	public void copyFromArray(int offset, byte[] src, int srcOffset, int len) {
		copyArrayToPointer(src, srcOffset, _ID(), offset, len);
	}

	/**
	 * Copies <code>len</code> ints of <code>src</code>, from index
	 * <code>srcOffset</code>, into the memory at byte <code>offset</code>.
	 */
	public void copyFromArray(int offset, int[] src, int srcOffset, int len) {
		copyArrayToPointer(src, srcOffset, _ID(), offset, len * 4);
	}

	/**
	 * Copies <code>len</code> bytes from the memory at <code>offset</code>
	 * into <code>dst</code> at <code>dstOffset</code>.
	 */
	public void copyToArray(int offset, byte[] dst, int dstOffset, int len) {
		copyPointerToArray(_ID(), offset, dst, dstOffset, len);
	}

	/**
	 * Copies <code>len</code> ints from the memory at byte <code>offset</code>
	 * into <code>dst</code> from index <code>dstOffset</code>.
	 */
	public void copyToArray(int offset, int[] dst, int dstOffset, int len) {
		// len counts ints, so 4 ints read 16 bytes.
		copyPointerToArray(_ID(), offset, dst, dstOffset, len * 4);
	}

	/**
	 * Copies <code>size</code> bytes from <code>offset</code> into a new
	 * pointer and returns its address.
	 */
	public int makeAndCopyPtr(int offset, int size) {
		// The caller owns the new pointer; this object does not keep track of it. Neither offset
		// nor size is checked against this block.
		int p = NewPtr(size);
		if (p == 0)
			throw new QTRuntimeException(MemError());
		BlockMoveData(_ID() + offset, p, size);
		return p;
	}

	// accessors

	/** Copies <code>len</code> bytes from <code>srcpos</code> into <code>bytes</code> at <code>destpos</code>. */
	protected void getBytesAt(int srcpos, int len, byte[] bytes, int destpos) {
		copyPointerToArray(_ID(), srcpos, bytes, destpos, len);
	}

	/** Copies <code>len</code> bytes of <code>bytes</code>, from <code>srcpos</code>, into the memory at <code>pos</code>. */
	protected void setBytesAt(int pos, int len, byte[] bytes, int srcpos) {
		copyArrayToPointer(bytes, srcpos, _ID(), pos, len);
	}

	/** Gets a byte at the offset <code>ofs</code>. */
	protected byte getByteAt(int ofs) {
		return getByteFromPointer(_ID(), ofs);
	}

	/** Gets a short at the offset <code>ofs</code>. */
	protected short getShortAt(int ofs) {
		return getShortFromPointer(_ID(), ofs);
	}

	/** Gets an int at the offset <code>ofs</code>. */
	protected int getIntAt(int ofs) {
		return getIntFromPointer(_ID(), ofs);
	}

	/** Gets a long at the offset <code>ofs</code>. */
	protected long getLongAt(int ofs) {
		return getLongFromPointer(_ID(), ofs);
	}

	/** Gets a float at the offset <code>ofs</code>. */
	protected float getFloatAt(int ofs) {
		return getFloatFromPointer(_ID(), ofs);
	}

	/** Gets a double at the offset <code>ofs</code>. */
	protected double getDoubleAt(int ofs) {
		return getDoubleFromPointer(_ID(), ofs);
	}

	/** Sets a byte at the offset <code>ofs</code>. */
	protected void setByteAt(int ofs, byte value) {
		setByteInPointer(_ID(), ofs, value);
	}

	/** Sets a short at the offset <code>ofs</code>. */
	protected void setShortAt(int ofs, short value) {
		setShortInPointer(_ID(), ofs, value);
	}

	/** Sets an int at the offset <code>ofs</code>. */
	protected void setIntAt(int ofs, int value) {
		setIntInPointer(_ID(), ofs, value);
	}

	/** Sets a long at the offset <code>ofs</code>. */
	protected void setLongAt(int ofs, long value) {
		setLongInPointer(_ID(), ofs, value);
	}

	/**
	 * Gets the zero-terminated C string at the offset <code>ofs</code>.
	 * @exception UtilException if the string is not terminated within the memory
	 */
	protected String getCStringAt(int ofs) throws UtilException {
		int size = getSize();
		int len = 0;
		// The scan stops at the end of the memory so it never reads past it.
		while (ofs + len < size && getByteAt(ofs + len) != 0)
			len++;
		// Reaching the end means no terminator was found. With size 8 and ofs 5, non-zero bytes at
		// 5, 6 and 7 give len 3, and 5 + 3 >= 8 throws. A zero byte right at ofs gives "".
		if (ofs + len >= size)
			throw new UtilException(-50);
		byte[] bb = new byte[len];
		getBytesAt(ofs, len, bb, 0);
		// The bytes are decoded with the platform's default charset.
		return new String(bb);
	}

	/**
	 * Gets the Pascal string at the offset <code>ofs</code>.
	 * @exception UtilException if the string runs past the end of the memory
	 */
	protected String getPStringAt(int ofs) throws UtilException {
		// The mask reads the length byte as unsigned, so a length of 200 is not taken as -56.
		int len = getByteAt(ofs) & 0xFF;
		// The length byte plus len characters must lie inside the memory: ofs 2 with length 5
		// needs 8 bytes.
		if (ofs + 1 + len > getSize())
			throw new UtilException(-50);
		byte[] bb = new byte[len];
		getBytesAt(ofs + 1, len, bb, 0);
		return new String(bb);
	}

	// native methods
	private static native int NewPtr(int size);
	private static native int NewPtrClear(int size);
	private static native short MemError();
	private static native void DisposePtr(int p);
	private static native void BlockMoveData(int src, int dst, int size);
	private static native byte getByteFromPointer(int ptr, int offset);
	private static native short getShortFromPointer(int ptr, int offset);
	private static native int getIntFromPointer(int ptr, int offset);
	private static native long getLongFromPointer(int ptr, int offset);
	private static native float getFloatFromPointer(int ptr, int offset);
	private static native double getDoubleFromPointer(int ptr, int offset);
	private static native void setByteInPointer(int ptr, int offset, byte value);
	private static native void setShortInPointer(int ptr, int offset, short value);
	private static native void setIntInPointer(int ptr, int offset, int value);
	private static native void setLongInPointer(int ptr, int offset, long value);
	private static native void copyPointerToArray(int ptr, int offset, byte[] array, int arrayOffset, int len);
	private static native void copyPointerToArray(int ptr, int offset, int[] array, int arrayIndex, int len);
	private static native void copyArrayToPointer(byte[] array, int arrayOffset, int ptr, int offset, int len);
	private static native void copyArrayToPointer(int[] array, int arrayIndex, int ptr, int offset, int len);
}

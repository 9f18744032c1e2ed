package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.CompressionDialog;
import quicktime.std.qtcomponents.SCInfo;
import quicktime.std.qtcomponents.SCSequence;

/**
 * A reference to a Memory Manager handle: the address of a master pointer
 * that holds the address of a relocatable block.
 * <p>
 * The offsets that the accessors take are byte offsets from the start of
 * the block. Values are read and written in native byte order.
 * <p>
 * <code>isLocked()</code> reports whether the handle was locked through
 * <code>lock()</code> or <code>lockHigh()</code>; methods that lock the
 * handle only to reach its block (<code>toQTPointer</code>,
 * <code>lockAndDeref</code>) leave that flag alone.
 */
public class QTHandleRef extends QTObject implements QuickTimeLib {
	static { if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(QTHandleRef.class); }

	/**
	 * Returns the settings state of a compression dialog as a handle
	 * (SCGetInfo with the info type 'ssta'), or null if there is none.
	 * The caller owns the handle.
	 * @param cd the compression dialog
	 * @return the state handle
	 */
	public static QTHandleRef fromCompressionDialogState(CompressionDialog cd) throws StdQTException {
		int[] h = new int[1];
		// Any non-zero status is thrown before the handle is looked at, so a null return only ever
		// means the dialog has no state.
		StdQTException.checkError(SCGetInfo(QTObject.ID(cd), 1936946273 /* 'ssta' */, h));
		// A null owner makes this object dispose the handle when it is finalized, which is why the
		// caller owns it.
		return h[0] == 0 ? null : new QTHandleRef(h[0], null, false);
	}

	/**
	 * Compresses one frame of a sequence (SCCompressSequenceFrame). The data
	 * handle in the result belongs to the compression dialog.
	 * @param seq the sequence begun on an image compression dialog
	 * @param src the graphics holding the frame
	 * @param cropRect the part of <code>src</code> to compress, or null for all of it
	 * @return the compressed data, its size and whether it is a key frame
	 */
	public static SCInfo fromSCSequence(SCSequence seq, QDGraphics src, QDRect cropRect) throws QTException {
		int[] data = new int[1];
		int[] dataSize = new int[1];
		short[] notSyncFlag = new short[1];
		// src is made the current graphics world for the compression call.
		SetGWorld gw = new SetGWorld(src);
		int err = SCCompressSequenceFrame(QTObject.ID(seq.getDialog()), QTObject.ID(src.getPixMap()),
				(cropRect != null) ? cropRect.getRect() : null, data, dataSize, notSyncFlag);
		// The graphics world is restored before the status is checked, so a failed compression
		// does not leave src current.
		gw.reset();
		StdQTException.checkError(err);
		// A non-null owner keeps this object from disposing the data handle when it is finalized.
		return new SCInfo(new QTHandleRef(data[0], seq, false), dataSize[0], notSyncFlag[0]);
	}

	/**
	 * Wraps an existing handle.
	 * @param h the handle
	 * @param owner the object the handle belongs to; if null the handle is
	 * disposed when this object is finalized
	 * @param locked whether the handle is to be reported as locked
	 */
	protected QTHandleRef(int h, Object owner, boolean locked) {
		super(h, owner);
		this.locked = locked;
	}

	/**
	 * Allocates a new handle (NewHandle or NewHandleClear).
	 * @param size the size of the block in bytes
	 * @param clear true to fill the block with zeros
	 */
	protected QTHandleRef(int size, boolean clear) throws QTException {
		this(allocate(size, clear), null, false);
	}

	private static int allocate(int size, boolean clear) throws UtilException {
		// MemError is read right after the allocation, before any other Memory Manager call can
		// replace it.
		int h = clear ? NewHandleClear(size) : NewHandle(size);
		int err = MemError();
		// A zero handle with no error is still a failure, reported as -108.
		if (err != 0 || h == 0)
			throw new UtilException(err != 0 ? err : -108);
		return h;
	}

	private boolean locked;

	/**
	 * Disposes the handle (DisposeHandle).
	 */
	protected void _dispose() throws QTException {
		DisposeHandle(_ID());
	}

	/** Returns the address of the block. */
	private final int deref() {
		// The master pointer is read again on every call because the block can move whenever it is
		// unlocked. Never cache this address across calls that may allocate.
		return getIntFromPointer(_ID(), 0);
	}

	/** Returns the block, where it is now, as a pointer: it reads strings the same way. */
	private QTPointerRef block() {
		// The pointer is only good while the block stays where it is, so use it within a single
		// call. It never frees the block, because it did not allocate it.
		return new QTPointerRef(deref(), getSize(), this);
	}

	/**
	 * Returns the size of the handle in bytes.
	 */
	public int getSize() {
		return GetHandleSize(_ID());
	}

	/**
	 * Locks the handle so that its block does not move.
	 */
	public void lock() {
		// The flag is set only after the native lock, so isLocked() never reports a lock that has
		// not happened.
		doLock();
		locked = true;
	}

	/**
	 * Moves the block high in the heap and locks it.
	 */
	public void lockHigh() {
		HLockHi(_ID());
		locked = true;
	}

	/**
	 * Unlocks the handle.
	 */
	public void unlock() {
		doUnlock();
		locked = false;
	}

	/**
	 * Returns true if the handle was locked with <code>lock()</code> or
	 * <code>lockHigh()</code> (or was wrapped as locked) and not unlocked since.
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Locks the block natively (HLock). Subclasses lock their own way.
	 */
	protected void doLock() {
		HLock(_ID());
	}

	/**
	 * Unlocks the block natively (HUnlock). Subclasses unlock their own way.
	 */
	protected void doUnlock() {
		HUnlock(_ID());
	}

	/**
	 * Locks the handle natively and returns the address of its block plus
	 * <code>offset</code>.
	 */
	public int lockAndDeref(int offset) {
		// The flag is left alone here. The native lock stays until unlock() or doUnlock() is
		// called.
		doLock();
		return deref() + offset;
	}

	/**
	 * Locks the handle natively and returns a pointer to its whole block.
	 * The pointer is valid while the handle stays locked.
	 */
	public QTPointerRef toQTPointer() {
		return toQTPointer(0, getSize());
	}

	/**
	 * Locks the handle natively and returns a pointer to <code>size</code>
	 * bytes of its block, starting at <code>offset</code>.
	 */
	public QTPointerRef toQTPointer(int offset, int size) {
		// This uses the native lock without setting the flag, so the pointer stays valid until
		// unlock() is called. The pointer never disposes the block: QTPointerRef frees only memory
		// it allocated itself.
		return new QTPointerRef(lockAndDeref(offset), size, this);
	}

	/**
	 * Copies the handle into a new handle (HandToHand) and returns it.
	 */
	public int makeAndCopyHandle() {
		// HandToHand takes the source in h[0] and puts the new copy in its place, leaving this
		// handle untouched. The caller owns the copy.
		int[] h = { _ID() };
		int err = HandToHand(h);
		if (err != 0)
			throw new QTRuntimeException(err);
		return h[0];
	}

	/**
	 * Copies <code>size</code> bytes from <code>offset</code> into a new
	 * handle (PtrToHand) and returns it.
	 */
	public int makeAndCopyHandle(int offset, int size) {
		int[] h = new int[1];
		// the block is locked while PtrToHand allocates, which may move it
		int err = PtrToHand(lockAndDeref(offset), h, size);
		// lockAndDeref leaves the flag alone, so a true flag means the caller locked the handle;
		// that lock is kept. The unlock comes before the error check, so it also happens when
		// PtrToHand fails.
		if (!isLocked())
			unlock();
		if (err != 0)
			throw new QTRuntimeException(err);
		return h[0];
	}

	/**
	 * Returns a copy of the contents of the handle.
	 */
	public byte[] getBytes() {
		byte[] b = new byte[getSize()];
		copyPointerToArray(deref(), 0, b, 0, b.length);
		return b;
	}

	/**
	 * Copies <code>len</code> bytes of <code>src</code>, from
	 * <code>srcOffset</code>, into the handle at <code>offset</code>.
	 */
	public void copyFromArray(int offset, byte[] src, int srcOffset, int len) {
		copyArrayToPointer(src, srcOffset, deref(), offset, len);
	}

	/**
	 * Copies <code>len</code> ints of <code>src</code>, from index
	 * <code>srcOffset</code>, into the handle at byte <code>offset</code>.
	 */
	public void copyFromArray(int offset, int[] src, int srcOffset, int len) {
		// len counts ints, so it is turned into bytes: 3 ints copy 12 bytes.
		copyArrayToPointer(src, srcOffset, deref(), offset, len * 4);
	}

	/**
	 * Copies <code>len</code> bytes from the handle at <code>offset</code>
	 * into <code>dst</code> at <code>dstOffset</code>.
	 */
	public void copyToArray(int offset, byte[] dst, int dstOffset, int len) {
		copyPointerToArray(deref(), offset, dst, dstOffset, len);
	}

	/**
	 * Copies <code>len</code> bytes of <code>src</code>, from
	 * <code>srcOffset</code>, into this handle at <code>offset</code>.
	 */
	public void copyFromHandle(int offset, QTHandleRef src, int srcOffset, int len) {
		// Both blocks are dereferenced unlocked and no offset is checked against either size. Keep
		// anything that can allocate out of this call.
		BlockMoveData(src.deref() + srcOffset, deref() + offset, len);
	}

	// accessors

	/** Copies <code>len</code> bytes from the handle at <code>srcpos</code> into <code>bytes</code> at <code>destpos</code>. */
	protected void getBytesAt(int srcpos, int len, byte[] bytes, int destpos) {
		copyPointerToArray(deref(), srcpos, bytes, destpos, len);
	}

	/** Copies <code>len</code> bytes of <code>bytes</code>, from <code>srcpos</code>, into the handle at <code>pos</code>. */
	protected void setBytesAt(int pos, int len, byte[] bytes, int srcpos) {
		copyArrayToPointer(bytes, srcpos, deref(), pos, len);
	}

	/** Gets a byte at the offset <code>ofs</code>. */
	protected byte getByteAt(int ofs) {
		return getByteFromPointer(deref(), ofs);
	}

	/** Gets a short at the offset <code>ofs</code>. */
	protected short getShortAt(int ofs) {
		return getShortFromPointer(deref(), ofs);
	}

	/** Gets an int at the offset <code>ofs</code>. */
	protected int getIntAt(int ofs) {
		return getIntFromPointer(deref(), ofs);
	}

	/** Gets a long at the offset <code>ofs</code>. */
	protected long getLongAt(int ofs) {
		return getLongFromPointer(deref(), ofs);
	}

	/** Sets a byte at the offset <code>ofs</code>. */
	protected void setByteAt(int ofs, byte value) {
		setByteInPointer(deref(), ofs, value);
	}

	/** Sets a short at the offset <code>ofs</code>. */
	protected void setShortAt(int ofs, short value) {
		setShortInPointer(deref(), ofs, value);
	}

	/** Sets an int at the offset <code>ofs</code>. */
	protected void setIntAt(int ofs, int value) {
		setIntInPointer(deref(), ofs, value);
	}

	/** Sets a long at the offset <code>ofs</code>. */
	protected void setLongAt(int ofs, long value) {
		setLongInPointer(deref(), ofs, value);
	}

	/**
	 * Gets the zero-terminated C string at the offset <code>ofs</code>.
	 * @exception UtilException if the string is not terminated within the handle
	 */
	protected String getCStringAt(int ofs) throws UtilException {
		// The bounds used are this handle's current size, so a string that runs to the end of the
		// block is refused.
		return block().getCStringAt(ofs);
	}

	/**
	 * Writes <code>s</code>, at most <code>len</code> characters of it, as a
	 * C string at the offset <code>ofs</code>.
	 * @exception UtilException if the string and its terminator do not fit
	 */
	protected void setCStringAt(int ofs, int len, String s) throws UtilException {
		// The string is cut to len characters before the size check, so a short s asks for only
		// the room it needs.
		len = Math.min(len, s.length());
		// The terminator needs a byte too: ofs 10 with 5 characters needs a handle of at least 16
		// bytes.
		if (ofs + len + 1 > getSize())
			throw new UtilException(-50);
		setBytesAt(ofs, len, s.getBytes(), 0);
		setByteAt(ofs + len, (byte) 0);
	}

	/**
	 * Gets the Pascal string at the offset <code>ofs</code>.
	 * @exception UtilException if the string runs past the end of the handle
	 */
	protected String getPStringAt(int ofs) throws UtilException {
		return block().getPStringAt(ofs);
	}

	/**
	 * Writes <code>s</code>, at most <code>len</code> (and 255) characters
	 * of it, as a Pascal string at the offset <code>ofs</code>.
	 * @exception UtilException if the string does not fit
	 */
	protected void setPStringAt(int ofs, int len, String s) throws UtilException {
		// A Pascal length fits in one byte, so at most 255 characters are written whatever len
		// says.
		len = Math.min(Math.min(len, s.length()), 255);
		// The length byte counts too: ofs 0 with 255 characters needs 256 bytes.
		if (ofs + 1 + len > getSize())
			throw new UtilException(-50);
		setByteAt(ofs, (byte) len);
		setBytesAt(ofs + 1, len, s.getBytes(), 0);
	}

	// native methods
	private static native int NewHandle(int size);
	private static native int NewHandleClear(int size);
	private static native short MemError();
	private static native void DisposeHandle(int h);
	private static native int GetHandleSize(int h);
	private static native void HLock(int h);
	private static native void HLockHi(int h);
	private static native void HUnlock(int h);
	private static native short HandToHand(int[] h);
	private static native short PtrToHand(int srcPtr, int[] dstHndl, int size);
	private static native void BlockMoveData(int src, int dst, int size);
	private static native byte getByteFromPointer(int ptr, int offset);
	private static native short getShortFromPointer(int ptr, int offset);
	private static native int getIntFromPointer(int ptr, int offset);
	private static native long getLongFromPointer(int ptr, int offset);
	private static native void setByteInPointer(int ptr, int offset, byte value);
	private static native void setShortInPointer(int ptr, int offset, short value);
	private static native void setIntInPointer(int ptr, int offset, int value);
	private static native void setLongInPointer(int ptr, int offset, long value);
	private static native void copyPointerToArray(int ptr, int offset, byte[] array, int arrayOffset, int len);
	private static native void copyArrayToPointer(byte[] array, int arrayOffset, int ptr, int offset, int len);
	private static native void copyArrayToPointer(int[] array, int arrayIndex, int ptr, int offset, int len);
	private static native int SCGetInfo(int ci, int infoType, int[] info);
	private static native int SCCompressSequenceFrame(int ci, int src, byte[] srcRect, int[] data, int[] dataSize, short[] notSyncFlag);
}

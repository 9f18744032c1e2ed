package quicktime.util;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.sound.SoundComponentData;

/**
 * A Memory Manager pointer that can be resized.
 */
public class QTPointer extends QTPointerRef implements QuickTimeLib {
	static { if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(QTPointer.class); }

	/**
	 * Returns the sound buffer of a <code>SoundComponentData</code>, or null
	 * if it has none. The size is sampleCount * numChannels * sampleSize / 8.
	 */
	public static QTPointer fromSCData(SoundComponentData data) {
		// The buffer address is the int at byte offset 20 of the structure's bytes. Zero means
		// there is no buffer, and null is returned.
		int p = getIntFromArray(data.getBytes(), 20);
		if (p == 0)
			return null;
		// The size is in bytes: 512 samples × 2 channels × 16 bits / 8 = 2048.
		return new QTPointer(p, data.getSampleCount() * data.getNumChannels() * data.getSampleSize() / 8, data);
	}

	/**
	 * Allocates a pointer holding a copy of <code>bytes</code>.
	 */
	public QTPointer(byte[] bytes) throws QTException {
		this(bytes.length, false);
		// An empty array gives a zero-size pointer with nothing copied.
		copyFromArray(0, bytes, 0, bytes.length);
	}

	/**
	 * Allocates a pointer of <code>size</code> bytes.
	 * @param clear true to fill it with zeros
	 */
	public QTPointer(int size, boolean clear) throws QTException {
		super(size, clear);
	}

	/**
	 * Wraps existing memory.
	 * @param ptr the address of the memory
	 * @param size its size in bytes
	 * @param owner the object the memory belongs to
	 */
	protected QTPointer(int ptr, int size, Object owner) {
		super(ptr, size, owner);
	}

	/**
	 * Disposes the pointer (DisposePtr).
	 */
	protected void _dispose() throws QTException {
		DisposePtr(_ID());
	}

	/**
	 * Resizes the pointer (SetPtrSize).
	 */
	public void setSize(int size) throws UtilException {
		SetPtrSize(_ID(), size);
		// The new size is recorded only if MemError reports success. On failure getSize() still
		// matches the memory.
		int err = MemError();
		if (err != 0)
			throw new UtilException(err);
		setPointerSize(size);
	}

	// native methods
	private static native void DisposePtr(int p);
	private static native void SetPtrSize(int p, int size);
	private static native short MemError();
	private static native int getIntFromArray(byte[] data, int offset);
}

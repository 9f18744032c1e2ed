package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.qtcomponents.TimeCodeDef;
import quicktime.std.qtcomponents.TimeCodeDescription;
import quicktime.std.qtcomponents.TimeCodeInfo;
import quicktime.std.qtcomponents.TimeCodeTime;
import quicktime.std.qtcomponents.TimeCoder;

/**
 * A Memory Manager handle that can be resized and appended to.
 */
public class QTHandle extends QTHandleRef implements QuickTimeLib {
	static { if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(QTHandle.class); }

	/**
	 * Returns the data handle a graphics importer reads from
	 * (GraphicsImportGetDataHandle), or null if it has none.
	 * The handle belongs to the importer.
	 */
	public static QTHandle fromGraphicsImporterData(GraphicsImporter gi) throws StdQTException {
		int[] h = new int[1];
		StdQTException.checkError(GraphicsImportGetDataHandle(QTObject.ID(gi), h));
		// A zero handle gives null. Otherwise gi is the owner, so the handle is not disposed when
		// this wrapper is finalized.
		return h[0] == 0 ? null : new QTHandle(h[0], gi, false);
	}

	/**
	 * Returns the aliased data reference of a graphics importer
	 * (GraphicsImportGetAliasedDataReference), or null if it has none.
	 * The handle belongs to the importer.
	 */
	public static QTHandle fromGraphicsImporterAlias(GraphicsImporter gi) throws StdQTException {
		int[] h = new int[1];
		int[] type = new int[1];
		StdQTException.checkError(GraphicsImportGetAliasedDataReference(QTObject.ID(gi), h, type));
		return h[0] == 0 ? null : new QTHandle(h[0], gi, false);
	}

	/**
	 * Returns a copy of the extension of the given type of a sound description
	 * (GetSoundDescriptionExtension).
	 */
	public static QTHandle fromSoundDescription(SoundDescription desc, int type) throws StdQTException {
		int[] h = new int[1];
		StdQTException.checkError(GetSoundDescriptionExtension(QTObject.ID(desc), h, type));
		// The wrapper has no owner, so the copy is disposed when this object is finalized. Unlike
		// the other factories, this one does not turn a zero handle into null.
		return new QTHandle(h[0], null, false);
	}

	/**
	 * Returns the time code at the current time of a time coder's media
	 * (TCGetCurrentTimeCode).
	 */
	public static TimeCodeInfo fromTimeCoderCurrent(TimeCoder tc) throws StdQTException {
		int[] frameNum = new int[1];
		TimeCodeDef def = new TimeCodeDef();
		TimeCodeTime time = new TimeCodeTime();
		int[] srcRef = new int[1];
		StdQTException.checkError(TCGetCurrentTimeCode(QTObject.ID(tc), frameNum, def.getBytes(), time.getBytes(), srcRef));
		return makeInfo(frameNum[0], def, time, srcRef[0]);
	}

	/**
	 * Returns the time code at the given media time of a time coder's media
	 * (TCGetTimeCodeAtTime).
	 */
	public static TimeCodeInfo fromTimeCoderTime(TimeCoder tc, int mediaTime) throws StdQTException {
		int[] frameNum = new int[1];
		TimeCodeDef def = new TimeCodeDef();
		TimeCodeTime time = new TimeCodeTime();
		int[] srcRef = new int[1];
		StdQTException.checkError(TCGetTimeCodeAtTime(QTObject.ID(tc), mediaTime, frameNum, def.getBytes(), time.getBytes(), srcRef));
		return makeInfo(frameNum[0], def, time, srcRef[0]);
	}

	/** The record holds a counter when the definition has the tcCounter flag. */
	private static TimeCodeInfo makeInfo(int frameNum, TimeCodeDef def, TimeCodeTime time, int srcRef) {
		// A zero source reference gives null user data. Otherwise the handle is wrapped with no
		// owner.
		QTHandle userData = srcRef == 0 ? null : new QTHandle(srcRef, null, false);
		// With the tcCounter flag set, the first four bytes of the record are read as an int
		// counter instead of a TimeCodeTime.
		if ((def.getFlags() & 8) != 0)
			return new TimeCodeInfo(frameNum, def, getIntFromArray(time.getBytes(), 0), userData);
		return new TimeCodeInfo(frameNum, def, time, userData);
	}

	/**
	 * Returns the source reference of a time code description (TCGetSourceRef).
	 */
	public static QTHandle fromTimeCoderSource(TimeCoder tc, TimeCodeDescription desc) throws StdQTException {
		int[] h = new int[1];
		StdQTException.checkError(TCGetSourceRef(QTObject.ID(tc), QTObject.ID(desc), h));
		return h[0] == 0 ? null : new QTHandle(h[0], null, false);
	}

	/**
	 * Allocates an empty handle.
	 */
	public QTHandle() throws QTException {
		// An empty handle has size 0 and is not cleared.
		this(0, false);
	}

	/**
	 * Allocates a handle of <code>size</code> bytes.
	 * @param clear true to fill it with zeros
	 */
	public QTHandle(int size, boolean clear) throws QTException {
		super(size, clear);
	}

	/**
	 * Allocates a handle holding a copy of <code>bytes</code>.
	 */
	public QTHandle(byte[] bytes) throws QTException {
		// A null array throws NullPointerException before anything is allocated. An empty array
		// gives a handle of size 0.
		this(bytes.length, false);
		copyFromArray(0, bytes, 0, bytes.length);
	}

	/**
	 * Allocates a handle holding a copy of <code>size</code> bytes of
	 * <code>ptr</code>, starting at <code>offset</code> (PtrToHand).
	 */
	public QTHandle(QTPointerRef ptr, int offset, int size) throws QTException {
		// The offset is added to the pointer's address. For example, a pointer at 0x1000 with
		// offset 16 copies from 0x1010. The copy has no owner.
		this(ptrToHand(QTObject.ID(ptr) + offset, size), null, false);
	}

	/**
	 * Wraps an existing handle.
	 * @param h the handle
	 * @param owner the object the handle belongs to; if null the handle is
	 * disposed when this object is finalized
	 * @param locked whether the handle is to be reported as locked
	 */
	protected QTHandle(int h, Object owner, boolean locked) {
		super(h, owner, locked);
	}

	private static int ptrToHand(int p, int size) throws UtilException {
		int[] h = new int[1];
		// PtrToHand returns its error directly, so MemError is not read here.
		int err = PtrToHand(p, h, size);
		if (err != 0)
			throw new UtilException(err);
		return h[0];
	}

	/**
	 * Resizes the handle (SetHandleSize). A locked handle is unlocked while
	 * it is resized.
	 */
	public void setSize(int size) throws UtilException {
		// The lock state is remembered so it can be restored after the handle is unlocked for
		// resizing.
		boolean l = isLocked();
		unlock();
		SetHandleSize(_ID(), size);
		// SetHandleSize returns nothing. Its error is read before relocking, so the error reported
		// belongs to SetHandleSize.
		int err = MemError();
		if (l)
			lock();
		// The lock state is already restored when this throws, on failure as on success.
		if (err != 0)
			throw new UtilException(err);
	}

	/**
	 * Appends the contents of <code>h</code> to this handle (HandAndHand).
	 */
	public void concatenate(QTHandleRef h) throws UtilException {
		boolean l = isLocked();
		unlock();
		// h is the source and this handle is the destination. Its contents are appended here, and
		// h itself is not changed by the append.
		int err = HandAndHand(QTObject.ID(h), _ID());
		if (l)
			lock();
		if (err != 0)
			throw new UtilException(err);
	}

	// native methods
	private static native void SetHandleSize(int h, int size);
	private static native short MemError();
	private static native short HandAndHand(int src, int dst);
	private static native short PtrToHand(int srcPtr, int[] dstHndl, int size);
	private static native int getIntFromArray(byte[] data, int offset);
	private static native int GraphicsImportGetDataHandle(int gi, int[] h);
	private static native int GraphicsImportGetAliasedDataReference(int gi, int[] dataRef, int[] dataRefType);
	private static native short GetSoundDescriptionExtension(int desc, int[] extension, int idType);
	private static native int TCGetCurrentTimeCode(int mh, int[] frameNum, byte[] tcdef, byte[] tcrec, int[] srcRefH);
	private static native int TCGetTimeCodeAtTime(int mh, int mediaTime, int[] frameNum, byte[] tcdef, byte[] tcdata, int[] srcRefH);
	private static native int TCGetSourceRef(int mh, int tcdH, int[] srefH);
}

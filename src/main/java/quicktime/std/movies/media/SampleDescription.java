/*
 * Wraps a native handle that holds a sample description as a flat byte record: an int size at
 * offset 0, an int data format at 4 and a short data reference index at 14. Subclasses lengthen
 * the same record with their own fields past the 16-byte base. They also call this class's makeED
 * and add byte-swap specs for their fields. An instance either allocates a new handle sized to the
 * record, wraps an existing handle, or gets its handle from a movie importer through a native
 * call.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;

public class SampleDescription extends QTHandleRef implements QuickTimeLib, Cloneable
{
	/**
	 * Byte length of the base record; the accessors here touch only offsets 0 to 15.
	 */
	public static final int kNativeSize = 16;

	/**
	 * Built on first request by getEndianDescriptor and reused after that.
	 */
	private static EndianDescriptor ed;

	static
	{
		// Native methods are linked explicitly only when running on Windows.
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(SampleDescription.class);
		}
	}

	/**
	 * Subclasses call this and append specs for their own fields, so the base specs always come
	 * first in a derived descriptor.
	 */
	protected static EndianDescriptor makeED()
	{
		EndianDescriptor endianDescriptor = new EndianDescriptor(0);
		endianDescriptor.addFlipSpec(new EndianFlipSpec(0, 4, 3));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(12, 2, 2));

		return endianDescriptor;
	}

	/**
	 * Subclasses declare their own static field and method with this name, so the descriptor
	 * returned depends on the class named in the call.
	 */
	public static EndianDescriptor getEndianDescriptor()
	{
		if (ed == null) ed = makeED();
		return ed;
	}

	/**
	 * The native call fills both one-element arrays; the media type is not used. checkError throws
	 * on a failing status before any wrapper is made, and the wrapper keeps the importer as owner
	 * with owned set to false.
	 */
	public static SampleDescription fromMovieImporter(MovieImporter importer) throws StdQTException
	{
		int desc[] = new int[1];
		int mediaType[] = new int[1];
		StdQTException.checkError(MovieImportGetSampleDescription(QTObject.ID(importer), desc, mediaType));
		return new SampleDescription(desc[0], importer, false);
	}

	private static native int MovieImportGetSampleDescription(int importer, int[] desc, int[] mediaType);

	/**
	 * Allocates the 16-byte base record with the given format.
	 */
	public SampleDescription(int description) throws QTException
	{
		this(kNativeSize, true, description);
	}

	protected SampleDescription(int id, Object owner, boolean owned)
	{
		super(id, owner, owned);
	}

	/**
	 * The size goes into the first int so the record states its own length; the format follows at
	 * offset 4.
	 */
	protected SampleDescription(int size, boolean init, int dataFormat) throws QTException
	{
		super(size, true);

		setIntAt(0, size);
		setDataFormat(dataFormat);
	}

	public int getSize()
	{
		return getIntAt(0);
	}

	/**
	 * The handle is unlocked before resizing and relocked only if it was locked on entry. If
	 * MemError reports failure, checkError throws before the size field is rewritten or the lock
	 * restored.
	 */
	public void setSize(int length) throws StdQTException
	{
		boolean l = isLocked();
		unlock();
		SetHandleSize(_ID(), length);
		StdQTException.checkError(MemError());
		setIntAt(0, length);
		if (l) lock();
	}

	private static native void SetHandleSize(int handle, int length);

	private static native short MemError();

	public int getDataFormat()
	{
		return getIntAt(4);
	}

	public void setDataFormat(int fmt)
	{
		setIntAt(4, fmt);
	}

	/**
	 * Read as a signed short, so indexes above 32767 come back negative; the setter truncates to a
	 * short the same way.
	 */
	public int getDataRefIndex()
	{
		return getShortAt(14);
	}

	public void setDataRefIndex(int index)
	{
		setShortAt(14, (short) index);
	}

	/**
	 * The result is a plain SampleDescription with no owner and owned set to false; the subclasses
	 * shown override this to keep their type.
	 */
	public Object clone()
	{
		return new SampleDescription(makeAndCopyHandle(), null, false);
	}

	public String toString()
	{
		return getClass().getName() + "[format=" + QTUtils.fromOSType(getDataFormat()) + "]";
	}
}

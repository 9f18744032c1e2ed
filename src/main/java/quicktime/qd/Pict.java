package quicktime.qd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.qtcomponents.ImageCompressionDialog;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.EndianOrder;
import quicktime.util.QTHandleRef;
import quicktime.util.RawEncodedImage;

/**
 * <p>QuickDraw Pictures.</p>
 */
public final class Pict extends QTHandleRef implements QuickTimeLib, Cloneable {

	/**
	 * Not read anywhere in this class.
	 */
	private static int kNativeSize = 10;
	/**
	 * Shared by every Pict. It holds the port a picture is being recorded into, so only one
	 * picture can be open at a time across the whole process.
	 */
	private static transient QDGraphics gw = null;
	// the handle of the open picture, the one that its finalization closes
	private static transient int openPict;

	/** @return a <code>Pict</code> describing the thumbnail image. */
	public static Pict thumbnailFromQDGraphics(QDGraphics graphics, QDRect qdrect, int thumbnailSize) throws QTException
	{
		// Starts as a 4-byte handle that the native call writes the thumbnail into.
		Pict pict = new Pict(4, false);
		SetGWorld gworld = new SetGWorld(graphics);
		// The thumbnail is read from pixel memory, so the pixels are locked only around that call.
		int pixMap = GetGWorldPixMap(QTObject.ID(graphics));
		LockPixels(pixMap);
		short result = MakeThumbnailFromPixMap(pixMap, qdrect.getRect(), 
											  (short) thumbnailSize, QTObject.ID(pict), 0);
		// Unlock the pixels and restore the port before checking the result, so a failure leaves
		// neither the pixels locked nor the port switched.
		UnlockPixels(pixMap);
		gworld.reset();
		QDException.checkError(result);
		return pict;
	}
	
	/**
	 * Call {@link quicktime.std.movies.Track#getPict Track.getPict()}.
	 */
	public static Pict fromTrack(Track track, int time) throws QTException {
		// These getters return only a handle. Failures are reported through GetMoviesError, which
		// must be read right after the call.
		int id = GetTrackPict(QTObject.ID(track), time);
		StdQTException.checkError(GetMoviesError());
		return new Pict(id);
	}

	/**
	 * Call {@link quicktime.std.movies.Movie#getPict Movie.getPict()}.
	 */
	public static Pict fromMovie(Movie movie, int time) throws QTException {
		int id = GetMoviePict(QTObject.ID(movie), time);
		StdQTException.checkError(GetMoviesError());
		return new Pict(id);
	}

	/**
	 * Call {@link quicktime.std.movies.Movie#getPosterPict Movie.getPosterPict()}.
	 */
	public static Pict fromMovie(Movie movie) throws QTException {
		int id = GetMoviePosterPict(QTObject.ID(movie));
		StdQTException.checkError(GetMoviesError());
		return new Pict(id);
	}

	/**
	 * Call {@link quicktime.std.sg.SequenceGrabber#grabPict SequenceGrabber.grabPict()}.
	 */
	public static Pict fromSequenceGrabber(SequenceGrabber sequenceGrabber, QDRect boundsRect, int offscreenDepth, int grabPictFlags) throws QTException {
		int[] picture = new int[1];
		StdQTException.checkError(SGGrabPict(QTObject.ID(sequenceGrabber), picture, boundsRect.getRect(), (short) offscreenDepth, grabPictFlags));
		// A grab that reports no error but yields no picture gives null rather than a Pict.
		if (picture[0] == 0) {
			return null;
		}
		return new Pict(picture[0]);
	}

	/**
	 * Call {@link GraphicsImporter#getAsPicture GraphicsImporter.getAsPicture()}.
	 */
	public static Pict fromGraphicsImporter(GraphicsImporter graphicsImporter) throws QTException {
		int[] picture = new int[1];
		StdQTException.checkError(GraphicsImportGetAsPicture(QTObject.ID(graphicsImporter), picture));
		return new Pict(picture[0]);
	}

	/**
	 * Call {@link ImageCompressionDialog#compressPicture ImageCompressionDialog.compressPicture()}.
	 */
	public static Pict fromImageCompressionDialog(ImageCompressionDialog imageCompressionDialog, Pict srcPicture) throws QTException {
		Pict dstPicture = new Pict(4, true);
		int err = SCCompressPicture(QTObject.ID(imageCompressionDialog), QTObject.ID(srcPicture), QTObject.ID(dstPicture));
		// a result of 1 means the user cancelled the dialog
		if (err == 1) {
			// A cancel is turned into an exception with code -128, so callers see it as a failure
			// rather than an empty result.
			throw new StdQTException(-128);
		}
		StdQTException.checkError(err);
		return dstPicture;
	}

	/**
	 * <p>Constructs a <code>Pict</code> from the contents of the specified
	 * <code>File</code>, skipping its 512-byte header.</p>
	 */
	public static Pict fromFile(File file) throws QTException, IOException
	{
		FileInputStream fis = new FileInputStream(file);
		byte[] bytes;
		try {
			// A file shorter than 512 bytes makes the size negative, and the allocation throws
			// NegativeArraySizeException.
			bytes = new byte[fis.available() - 512];
			fis.skip(512L);
			fis.read(bytes, 0, bytes.length);
		} finally {
			fis.close();
		}
		Pict pict = new Pict(bytes.length, false);
		pict.copyFromArray(0, bytes, 0, bytes.length);
		return pict;
	}

	/**
	 * <p>If you open a <code>Pict</code>, you must close it. It is an error to
	 * attempt to open a <code>Pict</code> while another one is open.
	 * The specified <code>QDGraphics</code> is made active while the
	 * picture is opened.</p>
	 */
	public static Pict open(QDGraphics graphics, OpenCPicParams params) throws QTException
	{
		// Refuse while any picture is open, including one opened on a different QDGraphics.
		if (gw != null) {
			throw new QDException(-9);
		}
		SetGWorld gworld = new SetGWorld(graphics);
		// gw is set before the error check, so the failure path below must clear it again.
		gw = graphics;
		// Remembered so that disposing this Pict closes the recording if it is still open.
		int id = openPict = OpenCPicture(params.getBytes());
		try {
			QDException.checkError(QDError());
		} catch (QTException e) {
			// On failure, restore the port and clear gw so a later open() is not blocked.
			gworld.reset();
			gw = null;
			throw e;
		}
		// The previous port is restored right away. Drawing is recorded only while the caller
		// makes the graphics current; close() makes it current again to finish.
		gworld.reset();
		return new Pict(id);
	}

	private Pict(int pictHandle)
		throws QTException
	{
		super(pictHandle, null, false);
	}

	private Pict(int pictHandle, boolean resizeFlag)
		throws QTException
	{
		super(pictHandle, resizeFlag);
	}


	/** Retrieves the frame measurement of a <code>Pict</code>. */
	public QDRect getPictFrame()
	{
		byte[] rect = new byte[8];
		// The frame rect starts at byte 2, after the leading size short, and is four 2-byte
		// values.
		getBytesAt(2, 8, rect, 0);
		// the stored rect is big-endian; flip each short where needed
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			for (int i=0; i<8; i=i+2) {
				setShortInArray(rect, i,
					EndianOrder.flipNativeToBigEndian16(getShortFromArray(rect,i)));
			}
		}
		return QDRect.fromArray(rect, 8);
	}

	/** Determines if a <code>Pict</code> is open and needs to be closed. */
	public boolean isOpen()
	{
		// Because gw is static, this reports whether any picture is being recorded, not this one
		// in particular.
		return gw == null ? false : true;
	}

	/** Closes an open picture. */
	public void close() throws QDException
	{
		if (gw != null) {
			// ClosePicture acts on the current port, so the recording port is made current for the
			// call and then restored.
			SetGWorld gworld = new SetGWorld(gw);
			ClosePicture();
			gworld.reset();
		}
		// Cleared even when nothing was open, so close() can be called repeatedly.
		gw = null;
	}

	/** The result is returned in a new <code>Pict</code>. */
	public Pict compress(final int quality, final int flags) throws QTException
	{
		if (isOpen()) {
			/** @throws QTException [quicktime.qd.QDException] An open <code>Pict</code> cannot be compressed. */
			throw new QDException(-9);
		}
		Pict compressedPict = new Pict(4, true);
		QDException.checkError(CompressPicture(_ID(), QTObject.ID(compressedPict), quality, flags));
		return compressedPict;
	}

	public Pict fCompress(final int quality, final int flags, final int transparentIndex, final int depth, final int pictCompress, final int reserved) throws QTException {
		if (isOpen()) {
			/** @throws QTException [quicktime.qd.QDException] An open <code>Pict</code> cannot be compressed. */
			throw new QDException(-9);
		}
		Pict compressedPict = new Pict(4, true);
		// The short casts keep only the low 16 bits. For example, a quality of 65537 is passed as
		// 1.
		QDException.checkError(FCompressPicture(_ID(), QTObject.ID(compressedPict), (short) quality, 0, flags, (short) transparentIndex, (short) depth, 0, pictCompress, reserved));
		return compressedPict;
	}

	/** Displays a <code>Pict</code> in the specified <code>QDGraphics</code>. */
	public void draw(QDGraphics graphics, QDRect dstRect) throws QDException
	{
		if (isOpen()) {
			throw new QDException(-9);
		}
		SetGWorld gworld = new SetGWorld(graphics);
		DrawPicture(_ID(), dstRect.getBytes());
		gworld.reset();
		QDException.checkError(QDError());
	}

	/**
	 * <p>Draws a portion of a <code>Pict</code> in a specified
	 * <code>QDGraphics</code>, trimming away the given region.</p>
	 *
	 * @param trimMode
	 * the trim mode
	 *
	 * @param clipRegion
	 * region to trim away
	 */
	public void drawTrimmed(QDGraphics graphics, QDRect dstRect, Region clipRegion, int trimMode) throws QDException
	{
		if (isOpen()) {
			/**
			 * @throws quicktime.qd.QDException An open <code>Pict</code> cannot be
			 * drawn.
			 */
			throw new QDException(-9);
		}
		SetGWorld gworld = new SetGWorld(graphics);
		// trimMode is cast to short, and only its low 16 bits reach the native call.
		short result = DrawTrimmedPicture(_ID(), dstRect.getBytes(), QTObject.ID(clipRegion), (short) trimMode, 0);
		gworld.reset();
		QDException.checkError(result);
	}

	/**
	 * <p>Creates a thumbnail image of this <code>Pict</code>.</p>
	 *
	 * @return a <code>Pict</code> describing the thumbnail image.
	 */
	public Pict makeThumbnail(int thumbnailSize) throws QTException
	{
		if (isOpen()) {
			throw new QDException(-9);
		}
		Pict p = new Pict(4, false);
		QDException.checkError(MakeThumbnailFromPicture(_ID(), (short) thumbnailSize, QTObject.ID(p), 0));
		return p;
	}

	/**
	 * Returns the pixel data associated with this <code>Pict</code>.
	 */
	public RawEncodedImage toEncodedImage() throws QDException
	{
		if (isOpen()) {
			throw new QDException(-9);
		}
		return RawEncodedImage.fromQTHandle(this);
	}

	/**
	 * Writes the <code>Pict</code> to a file.
	 */
	public void writeToFile(File pictFile) throws QDException, IOException
	{
		if (isOpen()) {
			throw new QDException(-9);
		}
		FileOutputStream fos = new FileOutputStream(pictFile);
		// Matches fromFile, which skips these 512 bytes on reading.
		fos.write(new byte[512]); // empty 512-byte file header
		byte[] pictBytes = getBytes();
		fos.write(pictBytes,0,pictBytes.length);
		fos.close();
	}

	public String toString() {
		return super.toString()+"[pictFrame="+getPictFrame()+",isOpen="+isOpen()+"]";
	}

	/**
	 * Only the Pict whose handle was returned by the most recent open() ends the recording when it
	 * is disposed.
	 */
	protected void _dispose()
	{
		try {
			if (_ID() == openPict) close();
		} catch (QDException e) {
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "close");
		}
	}

	private native static int GetGWorldPixMap(int graphics);
	private native static byte LockPixels(int pixMap);
	private native static short MakeThumbnailFromPixMap(int pixMap, byte[] boundsRect, short thumbnailSize, int dstPic, int depth);
	private native static void UnlockPixels(int pixMap);
	private native static int GetTrackPict(int track, int time);
	private native static short GetMoviesError();
	private native static int GetMoviePict(int movie, int time);
	private native static int GetMoviePosterPict(int movie);
	private native static int SGGrabPict(int sequenceGrabber, int[] picture, byte[] rect, short offscreenDepth, int grabPictFlags);
	private native static int GraphicsImportGetAsPicture(int graphicsImporter, int[] picture);
	private native static int SCCompressPicture(int imageCompressor, int srcPicture, int dstPicture);
	private native static int OpenCPicture(byte[] params);
	private native static short QDError();
	private native static void ClosePicture();
	private native static short CompressPicture(int srcPic, int dstPic, int quality, int flags);
	private native static short FCompressPicture(int srcPic, int dstPic, short quality, int rsvd1, int flags, short transparentIndex, short depth, int rsvd2, int pictCompress, int reserved);
	private native static void DrawPicture(int picture, byte[] dstRect);
	private native static short DrawTrimmedPicture(int picture, byte[] dstRect, int clipRgn, short inMask, int reserved);
	private native static short MakeThumbnailFromPicture(int src, int scale, int dst, int depth);
	private native static void setShortInArray(byte[] array, int offset, short val);
	private native static short getShortFromArray(byte[] array, int offset);

	static {
		// Native methods are linked explicitly only on Windows.
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(Pict.class);
		}
	}
}

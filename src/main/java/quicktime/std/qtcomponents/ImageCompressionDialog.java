package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenFile;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.ColorTable;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;

/**
 * A CompressionDialog class specialized for image compression.
 * <p>
 * If you use <code>requestImageSettings()</code> or <code>requestSettings()</code>, a dialog will be
 * displayed where the user can define image compression settings. If you use
 * <code>requestSequenceSettings()</code>, a dialog will be shown where
 * the user can specify how to compress a sequence.
 * <p>
 * Compression options can also be set by calling <code>setInfoXXX()</code>
 * and examined by calling <code>getInfoXXX()</code>.
 *
 * @see		quicktime.std.qtcomponents.SCSequence
 * @see		quicktime.std.image.ImageDescription
 * @see		quicktime.qd.QDGraphics
 */
public final class ImageCompressionDialog extends CompressionDialog implements QuickTimeLib
{
	static
	{
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(ImageCompressionDialog.class);
	}

	/**
	   Instantiates an <code>ImageCompressionDialog</code> object.
	 */
	public ImageCompressionDialog() throws QTException
	{
		// The 'imag' subtype selects the image variant of the compression dialog.
		super(1768776039 /* 'imag' */);
	}

	/**
	   Sets the default compression settings for the specified <code>PixMap</code> object.
	   @param sourcePix <code>PixMap</code> to set default settings for.
	   @param displayDialog <code>true</code> to display a user dialog for the image compression
	    dialog component.
	 */
	public void defaultPixMapSettings(PixMap sourcePix, boolean displayDialog) throws StdQTException
	{
		// The boolean is passed as a short 1 or 0 because the native function takes a 16-bit flag.
		StdQTException.checkError(SCDefaultPixMapSettings(_ID(), ID(sourcePix), (short)(displayDialog ? 1 : 0)));
	}

	/**
	   Sets the default compression settings for the specified <code>Pict</code> object.
	   @param sourcePict <code>Pict</code> to set default settings for.
	   @param displayDialog <code>true</code> to display a user dialog for the image compression
	    dialog component.
	 */
	public void defaultPictSettings(Pict sourcePict, boolean displayDialog) throws StdQTException
	{
		StdQTException.checkError(SCDefaultPictHandleSettings(_ID(), ID(sourcePict), (short)(displayDialog ? 1 : 0)));
	}

	/**
	   Sets the default compression settings for the picture in the specified file.
	   @param pictureRef <code>OpenFile</code> from which to get the pict.
	   @param displayDialog <code>true</code> to display a user dialog for the image compression
	    dialog component.
	 */
	public void defaultPictFileSettings(OpenFile pictureRef, boolean displayDialog) throws StdQTException
	{
		// The file's ID is narrowed to short to fit the native parameter, so only its low 16 bits
		// are passed.
		StdQTException.checkError(SCDefaultPictFileSettings(_ID(), (short)ID(pictureRef), (short)(displayDialog ? 1 : 0)));
	}

	/**
	   Presents the dialog box for setting image compression settings.
	 */
	public void requestImageSettings() throws StdQTException
	{
		// This delegates to the inherited method, so a cancel also throws error -128 here.
		requestSettings();
	}

	/**
	   Show the compression options dialog.
	 */
	public void requestSequenceSettings() throws StdQTException
	{
		// As in requestSettings, a native result of 1 is a cancel and becomes error -128; every
		// other value goes through checkError.
		int		result = SCRequestSequenceSettings(_ID());

		if (result == 1)
			throw(new StdQTException(-128));
		else
			StdQTException.checkError(result);
	}

	/**
	   Compresses a <code>QDGraphics</code> object using the current compression settings.
	   @param graphics A <code>QDGraphics</code> object representing the input image to compress.
	   @param bounds The bounds rectangle of the image to compress.
	   @return The compressed representation of the image as a <code>QTImage</code>.
	 */
	public QTImage compressImage(QDGraphics graphics, QDRect bounds) throws QTException
	{
		return ImageDescription.fromImageCompressionDialog(this, graphics, bounds);
	}

	/**
	   Compresses a <code>Pict</code> object using the current compression settings
	   @param srcPict The input <code>Pict</code> object to compress.
	   @return The compressed <code>Pict</code> object.
	 */
	public Pict compressPicture(Pict srcPict) throws QTException
	{
		return Pict.fromImageCompressionDialog(this, srcPict);
	}

	/**
	   Compresses a <code>Pict</code> object using the current compression settings,
	   saving the result to a file.
	   @param srcFile The input <code>OpenFile</code> object to compress.
	   @param dstFile The output <code>OpenFile</code> object to compress.
	 */
	public void compressPictureFile(OpenFile srcFile, OpenFile dstFile) throws QTException
	{
		// Both file IDs are narrowed to short, the width the native call takes for file
		// references.
		StdQTException.checkError(SCCompressPictureFile(_ID(), (short)ID(srcFile), (short)ID(dstFile)));
	}

	/**
	   Begins compression of a sequence of images from the passed <code>QDGraphics</code> object.
	   @param graphics The graphics holding the images to compress.
	   @param bounds The size of the image to compress.
	 */
	public SCSequence compressSequenceBegin(QDGraphics graphics, QDRect bounds) throws QTException
	{
		return new SCSequence(this, graphics, bounds);
	}

	public void setInfoSpatialSettings(SpatialSettings settings) throws StdQTException
	{
		// The settings object's byte buffer is handed over directly, so its layout must match what
		// the native code expects for the 'sptl' selector.
		StdQTException.checkError(SCSetInfo(_ID(), 1936749676 /* 'sptl' */, settings.getBytes()));
	}

	public SpatialSettings getInfoSpatialSettings() throws StdQTException
	{
		// A new settings object provides the buffer that the native call fills in place; it is
		// returned only after the error check passes.
		SpatialSettings	settings = new SpatialSettings();
		StdQTException.checkError(SCGetInfo(_ID(), 1936749676 /* 'sptl' */, settings.getBytes()));
		return settings;
	}

	public void setInfoTemporalSettings(TemporalSettings settings) throws StdQTException
	{
		StdQTException.checkError(SCSetInfo(_ID(), 1953526380 /* 'tprl' */, settings.getBytes()));
	}

	public TemporalSettings getInfoTemporalSettings() throws StdQTException
	{
		TemporalSettings	settings = new TemporalSettings();
		StdQTException.checkError(SCGetInfo(_ID(), 1953526380 /* 'tprl' */, settings.getBytes()));
		return settings;
	}

	public void setInfoDataRateSettings(DataRateSettings settings) throws StdQTException
	{
		// DataRateSettings keeps its four ints in native order, so its 16-byte buffer can be
		// passed without conversion.
		StdQTException.checkError(SCSetInfo(_ID(), 1685217652 /* 'drat' */, settings.getBytes()));
	}

	public DataRateSettings getInfoDataRateSettings() throws StdQTException
	{
		// The package-private constructor supplies the zeroed 16-byte buffer that the native call
		// fills.
		DataRateSettings	settings = new DataRateSettings();
		StdQTException.checkError(SCGetInfo(_ID(), 1685217652 /* 'drat' */, settings.getBytes()));
		return settings;
	}

	public void setInfoColorTable(ColorTable table) throws StdQTException
	{
		// A color table is passed by its ID in a one-element int array, unlike the settings
		// objects, which pass their byte buffers.
		int[]	intVals	= new int[1];
		intVals[0] = ID(table);
		StdQTException.checkError(SCSetInfo(_ID(), 1668052340 /* 'clut' */, intVals));
	}

	public ColorTable getInfoColorTable() throws QTException
	{
		return ColorTable.fromCompressionDialog(this);
	}

	/**
	   Sets the test image from a <code>Pict</code>; a null rect passes no test rectangle.
	 */
	public void setTestImagePict(Pict testPict, QDRect testRect, int testFlags) throws StdQTException
	{
		// With a null testRect, null is passed as the rectangle bytes; testFlags is narrowed to
		// short, so only its low 16 bits reach the native call.
		StdQTException.checkError(SCSetTestImagePictHandle(_ID(), ID(testPict), (testRect != null) ? testRect.getRect() : null, (short)testFlags));
	}

	/**
	   Sets the test image from a picture file; a null rect passes no test rectangle.
	 */
	public void setTestImagePictFile(OpenFile testFile, QDRect testRect, int testFlags) throws StdQTException
	{
		StdQTException.checkError(SCSetTestImagePictFile(_ID(), (short)ID(testFile), (testRect != null) ? testRect.getRect() : null, (short)testFlags));
	}

	/**
	   Sets the test image from a <code>PixMap</code>; a null rect passes no test rectangle.
	 */
	public void setTestImagePixMap(PixMap testPixMap, QDRect testRect, int testFlags) throws StdQTException
	{
		StdQTException.checkError(SCSetTestImagePixMap(_ID(), ID(testPixMap), (testRect != null) ? testRect.getRect() : null, (short)testFlags));
	}

	public QDGraphics newGWorld(QDRect rect, int flags) throws QTException
	{
		return new QDGraphics(this, rect, flags);
	}

	public void setCompressFlags(int flags) throws StdQTException
	{
		StdQTException.checkError(SCSetCompressFlags(_ID(), flags));
	}

	public int getCompressFlags() throws StdQTException
	{
		// Out parameter; the flags in slot zero are read only after a successful call.
		int[]	flags = new int[1];
		StdQTException.checkError(SCGetCompressFlags(_ID(), flags));
		return flags[0];
	}

	private static native int SCDefaultPixMapSettings(int id, int srcPix, short displayDialog);

	private static native int SCDefaultPictHandleSettings(int id, int srcPicture, short displayDialog);

	private static native int SCDefaultPictFileSettings(int id, short srcPictRef, short displayDialog);

	private static native int SCRequestSequenceSettings(int id);

	private static native int SCCompressPictureFile(int id, short srcRef, short dstRef);

	/**
	 * These overloads repeat the ones in CompressionDialog because private methods there are not
	 * visible to this subclass.
	 */
	private static native int SCGetInfo(int id, int type, int[] theInfo);

	private static native int SCSetInfo(int id, int type, int theInfo);

	private static native int SCSetInfo(int id, int type, int[] theInfo);

	private static native int SCGetInfo(int id, int type, short[] theInfo);

	private static native int SCSetInfo(int id, int type, short[] theInfo);

	private static native int SCGetInfo(int id, int type, byte[] theInfo);

	private static native int SCSetInfo(int id, int type, byte[] theInfo);

	private static native int SCSetTestImagePictHandle(int id, int testPict, byte[] testRectPtr, short testDepth);

	private static native int SCSetTestImagePictFile(int id, short testPictRef, byte[] testRectPtr, short testDepth);

	private static native int SCSetTestImagePixMap(int id, int testPixMapH, byte[] testRectPtr, short testDepth);

	private static native int SCSetCompressFlags(int id, int compressFlags);

	private static native int SCGetCompressFlags(int id, int[] compressFlags);
}

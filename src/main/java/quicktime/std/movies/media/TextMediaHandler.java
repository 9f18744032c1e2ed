/*
 * Wraps a native text media handler so Java callers can add styled text samples, search for text,
 * highlight a sample and set drop-shadow sample data. Each public method passes the handler's own
 * ID, plain ints, values narrowed to short, and byte arrays taken from color, rectangle and
 * pointer objects to a static native function. It then hands the returned status to
 * StdQTException.checkError. Results come back through one-element int arrays that the native call
 * fills in.
 */
package quicktime.std.movies.media;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDColor;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.util.QTPointerRef;

public final class TextMediaHandler extends VisualMediaHandler implements QuickTimeLib {
	static {
		// Native methods are bound explicitly here only on Win32; on other systems this block
		// links nothing.
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods
				(TextMediaHandler.class);
		}
	}

	/**
	 * Package-private, so instances come from code in this package.
	 */
	TextMediaHandler(int id, Object creator) {
		super(id, creator);
	}

	public int addTextSample(QTPointerRef text, int font, int size, int face,
							 QDColor textColor, QDColor backColor,
							 int textJustification, QDRect textBox,
							 int displayFlags, int scrollDelay,
							 int hiliteStart, int hiliteEnd,
							 QDColor hiliteColor, int duration)
		throws StdQTException
	{
		// One-element out array: the native call writes the new sample's time into ret[0].
		int[] ret = new int[1];
		// Font, size, face, justification and highlight bounds are cast to short, so values
		// outside -32768..32767 wrap; for example, 40000 is passed as -25536.
		StdQTException.checkError
			(TextMediaAddTextSample(_ID(), QTObject.ID(text), text.getSize(),
									(short)font, (short)size, (short)face,
									textColor.getRGBColor(),
									backColor.getRGBColor(),
									(short)textJustification,
									textBox.getRect(),
									displayFlags, scrollDelay,
									(short)hiliteStart, (short)hiliteEnd,
									hiliteColor.getRGBColor(),
									duration, ret));
		// The status has already gone through checkError, so this value is returned only if that
		// check did not throw.
		return ret[0];
	}
	
	private int addHiliteSample(int hiliteStart, int hiliteEnd,
								QDColor hiliteColor, int duration)
		throws StdQTException
	{
		int[] ret = new int[1];
		StdQTException.checkError
			(TextMediaAddHiliteSample(_ID(), (short) hiliteStart,
									  (short) hiliteEnd,
									  hiliteColor.getRGBColor(),
									  duration, ret));
		return ret[0];
	}

	public FoundTextInfo findNextText(QTPointerRef theText, int findFlags,
									  int startTime)
		throws StdQTException
	{
		int[] foundTime, offset, duration;
		foundTime = new int[1];
		offset = new int[1];
		duration = new int[1];
		StdQTException.checkError
			(TextMediaFindNextText(_ID(), QTObject.ID(theText), theText.getSize(),
								   (short)findFlags, startTime, foundTime,
								   duration, offset));
		// The native call fills foundTime, duration and offset in that order, but FoundTextInfo
		// takes time, offset and duration, so the arguments are reordered here.
		return new FoundTextInfo(foundTime[0], offset[0], duration[0]);
	}

	public void hiliteTextSample(int sampleTime,
								 int hiliteStart, int hiliteEnd,
								 QDColor hiliteColor)
		throws StdQTException
	{
		StdQTException.checkError(TextMediaHiliteTextSample(_ID(), sampleTime,
															(short)hiliteStart,
															(short)hiliteEnd,
															hiliteColor.getRGBColor()));
	}
	
	public void setDropShadowOffset(QDPoint offset) throws StdQTException {
		// getPoint packs the point into one int, which goes into a one-element array because the
		// native setter takes its data as int[].
		int[] off = new int[1];
		off[0] = offset.getPoint();
		// data type 'drpo'
		StdQTException.checkError
			(TextMediaSetTextSampleData(_ID(), off, 1685221487));
	}

	public void setDropShadowTranslucency(int translucency)
		throws StdQTException
	{
		int[] trans = new int[1];
		// The translucency is passed through unchanged in a one-element array, the same shape
		// setDropShadowOffset uses; only the data type code differs.
		trans[0] = translucency;
		// data type 'drpt'
		StdQTException.checkError
			(TextMediaSetTextSampleData(_ID(), trans,
										1685221492));
	}

	// ------------------------------------------------------------
	// private methods
	// ------------------------------------------------------------
	private static native int TextMediaAddTextSample(int mediaHandler,
													 int textPointer,
													 int textLength,
													 short fontNumber,
													 short fontSize,
													 short fontFace,
													 byte[] textColor,
													 byte[] backColor,
													 short textJustification,
													 byte[] textBox,
													 int displayFlags,
													 int scrollDelay,
													 short hiliteStart,
													 short hiliteEnd,
													 byte[] hiliteColor,
													 int duration,
													 int[] sampleTime);
	private static native int TextMediaAddHiliteSample(int mediaHandler,
													   short hiliteStart,
													   short hiliteEnd,
													   byte[] hiliteColor,
													   int duration,
													   int[] sampleTime);
	private static native int TextMediaFindNextText(int mediaHandler,
													int theText,
													int textLength,
													short findFlags,
													int startTime,
													int[] foundTime,
													int[] foundDuration,
													int[] offset);
	private static native int TextMediaHiliteTextSample(int mediaHandler,
														int sampleTime,
														short hiliteStart,
														short hiliteEnd,
														byte[] hiliteColor);
	private static native int TextMediaSetTextSampleData(int mediaHandler,
														 int[] data,
														 int dataType);
}

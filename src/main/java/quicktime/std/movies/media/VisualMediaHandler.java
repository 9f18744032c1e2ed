package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDColor;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsMode;

/**
 * I am MediaHandler for visual media such as video and text. 
 */
public class VisualMediaHandler extends MediaHandler implements QuickTimeLib {
	/**
	 * I sets the GraphicsMode that is used as a default if
	 * no other modes are specified.
	 */
	public final void setGraphicsMode(GraphicsMode gm) throws StdQTException {
		// The mode and its color go to the native call together, the mode as an int and the color
		// in its byte form.
		StdQTException.checkError(MediaSetGraphicsMode(_ID(), gm.getGraphicsMode(),
													   gm.getColor().getRGBColor()));
	}
	
	/**
	 * I return the GraphicsMode that is used as a default if
	 * no other modes are specified.
	 */
	public final GraphicsMode getGraphicsMode() throws StdQTException {
		int[] gMode = new int[ 1 ];
		// Six bytes hold the RGB color as three 16-bit components, matching the length passed to
		// QDColor.fromArray.
		byte rgb[] = new byte[ 6 ];
		StdQTException.checkError(MediaGetGraphicsMode(_ID(), gMode, rgb));
		return new GraphicsMode(gMode[0], QDColor.fromArray(rgb, 6));
	}
	
	public final boolean getTrackOpaque() throws StdQTException {
		byte[] res = new byte[ 1 ];
		StdQTException.checkError(MediaGetTrackOpaque(_ID(), res));
		// Any nonzero byte counts as opaque, not just 1.
		if (res[0]==0) return false;
		return true;
	}
	
	static {
		// Native methods are bound explicitly only on Win32.
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods
				(VisualMediaHandler.class);
		}
	}
	protected VisualMediaHandler(int id, Object owner) {
		super(id, owner);
	}

	// ------------------------------------------------------------
	// private methods
	// ------------------------------------------------------------

	private static native int MediaSetGraphicsMode(int media, int gm, byte[] rgb);
	private static native int MediaGetGraphicsMode(int media, int[] gm, byte[] rgb);
	private static native int MediaGetTrackOpaque(int media, byte[] ret);
}

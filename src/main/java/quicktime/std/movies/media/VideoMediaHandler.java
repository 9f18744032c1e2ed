/*
 * Exposes two statistics calls of a native video media handler. One reads a Fixed-point statistic
 * and converts it to float; the other resets the statistics and reports failure through
 * StdQTException.
 */
package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

public class VideoMediaHandler extends VisualMediaHandler implements QuickTimeLib {
	static {
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods
				(VideoMediaHandler.class);
		}
	}

	protected VideoMediaHandler(int id, Object creator) {
		super(id, creator);
	}

	/**
	 * Unlike resetStatistics, this checks no status; the raw native value goes straight to Fix2X,
	 * so 0x00018000 yields 1.5.
	 */
	public float getStatistics() {
		return QTUtils.Fix2X(VideoMediaGetStatistics(_ID()));
	}
	
	public void resetStatistics() throws StdQTException {
		StdQTException.checkError(VideoMediaResetStatistics(_ID()));
	}

	// ------------------------------------------------------------
	// private methods
	// ------------------------------------------------------------

	private static native int VideoMediaResetStatistics(int mediaHandler);
	private static native int VideoMediaGetStatistics(int mediaHandler);
}

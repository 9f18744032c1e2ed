package quicktime.vr;

import quicktime.qd.QDGraphics;

/**
 * Called when a QTVRInstance has finished drawing into its prescreen buffer.
 *
 * @see QTVRInstance#setPrescreenImagingCompleteProc
 */
public interface QTVRImagingComplete
{
	/**
	 * Called when prescreen imaging is complete.
	 *
	 * @param vr
	 *            The QTVRInstance.
	 * @param port
	 *            The current graphics port.
	 * @return
	 *            An error code; 0 for none.
	 */
	public int execute(QTVRInstance vr, QDGraphics port);
}

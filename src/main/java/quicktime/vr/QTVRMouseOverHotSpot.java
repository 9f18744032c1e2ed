package quicktime.vr;

/**
 * Called when the mouse is over a hot spot of a QTVRInstance.
 *
 * @see QTVRInstance#setMouseOverHotSpotProc
 */
public interface QTVRMouseOverHotSpot
{
	/**
	 * Called when the mouse is over a hot spot.
	 *
	 * @param vr
	 *            The QTVRInstance.
	 * @param hotSpotID
	 *            The hot spot under the mouse.
	 * @param flags
	 *            The state of the mouse over the hot spot.
	 * @return
	 *            Non-zero if the call was handled and the default
	 *            behaviour is not wanted.
	 */
	public int execute(QTVRInstance vr, int hotSpotID, int flags);
}

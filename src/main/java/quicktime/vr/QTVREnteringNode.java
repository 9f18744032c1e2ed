package quicktime.vr;

/**
 * Called when a QTVRInstance enters a node.
 *
 * @see QTVRInstance#setEnteringNodeProc
 */
public interface QTVREnteringNode
{
	/**
	 * Called when the QTVRInstance enters a node.
	 *
	 * @param vr
	 *            The QTVRInstance.
	 * @param nodeID
	 *            The node being entered.
	 * @return
	 *            An error code; 0 for none.
	 */
	public int execute(QTVRInstance vr, int nodeID);
}

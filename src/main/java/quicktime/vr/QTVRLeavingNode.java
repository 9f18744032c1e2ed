package quicktime.vr;

/**
 * Called when a QTVRInstance leaves a node.
 *
 * @see QTVRInstance#setLeavingNodeProc
 */
public interface QTVRLeavingNode
{
	/**
	 * Called when the QTVRInstance is about to leave a node.
	 *
	 * @param vr
	 *            The QTVRInstance.
	 * @param fromNodeID
	 *            The node being left.
	 * @param toNodeID
	 *            The node about to be entered.
	 * @param cancel
	 *            Set cancel[0] to true to stay in the current node.
	 * @return
	 *            An error code; 0 for none.
	 */
	public int execute(QTVRInstance vr, int fromNodeID, int toNodeID, boolean[] cancel);
}

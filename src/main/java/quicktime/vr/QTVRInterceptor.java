package quicktime.vr;

/**
 * Called in place of an intercepted QTVR routine.
 *
 * @see QTVRInstance#installInterceptProc
 */
public interface QTVRInterceptor
{
	/**
	 * Called when an intercepted routine is about to run.
	 *
	 * @param vr
	 *            The QTVRInstance.
	 * @param qtvrMsg
	 *            The intercepted call and its parameters.
	 * @return
	 *            true if the call was handled and the routine must not run.
	 */
	public boolean execute(QTVRInstance vr, QTVRInterceptRecord qtvrMsg);
}

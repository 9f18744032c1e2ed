package quicktime.vr;

import quicktime.QTException;

/**
 * The exception of the QuickTime VR calls.
 */
public class QTVRException extends QTException {

	/**
	 * Constructs an exception from a QuickTime error code.
	 * @param errorCode the error code
	 */
	public QTVRException(int errorCode) {
		super(errorCode);
	}

	/**
	 * Throws a QTVRException if the result of a call is an error
	 * (a negative code). Zero and positive results are no error.
	 * @param err the result to check
	 * @exception QTVRException if <code>err</code> is negative
	 */
	public static void checkError(int err) throws QTVRException {
		if (err < 0)
			throw new QTVRException(err);
	}
}

package quicktime.qd;

import quicktime.QTException;

/**
 * The exception of the QuickDraw calls.
 */
public class QDException extends QTException {

	/**
	 * Constructs an exception from a QuickTime error code.
	 * @param errorCode the error code
	 */
	public QDException(int errorCode) {
		super(errorCode);
	}

	/**
	 * Throws a QDException if the result of a call is an error
	 * (a negative code). Zero and positive results are no error.
	 * @param err the result to check
	 * @exception QDException if <code>err</code> is negative
	 */
	public static void checkError(int err) throws QDException {
		if (err < 0)
			throw new QDException(err);
	}
}

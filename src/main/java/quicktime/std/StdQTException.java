package quicktime.std;

import quicktime.QTException;

/**
 * The exception of the standard QuickTime toolbox calls (the
 * <code>quicktime.std</code> packages).
 */
public class StdQTException extends QTException {

	/**
	 * Constructs an exception from a QuickTime error code.
	 * @param errorCode the error code
	 */
	public StdQTException(int errorCode) {
		super(errorCode);
	}

	/**
	 * Constructs an exception with a message.
	 * @param message the message
	 */
	public StdQTException(String message) {
		super(message);
	}

	/**
	 * Throws a StdQTException if the result of a QuickTime call is an error
	 * (a negative code). Zero and positive results are no error.
	 * @param err the result to check
	 * @exception StdQTException if <code>err</code> is negative
	 */
	public static void checkError(int err) throws StdQTException {
		if (err < 0)
			throw new StdQTException(err);
	}
}

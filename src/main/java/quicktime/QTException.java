package quicktime;

import quicktime.util.QTBuild;

/**
 * The general exception of QuickTime for Java: it carries the error code
 * (a QuickTime OSErr) or a message that describes the failed operation.
 * The subclasses of the various packages narrow it to their area.
 */
public class QTException extends Exception {

	private int eCode = 0;

	/**
	 * Constructs an exception from a QuickTime error code.
	 * @param errorCode the error code
	 */
	public QTException(int errorCode) {
		super(Integer.toString(errorCode));
		eCode = errorCode;
	}

	/**
	 * Constructs an exception with a message; its error code is 0.
	 * @param message the message
	 */
	public QTException(String message) {
		super(message);
	}

	/**
	 * Throws a QTException if the result of a QuickTime call is an error
	 * (a negative code). Zero and positive results are no error.
	 * @param err the result to check
	 * @exception QTException if <code>err</code> is negative
	 */
	public static void checkError(int err) throws QTException {
		if (err < 0)
			throw new QTException(err);
	}

	/**
	 * Returns the error code of this exception, 0 if it has none.
	 * @return the error code
	 */
	public final int errorCode() {
		return eCode;
	}

	/**
	 * Returns the QuickTime name of an error code.
	 * @param errorCode the error code
	 * @return the name of the error
	 */
	public static String errorCodeToString(int errorCode) {
		switch (errorCode) {
			case 0: return "noErr";
			case -43: return "fnfErr";
			case -50: return "paramErr";
			case -108: return "memFullErr";
			case -128: return "userCanceledErr";
			case -500: return "rgnTooBigErr";
			case -2003: return "cantFindHandler";
			case -2010: return "invalidMovie";
			case -2012: return "invalidDataRef";
			case -3000: return "invalidComponentID";
			default: return "Unknown Error";
		}
	}

	/**
	 * Returns the class name, the build, and the error code with its name
	 * (or the message when there is no error code).
	 */
	public String toString() {
		String msg = eCode == 0 ? getMessage() : Integer.toString(eCode)+"="+errorCodeToString(eCode);
		return getClass().getName()+QTBuild.info()+msg;
	}
}

package quicktime.util;

import quicktime.QTException;

/**
 * An exception raised by the utility classes of <code>quicktime.util</code>,
 * carrying a QuickTime error code (e.g. -50 paramErr, -108 memFullErr).
 */
public class UtilException extends QTException {
	/**
	 * Creates an exception for the given error code.
	 * @param err the QuickTime error code
	 */
	public UtilException(int err) {
		// The error code is passed on unchanged.
		super(err);
	}
}

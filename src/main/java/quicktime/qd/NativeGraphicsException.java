package quicktime.qd;

import quicktime.QTException;

/**
 * Thrown when the native graphics context of an AWT component
 * cannot be obtained.
 */
public class NativeGraphicsException extends QTException {

	/**
	 * Constructs an exception with a message.
	 * @param message the message
	 */
	public NativeGraphicsException(String message) {
		super(message);
	}
}

package quicktime.app;

import quicktime.QTException;

/**
 * The exception of the application framework (the
 * <code>quicktime.app</code> packages).
 */
public class QTAppException extends QTException {

	/**
	 * Constructs an exception with a message.
	 * @param message the message
	 */
	public QTAppException(String message) {
		super(message);
	}
}

package quicktime;

/**
 * Thrown when an operation is asked for on an operating system
 * that it does not know.
 */
public class QTUnknownOSException extends QTException {

	/**
	 * Constructs the exception.
	 */
	public QTUnknownOSException() {
		super("Unknown OS");
	}
}

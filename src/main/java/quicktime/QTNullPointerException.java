package quicktime;

/**
 * Thrown when a QuickTime for Java object is used whose QuickTime pointer
 * is null: it has been disposed of, or QuickTime is not initialized.
 */
public class QTNullPointerException extends QTRuntimeException {

	/**
	 * Constructs the exception with a message naming the object.
	 * @param message the message
	 */
	public QTNullPointerException(String message) {
		super(message);
	}
}

package quicktime;

/**
 * An application registers a QTRuntimeHandler with
 * <code>QTRuntimeException.registerHandler</code> to be told of the
 * QTRuntimeExceptions that would otherwise be thrown.
 */
public interface QTRuntimeHandler {

	/**
	 * Called when a QTRuntimeException occurs.
	 * @param e the exception
	 * @param eGenerator the object in which it occurred
	 * @param methodNameIfKnown the operation that failed
	 * @param unrecoverableFlag true if the error cannot be recovered from (out of memory)
	 */
	void exceptionOccurred(QTRuntimeException e, Object eGenerator, String methodNameIfKnown, boolean unrecoverableFlag);
}

package quicktime;

import quicktime.util.QTBuild;

/**
 * This is a class which encapsulates QuickTime for Java errors which 
 * result in a exceptions or normal program exits.
 * <P>
 * Exceptions are defined as those conditions, which the program 
 * logic cannot handle and are therefore terminal for the current
 * Operation.
 * <P>
 *
 * A QTRuntimeHandler can be attached to the application which
 * will be called when a QTRuntimeException occurs. If no handler
 * is registered, the QTRuntimeException will be thrown.
 * <P>
 * ErrorCode: an integer value that is returned with the exception and
 * which may be used by the caller to identify errors.
 */
public class QTRuntimeException extends java.lang.RuntimeException {

 private static QTRuntimeHandler handler = null;

 /**
 * @exclude
 */
 public static void handleOrThrow(QTRuntimeException e, Object source, String op) {
 	// With no handler the exception propagates; with one, this method returns normally after
 	// notifying it.
 	if (handler == null) 
	 throw e;
	// Error code -108 is passed to the handler as unrecoverable; every other code is passed as
	// recoverable.
	boolean unrecoverable = e.errorCode() == -108;
	handler.exceptionOccurred(e, source, op, unrecoverable);
 }

 public static void registerHandler(QTRuntimeHandler newHandler) {
  	// There is a single static handler: each call replaces the previous one, and null restores
  	// throwing.
  	handler = newHandler;
 }
 
 /**
  * Construct an exception from a QTException. Should be rarely used,
  * e.g. in callbacks where Java exceptions cannot be thrown.
  */
 public QTRuntimeException(QTException e) {
 	this(e.errorCode());
 }
  /**
  * Construct an exception from any exception.
  */
 public QTRuntimeException(Exception e) {
 	this(e.toString());
 }
 /**
  * Construct an exception from an integer errorcode.
  */
 public QTRuntimeException(int errorcode) {
 	this(new Integer(errorcode).toString());
	eCode = errorcode;
 }
 
 /**
  * Construct an exception with a string message.
  */
 public QTRuntimeException(String message) {
  super(message);
 }
 
 private int eCode = 0;
 
 public final int errorCode() { return eCode; }
 
 public String errorCodeToString() { 
 	return QTException.errorCodeToString(eCode);
 }
 
 public String toString() {
	// When the code is 0 the message is shown; otherwise the code and its text appear, e.g.
	// "-108=" followed by the text.
	String msg = eCode == 0 ? getMessage() : Integer.toString(eCode)+"="+errorCodeToString();
	msg = QTBuild.info()+msg+",QT.vers:"+Integer.toHexString(QTSession.getQTVersion());
 	return getClass().getName()+msg;
 }
}

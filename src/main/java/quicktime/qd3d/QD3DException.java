package quicktime.qd3d;

import quicktime.QTException;

/**
 * The exception of the QuickDraw 3D calls.
 */
public class QD3DException extends QTException {

	/**
	 * Constructs an exception from a QuickDraw 3D error code.
	 * @param errorCode the error code
	 */
	public QD3DException(int errorCode) {
		super(errorCode);
	}
}

package quicktime.sound;

import quicktime.QTException;

/**
 * The exception of the Sound Manager calls.
 */
public class SoundException extends QTException {

	/**
	 * Constructs an exception from a QuickTime error code.
	 * @param errorCode the error code
	 */
	public SoundException(int errorCode) {
		super(errorCode);
	}

	/**
	 * Throws a SoundException if the result of a call is an error
	 * (a negative code). Zero and positive results are no error.
	 * @param err the result to check
	 * @exception SoundException if <code>err</code> is negative
	 */
	public static void checkError(int err) throws SoundException {
		if (err < 0)
			throw new SoundException(err);
	}
}

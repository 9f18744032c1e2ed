package quicktime.util;

/**
 * A utility class of storing and retrieving an image in a byte array.
 * <code>getBytes()</code> returns the live array.
 */
public class ByteEncodedImage extends QTByteObject implements EncodedImage {
	/**
	 * Creates an image of <code>len</code> bytes.
	 */
	public ByteEncodedImage(int len) {
		super(len);
	}
}

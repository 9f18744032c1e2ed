package quicktime.util;

/**
 * Image data held in memory, as used by the image compression classes.
 */
public interface EncodedImage {
	/**
	 * Returns the size of the image data in bytes.
	 */
	int getSize();
}

package quicktime.app.image;

import quicktime.QTException;
import quicktime.std.image.ImageDescription;
import quicktime.util.EncodedImage;

/**
 * An object whose image can be set.
 */
public interface ImageSettable {

	/**
	 * Sets the image data and the description of that data.
	 */
	public void setImageData(EncodedImage image, ImageDescription description) throws QTException;
}

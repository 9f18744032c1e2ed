package quicktime.app.image;

import quicktime.QTException;
import quicktime.std.image.ImageDescription;
import quicktime.util.EncodedImage;

/**
 * An object that supplies an image: its encoded image data and the
 * ImageDescription that describes that data.
 */
public interface ImageSpec {

	/**
	 * Returns the image data.
	 */
	public EncodedImage getImage() throws QTException;

	/**
	 * Returns the description of the image data.
	 */
	public ImageDescription getDescription() throws QTException;
}

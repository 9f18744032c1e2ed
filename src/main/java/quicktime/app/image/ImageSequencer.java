package quicktime.app.image;

import quicktime.app.spaces.Sequencer;
import quicktime.std.image.ImageDescription;
import quicktime.util.EncodedImage;

/**
 * Walks the images of an ImageDataSequence frame by frame.  The image of this
 * sequencer is the image of its current frame.
 */
public class ImageSequencer extends Sequencer implements ImageSpec {

	private ImageDataSequence images;

	/**
	 * Creates a sequencer over the images of <b>images</b>, positioned on the first frame.
	 */
	public ImageSequencer(ImageDataSequence images) {
		this.images = images;
	}

	/**
	 * Returns the number of images in the sequence.
	 */
	public int size() {
		return images.size();
	}

	/**
	 * Returns the image of the current frame.
	 */
	public EncodedImage getImage() {
		return images.getImage(getCurrentFrame());
	}

	/**
	 * Returns the description shared by the images of the sequence.
	 */
	public ImageDescription getDescription() {
		return images.getDescription();
	}
}

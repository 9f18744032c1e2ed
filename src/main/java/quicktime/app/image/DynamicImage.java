package quicktime.app.image;

import quicktime.QTException;
import quicktime.app.actions.Invalidator;
import quicktime.app.anim.SWCompositor;
import quicktime.app.anim.TwoDSprite;

/**
 * An image whose content changes over time.  When added to a compositor it
 * may supply an Invalidator that the compositor tickles to keep the sprite
 * that presents the image up to date.
 */
public interface DynamicImage extends ImageSpec {

	/**
	 * Called when this image is added to <b>compositor</b>, where <b>sprite</b> presents it.
	 * @return the Invalidator for the compositor to tickle, or null if none is needed
	 */
	public Invalidator addedToCompositor(SWCompositor compositor, TwoDSprite sprite) throws QTException;

	/**
	 * Called when this image is removed from <b>compositor</b>.
	 */
	public void removedFromCompositor(SWCompositor compositor) throws QTException;
}

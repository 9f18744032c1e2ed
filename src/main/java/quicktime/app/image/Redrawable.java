package quicktime.app.image;

import quicktime.QTException;
import quicktime.qd.Region;

/**
 * An object that can redraw its content, and that may redraw itself every frame.
 */
public interface Redrawable {

	/**
	 * Redraws the content.
	 * @param region the region to redraw, or null to redraw everything
	 */
	public void redraw(Region region) throws QTException;

	/**
	 * Sets whether the object redraws itself every frame.
	 */
	public void setRedrawing(boolean redrawing);

	/**
	 * Returns true if the object redraws itself every frame.
	 */
	public boolean isRedrawing();

	/**
	 * Returns true if the content never changes (a single frame).
	 */
	public boolean isSingleFrame();
}

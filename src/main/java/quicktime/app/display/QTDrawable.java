package quicktime.app.display;

import quicktime.QTException;
import quicktime.app.image.Transformable;
import quicktime.qd.QDGraphics;
import quicktime.qd.Region;

/**
 * A QTDrawable is a Drawable that QuickTime draws natively into a
 * QDGraphics, within its display bounds, its matrix and its clip.
 */
public interface QTDrawable extends Drawable, Transformable {
	/**
	 * Returns the QDGraphics this QTDrawable draws into.
	 * @return the current QDGraphics
	 */
	public QDGraphics getGWorld() throws QTException;

	/**
	 * Sets the QDGraphics this QTDrawable draws into. Setting
	 * QDGraphics.scratch detaches it from any display.
	 * @param port the QDGraphics to draw into
	 */
	public void setGWorld(QDGraphics port) throws QTException;

	/**
	 * Moves the top left corner of the display bounds to the given location.
	 * @param x the new x coordinate
	 * @param y the new y coordinate
	 */
	public void setLocation(int x, int y) throws QTException;

	/**
	 * Returns the region that limits the drawing of this QTDrawable.
	 * @return the current clip
	 */
	public Region getClip() throws QTException;

	/**
	 * Sets the region that limits the drawing of this QTDrawable.
	 * @param clip the new clip
	 */
	public void setClip(Region clip) throws QTException;
}

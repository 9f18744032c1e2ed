package quicktime.app.display;

import quicktime.QTException;
import quicktime.app.spaces.Listener;
import quicktime.qd.QDRect;
import quicktime.qd.Region;

/**
 * A Drawable is an object that draws itself within a rectangle of a
 * display, such as the client of a {@link QTCanvas}. It is told when it
 * is added to and removed from the display through the
 * {@link Listener} methods.
 */
public interface Drawable extends Listener {
	/**
	 * Sets the rectangle in which this Drawable draws itself.
	 * @param bounds the new display bounds
	 */
	public void setDisplayBounds(QDRect bounds) throws QTException;

	/**
	 * Returns the rectangle in which this Drawable draws itself.
	 * @return the current display bounds
	 */
	public QDRect getDisplayBounds() throws QTException;

	/**
	 * Redraws this Drawable.
	 * @param invalidRgn the region to redraw, or null to redraw the whole Drawable
	 */
	public void redraw(Region invalidRgn) throws QTException;
}

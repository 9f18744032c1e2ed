package quicktime.app.image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints with java.awt.Graphics into the image of a QTImageDrawer.
 */
public interface Paintable {

	/**
	 * Called by the drawer when the size of its image is set.
	 * @param drawer the drawer this Paintable paints for
	 * @param size the new size of the image
	 */
	public void newSizeNotified(QTImageDrawer drawer, Dimension size);

	/**
	 * Paints into <b>g</b>.
	 * @return the rectangles that were painted; a null entry ends the list.
	 * A null array means nothing was painted.
	 */
	public Rectangle[] paint(Graphics g);
}

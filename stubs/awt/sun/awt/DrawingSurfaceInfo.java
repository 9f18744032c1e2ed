package sun.awt;

import java.awt.Rectangle;

/**
 * Stand-in for JDK 1.1's sun.awt.DrawingSurfaceInfo: the lock and bounds of
 * a drawing surface.
 */
public interface DrawingSurfaceInfo {
	/**
	 * Locks the surface for drawing.
	 * @return a nonzero value when the surface changed since the last lock
	 */
	int lock();

	/**
	 * Unlocks the surface.
	 */
	void unlock();

	/**
	 * Returns the bounds of the surface's component.
	 * @return the bounds
	 */
	Rectangle getBounds();

	/**
	 * Returns the surface this information describes.
	 * @return the surface
	 */
	DrawingSurface getSurface();
}

package quicktime.app.image;

import quicktime.QTException;
import quicktime.std.image.GraphicsMode;

/**
 * An image that is composited with the graphics mode it holds.
 */
public interface Compositable extends ImageSpec {

	/**
	 * Returns the graphics mode used to draw the image, or null for the default.
	 */
	public GraphicsMode getGraphicsMode() throws QTException;

	/**
	 * Sets the graphics mode used to draw the image.
	 */
	public void setGraphicsMode(GraphicsMode mode) throws QTException;
}

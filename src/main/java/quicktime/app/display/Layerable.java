package quicktime.app.display;

import quicktime.QTException;

/**
 * A Layerable object has a layer that decides what it hides and what hides
 * it: the lower the layer, the nearer the front.
 */
public interface Layerable {
	/**
	 * Returns the layer.
	 * @return the current layer
	 */
	public int getLayer() throws QTException;

	/**
	 * Sets the layer.
	 * @param layer the new layer
	 */
	public void setLayer(int layer) throws QTException;
}

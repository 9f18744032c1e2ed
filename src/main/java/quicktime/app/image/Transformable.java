package quicktime.app.image;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.std.image.Matrix;

/** 
 * A Transformable object is one which has associated the means to
 * set the geometric shape of its content image. 
 */
public interface Transformable {

	/** 
	 * Get the initial set of dimensions for the asset as a Java
	 * <i>Dimension</i>.
	 * @return the initial dimensions as a <i>Dimension</i>
	 */
	public Dimension getInitialSize() throws QTException;

	/** 
	 * Get the current <i>Matrix</i> which represents the asset's
	 * effective transformation.
	 * @return the current <i>Matrix</i>
	 */
	public Matrix getMatrix() throws QTException;
	

	/** 
	 * Sets the current <i>Matrix</i> for the asset's content to the
	 * supplied <i>Matrix</i>. 
	 * @param mat the current <i>Matrix</i>
	 */
	public void setMatrix(Matrix mat) throws QTException;

}

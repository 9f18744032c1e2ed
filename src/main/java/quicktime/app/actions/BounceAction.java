/*
 * Moves a Transformable target by deltaX and deltaY on each tick of MatrixAction and makes it
 * bounce. Constraint testing is switched on, so the base class clamps the target to the space and
 * calls boundsReached. boundsReached flips the matching step. A change in rate direction flips
 * both steps.
 */
package quicktime.app.actions;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.app.image.Transformable;
import quicktime.std.image.Matrix;

public class BounceAction extends MatrixAction
{
	public float deltaX, deltaY;
	public BounceAction(int scale, int period, QTDrawable space, Transformable target, float deltaX, float deltaY) throws QTException
	{
		super(scale, period, space, target);
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		
		doConstraintBoundsTesting = true;
	}
	protected void rateDirectionChanged(boolean forward) throws QTException
	{
		deltaX = -deltaX;
		deltaY = -deltaY;
	}
	protected void transformMatrix(Matrix mat) throws QTException
	{
		mat.translate(deltaX, deltaY);
	}
	protected void boundsReached(int which)
	{
		// MatrixAction reports each side in its own call, so a left or right hit negates only
		// deltaX, and a top or bottom hit negates only deltaY.
		if ((which & kLeftSide) != 0 || (which & kRightSide) != 0)
			deltaX = -deltaX;
		else
			deltaY = -deltaY;
	}
	public boolean equals(Object o)
	{
		if (o instanceof BounceAction)
		{
			BounceAction t = (BounceAction)o;
			if (deltaX == t.deltaX && deltaY == t.deltaY)
				return super.equals(o);
		}
		return false;
	}
}

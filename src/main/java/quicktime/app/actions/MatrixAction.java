package quicktime.app.actions;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.app.image.Transformable;
import quicktime.qd.QDRect;
import quicktime.std.image.Matrix;

/**
 * Implements an action on the current Matrix of a Transformable QTDrawable; the
 * task of modifying the current matrix for each tick is handed off to the
 * transformMatrix method.  Other methods can be overridden to take other actions
 * as appropriate (e.g., {@link #rateDirectionChanged(boolean)},
 * {@link #boundsReached(int)}, {@link #setTargetMatrix(Matrix)}).
 * At each action the following behavior can be expected.
 * <ul>
 *  <li/>Rate direction is checked and rateDirectionChanged() is invoked if it has
 *       changed.
 *  <li/>transformMatrix is invoked to modify a copy of the current matrix.
 *  <li/>If constraint testing is enabled and a constraint is reached, the matrix is
 *        adjusted to keep the QTDrawable within the space, constraintReached() returns
 *        true for the current action, and the boundsReached() method is invoked.
 *  <li/>The matrix is applied to the target via setTargetMatrix().
 * </ul>
 */
public abstract class MatrixAction extends PeriodicAction implements Targetable
{
	/**
	 * Bit values match Dragger's constraint flags. boundsReached receives exactly one of them per
	 * call.
	 */
	protected static final int kLeftSide = 1;
	protected static final int kRightSide = 16;
	protected static final int kTopSide = 256;
	protected static final int kBottomSide = 4096;

	protected MatrixAction(int scale, int period, QTDrawable space, Transformable target)
		throws QTException
	{
		super(scale, period);
		this.target = target;
		this.space = space;
	}
	protected Transformable target;
	/**
	 * Off by default; subclasses that need clamping switch it on.
	 */
	protected boolean doConstraintBoundsTesting = false;
	private boolean forwards = true;
	private QTDrawable space;
	private boolean consReached = false;
	/* (non-Javadoc)
	 * @see quicktime.app.actions.Targetable#setTarget(java.lang.Object)
	 */
	public void setTarget(Object t)
	{
		this.target = (Transformable)t;
	}
	/* (non-Javadoc)
	 * @see quicktime.app.actions.Targetable#getTarget()
	 */
	public Object getTarget()
	{
		return this.target;
	}
	/**
	 * Get the QTDrawable containing the target and which defines the constraint space.
	 * @return the constraint space
	 */
	public QTDrawable getSpace()
	{
		return this.space;
	}
	/**
	 * Set the QTDrawable containing the target and which defines the constraint space.
	 * @param space the constraint space
	 */
	public void setSpace(QTDrawable space)
	{
		this.space = space;
	}
	
	protected void doAction(float rate, int time) throws QTException
	{
		// Reset on every action, so constraintReached reports only the current call.
		consReached = false;
		// update direction if necessary
		if ((rate > 0 && !this.forwards) || (rate < 0 && this.forwards))
		{
			this.forwards = rate > 0;
			this.rateDirectionChanged(this.forwards);
		}
		// transformMatrix works on a copy; the target only changes through setTargetMatrix at the
		// end.
		Matrix m = target.getMatrix().copy();
		this.transformMatrix(m);
		// end of processing for subclass
		// confirm that we haven't crossed a boundary that we should not cross
		if (doConstraintBoundsTesting)
		{
			Matrix invSpaceMatrix = new Matrix();
			// Unlike Dragger, the whole space matrix, translation included, is inverted here, and
			// the display bounds keep their origin.
			this.space.getMatrix().inverse(invSpaceMatrix);

			QDRect spaceRect = space.getDisplayBounds().copy();
			invSpaceMatrix.transformRect(spaceRect);

			// we must compensate in case the target is rotated.  The reason is that during rotation,
			// the bottom right corner is in negative territory relative to the origin.
			Dimension initialSize = target.getInitialSize();
			float x = m.getTx();
			float y = m.getTy();
			int minx = spaceRect.getX();
			int maxx = spaceRect.getWidth() - initialSize.width;
			int miny = spaceRect.getY();
			int maxy = spaceRect.getHeight() - initialSize.height;
			switch (m.getType())
			{
			// identity or pure translation
			case 0:
			case 1:
				// do nothing
				break;
			default:
				// it's probably a rotated matrix; adjust initialSize, and maxx,maxy.
				QDRect fr = new QDRect(0,0,initialSize.width,initialSize.height); 
				m.transformRect(fr);
				initialSize.width	= fr.getWidth();
				initialSize.height	= fr.getHeight();
				
				// Offset from the translation to the rotated box's left edge, rounded by adding
				// .5f before truncation; dy below does the same for the top edge.
				int dx = (int)(m.getTx() - fr.getX()+.5f);
				x -= dx;	// adjust the current x to make it look "pinned" at its old position
				minx	= dx;
				int dy = (int)(m.getTy() - fr.getY()+.5f);
				y -= dy;	// adjust the current y to make it look "pinned" at its old position
				miny = dy;
				
				maxy = spaceRect.getHeight() - initialSize.height + miny;
				maxx = spaceRect.getWidth() - initialSize.width + minx;
				break;
			}
			// Left or right, and top or bottom, are tested separately, so a corner can give two
			// boundsReached calls in one action. Changes a subclass makes in boundsReached, such
			// as flipping deltas, only affect the next transformMatrix.
			if (x < spaceRect.getX())
			{
				m.setTx(minx);
				boundsReached(kLeftSide);
				consReached = true;
			}
			else if (x + initialSize.width > spaceRect.getWidth())
			{
				m.setTx(maxx);
				boundsReached(kRightSide);
				consReached = true;
			}
			if (y< spaceRect.getY())
			{
				m.setTy(miny);
				boundsReached(kTopSide);
				consReached = true;
			}
			else if (y + initialSize.height > spaceRect.getHeight())
			{
				m.setTy(maxy);
				boundsReached(kBottomSide);
				consReached = true;
			}
		}
		// Applied on every action, clamped or not.
		setTargetMatrix(m);
	}
	
	//--------------------------------------------------------------
	// Methods to be implemented or overridden by subclass
	//--------------------------------------------------------------
	// Called when the rate's direction has changed
	protected void rateDirectionChanged(boolean forward) throws QTException
	{
	}
	// Modify the matrix as appropriate
	protected abstract void transformMatrix(Matrix matIO) throws QTException;
	// A boundary of the constrained space has just been reached
	protected void boundsReached(int leftRightTopBottom)
	{
	}

	//--------------------------------------------------------------
	// Methods to possibly be overridden
	//--------------------------------------------------------------
	// Modify the Transformable's matrix (e.g., override to instead apply to a different matrix)
	protected void setTargetMatrix(Matrix m) throws QTException
	{
		target.setMatrix(m);
	}
	// Return whether a boundary has been reached during this action
	protected boolean constraintReached()
	{
		return consReached;
	}
	public String toString() 
	{
		return this.getClass().getName()+"[target="+this.target+"]";
	}
	public boolean equals(Object o)
	{
		if (o instanceof MatrixAction)
		{
			MatrixAction t = (MatrixAction)o;
			// Two actions are equal only when their targets are equal by equals; PeriodicAction's
			// equality is checked after that.
			if (!this.target.equals(t.target)) return false;
			return super.equals(o);
		}
		return false;
	}
}

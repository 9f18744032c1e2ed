package quicktime.app.actions;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.display.QTDrawable;
import quicktime.app.image.Transformable;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.image.Matrix;

/**
 * Makes visual QuickTime elements draggable with the mouse.
 */
public class Dragger extends MouseResponder
{
	/**
	 * Flag to specify that the left edge of the visible material should remain
	 * on the track (either MatrixTrack or CompositeTrack) when dragged to
	 * the left.
	 */
	public static final int kConstrainLeft = 1 << 0;
	
	/**
	 * Flag to specify that the right edge of the visible material should remain
	 * on the track (either MatrixTrack or CompositeTrack) when dragged to
	 * the right.
	 */
	public static final int kConstrainRight = 1 << 4;
	
	/**
	 * Flag to specify that the top edge of the visible material should remain
	 * on the track (either MatrixTrack or CompositeTrack) when dragged
	 * upward.
	 */
	public static final int kConstrainTop = 1 << 8;
	
	/**
	 * Flag to specify that the bottom edge of the visible material should remain
	 * on the track (either MatrixTrack or CompositeTrack) when dragged
	 * downward.
	 */
	public static final int kConstrainBottom = 1 << 12;

	/**
	 * Flag to specify that the left or right edge of the visible material should
	 * remain on the track (either MatrixTrack or CompositeTrack) when dragged
	 * to the left
	 * or right.  Groups the kConstrainLeft and kConstrainRight values.
	 */
	public static final int kConstrainHorizontal = kConstrainLeft | kConstrainRight;

	/**
	 * Flag to specify that the top or bottom edge of the visible material should
	 * remain on the track (either MatrixTrack or CompositeTrack) when dragged
	 * upward or downward.  Groups the kConstrainTop and kConstrainBottom values.
	 */
	public static final int kConstrainVertical = kConstrainTop | kConstrainBottom;

	/**
	 * No edge of the visible material should remain on the track
	 * (either MatrixTrack or CompositeTrack) when dragged anywhere.
	 */
	public static final int kConstrainNone = 0;

	/**
	 * All edges of the visible material should remain on the track
	 * (either MatrixTrack or CompositeTrack) when dragged anywhere;
	 * equivalent to {@link Dragger#kConstrainHorizontal} | {@link Dragger#kConstrainVertical}.
	 */
	public static final int kConstrainAll = kConstrainHorizontal | kConstrainVertical;

	
	/**
	 * Construct a Dragger with the given modifier key mask.
	 * @param modifierKeyMask The modifier mask used to test the <code>MouseEvent</code> before this responder gets involved.
	 */
	public Dragger(int modifierKeyMask)
	{
		this(modifierKeyMask, kModifiersExactMatch, 0);
	}
	
	/**
	 * Construct a Dragger with the given modifier key mask and test conditions.
	 * @param modifierKeyMask The modifier mask used to test the <code>MouseEvent</code> before this responder gets involved.
	 * @param modifierTestConditions The test conditions used with the <code>modifierKeyMask</code>.
	 */
	public Dragger(int modifierKeyMask, int modifierTestConditions)
	{
		this(modifierKeyMask, modifierTestConditions, 0);
	}
	
	/**
	 * Construct a Dragger with the given modifier key mask, test conditions and extra flags
	 * @param modifierKeyMask The modifier mask used to test the <code>MouseEvent</code> before this responder gets involved.
	 * @param modifierTestConditions The test conditions used with the <code>modifierKeyMask</code>.
	 * @param flags Extra flags
	 */
	public Dragger(int modifierKeyMask, int modifierTestConditions, int flags)
	{
		// Press and drag events are always added to the caller's flags: mouseDragged depends on
		// the state that mousePressed captures.
		super(modifierKeyMask, modifierTestConditions, flags | kPressReleaseEvents | kDragEvents);
	}

	/**
	 * Constraint bits use the same values as MatrixAction's side constants (1, 16, 256, 4096). By
	 * default all four edges are kept inside the space.
	 */
	private int constrained = kConstrainAll;
	
	protected Actionable actor;
	protected Transformable target;
	protected QTDrawable space;
	/**
	 * Pixels of the target left showing when an unconstrained edge is dragged fully out of the
	 * space.
	 */
	protected int xBufferIfUnConstrained = 1;
	protected int yBufferIfUnConstrained = 1;
	private QDPoint origPt[];
	private QDPoint lastPt[];
	private QDRect spaceRect;
	private Matrix invSpaceMatrix;
	private Matrix origTargetMatrix;
	
	protected void setTargetSpace(Object space)
	{
		// Throws ClassCastException unless the space is a QTDrawable.
		this.space = (QTDrawable)space;
	}
	public void setActionable(Actionable a)
	{
		this.actor = a;
	}
	public Actionable getActionable()
	{
		return this.actor;
	}
	public boolean isAppropriate(Object target)
	{
		// Must stay in step with setTarget, which casts to Transformable.
		return target instanceof Transformable;
	}
	protected void setTarget(Object o)
	{
		this.target = (Transformable)o;
	}
	protected void removeTarget()
	{
		this.target = null;
	}

	/**
	 * Flag which borders of the visible rectangle should be constrained within the specified space.
	 * @param constrainedWhich See {@link Dragger#kConstrainTop} et al
	 */
	public void setConstrained(int constrainedWhich)
	{
		this.constrained = constrainedWhich;
	}
	/**
	 * Get the flags specifying which borders of the visible rectangle are constrained within the specified space.
	 * @return the constraint flags
	 */
	public int getConstrained()
	{
		return this.constrained;
	}

	// MouseListener methods.
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent evt)
	{
		try
		{
			QDRect displayRect = this.space.getDisplayBounds();
		
			invSpaceMatrix = new Matrix();	
			Matrix spMat = this.space.getMatrix().copy();
			// Translation is zeroed so the inverse only undoes scale and rotation, and mouse
			// deltas map into the space's untranslated coordinates.
			spMat.setTx(0);
			spMat.setTy(0);
			spMat.inverse(invSpaceMatrix);
			origPt = new QDPoint[1];
			origPt[0] = new QDPoint(evt.getX(), evt.getY());
			invSpaceMatrix.transformPoints(origPt);
			
			// Each drag applies the total offset since the press to this matrix, so rounding
			// errors do not build up across drag events.
			origTargetMatrix = this.target.getMatrix();

			spaceRect = displayRect.copy();
			// The space rectangle is moved to the origin before being mapped, so the bounds below
			// start at 0,0 in space coordinates.
			spaceRect.setX(0);
			spaceRect.setY(0);
			invSpaceMatrix.transformRect(spaceRect);
		}
		catch (QTException e)
		{
			// QTException cannot pass through the AWT listener signature, so it is wrapped and
			// handed to handleOrThrow.
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "mousePressed");
		}
	}
	/**
	 * Respond to mouse drag by moving the target by the distance dragged, keeping it within the
	 * constrained borders of the space.
	 * @see java.awt.event.MouseMotionListener#mouseDragged(MouseEvent)
	 */
	public void mouseDragged(MouseEvent evt)
	{
		try
		{
			boolean constraintReached = false;
			
			QDPoint[] newPt = new QDPoint[1];
			newPt[0] = new QDPoint(evt.getX(), evt.getY());
			invSpaceMatrix.transformPoints(newPt);
			
			int dx = newPt[0].getX()-origPt[0].getX();
			int dy = newPt[0].getY()-origPt[0].getY();
			
			// Translate a copy, so origTargetMatrix stays the press-time base for later drags.
			Matrix newMatrix = origTargetMatrix.copy();
			newMatrix.translate(dx, dy);
			Dimension initialSize = target.getInitialSize();
			float x = newMatrix.getTx();
			float y = newMatrix.getTy();
			int minx = spaceRect.getX();
			int maxx = spaceRect.getWidth() - initialSize.width;
			int miny = spaceRect.getY();
			int maxy = spaceRect.getHeight() - initialSize.height;
			switch (newMatrix.getType())
			{
			// identity or pure translation
			case 0:
			case 1:
				break;
			// For a rotated or scaled matrix, the bounding box of the transformed initial size
			// replaces the plain size. dx_ is the offset from the translation to the box's left
			// edge. Example: width 40 and height 20, rotated 90 degrees, give a box whose left
			// edge is Tx-20. Then dx_ = 20, x becomes that left edge, and minx = 20 puts it at 0.
			default:
				// it's probably a rotated matrix; adjust initialSize, and maxx,maxy.
				QDRect fr = new QDRect(0,0,initialSize.width,initialSize.height); 
				newMatrix.transformRect(fr);
				initialSize.width	= fr.getWidth();
				initialSize.height	= fr.getHeight();
				
				// Adding .5f before the int cast rounds to nearest for non-negative values;
				// negative values are truncated toward zero.
				int dx_ = (int)(newMatrix.getTx() - fr.getX()+.5f);
				x -= dx_;	// adjust the current x to make it look "pinned" at its old position
				minx	= dx_;
				int dy_ = (int)(newMatrix.getTy() - fr.getY()+.5f);
				y -= dy_;	// adjust the current y to make it look "pinned" at its old position
				miny = dy_;
				
				maxy = spaceRect.getHeight() - initialSize.height + miny;
				maxx = spaceRect.getWidth() - initialSize.width + minx;
				break;
			}
			// Each axis clamps at most one side. Unconstrained edges are only pulled back once the
			// target is wholly outside.
			if (x < spaceRect.getX())
			{
				if ((this.constrained & kConstrainLeft) != 0)
				{
					newMatrix.setTx(minx);
					constraintReached = true;
				}
				else if (x <= -initialSize.width)
				{
					// Leaves xBufferIfUnConstrained pixels visible. Example: width 50, buffer 1
					// and minx 0 give Tx = -49.
					newMatrix.setTx(minx - initialSize.width + xBufferIfUnConstrained);
					constraintReached = true;
				}
			}
			else if (x + initialSize.width > spaceRect.getWidth())
			{
				if ((this.constrained & kConstrainRight) != 0)
				{
					newMatrix.setTx(maxx);
					constraintReached = true;
				}
				else if (x >= spaceRect.getWidth())
				{
					newMatrix.setTx(maxx + initialSize.width - xBufferIfUnConstrained);
					constraintReached = true;
				}
			}
			if (y < spaceRect.getY())
			{
				if ((this.constrained & kConstrainTop) != 0)
				{
					newMatrix.setTy(miny);
					constraintReached = true;
				}
				else if (y <= -initialSize.height)
				{
					newMatrix.setTy(miny - initialSize.height + yBufferIfUnConstrained);
					constraintReached = true;
				}
			}
			else if (y + initialSize.height > spaceRect.getHeight())
			{
				if ((this.constrained & kConstrainBottom) != 0)
				{
					newMatrix.setTy(maxy);
					constraintReached = true;
				}
				else if (y >= spaceRect.getHeight())
				{
					newMatrix.setTy(maxy + initialSize.height - yBufferIfUnConstrained);
					constraintReached = true;
				}
			}
		
			this.target.setMatrix(newMatrix);
		
			// The actor fires only when this drag was clamped, and after the clamped matrix has
			// been applied.
			if (constraintReached && this.actor != null) this.actor.trigger();
		}
		catch (QTException e)
		{
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "mouseDragged");
		}
	}
}

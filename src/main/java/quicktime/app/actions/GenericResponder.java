/*
 * Attaches to any target and passes its mouse events on to listeners registered with it. There are
 * three listener chains: AWT MouseListener, MouseMotionListener and QTMouseMotionListener. An add
 * only takes effect when the responder was built with interest in that event kind, which the
 * static factories fix. Moves and drags go to the QT chain first, then to the plain motion chain.
 * GREventMulticaster lets QT listeners be chained the way AWTEventMulticaster chains AWT ones.
 */
package quicktime.app.actions;

import java.awt.AWTEventMulticaster;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.EventListener;

public class GenericResponder extends MouseResponder
{
	/**
	 * Each factory passes one interest constant. Because the add methods test isInterested, a
	 * listener of another kind added to the result is ignored; for example, addMouseMotionListener
	 * does nothing on a responder made by asMouseListener.
	 */
	public static GenericResponder asMouseListener(int modifierKeyMask, int modifierTestConditions)
	{
		return new GenericResponder(modifierKeyMask, modifierTestConditions, kMouseEvents);
	}
	public static GenericResponder asMouseMotionListener(int modifierKeyMask, int modifierTestConditions)
	{
		return new GenericResponder(modifierKeyMask, modifierTestConditions, kMouseMotionEvents);
	}
	public static GenericResponder asMouseOrMouseMotionListener(int modifierKeyMask, int modifierTestConditions)
	{
		return new GenericResponder(modifierKeyMask, modifierTestConditions, kMouseOrMouseMotionEvents);
	}
	public static GenericResponder asQTMouseMotionListener(int modifierKeyMask, int modifierTestConditions)
	{
		return new GenericResponder(modifierKeyMask, modifierTestConditions, kQTMouseMotionEvents);
	}
	public static GenericResponder asRolloverListener(int modifierKeyMask, int modifierTestConditions)
	{
		return new GenericResponder(modifierKeyMask, modifierTestConditions, kRolloverEvents);
	}

	public static GenericResponder asAnyMouseListener(int modifierKeyMask, int modifierTestConditions)
	{
		return new GenericResponder(modifierKeyMask, modifierTestConditions, kAnyMouseEvent);
	}
	
	/**
	 * Kept as plain Object because isAppropriate accepts any target; the getters return exactly
	 * what was set.
	 */
	protected Object target, space;

	public GenericResponder(int modifierKeyMask, int modifierTestConditions, int whichEventsInterestedIn)
	{
		super(modifierKeyMask, modifierTestConditions, whichEventsInterestedIn);
	}
	protected void setTargetSpace(Object space)
	{
		this.space = space;
	}
	protected void setTarget(Object o)
	{
		this.target = o;
	}
	protected void removeTarget()
	{
		this.target = null;
	}
	public Object getSpace()
	{
		return this.space;
	}
	public Object getTarget()
	{
		return this.target;
	}
	/**
	 * Every object is accepted, unlike responders that require a particular target type.
	 */
	public boolean isAppropriate(Object target)
	{
		return true;
	}
	// MouseListener methods
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent evt)
	{
		// Each listener field stays null until a listener is added, so every dispatch checks for
		// null first.
		if (this.mouseListener != null) this.mouseListener.mouseClicked(evt);
	}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent evt)
	{
		if (this.mouseListener != null) this.mouseListener.mouseEntered(evt);
	}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent evt)
	{
		if (this.mouseListener != null) this.mouseListener.mouseExited(evt);
	}
/* (non-Javadoc)
 * @see quicktime.app.actions.QTMouseMotionListener#mouseEnteredTarget(java.awt.event.MouseEvent)
 */
public void mouseEnteredTarget(MouseEvent evt)
{
	if (this.qtMouseListener != null) this.qtMouseListener.mouseEnteredTarget(evt);
}
/* (non-Javadoc)
 * @see quicktime.app.actions.QTMouseMotionListener#mouseExitedTarget(java.awt.event.MouseEvent)
 */
public void mouseExitedTarget(MouseEvent evt)
{
	if (this.qtMouseListener != null) this.qtMouseListener.mouseExitedTarget(evt);
}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent evt)
	{
		// The QT chain hears the move before the plain motion chain; if both are registered, both
		// receive the same event.
		if (this.qtMouseListener != null) this.qtMouseListener.mouseMoved(evt);
		if (this.mouseMotionListener != null) this.mouseMotionListener.mouseMoved(evt);
	}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent evt)
	{
		if (this.mouseListener != null) this.mouseListener.mousePressed(evt);
	}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent evt)
	{
		if (this.qtMouseListener != null) this.qtMouseListener.mouseDragged(evt);
		if (this.mouseMotionListener != null) this.mouseMotionListener.mouseDragged(evt);
	}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent evt)
	{
		if (this.mouseListener != null) this.mouseListener.mouseReleased(evt);
	}

	/**
	 * Each field is null, a single listener, or a multicaster chain built by repeated add calls.
	 */
	private QTMouseMotionListener qtMouseListener;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	
	public void addQTMouseMotionListener(QTMouseMotionListener l)
	{
		// Adds are gated on interest, but the remove methods are not, so removing always works
		// whatever the flags are.
		if (this.isInterested(kQTMouseMotionEvents))
			qtMouseListener = GREventMulticaster.add(qtMouseListener, l);
	}
	public void removeQTMouseMotionListener(QTMouseMotionListener l)
	{
		qtMouseListener = GREventMulticaster.remove(qtMouseListener, l);
	}
	public void addMouseListener(MouseListener l)
	{
		if (this.isInterested(kMouseEvents))
			mouseListener = AWTEventMulticaster.add(mouseListener, l);
	}
	public void removeMouseListener(MouseListener l)
	{
		mouseListener = AWTEventMulticaster.remove(mouseListener, l);
	}
	public void addMouseMotionListener(MouseMotionListener l)
	{
		if (this.isInterested(kMouseMotionEvents))
			mouseMotionListener = AWTEventMulticaster.add(mouseMotionListener, l);
	}
	public void removeMouseMotionListener(MouseMotionListener l)
	{
		mouseMotionListener = AWTEventMulticaster.remove(mouseMotionListener, l);
	}
	
	/**
	 * Chains QTMouseMotionListeners. It relies on AWTEventMulticaster for the moved and dragged
	 * dispatch and adds the two target enter and exit methods, each called on a and then b.
	 */
	static class GREventMulticaster extends AWTEventMulticaster implements QTMouseMotionListener
	{
		GREventMulticaster(EventListener a, EventListener b)
		{
			super(a, b);
		}
		public static QTMouseMotionListener add(QTMouseMotionListener a, QTMouseMotionListener b)
		{
			// A null side returns the other listener unwrapped. For example, add(null, L1) gives
			// L1, while add(L1, L2) gives a multicaster holding L1 and L2, so a chain never holds
			// a null half.
			if (a == null)  return b;
			if (b == null)  return a;
			return new GREventMulticaster(a, b); 
		}
		public static QTMouseMotionListener remove(QTMouseMotionListener l, QTMouseMotionListener oldl) 
		{
			// Removal rebuilds the tree. Removing L1 from the pair (L1, L2) gives remove(L1, L1) =
			// null and remove(L2, L1) = L2, and add(null, L2) collapses this to L2.
			if (l == oldl || l == null) {
				return null;
			} else if (l instanceof GREventMulticaster) {
				GREventMulticaster m = (GREventMulticaster)l;
				return add(remove((QTMouseMotionListener)m.a, oldl), remove((QTMouseMotionListener)m.b, oldl));
			} else {
				// Any other single listener that is not oldl is kept as it is.
				return l;		// it's a primitive listener
			}
		}
		/* (non-Javadoc)
		 * @see quicktime.app.actions.QTMouseMotionListener#mouseEnteredTarget(java.awt.event.MouseEvent)
		 */
		public void mouseEnteredTarget(MouseEvent evt)
		{
			((QTMouseMotionListener)a).mouseEnteredTarget(evt);
			((QTMouseMotionListener)b).mouseEnteredTarget(evt);
		}
		public void mouseExitedTarget(MouseEvent evt)
		{
			((QTMouseMotionListener)a).mouseExitedTarget(evt);
			((QTMouseMotionListener)b).mouseExitedTarget(evt);
		}
	}
}

package quicktime.app.actions;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.spaces.Collection;
import quicktime.app.spaces.ListenerController;
import quicktime.app.spaces.Space;

/** 
This class forms part of the implementation of a mouse-oriented
interface. It is responsible for the maintainence of the mouse
related interest of a responder and notifying the responder when a
mouse event occurs. In addtion to maintaining active interest during
mouse events, the controller is responsible for determining if there's
an appropriate target "under" the mouse at the time of the
mouseDown. 	
	
A MouseController "collects" members: it is able to maintain a list
of members that are appropriate for its MouseResponder. Note that when
a responder is set active it will only respond to the controller and
it's designated target object.
   
@see MouseResponder
*/
public abstract class MouseController implements ListenerController, Collection, MouseListener, MouseMotionListener {
	private boolean wholespace;
	private Vector table;
	private MouseResponder responder;
	private Object mouseMoveCurrentTarget;
	private Object originalDragTarget;
	private Object currentTargetInDrag;
	
	/**
	 * Rejects a null responder, then links the responder back to this controller. Every handler
	 * below dereferences the responder without a null check.
	 */
	protected MouseController(MouseResponder r, boolean wholespace) {
		this.responder = r;
		if (responder == null)
			throw new NullPointerException("Responder must NOT be null");
		this.wholespace = wholespace;
		table = new Vector();
		// Set only after the null check, so getMouseController() on the responder returns this
		// controller from here on.
		responder.controller = this;
	}
	
	/** Return the space this controller is a part of. */
	public abstract Space getSpace();
	
	/** Called to add mouse controller to space. */
	public final void addedToSpace(Space space) {
		setTargetSpace(space);
		responder.setTargetSpace(space);
	}
	
	/** Called to remove mouse controller from space. */
	public void removedFromSpace() {
		setTargetSpace(null);
		responder.setTargetSpace(null);
	}
	
	protected MouseResponder getResponder() {return responder;}
	protected abstract void setTargetSpace(Space space);
	
	/**
	 * Listeners are added only for the interest groups the responder has when the member is added.
	 * Interests changed later do not add or remove listeners already registered.
	 */
	public void addedTo(Object member){
		if (member instanceof Component) {
			if (responder.isInterested(MouseResponder.kMouseEvents))
				((Component) member).addMouseListener(this);
			if (responder.isInterested(MouseResponder.kMouseMotionEvents))
				((Component) member).addMouseMotionListener(this);
		}
	}
	
	/**
	 * Removes both listeners unconditionally. AWT ignores removal of a listener that was never
	 * added.
	 */
	public void removedFrom(Object member){
		if (member instanceof Component) {
			((Component) member).removeMouseListener(this);
			((Component) member).removeMouseMotionListener(this);
		}
	}
	
	protected abstract Object getSelected(MouseEvent me) throws QTException;
	
	/** Returns the whole space setting of this controller. */
	public boolean isWholespace() {
		return wholespace;
	}
	
	/** Sets the whole space setting of this controller. */
	public void setWholespace(boolean wholespace) {
		this.wholespace = wholespace;
	}
	
	/** Add the member to the list if it's appropriate for the contained responder. 
	
@see #isAppropriate(Object)
*/
	public boolean addMember(Object member) {
		// An appropriate member that is already present still returns true and is not added twice.
		if (!isAppropriate(member))
			return false;
		if (!hasMember(member))
			table.addElement(member);
		return true;
	}
	
	/**
For a member to be appropriate it must match the criteria set the contained responder.
@see #addMember(Object)
@see MouseResponder#isAppropriate(Object)
*/
	public boolean isAppropriate(Object member) {
		return responder.isAppropriate(member);
	}
	
	/** @see Collection#removeMember(Object) */
	public void removeMember(Object member) {
		table.removeElement(member);
	}
	
	/** @see Collection#members() */
	public Enumeration members() {
		return table.elements();
	}
	
	/** @see Collection#isEmpty() */
	public boolean isEmpty() {
		return table.isEmpty();
	}
	
	/** @see Collection#size() */
	public int size() {
		return table.size();
	}
	
	/** @see Collection#hasMember(Object) */
	public boolean hasMember(Object member) {
		// A null member is never reported as present.
		if (member == null)
			return false;
		return table.contains(member);
	}
	
	/** @see MouseListener#mouseEntered(MouseEvent) 

If the responder is not already active, set it active for this event
type, deliver <code>mouseEntered</code> to responder, then deactivate
responder if it wasn't already active.
		
@param me Details of the mouse event.
*/
	public void mouseEntered(MouseEvent me) {
		if (!responder.isInterested(MouseResponder.kEnterEvents, me.getModifiers()))
			return;
		// A responder already active, for example during a press, keeps that activation. Only a
		// responder that was inactive gets a temporary activation, which ends after delivery.
		boolean wasActive = responder.isActive();
		if (!wasActive) {
			responder.activate(MouseResponder.kEnterEvents);
			responderActivated();
		}
		responder.mouseEntered(me);
		if (!wasActive)
			deactivateResponder();
	}
	
	/** @see MouseListener#mouseExited(MouseEvent) 
@param me Details of the mouse event.
*/
	public void mouseExited(MouseEvent me) {
		if (!responder.isInterested(MouseResponder.kExitEvents, me.getModifiers()))
			return;
		boolean wasActive = responder.isActive();
		if (!wasActive) {
			responder.activate(MouseResponder.kExitEvents);
			responderActivated();
		}
		responder.mouseExited(me);
		// If a rollover target is current, the exit from it is reported too, and the target is
		// cleared so the next move reports a fresh enter.
		if (mouseMoveCurrentTarget != null) {
			responder.mouseExitedTarget(me);
			mouseMoveCurrentTarget = null;
		}
		if (!wasActive)
			deactivateResponder();
	}
	
	/**
	 * Component-to-space offsets. Handlers subtract them from the event point before dispatch and
	 * add them back afterwards, so other listeners see the original coordinates.
	 */
	protected int xLocationOffset, yLocationOffset;
	
	/**
	 * Called before every translated dispatch. The default is no offset; subclasses may override
	 * to supply one.
	 */
	protected void setTranslation() {
		xLocationOffset = 0;
		yLocationOffset = 0;
	}
	
	/** @see MouseListener#mousePressed(MouseEvent) 
If the responder is interested in kPressReleaseEvents for this
modifier combination and an appropriate target is selected, then it
is set active and delivered the <code>mousePressed</code> event.
				
@param me Details of the mouse event.
*/
	public void mousePressed(MouseEvent me) {
		if (!responder.isInterested(MouseResponder.kPressReleaseEvents, me.getModifiers()))
			return;
		setTranslation();
		me.translatePoint(-xLocationOffset, -yLocationOffset);
		if (_activateResponder(me, MouseResponder.kPressReleaseEvents)) {
			responder.mousePressed(me);
		}
		me.translatePoint(xLocationOffset, yLocationOffset);
	}
	
	/** @see MouseListener#mouseReleased(MouseEvent) 
If the responder is interested in kPressReleaseEvents for this
modifier combination and is active, then it is delivered the
<code>mouseReleased</code> event. Conditionally (dependent on whether
a kTargetMoveEvents has been detected) the responder is deactivated.
				
@param me Details of the mouse event.
*/
	public void mouseReleased(MouseEvent me) {
		// A release is ignored unless a press (or rollover) left the responder active.
		if (!responder.isInterested(MouseResponder.kPressReleaseEvents, me.getModifiers()) || !responder.isActive())
			return;
		setTranslation();
		me.translatePoint(-xLocationOffset, -yLocationOffset);
		responder.mouseReleased(me);
		// With no rollover target, release ends the activation. With a rollover target it ends
		// only if the pointer left the pressed target during the drag. Otherwise the responder
		// stays active for continued rollover.
		if (mouseMoveCurrentTarget == null)
			deactivateResponder();
		else {
			if (currentTargetInDrag == null) {
				deactivateResponder();
				mouseMoveCurrentTarget = null;
			}
		}
		// The drag origin is cleared on every release, active or not.
		originalDragTarget = null;
		me.translatePoint(xLocationOffset, yLocationOffset);
	}
	
	/** @see MouseListener#mouseClicked(MouseEvent) 
If the responder is interested in kClickEvents for this modifier
combination, then it is set active for a single event, delivered
<code>mouseClicked</code> event and deactivated.
				
@param me Details of the mouse event.
*/
	public void mouseClicked(MouseEvent me) {
		if (!responder.isInterested(MouseResponder.kClickEvents, me.getModifiers()))
			return;
		setTranslation();
		me.translatePoint(-xLocationOffset, -yLocationOffset);
		if (_activateResponder(me, MouseResponder.kClickEvents)) {
			responder.mouseClicked(me);
			deactivateResponder();
		}
		me.translatePoint(xLocationOffset, yLocationOffset);
	}
	
	/** @see MouseMotionListener#mouseMoved(MouseEvent) 

If the responder is interested in kMoveEvents for this modifier
combination, then it is set active and temporarly deactivated for each
delivered <code>mouseMoved</code> event.
*/
	public void mouseMoved(MouseEvent me) {
		// The combined mask passes if either move or target-move interest matches the modifiers.
		if (!responder.isInterested(MouseResponder.kMoveEvents | MouseResponder.kTargetMoveEvents, me.getModifiers()))
			return;
		setTranslation();
		me.translatePoint(-xLocationOffset, -yLocationOffset);
		if (responder.isInterested(MouseResponder.kTargetMoveEvents, me.getModifiers())) {
			try {
				Object deepMember = getSelected(me);
				if (deepMember == null) {
					if (mouseMoveCurrentTarget != null) {
						responder.mouseExitedTarget(me);
						deactivateResponder();
						mouseMoveCurrentTarget = null;
					}
				}
				else {
					if (responder.isAppropriate(deepMember)) {
						if (mouseMoveCurrentTarget == null) {
							responder.setTarget(deepMember);
							responder.activate(MouseResponder.kTargetMoveEvents);
							responderActivated();
							responder.mouseEnteredTarget(me);
							mouseMoveCurrentTarget = deepMember;
						}
						else {
							// Targets are compared by identity, not equals(). A different object
							// triggers exit from the old target and enter on the new one.
							if (mouseMoveCurrentTarget != deepMember) {
								responder.mouseExitedTarget(me);
								deactivateResponder();
								responder.setTarget(deepMember);
								responder.activate(MouseResponder.kTargetMoveEvents);
								responderActivated();
								responder.mouseEnteredTarget(me);
								mouseMoveCurrentTarget = deepMember;
							}
							else {
								// Same target as before: deliver the move and return early. This
								// skips the kMoveEvents block below, so the move is not delivered
								// twice.
								responder.mouseMoved(me);
								// Restored here because the early return bypasses the restore at
								// the end.
								me.translatePoint(xLocationOffset, yLocationOffset);
								return;
							}
						}
					}
					else {
						if (mouseMoveCurrentTarget != null) {
							responder.mouseExitedTarget(me);
							deactivateResponder();
							mouseMoveCurrentTarget = null;
						}
					}
				}
			}
			catch (QTException e) {
				// A failed hit test is handed to QTRuntimeException.handleOrThrow. If that
				// returns, the kMoveEvents block still runs.
				QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "getSelected");
			}
		}
		if (responder.isInterested(MouseResponder.kMoveEvents, me.getModifiers())) {
			boolean wasActive = responder.isActive();
			if (!wasActive) {
				responder.activate(MouseResponder.kMoveEvents);
				responderActivated();
			}
			responder.mouseMoved(me);
			if (!wasActive)
				deactivateResponder();
		}
		me.translatePoint(xLocationOffset, yLocationOffset);
	}

	/** @see MouseMotionListener#mouseDragged(MouseEvent) 

If the responder is interested in kDragEvents and is active, then each
delivered <code>mouseDragged</code> event results in a
<code>mouseDragged</code> call.
*/
	public void mouseDragged(MouseEvent me) {
		// Interest is tested without modifiers, so pressing or releasing a modifier key mid-drag
		// does not stop drag delivery.
		if (!responder.isInterested(MouseResponder.kDragEvents) || !responder.isActive())
			return;
		setTranslation();
		me.translatePoint(-xLocationOffset, -yLocationOffset);
		// Target enter and exit notifications are sent before the drag event itself.
		doDragTarget(me);
		responder.mouseDragged(me);
		me.translatePoint(xLocationOffset, yLocationOffset);
	}
	
	protected void doDragTarget(MouseEvent me) {
		if (responder.isInterested(MouseResponder.kTargetMoveEvents, me.getModifiers())) {
			try {
				Object deepMember = getSelected(me);
				// During a drag only the originally pressed target counts as "inside". Any other
				// member, or none, is reported as an exit.
				if (deepMember == null || deepMember != originalDragTarget) {
					if (currentTargetInDrag != null) {
						responder.mouseExitedTarget(me);
						currentTargetInDrag = null;
					}
				}
				else {
					if (currentTargetInDrag == null && deepMember == originalDragTarget) {
						responder.mouseEnteredTarget(me);
						currentTargetInDrag = deepMember;
					}
				}
			}
			catch (QTException e) {
				QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "getSelected");
			}
		}
	}
	
	/**
	 * Returns true only if the hit member is non-null and appropriate. Both drag fields start at
	 * that target, so the drag begins inside it.
	 */
	private boolean _activateResponder(MouseEvent me, int eventType) {
		Object deepMember;
		try {
			deepMember = getSelected(me);
			if (deepMember != null && responder.isAppropriate(deepMember)) {
				responder.activate(eventType);
				responder.setTarget(deepMember);
				originalDragTarget = deepMember;
				currentTargetInDrag = deepMember;
				responderActivated();
				return true;
			}
		}
		catch (QTException e) {
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "activateResponder");
		}
		return false;
	}
	
	/**
	 * Clears only the drag origin. mouseMoveCurrentTarget and currentTargetInDrag are left for the
	 * callers to manage.
	 */
	protected void deactivateResponder() {
		responder.deactivate();
		originalDragTarget = null;
	}
	
	/** called when the contained responder becomes active
	due to a user initiated mouse event. */
	protected void responderActivated(){}
}

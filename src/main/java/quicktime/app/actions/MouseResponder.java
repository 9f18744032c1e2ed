package quicktime.app.actions;

import java.awt.Event;
import java.awt.event.MouseEvent;

/**
This class forms part of the implementation of a mouse-oriented
interface. It responds to mouse events on behalf of a target object.
Each kind of mouse-oriented event must be explicitly enumerated.
	
@see MouseController
*/
public abstract class MouseResponder {

	/**
	 * Both masks are 0: "no modifier bits". The negative values below are test conditions for
	 * modifierTestConditions, not masks.
	 */
	public static final int kNoModifiersMask = 0;
	public static final int kAnyModifiersMask = 0;
	public static final int kNoModifiers = -1;
	public static final int kAnyModifiers = -2;
	public static final int kAnyOneOfModifiers = -3;
	public static final int kModifiersDisregarded = -4;
	public static final int kModifiersExactMatch = -5;
	public static final int kSpecifiedModifiersOrNone = -6;

	/** Mouse responders that respond to mouse clicked events. */
	public static final int kClickEvents = 1;
	/** Mouse responders that respond to mouse pressed/released events. */
	public static final int kPressReleaseEvents = 2;
	/** Mouse responders that respond to mouse dragging events. */
	public static final int kDragEvents = 4;
	/** Mouse responders that respond to mouse moved events. */
	public static final int kMoveEvents = 8;
	/** Mouse responders that respond to mouse enter events. */
	public static final int kEnterEvents = 16;
	/** Mouse responders that respond to mouse exit events. */
	public static final int kExitEvents = 32;
	/** Mouse responders that respond to mouse-over target object events. */
	public static final int kTargetMoveEvents = 64;
	/** Mouse responders that respond to click, press/release, enter and exit events. */
	public static final int kMouseEvents = 51;
	/** Mouse responders that respond to mouse motion events. */
	public static final int kMouseMotionEvents = 12;
	/** Mouse responders that respond to QuickTime-specific mouse motion events. */
	public static final int kQTMouseMotionEvents = 76;
	/** Mouse responders that respond to drag, exit and mouse-over target object events. */
	public static final int kRolloverEvents = 100;
	/** Mouse responders that respond to both mouse and mouse motion events. */
	public static final int kMouseOrMouseMotionEvents = 63;
	/** Mouse responders that respond to all enumerated mouse events. */
	public static final int kAnyMouseEvent = 127;
	
	/**
	 * 0 means inactive. Otherwise this holds the event type that caused the activation.
	 */
	private int activationEvent;
	/** Modifier mask used to determine if responder will respond to an event.

@see MouseEvent#getModifiers()
*/
	public int modifierKeyMask;
	/** Modifier conditions used to determine if responder will respond to an event.

@see MouseEvent#getModifiers()
*/
	public int modifierTestConditions;
	/**
	 * Bit set of the k...Events values. Composite values are ORs of the single bits, e.g.
	 * kMouseEvents 51 = 1|2|16|32 and kRolloverEvents 100 = 4|32|64.
	 */
	private int eventInterests;
	/**
	 * Package-private; set by the MouseController constructor.
	 */
	MouseController controller;
	
	/** 	
Create a preset <code>MouseResponder</code> that will respond to mouse
events as described by the <code>int</code> argument. When created,
the responder is inactive.
		
@param modifierKeyMask The modifier mask used to test the <code>MouseEvent</code> before this responder gets involved.
@param modifierTestConditions The test conditions used with the <code>modifierKeyMask</code>.
@param eventInterests The mouse responder interests.
*/
	protected MouseResponder(int modifierKeyMask, int modifierTestConditions, int eventInterests) {
		this.modifierKeyMask = modifierKeyMask;
		this.modifierTestConditions = modifierTestConditions;
		this.eventInterests = eventInterests;
	}

	abstract protected void setTargetSpace(Object space);
	/** Return the controller associated with this responder (may be <code>null</code>)*/
	public MouseController getMouseController() {return controller;}
	
	/** Is this mouse responder interested in the given event type (one of the kXXX event type values). */
	public boolean isInterested(int eventType) {
		// True if any bit overlaps, so a combined mask asks "any of these types".
		if ((eventInterests&eventType) == 0)
			return false;
		return true;
	}
	
	/** Is this mouse responder interested in the given event type (one of the kXXX event type values), given the modifiers. */
	public boolean isInterested(int eventType, int modifiers) {
		// The modifier test runs only after the event type matches.
		if ((eventInterests&eventType) != 0) {
			if (doModifiersTest(modifiers))
				return true;
		}
		return false;
	}
	
	private boolean doModifiersTest(int m) {
		// Only the shift, ctrl, alt and meta bits are kept. In AWT, BUTTON2_MASK equals ALT_MASK
		// and BUTTON3_MASK equals META_MASK, so middle- and right-button events appear to carry
		// alt and meta here.
		int mods = m&(Event.SHIFT_MASK|Event.CTRL_MASK|Event.ALT_MASK|Event.META_MASK);
		switch (modifierTestConditions) {
			case kModifiersExactMatch:
				if (mods != modifierKeyMask)
					return false;
				break;

			case kAnyModifiers:
				// Requires at least one modifier, of any kind.
				if (mods == kNoModifiersMask)
					return false;
				break;

			case kNoModifiers:
				if (mods != kNoModifiersMask)
					return false;
				break;

			case kModifiersDisregarded:
				break;

			case kSpecifiedModifiersOrNone:
				// Passes with no modifiers, or with exactly modifierKeyMask.
				if (mods != kNoModifiersMask)
					if (mods != modifierKeyMask)
						return false;
				break;

			case kAnyOneOfModifiers:
				// Passes if at least one bit of modifierKeyMask is held. Extra modifiers are
				// allowed.
				if ((mods&modifierKeyMask) == kNoModifiersMask)
					return false;
				break;
			default:
				// An unrecognised test condition rejects every event.
				return false;
		}
		return true;
	}
	
	/**
	 * activate(0) would leave the responder inactive, because isActive() tests for nonzero.
	 */
	void activate(int eventType) {activationEvent = eventType;}
	protected abstract void setTarget(Object target);
	protected abstract void removeTarget();
	
	/** Is this mouse responder interested in responding to <code>member</code>. */
	public abstract boolean isAppropriate(Object member);
	
	/** Return the event activating type. */
	public int activationEventType() {
		return activationEvent;
	}
	
	/** Is this responder active ? */
	public boolean isActive() {
		if (activationEvent == 0)
			return false;
		return true;
	}
	
	/** Deactivate responder, set activation event type to <code>0</code> and remove the target. */
	protected void deactivate() {
		// The activation is cleared before removeTarget() runs.
		activationEvent = 0;
		removeTarget();
	}
	
	/** Called when a mouse clicked event occurs. */
	public void mouseClicked(MouseEvent me) {}

	/** Called when a mouse entered event occurs. */
	public void mouseEntered(MouseEvent me) {}

	/** Called when a mouse exited event occurs. */
	public void mouseExited(MouseEvent me) {}
	
	/** Called when a mouse-over target object entered event occurs. */
	public void mouseEnteredTarget(MouseEvent clickEvent) {}
	
	/** Called when a mouse-over target object exited event occurs. */
	public void mouseExitedTarget(MouseEvent clickEvent) {}

	public void mouseMoved(MouseEvent me) {}
	public void mousePressed(MouseEvent me) {}
	public void mouseDragged(MouseEvent me) {}
	public void mouseReleased(MouseEvent me) {}	
}

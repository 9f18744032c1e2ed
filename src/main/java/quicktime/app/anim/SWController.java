/*
 * Turns mouse events on an SWCompositor into the TwoDSprite that was hit, using hit-test flags
 * that callers can change. setTargetSpace must be called first, since every other method reads the
 * compositor it stores. setTranslation adds up display-bound origins up the parent chain.
 * getSelected either asks the native sprite world to hit-test and maps the result back to a
 * TwoDSprite, or tests each member itself.
 */
package quicktime.app.anim;

import java.awt.event.MouseEvent;
import java.util.Enumeration;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.app.actions.MouseController;
import quicktime.app.actions.MouseResponder;
import quicktime.app.spaces.Space;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;

public class SWController extends MouseController {
private SWCompositor sd;
	private boolean isActive;
	private int flags;
	public SWController(MouseResponder responder, boolean wholeSpace) {
			this(responder, wholeSpace, 10);
	}
	public SWController(MouseResponder responder, boolean wholeSpace, int hitFlags){
		super(responder, wholeSpace);
		flags = hitFlags;
	}
	/**
	 * Return the responders sd
	 */
	public Space getSpace() {
		return sd;
	}
	/**
	 * set the responders sd
	 */
	protected void setTargetSpace(Space space) {
		// The cast means the target space must be an SWCompositor, or a ClassCastException is
		// thrown.
		sd = (SWCompositor)space;
	}
	/**
	 * Get the hittest filtering flags for this responder
	 */
	public int getFlags () {
		return flags;
	}
	/**
	 * Set the hittest filtering flags for this responder
	 */
	public void setFlags(int f){
		flags = f;
	}
	/**
	 * Deactivate this responder
	 */
	protected void deactivateResponder() {
		isActive = false;
		super.deactivateResponder();
	}
	/**
	 * make this responder the active responder on the iven sd
	 */
	protected void responderActivated() {
		isActive = true;
	}
	/**
	 *set up offset for translation
	 */
	protected void setTranslation() {
	    SWCompositor node = sd;
	    SWCompositor lastNode = node;
		xLocationOffset = 0;
		yLocationOffset = 0;
		try {
		    // Each nested compositor adds its own origin, so a view at x=5 inside a parent at x=20
		    // gives an xLocationOffset of 25.
		    while (node != null) {
		    	lastNode = node;
				QDRect location = lastNode.getDisplayBounds();
				xLocationOffset+=location.getX();
				yLocationOffset+=location.getY();
				node = lastNode.getParent();
		    }
		} catch (QTException e) {
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), lastNode, "getDisplayBounds");
		}
	}
	/**
	 * get the TwoDSprite that was hit given the event
	 */
	protected Object getSelected(MouseEvent evt) throws QTException {
		QDRect r = sd.getDisplayBounds();
		
		// Event coordinates are relative to the view, so they are shifted by the display origin
		// before the bounds check and the sprite-world hit test.
		QDPoint pt = new QDPoint(evt.getX()+r.getX(), evt.getY()+r.getY());
		if (!r.inside(pt.getX(), pt.getY())) return null;
		if (isWholespace()) {
			QTObject hitSprite = sd.getSpriteWorld().hitTest(flags, pt);
			if (hitSprite == null) return null;
			Enumeration spritesEnum = sd.sprites();
			while (spritesEnum.hasMoreElements()) {
				TwoDSprite s = (TwoDSprite) spritesEnum.nextElement();
				// Matches the native sprite returned by the hit test to its TwoDSprite wrapper; a
				// match that isAppropriate rejects is skipped.
				if (!hitSprite.equals(s.getSprite())) continue;
				else if (isAppropriate(s)) return s;
			}
			return null;
		} else {
			TwoDSprite selectedSprite = null;
			Enumeration e = members();
			while (e.hasMoreElements()) {
				// Each member is tested with the unshifted event coordinates, which are set again
				// on every pass.
				pt.setX(evt.getX() );
				pt.setY(evt.getY());
				TwoDSprite s = (TwoDSprite) e.nextElement();
				if (s.hitTest(flags, pt)) {
					if (selectedSprite != null) {
						// A lower layer number is nearer the front, so the frontmost hit wins; on
						// equal layers the first sprite found is kept.
						if (s.getLayer() < selectedSprite.getLayer()) selectedSprite = s;
					} else selectedSprite = s;
				} else continue;
			}
			return selectedSprite;
		}
	}
}

package quicktime.app.actions;

import java.awt.event.MouseEvent;

/**
An empty implementation of <code>QTMouseMotionListener</code> that is
intended to be subclassed.

@see QTMouseMotionListener
*/
public abstract class QTMouseMotionAdapter implements QTMouseMotionListener {
    /**
     * All four callbacks do nothing, so a subclass overrides only the ones it needs.
     */
    public void mouseDragged(MouseEvent me){}

    public void mouseMoved(MouseEvent me){}

    /** Called when a mouse-over target object entered event occurs. */
    public void mouseEnteredTarget(MouseEvent clickEvent){}

    /** Called when a mouse-over target object exited event occurs. */
    public void mouseExitedTarget(MouseEvent clickEvent){}
}

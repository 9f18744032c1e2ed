package quicktime.app.actions;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * A MouseMotionListener that is also told when the mouse enters or exits
 * a target object of a space.
 */
public interface QTMouseMotionListener extends MouseMotionListener {

	/** Called when the mouse enters a target object. */
	public void mouseEnteredTarget(MouseEvent event);

	/** Called when the mouse exits a target object. */
	public void mouseExitedTarget(MouseEvent event);
}

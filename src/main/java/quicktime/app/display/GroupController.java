package quicktime.app.display;

import java.awt.event.MouseEvent;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.actions.MouseController;
import quicktime.app.actions.MouseResponder;
import quicktime.app.spaces.Space;
import quicktime.qd.Region;

/** <p>
      Implementation of a MouseController that knows about its GroupDrawable.
    </p>
    <p>
      This application of the MouseController is needed because the group
    of Drawables that a GroupDrawable handles leads to complications for
    the resizing of any the Members in the group. This is for some few
    reasons:
    <li> Each is clipped under the current Protocol rules of the Drawable
      as its seen thru a Group. As a result its possible that the QTDrawable
      may not be acceptable to reside in the Group any longer due to the change
      in its shape. 
    <li> Additionally, any one single QTDrawable may share 'clip space'
      with another, overlaying QTDrawable, or with a QTDrawable its overlaying
      such that the shrinking of a selected QTDrawable may result in a
      invalidated Region that will need redrawing.
    </p>
    @see QTDrawable
    @see GroupDrawable
 */

public class GroupController extends MouseController {
  
	private GroupDrawable group;
    private QTDrawable current;

  public GroupController(MouseResponder responder, boolean wholeSpace) {
    super(responder, wholeSpace);
  }

    private boolean isActive = false;
  
	public Space getSpace(){
		return group;
	}
  
	protected void setTargetSpace(Space targetGroup){
		group = (GroupDrawable) targetGroup;
	}
  
  protected Object getSelected(MouseEvent event) throws QTException{
    // The hit result is remembered even when it is not returned.
    current = group.hitTest(event.getX(),event.getY());
    // A member is selectable only if it belongs to this controller or the controller covers the
    // whole space.
    if (isWholespace() || hasMember(current)) return current;
      return null;
  }
  
  protected void deactivateResponder() {
    current = null;
    isActive =false;
    super.deactivateResponder();
  }

  protected void responderActivated(){
    isActive = true;
  }

  /**Forward PLUS clip reset of the Member if dragging occurs.
     We obtain record of the current active QTDrawable. After
     that ask that our MouseResponder be asked to handle the
     drag event.
     Any Region uncovered by the drag is redrawn by the GroupDrawable
     and, if the QTDrawable is no longer a member of the group,
     the MouseResponder is deactivated.
  */
  public void mouseDragged(MouseEvent event) {
    if(!isActive) return;//moot point - shouldnt mouseDragged if not active!
    try{
      // Holds the group's monitor, the same one DirectGroup.redrawMember locks, so clips cannot
      // change mid-drag.
      synchronized(group){
        MouseResponder responder = getResponder();
        if( responder.isInterested(MouseResponder.kDragEvents) && responder.isActive() ) {
          //Preserve the selection we've made over any callbacks to the responder.
          QTDrawable current = this.current;
          doDragTarget(event);
          this.current = current;//restore the selection in case doDragTarget changed it
          Region initialBounds = new Region(this.current.getDisplayBounds());
          responder.mouseDragged(event);
          Region finalBounds = new Region(this.current.getDisplayBounds());
          // The area the member uncovered: old bounds minus new bounds. For example, moving a
          // 100x100 rectangle 10 pixels right uncovers a strip 10 pixels wide.
          Region diffRegion = initialBounds.union(finalBounds).diff(finalBounds);
          if (!diffRegion.empty()) group.redrawMember(this.current, diffRegion);
          // The drag may have removed the member from the group. In that case the responder is
          // released.
          if (!group.hasMember(this.current)) deactivateResponder();
        }
      }
    }catch(QTException e){
      QTRuntimeException.handleOrThrow(new QTRuntimeException(e),this,"mouseDragged");
    }
  }
  
  
}

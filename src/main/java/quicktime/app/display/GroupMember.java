package quicktime.app.display;

import quicktime.QTException;
import quicktime.qd.Region;

/** Information about each GroupDrawable member. In glorified struct form.
 */
public class GroupMember implements Layerable {
  int layer;
  QTDrawable drawer;
  GroupDrawable group;
  Region clipRegion;
  
  protected GroupMember(GroupDrawable g, QTDrawable drawer, int layer) throws QTException {
    this.drawer = drawer;
    this.layer = layer;
    group = g;
  }
  
  /**Do not compare QTDrawables, but GroupMembers.
     We ensure that the contained QTDrawable is == and that
     the layer (as an int) is equivalent.
  */
  public boolean equals(Object object) {
    // Equal only when both refer to the same drawable object and sit on the same layer.
    if (this == object) return true;
    if (object instanceof GroupMember) {
      GroupMember gm = (GroupMember) object;
      if ( gm.layer == layer && gm.drawer == drawer ) return true;
      return false;
    }
    return false;
  }
  
  /**Get the layer for this GroupMember in a GroupDrawable.
  */
  public int getLayer() { return layer; }
  
  /**Set the layer for this GroupMember.
     This forwards to GroupDrawable
  */
  public void setLayer(int newlayer) throws QTException {
    // The field is not changed here. The group handles the change and recomputes its clips.
    group.setMemberLayer(drawer, newlayer);
  }
  
  /**Get the actual QTDrawer associated with this GroupMember.
  */
  public final QTDrawable getDrawer() { return drawer; }
  
  /**ToString
  */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getName()).append("[");
    sb.append(drawer).append(",layer=").append(layer).append("]");
    return sb.toString();
  }
  
}

package quicktime.app.display;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Enumeration;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.spaces.Protocol;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.image.Matrix;
import quicktime.util.QTUtils;

/** <p>
      A GroupDrawable subclass which can ONLY add QTDrawables. Addition of other types
      of Drawables or Objects is disallowed.
     </p>
      <p>
      This means that all of the Drawables are known to be able to natively draw into a
      GWorld. For the most part then the DirectGroup's implementation of {@link GroupDrawable#redraw} is
      just the GroupDrawable's implementation.
     </p>

      <p>
      What makes this special is our addition of 'clips' to the Members. Each
      Member gets the clip of the Protocol applied to it. This can be numerous
      separate Regions. Then, each time the Member changes this clip Region
      is adjusted to reflect the Member's current extant.
     </p>
	 @see QTDrawable	 
 */
public class DirectGroup extends GroupDrawable {
  
  /**
   * Shared Protocol that admits QTDrawable instances. A failed class lookup surfaces as a runtime
   * exception while this class is being initialised.
   */
  private static Protocol p = makeP();
  private transient Component c;//hmm - this is a 'direct' link to GUI land - other solutions?
  private boolean doMemCleanup;
  
  private static Protocol makeP(){
    try{
      return new Protocol(Class.forName("quicktime.app.display.QTDrawable"));
    }catch(Exception e){
      throw new QTRuntimeException(e.getMessage());
    }
  }
  
  /**Create a DirectGroup.
    @param size The maximum size of this DirectGroup.
    @param bkgrndColor The background color for this DirectGroup.
   * @exception QTException
  */
  public DirectGroup(Dimension size,QDColor bkgrndColor) throws QTException {
    // Default layering starts at layer 10 and steps by 1 per member.
    this(size,bkgrndColor,10,1,p);
  }
  
  /**Be careful if overriding exactly what kind of Drawables may be part of this group.
     @param size The maximum size of this DirectGroup.
     @param bkgrndColor The background color for this DirectGroup.
     @param startLayer The layer from which to begin layering.
     @param layerStep The amount by which to increment each Layer from the current layer.
     @param protocol The Protocol which specifies exactly what form a acceptable
     Drawable must take.
     @see Protocol
 * @exception QTException
  */
  protected DirectGroup(Dimension size,QDColor bkgrndColor,int startLayer,int layerStep,Protocol protocol) throws QTException {
    super(size,bkgrndColor,startLayer,layerStep,protocol);
  }
  
  /**Indicate that this Group has been added to a widget heirarchy.
    @param context The Object (almost certainly a Component) being added to.
  */
  public void addedTo(Object context) {
    super.addedTo(context);
    // Kept only when the context is a Component. redrawMember uses it to fall back to a full
    // repaint after a memory error.
    if(context instanceof Component) c = (Component)context;
  }
  
  /**Indicate that this Group has been removed from a widget heirarchy.
    @param context The Object (almost certainly a Component) being removed from.
  */
  public void removedFrom(Object context) {
    // Cleared before the superclass is told, so no repaint can target a component this group has
    // left.
    c = null;
    super.removedFrom(context);
  }
  
  /**Used by {@link #addMember(Object, int)} to assess whether an Object can
     be a Member of this DirectGroup.
     This will return false for any Object that is not also a QTDrawable or is itself a GroupDrawable.
     @param candidate The Object being queried as a candidate.
     @return true or false depending upon the candidates appropriateness.
   */
  public boolean isAppropriate(Object candidate) {
    // Groups are refused even when they satisfy the protocol, so a DirectGroup never nests another
    // group.
    if (getProtocol().passProtocol(candidate) && !(candidate instanceof GroupDrawable)) return true;
    return false;
  }
  
  /**Specify an Object as a member of this Group.
   @param that The Object specified as a Member.
   @param layer The layer specified for the Member. See {@link quicktime.app.display.GroupDrawable}.
   @param hAlign The horizontal alignment for the Member. See {@link GroupDrawable#addMember(Object, int, float, float)} for a full discussion of alignment.
   @param vAlign The vertical alignment for the Member. See {@link GroupDrawable#addMember(Object, int, float, float)} for a full discussion of alignment.
   @return successful or otherwise.
 * @exception QTException
   */
  public boolean addMember(Object that,int layer,float hAlign,float vAlign) throws QTException {
    if (! isAppropriate(that)) return false;
    // The member's location is aligned before it joins the group, so its first clip is computed at
    // the aligned position.
    setAlignedMemberLocation((QTDrawable) that, hAlign, vAlign);
    _addQTDrawable(new GroupMember(this,(QTDrawable)that,layer));
    return true;
  }
  
  
  /**Specify an Object as a member of this Group.
    @param that The Object specified as a Member.
    @param layer The layer specified for the Member. See the discussion of addMember in {@link GroupDrawable} for the implications.
    @return successful or otherwise.
 * @exception QTException
  */
  public boolean addMember(Object that,int layer) throws QTException {
    if (! isAppropriate(that)) return false;
    QTDrawable thatDrawable = (QTDrawable) that;
    _addQTDrawable(new GroupMember(this,thatDrawable,layer));
    return true;
  }
  
  /**Specify an Object as a member of this Group.
    @param that The Object specified as a Member.
    @return successful or otherwise.
 * @exception QTException
  */
  public boolean addMember(Object that) throws QTException {
    return addMember(that,1);
  }

  /**Set the GWorld for a DirectGroup.
     This will obviously set the drawable
     clip of the DirectGroup. Then, in turn, every member of the DirectGroup
     has its GWorld set.
     @param gWorld The GWorld under which to set this DirectGroup.
 * @exception QTException
  */
  public void setGWorld(QDGraphics gWorld) throws QTException {
    super.setGWorld(gWorld);
    // Members draw into the group's port, so each one is repointed after the superclass has
    // replaced it.
    for (Enumeration en = vec.elements(); en.hasMoreElements(); ){
      ((GroupMember) en.nextElement()).drawer.setGWorld(port);
    }
    // Clips are rebuilt only while the group is visible.
    if (visible) setClip(null);
  }
  
  /**Set the bounds of this to something else.
    @param bounds The bounds to which this DirectGroup is set.
 * @exception QTException
  */
  public void setDisplayBounds(QDRect bounds) throws QTException {
    super.setDisplayBounds(bounds);
    // Forces every cached member region to be recomputed for the new bounds, then restores reuse
    // of the cache.
    redoCachedMembersClip = true;
    setClip(null);
    redoCachedMembersClip = false;
  }
  
  /**Redraw this DirectGroup - or just the part that a Member occupies or thinks it
     occupies.
     @param member The Member of this DirectGroup for which the redraw is occurring.
     @param theClip The region to redraw in. If null then we include the member's
     current QD state.
  */
  public synchronized void redrawMember(QTDrawable member, Region theClip) throws QTException {
    // A null member redraws the whole group.
    if(member != null){
      GroupMember sourceDrawable = null;
      try{
        sourceDrawable = memberChanged(member);
      }catch (QTException ex) {
        // For these two error codes, memory is reclaimed. If a component is known, a full repaint
        // is requested instead of rethrowing. Otherwise the exception propagates.
        if( ex.errorCode()==-500 || ex.errorCode()==-108 ){
          QTUtils.reclaimMemory();
          if(c != null) {
            c.repaint();
            return;
          }
        }
        throw ex;
      }
      // A drawable that is not a member redraws everything.
      if (sourceDrawable == null) {
        redraw(null);
        return;
      }
      GroupMember current;
      boolean didlower = false;
      // Members earlier in the list cover later ones, so nothing before the changed member needs
      // drawing. The member itself is redrawn fully, and each later member only where its clip
      // meets the dirty area.
      for (int i=0; i < vec.size(); i++){
        current = (GroupMember) vec.elementAt(i);
        if (didlower) {
          Region regionToRedraw = current.drawer.getClip().sect(theClip);
          if (!regionToRedraw.empty()) current.drawer.redraw(regionToRedraw);
        }
        if (!didlower && current.drawer.equals(member)) {
          current.drawer.redraw(null);
          didlower = true;
          // The dirty area grows to include the member's freshly computed region. After this,
          // theClip is never null for the later members.
          if (theClip != null) theClip = theClip.union(sourceDrawable.clipRegion);
          else theClip = sourceDrawable.clipRegion;
        }
      }
      // Background is erased only where the dirty area falls outside every member.
      Region newClip = theClip.sect(eraseRegion);
      if (!newClip.empty()) {
        port.setBackColor(bgColor);
        port.eraseRgn(newClip);
      }
    }else redraw(null);
  }
  
  /**Set clip regions for each of the drawers in this Group.
     Takes into account their current state.
     @param r The region which is used as a base clip for the Rregions for the members.
 * @exception QTException
  */
  public void setClip(Region r) throws QTException {
    // The base clip is always limited to the display bounds. A null argument means the whole
    // display bounds.
    clip = (r != null)? r.sect(getDisplayBounds()) : new Region( getDisplayBounds() );
    Region newClip = clip;
    GroupMember drawer, prevDrawer = null;
    doMemCleanup = true;
    // Front to back: each member gets the base clip minus the regions of every member before it.
    // For example, with members A and B, B's clip is the base clip minus A's region.
    for (int i=0; i < vec.size(); i++) {
      drawer = (GroupMember) vec.elementAt(i);
      if (prevDrawer != null) {
        newClip = newClip.diff(drawersRegion(prevDrawer));
      }
      drawer.drawer.setClip(newClip);
      prevDrawer = drawer;
    }
    // Whatever no member covers becomes the background that redraws must erase.
    if (prevDrawer != null) eraseRegion = newClip.diff(drawersRegion(prevDrawer));  //There was a prevDrawer
    else eraseRegion = newClip;                                                     //This group has no members
    if(!doMemCleanup) QTUtils.reclaimMemory();
  }
  
  /**Figure out exactly what a GroupMember takes up as far as the DirectGroup's GWorld
     is concerned.
     We cache the region in that member for future reference.
     We take into account things like rotation or skewing.
 * @exception QTException
  */
  private Region drawersRegion(GroupMember gm) throws QTException {
    boolean compensate;
    QTDrawable currentDrawer = gm.drawer;
    // For types 2 and 3, the region is built from drawn pixels only when a scale is negative.
    // Types 4 to 6 always use drawn pixels, and every other type uses the display bounds.
    short matrixType = currentDrawer.getMatrix().getType();
    switch(matrixType) {
      case 2:
      case 3:
        //scaling matrices only need compensating when they flip
        Matrix currentMatrix = currentDrawer.getMatrix();
        compensate = (currentMatrix.getSx() < 0.0f || currentMatrix.getSy() < 0.0f);
        break;
      case 4:
      case 5:
      case 6:
        compensate = true;
        break;
      default:
        compensate = false;
        break;
    }
    // The region is cached per member. It is recomputed only when missing or when
    // redoCachedMembersClip is set.
    if (gm.clipRegion == null || redoCachedMembersClip) {
      if (compensate){
        gm.clipRegion = createRotatedRegion(currentDrawer);
      }else{
        gm.clipRegion = new Region(currentDrawer.getDisplayBounds());
      }
    }
    return gm.clipRegion;
  }
  
  /**Get the representative region for a QTDrawable.
     @param d The Drawable for which the Region is required.
     @return The Region representing the Drawable's drawing.
 * @exception QTException
  */
  private Region createRotatedRegion(QTDrawable d) throws QTException {
    // Memory is reclaimed and checked at most once per clip pass.
    if(doMemCleanup){
      QTUtils.reclaimMemory();
      QTUtils.checkFreeMemory();
      doMemCleanup = false;
    }
    // The initial size is transformed with a copy of the member's matrix, giving the offscreen
    // rectangle the member draws into.
    Matrix rt = d.getMatrix().copy();
    QDRect r = new QDRect(d.getInitialSize());
    rt.transformRect(r);
    QDGraphics b;
    b = new QDGraphics(1,r);
	b.setBackColor(QDColor.white);
    b.eraseRect(r); 
    // The member draws into the offscreen first and is then returned to the group's GWorld.
    // Skipping the reset would leave it drawing offscreen.
    d.setGWorld(b);                 //the drawing surface...
    d.redraw(null);                 //draw...
    d.setGWorld(getGWorld());       //and reset...
    // The region is derived from what was drawn into the offscreen pixel map, not from the
    // bounding rectangle.
    return new Region(b.getPixMap());    //what have we drawn?
  }
  
  /**Let us know that a Member of this DirectGroup has changed in some way.
     May be location, size, etc.
     We reset the clips of all the Drawers associated with this Group.
     @param drawer The GroupMember that has changed.
     @return The GroupMember that has changed.
 * @exception QTException
  */
  public GroupMember memberChanged(QTDrawable drawer) throws QTException {
    GroupMember result = getGroupMember(drawer);
    // Clips are reset only for actual members. A null result tells the caller the drawable is not
    // in the group.
    if(result != null) setClips(drawer);
    return result;
  }
  
  
  
  /**Set the Alignment of a Member within this Group.
     Because the alignment of a Member may change, we forward onto reset the clips of
     other Members.
     @param member The QTDrawable for which we are setting the alignment.
     @param horiz The horizontal part of the alignment.
     @param vert The vertical part of the alignment.
     @return success - or fail - for some reason.
 * @exception QTException
   */
  public boolean setMemberAlignment(QTDrawable member,float horiz,float vert) throws QTException {
    boolean success = super.setMemberAlignment(member,horiz,vert);
    if (success) {
      // The moved member's region and the clips behind it are recomputed before the full redraw.
      setClips(member);
      redraw(null);
    }
    return success;
  }
  
  /**Set the Layer for a QTDrawable.
    @param d The QTDrawable for which the layer is set.
    @param currentLayer The layer to set for this Drawable.
    @return success or otherwise.
 * @exception QTException
  */
  public boolean setMemberLayer(QTDrawable d,int currentLayer) throws QTException {
    boolean success = super.setMemberLayer(d,currentLayer);
    if (success) {
      // A layer change reorders members, so every cached region and clip is recomputed.
      redoCachedMembersClip = true;
      setClip(null);
      redoCachedMembersClip = false;
      redraw(null);
    }
    return success;
  }
  
  
  private boolean redoCachedMembersClip = false;           //forces drawersRegion to recompute
                                                           //the cached clips of the members.
  
  /**Set the Clips for each of the Members of this DirectGroup.
    @param member The QTDrawable for which the Clips are being set.
    @return success or otherwise in determining a clip.
 * @exception QTException
  */
  private boolean setClips(QTDrawable member) throws QTException {
    boolean foundDrawer = false;
    // Walks to the changed member using cached regions. Members in front of it keep their clips,
    // because nothing in front of them changed.
    Region newClip = clip;
    GroupMember sourceDrawable = null, currDrawable = null;
    for (int i=0; i < vec.size(); i++){
      currDrawable = (GroupMember) vec.elementAt(i);
      if (sourceDrawable != null) {
        newClip = newClip.diff(sourceDrawable.clipRegion);
      }
      sourceDrawable = currDrawable;
      if (sourceDrawable.drawer.equals(member)) {
        foundDrawer = true;
        doMemCleanup = true;
        // The changed member's cached region is dropped. The redo flag also forces recomputation
        // for every member behind it while their clips are reassigned.
        sourceDrawable.clipRegion = null;
        redoCachedMembersClip = true;
        // The inner loop consumes the rest of the list, so the outer loop ends after it.
        i++;
        while (i < vec.size()) {
          currDrawable = (GroupMember) vec.elementAt(i);
          newClip = newClip.diff( drawersRegion(sourceDrawable) );
          currDrawable.drawer.setClip(newClip);
          sourceDrawable = currDrawable;
          i++;
        }
      }
    }
    // Also computes the region of the last member. This covers the case where the changed member
    // is last and the inner loop never ran.
    if (sourceDrawable != null) eraseRegion = newClip.diff( drawersRegion(sourceDrawable) );
    redoCachedMembersClip = false;
    // Runs only if a pixel-based region was built during this pass, matching setClip.
    if(!doMemCleanup) QTUtils.reclaimMemory();
    return foundDrawer;
  }
  
}

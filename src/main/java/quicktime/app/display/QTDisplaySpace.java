package quicktime.app.display;

import quicktime.QTException;
import quicktime.app.image.Transformable;
import quicktime.app.spaces.Space;

/**Designed to be an amalgam of the GroupDrawable notions but
   without a specific implementation.
   Must be an extension of the QTDrawable interface.
   @see GroupDrawable
   @see QTDrawable
 */
public interface QTDisplaySpace extends QTDrawable,Space {
  /**Return the front-most layer.
    @return The integer representing the front-most layer.
  */
  public int getFrontLayer() throws QTException;
  
  /**Return the back-most layer.
    @return The integer representing the back-most layer.
  */
  public int getBackLayer() throws QTException;
  
  /**For the particular Object return our Layerable.
     May return null if the object doesn't participate in
     being part of a displayed hierarchy.
     @param o The Object for which the callee may desire a Layerable.
     @return The Layerable that corresponds to the particular
     candidate Object.
  */
  public Layerable getLayerable(Object o);
  
  /**For the particular Object return our Transformable.
     May return null if the Object doesn't permit of a Matrix.
     @param o The Object for which the callee may desire a Transformable.
     @return The Transformable that corresponds to the particular
     candidate Object.
  */
  public Transformable getTransformable(Object o);
  
  /**Specify an Object as a member of this Group.
    @param that The Object specified as a Member.
    @param layer The layer specified for the Member. See the discussion of addMember in {@link GroupDrawable} for the implications.
    @return successful or otherwise.
 * @exception QTException
  */
  public boolean addMember(Object that,int layer) throws QTException ;
  
}

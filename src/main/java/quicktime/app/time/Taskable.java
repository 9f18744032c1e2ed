package quicktime.app.time;

import quicktime.QTException;

/** interface for objects that are tasked.
 * Implement this interface to add to the list of objects in a TaskThread's
 * taskVector member.
 */
public interface Taskable {

    /** base class tasker - this tasker is used as a default tasker by subclasses that 
     * implement Taskable.
     */
    public static TaskThread tasker = new TaskThread("Taskable.tasker");

   /**
    * The method that will be repeatedly called by a TaskThread.
    */
    public void task() throws QTException;

    /** get the TaskThread to which this class will be added.
      *@return TaskThread to which this tasker will be added; null if none
      */
    public TaskThread getTasker();

    /** called when objects are added to a tasking collection.
      * This method is consequence of calling the addMember() method.
      * removedFromTasker() should undo the effects of calling this method.
    @param _tt TaskThread to which Taskable added
    */
    public void addedToTasker(TaskThread _tt);
 
    /** called when objects are removed from a tasking collection.
      * This method is consequence of calling the removeMember() method.
      * This method should undo the effects of calling addedToTasker().
    */
    public void removedFromTasker();

    /** start tasking.
     * Starts the method this objects task() method to be called.
     * This can be accomplished by adding this object to a TaskThread.
     */
    public void startTasking();

    /** stop tasking.
     * Undoes the results of calling the startTasking() method.
     */
    public void stopTasking();
    
}

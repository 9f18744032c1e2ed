package quicktime.app.time;

import quicktime.QTException;

/** abstract class for tasking base classes.
 * Subclass of this class can add itself to a TaskThread's list of objects
 * to be tasked.
 */
public abstract class Tasking implements Taskable {
    /**
     * tt is the tasker currently holding this object, null when not tasked. defTasker is where
     * startTasking puts it.
     */
    private TaskThread tt, defTasker = tasker;

    //--- Interface Taskable ---

    /**
    * @see Taskable
    */
    public void removedFromTasker() {tt = null;}
    /**
    * @see Taskable
    */
    public void addedToTasker(TaskThread _tt) {tt = _tt;}
    /**
    * @see Taskable
    */
    public TaskThread getTasker() {return tt;}

    /** start tasking.  Adds this object to the default tasker and starts it.
     * @see Taskable#startTasking
     */
    public void startTasking() {defTasker.addAndStart(this);}

    /**
     * @see Taskable#stopTasking
     */
    public void stopTasking() {
        // Removal calls removedFromTasker, which nulls tt.
        if (getTasker() != null) getTasker().removeMember(this);
    }

    /** set the tasker that is responsible for calling the this objects task method.
     * Note:  a null tasker selects Taskable.tasker; if this object is currently tasked
     * it is moved to the new default tasker.
     * @param _defTasker new default tasker
     */
    public void setDefaultTasker(TaskThread _defTasker) {
        if (_defTasker == null) defTasker = tasker;
        else defTasker = _defTasker;
        // A tasked object is moved to the new tasker, but addMember does not start it. An untasked
        // object stays untasked until startTasking.
        if (tt != null) {
            tt.removeMember(this);
            defTasker.addMember(this);
        }
    }

    /**
     * @see Tasking#setDefaultTasker
     */
    public TaskThread getDefaultTasker() {return defTasker;}

    //--- abstract method for tasking ----
    /**
     * @see quicktime.app.time.Taskable#task
     */
    public abstract void task() throws QTException;

}

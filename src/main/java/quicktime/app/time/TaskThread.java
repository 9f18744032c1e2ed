package quicktime.app.time;

import java.util.Enumeration;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.spaces.Collection;

/** Thread wrapper for tasking Taskables.
 * When executing, a tasker calls the task() method on all Taskable objects in
 * its <b>members</b> list.  If there are no elements in the <b>members</b>
 * list then the tasking thread is stopped and destroyed.
 * A tasker is <b>started</b> when either addAndStart or start is called.
 * The tasker is stopped when
 * either stop is called or when TaskThread.killAllThreads is called.
 *
 * <br><b>Notes:</b>  
 *<br>a) To disable execution of the tasker - call its stop method.
 *<br>b) To cleanup (stop, destroy thread) tasker - call it removeAll method.  This will call the Taskables <b>removedFromTasker()</b> method.
 */

public class TaskThread implements Runnable, Collection {

    /** kill all active tasker threads.
    */
    public final static void killAllThreads() {
        // Iterating over a clone keeps the walk stable while the list shrinks, since each run loop
        // removes its tasker from threads as it exits. The yield loop then spins until every such
        // loop has exited.
        Enumeration e = ((Vector)threads.clone()).elements();
        while (e.hasMoreElements()) ((TaskThread)e.nextElement()).stop();
        // Make sure all threads are killed
        while (!threads.isEmpty()) Thread.yield();
    }

    /** create a new TaskThread with the supplied name and 
     * defaults sleep times.
     *  @param name - thread name
     */
    public TaskThread(String name) {
        this(name, 20);
    }

    /** create a new TaskThread with the supplied name and sleep time.
     * @param tName - thread name
     * @param sleepTime - default thread sleep time
     */
    public TaskThread(String tName, int sleepTime) {
        this.sleepTime = sleepTime;
        this.tName     = tName;
    }


    private Vector taskVector = new Vector(12,0);
    private Thread theThread;
    private int sleepTime;
    private String tName;
    private int priority = 5;
    
    /** return the currently set thread sleep period.
     * @return current sleep period in milliseconds
     */
    public int getSleepTime() {return sleepTime;}

    /** set the default thread sleep period.
     * @param sleepTime milliseconds
     */
    public void setSleepTime(int sleepTime) {this.sleepTime = sleepTime;}

    /** add a member to this tasker's list of Taskable objects.
    * Thread safe iff called from one thread at one time.
    * @param t Taskable to add
    * @return true if t was added, false if otherwise
     */
    public boolean addMember(Object  t) {
        if (!isAppropriate(t)) return (false);
        // An object already present returns true without calling addedToTasker again.
        if (taskVector.contains(t))  return (true);
        Taskable tsr = (Taskable)t;
        // A Taskable belongs to at most one tasker. It is removed from its current one, which
        // calls removedFromTasker, before addedToTasker records this one.
        if (tsr.getTasker() != null) tsr.getTasker().removeMember(t);
        taskVector.addElement(t);
        tsr.addedToTasker(this);

        return (true);
    }

    /** is obj appropriate for this collection.
      * True there is an Taskable.
      * @param obj to check
      */
    public boolean isAppropriate(Object obj) {
        return (obj instanceof Taskable);
    }

    /** get enumerator of Taskable objects.
      *@return enumeration of objects.
      */
    public Enumeration members() {return taskVector.elements();}

    /** add supplied Taskable and start tasking.
     * Equivalent in effect to
     *  <pre>
     *  addMember(t); start();
     *  </pre>
      * @param t Taskable to add
    */
    public void addAndStart(Taskable t) {
        addMember(t);
        start();
    }

    /** remove a from tasking list.
      *@param t Taskable to remove
      */
    public void removeMember(Object  t) {
        if (t != null) taskVector.removeElement(t);

        ((Taskable)t).removedFromTasker();
    }

    /** remove all Taskables.
     * Undoes the action of the addMember() method.  Stop and destroy the thread.
     * The removedFromTasker method of each objects in the collection is called.
     */
    public void removeAll() {
        // Stopping first clears threadIsRunning, so the loop quits after its current pass instead
        // of tasking members being removed.
        stop();
        synchronized (this) {

        Enumeration e = taskVector.elements();
        while (e.hasMoreElements()) ((Taskable)e.nextElement()).removedFromTasker();
        taskVector.removeAllElements();
        }
    }
    
    public int size() {return taskVector.size();}

    /** obj in list
    @param Object obj to check membership
    */
    public boolean hasMember(Object obj) {
        return(taskVector.contains(obj));
    }

    public boolean isEmpty() {
        return (taskVector.isEmpty());
    }


    /** start tasking.
     * Tasker's run method will be called.
     */
   public void start() {
        // Only the first start creates a thread; stop nulls theThread, so starting again makes a
        // new one.
        if (theThread == null) {
            theThread = new Thread(this, tName);
            if (priority != -1) setPriority(priority);
            threadIsRunning = true;
            // Registered before the thread runs so killAllThreads can find it; run removes it on
            // exit.
            threads.addElement(this);
            theThread.start();
       }
    }

    /** stop tasking.
     * <b>Note:</b>  the thread is interrupted and discarded; call start to task again.
     */
     public void stop() {
        Thread t = theThread;
        if (t != null) {
            // The run loop holds this same monitor for a whole pass over members. Stopping from
            // another thread therefore waits until no task() call of that pass is in progress.
            synchronized(t) {
                threadIsRunning = false;
                t.interrupt();
            }
            // Nulling theThread also ends the loop, which checks theThread against the current
            // thread.
            theThread = null;
        }
    }

    private boolean threadIsRunning = false;
    private static Vector threads = new Vector();

    /** suspend tasking.
     * The tasking thread is suspended until resume() is called.
     */
     public void suspend() {
             if (theThread != null) theThread.suspend();
    }

    /** resume tasking.
      * Note: starts the tasking after a call to suspend.
      */
    public void resume() {
        if (theThread != null) theThread.resume();
    }

    /** is taskers thread alive
    @return true if thread is alive
    */
    public boolean isAlive() {
        if (theThread == null || !theThread.isAlive()) return false;
        return true;
    }

    /** get priority.
    @return this.threads current priority
    */
    public int getPriority() {
        
        if (theThread != null) return theThread.getPriority();
        return priority;
    }

     /** set the priority of this tasker.
     */
    public void setPriority(int pp) {
        if (theThread != null) theThread.setPriority(pp);
        // Kept even with no thread so the next start applies it.
        priority = pp;
    }

     /** run loop.
     */
    public void run() {
        // The loop ends when stopped, when this thread is no longer the tasker's thread, or when
        // members run out. An emptied tasker's thread exits, so start must be called again.
        while (threadIsRunning && theThread == Thread.currentThread() && taskVector.size() > 0) {
            synchronized (Thread.currentThread()) {
                for (int i = 0; i < taskVector.size(); i++) {
                    try {
                        // Members removed from another thread during a pass can leave i past the
                        // end. The ArrayIndexOutOfBoundsException is caught at 303 and ends the
                        // pass.
                        Taskable tr = (Taskable)(taskVector.elementAt(i));
                        boolean chkStop = true;
                        try {
                            tr.task();
                            chkStop = false;
                        }
                        catch (QTException e) {
                            QTRuntimeException.handleOrThrow(
                                new QTRuntimeException(e), tr, "task");
                            chkStop = false;
                        }
                        finally {
                            // chkStop stays true only when task() throws something other than
                            // QTException, or handleOrThrow rethrows. The tasker then drops this
                            // thread so a later start creates a fresh one.
                            if (chkStop) {
                                threads.removeElement(this);
                                theThread = null;
                                }
                        } // finally stop if errored
                        
                    }
                    catch(ArrayIndexOutOfBoundsException e) {
                        break;
                    }
                } // for loop
            } // synch block
            //Yield only if we should continue running, because we might have been interrupted while running.
            if (!threadIsRunning) break;
            try {
                // A sleepTime below 1 yields instead of sleeping.
                if (this.sleepTime < 1) {                   
                    Thread.yield();
                }
                else Thread.sleep(this.sleepTime);
            }
            catch (InterruptedException e) {
                // An interrupt from stop has already cleared threadIsRunning and ends the loop.
                // Any other interrupt only cuts the sleep short.
                if (threadIsRunning) continue;
                break;
            }
        }
        // Thread is ending: remove this tasker from the running list.
        threads.removeElement(this);
        // Cleared only if no newer thread has replaced this one meanwhile.
        if (theThread == Thread.currentThread()) theThread = null;
    }

    protected void finalize() throws Throwable {
        removeAll();
        super.finalize();
    }

    public String toString() {
        return (this.getClass().getName() + "[name=" + this.tName + ",size=" + size() + ",priority=" + this.getPriority() + ",sleepTime=" + this.sleepTime + "]");
    }

}

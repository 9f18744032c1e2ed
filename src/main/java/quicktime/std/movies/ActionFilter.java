/*
 * An abstract callback base for movie controller actions, where each execute overload carries a
 * different kind of action data and does nothing but return false. A subclass overrides only the
 * overloads whose data it handles, and the others keep that default.
 */
package quicktime.std.movies;

import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.clocks.TimeRecord;
import quicktime.util.StringHandle;

/**
 * Callback for movie controller actions. Each overload returns false by default;
 * subclasses override the ones they need.
 */
public abstract class ActionFilter{

    /**
     * The constructor is protected, so instances come only from subclasses.
     */
    protected ActionFilter(){
    }


    /**
     * To replace a default, an override must match the parameter types exactly; a similar
     * signature only adds a new overload and leaves this one returning false.
     */
    public boolean  execute(MovieController mc,int action){ return false; }
    public boolean  execute(MovieController mc,int action,float data){ return false; }
    public boolean  execute(MovieController mc,int action,float[] data){ return false; }
    public boolean  execute(MovieController mc,int action,boolean[] data){ return false; }
    public boolean  execute(MovieController mc,int action,int[] data){ return false; }
    public boolean  execute(MovieController mc,int action,boolean data){ return false; }
    /**
     * This is the only overload without an action code, so it receives just the rectangle.
     */
    public boolean  execute(MovieController mc,QDRect data){ return false; }
    public boolean  execute(MovieController mc,int action,int data){ return false; }
    public boolean  execute(MovieController mc,int action,TimeRecord data){ return false; }
    public boolean  execute(MovieController mc,int action,ResolvedQTEventSpec data){ return false; }
    /**
     * Two data values arrive together here: a container and an atom within it.
     */
    public boolean  execute(MovieController mc,int action,AtomContainer data1,Atom data2){ return false; }
    public boolean  execute(MovieController mc,int action,StringHandle data){ return false; }
    public boolean  execute(MovieController mc,int action,QDPoint data){ return false; }

}

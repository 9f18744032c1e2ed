package quicktime.app.actions;

import quicktime.app.time.Ticklish;

/**
This is the utility class used by the TickleList class for managing
the list of ticklishy things.
  	
@see TickleList
*/
public class TickleNode {
  	Ticklish action;
  	/**
  	 * Package-private; maintained only by TickleList when adding and removing.
  	 */
  	TickleNode next;
  	
    	/**
    		@param action The thing that will be tickled
    		@see TickleList */
	protected TickleNode(Ticklish action) {
		this.action = action;
	}
	
	/**
	 * New nodes start active.
	 */
	boolean active = true;
	
	public Ticklish getTicklish() {return action;}
	public void setTicklish(Ticklish action) {this.action = action;}
	public boolean isActive() {return active;}
	public void setActive(boolean a) {active = a;}
	
	public String toString() {
		return getClass().getName() + "[action=" + action + ",active=" + active + ",next=" + next + "]";
	}
}

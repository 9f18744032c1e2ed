package quicktime.app.actions;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import quicktime.QTException;
import quicktime.app.spaces.CollectionController;
import quicktime.app.spaces.Space;
import quicktime.app.spaces.TicklishController;
import quicktime.app.time.Ticklish;

/**
Utility class.
 	
@see Targetable
@see PeriodicAction
*/
public class TickleList implements TicklishController, CollectionController {
	/**
	 * Singly linked, in insertion order, with no two actions equal by equals().
	 */
	protected TickleNode list;
	private boolean wholespace = false;
		
	/** Called to add ticklist to a space. */
	public void addedToSpace(Space v) {}
	/** Called to remove ticklist from a space. */
	public void removedFromSpace() {}
	
	/**
	Calls the <code>timeChanged</code> on every active <code>Ticklish</code> in the list.

	@see Ticklish#timeChanged
	*/
	public synchronized void timeChanged(int time) throws QTException {
		TickleNode current = list;
		while (current != null) {
			if (current.active)
				current.action.timeChanged(time);
			current = current.next;
		}
	}
	
	/**
	Tickles every active member; a member whose tickle returns false is made inactive.
	*/
	public synchronized boolean tickle(float rate, int time) throws QTException {
		TickleNode current = list;
		while (current != null) {
			if (current.active) {
				// A tickle returning false deactivates the node but keeps it in the list;
				// setMemberActive can revive it.
				if (!current.action.tickle(rate, time))
					current.active = false;
			}
			current = current.next;
		}
		// Returns true while any node exists, even if all are inactive.
		if (list == null)
			return false;
		return true;
	}
	
	/** @see Collection#members() */
	public Enumeration members() {
		return new ListEnumerator(list);
	}
	
	/** @see Collection#isEmpty() */
	public boolean isEmpty() {
		if (list != null)
			return false;
		return true;
	}
	
	/** @see Collection#size() */
	public int size() {
		// Counts inactive nodes too. Not synchronized, unlike the mutators.
		int c = 0;
		TickleNode current = list;
		while (current != null) {
			current = current.next;
			c++;
		}
		return c;
	}
	
	/** @return false if the member is not appropriate, <em>true</em> otherwise. */
	public synchronized boolean addMember(Object member) throws QTException {
		if (!isAppropriate(member))
			return false;
		// A duplicate returns true without being added again.
		if (hasMember(member))
			return true;
		// going to the end of the list
		Ticklish action = (Ticklish) member;
		if (list != null) {
			TickleNode last, node;
			last = node = list;
			// Walks to the tail so tickle order stays insertion order.
			while ((node = node.next) != null)
				last = node;
			last.next = makeTickleNode(action);
		}
		else {
			list = makeTickleNode(action);
		}
		return true;
	}

	/**
	 * Subclasses may override to create a TickleNode subclass.
	 */
	protected TickleNode makeTickleNode(Ticklish action) {
	    return new TickleNode(action);
	}
	    
	/** Sets or resets the activity state for a ticklish in the list. @see TickleNode */
	public void setMemberActive(Ticklish action, boolean active) {
		TickleNode node = _findNode(action);
		if (node != null)
			node.active = active;
	}
	
	/** Returns the activity state for a ticklish in the list. @see TickleNode active */
	public boolean isMemberActive(Ticklish action) {
		TickleNode node = _findNode(action);
		if (node != null)
			return node.active;
		return false;
	}

	/** @see Collection#hasMember(Object) */
	public boolean hasMember(Object member) {
		if (_findNode(member) == null)
			return false;
		return true;
	}
	
	/**
	Find the <em>first</em> TickleNode matching the query object.
	*/
	public TickleNode findNode(Object member) {
		return _findNode(member);
	}
	
	/** Returns an enumeration over all of the control nodes. <br>
Will return no object elements if list is nil. @see TickleNode */
	public Enumeration nodes() {
	  return new NodeEnumerator(list);
	}
	
	/**
	 * Matches with the action's equals(). For PeriodicAction members that means identity.
	 */
	private synchronized TickleNode _findNode(Object member) {
		TickleNode current = list;
		while (current != null) {
			if (current.action.equals(member))
				return current;
			current = current.next;
		}
		return null;
	}
	
	
	/** @see Collection#removeMember(Object) */
	public synchronized void removeMember(Object member) {
		if (list == null)
			return;
		// Removes only the first match; the list holds no duplicates anyway.
		if (list.action.equals(member)) {
			list = list.next;
			return;
		}
		TickleNode previous = list;
		TickleNode current = list.next;
		while (current != null) {
			if (current.action.equals(member)) {
				previous.next = current.next;
				return;
			}
			current = current.next;
			previous = previous.next;
		}
	}
	
/**
This collection, of associated responders, is appropriate if each responder is an instance of <code>Ticklish</code>.

*/
	public boolean isAppropriate(Object member) {
		return (member instanceof Ticklish);
	}
	
	/** Default value is false.
	@see #setWholespace */
	public boolean isWholespace() {return wholespace;}
	
	/** Sets the whole space setting of this list. */
	public void setWholespace(boolean wholeSpace) {wholespace = wholeSpace;}
	
	/**
	 * Walks the live nodes, so changes to the list during enumeration show up in it.
	 */
	static class ListEnumerator implements Enumeration {
		private TickleNode current;
		private ListEnumerator(TickleNode list) {
			current = list;
		}
		public boolean hasMoreElements() {
			if (current == null)
				return false;
			return true;
		}
		
	/**
	Throws a runtime exception if none left.
	*/
		public Object nextElement() {
			if (current == null)
				throw new NoSuchElementException("TickleList");
			TickleNode t = current;
			current = current.next;
			return t.action;
		}
	}
	
	static class NodeEnumerator implements Enumeration {
		private TickleNode current;
		
		private NodeEnumerator(TickleNode list) {
			current = list;
		}
		public boolean hasMoreElements() {
			if (current == null)
				return false;
			return true;
		}
		
	/**
	Throws a runtime exception if none left.
	*/
		public Object nextElement() {
			if (current == null)
				throw new NoSuchElementException("TickleList");
			TickleNode t = current;
			current = current.next;
			return t;
		}
	}

	public String toString() {
	    String s = getClass().getName() + "[";
	    for(Enumeration e = members(); e.hasMoreElements(); ) {
		s += e.nextElement() + ",";
	    }
	    return s + "]";
	}
}

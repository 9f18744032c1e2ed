package quicktime.app.actions;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
This class represents a list of <code>Targetable</code>s whose <code>tickle</code>
methods get called at the appropriate time.
*/
public class SimpleActionList extends TickleList {
	/** Return an enumeration over the targets of the contained actions. */
	public Enumeration targets() {
		// Each target is returned once, however many actions share it.
		return new TargetEnumerator(list);
	}
	
	/** Members of the <code>SimpleActionList</code> should be instances of
<code>Targetable</code>. @see Targetable
*/
	public boolean isAppropriate(Object member) {
		return (member instanceof Targetable);
	}
	
	/** Remove every action whose target equals <code>target</code>. This is a
null operation if there is no such member. 
*/
	public synchronized void removeTarget(Object target) {
		// Matching heads are dropped first, then interior nodes. Actions with a null target never
		// match. Every member must be Targetable or the cast fails.
		if (list == null)
			return;
		// drop matching nodes at the head of the list
		do {
			Object t = ((Targetable) list.action).getTarget();
			if (t == null || !t.equals(target))
				break;
			list = list.next;
		} while (list != null);
		// previous is now the first non-matching node, or null if every node matched.
		TickleNode previous = list;
		TickleNode node = previous != null ? previous.next : null;
		while (node != null) {
			Object t = ((Targetable) node.action).getTarget();
			if (t != null && t.equals(target)) {
				previous.next = node.next;
				node = node.next;
				continue;
			}
			previous = node;
			node = node.next;
		}
	}
	
	static class TargetEnumerator implements Enumeration {
		private Vector seen;
		TickleNode current;
		
		private TargetEnumerator(TickleNode current) {
			this.seen = new Vector();
			this.current = current;
		}
		
		public boolean hasMoreElements() {
			while (current != null) {
				// Already-returned targets are skipped by equals(), advancing current. After a
				// true result, current points at an unseen target.
				if (!seen.contains(((Targetable) current.action).getTarget()))
					return true;
				current = current.next;
			}
			return false;
		}
		
	/**
	Throws a runtime exception if none left.
	*/
		public Object nextElement() {
			if (!hasMoreElements())
				throw new NoSuchElementException("ActionList");
			TickleNode t = current;
			current = current.next;
			Object target = ((Targetable) t.action).getTarget();
			seen.addElement(target);
			return target;
		}
	}
}

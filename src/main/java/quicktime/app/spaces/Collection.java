package quicktime.app.spaces;

import java.util.Enumeration;

import quicktime.QTException;

/**
 * A collection of members.  Each collection decides which objects are
 * appropriate members for it.
 */
public interface Collection {

	/**
	 * Adds <b>member</b> to this collection.
	 * @return false if the member is not appropriate for this collection, true otherwise
	 */
	public boolean addMember(Object member) throws QTException;

	/**
	 * Removes <b>member</b> from this collection.
	 */
	public void removeMember(Object member) throws QTException;

	/**
	 * Returns true if <b>member</b> is in this collection.
	 */
	public boolean hasMember(Object member);

	/**
	 * Returns true if <b>member</b> may be added to this collection.
	 */
	public boolean isAppropriate(Object member);

	/**
	 * Returns true if this collection has no members.
	 */
	public boolean isEmpty();

	/**
	 * Returns the number of members in this collection.
	 */
	public int size();

	/**
	 * Returns an enumeration of the members of this collection.
	 */
	public Enumeration members();
}

package quicktime.app.spaces;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A default minimal protocol imlementation.
 */
public class Protocol implements Collection {
	//=================================================================
	private Vector protocolsVec = new Vector();
	/**
	 * Count of leading entries in protocolsVec that came from a constructor. removeMember keeps
	 * anything at an index below it.
	 */
	private int defaultProtocolLimit;

	//=================================================================
	/**
	 * Constructor.  Create a protocol having the identified
	 * <b>defaultProtocol</b>, which cannot be removed.  Other members
	 * may be added to the protocol after it is created.
	 */
	public Protocol(Class[] defaultProtocol) {
		// A null array leaves the protocol empty, with no default members.
		if (defaultProtocol != null) {
			defaultProtocolLimit = defaultProtocol.length;

			for (int i = 0; i < defaultProtocolLimit; i++)
				protocolsVec.addElement(defaultProtocol[i]);
		}
	}

	public Protocol(Class defaultProtocol) {
		if (defaultProtocol != null) {
			defaultProtocolLimit = 1;
			protocolsVec.addElement(defaultProtocol);
		}
	}

	/**
	 * Returns null rather than an empty enumeration when there are no default members.
	 */
	public Enumeration defaultProtocol() {
		if (defaultProtocolLimit > 0) {
			Vector v = new Vector();

			for (int i = 0; i < defaultProtocolLimit; i++)
				v.addElement(protocolsVec.elementAt(i));

			return v.elements();
		} else
			return null;
	}

	public Enumeration members() {
		return protocolsVec.elements();
	}

	public boolean isEmpty() {
		return protocolsVec.isEmpty();
	}

	public boolean hasMember(Object member) {
		return protocolsVec.contains(member);
	}

	public int size() {
		return protocolsVec.size();
	}

	public boolean addMember(Object member) {
		if (isAppropriate(member) == false)
			return false;

		// Adding an existing member stores nothing and still returns true. Only non-Class objects
		// return false.
		if (hasMember(member) == false)
			protocolsVec.addElement(member);

		return true;
	}

	public void removeMember(Object member) {
		// don't remove default Protocol
		if (protocolsVec.indexOf(member) >= defaultProtocolLimit)
			protocolsVec.removeElement(member);
	}

	/**
	 * Returns <b>true</b> if the identified <b>member</b> is a
	 * <b>Class</b> and may therefore be added to this protocol.
	 */
	public boolean isAppropriate(Object member) {
		return (member instanceof Class) ? true : false;
	}

	/**
	 * Returns <b>true</b> if this protocol accepts the identified
	 * <b>member</b>.  To "accept" a <b>member</b> means that the <b>member</b>
	 * implements some API defined by this protocol's <b>members()</b>.
	 * Returns <b>false</b> if this protocol does not accept the identified
	 * <b>member</b>.
	 */
	public boolean passProtocol(Object member) {
		// Every member class must match. An empty protocol passes anything, and null fails any
		// non-empty one because isInstance(null) is false.
		for (Enumeration e = members(); e.hasMoreElements();) {
			Class proto = (Class) e.nextElement();

			if (proto.isInstance(member) == false)
				return false;
		}

		return true;
	}

}

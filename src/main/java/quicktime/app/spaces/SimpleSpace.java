package quicktime.app.spaces;

import java.util.Enumeration;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.app.actions.TickleList;
import quicktime.app.time.Timeable;
import quicktime.app.time.Timer;

/**
 * Keeps controllers, contained spaces and ticklers, and passes its listener source and timebase
 * down to them. Subclasses hold the members themselves and should route additions and removals
 * through memberAdded and memberRemoved.
 */
public abstract class SimpleSpace implements Space {
	//======================================================
	
	// Support Controllers.
	protected Vector controllersVec = new Vector();
	/**
	 * Only members that are Spaces are recorded here. addedTo and removedFrom walk this list
	 * separately from members().
	 */
	protected Vector containedSpaces = new Vector();

	// Support Ticklers.
	protected TickleList ticklers = new TickleList();

	// Protocol is assigned at instantiation time.
	private Protocol prots;

	// A timer is instantiated only when the Space is constructed with
	// a time scale and duration.
	protected Timer timer;

	// A Space instance only has a listener source while it's
	// added to the source as a listener.  Otherwise, it's null.
	private Object listenerSource;

	//======================================================

	/**
	 * Constructor
	 */
	protected SimpleSpace(Protocol prot) throws QTException {
		this.prots = prot;
	}
	
	/**
	 * Constructor
	 */
	protected SimpleSpace(Protocol prot, int timeScaleInit, int durationInit) throws QTException {
		this.prots = prot;
		// The timer takes this space as its Timeable. Spaces built without a time scale keep a
		// null timer, so getTimer can return null.
		timer = new Timer(timeScaleInit, durationInit, this);
	}
	
	/**
	 * implements Timeable.timeChanged
	 */
	public void timeChanged (int time) throws QTException {
		ticklers.timeChanged(time);
	}

	public boolean tickle (float rate, int time) throws QTException
	{
		// With no ticklers this returns false without calling into the list.
		if (!ticklers.isEmpty())
			return ticklers.tickle(rate, time);
		else
			return false;
	}
	
	public Enumeration tickleList() {
		return ticklers.members();
	}

	/**
	 * Returns the listener source via which this listener
	 * is installed as a listener.  Listeners are expected
	 * to "remember" their listener source.  Specifically,
	 * if a listener is added to Object <b>O</b>, this
	 * call must return <b>O</b> whenever the caller wishes
	 * to retrieve the current listener source of the listener.
	 */
	public Object getSource(){
		return listenerSource;
	}

	public Protocol getProtocol() {
		return prots;
	}

	public boolean isAppropriate(Object member) {
		return getProtocol().passProtocol(member);
	}

	public synchronized boolean hasMember(Object target) {
		// Targets the protocol rejects are reported absent without scanning the members.
		if (isAppropriate(target) == false)
			return false;

		for (Enumeration e = members(); e.hasMoreElements();)
			if (e.nextElement().equals(target))
				return true;

		return false;
	}

	/**
	 * For events to be properly generated, Listeners must call
	 * this method any time they're added to some listener source
	 * such as a Source instance, or a Space.
	 */
	public synchronized void addedTo(Object source) {
		// A Space is contained in only one source at a time.
		// If already in a source, remove it from that source first.
		if (listenerSource != null)
			removedFrom(listenerSource);

		// Passing null leaves the space detached after it leaves any previous source.
		listenerSource = source;

		if (listenerSource != null) {
			// Add the source to each containedSpace.

			for (Enumeration e = containedSpaces.elements(); e.hasMoreElements();) {
				((Space) e.nextElement()).addedTo(listenerSource);
			}

			for (Enumeration e = members(); e.hasMoreElements();) {
				Object member = e.nextElement();

				// Spaces among the members are skipped because the containedSpaces loop has
				// already reached them, so none is told twice.
				if ((member instanceof Listener) && !(member instanceof Space))
					((Listener) member).addedTo(listenerSource);
			}

			for (Enumeration e = controllers(); e.hasMoreElements();) {
				Controller cont = (Controller) e.nextElement();

				if (cont instanceof ListenerController)
					((ListenerController) cont).addedTo(listenerSource);
			}
		}
	}

	/**
	 * For events to be properly generated, Listeners must call
	 * this method any time they're removed from some listener
	 * source such as a Source instance, or a Space.
	 */
	public synchronized void removedFrom(Object source) {
		if (listenerSource == null)
			return;

		// A mismatched source is reported through handleOrThrow. If that returns, nothing changes
		// and the current source is kept.
		if (source != listenerSource) {
			QTRuntimeException.handleOrThrow(
				new QTRuntimeException(
					new QTRuntimeException("Remove from object" + " Space has no interest in")),
				this,
				"removedFrom");
			return;
		}

		// Detaching runs in the reverse order of addedTo: controllers, contained spaces, then
		// plain members. The field is cleared last so each step still passes the source.
		for (Enumeration e = controllers(); e.hasMoreElements();) {
			Controller cont = (Controller) e.nextElement();

			if (cont instanceof ListenerController)
				((ListenerController) cont).removedFrom(listenerSource);
		}

		for (Enumeration e = containedSpaces.elements(); e.hasMoreElements();) {
			((Space) e.nextElement()).removedFrom(listenerSource);
		}

		for (Enumeration e = members(); e.hasMoreElements();) {
			Object member = e.nextElement();

			if ((member instanceof Listener) && !(member instanceof Space))
				((Listener) member).removedFrom(listenerSource);
		}

		listenerSource = null;
	}

	/**
	 * Add controllers to a space to associate types of interaction
	 * with that space.
	 * This implmentation of the <b>addController</b> method will
	 * perform pre-processing on the identified <b>controller</b>.
	 * A subclass may override this method, but MUST call it back from
	 * within the overriding implementation, or the results will
	 * be unpredictable.
	 */
	public synchronized void addController(Controller controller) throws QTException {
		if (controller == null)
			return;

		// A controller already present is ignored, so addedToSpace runs once per distinct
		// addition.
		if (controllersVec.contains(controller))
			return;

		// addedToSpace runs before the controller is stored, so if it throws, the controller is
		// not added.
		controller.addedToSpace(this);
		controllersVec.addElement(controller);

		// Timeable controllers are slaved to this space's timebase, if it has a timer.
		if (controller instanceof TimeableController && timer != null)
			((Timeable) controller).getTimeBase().setMasterTimeBase(timer.getTimeBase(), null);

		if ((controller instanceof ListenerController) && (listenerSource != null))
			((ListenerController) controller).addedTo(listenerSource);

		if (controller instanceof CollectionController) {
			CollectionController collCont = (CollectionController) controller;

			// A wholespace collection controller is seeded with every existing member; later
			// members reach it through memberAdded.
			if (collCont.isWholespace()) {
				for (Enumeration e = members(); e.hasMoreElements();)
					collCont.addMember(e.nextElement());
			}
		}

		if (controller instanceof TicklishController)
			ticklers.addMember(controller);
	}

	/**
	 * Controller removal.
	 * This implmentation of the <b>removeController</b> method will
	 * perform pre-processing on the identified <b>controller</b>.
	 * A subclass may override this method, but MUST call it back from
	 * within the overriding implementation, or the results will
	 * be unpredictable.
	 */
	public synchronized void removeController(Controller controller) throws QTException {
		if (controller == null)
			return;

		if (!controllersVec.contains(controller))
			return;

		controllersVec.removeElement(controller);

		controller.removedFromSpace();

		// The timebase is unslaved whether or not this space has a timer.
		if (controller instanceof TimeableController)
			((Timeable) controller).getTimeBase().setMasterTimeBase(null, null);

		if ((controller instanceof ListenerController) && (listenerSource != null))
			((ListenerController) controller).removedFrom(listenerSource);

		if (controller instanceof CollectionController) {
			CollectionController collCont = (CollectionController) controller;

			// Every collection controller drops the members, wholespace or not, as in
			// memberRemoved.
			for (Enumeration e = members(); e.hasMoreElements();)
				collCont.removeMember(e.nextElement());
		}

		if (controller instanceof TicklishController)
			ticklers.removeMember(controller);
	}

	/**
	 * List all controllers for this space.
	 */
	public Enumeration controllers() {
		return controllersVec.elements();
	}

	/**
	 * Return an instance of the <b>Timer</b> class.
	 */
	public Timer getTimer() {
		return timer;
	}

	/**
	 * Attempts to add <b>member</b> to this space.  Any of several
	 * things may happen depending on the type of <b>member</b>.
	 */
	public abstract boolean addMember(Object member) throws QTException;

	/**
	 * Attempts to remove <b>member</b> from this space.
	 */
	public abstract void removeMember(Object member) throws QTException;

	//=============================================================
	// DEFAULT-ONLY METHODS - Use noted precautions
	//=============================================================
	/**
	 * Does the work of a <b>addMember(Object)</b> call.
	 * A <b>Space</b> should thread all <b>addMember(Object)</b> calls
	 * through this method.  That will insure the <b>member</b>
	 * is properly set up to participate in the hierarchy.
	 * To make this work effectively, all controllers must be
	 * correctly coded to respond to any <b>memberAdded(..)</b>
	 * calls via <b>CollectionController.addMember(..)</b> calls.
	 * It is recommended, but not required, that the <b>Space</b>
	 * throw a runtime exception to signal that <b>member</b> is is not
	 * appropriate, and therefore cannot be added to the space.
	 */
	protected synchronized void memberAdded(Object member) throws QTException {
		// This step inserts the member into the time hierarchy.
		if (member instanceof Space) {
			// Associate the MasterTimebase for the newly added space with
			// the timebase for this space.

			Space addedSpace = (Space) member;
			// Without a timer the contained space keeps its own timebase, but it is still recorded
			// and given the listener source.
			if (timer != null)
				addedSpace.getTimer().getTimeBase().setMasterTimeBase(timer.getTimeBase(), null);
			containedSpaces.addElement(member);

			// The contained Space should now add this space's listener source.
			if (listenerSource != null)
				addedSpace.addedTo(listenerSource);
		} else {
			// If it's not a space, then it's just a plain old Timeable.
			if (member instanceof Timeable && timer != null) {
				((Timeable) member).getTimeBase().setMasterTimeBase(timer.getTimeBase(), null);
			}

			// If this space has a listener source, then perform the appropriate
			// actions.
			if ((member instanceof Listener) && (listenerSource != null))
				((Listener) member).addedTo(listenerSource);
		}

		// Wholespace collection controllers also receive the new member.
		for (Enumeration e = controllers(); e.hasMoreElements();) {
			Object cont = e.nextElement();

			if (cont instanceof CollectionController) {
				CollectionController collCont = (CollectionController) cont;

				if (collCont.isWholespace())
					collCont.addMember(member);
			}
		}
	}

	/**
	 * Does the work of a <b>removeMember(Object)</b> call.
	 * A <b>Space</b> should thread all <b>removeMember(Object)</b> calls
	 * through this method.  That will insure the <b>member</b>
	 * is properly removed from the system.
	 * To make this work effectively, all controllers must be
	 * correctly coded to respond to any <b>memberRemoved(..)</b>
	 * calls via <b>CollectionController.removeMember(..)</b> calls.
	 */
	protected synchronized void memberRemoved(Object member) throws QTException {
		// Remove the member from the time hierarchy first.
		if (member instanceof Space) {
			// Disassociate the MasterTimebase for the removed space from
			// the timebase for this space.
			((Space) member).getTimer().getTimeBase().setMasterTimeBase(null, null);
			containedSpaces.removeElement(member);

			// Remove the contained Space's listener source (if it has one).
			if (listenerSource != null)
				((Space) member).removedFrom(listenerSource);
		} else {
			// Timeable members are unslaved even when this space has no timer.
			if (member instanceof Timeable) {
				((Timeable) member).getTimeBase().setMasterTimeBase(null, null);
			}

			// If this space has a listener source, then disassociate it.
			if ((member instanceof Listener) && (listenerSource != null))
				((Listener) member).removedFrom(listenerSource);
		}

		// Collection controllers remove the member from their lists of members.
		for (Enumeration e = controllers(); e.hasMoreElements();) {
			Object cont = e.nextElement();

			// Removal reaches every collection controller, while memberAdded feeds only wholespace
			// ones.
			if (cont instanceof CollectionController)
				((CollectionController) cont).removeMember(member);
		}
	}

	//=============================================================

	/**
	 * Returns true if this collection has no members.  Returns
	 * false if this collection has one or more members.
	 */
	public abstract boolean isEmpty();
	/**
	 * Returns an instance of the <b>java.util.Enumeration</b> interface
	 * that can be used to enumerate the members of this collection.
	 */
	public abstract Enumeration members();

	/**
	 * Returns the number of members in this collection.
	 */
	public abstract int size();

	/**
	 * Removes all controllers from a space.
	 * This implmentation of the <b>removeAllControllers</b> method will
	 * call <b>removeController</b> for each element in <b>controllers()</b>.
	 * A subclass may override this method, but MUST call it back from
	 * within the overriding implementation, or the results will
	 * be unpredictable.
	 */
	public synchronized void removeAllControllers() throws QTException {
		// Enumerate a copy, since removeController modifies controllersVec.
		for (Enumeration e = ((Vector) controllersVec.clone()).elements(); e.hasMoreElements();)
			removeController((Controller) e.nextElement());
	}

	/**
	 * Removes all members from a space.
	 * This implmentation of the <b>removeAllMembers</b> method will
	 * call <b>removeMember</b> for each element in the collection holder.
	 * A subclass may override this method, but MUST call it back from
	 * within the overriding implementation, or the results will
	 * be unpredictable.
	 */
	public synchronized void removeAllMembers() throws QTException {
		for (Enumeration e = members(); e.hasMoreElements();)
			removeMember(e.nextElement());
	}

	protected void finalize() throws Throwable {
		// Cleanup runs under QTSession's termination lock and only while the session is
		// initialized, so nothing is torn down after the session has closed.
		synchronized (QTSession.terminationLock()) {
			if (QTSession.isInitialized()) {
				// Controllers go first, so memberRemoved no longer forwards each member removal to
				// them.
				removeAllControllers();
				removeAllMembers();
			}
		}
		super.finalize();
	}

}

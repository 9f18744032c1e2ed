package quicktime.app.spaces;

/**
 * An object that is told when it is added to, or removed from, a listener
 * source such as a Component (a QTCanvas) or a Space.
 */
public interface Listener {

	/**
	 * Called when this listener is added to <b>source</b>.
	 * @param source the object this listener is added to
	 */
	public void addedTo(Object source);

	/**
	 * Called when this listener is removed from <b>source</b>.
	 * @param source the object this listener is removed from
	 */
	public void removedFrom(Object source);
}

package quicktime.app.spaces;

/**
 * A controller associates a type of interaction with the space it is added to.
 */
public interface Controller {

	/**
	 * Called when this controller is added to <b>space</b>.
	 */
	public void addedToSpace(Space space);

	/**
	 * Called when this controller is removed from its space.
	 */
	public void removedFromSpace();

	/**
	 * Returns true if this controller applies to every member of its space.
	 */
	public boolean isWholespace();

	/**
	 * Sets whether this controller applies to every member of its space.
	 */
	public void setWholespace(boolean wholespace);
}

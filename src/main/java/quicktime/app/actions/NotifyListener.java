package quicktime.app.actions;

/**
 * An object that is told by its Notifier when the notifier has completed its work.
 */
public interface NotifyListener {

	/**
	 * Called when this listener is added to <b>notifier</b>.
	 * @return false if this listener does not accept the notifier
	 */
	public boolean setNotifier(Notifier notifier);

	/**
	 * Called by the notifier when it has completed its work.
	 */
	public void notifyComplete();
}

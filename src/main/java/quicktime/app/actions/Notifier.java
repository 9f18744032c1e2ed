package quicktime.app.actions;

/**
 * An object that tells its NotifyListener when it has completed some work,
 * such as preparing its image.
 */
public interface Notifier {

	/**
	 * Adds a notify listener to this notifier.
	 * @return false if the listener does not accept this notifier
	 */
	public boolean addNotifyListener(NotifyListener listener);
}

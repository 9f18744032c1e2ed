package quicktime.app.spaces;

/**
 * A controller that is added to the listener source of its space.
 */
public interface ListenerController extends Controller, Listener {
}

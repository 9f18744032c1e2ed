package quicktime.app.spaces;

import quicktime.app.time.Timeable;

/**
 * A controller whose time base is slaved to the time base of its space.
 */
public interface TimeableController extends Controller, Timeable {
}

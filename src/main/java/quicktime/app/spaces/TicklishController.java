package quicktime.app.spaces;

import quicktime.app.time.Ticklish;

/**
 * A controller that is tickled by its space.
 */
public interface TicklishController extends Controller, Ticklish {
}

package quicktime.app.spaces;

/**
 * A controller that keeps a collection of the members of its space it controls.
 * A wholespace collection controller is given each member of the space.
 */
public interface CollectionController extends Controller, Collection {
}

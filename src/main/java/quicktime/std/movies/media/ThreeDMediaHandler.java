package quicktime.std.movies.media;

/**
 * I am the MediaHandler for 3D ('qd3d') media.
 *
 * @see quicktime.std.movies.AtomContainer#fromThreeDMediaHandlerObject
 * @see quicktime.std.movies.AtomContainer#fromThreeDMediaHandlerRenderer
 */
public final class ThreeDMediaHandler extends VisualMediaHandler
{
	ThreeDMediaHandler(int id, Object owner)
	{
		super(id, owner);
	}
}

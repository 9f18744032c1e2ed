package quicktime.std.movies.media;

import quicktime.std.comp.Component;

/**
 * I am the component that a media uses to interpret its data. Subclasses
 * add the calls that are specific to a kind of media.
 *
 * @see quicktime.std.movies.media.Media
 */
public class MediaHandler extends Component
{
	protected MediaHandler(int id, Object owner)
	{
		super(id, owner);
	}
}

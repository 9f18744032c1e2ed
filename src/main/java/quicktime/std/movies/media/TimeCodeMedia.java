/*
 * Binds a time code media to its track, gives it an empty TimeCodeDescription as its sample
 * description, and gets its handler from TimeCoder.fromMedia instead of building one from the
 * handle given.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;
import quicktime.std.qtcomponents.TimeCodeDescription;
import quicktime.std.qtcomponents.TimeCoder;

/**
 * A time code ('tmcd') media. Its handler is a TimeCoder.
 *
 * @see quicktime.std.qtcomponents.TimeCoder#fromMedia
 */
public final class TimeCodeMedia extends Media
{
	TimeCodeMedia(int m, Track t) throws QTException
	{
		// The superclass takes the track first, the reverse of this constructor's order.
		super(t, m);
	}

	final SampleDescription makeDescription() throws QTException
	{
		return new TimeCodeDescription();
	}

	final MediaHandler makeHandler(int h, Object toHang) throws StdQTException
	{
		return TimeCoder.fromMedia(this);
	}
}

package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Track;

public final class VideoMedia extends Media
{
	/**
	 * Creates a new Video media with the requested time scale and a
	 * null DataRef.
	 *
	 * @param t
	 *            Track to contain the Video media.
	 * @param timeScale
	 *            Time scale of the media.
	 */
	public VideoMedia(Track t, int timeScale) throws QTException
	{
		// 1986618469 is the 'vide' media type
		super(t, 1986618469, timeScale, null);
	}

	VideoMedia(int m, Track t) throws QTException
	{
		super(t, m);
	}

	final SampleDescription makeDescription() throws QTException
	{
		// 1918990112 is the 'raw ' format
		return new ImageDescription(1918990112);
	}

	final MediaHandler makeHandler(int h, Object toHang) throws StdQTException
	{
		return new VideoMediaHandler(h, toHang);
	}
}

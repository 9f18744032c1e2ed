package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

/**
 * Media of type 'sprt'. Each constructor fixes that type, and the handler and description
 * factories below always produce the sprite variants.
 */
public final class SpriteMedia extends Media
{
	/**
	 * Creates a new Sprite media with the requested time scale and DataRef.
	 *
	 * @param t
	 *            Track to contain the Sprite media.
	 * @param timeScale
	 *            Time scale of the media.
	 * @param dataRef
	 *            DataRef.
	 */
	public SpriteMedia(Track t, int timeScale, DataRef dataRef) throws QTException
	{
		// 1936749172 is the 'sprt' media type
		super(t, 1936749172, timeScale, dataRef);
	}

	/**
	 * Creates a new Sprite media with the requested time scale and a
	 * null
	 * DataRef.
	 *
	 * @param t
	 *            Track to contain the Sprite media.
	 * @param timeScale
	 *            Time scale of the media.
	 */
	public SpriteMedia(Track t, int timeScale) throws QTException
	{
		// Delegates with a null DataRef.
		this(t, timeScale, null);
	}

	SpriteMedia(int m, Track t) throws QTException
	{
		super(t, m);
	}

	final SampleDescription makeDescription() throws QTException
	{
		return new SpriteDescription();
	}

	final MediaHandler makeHandler(int h, Object toHang) throws StdQTException
	{
		return new SpriteMediaHandler(h, toHang);
	}

	/**
	 * Retrieves the Sprite media's handler.
	 *
	 * @return
	 *            The Sprite media's handler.
	 */
	public SpriteMediaHandler getSpriteHandler() throws StdQTException
	{
		// Every call wraps the native handler in a new SpriteMediaHandler, with this media as
		// owner.
		return new SpriteMediaHandler(getNativeMediaHandler(), this);
	}

	/**
	 * Retrieves the Sprite media's sample description.
	 *
	 * @param sampleNum
	 *            Sample number.
	 * @return
	 *            The Sprite media's sample description.
	 */
	public SpriteDescription getSoundDescription(int sampleNum) throws QTException
	{
		// Fills a new SpriteDescription from the native description of sampleNum. A native error
		// is raised as an exception instead of returning the partly filled object.
		SpriteDescription sd = new SpriteDescription();
		getNativeSampleDescription(sampleNum, sd);
		return sd;
	}
}

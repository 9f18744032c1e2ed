package quicktime.std.movies.media;

/**
 * The result of a text search in text media.
 *
 * @see TextMediaHandler#findNextText
 */
public final class FoundTextInfo
{
	private int foundTime, offset, duration;

	/**
	 * Only code in this package builds instances. The three values never change after
	 * construction.
	 */
	FoundTextInfo(int foundTime, int offset, int duration)
	{
		this.foundTime = foundTime;
		this.offset = offset;
		this.duration = duration;
	}

	/** Returns the time of the sample in which the text was found, or -1 if not found. */
	public int getFoundTime()
	{
		return foundTime;
	}

	/** Returns the offset of the found text in the sample. */
	public int getOffset()
	{
		return offset;
	}

	/** Returns the duration of the sample in which the text was found. */
	public int getDuration()
	{
		return duration;
	}
}

package quicktime.std.qtcomponents;

import quicktime.std.movies.Track;

/**
 * Describes a track of media.
 * @see		quicktime.std.movies.Track
 */
public final class MovieImportInfo
{
	/**
	 * Reference to the track of the media type in the movie.
	 */
	private Track	trackRef;
	/**
	 * Duration of the media in the movie.
	 */
	private int			duration;
	/**
	 * Flags of the track.
	 */
	private int			flags;

	/**
	   Instantiates a <code>MovieImportInfo</code> object.
	   @param trackRef Track reference.
	   @param duration Duration of the media in the movie.
	   @param flags Flags of the track.
	 */
	public MovieImportInfo(Track trackRef, int duration, int flags)
	{
		// The fields are set only here and have no setters; the track reference is stored as
		// given.
		this.trackRef = trackRef;
		this.duration = duration;
		this.flags = flags;
	}

	/**
	   Gets reference to the track.
	   @return Reference to the track.
	 * @see		quicktime.std.movies.Track
	 */
	public Track track()
	{
		return trackRef;
	}

	/**
	   Gets duration of the media.
	   @return Duration of the media.
	 */
	public int getDuration()
	{
		return duration;
	}

	/**
	   Gets the flags of the track.
	   @return the flags.
	*/
	public int getFlags()
	{
		return flags;
	}
}

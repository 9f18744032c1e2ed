package quicktime.std.movies;

/**
  Information about a movie that was opened from a file, handle or
  data fork: pass an empty MovieInfo to Movie.fromFile, fromHandle or
  fromDataFork and it is filled in.
*/
public final class MovieInfo {
	private int resID;
	private boolean dataRefWasChanged;
	private String name;

	/**
	*	Create an empty MovieInfo.
	*/
	public MovieInfo() {
	}

	void setMovieInfo(int resID, boolean dataRefWasChanged, String name) {
		this.resID = resID;
		this.dataRefWasChanged = dataRefWasChanged;
		this.name = name;
	}

	/**
	*	The resource ID of the movie.
	*/
	public int getResID() {
		return resID;
	}

	/**
	*	Whether a data reference of the movie was changed while it was resolved.
	*/
	public boolean getDataRefWasChanged() {
		return dataRefWasChanged;
	}

	/**
	*	The name of the movie resource, or null.
	*/
	public String getName() {
		return name;
	}
}

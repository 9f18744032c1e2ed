package quicktime.app;

import quicktime.std.movies.Movie;

/**
 * Called by a RecordMovie when it has finished recording into its movie.
 */
public interface RecordMovieCallback {

	/**
	 * Called when the recording into <b>movie</b> is finished.
	 */
	public void finish(Movie movie);
}

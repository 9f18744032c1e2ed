package quicktime.std.movies;

/**
  Called back by long movie operations (flattening, converting,
  importing, exporting) to report their progress.
*/
public interface MovieProgress {
	/**
	*	Report progress.
	*	@param m The movie, or null.
	*	@param message Whether the operation starts, goes on or ends.
	*	@param whatOperation The operation.
	*	@param percentDone The fraction of the operation done, 0 to 1.
	*	@return 0 to go on, or an error code to stop the operation.
	*/
	public int execute(Movie m, int message, int whatOperation, float percentDone);
}

package quicktime.std.movies;

/**
  Called back when a movie has finished drawing a frame.
  @see Movie#setDrawingCompleteProc
*/
public interface MovieDrawingComplete {
	/**
	*	The movie has drawn.
	*	@param m The movie.
	*	@return 0, or an error code.
	*/
	public int execute(Movie m);
}

package quicktime.std.movies;

/**
  Called back when a movie's prepreroll has completed.
  @see Movie#prePreroll(int, float, MoviePrePreroll)
*/
public interface MoviePrePreroll {
	/**
	*	The prepreroll has completed.
	*	@param m The movie.
	*	@param prerollErr 0, or the error the prepreroll ended with.
	*/
	public void execute(Movie m, int prerollErr);
}

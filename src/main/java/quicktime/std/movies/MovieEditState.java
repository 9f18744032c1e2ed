package quicktime.std.movies;

import quicktime.QTObject;

/**
  A saved edit state of a movie, made by Movie.newEditState and
  restored by Movie.useEditState. The QTSession disposes of it.
*/
public final class MovieEditState extends QTObject {
	private Movie movie;	// keeps the movie alive while its edit state is

	MovieEditState(Movie movie, int id) {
		super(id);
		this.movie = movie;
	}
}

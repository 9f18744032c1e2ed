package quicktime.std.movies;

import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.std.StdQTException;

/**
* You can control multiple movies using one movie controller by using
* a multi-movie controller.
*/
public final class MultiMovieController extends MovieController implements QuickTimeLib{

  /** 
  * Create a new multi-movie controller.
  * Set your first movie into this controller.
  * @param forMovie movie for which controller is created
  */ 
  public MultiMovieController(Movie forMovie) throws QTException{
    // Flags of 0 means no initialization flags.
    this(forMovie, 0);
  }
  
  /** 
  * Create a new multi-movie controller.
  * Set your first movie into this controller.
  * @param forMovie movie for which controller is created
  * @param flags   a bit field of initialization flags
  */ 
  public MultiMovieController(Movie forMovie, int flags) throws QTException {
    super(forMovie, flags);
    // Field initializers run after super(...) returns, so movies already exists here.
    movies.addElement(forMovie);
  }

  public MultiMovieController(int aType, Movie aMovie, QDGraphics aTheMoviesGWorld, QDPoint aTheMoviesGWorldLocation) throws QTException {
    super(aType, aMovie, aTheMoviesGWorld, aTheMoviesGWorldLocation);
    movies.addElement(aMovie);
  }
  
  /**
   * Mirrors the movies handed to the native controller; starts with room for 4 and grows by 2.
   */
  private Vector movies = new Vector(4,2);
  
  /**
  * Use this to inform the controller that a movie has changed
  * sizes. This will prevent the controller from clipping or 
  * ignoring part of the movie.
  * @param movie   the movie you are reporting on
  */
  public final void movieChanged(Movie movie) throws StdQTException {
    StdQTException.checkError(MCMovieChanged(_ID(), 
    QTObject.ID(movie))); 
  }

  /**
  * You can use this call to explicitly set the movie associated 
  * with this controller and the window to draw the movie in.
  * @param m  movie to set, or null
  * @param aTheMoviesGWorld graphics world to draw the movie in; required when m is not null
  * @param aTheMoviesGWorldLocation the offset in the graphics world to where
  *                                 the top left of the movie should be drawn
  */
  public final void setMovie(Movie m, QDGraphics aTheMoviesGWorld, 
  QDPoint aTheMoviesGWorldLocation) throws StdQTException {
    // The native removal runs before the argument check, so a -50 failure leaves the controller
    // already without its movie.
    StdQTException.checkError(MCRemoveMovie(_ID()));
    if(m != null && aTheMoviesGWorld == null)
      throw new StdQTException(-50);
    // aTheMoviesGWorldLocation is dereferenced even when m is null, so it must never be null.
    StdQTException.checkError(MCSetMovie(_ID(),
    QTObject.ID(m), QTObject.ID(aTheMoviesGWorld),
    aTheMoviesGWorldLocation.getPoint()));
    // A non-null movie is appended to the existing entries; null clears the list.
    if(m != null)
      movies.addElement(m);
    else
      movies.removeAllElements();
  }

  /**
  * You can use this call to explicitly add a movie associated 
  * to this and the window to draw the movie in.
  * @param m  movie to add, or null
  * @param aTheMoviesGWorld graphics world to draw the movie in; required when m is not null
  * @param aTheMoviesGWorldLocation the offset in the graphics world to where
  *                                 the top left of the movie should be drawn
  */
  public final void addMovie(Movie m, QDGraphics aTheMoviesGWorld, 
  QDPoint aTheMoviesGWorldLocation) throws StdQTException {
    // The location must be non-null; m is appended to the list even when null.
    StdQTException.checkError(MCSetMovie(_ID(), QTObject.ID(m), QTObject.ID(aTheMoviesGWorld), aTheMoviesGWorldLocation.getPoint()));
    movies.addElement(m);
  }

  /**
  * You can use this call to retrieve a specific movie
  * @param index index of the movie to retrieve
  */
  public final Movie getIndMovie(int index) throws QTException {
    int result, err;
    // Both calls run under Movie.LOCK so the error read belongs to this call and not to another
    // thread's movie call.
    synchronized(Movie.LOCK){
      // The index is cast to short.
      result = MCGetIndMovie(_ID(), (short)index);
      err = GetMoviesError();
    }
    StdQTException.checkError(err);
    return new Movie(result, this);
  }

  /**
  * You can call this to remove all movies
  * from a multimovie controller
  */
  public final void removeAllMovies() throws StdQTException {
    StdQTException.checkError(MCRemoveAllMovies(_ID()));
        movies.removeAllElements();
  }

  /**
  * You can call this to remove a movie
  * from a multimovie controller. The movie is still accessible
  * but it isn't associated with the controller.
  * @param theMovie removed movie handle
  */
  public final void removeAMovie(Movie theMovie) throws StdQTException {
    StdQTException.checkError(MCRemoveAMovie(_ID(), 
    QTObject.ID(theMovie)));
    // Removes only the first equal entry and does nothing if the movie is absent.
    movies.removeElement(theMovie);
  }

  public final void removeMovie() throws StdQTException {
    super.removeMovie();
    // Requires a non-empty list; when empty this throws ArrayIndexOutOfBoundsException after the
    // native removal has already happened.
    movies.removeElementAt(0);
  }
  
  private static native int MCMovieChanged(int mc, int m);
  private static native int MCRemoveMovie(int mc);
  private static native int MCSetMovie(int mc, int m, int aTheMoviesGWorld,
  int aTheMoviesGWorldLocation);
  private static native int MCGetIndMovie(int mc, short index);
  private static native short GetMoviesError();
  private static native int MCRemoveAllMovies(int mc);
  private static native int MCRemoveAMovie(int mc, int theMovie);
  static{
   // Native methods are linked only on Win32.
   if(QTSession.isCurrentOS(QTSession.kWin32))
    JDirectLinker.linkNativeMethods(MultiMovieController.class);
  }
}

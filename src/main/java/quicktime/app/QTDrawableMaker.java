package quicktime.app;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.app.image.GraphicsImporterDrawer;
import quicktime.app.players.QTPlayer;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

/**
 * A little utility class which allows you to customize the QTDrawable created by a 
 * call to {@link QTFactory#makeDrawable(String, QTDrawableMaker)} and its overloaded brethren.
 * Typically used to turn on the MovieController key handler for displaying movies.
 */
public class QTDrawableMaker
{
	/**
	 * Create a {@link QTDrawable} from a {@link GraphicsImporter}.
	 * Extend this method if you want to customize the QTDrawable
	 * that gets returned by a call to {@link QTFactory#makeDrawable(String, QTDrawableMaker)}
	 * and its overloaded counterparts.
	 */
	public QTDrawable fromGraphicsImporter(GraphicsImporter imp) 
	throws QTException
	{
		// Default for still images; a subclass can override this to return a different drawable
		// for the same importer.
		return new GraphicsImporterDrawer(imp);
	}
	
	/**
	 * Create a {@link QTDrawable} from a {@link Movie}.
	 * Extend this method if you want to customize the {@link QTDrawable}
	 * that gets returned by a call to {@link QTFactory#makeDrawable(String, QTDrawableMaker)}
	 * and its overloaded counterparts.
	 */
	public QTDrawable fromMovie(Movie m) 
	throws QTException
	{
		MovieController mc = new MovieController(m);
		// Keys are enabled so the returned player reacts to the standard keyboard movie controls;
		// an overriding subclass decides this for itself.
		mc.setKeysEnabled(true);
		return new QTPlayer(mc);
	}
}

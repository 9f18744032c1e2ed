/*
 * Renders a Movie into an offscreen QDGraphics whose pixels are handed to ImagePresenter as image
 * data, so the movie can appear as a sprite in a SWCompositor. After each frame the movie calls
 * execute, its drawing-complete callback, which sets a changed flag. MPInvalidator's tickle turns
 * that flag into one invalidation of the sprite. Being added to a compositor, or given a
 * non-scratch graphics world, registers the callback and TaskAllMovies tasking; removal undoes
 * both. Playback and volume calls are passed to the movie, with muting kept in the sign of the
 * volume.
 */
package quicktime.app.players;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.actions.Invalidator;
import quicktime.app.anim.SWCompositor;
import quicktime.app.anim.TwoDSprite;
import quicktime.app.audio.AudioSpec;
import quicktime.app.image.DynamicImage;
import quicktime.app.image.ImagePresenter;
import quicktime.app.time.TaskAllMovies;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.clocks.TimeBase;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieDrawingComplete;
import quicktime.std.movies.MoviePrePreroll;

public class MoviePresenter  extends ImagePresenter implements AudioSpec, Playable, DynamicImage, MovieDrawingComplete
{
	private QDGraphics g;
	private Movie m;
	private boolean gModeOpaque;
	
	class MPInvalidator extends Invalidator
	{
		MPInvalidator(TwoDSprite s)
		{
			super(s);
		}
			
		/**
		 * Invalidates the sprite only when a frame has been drawn since the last tickle and then
		 * clears the flag; it returns true whether or not anything changed.
		 */
		public boolean tickle(float rate, int time) throws QTException
		{
			if (mChanged)
			{
				spritePresenter.invalidate();
				mChanged = false;
			}
			return true;
		}
	}

	/**
	 * Moves the given rectangle itself to the origin and returns it, so the image bounds start at
	 * 0,0 wherever the movie is placed.
	 */
	private static QDRect moveToZero(QDRect q)
	{
		q.move(0, 0);
		return q;
	}

	public MoviePresenter(Movie theMovie) throws QTException
	{
		// Creates a default offscreen buffer the size of the movie bounds.
		this(theMovie, new QDGraphics(32, theMovie.getBounds(), 4096));
	}

	public MoviePresenter(Movie theMovie, QDGraphics theQDGraphics) throws QTException
	{
		super(moveToZero(theMovie.getBounds()));
		m = theMovie;
		g = theQDGraphics;
		// The movie must draw into g before the pixel data is taken, so the image shares the
		// buffer the frames land in; task(0) then draws the first frame.
		theMovie.setGWorld(g, null);
						// null defaults to the main screen device
		PixMap pixMap = g.getPixMap();
		setImageData(pixMap.getPixelData(), new ImageDescription(pixMap));
		gModeOpaque = true;
		theMovie.task(0);
	}

	private boolean mChanged = false;
	private boolean isPres = false;

	public void setGWorld(QDGraphics g) throws QTException
	{
		super.setGWorld(g);
		if (QDGraphics.scratch.equals(g))
		{
			TaskAllMovies.removeMovie();
			isPres = false;
			m.removeDrawingCompleteProc();
		}
		else 
		{
			isPres = true;
			m.setDrawingCompleteProc(0, this);
			TaskAllMovies.addMovieAndStart();
		}	
	}

	public boolean isPresenting()
	{
		return isPres;
	}

	/**
	 * It draws only while presenting but always flags the change for the invalidator, and returns
	 * a QTException's error code instead of throwing it.
	 */
	public int execute(Movie theMovie)
	{
		try
		{
			if (isPres) doDraw();
			mChanged = true;
		}
		catch (QTException ex)
		{
			return ex.errorCode();	// return immediately to caller
		}
		return 0;
	}

	public Movie getMovie()
	{
		return m;
	}
	
	public QDGraphics getOffscreenBuffer()
	{
		return g;
	}

	public void redraw(Region clipRegion) throws QTException
	{
		if (clipRegion != null)
		{
			m.invalidateRegion(clipRegion);
		}
		else
		{
			m.invalidateRegion(new Region(m.getBounds()));
		}
		m.task(0);
		// Besides drawing the movie, refreshes the sprite when one is attached and valid, then
		// lets ImagePresenter redraw.
		if ((spritePresenter != null) && spritePresenter.isValid())
		{
			spritePresenter.invalidate();
		}
		super.redraw(clipRegion);
	}

	public TimeBase getTimeBase() throws QTException
	{
		return m.getTimeBase();
	}
	
	public void setRate(float rate) throws QTException
	{
		// As in MoviePlayer, a nonzero rate starts through prePreroll and PrerollCallback, while
		// zero sets the rate directly.
		if (rate != 0)
		{	
			m.prePreroll(m.getTime(), rate, new PrerollCallback(rate));
		}
		else
		{
			m.setRate(rate);
		}
	}
	
	static class PrerollCallback implements MoviePrePreroll
	{
		private float r;
		
		PrerollCallback(float r)
		{
			this.r = r;
		}
		
		public void execute(Movie movie, int error)
		{
			if (error == 0)
			{
				try
				{
					movie.preroll(movie.getTime(), r);
					movie.setRate(r);
				}
				catch(QTException e)
				{
					QTRuntimeException.handleOrThrow(new QTRuntimeException(e), movie, "preroll");
				}
			}
			else
			{
				QTRuntimeException.handleOrThrow(new QTRuntimeException(error), movie, "prePreroll");
			}
		}
	}
	
	public float getRate() throws QTException
	{
		return m.getRate();
	}
	
	public void setTime(int time) throws QTException
	{
		m.setTimeValue(time);
	}
	
	public int getTime() throws QTException
	{
		return m.getTime();
	}
	
	public int getDuration() throws QTException
	{
		return m.getDuration();
	}
	
	public int getScale() throws QTException
	{
		return m.getTimeScale();
	}

	public float getVolume() throws QTException
	{
		return Math.abs(m.getVolume());
	}
	
	public void setVolume(float vol) throws QTException
	{
		vol = Math.abs(vol);

		if (isMuted())
		{
			m.setVolume(-1 * vol);
		}
		else
		{
			m.setVolume(vol);
		}
	}
	
	public boolean isMuted() throws QTException
	{
		return m.getVolume() < 0;
	}
	
	public void setMuted(boolean mute) throws QTException
	{
		float mVolume = Math.abs(m.getVolume());
		
		if (mute)
		{
			m.setVolume(-1 * mVolume);
		}
		else
		{
			m.setVolume(mVolume);
		}
	}

	public void movieChanged()
	{
		mChanged = true;
	}

	protected TwoDSprite spritePresenter;

	public Invalidator addedToCompositor(SWCompositor c, TwoDSprite p) throws QTException
	{
		// Stores the sprite, starts movie tasking and installs this object as the drawing-complete
		// callback; removedFromCompositor reverses each step.
		spritePresenter = p;
		TaskAllMovies.addMovieAndStart();
		m.setDrawingCompleteProc(0, this);
		return new MPInvalidator(spritePresenter);
	}

	public void removedFromCompositor(SWCompositor c) throws QTException
	{
		m.removeDrawingCompleteProc();
		spritePresenter = null;
		TaskAllMovies.removeMovie();
	}
}

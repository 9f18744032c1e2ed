/*
 * Wraps a single Movie so it can be drawn, positioned and played through the QTDrawable, Playable
 * and AudioSpec interfaces, passing almost every call straight to the movie. Changes are drawn by
 * calling task(0) right away, and by TaskAllMovies once a non-scratch graphics world is set.
 * Nonzero rates start playback through a pre-preroll callback rather than at once. Muting is kept
 * in the sign of the movie's volume, so the loudness survives a mute and unmute.
 */
package quicktime.app.players;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.audio.AudioSpec;
import quicktime.app.display.QTDrawable;
import quicktime.app.time.TaskAllMovies;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.image.Matrix;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MoviePrePreroll;

public class MoviePlayer implements QTDrawable, Playable, AudioSpec
{
	private Movie mMovie;
	
	public Movie getMovie()
	{
		return mMovie;
	}
		
	public MoviePlayer(Movie m) throws StdQTException
	{
		mMovie = m;
	}
	
	public void addedTo(Object o)
	{	
	}

	public void removedFrom(Object o)
	{	
	}

	public QDGraphics getGWorld() throws StdQTException
	{
		return mMovie.getGWorld();
	}
	
	public synchronized void setGWorld(QDGraphics g) throws StdQTException
	{
		mMovie.setGWorld(g, null); // null device: defaults to the main screen
		// The scratch world takes the movie out of TaskAllMovies and stops it, while any other
		// world adds it and starts tasking.
		if (QDGraphics.scratch.equals(g))
		{
			TaskAllMovies.removeMovie();
			setRate(0);
		}
		else
		{
			TaskAllMovies.addMovieAndStart();
		}
	}
	
	public Dimension getInitialSize() throws QTException
	{
		QDRect r = mMovie.getNaturalBoundsRect();
		return new Dimension(r.getWidth(), r.getHeight());
	}
	
	public Matrix getMatrix() throws StdQTException
	{
		return mMovie.getMatrix();
	}
	
	public void setMatrix(Matrix m) throws QTException
	{
		mMovie.setMatrix(m);
		// Tasks once so the new transform is drawn without waiting for the next tick.
		mMovie.task(0);
	}
	
	public final synchronized void redraw(Region clipRegion) throws QTException
	{
		// A null clip invalidates the whole movie bounds, and in either case task(0) then draws
		// the invalid area.
		if (clipRegion != null)
		{
			mMovie.invalidateRegion(clipRegion);
		}
		else
		{
			mMovie.invalidateRegion(new Region(mMovie.getBounds()));
		}
		mMovie.task(0);
	}

	public synchronized void setDisplayBounds(QDRect r) throws StdQTException
	{
		mMovie.setBounds(r);
	}

	public void setLocation(int x, int y) throws QTException
	{
		// Only the origin changes: the current bounds are read, given the new x and y, and written
		// back.
		QDRect r = getDisplayBounds();
		r.setX(x);
		r.setY(y);
		setDisplayBounds(r);
	}
	
	public QDRect getDisplayBounds() throws StdQTException
	{
		return mMovie.getBounds();
	}

	public void setClip(Region clipRegion) throws QTException
	{
		mMovie.setDisplayClipRgn(clipRegion);
	}
	
	public Region getClip() throws QTException
	{
		return mMovie.getDisplayClipRgn();
	}

	public void setTime(int time) throws StdQTException
	{
		mMovie.setTimeValue(time);
	}
	
	public int getTime() throws StdQTException
	{
		return mMovie.getTime();
	}
	
	public int getDuration() throws StdQTException
	{
		return mMovie.getDuration();
	}
	
	public TimeBase getTimeBase() throws QTException
	{
		return mMovie.getTimeBase();
	}
	
	public void setRate(float rate) throws StdQTException
	{
		// A nonzero rate goes through prePreroll, and PrerollCallback later prerolls at the
		// current time and sets the rate, whereas zero is applied at once.
		if (rate != 0)
		{
			mMovie.prePreroll(mMovie.getTime(), rate, new PrerollCallback(rate));
		}
		else
		{
			mMovie.setRate(rate);
		}
	}
	
	static class PrerollCallback implements MoviePrePreroll
	{
		private float r;
		
		PrerollCallback(float r)
		{
			this.r = r;
		}
		
		/**
		 * Zero means the pre-preroll succeeded; a nonzero error, or a QTException from preroll or
		 * setRate, goes to QTRuntimeException.handleOrThrow, since execute cannot throw the
		 * checked exception.
		 */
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

	public float getRate() throws StdQTException
	{
		return mMovie.getRate();
	}
	
	public int getScale() throws QTException
	{
		return mMovie.getTimeScale();
	}

	public float getVolume() throws QTException
	{
		return Math.abs(mMovie.getVolume());
	}
	
	public void setVolume(float vol) throws QTException
	{
		vol = Math.abs(vol);
		// A negative stored volume means muted, so the new loudness keeps that sign: muted at 0.8
		// the movie holds -0.8, setVolume(0.5) stores -0.5, and setMuted(false) later stores 0.5.
		if (isMuted())
		{
			mMovie.setVolume(-1 * vol);
		}
		else
		{
			mMovie.setVolume(vol);
		}
	}
	
	public boolean isMuted() throws QTException
	{
		return mMovie.getVolume() < 0;
	}
	
	public void setMuted(boolean mute) throws QTException
	{
		// Taking the magnitude first makes muting twice, or unmuting an unmuted movie, leave the
		// loudness unchanged.
		float mVolume = Math.abs(mMovie.getVolume());
		
		if (mute)
		{
			mMovie.setVolume(-1 * mVolume);
		}
		else
		{
			mMovie.setVolume(mVolume);
		}
	}
}

/*
 * Plays a movie through a MovieController, which draws the movie and its control bar into a
 * QDGraphics port and receives AWT mouse and key input. As a Tasking object it idles the
 * controller on each task once a non-scratch port is set; a scratch port stops tasking and pauses
 * playback. Display bounds allow for the controller's required size. A rectangle that is too small
 * hides the bar and grows, and a flag remembers to show the bar again later. Activation of the
 * enclosing Window activates or deactivates the controller. Time, rate and volume calls go to the
 * controller or its movie, with muting kept in the sign of the volume.
 */
package quicktime.app.players;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.audio.AudioSpec;
import quicktime.app.display.QTCanvas;
import quicktime.app.display.QTDrawable;
import quicktime.app.time.TaskThread;
import quicktime.app.time.Tasking;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.image.Matrix;
import quicktime.std.movies.MovieController;

public class QTPlayer extends Tasking implements QTDrawable, 
	Playable, AudioSpec, MouseListener, KeyListener
{
	MovieController controller;
	private TaskThread tt;

	public QTPlayer(MovieController mController) throws StdQTException
	{
		super();
		controller = mController;
	}

	/**
	 * True only while the bar is hidden because the bounds were too small; setDisplayBounds uses
	 * it to show the bar again once the bounds are large enough.
	 */
	private boolean setControllerVisibleFlag = false; 
	/**
	 * When true, the bounds still include the space of a hidden controller; see getDisplayBounds.
	 */
	private boolean reserveSize = true;
	private WindowAdapter wa;
	private Window parentWindow;

	public MovieController getMovieController()
	{
		return controller;
	}

	public Dimension getInitialSize() throws QTException
	{
		Dimension d = controller.getRequiredSize();
		QDRect r = controller.getMovie().getNaturalBoundsRect();
		// Adds the controller's required size to the movie's natural size, so a 320 by 240 movie
		// with a required size of 0 by 16 gives 320 by 256.
		return new Dimension(r.getWidth()+d.width, r.getHeight()+d.height);
	}
	
	public Matrix getMatrix() throws StdQTException
	{
		return controller.getMovie().getMatrix();
	}

	public void setMatrix(Matrix m) throws QTException
	{
		controller.getMovie().setMatrix(m);
		// Tells the controller about the change and idles it so the new transform is drawn at
		// once.
		controller.movieChanged();
		controller.idle();
	}

	public QDGraphics getGWorld() throws StdQTException
	{
		return controller.getPort();
	}
	
	public synchronized void setGWorld(QDGraphics g) throws QDException, StdQTException
	{
		controller.setPort(g);
		
		if (!QDGraphics.scratch.equals(g))
		{
			startTasking();
			// Defers a full redraw to the next setDisplayBounds, when the controller has its
			// bounds.
			redrawRequired = true;		
		}
		else
		{
			setRate(0);
			stopTasking();
		}
	}
	
	private boolean redrawRequired = false;
	public final synchronized void redraw(Region clipRegion) throws QTException
	{
		if (clipRegion != null)
		{
			// A clipped redraw invalidates that region and lets idle draw it; if that throws
			// StdQTException, the whole controller is drawn instead.
			try
			{
				controller.invalidate(getGWorld(), clipRegion);
				controller.idle(); 
			}
			catch (StdQTException e)
			{
				controller.draw();
			}
		}
		else
		{
			controller.draw();
		}
	}

	public synchronized void setDisplayBounds(QDRect r) throws QTException
	{
		Dimension d = controller.getRequiredSize();
		// For example, with a required size of 0 by 16 and a rectangle of 160 by 10, the height is
		// too small, so a visible bar is hidden, the flag is set and the rectangle grows to 160 by
		// 26.
		if (r.getHeight() < d.height || r.getWidth() < d.width)
		{
			if (controller.getVisible())
			{
				controller.setVisible(false);
				setControllerVisibleFlag = true;
			}
			r.setHeight(r.getHeight()+d.height);
			r.setWidth(r.getWidth()+d.width);
		}
		else
		{
			if (setControllerVisibleFlag)
			{
				controller.setVisible(true);
				setControllerVisibleFlag = false;
			}
			// With size not reserved and the bar hidden, the rectangle is grown by the required
			// size; in this state getDisplayBounds returns the movie's bounds rather than the
			// controller's.
			if(!reserveSize && !controller.getVisible())
			{				
				r.setHeight(r.getHeight()+d.height);
				r.setWidth(r.getWidth()+d.width);
			}
		}
		controller.setBounds(r);
		// Consumes the redraw that setGWorld requested: the flag is always cleared, but the
		// drawing happens only if the bar is visible.
		if (redrawRequired)
		{
			redrawRequired = false;
			if (controller.getVisible())
			{
				redraw(null);
			}
		}
	}

	public void setLocation(int x, int y) throws QTException
	{
		QDRect r = getDisplayBounds();
		r.setX(x);
		r.setY(y);
		setDisplayBounds(r);
	}

	public QDRect getDisplayBounds() throws StdQTException
	{
		QDRect r;
		// The controller's bounds are returned unless the bar is hidden and its size is not
		// reserved, in which case only the movie's bounds count.
		if (controller.getVisible())
		{
			r = controller.getBounds();
		}
		else
		{
			if(reserveSize)
			{
				r = controller.getBounds(); 
			}
			else
			{
				r = controller.getMovie().getBounds();
			}
		}
		return r;
	}

	public final synchronized void task() throws QTException
	{
		controller.idle();
	}

	public void addedTo(Object o)
	{
		if (o instanceof Component)
		{
			((Component) o).addMouseListener(this);
			((Component) o).addKeyListener(this);
			// walk up the parents until a Window is found
			Component parent = ((Component) o).getParent();
			// Walks up from the component's parent to the first Window; if there is none, parent
			// ends as the topmost ancestor or null, and no window listener is added.
			for (Component cur = parent; cur != null; cur = parent.getParent())
			{
				parent = cur;
				if (parent instanceof Window)
				{
					break;
				}
			}
			if (parent instanceof Window)
			{
				parentWindow = (Window) parent;
				wa = new WindowAdapter()
				{
					public void windowActivated(WindowEvent e)
					{
						// Errors are dropped because an AWT listener cannot throw the checked
						// QTException; the same holds for deactivation.
						try
						{
							controller.activate(getGWorld(),true);
							controller.activate();
							redraw(null);
						}
						catch (QTException err) {}
					}
					public void windowDeactivated(WindowEvent e)
					{
						try
						{
							controller.deactivate();
							controller.activate(getGWorld(),false);
							redraw(null);
						}
						catch (QTException err) {}
					}
				};
				parentWindow.addWindowListener(wa);
			}
		}
	}
	
	public void removedFrom(Object o)
	{
		if (o instanceof Component)
		{
			((Component) o).removeMouseListener(this);
			((Component) o).removeKeyListener(this);
		}
		// The window listener is removed whatever o is, and both references are cleared so a later
		// addedTo starts afresh.
		if (parentWindow != null)
		{
			parentWindow.removeWindowListener(wa);
			parentWindow = null;
			wa = null;
		}
	}
		
	public void keyPressed(KeyEvent k)
	{
		try
		{
			controller.key(k.getKeyCode(), k.getModifiers());
		}
		catch (StdQTException e)
		{
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "keyPressed");
		}
	}

	public void keyReleased(KeyEvent k)
	{
	}

	public void keyTyped(KeyEvent k)
	{
	}

	public void mousePressed(MouseEvent m)
	{
		try
		{
			// Clicks are forwarded only from a QTCanvas, whose translatePoint supplies the point
			// given to click.
			if (!(m.getSource() instanceof QTCanvas))
			{
				return;
			}
			QTCanvas c = (QTCanvas)m.getSource();
			controller.click(c.translatePoint(m.getX(), m.getY()), m.getModifiers());
		}
		catch (QTException e)
		{
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "mousePressed");
		}
	}

	public void mouseClicked(MouseEvent m) { }
	public void mouseEntered(MouseEvent m) { }
	public void mouseExited(MouseEvent m) { }
	public void mouseReleased(MouseEvent m) { }

	public void setClip(Region clipRegion) throws QTException
	{
		controller.setClip(clipRegion);
	}
	
	public Region getClip() throws QTException
	{
		return controller.getClip();
	}

	public void setTime(int time) throws StdQTException
	{
		controller.getMovie().setTimeValue(time);
		// The time is set on the movie directly, so movieChanged keeps the controller in step.
		controller.movieChanged();
	}
	
	public int getTime() throws StdQTException
	{
		return controller.getMovie().getTime();
	}
	
	public int getDuration() throws StdQTException
	{
		return controller.getMovie().getDuration();
	}
	
	public TimeBase getTimeBase() throws QTException
	{
		return controller.getMovie().getTimeBase();
	}
	
	public void setRate(float rate) throws StdQTException
	{
		// A nonzero rate is prerolled by the controller before it plays, while zero is passed to
		// play to stop.
		if (rate != 0)		
			controller.prerollAndPlay(rate);
		else
			controller.play(rate);
	}

	public float getRate() throws StdQTException
	{
		return controller.getMovie().getRate();
	}
	
	public int getScale() throws QTException
	{
		return controller.getMovie().getTimeScale();
	}

	public float getVolume() throws QTException
	{
		return Math.abs(controller.getVolume());
	}
	
	public void setVolume(float vol) throws QTException
	{
		vol = Math.abs(vol);

		if (isMuted())
		{
			controller.setVolume(-1 * vol);
		}
		else
		{
			controller.setVolume(vol);
		}

	}
	
	public boolean isMuted() throws QTException
	{
		return controller.getVolume() < 0;
	}
	
	public void setMuted(boolean mute) throws QTException
	{
		float mVolume = Math.abs(controller.getVolume());
 	
		if (mute)
		{
			controller.setVolume(-1 * mVolume);
		}
		else
		{
			controller.setVolume(mVolume);
		}
	}
	
	public void setControllerVisible(boolean b) throws QTException
	{
		controller.setVisible(b);
		// An explicit hide clears the flag, so setDisplayBounds will not show the bar again on its
		// own.
		if (setControllerVisibleFlag && !b)
		{
			setControllerVisibleFlag = false;
		}
	}
	
	public boolean isControllerVisible() throws QTException
	{
		return controller.getVisible();
	}
	
	public void setControllerSizeReserved(boolean b) throws QTException
	{
		reserveSize = b; 
		// Re-applies the current bounds so the new reservation setting takes effect at once.
		setDisplayBounds(getDisplayBounds());
	}
	
	public boolean isControllerSizeReserved()
	{
		return reserveSize;
	}
}

package quicktime.app.sg;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.app.time.Tasking;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.image.Matrix;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

/**
  * This class encapsulates drawing actions on an SGVideoChannel,
  * and provides methods for accessing its SequenceGrabber.
  * All drawing calls on this class are synchronized to allow
  * thread-safe redraws and location/size updates.
  *
  */

public class SGDrawer extends Tasking implements QTDrawable {
  //===========================================================================
  private SGVideoChannel chan;

  //===========================================================================
  public SGDrawer(SGVideoChannel chan) throws QTException {
    // No other state is set up here; the channel supplies the grabber, bounds, matrix and clip for
    // every later call.
    this.chan = chan;
  }
  
  /**
    * Get the SGVideoChannel
    */

  public SGVideoChannel getSGChannel() { return chan; }
  
  /**
    * Get the Sequence Grabber
    */

  public SequenceGrabber getSequenceGrabber() {
    return chan.getSequenceGrabber();
  }
  
  // Methods that implement QTDrawable
  //===========================================================================
  public void addedTo(Object obj) {}
  public void removedFrom(Object obj) {}

  /**
    * Get the current GWorld.
    */
  public QDGraphics getGWorld() throws StdQTException {
    return chan.getSequenceGrabber().getGWorld();
  }
  
  /**
    * Set the GWorld to which to draw. If it is not the scratch GWorld,
    * tasking is started by the next call to setDisplayBounds; otherwise
    * tasking and the sequence grabber are stopped.
    *
    * @param gWorld The QDGraphics to draw to.
    *
    */
  public synchronized void setGWorld(QDGraphics gWorld) throws QTException {
    SequenceGrabber seqGrab = chan.getSequenceGrabber();
    seqGrab.setGWorld(gWorld,null);
    // For a real GWorld, tasking waits for setDisplayBounds, so task() does not call idle() before
    // the channel bounds are set. The scratch GWorld means drawing is detached, so tasking and the
    // grabber both stop.
    if (!QDGraphics.scratch.equals(gWorld)) {
      deferTasking = true;
    }
    else {
      stopTasking();
      seqGrab.stop();
    }
  }
  
  /**
   * Set by setGWorld and cleared by the next setDisplayBounds; both methods are synchronized, so
   * the check and the clear happen together.
   */
  private boolean deferTasking = false;
  
  /**
    * Get the display size for this drawer, with the matrix scaling
    * removed from the channel bounds.
    *
    */
  public Dimension getInitialSize() throws QTException {
    // Undoes the matrix scaling: bounds of 640x480 with a scale of 2 on both axes give 320x240.
    // The int casts drop any fraction.
    QDRect r = chan.getBounds();
    Matrix mat = chan.getMatrix();
    return new Dimension((int)(r.getWidth() / mat.getSx()), 
             (int)(r.getHeight() / mat.getSy()));
  }

  /**
    * Get the current matrix.
    */
  public Matrix getMatrix() throws StdQTException {
    return chan.getMatrix();
  }

  /**
    * Set the transforming matrix.
    */
  public void setMatrix(Matrix mat) throws QTException {
    chan.setMatrix(mat);
  }

  /**
    * Set the display bounds. Tasking is started here if a previous
    * call to setGWorld deferred it.
    */
  public synchronized void setDisplayBounds(QDRect r)
                           throws StdQTException {
    // Bounds are applied before tasking starts, so the first idle call sees the new bounds.
    chan.setBounds(r);
    if (deferTasking) {
      deferTasking = false;
      startTasking();
    }
  }
  
  /**
    * Set the location of the upper left corner of the display bounds
    * of this drawer.
    */

  public void setLocation(int x, int y) throws QTException {
    // Goes through setDisplayBounds, so a deferred tasking start also happens on a move.
    QDRect r1 = getDisplayBounds();
    r1.setX(x); r1.setY(y);
    setDisplayBounds(r1);
  }

  /**
    * Get the display bounds for this drawer.
    */

  public QDRect getDisplayBounds() throws StdQTException {
    return chan.getBounds();
  }

  /**
    * Redraw this drawer to the given region, e.g. in response to an
    * update event.
    */
  public final synchronized void redraw(Region rgn) throws StdQTException {
    // Synchronized with task(), so update and idle never run at the same time on this drawer.
    chan.getSequenceGrabber().update(rgn);
  }

  /**
    * Get the clipping region which limits this drawer's drawing.
    */
  public Region getClip() throws QTException {
    return chan.getClip();
  }

  /**
    * Set a new clipping region for this drawer.
    */

  public void setClip(Region clip) throws StdQTException {
    chan.setClip(clip);
  }

  //===========================================================================
  public final synchronized void task() throws StdQTException {
    chan.getSequenceGrabber().idle();
  }

  public String toString() {
      return getClass().getName()+"["+chan+"]";
  }
}

package quicktime.app.image;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.app.actions.Invalidator;
import quicktime.app.actions.Notifier;
import quicktime.app.actions.NotifyListener;
import quicktime.app.anim.SWCompositor;
import quicktime.app.anim.TwoDSprite;
import quicktime.app.display.QTDrawable;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.util.EncodedImage;
import quicktime.util.IntEncodedImage;
import quicktime.util.RawEncodedImage;

/**
 * The QTImageDrawer maintains a {@link quicktime.app.image.Paintable Paintable}
 * and an offscreen 32 bit display buffer.
 *
 * Use this class to paint directly into an image, and use methods like
 * {@link #toImagePresenter toImagePresenter()} to create
 * an ImagePresenter that contains the QuickTime image.<br>
 * The Paintable draws into an offscreen image created by the Component
 * this drawer is added to; the painted pixels are then grabbed into the image data.
 */
public class QTImageDrawer implements Notifier, QTDrawable, DynamicImage, Redrawable {
    private static final boolean debug = false;

    class RedrawInvalidator extends Invalidator {
	RedrawInvalidator(TwoDSprite spr) {
	    super(spr);
	}

	public boolean tickle(float milli, int playState) 
							throws QTException {
	    // iData is null until the drawer has been added to a Component. When the drawer is not
	    // redrawing, the sprite just gets the last grabbed pixels.
	    if(iData != null) {
		if(isRedrawing()) redraw(null);	// no update region (redraw whole thing)
		else s.setImage(iData);
	    }
	    return true;
	}
    }

    private static final boolean isWin;
    static { isWin = QTSession.isCurrentOS(QTSession.kWin32); }

    private PixelGrabber grabber;
    private ImagePresenter image;
    private Dimension mSize;

    private Image offscreenImage;
    private Paintable painter;

    /** 
     * Creates a drawer which will operate checking the corresponding flag.
     *
     * @param paintTo the Paintable that draws the image
     * @param size the size of the image
     * @param singleFrame 1 for a single frame drawer, 2 for a drawer that redraws itself
     */
    public QTImageDrawer(Paintable paintTo, Dimension size, int singleFrame) throws QTException {
	mSize = size;
	painter = paintTo;
	image = new ImagePresenter(new QDRect(mSize));
	singleFrameFlag = singleFrame;
	mRedrawFlag = singleFrame == 2;
    }

    private boolean interruptedGrab = false;
    private Component canv;
    private boolean mRedrawFlag = false;
    private NotifyListener nl;
    private int singleFrameFlag;
    private RawEncodedImage rei;
    private IntEncodedImage iData;
    private TwoDSprite sprite;

    private synchronized void setSize(Dimension d) {
	mSize = d;
	// Nothing is allocated until the drawer is added to a Component, which creates the offscreen
	// image.
	if(canv == null) return;
    	offscreenImage = canv.createImage(mSize.width, mSize.height);
	if(offscreenImage == null) {
	    QTRuntimeException.handleOrThrow(new QTRuntimeException("must have a valid offscreen image"), canv, "createImage");
	    return;
	}
		
	try {
	    ImageDescription id = ImageDescription.getJavaDefaultPixelDescription(mSize.width, mSize.height);
	    // One int per pixel; for example, 100x50 needs 5000 ints.
	    iData = new IntEncodedImage(mSize.width * mSize.height);
	    id.setDataSize(iData.getSize());

	    image.setImageData(iData, id);
	    painter.newSizeNotified(this, mSize);
	    prepaint();
	    // An interrupted grab or a drawer that is not single frame keeps painter, iData and the
	    // offscreen image so it can paint again.
	    if(interruptedGrab || !isSingleFrame()) return;
	    // A single-frame drawer keeps only a copy of the pixels and drops everything used for
	    // painting, so it is never painted again.
	    rei = new RawEncodedImage(iData.getInts());
	    image.setImageData(rei);
	    painter = null;
	    iData = null;
	    offscreenImage = null;
	} catch (QTException ex) {
	    // Reported under addedTo, the only caller of setSize.
	    QTRuntimeException.handleOrThrow(new QTRuntimeException(ex), this, "addedTo");
	}

    }

    /**
     * Returns the size of the image data 
     */
    public Dimension getSize() {
	return new Dimension(mSize.width, mSize.height);
    }

    /**
     * Returns the clipping area of this image.
     * The clip region is in terms of this image's coordinate space.
     *
     * @see #setClip
     */
    public final Region getClip() throws QTException {
       	return image.getClip();
    }

    /**
     * Sets the clipping area of this image.
     * 
     * @param clip new clipping region for this image.
     * @see #getClip
     */ 
    public final void setClip(Region clip) throws StdQTException {
	image.setClip(clip);
    }

    /**
     * Returns an image presenter for this drawer.  The image presenter may have changed, so in order to
     * get the newly painted image, this method must be called again.
     */
    public ImagePresenter toImagePresenter() throws QTException {
	// Null until the drawer has been added to a Component and sized.
	if(iData == null) {
            if(rei == null) return null;
            // The final single-frame pixels are shared, not cloned. Live iData is cloned so later
            // paints don't change the returned presenter.
            return ImagePresenter.fromQTImage(rei, (ImageDescription) image.getDescription().clone());
	} else {
            return ImagePresenter.fromQTImage((EncodedImage) iData.clone(), (ImageDescription) image.getDescription().clone());
	}
    }

    /**
     * Returns the internal ImageDescription that was used to construct this presenter.
     */
     public ImageDescription getDescription() throws QTException {
	return image.getDescription();
     }

    /**
     * Returns this Drawer's current image data.  This method is not related to the offscreen GWorld for this image presenter
     */
    public synchronized EncodedImage getImage() throws QTException {
	if(iData == null) return rei;
	return iData;
    }


    /**
     * Returns the matrix used to scale this presenter on the fly.
     */
    public final Matrix getMatrix() throws StdQTException {
        return image.getMatrix();
    }

    /**
     * Sets a new matrix to scale this presenter on the fly.
     *
     * @param m Matrix to scale this drawer on the fly
     */
    public final void setMatrix(final Matrix m) throws QTException {
        image.setMatrix(m);
    }
 
    /**
     * Returns this image presenter's unscaled Dimension.
     */
    public Dimension getInitialSize() throws QTException {
        return image.getInitialSize();
    }

    /**
     * Returns this image presenter's QDGraphics.
     */
    public final QDGraphics getGWorld() {
        return image.getGWorld();
    }
 
    /**
     * Sets this image presenter's QDGraphics.
     */
    public void setGWorld(QDGraphics g) throws QTException {
        image.setGWorld(g);
    }
 
    /**
     * Sets the bounding rectangle of the image that this drawer draws during
     * playback.  These values are relative to the GWorld.
     *
     * @param bounds the destination rectangle of the drawer.
     */
    public synchronized void setDisplayBounds(QDRect bounds) throws StdQTException {
	image.setDisplayBounds(bounds);
    }

    /**
     * Sets the location of this drawer.
     *
     * @param x x-coordinate of the new location.
     * @param y y-coordinate of the new location.
     */
    public void setLocation(int x, int y) throws QTException {
	QDRect r = getDisplayBounds();
	r.setX(x);
	r.setY(y);
	setDisplayBounds(r);
    }

    /**
     * Returns the bounding rectangle of the image that this drawer draws during
     * playback.  These values are relative to the GWorld.  This method is not related to the offscreen GWorld containing the image
     *
     * @see #setDisplayBounds
     */
    public QDRect getDisplayBounds() {
        return image.getDisplayBounds();
    }

    /**
     * Redraws this drawer.  If an earlier grab was interrupted, or if this drawer is not
     * single frame and is redrawing, the image is painted again first and the painted area
     * is added to <CODE>union</CODE>.
     *
     * @param union the region to redraw, or null to redraw the whole image.
     *
     * @see #prepaint
     */
    public synchronized void redraw(Region union) throws QTException {
	// Nothing to draw before the first sizing.
	if(iData == null && rei == null) return;
	// A grab that was interrupted earlier is retried, even for a single-frame drawer. On success,
	// a single-frame drawer is finalized the same way as in setSize.
	if(interruptedGrab) {
	    Region p = prepaint();
	    if(p != null) {
		// A null union means the whole image and stays null; otherwise the painted area is added
		// to it.
		if(union != null) union = p.union(union);
	    } 
	    if(!interruptedGrab) {
		if(isSingleFrame()) {
		    rei = new RawEncodedImage(iData.getInts());
		    image.setImageData(rei);
		    painter = null;
		    iData = null;
		    offscreenImage = null;
		}
	    }
	} else if(!isSingleFrame() && isRedrawing()) {
	    Region p = prepaint();
	    if(p != null) {
		if(union != null) union = p.union(union);
	    }
	} 

        image.redraw(union);

    }

    /**
     * If this drawer is set up to redraw itself every frame, setRedrawing(true) will 
     * cause this image to automatically redraw itself every frame.
     * Has no effect if setRedrawing(false).
     *
     * @see #redraw
     * @see #isRedrawing
     */
    public void setRedrawing(boolean yes) {
	mRedrawFlag = yes;
    }

    /**
     * The drawer returns true if this drawer is single frame (does not redraw itself every frame).
     * Returns false if this graphic redraws itself every frame.
     */
    public boolean isSingleFrame() {
	return singleFrameFlag == 1 ? true : false;
    }

    /**
     * If redrawing is enabled (setRedrawing(true)), 
     * isRedrawing() returns true. Otherwise false.
     */
    public boolean isRedrawing() {
	return mRedrawFlag;
    }

    /**
     * Lets the Paintable paint into the offscreen image and grabs the pixels of the
     * rectangles it returns into the image data.  Returns the region covering those
     * rectangles, or null if nothing was painted or the grab was interrupted.
     */
    public Region prepaint() throws QTException {
	if(offscreenImage == null) return null;
        Graphics g = offscreenImage.getGraphics();
	Region bounds = null;
	try {
	    // The painter returns the changed rectangles; the list ends at the first null entry.
	    Rectangle[] rcts = painter.paint(g);
	    if(rcts != null) {
		for(int i = 0; i < rcts.length; i++) {
		    if((rcts[i] == null)) break;
		    // Offset of the rectangle's top-left pixel in iData, with rows mSize.width ints long.
		    // At width 100, a rect at (10,5) starts at 510.
		    int s = rcts[i].x + mSize.width * rcts[i].y;
		    int x = rcts[i].x;
		    int y = rcts[i].y;
		    // Width and height are capped to the image size, but the returned region still uses
		    // the rectangle as the painter gave it.
		    int width = rcts[i].width > mSize.width ? mSize.width : rcts[i].width;
		    int height = rcts[i].height > mSize.height ? mSize.height : rcts[i].height;
		    grabber = new PixelGrabber(offscreenImage, x, y, 
			width, height, iData.getInts(), s, mSize.width);
		    grabber.grabPixels();
		    if(bounds == null) bounds = new Region(new QDRect(rcts[i]));
		    else bounds = bounds.union(new QDRect(rcts[i]));
		}
	    }
	} catch (InterruptedException ex) {
	    // Painter and buffers are kept so that redraw can retry the grab.
	    interruptedGrab = true;
	    return null;
	} finally {
	    // The Graphics is disposed on every path, including the interrupted one.
	    g.dispose();
	}
	interruptedGrab = false;
		// Only a drawer that is not single frame, on a valid sprite, invalidates it, so the
		// compositor shows the new pixels.
		if (sprite != null) {
			if (!isSingleFrame()) {
				if (sprite.isValid()) {
					sprite.invalidate();
				}
			}
		}
	return bounds;
    }

    /**
     * Sets the transfer mode used when drawing this drawer into the QDGraphics.
     * @param mode
     */
    public void setGraphicsMode(GraphicsMode mode) throws QTException {
	image.setGraphicsMode(mode);
    }

    /**
     * Returns the graphics mode for this drawer
     */
    public GraphicsMode getGraphicsMode() {
	return image.getGraphicsMode();
    }

	 /**
	  * Returns the invalidator necessary to drive the SWCompositor
	  * this drawer is added to.<br>
	  * If this drawer is single-frame, returns
	  * null. Otherwise instantiates an invalidator which is re-tickled
	  * every frame to redraw this drawer or to update the sprite's image.
	  */
	 public Invalidator addedToCompositor(SWCompositor c, TwoDSprite s) {
		// Stored even for single-frame drawers, but prepaint uses it only for drawers that are not
		// single frame.
		sprite = s;
		  if(isSingleFrame()) return null;
		  return new RedrawInvalidator(s);
	 }
	 
	 /**
	  * Removes this drawer from a compositor.
	  */
	 public void removedFromCompositor(SWCompositor c) {
		sprite = null;
	 }

    /**
     * Adds this drawer to a Component.  The Component creates the offscreen image
     * that is painted into; the image is then painted and the notify listener is told.
     *
     * @param v the object this drawer is added to.
     */
    public synchronized void addedTo(Object v) {
	if(v instanceof Component) {
	    // Re-adding to another Component drops the first one; sizing then recreates the offscreen
	    // image from the new one.
	    if(canv != null) removedFrom(canv);
	    canv = (Component)v;
	    setSize(mSize);
	    // The listener is told only after the image has been painted.
	    if(nl != null) nl.notifyComplete();
	}
    }
    
    /**
     * Removes this drawer from a Component and drops the offscreen image.
     *
     * @param v the object this drawer is removed from.
     */
    public void removedFrom(Object v) {
	if(v instanceof Component) {
	    // Only the component and the offscreen image are dropped; the grabbed pixels stay.
	    canv = null;
	    offscreenImage = null;
	}
    }


    /**
     * Adds a notify listener for this drawer.
     *
     * @param listener listener to add
     *
     * @return false if the listener does not accept this drawer as its notifier.
     */
    public boolean addNotifyListener(NotifyListener listener) {
	// Only one listener is kept, and it is stored even if it refuses this drawer.
	nl = listener;
	if(!listener.setNotifier(this)) {
	    return false;
	}
	// A listener added after addedTo is told at once, because that notification has already
	// passed.
	if(canv != null) listener.notifyComplete();
	return true;
    }
}

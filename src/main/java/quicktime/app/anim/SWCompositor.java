package quicktime.app.anim;

import java.awt.Dimension;
import java.util.Enumeration;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.RecordMovie;
import quicktime.app.actions.Invalidator;
import quicktime.app.actions.Notifier;
import quicktime.app.actions.TickleList;
import quicktime.app.display.Layerable;
import quicktime.app.display.QTDisplaySpace;
import quicktime.app.image.Compositable;
import quicktime.app.image.DynamicImage;
import quicktime.app.image.Transformable;
import quicktime.app.spaces.Protocol;
import quicktime.app.spaces.SimpleSpace;
import quicktime.app.time.Timer;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.anim.SpriteWorld;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.util.EncodedImage;
import quicktime.util.RawEncodedImage;

/**
 * A QTDisplaySpace that is composted of Compositable members that are drawn using Sprite Worlds.
 */
public abstract class SWCompositor 
    extends SimpleSpace 
    implements QTDisplaySpace, DynamicImage {
    private static final boolean debug = false;
	private QDGraphics mBGPict; 
	private QDGraphics mSpriteGWorld;
	private Region mClip;
	private QDColor mBGColor;
	/**
	 * Starts on the scratch port, so no SpriteWorld exists until setGWorld is given another port.
	 */
	private QDGraphics mCurrentGrafPort = QDGraphics.scratch;
	private QDRect bnds;
	private GraphicsMode gMode;
	/**
	 * Holds the transform while no SpriteWorld exists; it is pushed into each new SpriteWorld and
	 * read back before one is discarded.
	 */
	private Matrix savedMatrix = new Matrix();
	private ASpriteWorld mSpriteWorld;
	public int taskFlag;
	/**
	 * Set from each SpriteWorld idle result; a nonzero value makes idle invalidate the presenting
	 * sprite in the parent.
	 */
	private int lastDrawRequiresDrawing;
	private TickleList invalList;
	private RecordMovie rm;
	private boolean recordMovie = false;
	TwoDSprite spritePresenter;
	private long startTime;
	private int frameCount;
	private SWCompositor parent;
	private boolean autoRedraw= true;
	/**
	 * Create a new space to the given specifications.
	 * @param graphics the QDGraphics for the backing store of this surface
	 * @param backgroundColor the color for the background of the surface
	 * @param backgroundImage the optional background image for the surface
	 * @param timeBase_fps the number of updates per second for the surface
	 * @param priority the update priority for the surface
	 * @param protocol the protocol that this surface understands
	 */ 
	protected SWCompositor(QDGraphics graphics, QDColor backgroundColor, QDGraphics backgroundImage /* may be null */, int timeBase_fps, int priority, Protocol protocol) throws QTException {
		super(protocol, timeBase_fps, priority);
		mSpriteGWorld = graphics;
		mBGColor = backgroundColor;
		mBGPict = backgroundImage;
		bnds = graphics.getPortRect();
		mClip = new Region(bnds);
	}
	/**
	 * @return the corresponding rendering engine for this composition, null if none
	 */
	SpriteWorld getSpriteWorld() {
		return mSpriteWorld;
	}
	/**
	 * Reset the statistics for this space ...
	 * @see getStatistics
	 */
	public void resetStatistics() {
		startTime = System.currentTimeMillis();
		frameCount = 0;
	}
	/**
	 * @return the updates per second for this composition for the period between the last resetStatistics and the current request
	 * @see resetStatistics
	 */
	public float getStatistics() {
		// Milliseconds per frame are computed by integer division before dividing into 1000, e.g.
		// 2550 ms over 100 frames gives 25 ms and so 40.0.
		if (getTimer().getRate() != 0 && mSpriteWorld != null && frameCount != 0) return 1000.0f / ((System.currentTimeMillis() - startTime)/frameCount);
		return 0.0f;
	}
	/**
	 * @returns the Enumeration of the invalidators of DynamicImage members if there are Invaliators
	 */
	public Enumeration getInvalidatorList() {
		if (invalList == null) return null;
		else return invalList.members();
	}
	/**
	 * get the invalidator for the given member object in this compositor or null if not a member.
	 * @param member the member
	 */
	public synchronized Invalidator getMemberInvalidator(Object member) {
		if (!hasMember(member)) return null;
		if (invalList == null) return null;
		Enumeration e = invalList.members();
		while (e.hasMoreElements()) {
			Invalidator i = (Invalidator)e.nextElement();
			if (i.getTarget().equals(member)) return i;
		}
		return null;
	}
	/**
	 * Add the given Recordmovie to the space as a recorder
	 * @param movie the recordmovie
	 */
	public void setRecordMovie(RecordMovie movie) throws QTException {
		this.rm = movie;
		// Recording lasts until frameReady returns false in ASpriteWorld._idle.
		movie.addedToSource(mSpriteGWorld);
		recordMovie = true;
	}
	/**
	 * @return true if there is a recorder for this space
	 */
	public boolean hasRecordMovie() {
		return recordMovie;
	}
	/**
	 * get the ImageDescription for the image backing store of this space
	 *@see ImageDescription
	 */
	public ImageDescription getDescription() throws QTException {
		return new ImageDescription(mSpriteGWorld.getPixMap());
	}
	/**
	 * get the RawEncodedImage for the image backing store of this space
	 *
	 *@see RawEncodedImage
	 */
	public EncodedImage getImage()  
	    throws QTException, IndexOutOfBoundsException {
		return RawEncodedImage.fromPixMap(mSpriteGWorld.getPixMap());
	}
	/**
	 * @returns the parent compositor for this view or null
	 */
	public SWCompositor getParent() {
		return parent;
	}
	/**
	 * get the current transformation matrix for the space
	 *@see Matrix
	 */
	public Matrix getMatrix() throws StdQTException {
		if (mSpriteWorld != null) return mSpriteWorld.getMatrix();
		else return savedMatrix;
	}
	/**
	 * set the current transformation matrix for the space
	 */
	public void setMatrix(Matrix m) throws QTException {
		if (mSpriteWorld != null) mSpriteWorld.setMatrix(m);
		else savedMatrix = m.copy();
	}
	/**
	 * get the initial size of the space.  This may be different than the current size of the View.  This is
	 * the original pixel dimensions of the view backing graphics buffer.
	 */
	public Dimension getInitialSize() throws QTException {
		QDRect r = mSpriteGWorld.getPortRect();
		return new Dimension(r.getWidth(), r.getHeight());
	}
	/**
	 * get the current rendering graphics (when the surface is offscreen this may be an image)
	 */
	public QDGraphics getGWorld() {
		return mCurrentGrafPort;
	}
	/**
	 * set the current rendering graphics (when the surface is offscreen this may be an image)
	 */
	public synchronized void setGWorld(QDGraphics port) throws QTException {
		// Null means the scratch port, which tears the SpriteWorld down.
		if (port == null) port = QDGraphics.scratch;
		if (port.equals(mCurrentGrafPort)) return;
		// The timer is stopped during the rebuild, and tickle draws nothing while it is inactive.
		getTimer().setActive(false);
		if ((mSpriteWorld == null) && 
			! QDGraphics.scratch.equals(port)) {
			mSpriteWorld = new ASpriteWorld(this, port, mSpriteGWorld, mBGColor, mBGPict);
			if (gMode != null) mSpriteWorld.setGraphicsMode(gMode);
			setMatrix(savedMatrix);
			createMembers();
		} else if (QDGraphics.scratch.equals(port)) {
			saveMembers();
			// The matrix is read before cleanup so the next SpriteWorld starts with the same
			// transform.
			savedMatrix = mSpriteWorld.getMatrix();
			mSpriteWorld._cleanup();
			mSpriteWorld = null;
		} else {
			saveMembers();
			savedMatrix = mSpriteWorld.getMatrix();
			mSpriteWorld._cleanup();
			mSpriteWorld = null;
			mSpriteWorld = new ASpriteWorld(this, port, mSpriteGWorld, mBGColor, mBGPict); 
			if (gMode != null) mSpriteWorld.setGraphicsMode(gMode);
			setMatrix(savedMatrix);
			createMembers();
		}
		mCurrentGrafPort = port;
		// The timer runs only while a SpriteWorld exists.
		getTimer().setActive(mSpriteWorld != null);
	}
	/**
	 * set the display bounds of the space.  This may be different than the initial size of the space.
	 * @param r the new display bounds of the space
	 */
	public synchronized void setDisplayBounds(QDRect r) throws StdQTException {
		
		if (mSpriteWorld != null) mSpriteWorld.setBounds(r);
		else {
			// While detached, the bounds become the saved transform. For example, a 200x100 port
			// shown at (10,20) with size 400x50 gives Tx 10, Ty 20, Sx 2.0, Sy 0.5.
			savedMatrix.setTx(r.getX());
			savedMatrix.setTy(r.getY());
			
			QDRect viewRect = this.mSpriteGWorld.getPortRect();
			savedMatrix.setSx((float)r.getWidth() / viewRect.getWidth());
			savedMatrix.setSy((float)r.getHeight() / viewRect.getHeight());
			
		}
		bnds = r;
	}
	/**
	 * @see setDisplayBounds
	 */
	public void setLocation(int x, int y) throws QTException {
	    // With no SpriteWorld, getDisplayBounds returns the stored bnds object itself, so setX and
	    // setY change it in place.
	    QDRect r = getDisplayBounds();
	    r.setX(x);
	    r.setY(y);
	    setDisplayBounds(r);
	    
	}
	/**
	 * get the current size of the space.  This may be different than the initial size of the space.
	 */
	public QDRect getDisplayBounds() throws QTException {
		if (mSpriteWorld != null) return mSpriteWorld.getBounds();
		else return bnds;
	}
	/**
	 * force a redraw of the surface
	 */
	public final void redraw(Region r) throws QTException {
		if (mSpriteWorld != null) {
			
			QDRect rBox = null;
			if (r != null) {
				rBox = r.getRgnBBox();
				// A region that covers the whole display bounds becomes null, meaning invalidate
				// everything; otherwise it is clipped to the bounds.
				if (rBox.equals(rBox.union(getDisplayBounds()))) rBox = null;
				else rBox = rBox.intersection(getDisplayBounds());
			}
			mSpriteWorld.invalidate(rBox);
			idle();
		}
	}
	/**
	 * is the view automatically updating?
	 * @returns boolean
	 */
	public boolean isAutoRedrawing() {
		return autoRedraw;
	}
	/** 
	 * turn on auto redraw of the view
	 */
	public void setAutoRedrawing( boolean r) {
		autoRedraw = r;
	}
	/**
	 * update all the members of this space as needed
	 */
	protected void idle() throws QTException {
		// taskFlag is 1 while nested in another compositor and 0 otherwise; 8 is always added.
		mSpriteWorld._idle(taskFlag | 8 );
		
		// The flag is cleared before invalidating, so each drawn frame marks the parent's sprite
		// only once.
		if ((spritePresenter != null) && (lastDrawRequiresDrawing != 0)) {
			lastDrawRequiresDrawing = 0;
			spritePresenter.invalidate();
		}
	}
	/**
	 * set the new clip location for this compositor
	 */
	public void setClip(Region r) throws QTException {
		if (mSpriteWorld != null) mSpriteWorld.setClip(r);
		mClip  = r;
	}
	/**
	 * get the clip location for this compositor
	 */
	public Region getClip() {
		return mClip;
	}
	/**
	 * update this space
	 */
	public boolean tickle(float frameTime, int flags) throws QTException {
	    Timer tmr = getTimer();
	    synchronized (tmr) {
		if (! tmr.isActive()) return false;
		if (mSpriteWorld == null) return false;
		super.tickle(frameTime, flags);
		if (invalList != null) invalList.tickle(frameTime, flags);
		idle();
		frameCount++;
		return mSpriteWorld != null;
	    }
	}
	/**
	 * clean up when this compositor is removed from another compositor
	 */
	public synchronized void removedFromCompositor(SWCompositor compositor) throws QTException {
		// Requires a current spritePresenter; addedToCompositor calls this with a null compositor
		// when re-parenting.
		spritePresenter.spriteIsCompositor = null;
		spritePresenter = null;
		parent = null;
		setGWorld(QDGraphics.scratch);
		taskFlag =0;
	}
	/**
	 * setup when this compositor is added to another compositor
	 */
	public Invalidator addedToCompositor(SWCompositor compositor, TwoDSprite sprite) throws QTException {
		// A compositor can have only one parent, so an existing placement is undone first.
		if (spritePresenter != null) removedFromCompositor(null);
		setGWorld(QDGraphics.validScratch);
		taskFlag = 1;
		spritePresenter = sprite;
		spritePresenter.spriteIsCompositor = this;
		parent = compositor;
		redraw(null);
		// Returns no Invalidator; a nested compositor instead invalidates its presenting sprite
		// from idle.
		return null;
	}
	/**
	 * Get the graphics mode of this space
	 * @see setGraphicsMode
	 */
	public GraphicsMode getGraphicsMode() {
		return gMode;
	}
	/**
	 * Set the graphics mode of this space
	 * @see getGraphicsMode
	 */
	public void setGraphicsMode(GraphicsMode mode) throws QTException {
		if (mSpriteWorld != null) mSpriteWorld.setGraphicsMode(mode);
		gMode = mode;
	}
	/**
	 * get the TwoDSprite for the given member object of this compositor.
	 * @param member the member object
	 */
	public abstract TwoDSprite getMemberSprite(Object member);
	/**
	 * get the Enumeration fo TwoDSprite objects for this compositor
	 */
	public abstract Enumeration sprites();
	/**
	 * get the member object fo the given TwoDSprite for this compositor
	 * @param sprite the TwoDSprite to get the member for
	 * @return an object or null if the sprite is not a member of this compositor
	 */
	public abstract Object getSpriteMember(TwoDSprite sprite);
	/**
	 * get the Compositable that corresponds to the given member object of this compositor.
	 * @param member the member object
	 */
	public Compositable getCompositable(Object member) {
		return getMemberSprite(member);
	}
	/**
	 * get the Layerable that corresponds to the given member object of this compositor.
	 * @param member the member object
	 */
	public Layerable getLayerable(Object member) {
		return getMemberSprite(member);
	}
	/**
	 * get the transformable that corresponds to the given member object of this compositor.
	 * @param member the member object
	 */
	public Transformable getTransformable(Object member) {
		return getMemberSprite(member);
	}
	/**
	 * do inialization and cleanup of the given TwoDSprite that corresponds to the member object
	 * @param member the member
	 * @param twoDSprite the sprite
	 */
	protected synchronized void postProcessAdd(Object member, TwoDSprite twoDSprite) throws QTException {
		
		// The native sprite is created only if a SpriteWorld exists; otherwise createMembers makes
		// it when a port is set.
		doDynamicImageAdd(member, twoDSprite);
		twoDSprite.setParent(this);
		if (member instanceof Notifier) {
			((Notifier)member).addNotifyListener(twoDSprite);

		}
		
		if (mSpriteWorld != null) {
			twoDSprite.createSprite(mSpriteWorld);
		}
		memberAdded(member);
	}
	/**
	 * do inialization and cleanup of the given TwoDSprite that corresponds to the member object
	 * @param member the member
	 * @param twoDSprite the sprite
	 */
	protected synchronized void postProcessRemove(Object member, TwoDSprite twoDSprite) throws QTException {
		doDynamicImageRemove(member, twoDSprite);
		twoDSprite.setParent(null);
		twoDSprite.remove();
		memberRemoved(member);
	}
	/**
	 * remove all sprites and releated resources of members of this compositor
	 */
	protected void saveMembers() throws QTException {
		boolean oldActive = autoRedraw;
		try {
			// Auto redraw is off during the bulk change and is restored in finally, even if a
			// member throws.
			autoRedraw = false;
			Enumeration spritesEnum = sprites();
			while (spritesEnum.hasMoreElements()) {
				TwoDSprite s = (TwoDSprite)spritesEnum.nextElement();
				// The dynamic image detach happens before the sprite is released, the reverse of
				// createMembers.
				doDynamicImageRemove(getSpriteMember(s), s);
				s.removeNotify();
			}
			return;
		} finally {
			autoRedraw = oldActive;
		}
	}
	/**
	 * setup sprites and related resources of members of this compositor
	 */
	protected void createMembers() throws QTException {
		boolean oldActive = autoRedraw;
		try {
			autoRedraw = false;
			Enumeration spritesEnum = sprites();
			while (spritesEnum.hasMoreElements()) {
				TwoDSprite s = (TwoDSprite)spritesEnum.nextElement();
				s.createSprite(mSpriteWorld);
				doDynamicImageAdd(getSpriteMember(s), s);
			}
			return;
		} finally {
			autoRedraw = oldActive;
		}
	}
	/**
	 *  Stringify the view
	 */
	public String toString() {
		try {
			return new StringBuffer(getClass().getName()).append("[sw=").append(mSpriteWorld).append(",timer=").append(getTimer()).append(",grafPort=").append(getGWorld()).append(",bounds=").append(getDisplayBounds()).append("]").toString();
		} catch (QTException e ) {
			return getClass().getName();
		}
	}
	/**
	 * do inital processing for members that are dynamic images
	 */
	private void doDynamicImageAdd(Object member, TwoDSprite twoDSprite) throws QTException {
		// Dynamic image members are hooked up only while a SpriteWorld exists; createMembers
		// repeats this when one is created.
		if ((mSpriteWorld != null) && (member instanceof DynamicImage)) {
			Invalidator invalidator = ((DynamicImage)member).addedToCompositor(this, twoDSprite);
		
			if (invalidator != null) {
				if (invalList == null) invalList = new TickleList();
				invalList.addMember(invalidator);
			}
		}
	}
	/**
	 * do removal processing for members that are dynamic images
	 */
	private void doDynamicImageRemove(Object member, TwoDSprite twoDSprite) throws QTException {
		if ((mSpriteWorld != null) && (member instanceof DynamicImage)) {
            ((DynamicImage)member).removedFromCompositor(this);
           
            if (invalList != null) {
                Enumeration e = invalList.members();
                while (e.hasMoreElements()) {
                    Invalidator i = (Invalidator)e.nextElement();
                
                    // Only the first matching invalidator is removed. An emptied list is dropped,
                    // so getInvalidatorList then returns null.
                    if (i.getTarget().equals(twoDSprite)) {
                        invalList.removeMember(i);
                        break;
                    }
                }
                if (invalList.isEmpty()) invalList = null;
            }
		}
		
	}
	/**
	 * get the front layer for this compositor
	 */
	public abstract int getFrontLayer() throws QTException;
	/**
	 * get the back layer for this compositor
	 */
	public abstract int getBackLayer() throws QTException;
	/**
	 * add the given member object to the compositor at the given layer
	 */
	public abstract boolean addMember(Object member, int layer) throws QTException;
	/**
	 * SpriteWorld that reports its idle results and frames back to the owning compositor
	 */
	final static class ASpriteWorld extends SpriteWorld {
		private SWCompositor compositor;
		ASpriteWorld(SWCompositor outer, QDGraphics mDst, QDGraphics mSpriteGWorld, QDColor mBGColor, QDGraphics mBGPict) throws QTException {      
			super(mDst, mSpriteGWorld, mBGColor, mBGPict);
			compositor = outer;
		}
		void _idle(int taskFlag) throws QTException {
			compositor.lastDrawRequiresDrawing = idle(taskFlag);
			if (compositor.recordMovie) {
				// When frameReady returns false, recording stops and the recorder is released.
				compositor.recordMovie = compositor.rm.frameReady();
				if (!compositor.recordMovie) compositor.rm = null;
			}
			
		}
		void _cleanup() {
			try {
				// finalize is called directly so the native world is released now rather than at
				// collection; failures go to handleOrThrow.
				finalize();
			} catch (Throwable t) {
				QTRuntimeException.handleOrThrow(new QTRuntimeException(t.getMessage()), this, "finalize");
			}
		}
	}
}

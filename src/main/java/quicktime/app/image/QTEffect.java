package quicktime.app.image;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.app.time.TaskThread;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.image.DSequence;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ICMFrameTime;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.util.EncodedImage;
import quicktime.util.EndianOrder;
import quicktime.util.QTUtils;
import quicktime.util.RawEncodedImage;

/** 
 * Draws an image effect, described by an effect sample atom container, into a QDGraphics.
 */

public class QTEffect implements QTDrawable, Redrawable {

	/**
	 * debug is a compile-time false, so code guarded by it is never run.
	 */
	static final boolean debug = false;

	/**
	 * Creates an effect that redraws itself every frame, with a size of (0, 0).
	 *
	 * @exception QTException if the implementation can't be instantiated.
	 */
	public QTEffect() throws QTException {
		this(2, new Dimension(0, 0));
	}

	/**
	 * Creates an effect that redraws itself every frame, with the given size.
	 *
	 * @param size The initial size of the effect.
	 * @exception QTException if the implementation can't be instantiated.
	 */
	public QTEffect(Dimension size) throws QTException {
		this(2, size);
	}

	/**
	 * QTEffect constructor.<br>
	 *
	 * Marks the effect as redrawing only if <CODE>singleFrame</CODE> is 2.
	 * @param singleFrame determines whether the effect redraws itself every frame
	 */
	public QTEffect(int singleFrame) throws QTException {
		this(singleFrame, new Dimension(0, 0));
	}

	/**
	 * QTEffect constructor.<br>
	 *
	 * Marks the effect as redrawing only if <CODE>singleFrame</CODE> is 2.<br>
	 * Constrains the size of the effect to <CODE>initDims</CODE>.
	 *
	 * @param singleFrame determines whether the effect redraws itself every frame
	 * @param initDims spatial size of the effect
	 */
	public QTEffect(int singleFrame, Dimension initDims) throws QTException {
		// Only 2 turns redrawing on and only 1 counts as single frame; any other value gives an
		// effect that is neither.
		mRedrawFlag = singleFrame == 2;
		singleFrameFlag = singleFrame;

		effectDesc = new ImageDescription(0);
		effectDesc.setTemporalQuality(512);
		effectDesc.setSpatialQuality(512);
		effectDesc.setHRes(72);
		effectDesc.setVRes(72);
		effectDesc.setDepth(24);
		effectDesc.setFrameCount(1);
		effectDesc.setClutID(-1);
		// mat has to exist before setDisplayBounds, which writes its translation. No sequence is
		// built yet, because the GWorld is still QDGraphics.scratch.
		mat = new Matrix();
		setDisplayBounds(new QDRect(initDims));
		initSize = initDims;
	}

	QDRect mDisplayBounds = new QDRect();
	Dimension initSize;
	/**
	 * Starts as the scratch GWorld, which setUpSequence treats as having no destination.
	 */
	private QDGraphics mDestPort = QDGraphics.scratch;
	int mNumberOfFrames = 1;
	AtomContainer effectSample;
	RawEncodedImage effectSamplePtr;
	private Region clip;
	TimeBase tb;
	DSequence effectSequence;
	Matrix mat;
	GraphicsMode gMode;

	ImageDescription effectDesc;
	/** 
	 * Controls whether the effect redraws itself every frame: 1 marks it as single frame,
	 * 2 as redrawing.
	 *
	 * @see Redrawable#isSingleFrame
	 */
	private int singleFrameFlag;
	private TaskThread tt;
	ICMFrameTime ft = new ICMFrameTime();

	/**
	 * currentFrame and mNumberOfFrames are never changed in this class, so every redraw renders
	 * the same time.
	 */
	int currentFrame = 1;
	private boolean mRedrawFlag;

	/**
	 * If this effect is set up to redraw itself every frame, setRedrawing(true) will
	 * cause this effect to automatically redraw itself every frame.<br>
	 * Has no effect if setRedrawing(false).
	 *
	 * @param yes whether the effect redraws itself
	 */
	public void setRedrawing(boolean yes) {
		mRedrawFlag = yes;
	}

	/**
	 * If redrawing is enabled (setRedrawing(true)),
	 * isRedrawing() returns true. Otherwise false.
	 */
	public boolean isRedrawing() {
		return mRedrawFlag;
	}

	/**
	 * Returns true if the effect is single frame (does not redraw itself every frame).  Returns false otherwise.
	 */
	public boolean isSingleFrame() {
		return singleFrameFlag == 1 ? true : false;
	}

	/**
	 * Sets the graphics mode that transfers pixels from a source image to a
	 * destination image when the effect is drawn.
	 *
	 * @param mode an pre-existing graphics mode
	 * @see quicktime.std.image.GraphicsMode
	 */
	public void setGraphicsMode(GraphicsMode mode) throws QTException {
		if (effectSequence != null) {
			// A null mode gives the live sequence a default GraphicsMode, while gMode records null
			// so later sequences keep their own default.
			effectSequence.setGraphicsMode(mode != null ? mode : new GraphicsMode());
		}
		gMode = mode;
	}

	/**
	 * Returns the graphics mode that transfers pixels from a source image to a
	 * destination image when the effect is drawn.
	 *
	 * @see quicktime.std.image.GraphicsMode
	 */
	public GraphicsMode getGraphicsMode() {
		return gMode;
	}

	/**
	 * Sets the clipping area of this effect.
	 * The clip region is in terms of this effect's coordinate space.
	 *
	 * @param clipRgn new clipping region for this effect.
	 * @see #getClip
	 */
	public void setClip(Region clipRgn) throws StdQTException {
		clip = clipRgn;
		if (effectSequence != null) {
			// Only the live sequence is updated here; a sequence built later picks up the stored
			// clip through getClip().
			effectSequence.setMask(clip);
		}
	}

	/**
	 * Returns the clipping area of this effect.
	 * The clip region is in terms of this effect's coordinate space.
	 *
	 * @see #setClip
	 */
	public Region getClip() {
		return clip;
	}

	/**
	 * Returns a copy of the effect parameters.
	 */
	public AtomContainer getEffect() throws StdQTException {
		// Needs an effect to be set; effectSample is null before setEffect and after
		// setEffect(null).
		return effectSample.copyAtom(Atom.kParentIsContainer);
	}

	/**
	 * Sets the effect parameters.
	 *
	 * @param ef a new or pre-existing sample set of effect parameters (see <CODE>StdQTConstants4.k<I>xxx</I>EffectType</CODE>)
	 * @see quicktime.std.StdQTConstants4
	 */
	public void setEffect(AtomContainer ef) throws QTException {
		// Clearing the effect drops the sequence too, so redraw does nothing until a new effect is
		// set.
		if (ef == null) {
			effectSamplePtr = null;
			if (effectSample != null) {
				effectSample.unlock();
			}
			effectSample = null;
			effectSequence = null;
			return;
		}
		// Only the current sample is held locked; the previous one is released before it is
		// replaced.
		if (effectSample != null) {
			effectSample.unlock();
		}
		effectSample = ef;
		Atom whatAtom = effectSample.findChildByID_Atom(Atom.kParentIsContainer, 2003329396, 1); // 'what'
		// The container is locked before its data is read and wrapped as effectSamplePtr, and it
		// stays locked while it is the current sample.
		effectSample.lock();
		AtomData whatData = effectSample.getAtomData(whatAtom);
		// The effect type in the 'what' atom is big-endian; flipped to native order it becomes the
		// codec type of the description.
		effectDesc.setCType(EndianOrder.flipBigEndianToNative32(whatData.getInt(0)));
		effectSamplePtr = RawEncodedImage.fromQTPointer(effectSample.toQTPointer());
		setUpSequence();
	}

	protected synchronized boolean setUpSequence() throws QTException {
		QDRect rect = getDisplayBounds();
		// No sequence is built without a real destination, a sample and bounds. The setters call
		// this again each time, so a later call can still succeed.
		if (QDGraphics.scratch.equals(getGWorld()) || effectSamplePtr == null || rect == null) {
			return false;
		}
		// The effect is placed at the origin of the bounds through the matrix translation.
		mat.setTx(rect.getX());
		mat.setTy(rect.getY());
		// Every call builds a new DSequence from the current description, destination, matrix and
		// clip, replacing the previous one.
		effectSequence = new DSequence(effectDesc, effectSamplePtr, getGWorld(), null, mat, getClip(), 0, 512, null);
		if (gMode != null) {
			effectSequence.setGraphicsMode(gMode);
		}

		// A rate of 0 keeps the time base still; redraw sets its value before each decompression.
		tb = new TimeBase();
		tb.setRate(0);
		effectSequence.setTimeBase(tb);
		return true;
	}

	/**
	 * Returns the number of frames that this effect contains.
	 */
	public int getFrames() {
		return mNumberOfFrames;
	}

	/**
	 * Returns the current frame of this effect.
	 */
	public int getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * Checks for installed image effect.
	 *
	 * @param effectType the type of effect to check for (see <CODE>StdQTConstants4.k<I>xxx</I>EffectType</CODE>)
	 * @exception QTException if the effect isn't installed
	 */
	public void checkForEffect(int effectType) throws QTException {
		ComponentDescription cd = new ComponentDescription();
		// Looks for a component of type imdc whose subtype is effectType; null means none is
		// installed.
		cd.setType(QTUtils.toOSType("imdc"));
		cd.setSubType(effectType);
		ComponentIdentifier ci = ComponentIdentifier.find(cd);
		if (ci == null) {
			throw new StdQTException(-50);
		}
	}

	/**
	 * Does nothing. It exists to satisfy QTDrawable.
	 *
	 * @param v the object this effect is added to.
	 */
	public void addedTo(Object v) {
	}

	/**
	 * Does nothing. It exists to satisfy QTDrawable.
	 *
	 * @param v the object this effect is removed from.
	 */
	public void removedFrom(Object v) {
	}

	/**
	 * Sets the graphics world that this effect draws into.
	 */
	public synchronized void setGWorld(QDGraphics q) throws QTException {
		mDestPort = q;
		// The scratch GWorld means there is no destination, so the sequence is dropped.
		if (QDGraphics.scratch.equals(q)) {
			effectSequence = null;
			return;
		}
		setUpSequence();
	}

	/**
	 * Returns the graphics world that this effect draws into.
	 */
	public synchronized QDGraphics getGWorld() throws QTException {
		return mDestPort;
	}

	/**
	 * Sets the bounding rectangle of the image that this effect draws during
	 * playback.  These values are relative to the GWorld of the effect.
	 *
	 * @param which the destination rectangle of the effect.
	 */
	public synchronized void setDisplayBounds(QDRect which) throws QTException {
		// The rect is kept as given, not copied. A caller that changes it afterwards must pass it
		// in again to update the description and the matrix.
		mDisplayBounds = which;
		// The description size follows the bounds; for example, bounds 320 wide and 240 high give
		// a 320x240 description.
		effectDesc.setHeight(which.getHeight());
		effectDesc.setWidth(which.getWidth());
		mat.setTx(which.getX());
		mat.setTy(which.getY());
		setUpSequence();
	}

	/**
	 * Sets the location of this effect.
	 *
	 * @param x x-coordinate of the new location.
	 * @param y y-coordinate of the new location.
	 */
	public void setLocation(int x, int y) throws QTException {
		QDRect r = getDisplayBounds();
		// Changes the stored rect in place, then reapplies it so the matrix and the sequence
		// follow.
		r.setX(x);
		r.setY(y);
		setDisplayBounds(r);
	}

	/**
	 * Returns the bounding rectangle of the image that this effect draws during
	 * playback.  These values are relative to the GWorld of the effect.
	 */
	public QDRect getDisplayBounds() throws QTException {
		return mDisplayBounds;
	}

	/**
	 * @exclude
	 */
	public DSequence getDSequence() {
		return effectSequence;
	}

	/**
	 * Returns the encoded effect sample that is drawn by this effect.
	 */
	public EncodedImage getImage() {
		return effectSamplePtr;
	}

	/**
	 * Returns the image description of this effect.
	 */
	public ImageDescription getDescription() throws QTException {
		return effectDesc;
	}

	/**
	 * Returns a this effect's unscaled Dimension.
	 */
	public Dimension getInitialSize() throws QTException {
		return new Dimension(initSize.width, initSize.height);
	}

	/**
	 * Returns the source-to-destination matrix.
	 * It defines the geometric transformation from source to destination rectangles.
	 */
	public Matrix getMatrix() throws QTException {
		return mat.copy();
	}

	/**
	 * Sets the source-to-destination matrix.
	 * It defines the geometric transformation from source to destination rectangles.
	 *
	 * @param m new source-to-destination matrix.
	 */
	public void setMatrix(Matrix m) throws QTException {
		// Copied so that the caller's matrix and this effect's matrix stay independent. Its
		// translation is overwritten from the display bounds whenever the sequence is rebuilt.
		mat = m.copy();
		if (effectSequence != null) {
			effectSequence.setMatrix(mat);
		}
	}

	/**
	 * Draws the current frame of this effect.
	 * @param update the region to redraw, or null to redraw the whole effect
	 */
	public synchronized void redraw(Region update) throws QTException {
		if (effectSequence != null) {
			// With both values at 1, the time base is set to 1 on a scale of 1.
			tb.setValue(currentFrame, mNumberOfFrames);
			ft.setValue(currentFrame);
			if (update != null) {
				// Without a clip, the update region becomes the mask for this one decompression.
				// With a clip, the clip stays as the mask and the region is only invalidated.
				if (getClip() == null) {
					effectSequence.setMask(update);
				} else {
					effectSequence.invalidate(update);
				}
			}
			effectSequence.decompressFrameWhen(effectSamplePtr, 0, ft);
			// Puts the mask back to the null clip after a draw limited to an update region.
			if (update != null && getClip() == null) {
				effectSequence.setMask(getClip());
			}
		}
	}

}

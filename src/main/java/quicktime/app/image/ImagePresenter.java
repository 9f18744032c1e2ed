package quicktime.app.image;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.DSequence;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.util.EncodedImage;

/**
 * Presents an image (encoded image data and its ImageDescription) in a QDGraphics.
 * The image is decompressed into the destination QDGraphics through a DSequence,
 * placed by the display bounds or the matrix, masked by the clip and drawn with
 * the graphics mode.
 * <br>
 * An ImagePresenter may also be added to a Compositor, where its image is shown by a sprite.
 */
public class ImagePresenter implements QTDrawable, Compositable, ImageSettable {

	/**
	 * Creates a presenter for <b>image</b>, described by <b>desc</b>; its display
	 * bounds are the size of the image, at (0, 0).
	 */
	public static ImagePresenter fromQTImage(EncodedImage image, ImageDescription desc) throws QTException {
		ImagePresenter ip = new ImagePresenter(new QDRect(desc.getWidth(), desc.getHeight()));
		// The port is still the scratch QDGraphics, so no sequence is made and nothing is drawn
		// until setGWorld.
		ip.setImageData(image, desc);
		return ip;
	}

	private EncodedImage image;
	private ImageDescription desc;
	private QDRect bounds;
	private Matrix mat = new Matrix();
	private Region clip;
	private GraphicsMode gMode;
	private QDGraphics port = QDGraphics.scratch;
	private DSequence seq;

	/**
	 * Creates a presenter with the given display bounds.  The image is set with setImageData.
	 * @param bounds the display bounds; the image is drawn unscaled at its location
	 */
	public ImagePresenter(QDRect bounds) {
		this.bounds = bounds;
		// Only the translation is set, so the image is drawn unscaled even when the bounds differ
		// from its size; setDisplayBounds scales it.
		mat.setTx(bounds.getX());
		mat.setTy(bounds.getY());
	}

	/**
	 * Sets the image data, keeping the current image description.
	 */
	public void setImageData(EncodedImage image) throws QTException {
		setImageData(image, desc);
	}

	/**
	 * Sets the image data and its description.  While the presenter has a
	 * QDGraphics other than the scratch, the new image is drawn into it.
	 */
	public synchronized void setImageData(EncodedImage image, ImageDescription desc) throws QTException {
		this.image = image;
		// Descriptions are compared by reference, so the sequence is rebuilt only when a different
		// description object is given.
		if (desc != this.desc) {
			this.desc = desc;
			makeSequence();
		}
		// With a sequence in place, every new image is drawn at once.
		if (seq != null) doDraw();
	}

	/**
	 * Returns the image data.
	 */
	public EncodedImage getImage() {
		return image;
	}

	/**
	 * Returns the description of the image data.
	 */
	public ImageDescription getDescription() {
		return desc;
	}

	/** Does nothing. */
	public void addedTo(Object source) {
	}

	/** Does nothing. */
	public void removedFrom(Object source) {
	}

	/**
	 * Returns the QDGraphics the image is drawn into.
	 */
	public QDGraphics getGWorld() {
		return port;
	}

	/**
	 * Sets the QDGraphics the image is drawn into; the scratch QDGraphics stops the drawing.
	 */
	public synchronized void setGWorld(QDGraphics g) throws QTException {
		port = (g == null) ? QDGraphics.scratch : g;
		// The sequence is rebuilt on every call, even for the same QDGraphics.
		makeSequence();
	}

	/**
	 * Sets the display bounds: the image is scaled to fill them.
	 */
	public synchronized void setDisplayBounds(QDRect r) throws StdQTException {
		bounds = r;
		// A fresh matrix replaces any given to setMatrix. For a 100x50 image and 200x100 bounds,
		// sx and sy are both 2.
		mat = new Matrix();
		mat.setTx(r.getX());
		mat.setTy(r.getY());
		// Without a positive image size, the matrix only translates.
		if (desc != null && desc.getWidth() > 0 && desc.getHeight() > 0) {
			mat.setSx((float) r.getWidth() / desc.getWidth());
			mat.setSy((float) r.getHeight() / desc.getHeight());
		}
		if (seq != null) seq.setMatrix(mat);
	}

	/**
	 * Returns the display bounds.
	 */
	public QDRect getDisplayBounds() {
		return bounds;
	}

	/**
	 * Moves the display bounds to (x, y), keeping their size.
	 */
	public void setLocation(int x, int y) throws QTException {
		QDRect r = getDisplayBounds();
		// The bounds object is changed in place, so a QDRect returned earlier by getDisplayBounds
		// changes too.
		r.setX(x);
		r.setY(y);
		setDisplayBounds(r);
	}

	/**
	 * Returns the size of the image.
	 */
	public Dimension getInitialSize() throws QTException {
		if (desc != null) return new Dimension(desc.getWidth(), desc.getHeight());
		return new Dimension(bounds.getWidth(), bounds.getHeight());
	}

	/**
	 * Returns the matrix that maps the image into the QDGraphics.
	 */
	public Matrix getMatrix() {
		return mat;
	}

	/**
	 * Sets the matrix that maps the image into the QDGraphics; the display
	 * bounds become the image's bounds through that matrix.
	 */
	public synchronized void setMatrix(Matrix m) throws QTException {
		mat = m;
		// Without a description, the bounds are left as they were.
		if (desc != null) {
			QDRect r = new QDRect(desc.getWidth(), desc.getHeight());
			m.transformRect(r);
			bounds = r;
		}
		if (seq != null) seq.setMatrix(mat);
	}

	/**
	 * Returns the clip region, or null if none.
	 */
	public Region getClip() {
		return clip;
	}

	/**
	 * Sets the clip region (in the coordinates of the QDGraphics); null for none.
	 */
	public synchronized void setClip(Region r) throws StdQTException {
		clip = r;
		if (seq != null) seq.setMask(clip);
	}

	/**
	 * Returns the graphics mode the image is drawn with, or null for the default.
	 */
	public GraphicsMode getGraphicsMode() {
		return gMode;
	}

	/**
	 * Sets the graphics mode the image is drawn with.
	 */
	public synchronized void setGraphicsMode(GraphicsMode mode) throws QTException {
		gMode = mode;
		// The sequence keeps its last mode, so null is passed on as a new default GraphicsMode.
		if (seq != null) seq.setGraphicsMode(mode != null ? mode : new GraphicsMode());
	}

	/**
	 * Draws the image into the QDGraphics.
	 * @param region the region to draw, or null to draw the whole image
	 */
	public synchronized void redraw(Region region) throws QTException {
		if (seq == null) return;
		if (region != null) {
			// The mask is narrowed only for this draw, then restored to the clip, or to none when
			// the clip is null.
			seq.setMask(clip == null ? region : clip.sect(region));
			doDraw();
			seq.setMask(clip);
		} else
			doDraw();
	}

	/**
	 * Draws the current image data into the QDGraphics with the current
	 * bounds, matrix, clip and graphics mode.
	 */
	protected synchronized void doDraw() throws QTException {
		if (seq != null && image != null) seq.decompressFrameS(image, 0);
	}

	private void makeSequence() throws QTException {
		// Cleared first, so that with no description, a scratch port or a failing constructor, no
		// sequence for the old settings is left.
		seq = null;
		if (desc == null || QDGraphics.scratch.equals(port)) return;
		seq = new DSequence(desc, port, null, mat, clip, 0, 768, CodecComponent.bestSpeedCodec);
		// The DSequence constructor takes no graphics mode, so it is set afterwards.
		if (gMode != null) seq.setGraphicsMode(gMode);
	}

	public String toString() {
		return getClass().getName() + "[bounds=" + bounds + ",description=" + desc + "]";
	}
}

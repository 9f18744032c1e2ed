package quicktime.app.anim;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.actions.Notifier;
import quicktime.app.actions.NotifyListener;
import quicktime.app.display.Layerable;
import quicktime.app.image.Compositable;
import quicktime.app.image.ImageSpec;
import quicktime.app.image.Transformable;
import quicktime.qd.QDPoint;
import quicktime.std.anim.Sprite;
import quicktime.std.anim.SpriteWorld;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.util.EncodedImage;

/**
 * Presents an ImageSpec as a Sprite in the SpriteWorld of an SWCompositor.
 * The image, matrix, visibility, layer and graphics mode are kept by this object
 * while no SpriteWorld exists, and given to the Sprite when it is created.
 */
public class TwoDSprite implements Compositable, Layerable, Transformable, NotifyListener {

	/** The compositor whose image this sprite presents, if its ImageSpec is a compositor. */
	SWCompositor spriteIsCompositor;

	private ImageSpec spec;
	private EncodedImage image;
	private ImageDescription desc;
	private Matrix matrix;
	private boolean visible;
	private int layer;
	private GraphicsMode gMode;
	private Sprite sprite;
	private SWCompositor parent;
	private boolean removed;

	/**
	 * Creates a sprite presenter for the image of <b>spec</b>.
	 * @param spec the image to present
	 * @param matrix the initial matrix (null for the identity)
	 * @param visible the initial visibility
	 * @param layer the initial layer
	 * @param mode the graphics mode, or null for the default
	 */
	public TwoDSprite(ImageSpec spec, Matrix matrix, boolean visible, int layer, GraphicsMode mode) throws QTException {
		this.spec = spec;
		// A null matrix is replaced here so that createSprite always has a matrix to hand to the
		// Sprite, even when the caller gave none.
		this.matrix = (matrix != null) ? matrix : new Matrix();
		this.visible = visible;
		this.layer = layer;
		this.gMode = mode;
		// The image and description may still be null while the ImageSpec has not made its image;
		// createSprite and getInitialSize allow for that.
		image = spec.getImage();
		desc = spec.getDescription();
	}

	/**
	 * Returns the Sprite that presents the image, or null while there is none.
	 */
	public Sprite getSprite() {
		return sprite;
	}

	/**
	 * Returns true while the Sprite exists.
	 */
	public boolean isValid() {
		return sprite != null;
	}

	/**
	 * Marks the Sprite to be redrawn.  Does nothing while there is no Sprite.
	 */
	public void invalidate() {
		checkRemoved();
		if (sprite != null) sprite.invalidate();
	}

	/**
	 * Sets the compositor this sprite is a member of (null when it is removed).
	 */
	public void setParent(SWCompositor parent) {
		this.parent = parent;
		// Only a non-null parent clears the removed flag, so setParent(null) keeps a removed
		// sprite invalid until it is added to a compositor again.
		if (parent != null) removed = false;
	}

	/**
	 * Creates the Sprite in <b>world</b> from the kept state.  Does nothing while
	 * the ImageSpec has no image yet.
	 */
	public synchronized void createSprite(SpriteWorld world) throws QTException {
		// An existing Sprite is disposed first, so a second call never leaves the old Sprite
		// behind in its world.
		if (sprite != null) removeNotify();
		// With no image yet nothing is created; notifyComplete calls createSprite again once the
		// image arrives and the parent has a SpriteWorld.
		if (image == null || desc == null) return;
		sprite = new Sprite(world, desc, image, matrix, visible, layer);
		// The Sprite constructor takes no graphics mode, so it is set afterwards; null keeps the
		// default.
		if (gMode != null) sprite.setGraphicsMode(gMode);
		redrawParent();
	}

	/**
	 * Disposes the Sprite; the state is kept for a later createSprite.
	 */
	public synchronized void removeNotify() {
		if (sprite == null) return;
		// The field is cleared before remove is called, so even if remove throws, sprite never
		// refers to a disposed Sprite.
		Sprite s = sprite;
		sprite = null;
		s.remove();
	}

	/**
	 * Disposes the Sprite when this sprite is removed from its compositor; it is
	 * then invalid until it is added to a compositor again.
	 */
	public void remove() {
		removeNotify();
		// From here on, invalidate, hitTest, setImage and setMatrix throw SpriteInvalidException
		// until setParent is given a compositor.
		removed = true;
	}

	/**
	 * Returns true if <b>point</b> hits the Sprite.
	 */
	public boolean hitTest(int flags, QDPoint point) throws QTException {
		checkRemoved();
		if (sprite == null) return false;
		return sprite.hitTest(flags, point);
	}

	/**
	 * Sets the image data of the sprite (of the same description).
	 */
	public synchronized void setImage(EncodedImage image) throws QTException {
		checkRemoved();
		// The data is kept even without a Sprite so that a later createSprite uses it; the
		// description stays the same, so the new data must match it.
		this.image = image;
		if (sprite != null) {
			sprite.setImageData(image);
			// This only marks the Sprite; unlike the other setters, it does not call redrawParent.
			sprite.invalidate();
		}
	}

	/**
	 * Returns the image data of the sprite.
	 */
	public EncodedImage getImage() {
		return image;
	}

	/**
	 * Returns the description of the image data of the sprite.
	 */
	public ImageDescription getDescription() {
		return desc;
	}

	/**
	 * Sets the visibility of the sprite.
	 */
	public synchronized void setVisible(boolean visible) throws QTException {
		this.visible = visible;
		if (sprite != null) {
			sprite.setVisible(visible);
			redrawParent();
		}
	}

	/**
	 * Returns the layer of the sprite; lower layers are drawn in front.
	 */
	public int getLayer() {
		return layer;
	}

	/**
	 * Sets the layer of the sprite.
	 */
	public synchronized void setLayer(int layer) throws QTException {
		this.layer = layer;
		if (sprite != null) {
			sprite.setLayer(layer);
			redrawParent();
		}
	}

	/**
	 * Returns the graphics mode of the sprite, or null for the default.
	 */
	public GraphicsMode getGraphicsMode() {
		return gMode;
	}

	/**
	 * Sets the graphics mode of the sprite.
	 */
	public synchronized void setGraphicsMode(GraphicsMode mode) throws QTException {
		gMode = mode;
		if (sprite != null) {
			sprite.setGraphicsMode(mode);
			redrawParent();
		}
	}

	/**
	 * Returns the size of the image, or (0, 0) while the ImageSpec has no image yet.
	 */
	public Dimension getInitialSize() throws QTException {
		if (desc == null) return new Dimension(0, 0);
		return new Dimension(desc.getWidth(), desc.getHeight());
	}

	/**
	 * Returns the matrix of the sprite.
	 */
	public Matrix getMatrix() {
		return matrix;
	}

	/**
	 * Sets the matrix of the sprite.
	 */
	public synchronized void setMatrix(Matrix m) throws QTException {
		checkRemoved();
		matrix = m;
		if (sprite != null) {
			sprite.setMatrix(m);
			redrawParent();
		}
	}

	/**
	 * Accepts <b>n</b> as the notifier of this sprite.
	 */
	public boolean setNotifier(Notifier n) {
		return true;
	}

	/**
	 * Called when the ImageSpec has (re)made its image: takes the new image and
	 * description, creating the Sprite if the compositor has a SpriteWorld.
	 */
	public synchronized void notifyComplete() {
		try {
			// The description is given to the Sprite before the data, so the data is never set
			// against the old description.
			image = spec.getImage();
			ImageDescription d = spec.getDescription();
			if (sprite != null) {
				sprite.setImageDescription(d);
				// desc changes only after the Sprite has accepted the new description, so if that
				// call throws, desc still matches what the Sprite holds.
				desc = d;
				sprite.setImageData(image);
				sprite.invalidate();
				redrawParent();
			} else {
				desc = d;
				// Without a SpriteWorld the new state is only kept, and is used by a later
				// createSprite.
				if (parent != null && parent.getSpriteWorld() != null) createSprite(parent.getSpriteWorld());
			}
		} catch (QTException e) {
			// notifyComplete cannot throw QTException, so the failure goes to a registered
			// QTRuntimeHandler, or is thrown as a runtime exception.
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "notifyComplete");
		}
	}

	/**
	 * Throws SpriteInvalidException if this sprite was removed from its compositor.
	 */
	private void checkRemoved() {
		if (removed) throw new SpriteInvalidException("the sprite was removed from its compositor");
	}

	/**
	 * Redraws the compositor when it redraws automatically.
	 */
	private void redrawParent() throws QTException {
		// Without auto-redraw or a SpriteWorld, nothing is redrawn here.
		if (sprite != null && parent != null && parent.isAutoRedrawing() && parent.getSpriteWorld() != null)
			parent.idle();
	}

	public String toString() {
		return getClass().getName() + "[spec=" + spec + ",layer=" + layer + ",visible=" + visible + ",sprite=" + sprite + "]";
	}
}

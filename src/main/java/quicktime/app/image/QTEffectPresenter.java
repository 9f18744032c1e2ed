package quicktime.app.image;

import quicktime.QTException;
import quicktime.app.actions.Invalidator;
import quicktime.app.anim.SWCompositor;
import quicktime.app.anim.TwoDSprite;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.image.ImageDescription;

/**
 * The QTEffectPresenter maintains an {@link quicktime.app.image.QTEffect effect}
 * and the {@link quicktime.qd.QDGraphics GWorld} it draws into.
 * Use QTEffectPresenter in computing a frame for later display.
 */

public class QTEffectPresenter extends ImagePresenter implements DynamicImage {

	class EFInvalidator extends Invalidator {
		EFInvalidator(TwoDSprite spr) {
			super(spr);
		}

		public boolean tickle(float milli, int playState) throws QTException {
			// Only a redrawing effect is rendered again; the sprite is then invalidated so the
			// compositor picks up the new pixels.
			if (ef.isRedrawing()) {
				ef.redraw(null);		// no update region (redraw whole thing)
				s.invalidate();
			}
			return true;
		}
	}

	private QDGraphics g;
	private QTEffect ef;

	private static QDRect moveToZero(QDRect rect) {
		// Moves the rect in place. For the effect's own bounds, this shifts the effect to the
		// origin of its GWorld.
		rect.move(0, 0);
		return rect;
	}

    	/**
         * Creates a QTEffectPresenter containing the supplied effect, drawn into a new 32 bit offscreen GWorld.
     	 */

	public QTEffectPresenter(QTEffect ef) throws QTException {
		this(ef, new QDGraphics(32, ef.getDisplayBounds(), 4096));
	}

	/**
	 * Creates a QTEffectPresenter containing the supplied QTEffect, using the supplied graphics world.
	 *
	 * @param ef the QTEffect to render
	 * @param g the offscreen image buffer (GWorld)
	 *
	 */
	public QTEffectPresenter(QTEffect ef, QDGraphics g) throws QTException {
		super(moveToZero(ef.getDisplayBounds()));
		this.ef = ef;
		this.g = g;
		// Setting the GWorld rebuilds the sequence at the zeroed bounds. The first redraw fills
		// the GWorld before its pixels are handed to the presenter.
		ef.setGWorld(g);
		ef.redraw(null);		// no update region (redraw whole thing)
		PixMap pMap = g.getPixMap();
		setImageData(pMap.getPixelData(), new ImageDescription(pMap));
	}

	public void redraw(Region update) throws QTException {
		if (ef.isRedrawing()) {
			ef.redraw(update);
		}
		super.redraw(update);
	}

	/**
	 * Returns the internal {@link quicktime.app.image.QTEffect image effect} that was used to construct this presenter.
	 */
	public QTEffect getEffect() {
		return ef;
	}

		 /**
	  * Returns the invalidator necessary to drive the SWCompositor
	  * this image is added to.</p>
	  *
	  * If this effect is single-frame, returns
	  * null. Otherwise instantiates an invalidator which is re-tickled
	  * every frame to redraw the effect into the resident QDGraphics.</p>
	  */
	 public Invalidator addedToCompositor(SWCompositor c, TwoDSprite s) {
		  // Only a flag of 1 counts as single frame; an effect with any other flag gets an
		  // invalidator.
		  if(ef.isSingleFrame()) return null;
		  return new EFInvalidator(s);
	 }
	 
	 public void removedFromCompositor(SWCompositor c) { }

}

package quicktime.app.image;

import quicktime.QTException;
import quicktime.app.actions.Invalidator;
import quicktime.app.anim.SWCompositor;
import quicktime.app.anim.TwoDSprite;

/**
 *  Extends QTEffect to provide a class that is able to be added
 *  as a sprite to a Compositor.
 *
 * @see SWCompositor
 * @see quicktime.app.anim.Compositor
 */
public class CompositableEffect extends QTEffect implements DynamicImage, Redrawable{
  /**
   * Per-sprite tick hook. It redraws the effect, then invalidates the sprite so the compositor
   * picks up the new pixels.
   */
  class CEInvalidator extends Invalidator{
    CEInvalidator(TwoDSprite sprite){ 
     super(sprite); 
    }
    
    public boolean tickle(float time, int samps) throws QTException{
      if(CompositableEffect.this.isRedrawing()){
	CompositableEffect.this.redraw(null);
	s.invalidate();
      }
      return true;
    }
  }

  /** @see quicktime.app.image.QTEffect#QTEffect()  */
  public CompositableEffect() throws QTException{
    // Defaults to two frames.
    this(2);
  }
  
  /** @see quicktime.app.image.QTEffect#QTEffect(int) */
  public CompositableEffect(int numFrames) throws QTException{
    super(numFrames);
  }

  /**
   * Returns an Invalidator that redraws and invalidates the sprite while
   * the effect is redrawing.
   */
  public Invalidator addedToCompositor(SWCompositor comp, TwoDSprite sprite){
    // A single-frame effect never changes after the first draw, so no invalidator is handed out.
    if(isSingleFrame()) // if no frame more to add, no point in redrawing
      return null;
    return new CEInvalidator(sprite);
  }

  /**
   * Does nothing.
   */
  public void removedFromCompositor(SWCompositor comp){
  }
}

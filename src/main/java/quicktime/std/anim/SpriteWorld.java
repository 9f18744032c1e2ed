package quicktime.std.anim;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDColor;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.Matrix;

/**
 * This class controls a QuickDraw GWorld that hosts sprite animation
 * and user interaction.
 */
public class SpriteWorld extends QTObject implements QuickTimeLib
{
    /**
     * Native methods are linked through JDirect only when running on Win32.
     */
    static
    {
        if(QTSession.isCurrentOS(QTSession.kWin32)){
            JDirectLinker.linkNativeMethods(SpriteWorld.class);
        }
    }
    
    //properties
    private Matrix mMatrix = new Matrix();
    /**
     * Port size of dst taken once at construction; setBounds and getBounds scale against these
     * values, not the current port.
     */
    private int mWidth, mHeight;

    /**
     * Constructs a new SpriteWorld.
     */
    public SpriteWorld(QDGraphics offscreen, QDGraphics dst, QDColor bgColor,
					   QDGraphics backBuffer) throws QTException
    {
        super(allocate(offscreen, dst, bgColor, backBuffer));
        
        // Must run before any setBounds call, which divides by mWidth and mHeight.
        setWidthHeight(dst);
        // Pushes the field's initial Matrix so the native world and the cached mMatrix agree from
        // the start.
        setMatrix (mMatrix);
    }
    
    private static int allocate(QDGraphics offscreen, QDGraphics dst, 
								QDColor bgColor, QDGraphics backBuffer) 
        throws StdQTException, QDException
    {
        int[] sprite = new int [1];
        short err;
	
        // Makes offscreen the current graphics world while NewSpriteWorld runs. reset comes before
        // checkError, so the previous world is restored on failure too.
        SetGWorld setEn = new SetGWorld(offscreen);
        // A null bgColor is passed as a null array.
        err = NewSpriteWorld(sprite, ID(offscreen), ID(dst),
							 (bgColor == null) ? null: bgColor.getRGBColor(),
							 ID(backBuffer));
        setEn.reset();
		
        StdQTException.checkError(err);
        return sprite[0];
    }
    
    private void setWidthHeight(QDGraphics dst)
    {
        QDRect r = dst.getPortRect ();
	
        mWidth = r.getWidth();
        mHeight = r.getHeight();
    }
    
    // Sprite world property support
    
    /**
     * Sets the rectangular presentation size of the sprite world. The
     * default size is the QuickDraw graphics port&#146;s bounding
     * rectangle.
     */
    public final void setBounds(QDRect r) throws StdQTException
    {
        // Bounds become a matrix that translates to the rect origin and scales by rect size over
        // port size. Port 200x100 to rect (10, 20, 400, 50) gives tx 10, ty 20, sx 2.0, sy 0.5. A
        // zero port width or height gives an infinite or NaN scale.
        Matrix m = new Matrix();

        m.setTx(r.getX());
        m.setTy(r.getY());
        m.setSx((float)r.getWidth()/mWidth);
        m.setSy((float)r.getHeight()/mHeight);

        this.setMatrix(m);
    }
    
    /**
     * Gets the rectangular presentation size of the sprite world.
     */
    public final QDRect getBounds() throws StdQTException
    {
        // Derived from the cached matrix with no native call; the int casts truncate, so sx 1.5 on
        // width 101 gives 151.
        return new QDRect((int)mMatrix.getTx(), (int)mMatrix.getTy(), (int)(mMatrix.getSx() * mWidth), (int)(mMatrix.getSy() * mHeight));
    }
    
    /**
     * Sets the clipping region of the sprite world.
     */
    public final void setClip(Region clipRgn) throws StdQTException
    {
        StdQTException.checkError(SetSpriteWorldClip(_ID(), ID(clipRgn)));
    }
    
    /**
     * Sets the drawing mode for the the sprite world.
     */
    public final void setGraphicsMode(GraphicsMode gm) throws StdQTException
    {
        // Null selects a default GraphicsMode instead of skipping the call.
        if(gm == null)
            gm = new GraphicsMode();
	
		StdQTException.checkError(SetSpriteWorldGraphicsMode(_ID(), gm.getGraphicsMode(), gm.getColor().getRGBColor()));
    }
    
    /**
     * Gets the SpriteWorld matrix.
     */
    public final Matrix getMatrix()
    {
        // Returns the cached object itself; changes to it reach the native world only when it is
        // passed to setMatrix again.
        return mMatrix;
    }
    
    /**
     * Sets the SpriteWorld matrix.
     */
    public final void setMatrix(Matrix matrix) throws StdQTException
    {
        if(matrix == null)
            matrix = new Matrix();
        // The cache is replaced before the native call, so mMatrix is updated even if that call
        // fails.
        mMatrix = matrix;
        StdQTException.checkError(SetSpriteWorldMatrix(_ID(), matrix.getBytes()));
    }

    
    /**
     * Gives QuickTime time to idle.
     * @return the flags reported by the idle call
     */
    public final int idle(int duration) throws StdQTException
    {
        int[] outFlags = new int[1];
        StdQTException.checkError(SpriteWorldIdle(_ID(), duration, outFlags));
        return outFlags[0];
    }

    /**
     * Invalidates the sprite world. Marks the given rectangular area
     * as one that needs to be updated.
     * @param inField Rectangular region to invalidate, or null.
     */
    public final void invalidate(QDRect inField) throws StdQTException
    {
        StdQTException.checkError(InvalidateSpriteWorld(_ID(), (inField == null) ? null : inField.getRect()));
    }
    
    /**
     * Returns the sprite hit by a mouse event.
     * @param createFlag Flags passed to the hit test.
     * @return The sprite hit, or null if none.
     */
    public final Sprite hitTest(int createFlag, QDPoint point) throws QTException
    {
        int[] spr = new int[1];
        StdQTException.checkError(SpriteWorldHitTest(_ID(), createFlag, point.getPoint(), spr));
	
        // A zero pointer means no sprite was hit.
        if(spr[0] == 0)
            return null;
	
        // A new wrapper is built on every call, so two hits on one sprite give distinct Sprite
        // objects sharing one pointer.
        return new Sprite(spr[0], this);
    }
    
    /**
     * Sets flags.
     * @param flags Which flags to set.
     * @param mask For each bit, if set then flags bit value will be
	 used.
     */
    public final void setFlags(int flags, int mask) throws StdQTException
    {
        StdQTException.checkError(SetSpriteWorldFlags(_ID(), flags, mask));
    }

    private void disposeAllSprites() throws StdQTException
    {
        DisposeAllSprites(_ID());
        // DisposeAllSprites reports its error through GetMoviesError
        StdQTException.checkError(GetMoviesError());    
    }
    
  
    /*----------------------------------------------------------------------
                                       Lowlevel Native
      ----------------------------------------------------------------------*/
    
    private static native short NewSpriteWorld(int[] sprw, int offscreen,
											   int dst, byte[] bgColor, int backBuffer);
    
    private static native short SetSpriteWorldClip(int sw, int regionHandle);
    
    private static native short SetSpriteWorldGraphicsMode(int sw, int mode, byte[] color);
    
    private static native short SetSpriteWorldMatrix(int sw, byte[] matrix);

    private static native short SpriteWorldIdle(int sw, int inFollowTime, int[] outFlags);

    private static native short InvalidateSpriteWorld(int sw, byte[] inField);

    private static native short SpriteWorldHitTest(int sw, int createFlag, int pt, int[] spr);

    private static native short SetSpriteWorldFlags(int sw, int inFlags, int inMask);
    
    private static native void DisposeAllSprites(int sw);

    private static native short GetMoviesError();
    
}

package quicktime.std.anim;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDPoint;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.util.ByteEncodedImage;
import quicktime.util.EncodedImage;
import quicktime.util.IntEncodedImage;
import quicktime.util.RawEncodedImage;

/**
 * This class represents one sprite in a SpriteWorld. Sprites can be
 * found via the <tt>hitTest</tt> method of SpriteWorld, or
 * created by instantiating this class.
 *
 * <p>Sprites contain a list of properties. Many of these properties
 * are directly set and read by methods of the Sprite class.
 */
public final class Sprite extends QTObject implements QuickTimeLib, PrimitivesLib
{
    /**
     * Owning world, set by both constructors; remove clears it, so getSpriteWorld returns null
     * after that.
     */
    private SpriteWorld sw;
    
  		
    /**
     * Constructs a <tt>Sprite</tt> from a C pointer to a sprite.
     */
    Sprite(int spriteID, SpriteWorld sw) throws QTException
    {
        // Wraps a sprite pointer that already exists natively, such as one returned by
        // SpriteWorld.hitTest; nothing is allocated here.
        super(spriteID);
        this.sw = sw;
    }
    
    /**
     * Constructs a new sprite to be added to a sprite world.
     * @param sw The sprite world this sprite is to be a part of.
     * @param desc The image description describing the sprites
	   appearance.
     * @param image The image data for the sprite. The type of 
	 image data must be the type the image description describes.
     * @param matrix The initial matrix of the sprite.
     * @param visible Should the sprite be shown on the screen.
     * @param layer The initial drawing order of the sprite.
     */
    public Sprite(SpriteWorld sw, ImageDescription desc, EncodedImage image,
										  Matrix matrix, boolean visible, int layer) throws QTException
    {
        super(allocate(sw, desc, image, matrix, visible, layer));
        this.sw = sw;
    }
    
    /**
     * Creates the native sprite and returns its pointer for the QTObject constructor. The image's
     * class picks the NewSprite overload: byte and int images pass their arrays, a RawEncodedImage
     * passes its ID.
     */
    private static int allocate(SpriteWorld sw, ImageDescription desc, EncodedImage image,
														Matrix matrix, boolean visible, int layer) throws StdQTException
    {
        int[] sprite = new int[1];       
        byte visibleB = (byte)(visible ? 1 : 0);
        // The layer is truncated to 16 bits, so 70000 becomes 4464.
        short layerS = (short)layer;
        // Stays -50 when the image is none of the three encodings, null included, so checkError
        // sees a non-zero code instead of a zero sprite pointer being returned.
        short err = -50;

        if(image instanceof ByteEncodedImage){
            err = NewSprite(sprite, ID(sw), ID(desc), ((ByteEncodedImage)image).getBytes(), 
										matrix.getBytes(), visibleB, layerS);
        }else if(image instanceof IntEncodedImage){
            err = NewSprite(sprite, ID(sw), ID(desc), ((IntEncodedImage)image).getInts(),
										 matrix.getBytes(), visibleB, layerS);
        }else if(image instanceof RawEncodedImage){
            err = NewSprite(sprite, ID(sw), ID(desc), ID((RawEncodedImage)image),
										 matrix.getBytes(), visibleB, layerS);
        }
        
        // Checked before returning so a failed call never yields a pointer.
        StdQTException.checkError(err);
        return sprite[0];
    }
    
    /**
     * Gets the sprite world this sprite is part of.
     */
    public SpriteWorld getSpriteWorld()
    {
        return sw;
    }
    
    /**
     * Invalidates the sprite.
     */
    public void invalidate() 
    {
        InvalidateSprite(_ID());
    }
    
    /**
     * Tests to see if the point is in the sprites bounds.
     * @return true if the sprite was hit.
     */
    public boolean hitTest(int flags, QDPoint point) throws StdQTException
    {
        // Filled by the native hit test; any non-zero byte counts as a hit.
        byte[] hit = new byte[1];
        StdQTException.checkError(SpriteHitTest(_ID(), flags, point.getPoint(), hit));
        if(hit[0]!=0)
            return true;
        return false;
    }
    
    // Properties

    /**
     * Gets the transformation matrix of the sprite.
     */
    public Matrix getMatrix() throws StdQTException
    {
        Matrix m = new Matrix();
        StdQTException.checkError(GetSpriteProperty(_ID(), 1, m.getBytes()));
        return m;
    }

    /**
     * Sets the transformation matrix of the sprite.
     */
    public void setMatrix(Matrix m) throws StdQTException
    {
        StdQTException.checkError(SetSpriteProperty(_ID(), 1, m.getBytes()));
    }

    /**
     * Gets the image description of the sprite.
     */
    public ImageDescription getImageDescription() throws StdQTException
    {
        return ImageDescription.fromSprite(this);
    }

    /**
     * Gets the initial size of the sprite.
     */
    public Dimension getInitialSize() throws StdQTException
    {
        // Property 2 is read as a handle, and width and height are taken as shorts at byte offsets
        // 32 and 34 of it.
        int[] imgDesc = new int[1];
        StdQTException.checkError(GetSpriteProperty(_ID(), 2, imgDesc));
        short w = Sprite.getShortFromHandle(imgDesc[0], 32);
        short h = Sprite.getShortFromHandle(imgDesc[0], 34);
        // The shorts widen to int unchanged; no range check is made.
        return new Dimension(w, h);
    }

    /**
     * Sets the image description of the sprite.
     */
    public void setImageDescription(ImageDescription desc)
        throws StdQTException
    {
        int[] oldDesc = new int[1];
        StdQTException.checkError(GetSpriteProperty(_ID(), 2, oldDesc));
        // Only the handle values are compared, not what they point to.
        if(oldDesc[0] != ID(desc)){ // if previous image desc then do nothing
            StdQTException.checkError(SetSpriteProperty(_ID(), 2, ID(desc)));
        }
    }

    /**
     * Gets the image data of the sprite.
     */
    public RawEncodedImage getImageData() throws StdQTException
    {
        return RawEncodedImage.fromSprite(this);
    }

    /**
     * Sets the image data of the sprite.
     */
    public void setImageData(EncodedImage image) throws StdQTException
    {
        // Same -50 default as in allocate, for an image of any other type or null.
        short err = -50;
		
        if(image instanceof ByteEncodedImage){
            err = SetSpriteProperty(_ID(), 3, ((ByteEncodedImage)image).getBytes());
        }else if(image instanceof IntEncodedImage){
            err = SetSpriteProperty(_ID(), 3, ((IntEncodedImage)image).getInts());
        }else if(image instanceof RawEncodedImage){
            err = SetSpriteProperty(_ID(), 3, ID((RawEncodedImage)image));
        }
			
        StdQTException.checkError(err);
        // Runs only after the data call succeeded; if checkError throws, the stored size is left
        // as it was.
        setImageDataSize(image.getSize());
    }
    
    /**
     * Sets the image data and updates the image data size only if the
     * sprite's image data changed as a result.
     * @return true if the image was different.
     */
    public boolean setImageDataIfDifferent(EncodedImage image)
        throws StdQTException
    {
        // Handle of property 3 before the set, compared with the one read afterwards.
        int[] oldRawImage = new int[1];
        StdQTException.checkError(GetSpriteProperty(_ID(), 3, oldRawImage));
        short err = -50;
	
        // The data is written in every case; only the size update depends on the comparison below.
        if(image instanceof ByteEncodedImage){
            err = SetSpriteProperty(_ID(), 3, ((ByteEncodedImage)image).getBytes());
        }else if(image instanceof IntEncodedImage){
            err = SetSpriteProperty(_ID(), 3, ((IntEncodedImage)image).getInts());
        }else if(image instanceof RawEncodedImage){
            err = SetSpriteProperty(_ID(), 3, ID((RawEncodedImage)image));
        }
            
        StdQTException.checkError(err);
        
        int[] newRawImage = new int[1];
        GetSpriteProperty(_ID(), 3, newRawImage);
        // Compares handle values, so new contents stored into the same handle count as unchanged
        // and the size is not updated.
        if(newRawImage[0] != oldRawImage[0]){
            setImageDataSize(image.getSize());
            return true;
        }
        return false;
    }
    
    /**
     * Gets if this sprite is visible or not.
     */
    public boolean getVisible() throws StdQTException
    {
        byte[] b = new byte[1];
        StdQTException.checkError(GetSpriteProperty(_ID(), 4, b));
        if(b[0]!=0)
            return true;
        return false;
    }

    /**
     * Sets if this sprite is visible or not.
     */
    public void setVisible(boolean b) throws StdQTException
    {
        short s = (short)(b ? 1 : 0);
        StdQTException.checkError(SetSpriteProperty(_ID(), 4, s));
    }

    /**
     * Gets the layer the sprite is at.
     */
    public int getLayer() throws StdQTException
    {
        short[] layer = new short[1];
        StdQTException.checkError(GetSpriteProperty(_ID(), 5, layer));
        // The native short widens to int, so negative layers keep their sign.
        return layer[0];
    }
    
    /**
     * Sets the layer the sprite is at. Sprites are drawn in layered
     * order.
     */
    public void setLayer(int layer) throws StdQTException
    {
        // Truncated to 16 bits as in allocate; 70000 is stored as 4464.
        short s = (short)layer;
        StdQTException.checkError(SetSpriteProperty(_ID(), 5, s));
    }

    /**
     * Gets the graphics mode used when this sprite is drawn.
     */
    public GraphicsMode getGraphicsMode() throws StdQTException
    {
        GraphicsMode gm = new GraphicsMode();
        StdQTException.checkError(GetSpriteProperty(_ID(), 6, gm.getBytes()));
        return gm;
    }

    /**
     * Sets the graphics mode to be used when this sprite is drawn.
     * @param gm the graphics mode to be used for this sprite. If null,
     * nothing is changed.
     */
    public void setGraphicsMode(GraphicsMode gm) throws StdQTException
    {
        if(gm != null)
            StdQTException.checkError(SetSpriteProperty(_ID(), 6, gm.getBytes()));
    }
    
    /**
     * Gets the size of the buffer used to hold the sprite's image data.
     * @return The size of the image data in bytes.
     */
    public int getImageDataSize() throws StdQTException
    {
        int[] imageBytesSize = new int[1];
        StdQTException.checkError(GetSpriteProperty(_ID(), 7, imageBytesSize));
        return imageBytesSize[0];
    }
    
    /**
     * Sets the size of the buffer used to hold the sprite's image data.
     * @param size the size of the image data in bytes.
     */
    public void setImageDataSize(int size) throws StdQTException
    {
        // The size is passed through as given; setImageData supplies image.getSize() here.
        StdQTException.checkError(SetSpriteProperty(_ID(), 7, size));
    }
    
    /**
     * Destroys a sprites data structure
     */
    public void remove()
    {
        // The native sprite is disposed while _ID() still refers to it.
        DisposeSprite(_ID());
        sw = null;
        try{
            finalize();
        }catch (Throwable t){}
    }
	
    /*----------------------------------------------------------------------
                                       Lowlevel Native
      ----------------------------------------------------------------------*/
	
									/* Sprite Functions */
    private static native short NewSprite(int[] sprite, int sw, int imageDesc,
										  byte[] imageData, byte[] matrix, byte visible, short layer);
    private static native short NewSprite(int[] sprite, int sw, int imageDesc,
										  int[] imageData, byte[] matrix, byte visible, short layer);
    private static native short NewSprite(int[] sprite, int sw, int imageDesc,
										  int imageData, byte[] matrix, byte visible, short layer);
    private static native void InvalidateSprite(int sprite);
 	private static native short SpriteHitTest(int sprite, int flags, int point, byte[] hit);
									/* Sprite Property Functions */
    private static native short GetSpriteProperty(int sprite, int propertyType, short[] value);
    private static native short GetSpriteProperty(int sprite, int propertyType, int[] value);
    private static native short GetSpriteProperty(int sprite, int propertyType, byte[] value);
    private static native short SetSpriteProperty(int sprite, int propertyType, short[] value);
    private static native short SetSpriteProperty(int sprite, int propertyType, short value);
    private static native short SetSpriteProperty(int sprite, int propertyType, int[] value);
    private static native short SetSpriteProperty(int sprite, int propertyType, int value);
    private static native short SetSpriteProperty(int sprite, int propertyType, byte[] value);
    private static native void DisposeSprite(int sprite);
									/* Utility Functions */
    private static native short getShortFromHandle(int handle, int offset);
    
    static {
        // Native methods are linked through JDirect only when running on Win32.
        if(QTSession.isCurrentOS(QTSession.kWin32)){
            JDirectLinker.linkNativeMethods(Sprite.class);
        }
    }
    
}

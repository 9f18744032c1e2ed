/*
 * Wraps an 86-byte image description record held in a native handle and gives field-by-field
 * access at fixed byte offsets. Instances come from a graphics importer, a sprite, a compression
 * dialog run, a pixmap, or a freshly allocated record for a given format. Most factories read a
 * handle out of a one-element array filled by a native call before wrapping it. The endian
 * descriptor extends the sample description's list with the fields of this record that need byte
 * swapping. clone wraps a handle made by makeAndCopyHandle rather than sharing this one.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.ColorTable;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.std.anim.Sprite;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.qtcomponents.ImageCompressionDialog;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;
import quicktime.util.RawEncodedImage;
import quicktime.util.UtilException;

public class ImageDescription extends SampleDescription implements  QuickTimeLib
{
    static {
      if(QTSession.isCurrentOS(QTSession.kWin32))
        JDirectLinker.linkNativeMethods(ImageDescription.class);
    }
    
    public static final int kNativeSize = 86;

    /**
     * Minimal handle wrapper, used only to hold the compressed-data handle returned by
     * SCCompressImage.
     */
    private static class ImageHdl extends QTHandleRef
  {
	  ImageHdl(int imageHdl, Object locker) {
		  super(imageHdl, locker, false);
	  }
  }

  
    private static EndianDescriptor endianDescriptor = null;
    protected static EndianDescriptor makeED() 
    {
    	EndianDescriptor ed = SampleDescription.makeED();
        // Read as offset, field width and field count, the specs match the accessor layout below.
        // For example, (20, 4, 3) spans vendor, temporal quality and spatial quality at 20, 24 and
        // 28. The name bytes from 50 to 81 are not listed, so they are not swapped.
        ed.addFlipSpec(new EndianFlipSpec(16, 2, 2)); //version
        ed.addFlipSpec(new EndianFlipSpec(20, 4, 3)); //vendor

        ed.addFlipSpec(new EndianFlipSpec(32, 2, 2)); //width
        ed.addFlipSpec(new EndianFlipSpec(36, 4, 2)); //hRes
        ed.addFlipSpec(new EndianFlipSpec(44, 4, 1)); //dataSize
        ed.addFlipSpec(new EndianFlipSpec(48, 2, 1)); //frameCount
        ed.addFlipSpec(new EndianFlipSpec(82, 2, 2)); //depth
        
        return ed;
    }
    
    public static EndianDescriptor getEndianDescriptor() {
        // Built on the first request and reused after that.
        if (null == endianDescriptor) endianDescriptor = makeED ();
        return endianDescriptor;
    }
  
    public static ImageDescription fromGraphicsImporter(GraphicsImporter gi) throws StdQTException
    {
        int[] imageDescription = new int[1];
        // The native call writes the description handle into element 0. A nonzero status throws
        // before any wrapper is built.
        StdQTException.checkError(GraphicsImportGetImageDescription(QTObject.ID(gi), imageDescription));

        return new ImageDescription(imageDescription[0], null);
    }

    public static ImageDescription fromSprite(Sprite sprite) throws StdQTException {
      int[] imgDesc = new int[1];
      StdQTException.checkError(GetSpriteProperty(ID(sprite),
            2,
            imgDesc));
      // The sprite is passed as the second constructor argument, where the other factories pass
      // null.
      return new ImageDescription(imgDesc[0], sprite);
    }

    public static QTImage fromImageCompressionDialog(ImageCompressionDialog ic, QDGraphics src, QDRect r) throws QTException {
      // A null rectangle is passed to the compressor as null.
      byte[] rect = null;
      
      if(r != null)
        rect = r.getRect();
              
      int[] imgDesc = new int[1];
      int[] outDataH = new int[1];
      
      // The source graphics world is current only for the compression call. reset restores the
      // previous one before the status is examined, so an error still leaves the earlier world in
      // place.
      SetGWorld swap = new SetGWorld(src); 
      int err = SCCompressImage(ID(ic), ID(src.getPixMap()), rect, imgDesc, outDataH);
      swap.reset();
      
      // a result of 1 means the user cancelled the dialog
      if (err == 1)
        throw new StdQTException(-128);
      else      
        StdQTException.checkError(err);

      QTHandleRef imageData = new ImageHdl(outDataH[0], null);
      // The data handle is locked before it is wrapped as a RawEncodedImage for the returned
      // QTImage.
      imageData.lockHigh();
      
      return new QTImage(new ImageDescription(imgDesc[0], null), RawEncodedImage.fromQTHandle(imageData));
    }
    
    public static ImageDescription getJavaDefaultPixelDescription(int width, int height) throws QTException
    {
      ImageDescription id = null;
      
      // Windows uses the QDGraphics default pixel format, and other systems use the fixed format
      // code below.
      if(QTSession.isCurrentOS(QTSession.kWin32)) {
        id = new ImageDescription(QDGraphics.kDefaultPixelFormat);
      } else
        id = new ImageDescription(1918990112);
        
      // Sets a depth of 32, spatial quality 512, the given size, 72 dpi on both axes, one frame
      // and clutID -1. The caller receives a clone, not the record configured here.
      id.setDepth(32);
      id.setSpatialQuality(512);
      id.setWidth(width);
      id.setHeight(height);
      id.setHRes(72);
      id.setVRes(72);
      id.setFrameCount(1);
      id.setClutID(-1);
      return (ImageDescription)id.clone();
    }

    public ImageDescription(int format) throws QTException {
    	// Allocates a new record of kNativeSize bytes for the given format.
    	super(kNativeSize, true, format);
    }
    
     public ImageDescription(PixMap pm) throws QTException {
        // The native call builds a description matching the pixmap, and its handle is wrapped with
        // a null second argument.
        this(allocate(pm), null);
    }
    
    protected ImageDescription(int qdHdl, Object ref) {
    	super(qdHdl, ref, false);
    }
    
    private static int allocate(PixMap pm) throws QTException {
        int[] outH = new int[1];
        int err = MakeImageDescriptionForPixMap(ID(pm), outH);
        StdQTException.checkError(err);
        return outH[0];
    }
    
    public Object clone() {
        return new ImageDescription(makeAndCopyHandle(), null);
    }

    public void setCTable(ColorTable cTab) throws StdQTException { 
      StdQTException.checkError(SetImageDescriptionCTable(_ID (),
                                                          ID(cTab)));
    }
    
    public ColorTable getCTable() throws QTException { 
        return ColorTable.fromImageDescription(this);
    }

    public int getExtension(int type, int index) throws StdQTException { 
      int[] tmp = new int[1];
      // type and index select the extension, and the result is whatever the native call writes
      // into tmp[0].
      StdQTException.checkError(GetImageDescriptionExtension(_ID(), tmp, type, index));
      return tmp[0];
    }

    public QDGraphics newGWorld(int pixelDepth) throws QTException
    {
        return new QDGraphics(this, pixelDepth);
    }
    
    /**
     * Layout: ints at 0, 4, 20, 24, 28, 36, 40 and 44; shorts at 16, 18, 32, 34, 48, 82 and 84;
     * and a Pascal string at 50.
     */
    public int getIdSize() { return getIntAt(0);}
    public int getCType() { return getIntAt(4);}
    public int getVersion() { return getShortAt(16);}
    public int getRevisionLevel() {  return getShortAt(18);}
    public int getVendor() { return getIntAt(20);}
    public int getTemporalQuality() { return getIntAt(24);}
    public int getSpatialQuality() { return getIntAt(28);}
    public int getWidth() { return getShortAt(32);}
    public int getHeight() { return getShortAt(34);}
    public QDRect getBounds() { return new QDRect(0, 0, getShortAt(32), getShortAt(34));}
    /**
     * Resolutions are stored as 16.16 fixed point. X2Fix(72) stores 4718592 (0x00480000), and
     * Fix2X turns that back into 72.0.
     */
    public float getHRes() { return QTUtils.Fix2X(getIntAt(36));}
    public float getVRes() { return QTUtils.Fix2X(getIntAt(40));}
    public int getDataSize() {return getIntAt(44);}
    public int getFrameCount() { return getShortAt(48);}
    public String getName() throws UtilException { return getPStringAt(50);}
    public int getDepth() { return getShortAt(82);}
    public int getClutID() { return getShortAt(84);}
    
    public void setCType(int t) { setIntAt(4, t);}
    public void setVersion(int vers) { setShortAt(16, (short)vers);}
    public void setRevisionLevel(int rev) { setShortAt(18, (short)rev);}
    public void setVendor(int vendor) { setIntAt(20, vendor);}
    public void setTemporalQuality(int qual) { setIntAt(24, qual);}
    public void setSpatialQuality(int qual) { setIntAt(28, qual);}
    /**
     * Short fields keep only the low 16 bits of the int, so after setWidth(40000), getWidth
     * returns -25536.
     */
    public void setWidth(int width) { setShortAt(32, (short)width);}
    public void setHeight(int height) { setShortAt(34, (short)height);}
    public void setHRes(float res) { setIntAt(36, QTUtils.X2Fix(res));}
    public void setVRes(float res) { setIntAt(40, QTUtils.X2Fix(res));}
    public void setDataSize(int size) { setIntAt(44, size);}
    public void setFrameCount(int cnt) { setShortAt(48, (short)cnt);}
    /**
     * The name holds at most 31 characters. One length byte at 50 plus 31 bytes ends at 81, just
     * before depth at 82.
     */
    public void setName(String name) throws UtilException { setPStringAt(50, 31, name);}
    public void setDepth(int depth) { setShortAt(82, (short)depth);}
    public void setClutID(int id) { setShortAt(84, (short)id);}
    
    public String toString()
    {   
        // If reading the name fails, it stays empty so toString still returns a string.
        String name = "";
        try
        {
            name = getName();
        } catch (QTException err) {}
        return getClass().getName() + "[cType=" + QTUtils.fromOSType(getCType()) +
        ",temporalQuality=" + getTemporalQuality() +
        ",spatialQulity=" + getSpatialQuality() + 
        ",width=" + getWidth() + 
        ",height=" + getHeight() + 
        ",dataSize=" + getDataSize() +
        ",frameCount=" + getFrameCount() +
        ",name=" + name +
        ",depth=" + getDepth() + "]";
    }

    private static native int  GraphicsImportGetImageDescription(int gi, int [] imageDescription);
    private static native short GetSpriteProperty(int sprite, int propertyType, int[] info);
    private static native int  SCCompressImage(int ic, int src, byte [] srcRect, int [] imgDescriber, int [] dataHdl);
    private static native short MakeImageDescriptionForPixMap(int pm, int [] desc);
    private static native short SetImageDescriptionCTable (int desc, int ctab);
    private static native short GetImageDescriptionExtension(int desc, int[] h, int extType, int index);
}

/*
 * Wraps the native image compression, decompression and measurement calls behind static Java
 * methods. Each method takes image storage as an EncodedImage in one of three forms (a byte array,
 * an int array, or a raw block passed as its QTObject.ID handle), picks the matching native
 * overload with instanceof, and forwards the remaining objects as integer IDs. Methods that read
 * from or draw into a QDGraphics wrap the native call in a SetGWorld that is reset afterwards.
 * Every native call returns a short status that is handed to StdQTException.checkError. Results
 * come back through an ImageDescription created here and filled by native code, or through
 * one-element int arrays. A QTImage instance only pairs a description with its encoded data.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.ColorTable;
import quicktime.qd.PixMap;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.util.ByteEncodedImage;
import quicktime.util.EncodedImage;
import quicktime.util.IntEncodedImage;
import quicktime.util.QTUtils;
import quicktime.util.RawEncodedImage;

/**
 * The static initializer links the native methods through JDirectLinker only when QTSession
 * reports Win32; the class code shown here does no linking on any other system.
 */
public class QTImage implements QuickTimeLib
{
  /**
   * Set only by the constructor and returned by getImage exactly as stored: the reference is
   * neither copied nor checked for null.
   */
  private EncodedImage data;
  /**
   * Set only by the constructor and returned by getDescription. Nothing here checks that it
   * actually describes the bytes held in data.
   */
  private ImageDescription desc;
  
  static { if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(QTImage.class);}
  
  
  /** Get the compressed image bytes */
  public EncodedImage getImage() { return data; }
  
  /** Get the compressed image description */
  public ImageDescription getDescription() { return desc; }
  
  /** Create a QTImage object from existing image data.
    * @param desc The ImageDescription handle.
    * @param data The compressed image.
    */
  public QTImage(ImageDescription desc, EncodedImage data) {
    // Both references are stored as given, so later writes to the EncodedImage are visible through
    // getImage.
    this.data = data;
    this.desc = desc;
  }
  
  /** Compress an image.
    * @param gw The GWorld containing the image.
    * @param rect The area of the Gworld which contains the image.
    * @param quality The desired image quality. Can be codec specific.
    * @param data Storage for compressed data. Currently supported types:
    * ByteEncodedImage, IntEncodedImage, RawEncodedImage.
    */
  static public final ImageDescription compress(QDGraphics gw, QDRect rect, int pixeldepth, int quality, EncodedImage data) throws QTException {
    // The description is created empty and its ID is given to the native call to fill in. err
    // starts at -50, so if data is none of the three handled forms, no native call is made and
    // checkError receives -50 instead of a status from native code.
    ImageDescription desc = new ImageDescription(0); short err = -50;
    // The SetGWorld is created before getPixMap and the native call run, and it stays in place
    // until reset below.
    SetGWorld savePlace = new SetGWorld(gw);
    // Byte and int storage are passed as the Java arrays from getBytes and getInts. Raw storage is
    // passed as its QTObject.ID handle. The compressed output lands in that storage, so the
    // storage must already be large enough.
    if(data instanceof ByteEncodedImage) err = CompressImage(QTObject.ID(gw.getPixMap()), rect.getRect(), pixeldepth, quality, QTObject.ID(desc), ((ByteEncodedImage)data).getBytes());
    else
    if(data instanceof IntEncodedImage) err = CompressImage(QTObject.ID(gw.getPixMap()), rect.getRect(), pixeldepth, quality, QTObject.ID(desc), ((IntEncodedImage)data).getInts());
    else
    if(data instanceof RawEncodedImage) err = CompressImage(QTObject.ID(gw.getPixMap()), rect.getRect(), pixeldepth, quality, QTObject.ID(desc), QTObject.ID((RawEncodedImage)data));
    // reset runs before checkError, so the graphics state is restored even when err reports a
    // failure. An exception thrown earlier, for example by getPixMap, would skip reset.
    savePlace.reset();
    StdQTException.checkError(err);
    // The returned description is the one the native call filled. The compressed bytes are not
    // returned; they are in the caller's data object.
    return desc;
  }
  
  /** Compress an image.
    * @param gw The GWorld containing the image.
    * @param rect The area of the GWorld which contains the image.
    * @param quality The desired image quality. Can be codec specific.
    * @param codec The compression codec.
    * @param data Storage for the image.
    * Currently supported image types are: RawEncodedImage,
    * ByteEncodedImage and IntEncodedImage.
    */ 
  static public final ImageDescription fCompress(QDGraphics gw, QDRect rect, int depth, int quality, int mask, CodecComponent codec, ColorTable colorTable, int codecFlags, EncodedImage data) throws QTException {
    // This has the same setup as compress: an empty description to be filled, and -50 kept as the
    // status when data is of an unhandled form.
    ImageDescription desc = new ImageDescription(0); short err = -50;
    SetGWorld savePlace = new SetGWorld(gw);
    // depth and codecFlags are narrowed to short, so only their low 16 bits reach native code; for
    // example, a depth of 65568 arrives as 32. The three zeros fill native parameters that this
    // wrapper never uses. mask and quality pass through unchanged.
    if (data instanceof ByteEncodedImage)
      err = FCompressImage(QTObject.ID(gw.getPixMap()), rect.getRect (), (short) depth, quality, mask, QTObject.ID(codec), QTObject.ID(colorTable), (short) codecFlags, 0, 0, 0, QTObject.ID(desc), ((ByteEncodedImage) data).getBytes());
    else if (data instanceof IntEncodedImage)
      err = FCompressImage(QTObject.ID(gw.getPixMap()), rect.getRect (), (short) depth, quality, mask, QTObject.ID(codec), QTObject.ID(colorTable), (short) codecFlags, 0, 0, 0, QTObject.ID(desc), ((IntEncodedImage) data).getInts());
    else if (data instanceof RawEncodedImage)
      err = FCompressImage(QTObject.ID(gw.getPixMap()), rect.getRect (), (short) depth, quality, mask, QTObject.ID(codec), QTObject.ID(colorTable), (short) codecFlags, 0, 0, 0, QTObject.ID(desc), QTObject.ID((RawEncodedImage) data));
    // The graphics state is restored before the status is checked, as in compress.
    savePlace.reset();
    StdQTException.checkError(err);
    // The caller's data object holds the compressed output. Only the description that native code
    // filled is returned.
    return desc;
  }
 
  /**
   * The conversion runs over a 3 by 3 dispatch: the source form and the storage form each pick one
   * of the nine ConvertImage overloads. No GWorld is involved, so no SetGWorld is used. altDesc is
   * created empty and receives the description of the converted image, while desc describes the
   * input.
   */
  static public final ImageDescription convert(ImageDescription desc, EncodedImage data, int targetPixelDepth, ColorTable optionalDestColorTable, int codecQuality, int subtletyBits, int lossinessBits, CodecComponent codecSuggestion, EncodedImage imageStorage) throws QTException {
    ImageDescription altDesc = new ImageDescription(0);
    short err = -50;
    
      // The outer branch selects how the source is passed and the inner branch selects how
      // imageStorage is passed. If either object is of an unhandled form, no call is made and err
      // stays -50.
      if(data instanceof ByteEncodedImage) {
        if(imageStorage instanceof ByteEncodedImage)
          err = ConvertImage(QTObject.ID(desc), ((ByteEncodedImage)data).getBytes(), (short) targetPixelDepth, QTObject.ID(optionalDestColorTable), codecQuality, subtletyBits, lossinessBits, QTObject.ID(codecSuggestion), QTObject.ID(altDesc), ((ByteEncodedImage)imageStorage).getBytes());
        else if(imageStorage instanceof IntEncodedImage)
          err = ConvertImage(QTObject.ID(desc), ((ByteEncodedImage)data).getBytes(), (short) targetPixelDepth, QTObject.ID(optionalDestColorTable), codecQuality, subtletyBits, lossinessBits, QTObject.ID(codecSuggestion), QTObject.ID(altDesc), ((IntEncodedImage)imageStorage).getInts());
        else if(imageStorage instanceof RawEncodedImage)
          err = ConvertImage(QTObject.ID(desc), ((ByteEncodedImage)data).getBytes(), (short) targetPixelDepth, QTObject.ID(optionalDestColorTable), codecQuality, subtletyBits, lossinessBits, QTObject.ID(codecSuggestion), QTObject.ID(altDesc), QTObject.ID((RawEncodedImage)imageStorage));
      }
      else if(data instanceof IntEncodedImage) {
        // This is the int array source case, with the same three storage choices as the byte
        // source above.
        if(imageStorage instanceof ByteEncodedImage)
          err = ConvertImage(QTObject.ID(desc), ((IntEncodedImage)data).getInts(), (short) targetPixelDepth, QTObject.ID(optionalDestColorTable), codecQuality, subtletyBits, lossinessBits, QTObject.ID(codecSuggestion), QTObject.ID(altDesc), ((ByteEncodedImage)imageStorage).getBytes());
        else if(imageStorage instanceof IntEncodedImage)
          err = ConvertImage(QTObject.ID(desc), ((IntEncodedImage)data).getInts(), (short) targetPixelDepth, QTObject.ID(optionalDestColorTable), codecQuality, subtletyBits, lossinessBits, QTObject.ID(codecSuggestion), QTObject.ID(altDesc), ((IntEncodedImage)imageStorage).getInts());
        else if(imageStorage instanceof RawEncodedImage)
          err = ConvertImage(QTObject.ID(desc), ((IntEncodedImage)data).getInts(), (short) targetPixelDepth, QTObject.ID(optionalDestColorTable), codecQuality, subtletyBits, lossinessBits, QTObject.ID(codecSuggestion), QTObject.ID(altDesc), QTObject.ID((RawEncodedImage)imageStorage));
      }
      else if(data instanceof RawEncodedImage) {
        // This is the raw handle source case: the source goes over as its QTObject.ID, with the
        // storage dispatched as above.
        if(imageStorage instanceof ByteEncodedImage)
          err = ConvertImage(QTObject.ID(desc), QTObject.ID((RawEncodedImage)data), (short) targetPixelDepth, QTObject.ID(optionalDestColorTable), codecQuality, subtletyBits, lossinessBits, QTObject.ID(codecSuggestion), QTObject.ID(altDesc), ((ByteEncodedImage)imageStorage).getBytes());
        else if(imageStorage instanceof IntEncodedImage)
          err = ConvertImage(QTObject.ID(desc), QTObject.ID((RawEncodedImage)data), (short) targetPixelDepth, QTObject.ID(optionalDestColorTable), codecQuality, subtletyBits, lossinessBits, QTObject.ID(codecSuggestion), QTObject.ID(altDesc), ((IntEncodedImage)imageStorage).getInts());
        else if(imageStorage instanceof RawEncodedImage)
          err = ConvertImage(QTObject.ID(desc), QTObject.ID((RawEncodedImage)data), (short) targetPixelDepth, QTObject.ID(optionalDestColorTable), codecQuality, subtletyBits, lossinessBits, QTObject.ID(codecSuggestion), QTObject.ID(altDesc), QTObject.ID((RawEncodedImage)imageStorage));
      }
    
    // This single check covers all nine paths and the unmatched case.
    StdQTException.checkError(err);
    // Only the new description is returned. The converted pixels are in imageStorage.
    return altDesc;
  }
  
  /**
   * A 3 by 3 dispatch over the src and dst forms selects one of the nine TrimImage overloads. The
   * size and trailing arguments are passed as zero on every path. The result is written into dst,
   * and desc is passed as its ID on every path.
   */
  static public final void trim(ImageDescription desc, EncodedImage src, EncodedImage dst, QDRect cropArea) throws StdQTException {
    // This -50 is what reaches checkError when src or dst is of an unhandled form.
    short err = -50;  
    // Byte array source, with dst dispatched among byte, int and raw forms.
    if(src instanceof ByteEncodedImage) {
      if(dst instanceof ByteEncodedImage)
        err = TrimImage(QTObject.ID(desc), ((ByteEncodedImage)src).getBytes(), 0, 0, ((ByteEncodedImage)dst).getBytes(), 0, 0, cropArea.getRect(), 0);
      else if(dst instanceof IntEncodedImage)
        err = TrimImage(QTObject.ID(desc), ((ByteEncodedImage)src).getBytes(), 0, 0, ((IntEncodedImage)dst).getInts(), 0, 0, cropArea.getRect(), 0);
      else if(dst instanceof RawEncodedImage)
        err = TrimImage(QTObject.ID(desc), ((ByteEncodedImage)src).getBytes(), 0, 0, QTObject.ID((RawEncodedImage)dst), 0, 0, cropArea.getRect(), 0);
    }
    else if(src instanceof IntEncodedImage) {
      // Int array source; the crop area reaches native code as a byte array on each path.
      if(dst instanceof ByteEncodedImage)
        err = TrimImage(QTObject.ID(desc), ((IntEncodedImage)src).getInts(), 0, 0, ((ByteEncodedImage)dst).getBytes(), 0, 0, cropArea.getBytes(), 0);
      else if(dst instanceof IntEncodedImage)
        err = TrimImage(QTObject.ID(desc), ((IntEncodedImage)src).getInts(), 0, 0, ((IntEncodedImage)dst).getInts(), 0, 0, cropArea.getBytes(), 0);
      else if(dst instanceof RawEncodedImage)
        err = TrimImage(QTObject.ID(desc), ((IntEncodedImage)src).getInts(), 0, 0, QTObject.ID((RawEncodedImage)dst), 0, 0, cropArea.getBytes(), 0);
    }
    else if(src instanceof RawEncodedImage) {
      // Raw handle source, passed as QTObject.ID, with the same three destination choices.
      if(dst instanceof ByteEncodedImage)
        err = TrimImage(QTObject.ID(desc), QTObject.ID((RawEncodedImage)src), 0, 0, ((ByteEncodedImage)dst).getBytes(), 0, 0, cropArea.getBytes(), 0);
      else if(dst instanceof IntEncodedImage)
        err = TrimImage(QTObject.ID(desc), QTObject.ID((RawEncodedImage)src), 0, 0, ((IntEncodedImage)dst).getInts(), 0, 0, cropArea.getBytes(), 0);
      else if(dst instanceof RawEncodedImage)
        err = TrimImage(QTObject.ID(desc), QTObject.ID((RawEncodedImage)src), 0, 0, QTObject.ID((RawEncodedImage)dst), 0, 0, cropArea.getBytes(), 0);
    }

    // This method returns nothing on success; the trimmed image is left in dst.
    StdQTException.checkError(err);
  }
       
  /**
   * The short form calls the full decompress with a null srcRect and a null mask region, so the
   * whole source is drawn into destRect.
   */
  static public final void decompress(EncodedImage compressedData, ImageDescription desc, QDGraphics destGW, QDRect destRect, int mode) throws StdQTException, QDException {
    // Passing null for srcRect makes the full method send a null array to native code instead of
    // calling getRect.
    decompress(compressedData, desc, destGW, null, destRect, mode, null);
    }
    
  /**
   * srcRect and maskRegion may be null. destRect is dereferenced unconditionally, so it must not
   * be null. mode is narrowed to short before the native call.
   */
  static public final void decompress(EncodedImage compressedData, ImageDescription desc, QDGraphics destGW, QDRect srcRect, QDRect destRect, int mode, Region maskRegion) throws StdQTException, QDException {
    // The destination GWorld is installed before getPixMap is read and is reset after the native
    // call, whichever branch runs.
    SetGWorld savePlace = new SetGWorld(destGW);
    // This stays -50 when compressedData is not byte, int or raw storage.
    short err = -50;
    // Each branch sends the same arguments except the compressed data, which is a byte array, an
    // int array, or a raw handle.
    if(compressedData instanceof ByteEncodedImage)
      err = DecompressImage(((ByteEncodedImage)compressedData).getBytes(), QTObject.ID(desc), QTObject.ID(destGW.getPixMap()), srcRect == null ? null : srcRect.getRect(), destRect.getRect(), (short) mode, QTObject.ID(maskRegion));
    else
    if(compressedData instanceof IntEncodedImage)
      err = DecompressImage(((IntEncodedImage)compressedData).getInts(), QTObject.ID(desc), QTObject.ID(destGW.getPixMap()), srcRect == null ? null : srcRect.getRect(), destRect.getRect(), (short) mode, QTObject.ID(maskRegion));
    else
    if(compressedData instanceof RawEncodedImage)
      err = DecompressImage(QTObject.ID((RawEncodedImage)compressedData), QTObject.ID(desc), QTObject.ID(destGW.getPixMap()), srcRect == null ? null : srcRect.getRect(), destRect.getRect(), (short) mode, QTObject.ID(maskRegion));
    // The graphics state is restored before the status is checked, so an error status does not
    // leave destGW installed.
    savePlace.reset();
    // This surfaces either the native status or the -50 set above.
    StdQTException.checkError(err);
  }
    

  /**
   * srcRect, matrix and matteRect may each be null; each is then sent as a null array. accuracy is
   * forwarded to the native flags parameter. The three trailing zeros fill native parameters that
   * this wrapper does not expose.
   */
  static public final void fDecompress(EncodedImage compressedData, ImageDescription desc, QDGraphics dst, QDRect srcRect, Matrix matrix, int mode, Region mask, PixMap matte, QDRect matteRect, int accuracy, CodecComponent codecSuggestion) throws StdQTException, QDException
  {
    // The SetGWorld is created before dst.getPixMap and is reset after the call.
    SetGWorld savePlace = new SetGWorld(dst);
    // This uses a conditional expression with no -50 fallback. Only the byte and int forms are
    // tested; anything else is cast to RawEncodedImage, so an unhandled EncodedImage form raises
    // ClassCastException at this point.
    short err = compressedData instanceof ByteEncodedImage ? FDecompressImage(((ByteEncodedImage) compressedData).getBytes(), QTObject.ID(desc), QTObject.ID(dst.getPixMap()), srcRect == null ? null : srcRect.getRect(), matrix == null ? null : matrix.getBytes(), (short) mode, QTObject.ID(mask), QTObject.ID(matte), matteRect == null ? null : matteRect.getRect(), accuracy, QTObject.ID(codecSuggestion), 0, 0, 0)
      : compressedData instanceof IntEncodedImage ? FDecompressImage(((IntEncodedImage) compressedData).getInts(), QTObject.ID(desc), QTObject.ID(dst.getPixMap()), srcRect == null ? null : srcRect.getRect(), matrix == null ? null : matrix.getBytes(), (short) mode, QTObject.ID(mask), QTObject.ID(matte), matteRect == null ? null : matteRect.getRect(), accuracy, QTObject.ID(codecSuggestion), 0, 0, 0)
      : FDecompressImage(QTObject.ID((RawEncodedImage) compressedData), QTObject.ID(desc), QTObject.ID(dst.getPixMap()), srcRect == null ? null : srcRect.getRect(), matrix == null ? null : matrix.getBytes(), (short) mode, QTObject.ID(mask), QTObject.ID(matte), matteRect == null ? null : matteRect.getRect(), accuracy, QTObject.ID(codecSuggestion), 0, 0, 0);
    // reset runs before checkError, keeping the restore independent of the native status.
    savePlace.reset();
    StdQTException.checkError(err);
  }

  /**
   * This reports a compressed size for an area of gw at the given depth and quality. rect may be
   * null, in which case a null array is sent. The size comes back through a one-element out array.
   */
  static public final int getMaxCompressionSize(QDGraphics gw, QDRect rect, int depth, int quality, int codecType, CodecComponent compressor) throws StdQTException, QDException {
    // The native call writes its result into element 0 of this array, since a Java int cannot be
    // returned through a parameter.
    int[] returnVal = new int[1];
    short err = -50; SetGWorld savePlace = new SetGWorld(gw);
    // The native call always runs here, so the -50 set above is always overwritten.
    err = GetMaxCompressionSize(QTObject.ID(gw.getPixMap()), rect == null ? null : rect.getRect(), (short) depth, quality, codecType, QTObject.ID(compressor), returnVal); 
    // gw stays current only for the duration of the native call.
    savePlace.reset();
    StdQTException.checkError(err);
    // If checkError raises an exception, this line is not reached, so the value is returned only
    // after a passing status.
    return returnVal[0]; 
  }
     
  /**
   * The two zeros fill the native size and callback parameters. res receives the size through
   * element 0.
   */
  static public final int getCompressedSize(ImageDescription desc, EncodedImage compressedImage)throws StdQTException {
    // -50 remains the status when compressedImage is of an unhandled form, and no native call is
    // made in that case.
    int[] res = new int[1]; short err = -50;
    if(compressedImage instanceof ByteEncodedImage)
      err = GetCompressedImageSize(QTObject.ID(desc), ((ByteEncodedImage)compressedImage).getBytes(), 0, 0, res);
    else 
    if(compressedImage instanceof IntEncodedImage)
      err = GetCompressedImageSize(QTObject.ID(desc), ((IntEncodedImage)compressedImage).getInts(), 0, 0, res);
    else
    if(compressedImage instanceof RawEncodedImage)
      err = GetCompressedImageSize(QTObject.ID(desc), QTObject.ID((RawEncodedImage)compressedImage), 0, 0, res);
    // res[0] is read only after the status check.
    StdQTException.checkError(err);
    // This returns the native result for whichever storage form was matched.
    return res[0];
  }
     
  /**
   * gw is optional here, unlike in the other methods: when it is null, no SetGWorld is created and
   * a zero pixmap ID is sent.
   */
  static public final int getCompressionTime(QDGraphics gw, QDRect rect, int depth, int quality, CodecComponent compressor, int cType, int spatialQuality) throws StdQTException, QDException
    {
    // This is the out array for the native result, read from element 0 after the call.
    int[] res = new int[1];
    // This stays null when gw is null, which the reset guard below relies on.
    SetGWorld savePlace = null;
    
    // Zero is the pixmap ID sent when no GWorld is given.
    int pixMap = 0;
    if (gw != null) 
    { 
      // The SetGWorld is created only when there is a GWorld to install.
      savePlace = new SetGWorld(gw); 
      // The pixmap is read after gw is made current, matching the order used in the other methods.
      pixMap = QTObject.ID(gw.getPixMap ());
    }
    // There is no -50 preset, because the native call always runs. rect may be null. depth is
    // narrowed to short.
    short err = GetCompressionTime(pixMap, rect == null ? null : rect.getRect(), (short) depth, quality, QTObject.ID(compressor), cType, spatialQuality, res);
    
    // This null check matches the optional gw: nothing was installed when gw was null, so there is
    // nothing to restore.
    if (savePlace != null) savePlace.reset();
    // The status check runs after any reset, so a failing call still restores state first.
    StdQTException.checkError(err);
    // This is the value the native call wrote into element 0.
    return res[0];
  }
 
  /**
   * This compares an area of gw with a compressed image. Both gw and srcRect are dereferenced
   * without null checks.
   */
  static public final float getSimilarity(QDGraphics gw, QDRect srcRect, ImageDescription desc, EncodedImage compressedImage) throws StdQTException, QDException
    {
    // The native call returns its match value as an int through element 0.
    int[] matchPercent = new int[1];
    // This stays -50 if compressedImage is of an unhandled form.
    short err = -50;
    // gw is installed before getPixMap is read and stays current until reset below.
    SetGWorld savePlace = new SetGWorld(gw);
    // Byte, int and raw storage select the three GetSimilarity overloads.
    if(compressedImage instanceof ByteEncodedImage)
      err = GetSimilarity(QTObject.ID(gw.getPixMap()), srcRect.getRect(), QTObject.ID(desc), ((ByteEncodedImage)compressedImage).getBytes(), matchPercent);
    else
    if(compressedImage instanceof IntEncodedImage)
      err = GetSimilarity(QTObject.ID(gw.getPixMap()), srcRect.getBytes(), QTObject.ID(desc), ((IntEncodedImage)compressedImage).getInts(), matchPercent);
    else
    if(compressedImage instanceof RawEncodedImage)
      err = GetSimilarity(QTObject.ID(gw.getPixMap()), srcRect.getBytes(), QTObject.ID(desc), QTObject.ID((RawEncodedImage)compressedImage), matchPercent);
    // The graphics state is restored before the status check.
    savePlace.reset();
    // This surfaces either the native status or -50 when no branch matched.
    StdQTException.checkError(err);
    // The raw int from native code is turned into the returned float by QTUtils.Fix2X.
    return QTUtils.Fix2X(matchPercent[0]);
  }

  /**
   * Each native operation is declared once per storage form: a byte array, an int array, or an int
   * handle taken from QTObject.ID. Each returns a short status.
   */
  private static native short CompressImage(int gworld, byte[] rect, int pixeldepth, int quality, int desc, byte[] imageData);
  private static native short CompressImage(int gworld, byte[] rect, int pixeldepth, int quality, int desc, int[] imageData);
  /**
   * The raw form receives the QTObject.ID handle, not a Java array.
   */
  private static native short CompressImage(int gworld, byte[] rect, int pixeldepth, int quality, int desc, int rawData);

  /**
   * The three middle int parameters receive the zeros that fCompress always passes.
   */
  private static native short FCompressImage(int srcMap, byte[] srcRect, short depth, int quality, int mask, int codec, int colorTable, short codecFlags, int trumpInfoPtr, int addInfo, int reservedParam, int descPtr, byte[] data);
  private static native short FCompressImage(int srcMap, byte[] srcRect, short depth, int quality, int mask, int codec, int colorTable, short codecFlags, int trumpInfoPtr, int addInfo, int reservedParam, int descPtr, int[] data);
  private static native short FCompressImage(int srcMap, byte[] srcRect, short depth, int quality, int mask, int codec, int colorTable, short codecFlags, int trumpInfoPtr, int addInfo, int reservedParam, int descPtr, int rawData);

  /**
   * Nine overloads cover every source and destination pairing of byte array, int array and raw
   * handle, matching the nested dispatch in convert.
   */
  private static native short ConvertImage(int srcDesc, byte[] srcData, short targetPixelDepth, int oDestColorTable, int subtletyBits, int lossinessBits, int quality, int codecSuggestion, int desc, byte[] dst);
  private static native short ConvertImage(int srcDesc, byte[] srcData, short targetPixelDepth, int oDestColorTable, int subtletyBits, int lossinessBits, int quality, int codecSuggestion, int desc, int[] dst);
  private static native short ConvertImage(int srcDesc, byte[] srcData, short targetPixelDepth, int oDestColorTable, int subtletyBits, int lossinessBits, int quality, int codecSuggestion, int desc, int raw);
  private static native short ConvertImage(int srcDesc, int[] srcData, short targetPixelDepth, int oDestColorTable, int subtletyBits, int lossinessBits, int quality, int codecSuggestion, int desc, byte[] dst);
  private static native short ConvertImage(int srcDesc, int[] srcData, short targetPixelDepth, int oDestColorTable, int subtletyBits, int lossinessBits, int quality, int codecSuggestion, int desc, int[] dst);
  private static native short ConvertImage(int srcDesc, int[] srcData, short targetPixelDepth, int oDestColorTable, int subtletyBits, int lossinessBits, int quality, int codecSuggestion, int desc, int raw);
  private static native short ConvertImage(int srcDesc, int raw, short targetPixelDepth, int oDestColorTable, int subtletyBits, int lossinessBits, int quality, int codecSuggestion, int desc, byte[] dst);
  private static native short ConvertImage(int srcDesc, int raw, short targetPixelDepth, int oDestColorTable, int subtletyBits, int lossinessBits, int quality, int codecSuggestion, int desc, int[] dst);
  private static native short ConvertImage(int srcDesc, int raw, short targetPixelDepth, int oDestColorTable, int subtletyBits, int lossinessBits, int quality, int codecSuggestion, int desc, int raw2);

  /**
   * Nine overloads cover every pairing of source and destination forms used by trim. The two
   * length parameters on each side and the last parameter always receive zero from trim.
   */
  private static native short TrimImage(int desc, int testDataPtr, int imageLenPtr1, int imageLenPtr2, byte[] cDst, int dstLenPtr1, int dstLenPtr2, byte[] cropRect, int throwOut1);
  private static native short TrimImage(int desc, int testDataPtr, int imageLenPtr1, int imageLenPtr2, int[] cDst, int dstLenPtr1, int dstLenPtr2, byte[] cropRect, int throwOut1);
  private static native short TrimImage(int desc, int testDataPtr, int imageLenPtr1, int imageLenPtr2, int cDst, int dstLenPtr1, int dstLenPtr2, byte[] cropRect, int throwOut1);
  private static native short TrimImage(int desc, int[] testDataPtr, int imageLenPtr1, int imageLenPtr2, byte[] cDst, int dstLenPtr1, int dstLenPtr2, byte[] cropRect, int throwOut1);
  private static native short TrimImage(int desc, int[] testDataPtr, int imageLenPtr1, int imageLenPtr2, int[] cDst, int dstLenPtr1, int dstLenPtr2, byte[] cropRect, int throwOut1);
  private static native short TrimImage(int desc, int[] testDataPtr, int imageLenPtr1, int imageLenPtr2, int cDst, int dstLenPtr1, int dstLenPtr2, byte[] cropRect, int throwOut1);
  private static native short TrimImage(int desc, byte[] testDataPtr, int imageLenPtr1, int imageLenPtr2, byte[] cDst, int dstLenPtr1, int dstLenPtr2, byte[] cropRect, int throwOut1);
  private static native short TrimImage(int desc, byte[] testDataPtr, int imageLenPtr1, int imageLenPtr2, int[] cDst, int dstLenPtr1, int dstLenPtr2, byte[] cropRect, int throwOut1);
  private static native short TrimImage(int desc, byte[] testDataPtr, int imageLenPtr1, int imageLenPtr2, int cDst, int dstLenPtr1, int dstLenPtr2, byte[] cropRect, int throwOut1);
  
  /**
   * The last parameter receives the QTObject.ID of the mask region that decompress forwards.
   */
  private static native short DecompressImage(byte[] cData, int desc, int dstPixMap, byte[] srcRect, byte[] dstRect, short mode, int matte);
  private static native short DecompressImage(int[] cData, int desc, int dstPixMap, byte[] srcRect, byte[] dstRect, short mode, int matte);
  private static native short DecompressImage(int cData, int desc, int dstPixMap, byte[] srcRect, byte[] dstRect, short mode, int matte);

  /**
   * The three trailing ints always receive zero from fDecompress.
   */
  private static native short FDecompressImage(int cData, int desc, int dstPixMap, byte[] srcRect, byte[] matrix, short mode, int matte, int mattePixMap, byte[] matteRect, int flags, int codecSuggestion, int data1, int data2, int data3);
  private static native short FDecompressImage(byte[] cData, int desc, int dstPixMap, byte[] srcRect, byte[] matrix, short mode, int matte, int mattePixMap, byte[] matteRect, int flags, int codecSuggestion, int data1, int data2, int data3);
  private static native short FDecompressImage(int[] cData, int desc, int dstPixMap, byte[] srcRect, byte[] matrix, short mode, int matte, int mattePixMap, byte[] matteRect, int flags, int codecSuggestion, int data1, int data2, int data3);
  /**
   * dest is a one-element out array, filled with the result that getMaxCompressionSize returns.
   */
  private static native short GetMaxCompressionSize(int gworld, byte[] rect, short depth, int quality, int codecType, int codec, int[] dest);
  /**
   * ret is a one-element out array; dataSize2 and callBack always receive zero from
   * getCompressedSize.
   */
  private static native short GetCompressedImageSize(int desc, byte[] imageData, int dataSize2, int callBack, int[] ret);
  private static native short GetCompressedImageSize(int desc, int[] imageData, int dataSize2, int callBack, int[] ret);
  private static native short GetCompressedImageSize(int desc, int imageData, int dataSize2, int callBack, int[] ret);
  /**
   * gworld is zero when getCompressionTime is called without a GWorld.
   */
  private static native short GetCompressionTime(int gworld, byte[] rect, short depth, int quality, int compressor, int cType, int spatialQuality, int[] dest);
  /**
   * percent is filled with an int that getSimilarity converts to a float.
   */
  private static native short GetSimilarity(int gworld1, byte[] rect, int imageDesc, byte[] imageData, int[] percent);
  private static native short GetSimilarity(int gworld1, byte[] rect, int imageDesc, int[] imageData, int[] percent);
  private static native short GetSimilarity(int gworld1, byte[] rect, int imageDesc, int imageData, int[] percent);
    
}

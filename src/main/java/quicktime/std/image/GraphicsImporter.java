/*
 * Wraps a native still-image importer component. Construction obtains a native importer handle for
 * a file or data reference, and each instance method passes that handle (_ID()) to a matching
 * native routine, then hands the returned status to StdQTException.checkError. Getters that yield
 * several values pass one-element arrays as out-parameters and return a single slot. Several
 * accessors delegate to factory methods on other classes, which receive this importer. The ref
 * field keeps a Java reference to the DataRef or handle last given as the source and is cleared
 * when a file becomes the source; on Win32 the static block links the native methods when the
 * class loads.
 */
package quicktime.std.image;

import quicktime.io.QTFile;
import quicktime.qd.GDevice;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.UserData;
import quicktime.util.ByteEncodedImage;
import quicktime.util.EncodedImage;
import quicktime.util.IntEncodedImage;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;
import quicktime.util.RawEncodedImage;

/**
  * Imports still images from files, handles and data references.
*/

public final class GraphicsImporter extends quicktime.std.comp.Component implements quicktime.jdirect.QuickTimeLib
{

  /**
   * Holds the DataRef or QTHandleRef last installed as the data source, assigned only after the
   * native call reports success; setDataFile sets it to null.
   */
  private java.lang.Object ref;

  static { if (quicktime.QTSession.isCurrentOS(quicktime.QTSession.kWin32))  {quicktime.jdirect.JDirectLinker.linkNativeMethods(GraphicsImporter.class); } }
  /**
   * Passes i together with the importer component type to the Component constructor; no data
   * source is attached here, so one is supplied later through setDataFile, setDataHandle or
   * setDataReference.
   */
  public GraphicsImporter(int i) throws quicktime.QTException
  {
    super(1735551344,i); // 'grip' component type
  }
  public GraphicsImporter(quicktime.io.QTFile f) throws quicktime.QTException
  {
    // allocate is static, so it can run before the superclass constructor; it yields the native
    // importer handle, which is passed on with a null second argument.
    super(allocate(f),null);
  }
  public GraphicsImporter(quicktime.io.QTFile f,int flags) throws quicktime.QTException
  {
    super(allocate(f,flags),null);
  }
  public GraphicsImporter(DataRef h) throws quicktime.QTException
  {
    // ref is set only after super returns, which means allocate succeeded and the handle is
    // non-zero.
    super(allocate(h),null);
    ref=h;
  }
  public GraphicsImporter(DataRef h,int flags) throws quicktime.QTException
  {
    super(allocate(h,flags),null);
    ref=h;
  }
  /**
   * Opens the file's FSSpec with read permission and asks the native lookup for an importer, which
   * is written into gi[0]; that handle is the return value.
   */
  private static int allocate(quicktime.io.QTFile f) throws quicktime.QTException
  {
    int[] gi=new int[1];
    // The current graphics world is switched to QDGraphics.scratch for the native lookup; the
    // reset two lines down restores it before checkError can throw, so a failed lookup still
    // leaves the caller's world in place.
    SetGWorld saver=new SetGWorld(QDGraphics.scratch);
    short error=GetGraphicsImporterForFile(f.getFSSpec(true, QTFile.kReadPermission),gi);
    saver.reset();
    StdQTException.checkError(error);
    return gi[0];
  }
  private static int allocate(quicktime.io.QTFile f,int flags) throws quicktime.QTException
  {
    int[] gi=new int[1];
    SetGWorld saver=new SetGWorld(QDGraphics.scratch);
    short error=GetGraphicsImporterForFileWithFlags(f.getFSSpec(true, QTFile.kReadPermission),gi,flags);
    saver.reset();
    StdQTException.checkError(error);
    return gi[0];
  }
  /**
   * Looks up an importer from the reference's native ID and its type, under the same scratch
   * graphics world as the file variants.
   */
  private static int allocate(DataRef h) throws quicktime.QTException
  {
    int[] gi=new int[1];
    SetGWorld saver=new SetGWorld(QDGraphics.scratch);
    short error=GetGraphicsImporterForDataRef(quicktime.QTObject.ID(h),h.getType(),gi);
    saver.reset();
    StdQTException.checkError(error);
    // A success status that still returns a zero handle is turned into an exception, so the
    // DataRef constructors never receive a zero importer.
    if (gi[0]==0) throw new StdQTException(-2012);
    return gi[0];
  }
  private static int allocate(DataRef h,int flags) throws quicktime.QTException
  {
    int[] gi=new int[1];
    SetGWorld saver=new SetGWorld(QDGraphics.scratch);
    short error=GetGraphicsImporterForDataRefWithFlags(quicktime.QTObject.ID(h),h.getType(),gi,flags);
    saver.reset();
    StdQTException.checkError(error);
    if (gi[0]==0) throw new StdQTException(-2012);
    return gi[0];
  }
  /**
   * If the native call fails, checkError throws first and the previous ref is kept.
   */
  public final void setDataReference(DataRef dataRef) throws quicktime.std.StdQTException
  {
    StdQTException.checkError(GraphicsImportSetDataReference(_ID(),quicktime.QTObject.ID(dataRef),dataRef.getType()));
    ref=dataRef;
  } // setDataReference() method
  /**
   * The native call fills both out-slots; only the type is returned, and the handle slot is
   * discarded.
   */
  public final int getDataReferenceType() throws quicktime.std.StdQTException
  {
    int[] dataRefHandle=new int[1];
    int[] dataRefType=new int[1];
    StdQTException.checkError(GraphicsImportGetDataReference(_ID(),dataRefHandle,dataRefType));
    return dataRefType[0];
  } // getDataReferenceType() method
  /**
   * The file is opened with read permission before it is handed to the importer as the new source.
   */
  public final void setDataFile(quicktime.io.QTFile fileSpec) throws quicktime.QTException
  {
    StdQTException.checkError(GraphicsImportSetDataFile(_ID(),fileSpec.getFSSpec(true, QTFile.kReadPermission)));
    ref=null;
  } // setDataFile() method
  public final quicktime.io.QTFile getDataFile() throws quicktime.QTException
  {
    return quicktime.io.QTFile.fromGraphicsImporter(this);
  } // getDataFile() method
  public final void setDataHandle(QTHandleRef dataHandle) throws quicktime.std.StdQTException
  {
    StdQTException.checkError(GraphicsImportSetDataHandle(_ID(),quicktime.QTObject.ID(dataHandle)));
    ref=dataHandle;
  } // setDataHandle() method
  public final QTHandle getDataHandle() throws quicktime.QTException
  {
    return quicktime.util.QTHandle.fromGraphicsImporterData(this);
  } // getDataHandle() method
  public final ImageDescription getImageDescription() throws quicktime.std.StdQTException
  {
    return ImageDescription.fromGraphicsImporter(this);
  } // getImageDescription() method
  /**
   * Both this and getDataSize call the same native routine and discard the other slot, so reading
   * offset and size takes two native calls.
   */
  public final int getDataOffset() throws quicktime.std.StdQTException
  {
    int[] dataOffset=new int[1]; int[] dataSize=new int[1];
    StdQTException.checkError(GraphicsImportGetDataOffsetAndSize(_ID(),dataOffset,dataSize));
    return dataOffset[0]; 
  } // getDataOffset() method
  public final int getDataSize() throws quicktime.std.StdQTException
  {
    int[] dataOffset=new int[1]; int[] dataSize=new int[1];
    StdQTException.checkError(GraphicsImportGetDataOffsetAndSize(_ID(),dataOffset,dataSize));
    return dataSize[0]; 
  } // getDataSize() method
  /**
   * Dispatches on the concrete EncodedImage subclass: byte and int arrays are passed to the native
   * reader directly, while a RawEncodedImage is passed by its native ID. For any other subclass,
   * or for null (instanceof is false for null), error keeps its preset -50, and that value goes to
   * checkError.
   */
  public final void readData(EncodedImage theData,int dataOffset,int dataSize) throws quicktime.std.StdQTException
  {
    int error=-50;
    if (theData instanceof ByteEncodedImage)
      error=GraphicsImportReadData(_ID(),((ByteEncodedImage)theData).getBytes(),dataOffset,dataSize);
    else if (theData instanceof IntEncodedImage)
      error=GraphicsImportReadData(_ID(),((IntEncodedImage)theData).getInts(),dataOffset,dataSize);
    else if (theData instanceof RawEncodedImage)
      error=GraphicsImportReadData(_ID(),quicktime.QTObject.ID((RawEncodedImage)theData),dataOffset,dataSize);
    StdQTException.checkError(error);
  } // readData() method
  public final void setClip(Region clipRgn) throws quicktime.std.StdQTException
  {
    StdQTException.checkError(GraphicsImportSetClip(_ID(),quicktime.QTObject.ID(clipRgn)));
  } // setClip() method
  public final Region getClip() throws quicktime.QTException
  {
    return Region.fromGraphicsImporter(this);
  } // getClip() method
  public final void setSourceRect(QDRect sourceRect) throws quicktime.std.StdQTException
  {
    StdQTException.checkError(GraphicsImportSetSourceRect(_ID(),sourceRect.getRect()));
  } // setSourceRect() method
  public final QDRect getSourceRect() throws quicktime.std.StdQTException
  {
    // The native call writes into the QDRect's backing bytes obtained from getRect(), so the new
    // rectangle carries the result without a further copy.
    QDRect r=new QDRect();
    StdQTException.checkError(GraphicsImportGetSourceRect(_ID(),r.getRect()));
    return r;
  } // getSourceRect() method
  public final QDRect getNaturalBounds() throws quicktime.std.StdQTException
  {
    QDRect r=new QDRect();
    StdQTException.checkError(GraphicsImportGetNaturalBounds(_ID(),r.getRect()));
    return r;
  } // getNaturalBounds() method
  public final void draw() throws quicktime.std.StdQTException
  {
    StdQTException.checkError(GraphicsImportDraw(_ID()));
  } // draw() method
  /**
   * The matrix travels as its raw byte record; getMatrix fills a fresh Matrix's bytes the same
   * way.
   */
  public final void setMatrix(Matrix matrix) throws quicktime.std.StdQTException
  {
    StdQTException.checkError(GraphicsImportSetMatrix(_ID(),matrix.getBytes()));
  } // setMatrix() method
  public final Matrix getMatrix() throws quicktime.std.StdQTException
  {
    Matrix m=new Matrix();
    StdQTException.checkError(GraphicsImportGetMatrix(_ID(),m.getBytes()));
    return m;
  } // getMatrix() method
  public final void setBoundsRect(QDRect bounds) throws quicktime.std.StdQTException
  {
    StdQTException.checkError(GraphicsImportSetBoundsRect(_ID(),bounds.getRect()));
  } // setBoundsRect() method
  public final QDRect getBoundsRect() throws quicktime.std.StdQTException
  {
    QDRect r=new QDRect();
    StdQTException.checkError(GraphicsImportGetBoundsRect(_ID(),r.getRect()));
    return r;
  } // getBoundsRect() method
  /**
   * Unlike the setters, the output file spec is requested with write permission and false as the
   * first argument.
   */
  public final void saveAsPicture(quicktime.io.QTFile fileSpec,int scriptCode) throws quicktime.QTException
  {
    StdQTException.checkError(GraphicsImportSaveAsPicture(_ID(),fileSpec.getFSSpec(false, QTFile.kWritePermission),scriptCode));
  }
  public final void saveAsQuickTimeImageFile(quicktime.io.QTFile fileSpec,int flags) throws quicktime.QTException
  {
    StdQTException.checkError(GraphicsImportSaveAsQuickTimeImageFile(_ID(),fileSpec.getFSSpec(false, QTFile.kWritePermission),flags));
  }
  public final void setGraphicsMode(GraphicsMode graphicsMode) throws quicktime.std.StdQTException
  {
    // The mode int and the color's RGB bytes are sent as separate arguments, taken from the
    // GraphicsMode record.
    StdQTException.checkError(GraphicsImportSetGraphicsMode(_ID(),graphicsMode.getGraphicsMode(),graphicsMode.getColor().getRGBColor()));
  } // setGraphicsMode() method
  public final GraphicsMode getGraphicsMode() throws quicktime.std.StdQTException
  {
    int[] mode=new int[1];
    byte[] color=new byte[6]; // 3 values of 2 bytes each
    StdQTException.checkError(GraphicsImportGetGraphicsMode(_ID(),mode,color));
    // Rebuilds a GraphicsMode from the two out-values, reading all 6 color bytes.
    return new GraphicsMode(mode[0],QDColor.fromArray(color,6));
  } // getGraphicsMode() method
  public final void setQuality(int quality) throws quicktime.std.StdQTException
  {
    StdQTException.checkError(GraphicsImportSetQuality(_ID(),quality));
  } // setQuality() method
  public final int getQuality() throws quicktime.std.StdQTException
  {
    int[] quality=new int[1];
    StdQTException.checkError(GraphicsImportGetQuality(_ID(),quality));
    return quality[0];
  } // getQuality() method
  public final QTHandle getAliasedDataReference() throws quicktime.QTException
  {
    return quicktime.util.QTHandle.fromGraphicsImporterAlias(this);
  } // getAliasedDataReference() method
  /**
   * Same pattern as getDataReferenceType: the handle slot is dropped and only the type is
   * returned.
   */
  public final int getAliasedDataType() throws quicktime.std.StdQTException
  {
    int[] dataRefHandle=new int[1];
    int[] dataRefType=new int[1];
    StdQTException.checkError(GraphicsImportGetAliasedDataReference(_ID(),dataRefHandle,dataRefType));
    return dataRefType[0];
  } // getAliasedDataType() method
  public final void setGWorld(QDGraphics port,GDevice gd) throws quicktime.std.StdQTException
  {
    StdQTException.checkError(GraphicsImportSetGWorld(_ID(),quicktime.QTObject.ID(port),quicktime.QTObject.ID(gd)));
  } // setGWorld() method
  public final QDGraphics getGWorld() throws quicktime.std.StdQTException
  {
    return QDGraphics.fromGraphicsImporter(this);
  } // getGWorld() method
  /**
   * Any non-zero value in valid[0] counts as true, for example 1 or -1.
   */
  public final boolean validate() throws quicktime.std.StdQTException
  {
    int[] valid=new int[1];
    StdQTException.checkError(GraphicsImportValidate(_ID(),valid));
    if (valid[0]==0) return false;
    else return true;
  } // validate() method
  /**
   * That status returns 0 before checkError can throw. Otherwise the short in result[0] is widened
   * to int.
   */
  public final int doesDrawAllPixels() throws quicktime.std.StdQTException
  {
    short[] result=new short[1];
    int error=GraphicsImportDoesDrawAllPixels(_ID(),result);
    // the importer does not implement this call
    if (error==-2147450878) return 0;
    StdQTException.checkError(error);
    return result[0];
  } // doesDrawAllPixels() method
  public quicktime.qd.Pict getAsPicture() throws quicktime.QTException
  {
    return quicktime.qd.Pict.fromGraphicsImporter(this);
  }
  /**
   * The native query uses the ID of the gi argument, not _ID(), and fills a newly created
   * UserData.
   */
  public UserData getMetaData(GraphicsImporter gi) throws quicktime.QTException
  {
    UserData ud=new UserData();
    StdQTException.checkError(GraphicsImportGetMetaData(quicktime.QTObject.ID(gi),quicktime.QTObject.ID(ud)));
    return ud;
  }
  public AtomContainer getMIMETypeList() throws quicktime.std.StdQTException
  {
    return AtomContainer.fromGraphicsImporterMIME(this);
  } // getMIMETypeList() method
  public void exportImageFile(int fileType,int fileCreator,quicktime.io.QTFile f,int flags) throws quicktime.QTException
  {
    // flags is cast to short, so only its low 16 bits reach the native call; for example 0x10001
    // arrives as 1.
    StdQTException.checkError(GraphicsImportExportImageFile(_ID(),fileType,fileCreator,f.getFSSpec(false,QTFile.kWritePermission), (short) flags));
  } // exportImageFile() method
  public final AtomContainer getExportImageTypeList() throws quicktime.std.StdQTException
  {
    return AtomContainer.fromGraphicsImporterExportImage(this);
  } // getExportImageTypeList() method
  public final AtomContainer getExportSettingsAsAtomContainer() throws quicktime.std.StdQTException
  {
    return AtomContainer.fromGraphicsImporterExportSettings(this);
  } // getExportSettingsAsAtomContainer() method
  public final void setExportSettingsFromAtomContainer(AtomContainer theData) throws quicktime.std.StdQTException
  {
    // The container's native ID is wrapped in a one-element int array before the native call.
    int[] dataOut=new int[1];
    dataOut[0]=quicktime.QTObject.ID(theData);
    StdQTException.checkError(GraphicsImportSetExportSettingsFromAtomContainer(_ID(),dataOut));
  } // setExportSettingsFromAtomContainer() method
  public final GraphicsImporterInfo doExportImageFileDialog(QTFile inDefaultFileName,String inDescription) throws quicktime.QTException
  {
    return quicktime.io.QTFile.fromGraphicsImporter(this,inDefaultFileName,inDescription);
  } // doExportImageFileDialog() method

  /**
   * The four lookup routines return a short status and the rest return int. The byte[] parameters
   * carry FSSpec, rectangle, matrix and color records, and the int parameters named gi are native
   * importer handles.
   */
  private static native short GetGraphicsImporterForFile(byte[] data,int[] gi);
  private static native short GetGraphicsImporterForFileWithFlags(byte[] data,int[] gi,int flags);
  private static native short GetGraphicsImporterForDataRef(int ref,int refType,int[] gi);
  private static native short GetGraphicsImporterForDataRefWithFlags(int ref,int refType,int[] gi,int flags);
  private native static int GraphicsImportSetDataReference(int gi,int ref,int refType);
  private native static int GraphicsImportGetDataReference(int gi,int[] ref,int[] refType);
  private native static int GraphicsImportSetDataFile(int gi,byte[] data);
  private native static int GraphicsImportSetDataHandle(int gi,int ref);
  private native static int GraphicsImportGetDataOffsetAndSize(int gi,int[] offset,int[] size);
  private native static int GraphicsImportReadData(int gi,int ref,int offset,int size);
  private native static int GraphicsImportReadData(int gi,byte[] data,int offset,int size);
  private native static int GraphicsImportReadData(int gi,int[] data,int offset,int size);
  private native static int GraphicsImportSetClip(int gi,int rgn);
  private native static int GraphicsImportSetSourceRect(int gi,byte[] rect);
  private native static int GraphicsImportGetSourceRect(int gi,byte[] rect);
  private native static int GraphicsImportGetNaturalBounds(int gi,byte[] rect);
  private native static int GraphicsImportDraw(int gi);
  private native static int GraphicsImportSetMatrix(int gi,byte[] m);
  private native static int GraphicsImportGetMatrix(int gi,byte[] m);
  private native static int GraphicsImportSetBoundsRect(int gi,byte[] rect);
  private native static int GraphicsImportGetBoundsRect(int gi,byte[] rect);
  private native static int GraphicsImportSaveAsPicture(int gi,byte[] data,int scriptCode);
  private native static int GraphicsImportSaveAsQuickTimeImageFile(int gi,byte[] data,int flags);
  private native static int GraphicsImportSetGraphicsMode(int gi,int mode,byte[] color);
  private native static int GraphicsImportGetGraphicsMode(int gi,int[] mode,byte[] color);
  private native static int GraphicsImportSetQuality(int gi,int quality);
  private native static int GraphicsImportGetQuality(int gi,int[] quality);
  private native static int GraphicsImportGetAliasedDataReference(int gi,int[] ref,int[] refType);
  private native static int GraphicsImportSetGWorld(int gi,int port,int gd);
  private native static int GraphicsImportValidate(int gi,int[] valid);
  private native static int GraphicsImportDoesDrawAllPixels(int gi,short[] valid);
  private native static int GraphicsImportGetMetaData(int gi,int ix);
  private native static short GraphicsImportExportImageFile(int gi,int imageType,int creator,byte[] inFileSpec,short flags);
  private native static int GraphicsImportSetExportSettingsFromAtomContainer(int gi,int[] settingsData);

}

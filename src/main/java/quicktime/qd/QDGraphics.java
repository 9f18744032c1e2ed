/*
 * Wraps a native QuickDraw graphics port or offscreen graphics world in a Java object and draws
 * into it. Instances come from static factories that ask another QuickTime object or a native
 * window for its port, or from constructors that allocate a new offscreen world through one of
 * three native allocators. The clip, color, pixel, pen and shape methods all follow one order:
 * save the current port and device into this object's savedPort and savedDevice arrays, make this
 * port current, issue one QuickDraw call, then restore. Port fields such as the port rect, flag
 * word and regions are read straight from native memory at fixed byte offsets.
 */
package quicktime.qd;

import com.apple.mrj.macos.toolbox.Toolbox;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.image.CSequence;
import quicktime.std.image.DSequence;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.qtcomponents.ImageCompressionDialog;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTPointerRef;

/**
 * Final wrapper whose pointer id is a port address. kNativeSize is handed to the superclass as the
 * native block size, and the owner passed to each constructor is the object the port came from.
 */
public final class QDGraphics extends QTPointerRef implements QuickTimeLib
{  

  /**
   * Byte size of the native port block passed to QTPointerRef on every construction; the fixed
   * offsets read below (6, 16, 24 and 28) all fall inside it.
   */
  public static final int kNativeSize = 108;

  // convenience graphics objects
  public static QDGraphics scratch;
  /**
   * scratch is what each of the seven factories taking a QuickTime object returns when that object
   * reports a zero port, so a caller may get this shared instance rather than a fresh wrapper.
   */
  public static QDGraphics validScratch;

  // default pixel format
  public static final int kDefaultPixelFormat;

  // port and device saved while drawing into this port
  private int[] savedPort = new int[1];
  /**
   * One-element out arrays that GetGWorld fills with the port and device current before a call, so
   * the method can put them back afterwards; they belong to the instance and are overwritten by
   * every port-switching call.
   */
  private int[] savedDevice = new int[1];

  // init
  static {
    // Native methods are linked explicitly only on Win32. The default pixel format is picked by OS
    // once, at class load, and the bounds-only constructor uses it.
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(QDGraphics.class);
    // 32 is the 32 bit ARGB format, 1111970369 is 'BGRA'
    kDefaultPixelFormat = 
      QTSession.isCurrentOS(QTSession.kMacOS) ? 32 : 1111970369;
  }

  // get the current port. 
  public static QDGraphics getPort()
  {
    int[] port = new int[1];
    // GetPort writes the current port address into the one-element array, which is then wrapped.
    GetPort(port);
    return new QDGraphics(port[0], new Object()); // never dispose the dummy object, as this is a GrafPtr
  }

  // get pixel size of pixel format
  public static int getPixelSize(int pixelFormat) throws StdQTException
  {
    // Pass-through; the native short result is widened to int.
    return QTGetPixelSize(pixelFormat);
  }

  // create from graphics importer
  public static QDGraphics fromGraphicsImporter(GraphicsImporter importer) throws StdQTException
  {
    int[] gworld = new int[1];
    int[] dummy = new int[1];
    // The device out-parameter is required by the call but ignored. A nonzero error code becomes a
    // StdQTException before the handle is looked at.
    StdQTException.checkError(GraphicsImportGetGWorld(QTObject.ID(importer), gworld, dummy));
    // A zero handle means the importer has no world yet, so the shared scratch object is returned
    // instead of wrapping address 0.
    if (gworld[0] == 0) return scratch;
    return new QDGraphics(gworld[0], importer);
  }


  // create a QDGraphics from a Movie
  public static QDGraphics fromMovie(Movie m) throws StdQTException
  {
    int[] gworld = new int[1];
    // GetMovieGWorld returns nothing, so its error is fetched separately from GetMoviesError right
    // after; the device argument is passed as null.
    GetMovieGWorld(QTObject.ID(m), gworld, null);
    StdQTException.checkError(QDGraphics.GetMoviesError());
    if (gworld[0] == 0) return scratch;
    return new QDGraphics(gworld[0], m);
  }

  // create a QDGraphics from a MovieController
  public static QDGraphics fromMovieController(MovieController c) throws StdQTException
  {
    // The controller call returns the port directly instead of through an out array, and its error
    // likewise comes from GetMoviesError.
    int gp = MCGetControllerPort(QTObject.ID(c));
    StdQTException.checkError(QDGraphics.GetMoviesError());
    if (gp == 0) return scratch;
    return new QDGraphics(gp, c);
  }

  // create a QDGraphics from a SequenceGrabber
  public static QDGraphics fromSequenceGrabber(SequenceGrabber sg) throws StdQTException
  {
    int[] gworld = new int[1];
    int[] dummy = new int[1];
    StdQTException.checkError(SGGetGWorld(QTObject.ID(sg), gworld, dummy));
    if (gworld[0] == 0) return scratch;
    return new QDGraphics(gworld[0], sg);
  }

  // create a QDGraphics from a CSequence
  public static QDGraphics fromCSequence(CSequence s) throws StdQTException
  {
    int[] gworld = new int[1];
    // Uses the compression sequence's previous-frame buffer as the port.
    StdQTException.checkError(GetCSequencePrevBuffer(QTObject.ID(s), gworld));
    if (gworld[0] == 0) return scratch;
    return new QDGraphics(gworld[0], s);
  }
 
  // create a QDGraphics from a DSequence
  public static QDGraphics fromDSequenceImage(DSequence s) throws StdQTException
  {
    int[] gworld = new int[1];
    // Uses the decompression sequence's image buffer; fromDSequenceScreen differs only in taking
    // the screen buffer.
    StdQTException.checkError(GetDSequenceImageBuffer(QTObject.ID(s), gworld));
    if (gworld[0] == 0) return scratch;
    return new QDGraphics(gworld[0], s);
  }

  // create a QDGraphics from a DSequence
  public static QDGraphics fromDSequenceScreen(DSequence s) throws StdQTException
  {
    int[] gworld = new int[1];
    StdQTException.checkError(GetDSequenceScreenBuffer(QTObject.ID(s), gworld));
    if (gworld[0] == 0) return scratch;
    return new QDGraphics(gworld[0], s);
  }
 
  // create a QDGraphics from a WinNativeGraphics
  public static QDGraphics fromNativeGraphics(WinNativeGraphics ngw) throws NativeGraphicsException
  {
    // A zero window handle is rejected before any native call; a nonzero one is converted to a
    // port by GetNativeWindowPort.
    if (ngw.hWnd == 0) throw new NativeGraphicsException("invalid HWnd");
    return new QDGraphics(GetNativeWindowPort(ngw.hWnd), ngw);
  }

  // create a QDGraphics from a MacNativeGraphics
  public static QDGraphics fromNativeGraphics(MacNativeGraphics ngw) throws NativeGraphicsException
  {
    // The read runs under Toolbox.LOCK with the surface info locked, and the finally releases that
    // lock both on the normal return and on the zero-port exception.
    synchronized (Toolbox.LOCK) {
      try {
	ngw.dsi.lock();
	int port = ngw.nd.getPort();
	if (port == 0) throw new NativeGraphicsException("invalid Port");
	return new QDGraphics(port, ngw);
      } finally {
	ngw.dsi.unlock();
      }
    }
  }

  /**
   * constructs a PixMap from this graphics.
   */
  public PixMap getPixMap()
  {
    // Delegates to PixMap, which builds the pixel map from this port.
    return PixMap.fromQDGraphics(this);
  }


  /**
   * Offscreen worlds get their pixels locked as soon as the wrapper exists, whichever factory
   * produced it; on-screen ports are wrapped unchanged.
   */
  private QDGraphics(int id, Object owner)
  {
    super(id, kNativeSize, owner);
    if (isOffscreen()) {
      int pixMap = GetGWorldPixMap(_ID());
      LockPixels(pixMap);
    }
  }

  /**
   * Used only by the three public allocating constructors, which pass no owner.
   */
  private QDGraphics(int id) throws QTException
  {
    super(id, kNativeSize, null);
    if (isOffscreen()) {
      int pixMap = GetGWorldPixMap(_ID());
      LockPixels(pixMap);
    }
  }

  /**
   * Static because it must produce the port address inside the this(...) call, before the
   * superclass constructor runs. QTNewGWorld writes the new world into gp[0]; a nonzero result
   * makes QDException.checkError throw, so a failed allocation never reaches a wrapper.
   */
  private static int allocate(int pixelFormat, QDRect bounds,
			      ColorTable table, GDevice device, int flags) throws QDException
  {
    int[] gp = new int[1];
    QDException.checkError(QTNewGWorld(gp, pixelFormat, bounds.getRect(),
				       QTObject.ID(table), QTObject.ID(device), flags));
    return gp[0];
  }

  /**
   * Create an offscreen port with the default pixel format via QTNewGWorld.
   * @see QDGraphics#isOffscreen
   */
  public QDGraphics(QDRect bounds) throws QTException
  {
    // Uses the OS default pixel format, no color table or device, and flags 4096, the same flags
    // the two-argument constructor passes.
    this(kDefaultPixelFormat, bounds, null, null, 4096);
  }

  /**
   * Create an offscreen port via QTNewGWorld.
   * @see QDGraphics#isOffscreen
   */
  public QDGraphics(int pixelFormat, QDRect bounds) throws QTException
  {
    this(pixelFormat, bounds, null, null, 4096);
  }

  /**
   * Create an offscreen port via QTNewGWorld.
   * @see QDGraphics#isOffscreen
   */
  public QDGraphics(int pixelFormat, QDRect bounds, int flags) throws QTException
  {
    // Same as the two-argument form but with the caller's flags in place of 4096.
    this(pixelFormat, bounds, null, null, flags);
  }
   
  /**
   * Create an offscreen port via QTNewGWorld.
   * @see QDGraphics#isOffscreen
   */
  public QDGraphics(int pixelFormat, QDRect bounds, ColorTable table, GDevice device, int flags) throws QTException
  {
    // Allocation happens first; if it throws, no wrapper is created.
    this(allocate(pixelFormat, bounds, table, device, flags));
  }
      
  /**
   * Create an offscreen port via NewImageGWorld.
   * @see QDGraphics#isOffscreen
   */
  public QDGraphics(ImageDescription description, int flags) throws QTException
  {
    this(allocate(description, flags));
  }

  private static int allocate(ImageDescription description, int flags) throws QTException
  {
    int[] gp = new int[1];
    // Builds a world matching the image description; errors surface as StdQTException rather than
    // QDException.
    StdQTException.checkError(NewImageGWorld(gp, QTObject.ID(description), flags));
    return gp[0];
  }

  /**
   * Create an offscreen port via SCNewGWorld.
   * @see QDGraphics#isOffscreen
   */
  public QDGraphics(ImageCompressionDialog dialog, QDRect rect, int flags) throws QTException
  {
    this(allocate(dialog, rect, flags));
  }

  private static int allocate(ImageCompressionDialog dialog, QDRect rect, int flags) throws QTException
  {
    int[] gp = new int[1];
    // A null rect reaches the native call as a null array.
    StdQTException.checkError(SCNewGWorld(QTObject.ID(dialog), gp, rect != null ? rect.getRect(): null, flags));
    // no world returned is reported as a parameter error (-50)
    if (gp[0] == 0) throw new StdQTException(-50);
    return gp[0];
  }
  

  /**
   * Whether this port is an off screen graphics world, judged from the port's flag bits.
   */
  public boolean isOffscreen()
  {
    // Reads the 16-bit flag word at byte offset 6 and requires all three masked bits set: a word
    // of 0xc001 gives true, while 0x8001 masks to 0x8001 and gives false.
    return (getShortFromPointer(_ID(), 6) & 0xc001) == 0xc001;
  }

  /**
   * returns the current port rect
   */
  public QDRect getPortRect()
  {
    byte[] buff = new byte[8];
    // The port rect is 8 bytes at offset 16 of the native port, the same address clipRect() hands
    // to ClipRect.
    getBytesAt(16, 8, buff, 0);
    return QDRect.fromArray(buff, 8);
  }

  /**
   * make a thumbnail from this QDGraphics object
   */
  public Pict makeThumbnail(QDRect regionOfInterest, int maxSize) throws QTException
  {
    return Pict.thumbnailFromQDGraphics(this, regionOfInterest, maxSize);
  }

  public QDRect getBounds()
  {
    // Alias for getPortRect.
    return getPortRect();
  }

  public Region getVisClipRgn() throws QTException
  {
    // Reads the clip and visible region handles straight from the port and writes their
    // intersection into a fresh Region, leaving both port regions untouched; no port switch is
    // needed for this.
    int clipRgn = getIntFromPointer(_ID(), 28);
    int visRgn = getIntFromPointer(_ID(), 24);
    Region r = new Region();
    SectRgn(clipRgn, visRgn, QTObject.ID(r));
    return r;
  }

  /** returns the current clip region of this QDGraphics object */
  public Region getClip() throws QTException
  {
    Region r = new Region();
    // GetClip acts on the current port, so this port is made current first, with device 0. The
    // saved port is put back afterwards unless GetGWorld reported -1, in which case this port
    // stays current.
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    GetClip(QTObject.ID(r));
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
    return r;
  }
  
  /** sets a new clip region for this QDGraphics object */
  public void setClip(Region r)
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // SetClip also works on the current port, so the region becomes this port's clip, not the
    // caller's port's.
    SetClip(QTObject.ID(r));
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  /** set the clip rect to the current port rect */
  public void clipRect()
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // _ID()+16 is the address of the port rect inside the port itself, so the clip becomes exactly
    // what getPortRect returns, with no copy.
    ClipRect(_ID()+16);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  /** set the new clip rect */
  public void clipRect(QDRect r)
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    ClipRect(r.getRect());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  // ****** BEGIN Get/Set Color *****

  /** 
   * returns the background color 
   * @see #getForeColor
   */
  public QDColor getBackColor()
  {
    byte[] buff = new byte[6];
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // GetBackColor fills a 6-byte RGBColor of three 16-bit components, which QDColor.fromArray
    // decodes after the port is restored.
    GetBackColor(buff);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
    return QDColor.fromArray(buff, 6);
  }

  /**
   * set the background color
   * @see #setForeColor
   */
  public void setBackColor(QDColor color)
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // The color is converted to the same 6-byte layout before the call.
    RGBBackColor(color.getRGBColor());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  // ******* END Get/Set Color ******

  // ****** BEGIN Drawing *****

  public void frameArc(QDRect r, int startAngle, int arcAngle) throws QDException
  {
    // A null rect means the whole port rect. Angles are narrowed to short, so values outside
    // -32768..32767 wrap: 40000 becomes -25536.
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    FrameArc(r.getRect(), (short)startAngle, (short)arcAngle);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void paintArc(QDRect r, int startAngle, int arcAngle) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    PaintArc(r.getRect(), (short)startAngle, (short)arcAngle);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void eraseArc(QDRect r, int startAngle, int arcAngle) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    EraseArc(r.getRect(), (short)startAngle, (short)arcAngle);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void invertArc(QDRect r, int startAngle, int arcAngle) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    InvertArc(r.getRect(), (short)startAngle, (short)arcAngle);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  /**
   * ovalWidth and ovalHeight are narrowed to short in the same way as the arc angles.
   */
  public void frameRoundRect(QDRect r, int ovalWidth, int ovalHeight) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    FrameRoundRect(r.getRect(), (short)ovalWidth, (short)ovalHeight);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void paintRoundRect(QDRect r, int ovalWidth, int ovalHeight) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    PaintRoundRect(r.getRect(), (short)ovalWidth, (short)ovalHeight);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void eraseRoundRect(QDRect r, int ovalWidth, int ovalHeight) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    EraseRoundRect(r.getRect(), (short)ovalWidth, (short)ovalHeight);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void invertRoundRect(QDRect r, int ovalWidth, int ovalHeight) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    InvertRoundRect(r.getRect(), (short)ovalWidth, (short)ovalHeight);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void frameOval(QDRect r) throws QDException
  {
    // As with the other rect shapes, null draws over the whole port rect; the rect is read before
    // the port switch, which is fine since getPortRect reads this port's memory directly.
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    FrameOval(r.getRect());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void paintOval(QDRect r) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    PaintOval(r.getRect());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void eraseOval(QDRect r) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    EraseOval(r.getRect());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void invertOval(QDRect r) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    InvertOval(r.getRect());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void framePoly(Polygon p) throws QDException
  {
    // No null default here: the Polygon is passed by its id as given.
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    FramePoly(QTObject.ID(p));
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void paintPoly(Polygon p) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    PaintPoly(QTObject.ID(p));
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void erasePoly(Polygon p) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    ErasePoly(QTObject.ID(p));
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void invertPoly(Polygon p) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    InvertPoly(QTObject.ID(p));
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void frameRect(QDRect r) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Mac OS calls FrameRect; other systems call the Mac-prefixed entry point, the same split used
    // by lineTo, paintRgn and frameRgn.
    if (QTSession.isCurrentOS(QTSession.kMacOS))
      FrameRect(r.getRect());
    else
      MacFrameRect(r.getRect());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void eraseRect(QDRect r) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    EraseRect(r.getRect());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void eraseRgn(Region region) throws QDException
  {
    // Unlike paintRgn and frameRgn, erasing uses one entry point on every OS.
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    EraseRgn(QTObject.ID(region));
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public QDColor getCPixel(int h, int v) throws QDException
  {
    byte[] buff = new byte[6];
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // h and v are narrowed to short; the 6-byte color is decoded only after the port is restored.
    GetCPixel((short)h, (short)v, buff);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
    return QDColor.fromArray(buff, 6);
  }

  public void setCPixel(int h, int v, QDColor color) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Writes one pixel in this port's coordinates using the color's RGBColor bytes.
    SetCPixel((short)h, (short)v, color.getRGBColor());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void penSize(int width, int height) throws QDException
  {
    // Pen size belongs to the current port, so it is set while this port is current and stays with
    // this port after the restore.
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    PenSize((short)width, (short)height);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void penNormal() throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Resets the pen state of this port, not of the port that was current before.
    PenNormal();
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  /** 
   * returns the foreground color 
   * @see #getBackColor
   */
  public QDColor getForeColor()
  {
    byte[] buff = new byte[6];
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Same read path as getBackColor, for the foreground color.
    GetForeColor(buff);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
    return QDColor.fromArray(buff, 6);
  }

  /**
   * set the foreground color
   * @see #setBackColor
   */
  public void setForeColor(QDColor color)
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Sets the foreground color of this port; later paint calls on this object use it.
    RGBForeColor(color.getRGBColor());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void paintRect(QDRect r) throws QDException
  {
    if (r == null) r = getPortRect();
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // A null rect paints the whole port rect in the foreground color.
    PaintRect(r.getRect());
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void lineTo(int h, int v) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Draws from this port's current pen position, which moveTo, move or a previous line call left
    // there.
    if (QTSession.isCurrentOS(QTSession.kMacOS))
      LineTo((short)h, (short)v);
    else
      MacLineTo((short)h, (short)v);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void line(int dh, int dv) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Relative form: dh and dv are added to the pen position.
    Line((short)dh, (short)dv);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void moveTo(int h, int v) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Moves the pen of this port without drawing.
    MoveTo((short)h, (short)v);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void move(int dh, int dv) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Relative move: the pen shifts by dh and dv without drawing.
    Move((short)dh, (short)dv);
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void paintRgn(Region region) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Same OS split as frameRect: the Mac-prefixed call is used off Mac OS.
    if (QTSession.isCurrentOS(QTSession.kMacOS))
      PaintRgn(QTObject.ID(region));
    else
      MacPaintRgn(QTObject.ID(region));
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  public void frameRgn(Region region) throws QDException
  {
    GetGWorld(savedPort, savedDevice);
    SetGWorld(_ID(), 0);
    // Same OS split as paintRgn.
    if (QTSession.isCurrentOS(QTSession.kMacOS))
      FrameRgn(QTObject.ID(region));
    else
      MacFrameRgn(QTObject.ID(region));
    if (savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
  }

  // ***** END Drawing *****


  // ***** BEGIN native methods *****

  private static native short QTGetPixelSize(int pixelFormat);
  /**
   * Native entry points for the toolbox calls above; short or int results are error codes where
   * callers pass them to checkError, and one-element arrays receive handles.
   */
  private static native int GraphicsImportGetGWorld(int importer, int[] gworld, int[] device);
  private static native void GetMovieGWorld(int m, int[] gworld, int[] device);
  private static native short GetMoviesError();
  private static native int MCGetControllerPort(int controller);
  private static native int SGGetGWorld(int sequenceGrabber, int[] graphics, int[] device);
  private static native short GetCSequencePrevBuffer(int sequence, int[] graphics);
  private static native short GetDSequenceImageBuffer(int sequence, int[] graphics);
  private static native short GetDSequenceScreenBuffer(int sequence, int[] graphics);
  private static native int GetNativeWindowPort(int hWnd);
  private static native int GetGWorldPixMap(int port);
  /**
   * Its byte result is ignored by the constructors.
   */
  private static native byte LockPixels(int port);
  private static native short QTNewGWorld(int[] port, int pixelFormat, byte[] bounds, int table, int device,
					  int flags);
  private static native int SCNewGWorld(int compressorDialog,int[] gp, byte[] rect, int flags);
  private static native short NewImageGWorld(int[] gp, int description, int flags);
  private static native void GetBackColor(byte[] color);
  private static native void RGBBackColor(byte[] color);
  private static native void EraseRect(byte[] rect);
  private static native void FrameRect(byte[] rect);
  private static native void MacFrameRect(byte[] rect);
  private static native void EraseRgn(int rgn);
  private static native void GetForeColor(byte[] color);
  private static native void RGBForeColor(byte[] color);
  private static native void PaintRect(byte[] rect);
  private static native void MacPaintRgn(int rgn);
  private static native void MacFrameRgn(int rgn);
  private static native void GetPort(int[] port);
  private static native void GetGWorld(int[] port, int[] device);
  private static native void SetGWorld(int port, int device);
  private static native void PaintRgn(int rgn);
  private static native void FrameRgn(int rgn);
  private static native void CopyRgn(int srcRgn, int dstRgn);
  private static native void SetRectRgn(int rgn, short left, short top, short right, short bottom);
  private static native void OffsetRgn(int rgn, short dh, short dv);
  private static native void UnionRgn(int srcRgnA, int srcRgnB, int dstRgn);
  private static native void XorRgn(int srcRgnA, int srcRgnB, int dstRgn);
  private static native byte EqualRgn(int rgnA, int rgnB);
  private static native void SectRgn(int srcRgnA, int srcRgnB, int dstRgn);
  private static native void GetClip(int clipRgn);
  private static native void SetClip(int clipRgn);
  private static native void ClipRect(byte[] rect);
  private static native void ClipRect(int ref); // address of a rect inside the port
  private static native void Move(short dh, short dv);
  private static native void MoveTo(short h, short v);
  private static native void MacLineTo(short h, short v);
  private static native void LineTo(short h, short v);
  private static native void Line(short dh, short dv);
  private static native void SetCPixel(short h, short v, byte[] color);
  private static native void GetCPixel(short h, short v, byte[] color);
  private static native void PenSize(short width, short height);
  private static native void PenNormal();
  private static native void FrameArc(byte[] rect, short startAngle, short arcAngle);
  private static native void PaintArc(byte[] rect, short startAngle, short arcAngle);
  private static native void EraseArc(byte[] rect, short startAngle, short arcAngle);
  private static native void InvertArc(byte[] rect, short startAngle, short arcAngle);
  private static native void FrameRoundRect(byte[] rect, short ovalWidth, short ovalHeight);
  private static native void PaintRoundRect(byte[] rect, short ovalWidth, short ovalHeight);
  private static native void EraseRoundRect(byte[] rect, short ovalWidth, short ovalHeight);
  private static native void InvertRoundRect(byte[] rect, short ovalWidth, short ovalHeight);
  private static native void FrameOval(byte[] rect);
  private static native void PaintOval(byte[] rect);
  private static native void EraseOval(byte[] rect);
  private static native void InvertOval(byte[] rect);
  private static native void FramePoly(int poly);
  private static native void PaintPoly(int poly);
  private static native void ErasePoly(int poly);
  private static native void InvertPoly(int poly);

  /**
   * Raw reads at a byte offset from a native address, used for the port flag word and region
   * handles.
   */
  private static native short getShortFromPointer(int ref, int offset);
  private static native void setIntInPointer(int ref, int offset, int val);
  private static native int getIntFromPointer(int ref, int offset);

  // ***** end native methods *****


  // for debugging
  public String toString()
  {
    // Builds the text from getPortRect and isOffscreen, both of which read native port memory.
    return super.toString()+"[PortRect="+getPortRect()+",isOffscreen="+isOffscreen()+"]";
  }


}

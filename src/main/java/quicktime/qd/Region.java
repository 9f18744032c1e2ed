package quicktime.qd;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;
import quicktime.std.sg.VisualChannel;
import quicktime.util.QTHandleRef;

/**
 * A handle to a native QuickDraw region.
 */
public final class Region extends QTHandleRef implements QuickTimeLib, Cloneable {
  /**
   * Set once at class load. It chooses between the plain and the Mac-prefixed native entry points
   * for copy, set-rect, offset, union, xor and equality.
   */
  private final static boolean isMacOS;

  static {
    // Native methods are linked explicitly only on Windows, and this runs before any native call
    // in this class.
    if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(Region.class);
    isMacOS=QTSession.isCurrentOS(QTSession.kMacOS);
  }

  /**
   * Wrap the clipping region of a GraphicsImporter.
   * @param graphicsImporter the GraphicsImporter used as source.
   * @return the clipping region, or <code>null</code> if there is none.
   */
  public static Region fromGraphicsImporter(GraphicsImporter graphicsImporter) throws QTException {
    // One-element array that receives the handle written by the native call; zero means there is
    // no clip region.
    int[] rgn=new int[1];
    // The status is checked before rgn[0] is read, so a failed call never wraps a handle.
    StdQTException.checkError(GraphicsImportGetClip(QTObject.ID(graphicsImporter),rgn));
    return rgn[0]==0 ? null : new Region(rgn[0]);
  }

  /**
   * Wrap the clipping region of a movie&#39;s display.
   * @param movie the movie to be used as source.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromMovieDisplayClip(Movie movie) throws QTException {
    int rgn=GetMovieDisplayClipRgn(QTObject.ID(movie));
    // These getters return the handle directly, so the status is fetched separately, right after
    // the call.
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ?  null : new Region(rgn);
  }

  /**
   * Wrap the display bounds region of a movie.
   * @param movie the movie to be used as source.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromMovieDisplayBounds(Movie movie) throws QTException {
    int rgn=GetMovieDisplayBoundsRgn(QTObject.ID(movie));
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ? null : new Region(rgn);
  }

  /**
   * Wrap the movie clipping region.
   * @param movie the movie to be used as source.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromMovieClip(Movie movie) throws QTException {
    int rgn=GetMovieClipRgn(QTObject.ID(movie));
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ? null : new Region(rgn);
  }

  /**
   * Wrap the movie bounding region for all tracks.
   * @param movie the movie to be used as source.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromMovieBounds(Movie movie) throws QTException {
    int rgn=GetMovieBoundsRgn(QTObject.ID(movie));
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ? null : new Region(rgn);
  }

  /**
   * Wrap the display bounding region of a segment of a movie.
   * @param movie the movie to be used as source.
   * @param startTime the start time of the segment in movie time units.
   * @param duration the duration of the segment in movie time units.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromMovieSegment(Movie movie,int startTime,int duration) throws QTException {
    int rgn=GetMovieSegmentDisplayBoundsRgn(QTObject.ID(movie),startTime,duration);
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ? null : new Region(rgn);
  }

  /**
   * Wrap the current bounds of a movie controller.
   * @param controller the movie controller to be used as source.
   * @return the region.
   */
  public static Region fromMovieControllerBounds(MovieController controller) throws QTException {
    // Unlike the movie and track getters, a zero handle is not turned into null here; it is
    // wrapped as is.
    int rgn=MCGetControllerBoundsRgn(QTObject.ID(controller));
    StdQTException.checkError(GetMoviesError());
    return new Region(rgn);
  }

  /**
   * Wrap the movie controller&#39;s window region.
   * The given graphics is made the current port while the region is queried.
   * @param controller the movie controller to be used as source.
   * @param graphics the graphics associated with the controller.
   * @return the region.
   */
  public static Region fromMovieControllerWindow(MovieController controller,QDGraphics graphics) throws QTException {
    // Rejected before any port switch, so the current port is left untouched.
    if (graphics==null) throw new StdQTException(-50);
    // The graphics stays the current port only while the window region is queried.
    SetGWorld setGWorld=new SetGWorld(graphics);
    int port=QTObject.ID(graphics);
    int rgn=MCGetWindowRgn(QTObject.ID(controller),port);
    // The previous port is restored before the error check, so a thrown error does not leave the
    // graphics current.
    setGWorld.reset();
    StdQTException.checkError(GetMoviesError());
    return new Region(rgn);
  }

  /**
   * Wrap the current clipping region of a movie controller.
   * @param controller the movie controller to be used as source.
   * @return the region.
   */
  public static Region fromMovieControllerClip(MovieController controller) throws QTException {
    int[] rgn=new int[1];
    // Only the original clip is requested; passing null for the result clip asks for nothing
    // there.
    StdQTException.checkError(MCGetClip(QTObject.ID(controller),rgn,null));
    return new Region(rgn[0]);
  }

  /**
   * Draw the badge of a movie controller and, optionally, obtain a region
   * representing the area affected by displaying or removing the badge.
   * @param controller the movie controller to be used as source.
   * @param windowRgn the window region of the controller.
   * @param getChangedRgn <code>true</code> causes the changed region
   * to be returned, otherwise it is passed as <code>null</code>.
   * @return the changed region, or <code>null</code> if it wasn&#39;t asked for.
   */
  public static Region fromMovieControllerBadge(MovieController controller,Region windowRgn,boolean getChangedRgn) throws QTException {
    // A null array asks the native call not to return the changed region; the array exists only
    // when the caller wants it.
    int[] rgn=null;
    if (getChangedRgn) rgn=new int[1];
    StdQTException.checkError(MCDrawBadge(QTObject.ID(controller),QTObject.ID(windowRgn),rgn));
    // rgn[0] is read only when the array was allocated.
    return getChangedRgn ? new Region(rgn[0]) : null;
  }

  /**
   * Wrap the clipping region of a track.
   * @param track the track to be used as source.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromTrackClip(Track track) throws QTException {
    int rgn=GetTrackClipRgn(QTObject.ID(track));
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ? null : new Region(rgn);
  }

  /**
   * Wrap the track display bounds region.
   * @param track the track to be used as source.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromTrackDisplay(Track track) throws QTException {
    int rgn=GetTrackDisplayBoundsRgn(QTObject.ID(track));
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ? null : new Region(rgn);
  }

  /**
   * Wrap the track&#39;s bounds as a region in the coordinate system of
   * its movie.
   * @param track the track to be used as source.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromTrackMovieBounds(Track track) throws QTException {
    int rgn=GetTrackMovieBoundsRgn(QTObject.ID(track));
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ? null : new Region(rgn);
  }

  /**
   * Wrap the bounding region of a track.
   * @param track the track to be used as source.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromTrackBounds(Track track) throws QTException {
    int rgn=GetTrackBoundsRgn(QTObject.ID(track));
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ? null : new Region(rgn);
  }

  /**
   * Wrap the display bounding region of a segment of a track.
   * @param track the track to be used as source.
   * @param startTime the start time of the segment in movie time units.
   * @param duration the duration of the segment in movie time units.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromTrackSegment(Track track,int startTime,int duration) throws QTException {
    int rgn=GetTrackSegmentDisplayBoundsRgn(QTObject.ID(track),startTime,duration);
    StdQTException.checkError(GetMoviesError());
    return rgn==0 ? null : new Region(rgn);
  }

  /**
   * Wrap the clipping region of a sequence grabber channel.
   * @param channel the channel to be used as source.
   * @return the region, or <code>null</code> if there is none.
   */
  public static Region fromVideoChannel(VisualChannel channel) throws QTException {
    int rgn[]=new int[1];
    StdQTException.checkError(SGGetChannelClip(QTObject.ID(channel),rgn));
    return rgn[0]==0 ? null : new Region(rgn[0]);
  }

  /**
   * Create an empty region.
   */
  public Region() throws QTException {
    // The new handle is wrapped as it comes from NewRgn; zero means the allocation failed.
    super(NewRgn(),null,false);
    // A zero handle is reported through QDException, so construction stops with the error passed
    // here.
    if (QTObject.ID(this)==0) QDException.checkError(-108);
  }

  public Region(QDRect rect) throws QTException {
    // Starts from an empty region, which is then replaced by the rectangle.
    this();
    rect(rect);
  }

  /**
   * Define a region from a pixmap.
   * @param pixMap the source pixmap from which to calculate the region.
   */
  public Region(PixMap pixMap) throws QTException {
    this();
    // The pixmap is locked and its address passed to the conversion; a nonzero result is reported
    // as an error.
    QDException.checkError(BitMapToRegion(_ID(),pixMap.lockAndDeref(0)));
  }

  /**
   * Wraps an existing native handle without allocating. The factory methods and operations use it
   * for handles they obtained.
   */
  private Region(int id) throws QTException {
    super(id,null,false);
  }

  /** Get the size of the region in bytes.
   * @return the bytes-size of the region. */
  public int getSize() {
    // The region record starts with a 16-bit size field, so the size is read at offset 0.
    return getShortAt(0);
  }

  /**
   * Get the bounding rectangle of the region.
   */
  public QDRect getRgnBBox() {
    // The bounding box is four 16-bit coordinates, 8 bytes, stored right after the 2-byte size
    // field at offset 2.
    byte[] rect=new byte[8];
    getBytesAt(2,8,rect,0);
    return QDRect.fromArray(rect,8);
  }

  public QDRect getBounds() {
    return getRgnBBox();
  }

  /**
   * Make region a rectangle.
   * @param rect the source rectangle.
   */
  public void rect(QDRect rect) {
    // Replaces the whole contents of this region; the previous shape is lost.
    RectRgn(_ID(),rect.getRect());
  }

  /**
   * Duplicate the region.
   * @return a duplicate of <code>this</code>.
   */
  public Region copy() throws QTException {
    // The copy gets its own handle, so changing it leaves this region unchanged.
    int rgn=NewRgn();
    if (rgn==0) QDException.checkError(-108);
    // Same copy operation, reached through the platform-specific entry point.
    if (isMacOS) CopyRgn(_ID(),rgn);
    else MacCopyRgn(_ID(),rgn);
    return new Region(rgn);
  }

  /**
   * Duplicate the region.
   * @return a duplicate of <code>this</code>.
   */
  public Object clone() {
    // clone cannot declare QTException, so copy failures are rethrown unchecked.
    try {
      return copy();
    }
    catch (QTException e) {
      throw new QTRuntimeException(e);
    }
  }

  /**
   * Make region empty.
   */
  public void setEmpty() {
    SetEmptyRgn(_ID());
  }

  /**
   * Make region a rectangle.
   * @param left horizontal coordinate for the left boundary of the rectangle.
   * @param top vertical coordinate for the top boundary of the rectangle.
   * @param dimension the dimension of the rectangle.
   */
  public void setRect(int left,int top,Dimension dimension) {
    // right and bottom are computed as int, then each value is narrowed to short. For example,
    // left 32000 and width 1000 give right 33000, which becomes -32536 after the cast.
    int bottom=top+dimension.height,right=left+dimension.width;
    if (isMacOS) SetRectRgn(_ID(),(short)left,(short)top,(short)right,(short)bottom);
    else MacSetRectRgn(_ID(),(short)left,(short)top,(short)right,(short)bottom);
  }

  /**
   * Move a region.
   * @param hAmt horizontal distance to move the region.
   * @param vAmt vertical distance to move the region.
   */
  public void offset(int hAmt,int vAmt) {
    // Both amounts are narrowed to 16 bits, so values outside the short range wrap.
    if (isMacOS) OffsetRgn(_ID(),(short)hAmt,(short)vAmt);
    else MacOffsetRgn(_ID(),(short)hAmt,(short)vAmt);
  }

  /**
   * Shrink a region.
   * @param hAmt the width; positive values indicate reduction and negative values indicate expansion.
   * @param vAmt the height; positive values indicate reduction and negative values indicate expansion.
   */
  public void inset(int hAmt,int vAmt) {
    InsetRgn(_ID(),(short)hAmt,(short)vAmt);
  }

  /**
   * Calculate the intersection of two regions.
   * @param region the second region.
   * @return the new sect region.
   */
  public Region sect(Region region) throws QTException {
    // The result is a new region; neither this region nor the argument is modified.
    int rgn=NewRgn();
    if (rgn==0) QDException.checkError(-108);
    SectRgn(_ID(),QTObject.ID(region),rgn);
    return new Region(rgn);
  }

   /**
   * Calculate the intersection of a rectangle with a region.
   * @param rect the rectangle.
   * @return the new intersect region.
   */
  public Region sect(QDRect rect) throws QTException {
    // A temporary region holds the rectangle so that the region-to-region intersection can be
    // used.
    int rgn1=NewRgn();
    if (rgn1==0) QDException.checkError(-108);
    RectRgn(rgn1,rect.getRect());
    int rgn2=NewRgn();
    // If the second allocation fails, the temporary region is disposed before the error is raised,
    // so nothing is left allocated.
    if (rgn2==0) { DisposeRgn(rgn1); QDException.checkError(-108); }
    SectRgn(_ID(),rgn1,rgn2);
    // The temporary region is never wrapped, so it is disposed here explicitly.
    DisposeRgn(rgn1);
    return new Region(rgn2);
  }

   /**
   * Add regions.
   * @param region the second region.
   * @return the addition of the two regions.
   */
  public Region union(Region region) throws QTException {
    int rgn=NewRgn();
    if (rgn==0) QDException.checkError(-108);
    if (isMacOS) UnionRgn(_ID(),QTObject.ID(region),rgn);
    else MacUnionRgn(_ID(),QTObject.ID(region),rgn);
    return new Region(rgn);
  }

   /**
   * Add a rectangle to a region.
   * @param rect the rectangle.
   * @return the addition of the rectangle to the region.
   */
  public Region union(QDRect rect) throws QTException {
    // A temporary region holds the rectangle so that the region-to-region union can be used.
    int rgn1=NewRgn();
    if (rgn1==0) QDException.checkError(-108);
    RectRgn(rgn1,rect.getRect());
    int rgn2=NewRgn();
    // If the second allocation fails, the temporary region is disposed before the error is raised.
    if (rgn2==0) { DisposeRgn(rgn1); QDException.checkError(-108); }
    if (isMacOS) UnionRgn(_ID(),rgn1,rgn2);
    else MacUnionRgn(_ID(),rgn1,rgn2);
    // The temporary region is never wrapped, so it is disposed here explicitly.
    DisposeRgn(rgn1);
    return new Region(rgn2);
  }

   /**
   * Subtract regions.
   * @param region the second region.
   * @return the difference of the two regions.
   */
  public Region diff(Region region) throws QTException {
    // The result is a new region; neither operand is modified.
    int rgn=NewRgn();
    if (rgn==0) QDException.checkError(-108);
    DiffRgn(_ID(),QTObject.ID(region),rgn);
    return new Region(rgn);
  }

  /**
   * Exclusive-Or regions.
   * @param region the second region.
   * @return the xor region.
   */
  public Region xor(Region region) throws QTException {
    int rgn=NewRgn();
    if (rgn==0) QDException.checkError(-108);
    if (isMacOS) XorRgn(_ID(),QTObject.ID(region),rgn);
    else MacXorRgn(_ID(),QTObject.ID(region),rgn);
    return new Region(rgn);
  }

  /**
   * Test whether a rectangle intersects a region.
   * @param rect the rectangle to be tested.
   * @return the result of testing.
   */
  public boolean rectIn(QDRect rect) {
    // The native call returns a byte; any nonzero value means true.
    return RectInRgn(rect.getRect(),_ID())==0 ? false : true;
  }

  /**
   * Test whether two regions are equal.
   * @param region the second region.
   * @return the result of testing.
   */
  public boolean equalRgn(Region region) {
    // Both entry points return a byte; any nonzero value means the regions are equal.
    if (isMacOS) return EqualRgn(_ID(),QTObject.ID(region))==0 ? false : true;
    return MacEqualRgn(_ID(),QTObject.ID(region))==0 ? false : true;
  }

  /** Test whether a region is empty (has no pixels inside)
   * @return the result of testing. */
  public boolean empty() {
    return EmptyRgn(_ID())==0 ? false : true;
  }

  /**
   * Map region from one rectangle to another.
   * @param src the source rectangle.
   * @param dst the destination rectangle.
   */
  public void map(QDRect src,QDRect dst) {
    // Maps in place; this region is changed and no new handle is made.
    MapRgn(_ID(),src.getRect(),dst.getRect());
  }

  /**
   * Test whether a point is contained in a region.
   * @param point the point to be tested.
   * @return the result of testing.
   */
  public boolean pointIn(QDPoint point) {
    // The point is passed in its packed int form.
    return PtInRgn(point.getPoint(),_ID())==0 ? false : true;
  }

  /** Returns a string representation of this region. */
  public String toString() {
    // Reads the bounding box from the native handle each time it is called.
    return new StringBuffer(super.toString()).append("[rgnBBox=").append(getRgnBBox()).append("]").toString();
  }

  private static native int NewRgn();
  private static native void SectRgn(int srcRgnA,int srcRgnB,int dstRgn);
  private static native int GraphicsImportGetClip(int graphicsImporter,int[] clipRgnH);
  private static native int GetMovieDisplayClipRgn(int movie);
  private static native short GetMoviesError();
  private static native int GetMovieDisplayBoundsRgn(int movie);
  private static native int GetMovieClipRgn(int movie);
  private static native int GetMovieBoundsRgn(int movie);
  private static native int GetMovieSegmentDisplayBoundsRgn(int movie,int startTime,int duration);
  private static native int MCGetControllerBoundsRgn(int mc);
  private static native int MCGetWindowRgn(int mc,int hostPort);
  private static native int MCGetClip(int mc,int[] origMCClip,int[] resultMCClip);
  private static native int MCDrawBadge(int mc,int theRgn,int[] regionOfChanged);
  private static native int GetTrackClipRgn(int track);
  private static native int GetTrackDisplayBoundsRgn(int track);
  private static native int GetTrackMovieBoundsRgn(int track);
  private static native int GetTrackBoundsRgn(int track);
  private static native int GetTrackSegmentDisplayBoundsRgn(int track,int startTime,int duration);
  private static native int SGGetChannelClip(int videoChan,int[] clipRgnH);
  private static native short BitMapToRegion(int theRgn,int bMap);
  private static native void RectRgn(int rgn,byte[] r);
  private static native void MacCopyRgn(int srcRgn,int dstRgn);
  private static native void SetEmptyRgn(int rgn);
  private static native void MacSetRectRgn(int rgn,short left,short top,short right,short bottom);
  private static native void MacOffsetRgn(int rgn,short hAmt,short vAmt);
  private static native void InsetRgn(int rgn,short hAmt,short vAmt);
  private static native void DisposeRgn(int rgn);
  private static native void MacUnionRgn(int fromRgn,int toRgn,int unionRgn);
  private static native void DiffRgn(int fromRgn,int toRgn,int diffRgn);
  private static native void MacXorRgn(int fromRgn,int toRgn,int xorRgn);
  private static native byte RectInRgn(byte[] r,int rgn);
  private static native byte MacEqualRgn(int fromRgn,int toRgn);
  private static native byte EmptyRgn(int rgn);
  private static native void MapRgn(int rgn,byte[] srcRect,byte[] dstRect);
  private static native byte PtInRgn(int pt,int rgn);
  private static native void PaintRgn(int rgn);
  private static native void CopyRgn(int srcRgn,int dstRgn);
  private static native void SetRectRgn(int rgn,short left,short top,short right,short bottom);
  private static native void OffsetRgn(int rgn,short hAmt,short vAmt);
  private static native void UnionRgn(int fromRgn,int toRgn,int unionRgn);
  private static native void XorRgn(int fromRgn,int toRgn,int xorRgn);
  private static native byte EqualRgn(int fromRgn,int toRgn);
}

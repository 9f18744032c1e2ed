package quicktime.app.image;

import java.awt.Dimension;
import java.util.Vector;

import quicktime.QTException;
import quicktime.app.actions.Invalidator;
import quicktime.app.anim.SWCompositor;
import quicktime.app.anim.TwoDSprite;
import quicktime.app.display.QTDrawable;
import quicktime.app.spaces.Sequencer;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.DSequence;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.util.EncodedImage;
import quicktime.util.RawEncodedImage;

/**
 * Displays a sequence of precompressed images
 * or a stored frame-based QuickTime movie. This
 * class and {@link CSequenceToMemory} allow for compression to a Java data structure
 * for manipulation, storage or retrieval.
 *<br>

 * A raw DSequence also allows for imaging support services such
 * as dithering, tinting, color matching, geometric transformations with the matrix and more.
 * See the QuickTimeJavaDocs for the {@link DSequence} c lass for more information.<br>
 * Note: Use at extreme caution!  The same restrictions in the DSequence class
 * apply here.
 * <br><br>
 *
 * Once finished with this sequence, call:
 *<code>
 * setGWorld(quicktime.qd.QDGraphics.scratch);
 *</code>
 *
 *@see DSequence
 *@see quicktime.std.image.CSequence
 */
public class DSequenceFromMemory extends Sequencer implements QTDrawable, DynamicImage{

  /**
   * Invalidates it's associated Sprite when a new frame occurs.
   * @see Invalidator
   */
  class SeqInvalidator extends Invalidator{
    /**
     * Frame last pushed to the sprite. It is seeded with the frame current when added, so nothing
     * is redrawn until the frame changes.
     */
    private int lastFrame;

    SeqInvalidator(TwoDSprite sprite, int lastFrame){ 
     super(sprite); 
     this.lastFrame = lastFrame;
    }
    
    public boolean tickle(float time, int samps) throws QTException{
      // Work is done only when the sequencer has moved to another frame. A steady frame costs one
      // comparison per tick.
      if(lastFrame != DSequenceFromMemory.this.getCurrentFrame()){
	DSequenceFromMemory.this.redraw(null);
	s.setImage(DSequenceFromMemory.this.getImage());
	lastFrame = DSequenceFromMemory.this.getCurrentFrame();
      }
      return true;
    }
  }

  /**
   * Copies the importer's compressed bytes, starting at its data offset, into a new buffer of
   * exactly that size.
   */
  private static RawEncodedImage privateGetData(GraphicsImporter gi) throws QTException{
    int size = gi.getDataSize();
    RawEncodedImage data = new RawEncodedImage(size, true);
    gi.readData(data, gi.getDataOffset(), size);
    return data;
  }

  /**
   * Creates a sequence from a GraphicsImporter.  This method
   * will take a single frame and display it.
   * <br>
   * @see quicktime.std.image.GraphicsImporter
   */
  public DSequenceFromMemory(GraphicsImporter gi) throws QTException{
    this(privateGetData(gi), gi.getImageDescription());
  }

  /**
   * Creates a sequence from a single encoded image and its description.
   * <br>
   */
  public DSequenceFromMemory(EncodedImage image, ImageDescription mDesc) throws QTException{
    initialNumElements = 1;
    // Capacity and growth step are both 1, since a single frame is expected.
    frames = new Vector(initialNumElements, initialNumElements);
    frames.addElement(image);    
    this.mDesc = mDesc;
    bnds = new QDRect(this.mDesc.getWidth(), this.mDesc.getHeight());
  }

  /**
   *  Opens a CSequenceToMemory instance.
   */
  public DSequenceFromMemory(CSequenceToMemory ctm) throws QTException{
    // ctm must have a started sequence, because its getDescription asks that sequence.
    mDesc = ctm.getDescription();
    // The vector is shared, not copied. Later compressFrame or begin calls on ctm change the
    // frames drawn here, and a null gap slot reaches the decompressor as a null image.
    frames = ctm.getFrames();
    bnds = new QDRect(mDesc.getWidth(), mDesc.getHeight());
  }

  /**
   *  Opens an ImageSpec.
   */
  public DSequenceFromMemory(ImageSpec spec) throws QTException{
    EncodedImage im;
    if(spec instanceof ImageDataSequence){
      ImageDataSequence ims = (ImageDataSequence) spec;
      initialNumElements = ims.size();
      frames = new Vector(initialNumElements, initialNumElements);
      // ImageDataSequence indexes from 1, so the loop runs 1..size().
      for(int i = 1; i <= ims.size(); i++){
	im = ims.getImage(i);
	frames.addElement(im);
      }
      mDesc = ims.getDescription();
      bnds = new QDRect(mDesc.getWidth(), mDesc.getHeight());
    } else{ // single frame
      initialNumElements = 1;
      frames = new Vector();
      frames.addElement(spec.getImage());
      mDesc = spec.getDescription();
      bnds = new QDRect(mDesc.getWidth(), mDesc.getHeight());
    }
  }

  //**** Instance

  private int currentFrame = 1;
  /**
   * Starts on the scratch port, so seq stays null and redraw draws nothing until setGWorld gets a
   * real port.
   */
  private QDGraphics port = QDGraphics.scratch;
  private int mWidth, mHeight, initialNumElements;
  private ImageDescription mDesc;
  private DSequence seq;
  private Matrix mat = new Matrix();
  private QDRect bnds;
  private Region clip;
  private GraphicsMode gMode;
  private Vector frames;

  /** Draw flag for DSequence.decompressFrameS calls. */
  public int flags;

  /** Does nothing at the moment. */
  public void addedTo(Object container){
  }

  /** Does nothing at the moment. */
  public void removedFrom(Object container){
  }

  /**
   * Returns the graphics world that this image be currently drawn into.
   */
  public QDGraphics getGWorld(){
    return port;
  }

  /**
   * Updates the gworld with:
   *<pre><code>
   *seq = new DSequence(mDesc, port, null, getMatrix(), null, flags, 768, CodecComponent.bestSpeedCodec);
   *</code></pre>
   * Or, for the scratch gworld, drops the sequence.
   */
  public void setGWorld(QDGraphics gworld) throws QTException{
    port = gworld;
    // The scratch port detaches: seq becomes null and the setters below then only store their
    // values.
    if(!QDGraphics.scratch.equals(gworld)){
      // A fresh DSequence is built for every port from the stored matrix, and flags is read here
      // as well as on each draw.
      seq = new DSequence(mDesc, port, null, getMatrix(), null, flags, 768, CodecComponent.bestSpeedCodec);
      // Mode and clip set earlier are reapplied, because the new sequence starts without them.
      if(gMode != null)
	setGraphicsMode(gMode);
      if(clip != null)
	setClip(clip);
    }
    else seq = null;
  }

  /**
   * Sets the matrix.
   */
  public void setMatrix(Matrix m) throws StdQTException{
    // With no sequence, the matrix is only stored and is applied when setGWorld next builds one.
    if(seq != null){
      seq.setMatrix(m);
    }
    mat = m;
  }

  /**
   * Gets the Matrix for this sequence.
   */
  public Matrix getMatrix() throws StdQTException{
    return mat;
  }

  /**
   * The natural bounds of the x,y are:<br>
   *<code>
   x,y == 0,0 and width,height == imagedescription.getWidth,getHeight
   *</code>
   */
  public Dimension getInitialSize() throws QTException{
    return new Dimension(mDesc.getWidth(), mDesc.getHeight());
  }

  /**
   * Sets the scaling and translation for the destination of the data.
   * The stored matrix returned by getMatrix() is not changed.
   * <br>
   */
  public void setDisplayBounds(QDRect r) throws StdQTException{
    // Example: a 320x240 image with r at 10,20 sized 160x120 gives Tx 10, Ty 20, Sx 0.5, Sy 0.5.
    Matrix m = new Matrix();
    m.setTx(r.getX());
    m.setTy(r.getY());
    // The float cast avoids integer division: 160/320 would be 0.
    m.setSx((float)r.getWidth() / mDesc.getWidth());
    m.setSy((float)r.getHeight() / mDesc.getHeight());
    mWidth = r.getWidth();	mHeight = r.getHeight();
    setMatrix(m);
    // r itself is kept, not a copy, so setLocation later edits the caller's rect.
    bnds = r;
  }

  /**
   * Sets the location within the canvas to translate the
   * image, keeping the current display width and height.
   */
  public void setLocation(int x, int y) throws QTException{
    // Edits bnds in place, which is also the object returned by getDisplayBounds.
    bnds.setX(x);
    bnds.setY(y);
    setDisplayBounds(bnds);
  }

  /**Gets the destination bounds for the image.  Use getClip and getMatrix to fully retrieve transform info.
   */
  public QDRect getDisplayBounds(){
    return bnds;
  }

  /**
   * Draws the current frame.
   */
  public final synchronized void redraw(Region region) throws StdQTException{
    // No-op while detached from a real port.
    if(seq == null) return;
    if(region != null){
      // since no const rect region, set mask and reset mask
      seq.setMask(region);
      drawCurrentFrame(flags);
      // The stored clip is restored after the temporary mask, so region limits only this draw.
      seq.setMask(clip);
    } else{
      drawCurrentFrame(flags);
    }
  }

  /**
   * Gets the clip for this sequence.  The display bounds will not
   * influence this value.
   */
  public Region getClip() throws StdQTException{
    return clip;
  }

  /**
   * Sets the clip for the DSequence.
   */
  public void setClip(Region clip) throws StdQTException{
    if(seq != null) seq.setMask(clip);
    this.clip = clip;
  }

  /**
   * Returns the internal imagedescription.
   */
  public ImageDescription getDescription() throws QTException{
    return mDesc;
  }

  /**
   * Gets the current frame's image.
   */
  public EncodedImage getImage() throws StdQTException{
    // getCurrentFrame counts from 1, while the vector counts from 0.
    if(frames != null)
      return (EncodedImage)frames.elementAt(getCurrentFrame() - 1);
    return null;
  }

  /**
   * Gets the number of frames associated with this sequence.
   */
  public int size(){
    if(frames != null)
      return frames.size();
    return 0;
  }

  /**
   * Decompress the current frame.
   * @see quicktime.std.image.DSequence
   */
  public int drawCurrentFrame(int flags) throws StdQTException{
    // Returns 0 when detached, without decompressing.
    if(seq == null) return 0;
    EncodedImage ei = getImage();
    return seq.decompressFrameS(ei, flags);
  }

  /**
   * Sets the Graphics Mode for this sequence.
   * @see quicktime.std.image.GraphicsMode
   */
  public void setGraphicsMode(GraphicsMode mode) throws QTException{
    if(seq != null) seq.setGraphicsMode(mode);
    gMode = mode;
  }

  /**
   * Gets the graphics mode for this sequence.
   */
  public GraphicsMode getGraphicsMode(){
    return gMode;
  }

  /**
   * @see SeqInvalidator
   */
  public Invalidator addedToCompositor(SWCompositor comp, TwoDSprite sprite){
    return new SeqInvalidator(sprite, getCurrentFrame());
  }

  /** Does nothing */
  public void removedFromCompositor(SWCompositor comp){
  }

  /** Returns the internal DSequence object associated with this Sequencer instance. */
  public DSequence getSequence(){
    return seq;
  }

  public String toString(){
    return this.getClass().getName()+"[size="+size()+"]";
  }

}

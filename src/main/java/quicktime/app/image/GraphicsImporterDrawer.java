/*
 * Wraps a GraphicsImporter so its image can be drawn as a QTDrawable and used as a Compositable
 * image source. Almost every method passes straight through to the importer, so clip, matrix,
 * display bounds, graphics mode and the target graphics world all live in the importer rather than
 * in fields of this class. Instances are built from an existing importer, a file or a data
 * reference. getImage and getDescription hand out copies, while the other getters return whatever
 * the importer returns.
 */
package quicktime.app.image;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.std.movies.media.DataRef;
import quicktime.util.EncodedImage;
import quicktime.util.RawEncodedImage;

/**
 * GraphicsImporterDrawer draws the image of a GraphicsImporter.
 *
 * 
 */
public class GraphicsImporterDrawer implements QTDrawable, Compositable {

  //**** Pseudo-Constructor stuff

  private GraphicsImporter mGraphicsImporter;

  public GraphicsImporterDrawer(GraphicsImporter gi){
    mGraphicsImporter = gi;
  }

  public GraphicsImporterDrawer(QTFile f) throws QTException{
    mGraphicsImporter = new GraphicsImporter(f);
  }

  public GraphicsImporterDrawer(DataRef d) throws QTException{
    mGraphicsImporter = new GraphicsImporter(d);
  }

  public GraphicsImporter getImporter(){
    return mGraphicsImporter;
  }


  //**** Implementation
  //**** Imagespec
  public Region getClip() throws QTException{
    return mGraphicsImporter.getClip();
  }

  public void setClip(Region clip) throws StdQTException{
    mGraphicsImporter.setClip(clip);
  }

  public ImageDescription getDescription() throws StdQTException{
    // A clone is returned so that a caller who edits the description does not change the
    // importer's own description.
    return (ImageDescription) mGraphicsImporter.getImageDescription().clone();
  }

  public EncodedImage getImage() throws QTException{
    // Each call allocates a new buffer and copies the importer's whole encoded data into it,
    // reading size bytes from the data offset, so repeated calls repeat the full copy.
    int startOffset = mGraphicsImporter.getDataOffset(), size = mGraphicsImporter.getDataSize();
    RawEncodedImage data = new RawEncodedImage(size, true);
    mGraphicsImporter.readData(data, startOffset, size); 
    return data;
  }


  // ImageSpec
  public void addedTo(Object container){}
  public void removedFrom(Object container){}

  // GraphicsImporterSpec

  public QDGraphics getGWorld() throws StdQTException{
    return mGraphicsImporter.getGWorld();
  }

  /**
   * Sets the gworld of the importer with a null GDevice.
   */
  public void setGWorld(QDGraphics gw) throws StdQTException{
    mGraphicsImporter.setGWorld(gw, null);
  }
  
  public Dimension getInitialSize() throws QTException{
    QDRect bnds = mGraphicsImporter.getNaturalBounds();
    return new Dimension(bnds.getWidth(), bnds.getHeight());
  }

  public Matrix getMatrix() throws StdQTException{
    return mGraphicsImporter.getMatrix();
  }

  public void setMatrix(Matrix m) throws QTException{
    mGraphicsImporter.setMatrix(m);
  }

  public void setDisplayBounds(QDRect r) throws StdQTException{
    mGraphicsImporter.setBoundsRect(r);
  }

  public void setLocation(int x, int y) throws QTException{
    // Only the origin of the current bounds moves. For example, bounds at 10,10 of size 200x100
    // moved to 50,0 become bounds at 50,0 of size 200x100.
    QDRect temp = getDisplayBounds();
    temp.setX(x);
    temp.setY(y);
    setDisplayBounds(temp); // keeps dimensions
  }

  public QDRect getDisplayBounds() throws StdQTException{
    return mGraphicsImporter.getBoundsRect();
  }

  /**
   * Draws with the given region as clip, then restores the previous clip.
   * A null region draws with the current clip.
   */
  public final synchronized void redraw(Region region) throws QTException{
    if(region != null){
      // The current clip is saved before the region replaces it, so that it can be put back after
      // the draw; without that, every later draw would stay clipped to this region.
      Region temp = mGraphicsImporter.getClip();
      mGraphicsImporter.setClip(region);
      mGraphicsImporter.draw();
      mGraphicsImporter.setClip(temp);    
    } 
    else
      mGraphicsImporter.draw();
  }

  public GraphicsMode getGraphicsMode() throws StdQTException{
    return mGraphicsImporter.getGraphicsMode();
  }

  public void setGraphicsMode(GraphicsMode mode) throws StdQTException{
    mGraphicsImporter.setGraphicsMode(mode);
  }

  public String toString(){
    // The text depends on the importer's own toString.
    return this.getClass().getName()+"["+mGraphicsImporter+"]";
  }

}

package quicktime.app.image;

import java.util.Enumeration;
import java.util.Vector;

import quicktime.QTException;
import quicktime.app.spaces.Collection;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.ByteEncodedImage;
import quicktime.util.EncodedImage;
import quicktime.util.IntEncodedImage;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;
import quicktime.util.RawEncodedImage;

/**
 *
 * ImageDataSequence contains many instances of EncodedImage objects
 * sharing one ImageDescription, and provides a number of list
 * methods for them.
 *<br>
 * Contains the means to add these to a movie.
 */
public class ImageDataSequence implements ImageSpec, Collection {

  //**** Instance

  Vector imageDataVector;
  /**
   * Shared by every image. It may be null from the no-argument constructor, but addToMovie needs
   * it set.
   */
  private ImageDescription imageDescription;

  public ImageDataSequence(){
    this((ImageDescription)null);
  }

  public ImageDataSequence(ImageDescription mDesc){
    this(mDesc, new Vector());
  }

  /**
   * The given vector becomes the store itself; it is not copied.
   */
  ImageDataSequence(ImageDescription mDesc, Vector imageData){
    setDescription(mDesc);
    imageDataVector = imageData;
  }

  // Imageable/Imagespec... (1 image)
  
  /**
   * Gets the first image in the sequence when only a single image is
   * needed.
   */
  public EncodedImage getImage(){
    // On an empty sequence, elementAt(0) throws ArrayIndexOutOfBoundsException.
    return getNth(1);
  }

  /**
   * Gets a specific image.
   */
  public EncodedImage getImage(int i){
    return getNth(i);
  }

  /**
   * Gets the image description for this object.
   */
  public ImageDescription getDescription(){
    return imageDescription;
  }

  /**
   * Sets the image description for this object.
   */
  public void setDescription(ImageDescription s){
    imageDescription = s;
  }


  // Collection  

  /**
   * Returns a Sequencer to walk this collection.
   */
  public ImageSequencer sequence(){
    return new ImageSequencer(this);
  }

  /**
   * Returns TRUE if successful and the collection was changed as
   * a result of the call.
   * If the object is not appropriate for the collection, then the
   * call returns false and the collection is not changed.
   * Adds the image to the end of the image list.
   */
  public boolean addMember(Object m){
    // Anything but an EncodedImage is rejected, leaving the list unchanged.
    if(!isAppropriate(m)) return false;
    append((EncodedImage) m);
    return true;
  }

  /**
   * Removes the first match of the object.
   */
  public void removeMember(Object m){
    imageDataVector.removeElement(m);
  }

  /**
   * Returns whether or not an EncodedImage object can be added.
   */
  public boolean isAppropriate(Object m){
    return (m instanceof EncodedImage);
  }

  /**
   * Returns whether the Collection contains this object.
   */
  public boolean hasMember(Object m){
    return imageDataVector.contains(m);
  }

  /**
   * Returns whether or not there are zero elements in the list.
   */
  public boolean isEmpty(){
    return imageDataVector.isEmpty();
  }

  /** Returns image objects. */
  public Enumeration members(){
    return imageDataVector.elements();
  }


  // Listable _ie. "list" operations_
  
  /**
   * Inserts the Image as the nth image (starting from 1) in
   * the list.  If n is one more than the current size, it appends.
   */
  public void insert(EncodedImage e, int n){
    // n counts from 1 and may run to size()+1; values outside that throw
    // ArrayIndexOutOfBoundsException.
    imageDataVector.insertElementAt(e, n - 1);
  }

  /**
   * Inserts the element at the beginning of the list.
   */
  public void prepend(EncodedImage e){ insert(e, 1); }

  /**
   * Inserts the element at the end of the list.
   */
  public void append(EncodedImage e){ insert(e, size() + 1); }

  /**
   * Removes the nth element in the list.
   */
  public void remove(int n){ imageDataVector.removeElementAt(n - 1); }

  /**
   * Removes the first element in the list.
   */
  public void removeFirst(){ remove(1); }

  /**
   * Removes the last element in the list.
   */
  public void removeLast(){ remove(size()); }

  /**
   * Removes all elements in the list.
   */
  public void removeAll(){ imageDataVector.removeAllElements(); }


  // General Methods.
  
  /**
   * Returns the number of images contained by this object.
   */
  public int size(){
    return imageDataVector.size();
  }

  /**
   * Returns an image starting from 1 to size().
   */
  public EncodedImage getNth(int n){
    // n counts from 1 up to size().
    return (EncodedImage)imageDataVector.elementAt(n - 1);
  }

  /**
   * Adds all the images to a Movie of interval rate scale: 600
   */
  public void addToMovie(Movie movie, float rate) throws QTException{
    // Media time scale of 600 units per second.
    int movieFlags = 0, scale = 600;
    Track track = movie.addTrack(imageDescription.getWidth(), imageDescription.getHeight(), movieFlags);
    Media m = new VideoMedia(track, scale);
    m.beginEdits();
    // rate is frames per second. Rate 30 gives 20 units per frame, and rate 7 truncates 85.7 to
    // 85.
    int duration = (int)((float)scale / rate), numSamples = 1, sampleFlags = 0;
    for(int i = 0; i < size(); i++){
      EncodedImage e = getNth(i+1);
      QTHandleRef mc = null;
      // Each encoding is copied into a handle: raw images straight from their buffer, int and byte
      // images through their arrays.
      if(e instanceof RawEncodedImage) // general case
	mc = new QTHandle((RawEncodedImage)e, 0, e.getSize());
      else if(e instanceof IntEncodedImage){
        mc = new QTHandle(e.getSize(), false);
	IntEncodedImage i2 = (IntEncodedImage) e;
        int[] ints = i2.getInts();
        mc.copyFromArray(0, ints, 0, ints.length);
      }
      else{ // assume Byte 
        mc = new QTHandle(e.getSize(), false);
        // Any other EncodedImage type fails this cast with ClassCastException.
        ByteEncodedImage e2 = (ByteEncodedImage) e;
        byte[] b = e2.getBytes();
        mc.copyFromArray(0, b, 0, b.length);
      }

      // Each image is one sample of the same duration, all sharing imageDescription.
      m.addSample(mc, 0, mc.getSize(), duration, imageDescription, numSamples, sampleFlags);
      // Runs at i = 0, 5, 10..., so memory is reclaimed on the first sample and every fifth after.
      if(i % 5 == 0) QTUtils.reclaimMemory();
    }
    m.endEdits();
    // The whole media is placed at track time 0 at normal rate.
    track.insertMedia(0, 0, m.getDuration(), 1);
    QTUtils.reclaimMemory();
  }


  public String toString(){
    return this.getClass().getName()+"[size="+size()+",description="+getDescription()+"]";
  }

}

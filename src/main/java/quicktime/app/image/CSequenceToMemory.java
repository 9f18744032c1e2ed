package quicktime.app.image;

import java.util.Vector;

import quicktime.QTException;
import quicktime.qd.ColorTable;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.util.RawEncodedImage;

/**
 * CSequenceToMemory allows for easy compression to an in memory
 * repesentation.
 *
 */
public class CSequenceToMemory {
  /**
   * One RawEncodedImage per compressed frame, at index frame number minus one. Slots skipped by a
   * jump in frame numbers hold null.
   */
  private Vector frames;
  private CSequence seq;

  /**
   * Create a new object with a specified initial capacity.
   *@param initialCapacity Number of images.
   */
  public CSequenceToMemory(int initialCapacity){
    // This constructor leaves seq null, so begin must be called before compressFrame or
    // getDescription.
    frames = new Vector(initialCapacity);
  }

  /**
   * Create a new object and starts a compression sequence with the given
   * parameters.  The frame vector starts with a capacity of 16.
   */
  public CSequenceToMemory(QDGraphics gworld, QDRect rect, int depth, int fourCharCode, CodecComponent cc,
			   int confidence, int maxFrameRate, int maxKeyFrameRate, ColorTable clut, int flags)
    throws QTException{
    seq = new CSequence(gworld, rect, depth, fourCharCode, cc, confidence, maxFrameRate,  maxKeyFrameRate, clut, flags);
    frames = new Vector(16);
  }

  /** Returns the contained frames vector. */
  Vector getFrames(){
    return frames;
  }

  /**
   * Begin a new sequence.
   */
  public void begin(QDGraphics gworld, QDRect rect, int depth, int fourCharCode, CodecComponent cc,
		    int confidence, int maxFrameRate, int maxKeyFrameRate, ColorTable clut, int flags)
    throws QTException{
    // The vector is cleared in place rather than replaced, so a DSequenceFromMemory already built
    // from getFrames sees the new sequence's frames.
    if(frames != null) // use existing vector
      frames.removeAllElements();
    seq = new CSequence(gworld, rect, depth, fourCharCode, cc, confidence, maxFrameRate,  maxKeyFrameRate, clut, flags);
  }

  /**
   * Compresses a frame and stores it at the sequence's frame position.<br>
   * Returns similarity between the frame and the previous frame.
   */
  public int compressFrame(QDGraphics gw, QDRect area, int flags) throws QTException{
    // The buffer is sized for the codec's worst-case output, then trimmed below to the bytes
    // actually produced.
    RawEncodedImage image = new RawEncodedImage(seq.getMaxCompressionSize(gw), true);
    CompressedFrameInfo cfi = seq.compressFrame(gw, area, flags, image);
    image.setSize(cfi.getDataSize()); //update size, keeps from saving extra data
    try{
      // fn is the zero-based slot of the frame just compressed.
      int fn = seq.getFrameNumber() - 1; // the frame number will be increase but we want to set at previous number
      // There are three cases: overwrite an existing slot, pad a gap with nulls, or append at the
      // end. For example, size 3 and fn 5 gives setSize(6), leaving slots 3 and 4 null.
      if(fn < frames.size()) // replace existing frame
	frames.setElementAt(image, fn);
      else if(fn > frames.size()){ // grow top
	frames.setSize(fn + 1); // grow top but initialize lower frames to null
	frames.setElementAt(image, fn);
      } // grow end
      else frames.addElement(image);
    } catch(ArrayIndexOutOfBoundsException e){
      // A negative fn makes the Vector throw. It is reported as a QTException instead.
      throw new QTException(this.getClass().getName()+": Unable to grow internal Vector object.");
    }

    return cfi.getSimilarity();
  }

  /**
   * Returns the image description of the compression sequence.
   */
  public ImageDescription getDescription() throws QTException{
    return seq.getDescription();
  }

  /**
   * Returns the compressing codec sequence assocaited with this CSeqeunceToMemory instance.
   */
  public CSequence getSequence(){
    return seq;
  }

}

package quicktime.qd3d.camera;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.qd.QDPoint;

/**
 * A camera view port record specifies which region of the rendering context the camera forms an
 * image in.
 *
 */


public final class CameraViewPort extends quicktime.util.QTByteObject implements Cloneable {

	// Endian Swapping

    public final static quicktime.util.EndianDescriptor getEndianDescriptor() { return quicktime.util.EndianDescriptor.flipAll32; }

	/**
	 * Four floats: origin x at byte 0, origin y at 4, width at 8 and height at 12, giving 16
	 * bytes.
	 */
	public final static int kNativeSize = 16;
  public CameraViewPort() 		{ super(kNativeSize); }

  /** Constructor for a CameraViewPort */
  public CameraViewPort(quicktime.qd.QDPoint origin, float width, float height) {
    // A null origin throws NullPointerException in setOrigin.
    this();
    setOrigin(origin);
    setWidth(width);
    setHeight(height);
  }

  /**
   * Used by CameraData.getViewPort to wrap a new 16-byte array.
   */
  protected CameraViewPort(byte[] b) 	{ super(b); }

	// Support for Java serialization

	static final long serialVersionUID = -480864256741555003L;

	private void readObject(ObjectInputStream in)
		throws IOException
	{
		super.bytes = new byte[kNativeSize];

		CameraViewPort tmp = new CameraViewPort();
		// Exactly 16 bytes, with no length prefix. A short stream throws EOFException.
		in.readFully(tmp.getBytes());

		// A UtilException from the swap is only printed, and the unswapped bytes are kept.
		try {
			quicktime.util.EndianOrder.flipBigEndianToNative(tmp, 0, getEndianDescriptor());
		} catch (quicktime.util.UtilException err) {
			err.printStackTrace();
		}
		System.arraycopy(tmp.getBytes(), 0, getBytes(), 0, bytes.length);
	}

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// The swap is done on tmp, a clone, which is then written as 16 bytes with no length
		// prefix.
		CameraViewPort tmp = (CameraViewPort) clone();
		try {
			quicktime.util.EndianOrder.flipNativeToBigEndian(tmp, 0, getEndianDescriptor());
		} catch (quicktime.util.UtilException err) {
			err.printStackTrace();
		}

		out.write(tmp.getBytes());
	}

  /** Gets the view port's origin. */
  public quicktime.qd.QDPoint getOrigin() { return quicktime.qd.QDPoint.fromArray(getBytes(), 0 - 8); }

  /** Gets the view port's width. */
  public float getWidth() 	{ return getFloatAt(8); }

  /** Gets the view port's height. */
  public float getHeight() 	{ return getFloatAt(12); }

  /** Sets view port's origin. */
  public void  setOrigin(QDPoint value) { setFloatAt(0, value.getXF()); setFloatAt(4, value.getYF()); }

  /** Sets the view port's width. */
  public void  setWidth(float value)  	{ setFloatAt(8, value);	}

  /** Sets the view port's height. */
  public void  setHeight(float value)  	{ setFloatAt(12, value); }

  public Object clone()	{ return new CameraViewPort(bytes); }

  public String toString() { return getClass().getName(); }
}

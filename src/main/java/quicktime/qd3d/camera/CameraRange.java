package quicktime.qd3d.camera;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A Camera Range record stores information about the range of visibility for a
 * camera. The values, hither and yon, describe a range of distances along the
 * negative-z axis in camera space. Geometry closer to the camera than the
 * specified hither value will be clipped. Geometry further from the camera
 * than the specified yon value will also be clipped.
 *
 */


public final class CameraRange extends quicktime.util.QTByteObject implements Cloneable {

	// Endian Swapping

    public final static quicktime.util.EndianDescriptor getEndianDescriptor() { return quicktime.util.EndianDescriptor.flipAll32; }

	/**
	 * Two floats: hither at byte 0 and yon at byte 4.
	 */
	public final static int kNativeSize = 8;
  public CameraRange() 	{ super(kNativeSize); }

  /** Constructs a CameraRange with specified hither and yon. */
  public CameraRange(float hither, float yon) {
    this();
    setHither(hither);
    setYon(yon);
  }

  private CameraRange(byte[] b) 	{ super(b); }

	// Support for Java serialization

	static final long serialVersionUID = -4968315887114751172L;

	private void readObject(ObjectInputStream in)
		throws IOException
	{
		super.bytes = new byte[kNativeSize];

		// Exactly 8 bytes are read, with no length prefix. A shorter stream throws EOFException.
		CameraRange tmp = new CameraRange();
		in.readFully(tmp.getBytes());

		// A UtilException from the swap is only printed. The bytes are then copied in as read.
		try {
			quicktime.util.EndianOrder.flipBigEndianToNative(tmp, 0, getEndianDescriptor());
		} catch (quicktime.util.UtilException err) {
			err.printStackTrace();
		}
		// bytes was just allocated at kNativeSize, so this copies all 8 bytes.
		System.arraycopy(tmp.getBytes(), 0, getBytes(), 0, bytes.length);
	}

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// The swap is done on tmp, a clone. The 8 swapped bytes are then written with no length
		// prefix.
		CameraRange tmp = (CameraRange) clone();
		try {
			quicktime.util.EndianOrder.flipNativeToBigEndian(tmp, 0, getEndianDescriptor());
		} catch (quicktime.util.UtilException err) {
			err.printStackTrace();
		}

		out.write(tmp.getBytes());
	}

  /** Gets the distance from the camera to the first clipping plane */
  public float getHither() { return getFloatAt(0); }

  /** Gets the distance from the camera to the second clipping plane */
  public float getYon() { return getFloatAt(4); }

  /** Sets the distance from the camera to the first clipping plane */
  public void  setHither(float value) { setFloatAt(0, value); }

  /** Sets the distance from the camera to the second clipping plane */
  public void  setYon(float value)	{ setFloatAt(4, value);	}

  public Object clone() { return new CameraRange(getBytes()); }
}

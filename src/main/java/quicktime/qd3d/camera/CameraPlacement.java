package quicktime.qd3d.camera;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.jdirect.JDirectLinker;
import quicktime.qd3d.math.Point3D;
import quicktime.qd3d.math.Vector3D;

/**
 * A camera placement record stores information about the location of the
 * camera.
 *
 */


public final class CameraPlacement extends quicktime.util.QTByteObject implements quicktime.jdirect.PrimitivesLib {

	// Endian Swapping

    public final static quicktime.util.EndianDescriptor getEndianDescriptor() { return quicktime.util.EndianDescriptor.flipAll32; }

  /**
   * Nine 32-bit floats: location x, y, z at 0, 4, 8, point of interest at 12, 16, 20, and up
   * vector at 24, 28, 32, so 9 * 4 = 36 bytes.
   */
  public final static int kNativeSize =36;
  public CameraPlacement() 			{ super(kNativeSize); }

  /** Construct a CameraPlacement with a camera location, focused point and up
      vector */
  public CameraPlacement(Point3D location, Point3D interest, Vector3D upVector) {
    // A null argument throws NullPointerException when its coordinates are read.
    this();
    setCameraLocation(location);
    setPointOfInterest(interest);
    setUpVector(upVector);
  }

  private CameraPlacement(byte[] b) 		{ super(b); }

	// Support for Java serialization

	private static final long serialVersionUID = -2481353228250322010L;

	private void readObject(ObjectInputStream in)
		throws IOException
	{
		// No length prefix is read. Exactly 36 bytes must follow, or readFully throws
		// EOFException. The order must match writeObject.
		super.bytes = new byte[kNativeSize];

		byte[] tmp = new byte[kNativeSize];
		in.readFully(tmp);

		// Do endian swap
		for(int i = 0; i < kNativeSize; i += 4) {
            int value = getIntFromArray(tmp, i);
            value = quicktime.util.EndianOrder.flipBigEndianToNative32(value);
            setIntInArray(getBytes(), i, value);
		}
	}

    private native static int getIntFromArray(byte p[], int offset);
    private native static void setIntInArray(byte p[], int offset, int value);

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		byte[] tmp = new byte[kNativeSize];

		// Do endian swap
		for(int i = 0; i < kNativeSize; i += 4) {
            int value = getIntFromArray(getBytes(), i);
            value = quicktime.util.EndianOrder.flipNativeToBigEndian32(value);
            setIntInArray(tmp, i, value);
		}

		// Writes the 36 swapped bytes with no length prefix, matching what readObject reads.
		out.write(tmp);
	}

  /** Gets the camera's location */
  public Point3D getCameraLocation() {
	  Point3D p3d = new Point3D();
	  System.arraycopy(getBytes(), 0, p3d.getBytes(), 0, p3d.getBytes().length);
	  return p3d;
  }

  /** Gets the location the camera is focused on */
  public Point3D getPointOfInterest() {
	  Point3D p3d = new Point3D();
	  // Copies as many bytes as a Point3D holds, starting at byte 12, where setPointOfInterest
	  // writes x, y and z.
	  System.arraycopy(getBytes(), 12, p3d.getBytes(), 0, p3d.getBytes().length);
	  return p3d;
  }

  /** Gets the camera's up vector */
  public Vector3D  getUpVector() {
	  return new Vector3D(getFloatAt(24), getFloatAt(28), getFloatAt(32));
  }

  /**
      Set the camera's location.
    */
  public void setCameraLocation(final Point3D p) {
    setFloatAt(0, p.getX());
    setFloatAt(4, p.getY());
    setFloatAt(8, p.getZ());
  }

  /**
    set location the camera is focused on.
    */
  public void setPointOfInterest(final Point3D p) {
    setFloatAt(12, p.getX());
    setFloatAt(16, p.getY());
    setFloatAt(20, p.getZ());
  }

  /**
    Set the camera's up vector,
  */
  public void setUpVector(final Vector3D v) {
    setFloatAt(24, v.getX());
    setFloatAt(28, v.getY());
    setFloatAt(32, v.getZ());
  }

  public Object clone() { return new CameraPlacement(bytes); }

  public String toString() {
    return super.toString() + "["
                            + "location="    +getCameraLocation()
                            + ",interest="+getPointOfInterest()
                            + ",upVector="+getUpVector()
                            + "]";
  }

	  // Native methods are linked explicitly only on OS code 2
	  static {
	  	if (quicktime.QTSession.isCurrentOS(quicktime.QTSession.kWin32))
	  	JDirectLinker.linkNativeMethods(CameraPlacement.class);
	  }
}

/*
 * Holds a perspective camera record as a 68-byte buffer: the 60-byte base camera data followed by
 * the field of view at offset 60 and the aspect ratio at offset 64.
 */
package quicktime.qd3d.camera;

/**
 * A Java perspective camera that is aligned to the view direction.
 *
 */


public final class ViewAngleAspectCameraData extends CameraData implements quicktime.jdirect.PrimitivesLib {

  public final static int kNativeSize =68;
  public ViewAngleAspectCameraData()			{ super(kNativeSize);   }

  public ViewAngleAspectCameraData(CameraData camData, float fov, float aspectRatio) {
    this();
    setCameraBytes(camData);
    setFov(fov);
    setAspectRatio(aspectRatio);
  }

  private ViewAngleAspectCameraData(byte[] b)	{ super(b); }

  public float getFov()         { return getFloatAt(60); }
  /** Gets the aspect ratio. */
  public float setAspectRatio() { return getFloatAt(64); }

  public void  setFov(float fov)                 { setFloatAt(60, fov); }
  /**
   * Writes the value that the no-argument setAspectRatio() returns, since both use offset 64.
   */
  public void  setAspectRatio(float aspectRatio) { setFloatAt(64, aspectRatio);	}

  public Object clone()	{ return new ViewAngleAspectCameraData(bytes); }

  private native static int getIntFromArray(byte p[], int offset);
  private native static void setIntInArray(byte p[], int offset, int value);
}

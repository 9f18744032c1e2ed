/*
 * Holds an orthographic camera record as one 76-byte buffer: the 60-byte base camera data first,
 * then four floats for left, top, right and bottom at offsets 60, 64, 68 and 72. The base part is
 * filled by copying another camera, and Java serialization goes through the base class's
 * readObject and writeObject, which write the whole buffer prefixed by its size.
 */
package quicktime.qd3d.camera;

import quicktime.jdirect.JDirectLinker;

/**
 * A Java orthographic camera.
 *
 */


public final class OrthographicCameraData extends CameraData implements quicktime.jdirect.PrimitivesLib {

  public final static int kNativeSize =76;
  public OrthographicCameraData()		{ super(kNativeSize);   }

  public OrthographicCameraData(CameraData camData, float left, float top, float right, float bottom) {
    this();
    // Copies only the base 60 bytes (placement, range and view port) from camData; bytes 60 to 75
    // are left for the bound setters below.
    setCameraBytes(camData);
    setLeft(left);
    setTop(top);
    setRight(right);
    setBottom(bottom);
  }

  private OrthographicCameraData(byte[] b)       	{ super(b); }

  public float getLeft()   	{ return getFloatAt(60); }
  public float getTop()    	{ return getFloatAt(64); }
  public float getRight()  	{ return getFloatAt(68); }
  public float getBottom() 	{ return getFloatAt(72); }

  public void  setLeft(float left)       { setFloatAt(60, left); }
  public void  setTop(float top)         { setFloatAt(64, top);  }
  public void  setRight(float right)     { setFloatAt(68, right); }
  public void  setBottom(float bottom)   { setFloatAt(72, bottom); }

  public Object clone() { return new OrthographicCameraData(bytes); }

  private static final long serialVersionUID = 6255451603079242882L;

  // Native methods are linked explicitly only on OS code 2
  static {
    if (quicktime.QTSession.isCurrentOS(quicktime.QTSession.kWin32))
      JDirectLinker.linkNativeMethods(OrthographicCameraData.class);
  }
  private native static int getIntFromArray(byte p[], int offset);
  private native static void setIntInArray(byte p[], int offset, int value);
}

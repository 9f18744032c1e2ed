/*
 * Holds a view-plane camera record as an 80-byte buffer: the 60-byte base camera data, then five
 * floats at offsets 60 to 76 for the view plane, half width, half height, and center x and y. Each
 * accessor reads or writes its float in place. Java serialization uses the base class's
 * size-prefixed, per-32-bit-word endian swap, which covers all 80 bytes because 80 is a multiple
 * of 4.
 */
package quicktime.qd3d.camera;

import quicktime.jdirect.JDirectLinker;

/**
 * A Java class used by QDCameraViewPlane commands.
 *
 */


public final class ViewPlaneCameraData extends CameraData implements quicktime.jdirect.PrimitivesLib {

	public final static int kNativeSize =80;
	public ViewPlaneCameraData()			{ super(kNativeSize);   	}

	public ViewPlaneCameraData(CameraData camData, float viewPlane, float halfWidth, float halfHeight, float centerX, float centerY) {
		this();
		// Copies bytes 0 to 59 from camData; offsets 60 to 79 are then set one float each by the
		// calls below.
		setCameraBytes(camData);
		setViewPlane(viewPlane);
		setHalfWidth(halfWidth);
		setHalfHeight(halfHeight);
		setCenterX(centerX);
		setCenterY(centerY);
	}

	private ViewPlaneCameraData(byte[] b)       	{ super(b); }

	public float getViewPlane()  { return getFloatAt(60); }
	public float getHalfWidth()  { return getFloatAt(64); }
	public float getHalfHeight() { return getFloatAt(68); }
	public float getCenterX()    { return getFloatAt(72); }
	public float getCenterY()    { return getFloatAt(76); }

	public void  setViewPlane(float viewPlane)		{ setFloatAt(60, viewPlane); }
	public void  setHalfWidth(float halfWidth) 		{ setFloatAt(64, halfWidth);	}
	public void  setHalfHeight(float halfHeight)	{ setFloatAt(68, halfHeight);	}
	public void  setCenterX(float centerX) 			{ setFloatAt(72, centerX); }
	public void  setCenterY(float centerY) 			{ setFloatAt(76, centerY); }

        public Object clone() { return new ViewPlaneCameraData(bytes); }

	private static final long serialVersionUID = -1189324486331264048L;

	// Native methods are linked explicitly only on OS code 2
	static {
		if (quicktime.QTSession.isCurrentOS(quicktime.QTSession.kWin32))
			JDirectLinker.linkNativeMethods(ViewPlaneCameraData.class);
	}
	private native static int getIntFromArray(byte p[], int offset);
	private native static void setIntInArray(byte p[], int offset, int value);
}

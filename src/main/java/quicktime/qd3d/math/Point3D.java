package quicktime.qd3d.math;

import quicktime.util.QTByteObject;

/**
 * A QuickDraw 3D point (TQ3Point3D): x, y and z as floats,
 * in native byte order.
 */
public final class Point3D extends QTByteObject {

	/** The size of a TQ3Point3D. */
	public static final int kNativeSize = 12;

	/**
	 * Creates a point at the origin.
	 */
	public Point3D() {
		super(kNativeSize);
	}

	/** Returns the x coordinate. */
	public float getX() {
		return getFloatAt(0);
	}

	/** Returns the y coordinate. */
	public float getY() {
		return getFloatAt(4);
	}

	/** Returns the z coordinate. */
	public float getZ() {
		return getFloatAt(8);
	}
}

package quicktime.qd3d.math;

import quicktime.util.QTByteObject;

/**
 * A QuickDraw 3D vector (TQ3Vector3D): x, y and z as floats,
 * in native byte order.
 */
public final class Vector3D extends QTByteObject {

	/** The size of a TQ3Vector3D. */
	public static final int kNativeSize = 12;

	/**
	 * Creates a vector.
	 * @param x the x component
	 * @param y the y component
	 * @param z the z component
	 */
	public Vector3D(float x, float y, float z) {
		super(kNativeSize);
		setFloatAt(0, x);
		setFloatAt(4, y);
		setFloatAt(8, z);
	}

	/** Returns the x component. */
	public float getX() {
		return getFloatAt(0);
	}

	/** Returns the y component. */
	public float getY() {
		return getFloatAt(4);
	}

	/** Returns the z component. */
	public float getZ() {
		return getFloatAt(8);
	}
}

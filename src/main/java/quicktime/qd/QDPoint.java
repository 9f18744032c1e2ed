package quicktime.qd;

import quicktime.util.QTByteObject;

/**
 * A QuickDraw point (Point): v and h as shorts, in native byte order.
 * It also keeps the point's float coordinates, for the float points
 * of QuickTime VR and QuickDraw 3D.
 */
public final class QDPoint extends QTByteObject {

	/** The size of a Point. */
	public static final int kNativeSize = 4;

	private float xf, yf;

	/**
	 * Creates a point.
	 * @param x the horizontal coordinate
	 * @param y the vertical coordinate
	 */
	public QDPoint(int x, int y) {
		super(kNativeSize);
		setX(x);
		setY(y);
	}

	/**
	 * Creates a point from float coordinates; the Point holds
	 * their integer parts.
	 * @param x the horizontal coordinate
	 * @param y the vertical coordinate
	 */
	public QDPoint(float x, float y) {
		this((int)x, (int)y);
		xf = x;
		yf = y;
	}

	private QDPoint(byte[] b) {
		super(b);
	}

	/**
	 * Creates a point from the bytes of a native point. A length of 4
	 * reads a Point (v, h), 8 a FixedPoint (x, y as Fixed), and a negative
	 * length a float point (x, y as floats).
	 * @param b the bytes
	 * @param len the kind of point, as above
	 * @return the point
	 */
	public static QDPoint fromArray(byte[] b, int len) {
		QDPoint p = new QDPoint(b);
		if (len < 0)
			return new QDPoint(p.getFloatAt(0), p.getFloatAt(4));
		if (len == 8)
			return new QDPoint(p.getIntAt(0) / 65536f, p.getIntAt(4) / 65536f);
		return new QDPoint(p.getShortAt(2), p.getShortAt(0));
	}

	/** Returns the horizontal coordinate. */
	public int getX() {
		return getShortAt(2);
	}

	/** Returns the vertical coordinate. */
	public int getY() {
		return getShortAt(0);
	}

	/** Returns the horizontal coordinate as a float. */
	public float getXF() {
		return xf;
	}

	/** Returns the vertical coordinate as a float. */
	public float getYF() {
		return yf;
	}

	/**
	 * Sets the horizontal coordinate.
	 * @param x the horizontal coordinate
	 */
	public void setX(int x) {
		setShortAt(2, (short)x);
		xf = x;
	}

	/**
	 * Sets the vertical coordinate.
	 * @param y the vertical coordinate
	 */
	public void setY(int y) {
		setShortAt(0, (short)y);
		yf = y;
	}

	/**
	 * Returns the Point as passed by value: v in the high 16 bits,
	 * h in the low 16 bits.
	 * @return the packed point
	 */
	public int getPoint() {
		return (getY() << 16) | (getX() & 0xffff);
	}

	/**
	 * Returns the point as a QuickTime VR float point: x and y as floats.
	 * @return 8 bytes
	 */
	public byte[] getQTVRFloatPoint() {
		QDPoint p = new QDPoint(new byte[8]);
		p.setFloatAt(0, xf);
		p.setFloatAt(4, yf);
		return p.getBytes();
	}
}

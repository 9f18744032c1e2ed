package quicktime.std.image;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTException;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.util.QTByteObject;

/**
  A QuickTime MatrixRecord: a 3 by 3 matrix that maps a point (x, y) to
  (x', y', w) = (x, y, 1) * M, drawn at (x'/w, y'/w). The entries [0][2],
  [1][2] and [2][2] are Fract (2.30), the others Fixed (16.16), in native
  byte order.
*/
public final class Matrix extends QTByteObject {
	public static final int kNativeSize = 36;

	private static final double kFixed1 = 65536.0, kFract1 = 1073741824.0;

	/**
	*	Create an identity matrix.
	*/
	public Matrix() {
		super(kNativeSize);
		setIntAt(0, 0x10000);
		setIntAt(16, 0x10000);
		setIntAt(32, 0x40000000);
	}

	private Matrix(byte[] b) {
		super(b);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		bytes = new byte[kNativeSize];
		for (int i = 0; i < kNativeSize; i += 4)
			setIntAt(i, in.readInt());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		for (int i = 0; i < kNativeSize; i += 4)
			out.writeInt(getIntAt(i));
	}

	// the nine entries row by row, as doubles
	private double[] values() {
		double[] m = new double[9];
		for (int i = 0; i < 9; i++)
			m[i] = getIntAt(i * 4) / ((i % 3 == 2) ? kFract1 : kFixed1);
		return m;
	}

	private void setValues(double[] m) {
		for (int i = 0; i < 9; i++)
			setIntAt(i * 4, (int)Math.round(m[i] * ((i % 3 == 2) ? kFract1 : kFixed1)));
	}

	// maps x, y through m; returns {x', y'}
	private static double[] map(double[] m, double x, double y) {
		double w = x * m[2] + y * m[5] + m[8];
		return new double[] { (x * m[0] + y * m[3] + m[6]) / w, (x * m[1] + y * m[4] + m[7]) / w };
	}

	/**
	*	Return a copy of this matrix.
	*/
	public Matrix copy() {
		return new Matrix(getBytes());
	}

	/**
	*	Put the inverse of this matrix into <code>result</code>.
	*	@exception QTException if this matrix has no inverse.
	*/
	public void inverse(Matrix result) throws QTException {
		double[] m = values();
		double[] r = {
			m[4] * m[8] - m[5] * m[7], m[2] * m[7] - m[1] * m[8], m[1] * m[5] - m[2] * m[4],
			m[5] * m[6] - m[3] * m[8], m[0] * m[8] - m[2] * m[6], m[2] * m[3] - m[0] * m[5],
			m[3] * m[7] - m[4] * m[6], m[1] * m[6] - m[0] * m[7], m[0] * m[4] - m[1] * m[3]
		};
		double det = m[0] * r[0] + m[1] * r[3] + m[2] * r[6];
		if (det == 0)
			throw new QTException(-50);
		// a homogeneous matrix may be scaled: keep [2][2] at 1 where it can be
		double s = (r[8] != 0) ? r[8] : det;
		for (int i = 0; i < 9; i++)
			r[i] /= s;
		result.setValues(r);
	}

	/**
	*	Transform the rectangle in place to the bounds of its transformed corners.
	*/
	public void transformRect(QDRect r) {
		double[] m = values();
		double x0 = r.getX(), y0 = r.getY(), x1 = x0 + r.getWidth(), y1 = y0 + r.getHeight();
		double[][] p = { map(m, x0, y0), map(m, x1, y0), map(m, x0, y1), map(m, x1, y1) };
		double left = p[0][0], top = p[0][1], right = left, bottom = top;
		for (int i = 1; i < 4; i++) {
			left = Math.min(left, p[i][0]);
			right = Math.max(right, p[i][0]);
			top = Math.min(top, p[i][1]);
			bottom = Math.max(bottom, p[i][1]);
		}
		int x = (int)Math.round(left), y = (int)Math.round(top);
		r.setX(x);
		r.setY(y);
		r.setWidth((int)Math.round(right) - x);
		r.setHeight((int)Math.round(bottom) - y);
	}

	/**
	*	Transform the points in place.
	*/
	public void transformPoints(QDPoint[] pts) {
		double[] m = values();
		for (int i = 0; i < pts.length; i++) {
			double[] p = map(m, pts[i].getX(), pts[i].getY());
			pts[i].setX((int)Math.round(p[0]));
			pts[i].setY((int)Math.round(p[1]));
		}
	}

	/**
	*	Add a translation by dx, dy to this matrix.
	*/
	public void translate(float dx, float dy) {
		double[] m = values();
		for (int i = 0; i < 9; i += 3) {
			m[i] += m[i + 2] * dx;
			m[i + 1] += m[i + 2] * dy;
		}
		setValues(m);
	}

	/**
	*	Return the kind of transformation: 0 identity, 1 translate,
	*	2 scale, 3 scale and translate, 4 linear (rotate or skew),
	*	5 linear and translate, 6 perspective.
	*/
	public short getType() {
		if (getIntAt(8) != 0 || getIntAt(20) != 0 || getIntAt(32) != 0x40000000)
			return 6;
		boolean translated = getIntAt(24) != 0 || getIntAt(28) != 0;
		if (getIntAt(4) != 0 || getIntAt(12) != 0)
			return (short)(translated ? 5 : 4);
		if (getIntAt(0) != 0x10000 || getIntAt(16) != 0x10000)
			return (short)(translated ? 3 : 2);
		return (short)(translated ? 1 : 0);
	}

	/**
	*	Return the horizontal translation.
	*/
	public float getTx() {
		return (float)(getIntAt(24) / kFixed1);
	}

	/**
	*	Set the horizontal translation.
	*/
	public void setTx(float tx) {
		setIntAt(24, (int)Math.round(tx * kFixed1));
	}

	/**
	*	Return the vertical translation.
	*/
	public float getTy() {
		return (float)(getIntAt(28) / kFixed1);
	}

	/**
	*	Set the vertical translation.
	*/
	public void setTy(float ty) {
		setIntAt(28, (int)Math.round(ty * kFixed1));
	}

	/**
	*	Return the horizontal scale.
	*/
	public float getSx() {
		return (float)(getIntAt(0) / kFixed1);
	}

	/**
	*	Set the horizontal scale.
	*/
	public void setSx(float sx) {
		setIntAt(0, (int)Math.round(sx * kFixed1));
	}

	/**
	*	Return the vertical scale.
	*/
	public float getSy() {
		return (float)(getIntAt(16) / kFixed1);
	}

	/**
	*	Set the vertical scale.
	*/
	public void setSy(float sy) {
		setIntAt(16, (int)Math.round(sy * kFixed1));
	}
}

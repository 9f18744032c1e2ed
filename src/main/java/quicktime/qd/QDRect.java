package quicktime.qd;

import java.awt.Dimension;
import java.awt.Rectangle;

import quicktime.util.QTByteObject;

/**
 * A QuickDraw rectangle (Rect): top, left, bottom and right as shorts,
 * in native byte order. Its array is passed to and filled by QuickTime.
 */
public final class QDRect extends QTByteObject {

	/** The size of a Rect. */
	public static final int kNativeSize = 8;

	/**
	 * Creates an empty rectangle at 0,0.
	 */
	public QDRect() {
		super(kNativeSize);
	}

	/**
	 * Creates a rectangle at 0,0 of the given size.
	 * @param width the width
	 * @param height the height
	 */
	public QDRect(int width, int height) {
		this(0, 0, width, height);
	}

	/**
	 * Creates a rectangle.
	 * @param x the left edge
	 * @param y the top edge
	 * @param width the width
	 * @param height the height
	 */
	public QDRect(int x, int y, int width, int height) {
		this();
		set(x, y, width, height);
	}

	/**
	 * Creates a rectangle at 0,0 of the size of a Dimension.
	 * @param d the size
	 */
	public QDRect(Dimension d) {
		this(0, 0, d.width, d.height);
	}

	/**
	 * Creates a rectangle from a java.awt.Rectangle.
	 * @param r the rectangle
	 */
	public QDRect(Rectangle r) {
		this(r.x, r.y, r.width, r.height);
	}

	private QDRect(byte[] b) {
		super(b);
	}

	/**
	 * Creates a rectangle from the bytes of a Rect.
	 * @param b the bytes
	 * @param len the number of bytes to use (8)
	 * @return the rectangle
	 */
	public static QDRect fromArray(byte[] b, int len) {
		QDRect r = new QDRect();
		r.setBytesAt(0, len, b, 0);
		return r;
	}

	/**
	 * Returns the Rect itself, the live array that QuickTime reads and fills.
	 * @return the bytes of the Rect
	 */
	public byte[] getRect() {
		return getBytes();
	}

	/** Returns the left edge. */
	public int getX() {
		return getShortAt(2);
	}

	/** Returns the top edge. */
	public int getY() {
		return getShortAt(0);
	}

	/** Returns the width. */
	public int getWidth() {
		return getShortAt(6) - getShortAt(2);
	}

	/** Returns the height. */
	public int getHeight() {
		return getShortAt(4) - getShortAt(0);
	}

	/**
	 * Moves the left edge, keeping the width.
	 * @param x the left edge
	 */
	public void setX(int x) {
		set(x, getY(), getWidth(), getHeight());
	}

	/**
	 * Moves the top edge, keeping the height.
	 * @param y the top edge
	 */
	public void setY(int y) {
		set(getX(), y, getWidth(), getHeight());
	}

	/**
	 * Sets the width, keeping the left edge.
	 * @param width the width
	 */
	public void setWidth(int width) {
		set(getX(), getY(), width, getHeight());
	}

	/**
	 * Sets the height, keeping the top edge.
	 * @param height the height
	 */
	public void setHeight(int height) {
		set(getX(), getY(), getWidth(), height);
	}

	/**
	 * Moves the rectangle to a location, keeping its size.
	 * @param x the left edge
	 * @param y the top edge
	 */
	public void move(int x, int y) {
		set(x, y, getWidth(), getHeight());
	}

	/**
	 * Returns true if the point is inside the rectangle (the right and
	 * bottom edges are outside).
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	public boolean inside(int x, int y) {
		return x >= getX() && x < getX() + getWidth() && y >= getY() && y < getY() + getHeight();
	}

	/**
	 * Returns the smallest rectangle that holds this and another.
	 * @param r the other rectangle
	 * @return a new rectangle
	 */
	public QDRect union(QDRect r) {
		int left = Math.min(getX(), r.getX());
		int top = Math.min(getY(), r.getY());
		int right = Math.max(getX() + getWidth(), r.getX() + r.getWidth());
		int bottom = Math.max(getY() + getHeight(), r.getY() + r.getHeight());
		return new QDRect(left, top, right - left, bottom - top);
	}

	/**
	 * Returns the rectangle common to this and another; an empty
	 * rectangle at 0,0 if they do not meet.
	 * @param r the other rectangle
	 * @return a new rectangle
	 */
	public QDRect intersection(QDRect r) {
		int left = Math.max(getX(), r.getX());
		int top = Math.max(getY(), r.getY());
		int right = Math.min(getX() + getWidth(), r.getX() + r.getWidth());
		int bottom = Math.min(getY() + getHeight(), r.getY() + r.getHeight());
		if (right <= left || bottom <= top)
			return new QDRect();
		return new QDRect(left, top, right - left, bottom - top);
	}

	/**
	 * Returns a copy of this rectangle.
	 * @return a new rectangle
	 */
	public QDRect copy() {
		return new QDRect(getBytes());
	}

	private void set(int x, int y, int width, int height) {
		setShortAt(0, (short)y);
		setShortAt(2, (short)x);
		setShortAt(4, (short)(y + height));
		setShortAt(6, (short)(x + width));
	}
}

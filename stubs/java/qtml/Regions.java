package qtml;

import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.io.ByteArrayOutputStream;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for QuickDraw's regions. A region is a handle to {rgnSize, rgnBBox}
 * (10 bytes) as in QuickDraw; its shape is kept beside it as an Area of whole
 * pixels, and the bounding box is kept up to date with it. rgnSize is 10 for a
 * rectangle and, for other shapes, the size QuickDraw's own encoding would have
 * (a record per scan line where the shape changes).
 */
public final class Regions {
	private static final Map shapes = new HashMap();

	private Regions() {
	}

	/** Makes a rectangular region and returns its handle. */
	public static int newRegion(int x, int y, int w, int h) {
		int rgn = Memory.newHandle(10);
		set(rgn, new Area(new Rectangle(x, y, w, h)));
		return rgn;
	}

	/** Returns the shape of a region: a copy, free to change. */
	public static synchronized Area shape(int rgn) {
		Area a = (Area)shapes.get(Integer.valueOf(rgn));
		return a == null ? new Area(QuickDraw.rect(Memory.deref(rgn) + 2)) : (Area)a.clone();
	}

	/** Gives a region a new shape. */
	public static synchronized void set(int rgn, Area a) {
		shapes.put(Integer.valueOf(rgn), a);
		int p = Memory.deref(rgn);
		Rectangle b = a.getBounds();
		Memory.set(p, 2, encode(a).length);
		QuickDraw.setRect(p + 2, b.x, b.y, b.width, b.height);
	}

	/**
	 * Returns a shape in QuickDraw's region encoding, big-endian as in a picture:
	 * rgnSize, rgnBBox and, unless it is a rectangle, for each scan line where the
	 * shape changes its v, the h of each change and an end mark, then an end mark.
	 */
	static byte[] encode(Area a) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Rectangle b = a.getBounds();
		int[] header = { 0, b.y, b.x, b.y + b.height, b.x + b.width };
		for (int i = 0; i < header.length; i++)
			put(out, header[i]);
		if (!a.isRectangular() && !a.isEmpty()) {
			List bands = bands(a);
			List above = new ArrayList();
			for (int i = 0; i <= bands.size(); i++) {
				List below = i < bands.size() ? (List)((Object[])bands.get(i))[1] : new ArrayList();
				TreeSet changes = new TreeSet();
				for (int k = 0; k < 2; k++)
					for (Iterator e = ((List)(k == 0 ? above : below)).iterator(); e.hasNext();) {
						int[] s = (int[])e.next();
						for (int j = 0; j < 2; j++)
							if (!changes.remove(Integer.valueOf(s[j])))
								changes.add(Integer.valueOf(s[j]));
					}
				if (!changes.isEmpty()) {
					Rectangle band = (Rectangle)((Object[])bands.get(Math.min(i, bands.size() - 1)))[0];
					put(out, i < bands.size() ? band.y : band.y + band.height);
					for (Iterator x = changes.iterator(); x.hasNext();)
						put(out, ((Integer)x.next()).intValue());
					put(out, END);
				}
				above = below;
			}
			put(out, END);
		}
		byte[] r = out.toByteArray();
		r[0] = (byte)(r.length >> 8);
		r[1] = (byte)r.length;
		return r;
	}

	/** The end mark of a scan line and of a region in QuickDraw's encoding. */
	private static final int END = 0x7fff;

	private static void put(ByteArrayOutputStream out, int v) {
		out.write(v >> 8);
		out.write(v);
	}

	private static int get(byte[] b, int off) {
		return (short)((b[off] & 0xff) << 8 | b[off + 1] & 0xff);
	}

	/** Returns the shape of a region in QuickDraw's encoding, big-endian, at off in b: between one scan line and the next, the h of the changes so far, in pairs, bound its pixels. */
	static Area decode(byte[] b, int off) {
		Rectangle box = new Rectangle(get(b, off + 4), get(b, off + 2), 0, 0);
		box.add(get(b, off + 8), get(b, off + 6));
		if (get(b, off) <= 10)
			return new Area(box);
		Path2D.Double path = new Path2D.Double();
		TreeSet xs = new TreeSet();
		int p = off + 10, top = 0;
		for (int v; (v = get(b, p)) != END; p += 2, top = v) {
			for (Iterator x = xs.iterator(); x.hasNext();) {
				int left = ((Integer)x.next()).intValue(), right = ((Integer)x.next()).intValue();
				path.append(new Rectangle(left, top, right - left, v - top), false);
			}
			for (p += 2; get(b, p) != END; p += 2)
				if (!xs.remove(Integer.valueOf(get(b, p))))
					xs.add(Integer.valueOf(get(b, p)));
		}
		return new Area(path);
	}

	/**
	 * Cuts a shape into horizontal bands where it does not change: each is
	 * {Rectangle band, List of int[] {left, right}}, top to bottom; a band
	 * may be empty.
	 */
	private static List bands(Area a) {
		TreeSet ys = new TreeSet();
		double[] c = new double[6];
		for (PathIterator i = a.getPathIterator(null); !i.isDone(); i.next())
			if (i.currentSegment(c) != PathIterator.SEG_CLOSE)
				ys.add(Integer.valueOf((int)Math.round(c[1])));
		Rectangle box = a.getBounds();
		List bands = new ArrayList();
		Integer[] y = (Integer[])ys.toArray(new Integer[ys.size()]);
		for (int i = 0; i + 1 < y.length; i++) {
			Rectangle band = new Rectangle(box.x, y[i].intValue(), box.width, y[i + 1].intValue() - y[i].intValue());
			Area strip = new Area(band);
			strip.intersect(a);
			bands.add(new Object[] { band, spans(strip) });
		}
		return bands;
	}

	/** Returns the {left, right} spans of a shape that is one band high, left to right. */
	private static List spans(Area strip) {
		TreeSet edges = new TreeSet();
		double[] c = new double[6];
		for (PathIterator i = strip.getPathIterator(null); !i.isDone(); i.next())
			if (i.currentSegment(c) != PathIterator.SEG_CLOSE)
				edges.add(Integer.valueOf((int)Math.round(c[0])));
		List spans = new ArrayList();
		Integer left = null;
		Rectangle b = strip.getBounds();
		for (Iterator x = edges.iterator(); x.hasNext();) {
			Integer right = (Integer)x.next();
			if (left != null && strip.contains((left.intValue() + right.intValue()) / 2.0, b.getCenterY())) {
				int[] last = spans.isEmpty() ? null : (int[])spans.get(spans.size() - 1);
				if (last != null && last[1] == left.intValue())
					last[1] = right.intValue();
				else
					spans.add(new int[] { left.intValue(), right.intValue() });
			}
			left = right;
		}
		return spans;
	}

	/** Returns the rectangles a shape is made of, band by band. */
	static List rects(Area a) {
		List rects = new ArrayList();
		for (Iterator i = bands(a).iterator(); i.hasNext();) {
			Object[] band = (Object[])i.next();
			Rectangle r = (Rectangle)band[0];
			for (Iterator s = ((List)band[1]).iterator(); s.hasNext();) {
				int[] span = (int[])s.next();
				rects.add(new Rectangle(span[0], r.y, span[1] - span[0], r.height));
			}
		}
		return rects;
	}

	/**
	 * Returns a shape moved in by dh on the left and right and dv on the top and
	 * bottom; negative amounts move it out.
	 */
	static Area inset(Area a, int dh, int dv) {
		return grow(grow(a, -dh, 0), 0, -dv);
	}

	/** Grows a shape by dh on each side and dv on top and bottom (one of them 0), or shrinks it if negative. */
	private static Area grow(Area a, int dh, int dv) {
		if (dh == 0 && dv == 0 || a.isEmpty())
			return a;
		if (dh < 0 || dv < 0) {
			// shrinking: what the outside, grown, leaves
			Rectangle box = a.getBounds();
			box.grow(1 - dh, 1 - dv);
			Area outside = new Area(box);
			outside.subtract(a);
			Area r = (Area)a.clone();
			r.subtract(grow(outside, -dh, -dv));
			return r;
		}
		Area r = new Area();
		for (Iterator i = rects(a).iterator(); i.hasNext();) {
			Rectangle rect = (Rectangle)i.next();
			rect.grow(dh, dv);
			r.add(new Area(rect));
		}
		return r;
	}

	/** Disposes of a region. */
	public static synchronized void DisposeRgn(int rgn) {
		if (rgn == 0 || Memory.handleSize(rgn) < 0)
			return;
		shapes.remove(Integer.valueOf(rgn));
		Memory.disposeHandle(rgn);
	}

	/** Makes an empty region. */
	public static int NewRgn() {
		return newRegion(0, 0, 0, 0);
	}

	public static void SetEmptyRgn(int rgn) {
		set(rgn, new Area());
	}

	public static void RectRgn(int rgn, byte[] rect) {
		set(rgn, new Area(QuickDraw.rect(rect)));
	}

	public static void SetRectRgn(int rgn, short left, short top, short right, short bottom) {
		set(rgn, new Area(new Rectangle(left, top, right - left, bottom - top)));
	}

	public static void MacSetRectRgn(int rgn, short left, short top, short right, short bottom) {
		SetRectRgn(rgn, left, top, right, bottom);
	}

	public static void CopyRgn(int srcRgn, int dstRgn) {
		set(dstRgn, shape(srcRgn));
	}

	public static void MacCopyRgn(int srcRgn, int dstRgn) {
		CopyRgn(srcRgn, dstRgn);
	}

	public static void OffsetRgn(int rgn, short dh, short dv) {
		set(rgn, shape(rgn).createTransformedArea(AffineTransform.getTranslateInstance(dh, dv)));
	}

	public static void MacOffsetRgn(int rgn, short dh, short dv) {
		OffsetRgn(rgn, dh, dv);
	}

	public static void InsetRgn(int rgn, short dh, short dv) {
		set(rgn, inset(shape(rgn), dh, dv));
	}

	public static void SectRgn(int srcRgnA, int srcRgnB, int dstRgn) {
		Area a = shape(srcRgnA);
		a.intersect(shape(srcRgnB));
		set(dstRgn, a);
	}

	public static void UnionRgn(int srcRgnA, int srcRgnB, int dstRgn) {
		Area a = shape(srcRgnA);
		a.add(shape(srcRgnB));
		set(dstRgn, a);
	}

	public static void MacUnionRgn(int srcRgnA, int srcRgnB, int dstRgn) {
		UnionRgn(srcRgnA, srcRgnB, dstRgn);
	}

	/** Puts what is in srcRgnA and not in srcRgnB into dstRgn. */
	public static void DiffRgn(int srcRgnA, int srcRgnB, int dstRgn) {
		Area a = shape(srcRgnA);
		a.subtract(shape(srcRgnB));
		set(dstRgn, a);
	}

	public static void XorRgn(int srcRgnA, int srcRgnB, int dstRgn) {
		Area a = shape(srcRgnA);
		a.exclusiveOr(shape(srcRgnB));
		set(dstRgn, a);
	}

	public static void MacXorRgn(int srcRgnA, int srcRgnB, int dstRgn) {
		XorRgn(srcRgnA, srcRgnB, dstRgn);
	}

	public static byte EqualRgn(int rgnA, int rgnB) {
		return shape(rgnA).equals(shape(rgnB)) ? (byte)1 : 0;
	}

	public static byte MacEqualRgn(int rgnA, int rgnB) {
		return EqualRgn(rgnA, rgnB);
	}

	public static byte EmptyRgn(int rgn) {
		return shape(rgn).isEmpty() ? (byte)1 : 0;
	}

	/** Whether a rectangle and a region share a pixel. */
	public static byte RectInRgn(byte[] rect, int rgn) {
		Rectangle r = QuickDraw.rect(rect);
		return !r.isEmpty() && shape(rgn).intersects(r) ? (byte)1 : 0;
	}

	/** Whether the pixel at a point (v in the high 16 bits, h in the low) is in a region. */
	public static byte PtInRgn(int pt, int rgn) {
		return shape(rgn).contains((short)pt + 0.5, (pt >> 16) + 0.5) ? (byte)1 : 0;
	}

	/** Maps a region from the rectangle src to dst, as MapPt maps each of its points. */
	public static void MapRgn(int rgn, byte[] srcRect, byte[] dstRect) {
		Rectangle src = QuickDraw.rect(srcRect), dst = QuickDraw.rect(dstRect);
		if (src.width > 0 && src.height > 0)
			set(rgn, map(shape(rgn), src, dst));
	}

	/** Maps a shape from the rectangle src to dst, rectangle by rectangle. */
	static Area map(Area shape, Rectangle src, Rectangle dst) {
		Area a = new Area();
		for (Iterator i = rects(shape).iterator(); i.hasNext();) {
			Rectangle r = (Rectangle)i.next();
			int left = mapH(r.x, src, dst), top = mapV(r.y, src, dst);
			a.add(new Area(new Rectangle(left, top, mapH(r.x + r.width, src, dst) - left, mapV(r.y + r.height, src, dst) - top)));
		}
		return a;
	}

	static int mapH(int h, Rectangle src, Rectangle dst) {
		return dst.x + (h - src.x) * dst.width / src.width;
	}

	static int mapV(int v, Rectangle src, Rectangle dst) {
		return dst.y + (v - src.y) * dst.height / src.height;
	}

	/** Error code: a PixMap deeper than 1 bit. */
	private static final short pixmapTooDeepErr = -148;

	/**
	 * Makes a region of the set pixels of a bitmap: a BitMap {baseAddr, rowBytes, bounds}
	 * or a 1-bit PixMap (a PixMap's rowBytes has its high bit set); pixmapTooDeepErr
	 * for a deeper PixMap.
	 */
	public static short BitMapToRegion(int rgn, int bitMap) {
		int base = (int)Memory.get(bitMap, 4), rowBytes = (int)Memory.get(bitMap + 4, 2);
		if ((rowBytes & 0x8000) != 0 && Memory.get(bitMap + 32, 2) != 1)
			return pixmapTooDeepErr;
		rowBytes &= 0x3fff;
		Rectangle b = QuickDraw.rect(bitMap + 6);
		Path2D.Double path = new Path2D.Double();
		for (int y = 0; y < b.height; y++)
			for (int x = 0, run = 0; x <= b.width; x++)
				if (x < b.width && (Memory.get(base + y * rowBytes + x / 8, 1) & 0x80 >> x % 8) != 0)
					run++;
				else if (run > 0) {
					path.append(new Rectangle(b.x + x - run, b.y + y, run, 1), false);
					run = 0;
				}
		set(rgn, new Area(path));
		return 0;
	}
}

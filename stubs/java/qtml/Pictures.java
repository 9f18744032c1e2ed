package qtml;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for QuickDraw's pictures and the Image Compression Manager's picture
 * functions. A picture is a handle in PICT version 2's layout, big-endian: picSize,
 * picFrame, the version and header opcodes, then one opcode (and its data) for each
 * thing drawn while it was open in a port (picSave at 104 of the port): colours
 * (RGBFgCol, RGBBkCol), pen size (PnSize), corner size (OvSize), lines (Line), the
 * frame, paint, erase and invert opcodes of rects, round rects, ovals, arcs, polygons
 * and regions, and pixel images (DirectBitsRect, 32-bit, unpacked); then OpEndPic.
 * As in QuickDraw, a port hides its pen while it records, and drawing a picture plays
 * its opcodes mapped from its frame to the rect it is drawn in.
 */
public final class Pictures {
	/** Error code: the picture's data is not a picture that can be drawn. */
	private static final short pictureDataErr = -11005, paramErr = -50;
	private static final int PIC_SAVE = 104, OP_END_PIC = 0x00FF, DIRECT_BITS_RECT = 0x009A;

	private Pictures() {
	}

	// ---- recording

	/** Whether a port records a picture. */
	static boolean recording(int port) {
		return Memory.get(port + PIC_SAVE, 4) != 0;
	}

	/** Appends an opcode and its data to the picture the port records; false if it records none. */
	static boolean record(int port, int op, byte[] data) {
		int pict = (int)Memory.get(port + PIC_SAVE, 4);
		if (pict == 0)
			return false;
		append(pict, shorts(new int[] { op }));
		append(pict, data);
		return true;
	}

	/** Records a rect, round rect (after its corner size), oval or arc (with its angles a and b); false if the port records no picture. */
	static boolean record(int port, int op, byte[] rect, int a, int b) {
		if (!recording(port))
			return false;
		if ((op & 0xf0) == QuickDraw.RRECT)
			record(port, 0x0B, shorts(new int[] { b, a }));
		int[] r = { (short)Memory.get(rect, 0, 2), (short)Memory.get(rect, 2, 2), (short)Memory.get(rect, 4, 2), (short)Memory.get(rect, 6, 2), a, b };
		byte[] data = shorts(r);
		return record(port, op, (op & 0xf0) == QuickDraw.ARC ? data : Arrays.copyOf(data, 8));
	}

	/** Returns values as big-endian shorts. */
	static byte[] shorts(int[] v) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < v.length; i++) {
			out.write(v[i] >> 8);
			out.write(v[i]);
		}
		return out.toByteArray();
	}

	/** Returns the shorts of size bytes of memory (a colour, a polygon), big-endian. */
	private static byte[] shortsAt(int addr, int size) {
		int[] v = new int[size / 2];
		for (int i = 0; i < v.length; i++)
			v[i] = (int)Memory.get(addr + 2 * i, 2);
		return shorts(v);
	}

	/** Returns the RGBColor at addr, big-endian. */
	static byte[] color(int addr) {
		return shortsAt(addr, 6);
	}

	/** Returns a polygon's data, big-endian. */
	static byte[] poly(int poly) {
		return shortsAt(Memory.deref(poly), Memory.handleSize(poly));
	}

	private static void append(int h, byte[] data) {
		int size = Memory.handleSize(h);
		Memory.setHandleSize(h, size + data.length);
		Memory.write(Memory.deref(h) + size, data, 0, data.length);
	}

	/** Returns a picture's start: picSize (set on closing), picFrame, the version opcode and the header opcode with the source rect and resolution. */
	private static byte[] header(Rectangle frame, int hRes, int vRes) {
		int[] r = { frame.y, frame.x, frame.y + frame.height, frame.x + frame.width };
		return shorts(new int[] { 0, r[0], r[1], r[2], r[3], 0x0011, 0x02FF, 0x0C00, -2, 0,
				hRes >> 16, hRes, vRes >> 16, vRes, r[0], r[1], r[2], r[3], 0, 0 });
	}

	/**
	 * Opens a picture in the current port with OpenCPicParams {srcRect, hRes, vRes, version,
	 * reserved}: it records the port's colours and pen size, then what is drawn, and the
	 * port's pen is hidden until ClosePicture.
	 */
	public static int OpenCPicture(byte[] params) {
		int port = QuickDraw.currentPort();
		if (port == 0) {
			QuickDraw.error(paramErr);
			return 0;
		}
		int pict = Memory.newHandle(0);
		append(pict, header(QuickDraw.rect(params), (int)Memory.get(params, 8, 4), (int)Memory.get(params, 12, 4)));
		Memory.set(port + PIC_SAVE, 4, pict);
		Point pen = QuickDraw.pen(port);
		record(port, 0x1A, color(port + 36));
		record(port, 0x1B, color(port + 42));
		record(port, 0x07, shorts(new int[] { pen.y, pen.x }));
		QuickDraw.error((short)0);
		return pict;
	}

	/** Ends the picture the current port records: OpEndPic, and picSize (the low word of its size). */
	public static void ClosePicture() {
		int port = QuickDraw.currentPort();
		int pict = port == 0 ? 0 : (int)Memory.get(port + PIC_SAVE, 4);
		if (pict == 0)
			return;
		finish(pict, shorts(new int[] { OP_END_PIC }));
		Memory.set(port + PIC_SAVE, 4, 0);
	}

	/** Appends the last bytes of a picture and sets its picSize. */
	private static void finish(int pict, byte[] end) {
		append(pict, end);
		byte[] size = shorts(new int[] { Memory.handleSize(pict) });
		Memory.write(Memory.deref(pict), size, 0, 2);
	}

	/** Makes a handle hold the bytes given. */
	private static void set(int h, byte[] b) {
		Memory.setHandleSize(h, 0);
		append(h, b);
	}

	// ---- playing

	private static int get(byte[] b, int off) {
		return (short)((b[off] & 0xff) << 8 | b[off + 1] & 0xff);
	}

	private static Rectangle rect(byte[] b, int off) {
		Rectangle r = new Rectangle(get(b, off + 2), get(b, off), 0, 0);
		r.add(get(b, off + 6), get(b, off + 4));
		return r;
	}

	/** Returns the bytes of a picture that can be drawn (PICT version 2 with a frame), or null. */
	private static byte[] bytes(int pict) {
		byte[] b = pict != 0 && Memory.isHandle(pict) ? Memory.handleBytes(pict) : new byte[0];
		return b.length >= 16 && get(b, 10) == 0x0011 && get(b, 12) == 0x02FF && !rect(b, 2).isEmpty() ? b : null;
	}

	/** Draws a picture into the current port, scaled from its frame to dstRect; QDError tells pictureDataErr if it is none. */
	public static void DrawPicture(int pict, byte[] dstRect) {
		QuickDraw.error(draw(pict, QuickDraw.rect(dstRect), null));
	}

	/** Draws a picture with only what falls inside the trim mask (a region in the port's coordinates, 0 for none). */
	public static short DrawTrimmedPicture(int pict, byte[] dstRect, int trimMask, short doDither, int reserved) {
		return QuickDraw.error(draw(pict, QuickDraw.rect(dstRect), trimMask == 0 ? null : Regions.shape(trimMask)));
	}

	/** Scales a size (pen, corner) of a picture to the rect it is drawn in; what is not 0 stays at least 1. */
	private static int scale(int n, int to, int from) {
		return n == 0 ? 0 : Math.max(1, n * to / from);
	}

	/** Writes the rect of the picture at off in b, mapped from the frame to dst, into a QDRect's bytes. */
	private static byte[] map(byte[] b, int off, Rectangle frame, Rectangle dst) {
		Rectangle r = rect(b, off);
		int left = Regions.mapH(r.x, frame, dst), top = Regions.mapV(r.y, frame, dst);
		byte[] q = new byte[8];
		QuickDraw.rect(new Rectangle(left, top, Regions.mapH(r.x + r.width, frame, dst) - left, Regions.mapV(r.y + r.height, frame, dst) - top), q);
		return q;
	}

	/**
	 * Plays a picture into the current port, mapped from its frame to dst and clipped
	 * also to mask if there is one. It starts with QuickDraw's pen and colours and
	 * leaves the port's own as they were.
	 */
	private static short draw(int pict, Rectangle dst, Area mask) {
		int port = QuickDraw.currentPort();
		byte[] b = bytes(pict);
		if (b == null || port == 0)
			return b == null ? pictureDataErr : paramErr;
		Rectangle frame = rect(b, 2);
		byte[] state = Memory.bytes(port + 36, 22);
		int clip = (int)Memory.get(port + 28, 4);
		Area clipShape = Regions.shape(clip);
		if (mask != null) {
			Area a = (Area)clipShape.clone();
			a.intersect(mask);
			Regions.set(clip, a);
		}
		QuickDraw.setColor(port + 36, java.awt.Color.black);
		QuickDraw.setColor(port + 42, java.awt.Color.white);
		Memory.set(port + 52, 4, 0x10001);
		short err = 0;
		try {
			int ovalWidth = 0, ovalHeight = 0;
			for (int p = 14, op; err == 0 && (op = get(b, p) & 0xffff) != OP_END_PIC;) {
				p += 2;
				int shape = op & 0xf0, verb = op & 15;
				if (op == 0x0C00)
					p += 24;
				else if (op == 0x07 || op == 0x0B) {
					int h = scale(get(b, p + 2), dst.width, frame.width), v = scale(get(b, p), dst.height, frame.height);
					if (op == 0x0B) {
						ovalWidth = h;
						ovalHeight = v;
					} else
						QuickDraw.PenSize((short)h, (short)v);
					p += 4;
				} else if (op == 0x1A || op == 0x1B) {
					for (int i = 0; i < 3; i++)
						Memory.set(port + (op == 0x1A ? 36 : 42) + 2 * i, 2, get(b, p + 2 * i));
					p += 6;
				} else if (op == 0x20) {
					QuickDraw.MoveTo((short)Regions.mapH(get(b, p + 2), frame, dst), (short)Regions.mapV(get(b, p), frame, dst));
					QuickDraw.lineTo(Regions.mapH(get(b, p + 6), frame, dst), Regions.mapV(get(b, p + 4), frame, dst));
					p += 8;
				} else if (op == DIRECT_BITS_RECT) {
					if ((p = bits(port, b, p, frame, dst)) < 0)
						err = pictureDataErr;
				} else if (verb > QuickDraw.INVERT)
					err = pictureDataErr;
				else if (shape == QuickDraw.RECT || shape == QuickDraw.RRECT || shape == QuickDraw.OVAL || shape == QuickDraw.ARC) {
					QuickDraw.draw(op, map(b, p, frame, dst), shape == QuickDraw.ARC ? get(b, p + 8) : ovalWidth,
							shape == QuickDraw.ARC ? get(b, p + 10) : ovalHeight);
					p += shape == QuickDraw.ARC ? 12 : 8;
				} else if (shape == QuickDraw.POLY) {
					int poly = Memory.newHandle(10);
					Memory.set(Memory.deref(poly), 2, 10);
					for (int i = p + 10; i < p + get(b, p); i += 4)
						QuickDraw.addPoint(poly, new Point(Regions.mapH(get(b, i + 2), frame, dst), Regions.mapV(get(b, i), frame, dst)));
					QuickDraw.poly(verb, poly);
					QuickDraw.KillPoly(poly);
					p += get(b, p);
				} else if (shape == QuickDraw.RGN) {
					int rgn = Regions.NewRgn();
					Regions.set(rgn, Regions.map(Regions.decode(b, p), frame, dst));
					QuickDraw.rgn(verb, rgn);
					Regions.DisposeRgn(rgn);
					p += get(b, p) & 0xffff;
				} else if (op != 0)
					err = pictureDataErr;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			err = pictureDataErr;
		}
		Memory.write(port + 36, state, 0, state.length);
		Regions.set(clip, clipShape);
		return err;
	}

	// ---- pixel images

	/**
	 * Draws the DirectBitsRect at p in b {baseAddr, PixMap less baseAddr, srcRect, dstRect,
	 * mode, rows} (32 bits, unpacked) into the port, its dstRect mapped from the frame to dst,
	 * and returns where its data ends, or -1 if it holds other pixels.
	 */
	private static int bits(int port, byte[] b, int p, Rectangle frame, Rectangle dst) {
		int rowBytes = get(b, p + 4) & 0x3fff;
		Rectangle bounds = rect(b, p + 6), src = rect(b, p + 50);
		if (get(b, p + 32) != 32 || get(b, p + 16) != 1)
			return -1;
		BufferedImage img = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < bounds.height; y++)
			for (int x = 0, i = p + 68 + y * rowBytes + 4 * x; x < bounds.width; x++, i += 4)
				img.setRGB(x, y, (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff);
		Rectangle to = QuickDraw.rect(map(b, p + 58, frame, dst));
		Graphics2D g = QuickDraw.graphics(port);
		g.drawImage(img, to.x, to.y, to.x + to.width, to.y + to.height, src.x - bounds.x, src.y - bounds.y,
				src.x - bounds.x + src.width, src.y - bounds.y + src.height, null);
		g.dispose();
		QuickDraw.changed(port);
		return p + 68 + rowBytes * bounds.height;
	}

	/** Returns a picture of an image drawn into a frame: one DirectBitsRect of its 32-bit pixels, unpacked. */
	static byte[] picture(BufferedImage img, Rectangle frame) {
		int w = img.getWidth(), h = img.getHeight();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header(frame, 72 << 16, 72 << 16));
		out.writeBytes(shorts(new int[] { DIRECT_BITS_RECT, 0, 0xFF, 0x8000 | 4 * w, 0, 0, h, w, 0, 1, 0, 0, 72, 0, 72, 0,
				16, 32, 3, 8, 0, 0, 0, 0, 0, 0, 0, 0, h, w, frame.y, frame.x, frame.y + frame.height, frame.x + frame.width, 0 }));
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int rgb = img.getRGB(x, y);
				out.write(0);
				out.write(rgb >> 16);
				out.write(rgb >> 8);
				out.write(rgb);
			}
		out.writeBytes(shorts(new int[] { OP_END_PIC }));
		byte[] b = out.toByteArray();
		b[0] = (byte)(b.length >> 8);
		b[1] = (byte)b.length;
		return b;
	}

	/** Draws a picture at its own frame into a new image; null if it cannot be drawn. */
	private static BufferedImage render(int pict) {
		byte[] b = bytes(pict);
		if (b == null)
			return null;
		Rectangle frame = rect(b, 2);
		int port = QuickDraw.newPort(QuickDraw.kBGRA, frame, true), saved = QuickDraw.currentPort, device = QuickDraw.currentDevice;
		QuickDraw.SetGWorld(port, 0);
		short err = draw(pict, frame, null);
		QuickDraw.SetGWorld(saved, device);
		BufferedImage img = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
		img.createGraphics().drawImage(QuickDraw.image(port), 0, 0, null);
		QuickDraw.DisposeGWorld(port);
		return err == 0 ? img : null;
	}

	/** Makes dst a thumbnail of an image: a picture of it scaled to fit size x size. */
	private static short thumbnail(BufferedImage src, int size, int dst) {
		if (src == null)
			return QuickDraw.error(pictureDataErr);
		double f = Math.min((double)size / src.getWidth(), (double)size / src.getHeight());
		int w = Math.max(1, (int)Math.round(src.getWidth() * f)), h = Math.max(1, (int)Math.round(src.getHeight() * f));
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = t.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		set(dst, picture(t, new Rectangle(0, 0, w, h)));
		return QuickDraw.error((short)0);
	}

	/** Makes dstPic a thumbnail of the part rect of a PixMap's pixels (rect in its bounds' coordinates). */
	public static short MakeThumbnailFromPixMap(int pixMap, byte[] rect, short size, int dstPic, int depth) {
		Rectangle b = QuickDraw.rect(Memory.deref(pixMap) + 6), r = QuickDraw.rect(rect).intersection(b);
		if (r.isEmpty())
			return QuickDraw.error(paramErr);
		return thumbnail(QuickDraw.pixels(pixMap).getSubimage(r.x - b.x, r.y - b.y, r.width, r.height), size, dstPic);
	}

	/** Makes dst a thumbnail of a picture drawn at its frame. */
	public static short MakeThumbnailFromPicture(int src, int size, int dst, int depth) {
		return thumbnail(render(src), size, dst);
	}

	/** Compresses a picture: here, as the codecs copy raw pixels, a picture of its pixels at its frame. */
	public static short CompressPicture(int srcPic, int dstPic, int quality, int codecType) {
		BufferedImage img = render(srcPic);
		if (img == null)
			return QuickDraw.error(pictureDataErr);
		set(dstPic, picture(img, rect(bytes(srcPic), 2)));
		return QuickDraw.error((short)0);
	}

	/** Compresses a picture as CompressPicture does; the depth, colour table, dithering and compressor make no difference to raw pixels. */
	public static short FCompressPicture(int srcPic, int dstPic, short colorDepth, int ctable, int quality, short doDither,
			short compressAgain, int progressProc, int codecType, int compressor) {
		return CompressPicture(srcPic, dstPic, quality, codecType);
	}
}

package qtml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sun.awt.Win32DrawingSurface;

/**
 * Stand-in for QuickDraw and QTML's port associations. A port (GWorld) is a
 * CGrafPort in the simulated memory: portPixMap at 2, portVersion at 6 (0xC001
 * offscreen, 0xC000 for a window), portRect at 16, visRgn at 24, clipRgn at 28,
 * rgbFgColor at 36, rgbBkColor at 42, pnLoc at 48 and pnSize at 52 (each {v, h}),
 * pnMode at 56 and polySave (the polygon being recorded) at 100.
 * Its PixMap handle holds baseAddr at 0, rowBytes at 4, bounds at 6, pixelSize
 * at 32 and pixelFormat at 38. Pixels are 'BGRA' (the default: a little-endian
 * int is ARGB), 32 (k32ARGBPixelFormat: bytes A, R, G, B) or 1 (monochrome, a set
 * bit is black). A port associated with a window shows its pixels in that AWT
 * component whenever something is drawn into it, and follows its size.
 * <p>
 * Drawing goes through Java 2D into {@link #image}, in the port's local
 * coordinates and clipped to its clip and visible regions ({@link #graphics}),
 * then {@link #changed} shows it; the other managers draw so too. The current port and device are {@link #currentPort}
 * and {@link #currentDevice}, one pair for all threads as in QuickDraw; until
 * SetGWorld sets a port the current port is the screen's, which no window shows.
 */
public final class QuickDraw {
	static final int kBGRA = 0x42475241, k32ARGB = 32, k1Monochrome = 1;
	private static final int PORT_SIZE = 108, PIXMAP_SIZE = 50;
	/** Error codes: paramErr, cDepthErr (a pixel format that is not supported). */
	private static final short paramErr = -50, cDepthErr = -157;
	/** The clip region of a new port: QuickDraw's wide-open rectangle. */
	private static final Rectangle WIDE_OPEN = new Rectangle(-32768, -32768, 65535, 65535);
	/** patCopy, the pen mode of a new port. */
	private static final int patCopy = 8;

	/** Port address to the window's component, for ports associated with a window. */
	private static final Map windows = new HashMap();
	/** Window handle to port. */
	private static final Map windowPorts = new HashMap();

	/** The current port and device, as SetGWorld set them. */
	static volatile int currentPort, currentDevice;
	private static int screenPort;

	private static short lastError;

	private QuickDraw() {
	}

	// ---- ports

	/** Makes a port of w x h pixels in 'BGRA', offscreen or for a window, and returns its address. */
	public static int newPort(int w, int h, boolean offscreen) {
		return newPort(kBGRA, new Rectangle(0, 0, w, h), offscreen);
	}

	/** Makes a port with the pixel format and bounds (portRect and PixMap bounds), and returns its address. */
	static synchronized int newPort(int format, Rectangle bounds, boolean offscreen) {
		int port = Memory.alloc(PORT_SIZE);
		int pm = Memory.newHandle(PIXMAP_SIZE);
		Memory.set(port + 2, 4, pm);
		Memory.set(port + 6, 2, offscreen ? 0xC001 : 0xC000);
		Memory.set(port + 24, 4, Regions.newRegion(bounds.x, bounds.y, bounds.width, bounds.height));
		Memory.set(port + 28, 4, Regions.newRegion(WIDE_OPEN.x, WIDE_OPEN.y, WIDE_OPEN.width, WIDE_OPEN.height));
		setColor(port + 42, Color.white);
		penNormal(port);
		int p = Memory.deref(pm);
		boolean mono = format == k1Monochrome;
		Memory.set(p + 14, 2, 4); // pmVersion
		Memory.set(p + 22, 4, 72 << 16); // hRes
		Memory.set(p + 26, 4, 72 << 16); // vRes
		Memory.set(p + 30, 2, mono ? 0 : 16); // pixelType: indexed or RGBDirect
		Memory.set(p + 32, 2, mono ? 1 : 32);
		Memory.set(p + 34, 2, mono ? 1 : 3); // cmpCount
		Memory.set(p + 36, 2, mono ? 1 : 8); // cmpSize
		Memory.set(p + 38, 4, format);
		setSize(port, bounds);
		return port;
	}

	/** Whether addr is a port that has not been disposed of. */
	public static boolean isPort(int addr) {
		return addr != 0 && Memory.size(addr) == PORT_SIZE;
	}

	/** Gives a port new pixel memory of w x h pixels at 0,0. */
	static void setSize(int port, int w, int h) {
		setSize(port, new Rectangle(0, 0, w, h));
	}

	/**
	 * Gives a port new pixel memory for bounds, white, as a window's is when it
	 * changes size; its portRect, PixMap bounds and visRgn become bounds.
	 */
	static synchronized void setSize(int port, Rectangle bounds) {
		int p = Memory.deref(pixMap(port));
		int old = (int)Memory.get(p, 4);
		int depth = (int)Memory.get(p + 32, 2);
		int rowBytes = (Math.max(bounds.width, 1) * depth + 31) / 32 * 4;
		int base = Memory.alloc(rowBytes * Math.max(bounds.height, 1));
		Arrays.fill(Memory.array(base), depth == 1 ? 0 : (byte)0xff);
		Memory.set(p, 4, base);
		Memory.set(p + 4, 2, 0x8000 | rowBytes);
		setRect(p + 6, bounds.x, bounds.y, bounds.width, bounds.height);
		setRect(port + 16, bounds.x, bounds.y, bounds.width, bounds.height);
		Regions.set((int)Memory.get(port + 24, 4), new Area(bounds));
		if (old != 0)
			Memory.free(old);
	}

	/** Stores a Rect {top, left, bottom, right} at addr. */
	static void setRect(int addr, int x, int y, int w, int h) {
		byte[] b = new byte[8];
		rect(new Rectangle(x, y, w, h), b);
		Memory.write(addr, b, 0, 8);
	}

	/** Reads the Rect at addr. */
	static Rectangle rect(int addr) {
		return rect(Memory.bytes(addr, 8));
	}

	/** Reads a Rect from a byte array (a QDRect). */
	static Rectangle rect(byte[] r) {
		int top = (short)Memory.get(r, 0, 2), left = (short)Memory.get(r, 2, 2);
		return new Rectangle(left, top, (short)Memory.get(r, 6, 2) - left, (short)Memory.get(r, 4, 2) - top);
	}

	/** Writes a Rect into a byte array (a QDRect). */
	static void rect(Rectangle r, byte[] b) {
		Memory.set(b, 0, 2, r.y);
		Memory.set(b, 2, 2, r.x);
		Memory.set(b, 4, 2, r.y + r.height);
		Memory.set(b, 6, 2, r.x + r.width);
	}

	static int pixMap(int port) {
		return (int)Memory.get(port + 2, 4);
	}

	/** Returns the port's portRect. */
	public static Rectangle bounds(int port) {
		return rect(port + 16);
	}

	/**
	 * Returns an image that shares the port's pixel memory: drawing into it draws
	 * into the port. Its pixel 0,0 is the top-left of the PixMap's bounds.
	 * @param port a port (see isPort)
	 */
	public static synchronized BufferedImage image(int port) {
		int p = Memory.deref(pixMap(port));
		int base = (int)Memory.get(p, 4);
		int rowBytes = (int)Memory.get(p + 4, 2) & 0x3fff;
		int format = (int)Memory.get(p + 38, 4);
		Rectangle b = rect(p + 6);
		int w = Math.max(b.width, 1), h = Math.max(b.height, 1);
		DataBufferByte data = new DataBufferByte(Memory.array(base), Memory.size(base));
		if (format == k1Monochrome) {
			byte[] bw = { -1, 0 };
			WritableRaster raster = Raster.createWritableRaster(new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, 1, rowBytes, 0),
					data, new Point(0, 0));
			return new BufferedImage(new IndexColorModel(1, 2, bw, bw, bw), raster, false, null);
		}
		int[] bands = format == k32ARGB ? new int[] { 1, 2, 3, 0 } : new int[] { 2, 1, 0, 3 };
		WritableRaster raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
				w, h, 4, rowBytes, bands), data, new Point(0, 0));
		ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		return new BufferedImage(cm, raster, false, null);
	}

	/**
	 * Returns a Graphics2D that draws into the port in its local coordinates
	 * (its PixMap's bounds place the pixels), clipped to its clip region and
	 * visible region. A window's port is first brought to its window's size.
	 * The caller disposes of it and calls changed(port) when done.
	 * @param port a port (see isPort)
	 */
	public static Graphics2D graphics(int port) {
		followWindow(port);
		Graphics2D g = image(port).createGraphics();
		Rectangle r = rect(Memory.deref(pixMap(port)) + 6);
		g.translate(-r.x, -r.y);
		g.setClip(clip(port));
		return g;
	}

	/** Returns the port's clip region intersected with its visible region, in local coordinates. */
	public static Area clip(int port) {
		Area a = Regions.shape((int)Memory.get(port + 28, 4));
		a.intersect(Regions.shape((int)Memory.get(port + 24, 4)));
		return a;
	}

	/** Shows the port's pixels in its window, if it is associated with one. */
	public static void changed(int port) {
		Component c;
		BufferedImage pixels;
		synchronized (QuickDraw.class) {
			c = (Component)windows.get(Integer.valueOf(port));
			if (c == null)
				return;
			pixels = image(port);
		}
		Graphics g = c.isShowing() ? c.getGraphics() : null;
		if (g != null) {
			g.drawImage(pixels, 0, 0, null);
			g.dispose();
		}
	}

	/** Brings a window's port to the size of its window. */
	private static synchronized void followWindow(int port) {
		Component c = (Component)windows.get(Integer.valueOf(port));
		if (c == null)
			return;
		Rectangle r = bounds(port);
		if (r.width != c.getWidth() || r.height != c.getHeight())
			setSize(port, c.getWidth(), c.getHeight());
	}

	/** Returns the window's component that a port is associated with, or null. */
	static synchronized Component window(int port) {
		return (Component)windows.get(Integer.valueOf(port));
	}

	// ---- port associations (QTML)

	/** Makes the port of a window, sized to its component. */
	public static synchronized int CreatePortAssociation(int hWnd, int bogusPort, int flags) {
		Integer key = Integer.valueOf(hWnd);
		if (windowPorts.containsKey(key))
			return ((Integer)windowPorts.get(key)).intValue();
		Component c = Win32DrawingSurface.componentFor(hWnd);
		if (c == null)
			return 0;
		int port = newPort(c.getWidth(), c.getHeight(), false);
		windowPorts.put(key, Integer.valueOf(port));
		windows.put(Integer.valueOf(port), c);
		return port;
	}

	/** Returns the port of a window, resized to its component if that changed size; 0 if it has none. */
	public static synchronized int GetNativeWindowPort(int hWnd) {
		Integer port = (Integer)windowPorts.get(Integer.valueOf(hWnd));
		if (port == null)
			return 0;
		followWindow(port.intValue());
		return port.intValue();
	}

	/** Ends a window's association with its port and disposes of the port. */
	public static synchronized void DestroyPortAssociation(int port) {
		Object c = windows.remove(Integer.valueOf(port));
		if (c != null) {
			windowPorts.values().remove(Integer.valueOf(port));
			disposePort(port);
		}
	}

	/**
	 * Ends every window's association with its port (QTML's end), first through
	 * the library's own list of windows (WinNativeGraphics._destroyPorts, which
	 * QTJava.dll calls back here), so that a window shown again gets a new port.
	 */
	static void destroyPortAssociations() {
		try {
			Method m = Class.forName("quicktime.qd.WinNativeGraphics").getDeclaredMethod("_destroyPorts");
			m.setAccessible(true);
			m.invoke(null);
		} catch (Exception e) {
			// no such list: nothing drew into a window
		}
		destroyAllPorts();
	}

	private static synchronized void destroyAllPorts() {
		for (Iterator i = windows.keySet().iterator(); i.hasNext();)
			disposePort(((Integer)i.next()).intValue());
		windows.clear();
		windowPorts.clear();
	}

	// ---- GWorlds and PixMaps

	/** Makes an offscreen GWorld of a pixel format ('BGRA', 32, 1; 0 is 'BGRA') over bounds; cDepthErr for other formats. */
	public static short QTNewGWorld(int[] port, int pixelFormat, byte[] bounds, int table, int device, int flags) {
		Rectangle r = rect(bounds);
		if (pixelFormat == 0)
			pixelFormat = kBGRA;
		if (r.width < 0 || r.height < 0)
			return error(paramErr);
		if (pixelFormat != kBGRA && pixelFormat != k32ARGB && pixelFormat != k1Monochrome)
			return error(cDepthErr);
		port[0] = newPort(pixelFormat, r, true);
		return error((short)0);
	}

	/** Disposes of an offscreen GWorld: its pixels, PixMap, regions and port. */
	public static void DisposeGWorld(int port) {
		if (isPort(port))
			disposePort(port);
	}

	private static synchronized void disposePort(int port) {
		int pm = pixMap(port);
		Memory.free((int)Memory.get(Memory.deref(pm), 4));
		Memory.disposeHandle(pm);
		Regions.DisposeRgn((int)Memory.get(port + 24, 4));
		Regions.DisposeRgn((int)Memory.get(port + 28, 4));
		Memory.free(port);
	}

	public static int GetGWorldPixMap(int port) {
		return pixMap(port);
	}

	/** Pixels never move here: always locked (true). */
	public static byte LockPixels(int pixMap) {
		return 1;
	}

	public static void UnlockPixels(int pixMap) {
	}

	public static int GetPixBaseAddr(int pixMap) {
		return (int)Memory.get(Memory.deref(pixMap), 4);
	}

	/** Returns the bits per pixel of a pixel format: a depth (1 to 32, 33 to 40 gray) or a known four-char code; 0 if unknown. */
	public static short QTGetPixelSize(int pixelFormat) {
		switch (pixelFormat) {
		case 1: case 2: case 4: case 8: case 16: case 24: case 32:
			return (short)pixelFormat;
		case 33: case 34: case 36: case 40: // k1IndexedGray .. k8IndexedGray
			return (short)(pixelFormat - 32);
		case 0x42475241: case 0x41424752: case 0x52474241: // 'BGRA', 'ABGR', 'RGBA'
			return 32;
		case 0x32344247: // '24BG'
			return 24;
		case 0x4c353535: case 0x4c353635: case 0x42353635: case 0x32767579: case 0x79757673: case 0x79757632: // 'L555', 'L565', 'B565', '2vuy', 'yuvs', 'yuv2'
			return 16;
		default:
			return 0;
		}
	}

	/** Disposes of a PixMap made for a matte, and its pixels. */
	public static void DisposeMatte(int pixMap) {
		if (pixMap == 0 || Memory.handleSize(pixMap) < 0)
			return;
		int base = (int)Memory.get(Memory.deref(pixMap), 4);
		if (Memory.size(base) >= 0)
			Memory.free(base);
		Memory.disposeHandle(pixMap);
	}

	/** Disposes of a color table (a handle). */
	public static void DisposeCTable(int table) {
		if (table != 0)
			Memory.disposeHandle(table);
	}

	/** Disposes of a picture (a handle). */
	public static void KillPicture(int pict) {
		if (pict != 0)
			Memory.disposeHandle(pict);
	}

	/** Returns the result of the last QuickDraw call that reports one. */
	public static short QDError() {
		return lastError;
	}

	private static short error(short err) {
		lastError = err;
		return err;
	}

	// ---- the current port

	/** Returns the current port: the screen's port until SetGWorld sets another that is still there. */
	public static int currentPort() {
		if (!isPort(currentPort))
			currentPort = screenPort();
		return currentPort;
	}

	/**
	 * Returns the screen's port, the current port after QuickDraw starts (InitGraf):
	 * a port the size of the screen that no window shows.
	 */
	static synchronized int screenPort() {
		if (!isPort(screenPort)) {
			Dimension d = GraphicsEnvironment.isHeadless() ? new Dimension(640, 480)
					: Toolkit.getDefaultToolkit().getScreenSize();
			screenPort = newPort(d.width, d.height, false);
		}
		return screenPort;
	}

	public static void GetPort(int[] port) {
		port[0] = currentPort();
	}

	public static void GetGWorld(int[] port, int[] device) {
		if (port != null)
			port[0] = currentPort();
		if (device != null)
			device[0] = currentDevice;
	}

	public static void SetGWorld(int port, int device) {
		currentPort = port;
		currentDevice = device;
	}

	// ---- colors and the pen

	static Color color(int addr) {
		return new Color((int)Memory.get(addr, 2) >> 8, (int)Memory.get(addr + 2, 2) >> 8, (int)Memory.get(addr + 4, 2) >> 8);
	}

	static void setColor(int addr, Color c) {
		Memory.set(addr, 2, c.getRed() * 257);
		Memory.set(addr + 2, 2, c.getGreen() * 257);
		Memory.set(addr + 4, 2, c.getBlue() * 257);
	}

	public static void RGBForeColor(byte[] color) {
		int port = currentPort();
		if (port != 0)
			Memory.write(port + 36, color, 0, 6);
	}

	public static void RGBBackColor(byte[] color) {
		int port = currentPort();
		if (port != 0)
			Memory.write(port + 42, color, 0, 6);
	}

	public static void GetForeColor(byte[] color) {
		int port = currentPort();
		if (port != 0)
			Memory.read(port + 36, color, 0, 6);
	}

	public static void GetBackColor(byte[] color) {
		int port = currentPort();
		if (port != 0)
			Memory.read(port + 42, color, 0, 6);
	}

	private static void penNormal(int port) {
		Memory.set(port + 52, 2, 1);
		Memory.set(port + 54, 2, 1);
		Memory.set(port + 56, 2, patCopy);
	}

	public static void PenNormal() {
		int port = currentPort();
		if (port != 0)
			penNormal(port);
	}

	public static void PenSize(short width, short height) {
		int port = currentPort();
		if (port != 0) {
			Memory.set(port + 52, 2, height);
			Memory.set(port + 54, 2, width);
		}
	}

	/** Returns the pen's size, width and height. */
	private static Point pen(int port) {
		return new Point((short)Memory.get(port + 54, 2), (short)Memory.get(port + 52, 2));
	}

	/** Returns the pen's location. */
	private static Point penLocation(int port) {
		return new Point((short)Memory.get(port + 50, 2), (short)Memory.get(port + 48, 2));
	}

	public static void MoveTo(short h, short v) {
		int port = currentPort();
		if (port != 0) {
			Memory.set(port + 48, 2, v);
			Memory.set(port + 50, 2, h);
		}
	}

	public static void Move(short dh, short dv) {
		int port = currentPort();
		if (port != 0) {
			Point p = penLocation(port);
			MoveTo((short)(p.x + dh), (short)(p.y + dv));
		}
	}

	// ---- drawing

	/** What a shape is drawn with: the foreground color, the background color, or inverted. */
	private static final int PAINT = 0, ERASE = 1, INVERT = 2;

	/** Fills a shape in the current port (PAINT, ERASE or INVERT) and shows the change. */
	private static void fill(Shape s, int how) {
		int port = currentPort();
		if (port == 0)
			return;
		Graphics2D g = graphics(port);
		if (how == INVERT) {
			g.setColor(Color.black);
			g.setXORMode(Color.white);
		} else
			g.setColor(color(port + (how == PAINT ? 36 : 42)));
		g.fill(s);
		g.dispose();
		changed(port);
	}

	/** Returns the outline of a shape that the pen frames: the shape less the shape inside it by the pen's size. */
	private static Area frame(Shape outer, Shape inner) {
		Area a = new Area(outer);
		if (inner != null)
			a.subtract(new Area(inner));
		return a;
	}

	/** Returns r inset by the current port's pen, or null if nothing is left. */
	private static Rectangle insetByPen(Rectangle r) {
		Point pen = pen(currentPort());
		Rectangle in = new Rectangle(r.x + pen.x, r.y + pen.y, r.width - 2 * pen.x, r.height - 2 * pen.y);
		return in.width > 0 && in.height > 0 ? in : null;
	}

	private static void frameRect(byte[] rect) {
		if (currentPort() == 0)
			return;
		Rectangle r = rect(rect);
		fill(frame(r, insetByPen(r)), PAINT);
	}

	public static void FrameRect(byte[] rect) {
		frameRect(rect);
	}

	public static void MacFrameRect(byte[] rect) {
		frameRect(rect);
	}

	public static void PaintRect(byte[] rect) {
		fill(rect(rect), PAINT);
	}

	public static void EraseRect(byte[] rect) {
		fill(rect(rect), ERASE);
	}

	private static Shape oval(Rectangle r) {
		return new Ellipse2D.Double(r.x, r.y, r.width, r.height);
	}

	public static void FrameOval(byte[] rect) {
		if (currentPort() == 0)
			return;
		Rectangle r = rect(rect), in = insetByPen(r);
		fill(frame(oval(r), in == null ? null : oval(in)), PAINT);
	}

	public static void PaintOval(byte[] rect) {
		fill(oval(rect(rect)), PAINT);
	}

	public static void EraseOval(byte[] rect) {
		fill(oval(rect(rect)), ERASE);
	}

	public static void InvertOval(byte[] rect) {
		fill(oval(rect(rect)), INVERT);
	}

	private static Shape roundRect(Rectangle r, int ovalWidth, int ovalHeight) {
		return new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, ovalWidth, ovalHeight);
	}

	public static void FrameRoundRect(byte[] rect, short ovalWidth, short ovalHeight) {
		int port = currentPort();
		if (port == 0)
			return;
		Rectangle r = rect(rect), in = insetByPen(r);
		Point pen = pen(port);
		fill(frame(roundRect(r, ovalWidth, ovalHeight),
				in == null ? null : roundRect(in, ovalWidth - 2 * pen.x, ovalHeight - 2 * pen.y)), PAINT);
	}

	public static void PaintRoundRect(byte[] rect, short ovalWidth, short ovalHeight) {
		fill(roundRect(rect(rect), ovalWidth, ovalHeight), PAINT);
	}

	public static void EraseRoundRect(byte[] rect, short ovalWidth, short ovalHeight) {
		fill(roundRect(rect(rect), ovalWidth, ovalHeight), ERASE);
	}

	public static void InvertRoundRect(byte[] rect, short ovalWidth, short ovalHeight) {
		fill(roundRect(rect(rect), ovalWidth, ovalHeight), INVERT);
	}

	/** A wedge of the oval in r: QuickDraw's angles start at 12 o'clock and go clockwise, Java's at 3 o'clock counterclockwise. */
	private static Shape wedge(Rectangle r, int startAngle, int arcAngle) {
		return new Arc2D.Double(r.x, r.y, r.width, r.height, 90 - startAngle, -arcAngle, Arc2D.PIE);
	}

	public static void FrameArc(byte[] rect, short startAngle, short arcAngle) {
		if (currentPort() == 0)
			return;
		Rectangle r = rect(rect), in = insetByPen(r);
		Area a = frame(oval(r), in == null ? null : oval(in));
		a.intersect(new Area(wedge(r, startAngle, arcAngle)));
		fill(a, PAINT);
	}

	public static void PaintArc(byte[] rect, short startAngle, short arcAngle) {
		fill(wedge(rect(rect), startAngle, arcAngle), PAINT);
	}

	public static void EraseArc(byte[] rect, short startAngle, short arcAngle) {
		fill(wedge(rect(rect), startAngle, arcAngle), ERASE);
	}

	public static void InvertArc(byte[] rect, short startAngle, short arcAngle) {
		fill(wedge(rect(rect), startAngle, arcAngle), INVERT);
	}

	// ---- lines and polygons

	/** The area the pen covers going from a to b: its rectangle swept along the segment. */
	private static Area line(Point a, Point b, Point pen) {
		Area area = new Area(new Rectangle(a.x, a.y, pen.x, pen.y));
		area.add(new Area(new Rectangle(b.x, b.y, pen.x, pen.y)));
		int[][] edges = { { 0, 0, pen.x, 0 }, { pen.x, 0, pen.x, pen.y }, { pen.x, pen.y, 0, pen.y }, { 0, pen.y, 0, 0 } };
		for (int i = 0; i < edges.length; i++) {
			Path2D.Double p = new Path2D.Double();
			p.moveTo(a.x + edges[i][0], a.y + edges[i][1]);
			p.lineTo(a.x + edges[i][2], a.y + edges[i][3]);
			p.lineTo(b.x + edges[i][2], b.y + edges[i][3]);
			p.lineTo(b.x + edges[i][0], b.y + edges[i][1]);
			p.closePath();
			area.add(new Area(p));
		}
		return area;
	}

	/** Draws a line from the pen's location to h,v and moves the pen there; while a polygon is open, adds the point to it instead. */
	private static void lineTo(int h, int v) {
		int port = currentPort();
		if (port == 0)
			return;
		Point from = penLocation(port), to = new Point(h, v);
		MoveTo((short)h, (short)v);
		int poly = (int)Memory.get(port + 100, 4);
		if (poly != 0) {
			if (Memory.get(Memory.deref(poly), 2) == 10)
				addPoint(poly, from);
			addPoint(poly, to);
			return;
		}
		Point pen = pen(port);
		if (pen.x > 0 && pen.y > 0)
			fill(line(from, to, pen), PAINT);
	}

	public static void LineTo(short h, short v) {
		lineTo(h, v);
	}

	public static void MacLineTo(short h, short v) {
		lineTo(h, v);
	}

	public static void Line(short dh, short dv) {
		int port = currentPort();
		if (port != 0) {
			Point p = penLocation(port);
			lineTo(p.x + dh, p.y + dv);
		}
	}

	public static void SetCPixel(short h, short v, byte[] color) {
		int port = currentPort();
		if (port == 0)
			return;
		Graphics2D g = graphics(port);
		g.setColor(new Color((int)Memory.get(color, 0, 2) >> 8, (int)Memory.get(color, 2, 2) >> 8, (int)Memory.get(color, 4, 2) >> 8));
		g.fillRect(h, v, 1, 1);
		g.dispose();
		changed(port);
	}

	/** Returns the color of a pixel; black outside the port's pixels. */
	public static void GetCPixel(short h, short v, byte[] color) {
		int port = currentPort();
		Arrays.fill(color, 0, 6, (byte)0);
		if (port == 0)
			return;
		Rectangle b = rect(Memory.deref(pixMap(port)) + 6);
		if (!b.contains(h, v))
			return;
		int rgb = image(port).getRGB(h - b.x, v - b.y);
		Memory.set(color, 0, 2, ((rgb >> 16) & 0xff) * 257);
		Memory.set(color, 2, 2, ((rgb >> 8) & 0xff) * 257);
		Memory.set(color, 4, 2, (rgb & 0xff) * 257);
	}

	/** Starts recording a polygon in the current port: the lines drawn until ClosePoly are its points. */
	public static int OpenPoly() {
		int port = currentPort();
		int poly = Memory.newHandle(10);
		Memory.set(Memory.deref(poly), 2, 10);
		if (port != 0)
			Memory.set(port + 100, 4, poly);
		return poly;
	}

	public static void ClosePoly() {
		int port = currentPort();
		if (port != 0)
			Memory.set(port + 100, 4, 0);
	}

	/** Adds a point to a polygon {polySize, polyBBox, polyPoints {v, h}...} and grows its bounding box. */
	private static void addPoint(int poly, Point p) {
		int size = (int)Memory.get(Memory.deref(poly), 2);
		Memory.setHandleSize(poly, size + 4);
		int a = Memory.deref(poly);
		Memory.set(a, 2, size + 4);
		Memory.set(a + size, 2, p.y);
		Memory.set(a + size + 2, 2, p.x);
		Rectangle box = new Rectangle(p.x, p.y, 0, 0);
		if (size > 10)
			box.add(rect(a + 2));
		setRect(a + 2, box.x, box.y, box.width, box.height);
	}

	private static Point[] points(int poly) {
		int a = Memory.deref(poly);
		Point[] p = new Point[((int)Memory.get(a, 2) - 10) / 4];
		for (int i = 0; i < p.length; i++)
			p[i] = new Point((short)Memory.get(a + 12 + 4 * i, 2), (short)Memory.get(a + 10 + 4 * i, 2));
		return p;
	}

	public static void OffsetPoly(int poly, short dh, short dv) {
		int a = Memory.deref(poly);
		int n = ((int)Memory.get(a, 2) - 2) / 4; // the bounding box's two points and the polygon's
		for (int i = 0; i < n; i++) {
			Memory.set(a + 2 + 4 * i, 2, (short)Memory.get(a + 2 + 4 * i, 2) + dv);
			Memory.set(a + 4 + 4 * i, 2, (short)Memory.get(a + 4 + 4 * i, 2) + dh);
		}
	}

	public static void KillPoly(int poly) {
		if (poly != 0)
			Memory.disposeHandle(poly);
	}

	private static Shape polygon(int poly) {
		Point[] p = points(poly);
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (int i = 0; i < p.length; i++) {
			if (i == 0)
				path.moveTo(p[i].x, p[i].y);
			else
				path.lineTo(p[i].x, p[i].y);
		}
		path.closePath();
		return path;
	}

	/** Frames a polygon: the pen goes from point to point (the last joins the first only if the polygon says so). */
	public static void FramePoly(int poly) {
		int port = currentPort();
		if (port == 0)
			return;
		Point[] p = points(poly);
		Point pen = pen(port);
		Area a = new Area();
		for (int i = 1; i < p.length; i++)
			a.add(line(p[i - 1], p[i], pen));
		fill(a, PAINT);
	}

	public static void PaintPoly(int poly) {
		fill(polygon(poly), PAINT);
	}

	public static void ErasePoly(int poly) {
		fill(polygon(poly), ERASE);
	}

	public static void InvertPoly(int poly) {
		fill(polygon(poly), INVERT);
	}

	// ---- regions and clipping in the current port

	private static void paintRgn(int rgn) {
		fill(Regions.shape(rgn), PAINT);
	}

	public static void PaintRgn(int rgn) {
		paintRgn(rgn);
	}

	public static void MacPaintRgn(int rgn) {
		paintRgn(rgn);
	}

	public static void EraseRgn(int rgn) {
		fill(Regions.shape(rgn), ERASE);
	}

	private static void frameRgn(int rgn) {
		int port = currentPort();
		if (port == 0)
			return;
		Point pen = pen(port);
		Area a = Regions.shape(rgn);
		fill(frame(a, Regions.inset(a, pen.x, pen.y)), PAINT);
	}

	public static void FrameRgn(int rgn) {
		frameRgn(rgn);
	}

	public static void MacFrameRgn(int rgn) {
		frameRgn(rgn);
	}

	/** Copies the current port's clip region into rgn. */
	public static void GetClip(int rgn) {
		int port = currentPort();
		if (port != 0)
			Regions.set(rgn, Regions.shape((int)Memory.get(port + 28, 4)));
	}

	/** Makes a copy of rgn the current port's clip region. */
	public static void SetClip(int rgn) {
		int port = currentPort();
		if (port != 0)
			Regions.set((int)Memory.get(port + 28, 4), Regions.shape(rgn));
	}

	public static void ClipRect(byte[] rect) {
		int port = currentPort();
		if (port != 0)
			Regions.set((int)Memory.get(port + 28, 4), new Area(rect(rect)));
	}

	/** Clips the current port to the Rect at an address (the port's own portRect, say). */
	public static void ClipRect(int rect) {
		int port = currentPort();
		if (port != 0)
			Regions.set((int)Memory.get(port + 28, 4), new Area(rect(rect)));
	}
}

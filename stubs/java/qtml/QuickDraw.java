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
import java.awt.geom.Path2D;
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
 * Stand-in for QuickDraw (ports, drawing, the graphics device, colour tables) and
 * QTML's port associations. A port (GWorld) is a
 * CGrafPort in the simulated memory: portPixMap at 2, portVersion at 6 (0xC001
 * offscreen, 0xC000 for a window), portRect at 16, visRgn at 24, clipRgn at 28,
 * rgbFgColor at 36, rgbBkColor at 42, pnLoc at 48 and pnSize at 52 (each {v, h}),
 * pnMode at 56, polySave (the polygon being recorded) at 100 and picSave (the
 * picture being recorded, see {@link Pictures}) at 104.
 * Its PixMap handle holds baseAddr at 0, rowBytes at 4, bounds at 6, pixelSize
 * at 32, pixelFormat at 38 and pmTable at 42: a colour table {ctSeed, ctFlags,
 * ctSize (entries less one), {value, r, g, b}...}, white and black for a monochrome
 * PixMap, one empty entry with ctSeed 3 * cmpSize for a direct one. Pixels are 'BGRA' (the default: a little-endian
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
		int table = Memory.newHandle(mono ? 24 : 16), t = Memory.deref(table);
		Memory.set(t, 4, mono ? 1 : 24);
		Memory.set(t + 6, 2, mono ? 1 : 0);
		if (mono) {
			setColor(t + 10, Color.white);
			Memory.set(t + 16, 2, 1);
		}
		Memory.set(p + 42, 4, table);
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
	public static BufferedImage image(int port) {
		return pixels(pixMap(port));
	}

	/** Returns an image that shares the pixel memory of a PixMap (a handle). */
	static synchronized BufferedImage pixels(int pixMap) {
		int p = Memory.deref(pixMap);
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
		Memory.disposeHandle((int)Memory.get(Memory.deref(pm) + 42, 4));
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

	/** A movie's colour table, by movie: a copy of the one set. */
	private static final Map movieTables = new HashMap();

	/** Gives a movie a copy of a colour table (0: none), as the Movie Toolbox keeps it. */
	public static synchronized short SetMovieColorTable(int movie, int table) {
		Integer key = Integer.valueOf(movie);
		DisposeCTable(movieTables.containsKey(key) ? ((Integer)movieTables.remove(key)).intValue() : 0);
		if (table != 0)
			movieTables.put(key, Integer.valueOf(copy(table)));
		return 0;
	}

	/** Returns a copy of a movie's colour table, which the caller disposes of, or 0 if it has none. */
	public static synchronized short GetMovieColorTable(int movie, int[] table) {
		Integer t = (Integer)movieTables.get(Integer.valueOf(movie));
		table[0] = t == null ? 0 : copy(t.intValue());
		return 0;
	}

	/** Returns a new handle with a copy of a handle's bytes. */
	static int copy(int h) {
		byte[] b = Memory.handleBytes(h);
		int c = Memory.newHandle(b.length);
		Memory.write(Memory.deref(c), b, 0, b.length);
		return c;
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

	static short error(short err) {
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

	// ---- graphics devices

	/** The main screen's device, and the screen port its PixMap belongs to. */
	private static int mainDevice, devicePort;
	/** The device attributes of the main screen: gdDevType (colour), ramInit, mainScreen, allInit, screenDevice, screenActive. */
	private static final int SCREEN_FLAGS = 1 << 0 | 1 << 10 | 1 << 11 | 1 << 12 | 1 << 13 | 1 << 15;

	/**
	 * Returns the one device, the main screen's: a GDevice handle {gdRefNum, gdID, gdType
	 * (2, direct) at 4, gdFlags at 20, gdPMap at 22, gdNextGD at 30 (none), gdRect at 34,
	 * gdMode at 42}, whose PixMap is the screen port's, so it has the screen's size and depth.
	 */
	static synchronized int mainDevice() {
		int port = screenPort();
		if (devicePort != port || !Memory.isHandle(mainDevice)) {
			mainDevice = Memory.newHandle(62);
			devicePort = port;
			int d = Memory.deref(mainDevice);
			Memory.set(d + 4, 2, 2);
			Memory.set(d + 20, 2, SCREEN_FLAGS);
			Memory.set(d + 22, 4, pixMap(port));
			Rectangle r = bounds(port);
			setRect(d + 34, r.x, r.y, r.width, r.height);
		}
		return mainDevice;
	}

	/** Returns the main screen's device. */
	public static int GetMainDevice() {
		return mainDevice();
	}

	/** Returns the first device of the list: the main one, the only one. */
	public static int GetDeviceList() {
		return mainDevice();
	}

	/** Returns the device after this one in the list (gdNextGD), 0 at its end. */
	public static int GetNextDevice(int device) {
		return (int)Memory.get(Memory.deref(device) + 30, 4);
	}

	/** Returns the current device: the one SetGDevice or SetGWorld set, else the main one. */
	public static int GetGDevice() {
		return currentDevice != 0 ? currentDevice : mainDevice();
	}

	/** Makes a device the current one. */
	public static void SetGDevice(int device) {
		currentDevice = device;
	}

	/** Returns the device that a global rect crosses (the main one), or 0 if it crosses none. */
	public static int GetMaxDevice(byte[] rect) {
		int device = mainDevice();
		return rect(Memory.deref(device) + 34).intersects(rect(rect)) ? device : 0;
	}

	/** Sets up a device: its driver's reference number and its mode. */
	public static void InitGDevice(short refNum, int mode, int device) {
		int d = Memory.deref(device);
		Memory.set(d, 2, refNum);
		Memory.set(d + 42, 4, mode);
	}

	/** Sets or clears a bit of a device's gdFlags. */
	public static void SetDeviceAttribute(int device, short attribute, byte value) {
		int d = Memory.deref(device) + 20;
		int flags = (int)Memory.get(d, 2) & ~(1 << attribute);
		Memory.set(d, 2, value != 0 ? flags | 1 << attribute : flags);
	}

	/** Returns a bit of a device's gdFlags: 1 if set. */
	public static int TestDeviceAttribute(int device, short attribute) {
		return (int)Memory.get(Memory.deref(device) + 20, 2) >> attribute & 1;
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

	/** Sets the foreground colour, and records it in the port's open picture. */
	public static void RGBForeColor(byte[] color) {
		int port = currentPort();
		if (port != 0) {
			Memory.write(port + 36, color, 0, 6);
			Pictures.record(port, 0x1A, Pictures.color(port + 36));
		}
	}

	/** Sets the background colour, and records it in the port's open picture. */
	public static void RGBBackColor(byte[] color) {
		int port = currentPort();
		if (port != 0) {
			Memory.write(port + 42, color, 0, 6);
			Pictures.record(port, 0x1B, Pictures.color(port + 42));
		}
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
		if (port != 0) {
			PenSize((short)1, (short)1);
			penNormal(port);
		}
	}

	/** Sets the pen's size, and records it in the port's open picture. */
	public static void PenSize(short width, short height) {
		int port = currentPort();
		if (port != 0) {
			Memory.set(port + 52, 2, height);
			Memory.set(port + 54, 2, width);
			Pictures.record(port, 0x07, Pictures.shorts(new int[] { height, width }));
		}
	}

	/** Returns the pen's size, width and height. */
	static Point pen(int port) {
		return new Point((short)Memory.get(port + 54, 2), (short)Memory.get(port + 52, 2));
	}

	/** Returns the pen's location. */
	static Point penLocation(int port) {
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

	// ---- drawing, by QuickDraw's rules: coordinates lie between pixels, a shape
	// holds the pixels inside it, and the pen hangs below and to the right of its location

	/** What is done to a shape, in the order of a picture's opcodes: framed with the pen, painted, erased or inverted. */
	static final int FRAME = 0, PAINT = 1, ERASE = 2, INVERT = 3;
	/** The picture opcodes of the shapes: rect, round rect, oval, arc, polygon, region (plus the verb). */
	static final int RECT = 0x30, RRECT = 0x40, OVAL = 0x50, ARC = 0x60, POLY = 0x70, RGN = 0x80;

	/** Sets the pixels of a shape in a port with the verb's colour (a frame paints) inside its clip, and shows the change. */
	private static void fill(int port, Shape s, int verb) {
		Graphics2D g = graphics(port);
		if (verb == INVERT) {
			g.setColor(Color.black);
			g.setXORMode(Color.white);
		} else
			g.setColor(color(port + (verb == ERASE ? 42 : 36)));
		g.fill(s);
		g.dispose();
		changed(port);
	}

	/** The rows of pixels from y on, each given by how far it is inset on both sides, as one shape; rows inset past the middle are empty. */
	private static Area rows(int x, int y, int w, int[] inset) {
		Path2D.Double p = new Path2D.Double();
		for (int i = 0; i < inset.length; i++)
			if (w - 2 * inset[i] > 0)
				p.append(new Rectangle(x + inset[i], y + i, w - 2 * inset[i], 1), false);
		return new Area(p);
	}

	/**
	 * The pixels of a round rect: its corners are quarters of an oval ovalWidth
	 * wide and ovalHeight high, whose rows are inset alike on both sides and top
	 * and bottom, so the shape is symmetric; an oval is a round rect whose corner
	 * oval is the rect.
	 */
	static Area roundRect(Rectangle r, int ovalWidth, int ovalHeight) {
		if (r.width <= 0 || r.height <= 0)
			return new Area();
		double a = Math.min(Math.max(ovalWidth, 0), r.width) / 2.0, b = Math.min(Math.max(ovalHeight, 0), r.height) / 2.0;
		int[] inset = new int[r.height];
		for (int i = 0; i < inset.length; i++) {
			double dy = b - (Math.min(i, r.height - 1 - i) + 0.5); // from the corner oval's centre to the row's middle
			if (dy > 0)
				inset[i] = (int)Math.round(a - a * Math.sqrt(Math.max(0, 1 - dy * dy / (b * b))));
		}
		return rows(r.x, r.y, r.width, inset);
	}

	/** The pixels of the oval in r. */
	static Area oval(Rectangle r) {
		return roundRect(r, r.width, r.height);
	}

	/** Returns the pen's rectangle at a point. */
	private static Rectangle penAt(Point p, Point pen) {
		return new Rectangle(p.x, p.y, pen.x, pen.y);
	}

	/**
	 * Draws a rect, round rect, oval or arc (op: its shape and verb) in the current port:
	 * a frame is the shape less the shape inset by the pen; an arc is the part of the oval
	 * whose pixels lie in the wedge from startAngle (a) over arcAngle (b). While the port
	 * records a picture, it is recorded instead.
	 */
	static void draw(int op, byte[] rect, int a, int b) {
		int port = currentPort();
		if (port == 0 || Pictures.record(port, op, rect, a, b))
			return;
		Rectangle r = rect(rect);
		int shape = op & 0xf0;
		Area s = shape == RECT ? new Area(r) : shape == RRECT ? roundRect(r, a, b) : oval(r);
		if ((op & 15) == FRAME) {
			Point pen = pen(port);
			Rectangle in = new Rectangle(r.x + pen.x, r.y + pen.y, r.width - 2 * pen.x, r.height - 2 * pen.y);
			s.subtract(shape == RECT ? new Area(in.isEmpty() ? new Rectangle() : in)
					: shape == RRECT ? roundRect(in, a - 2 * pen.x, b - 2 * pen.y) : oval(in));
		}
		if (shape == ARC)
			s.intersect(new Area(wedge(r, a, b)));
		fill(port, s, op & 15);
	}

	public static void FrameRect(byte[] rect) {
		draw(RECT + FRAME, rect, 0, 0);
	}

	public static void MacFrameRect(byte[] rect) {
		draw(RECT + FRAME, rect, 0, 0);
	}

	public static void PaintRect(byte[] rect) {
		draw(RECT + PAINT, rect, 0, 0);
	}

	public static void EraseRect(byte[] rect) {
		draw(RECT + ERASE, rect, 0, 0);
	}

	public static void FrameOval(byte[] rect) {
		draw(OVAL + FRAME, rect, 0, 0);
	}

	public static void PaintOval(byte[] rect) {
		draw(OVAL + PAINT, rect, 0, 0);
	}

	public static void EraseOval(byte[] rect) {
		draw(OVAL + ERASE, rect, 0, 0);
	}

	public static void InvertOval(byte[] rect) {
		draw(OVAL + INVERT, rect, 0, 0);
	}

	public static void FrameRoundRect(byte[] rect, short ovalWidth, short ovalHeight) {
		draw(RRECT + FRAME, rect, ovalWidth, ovalHeight);
	}

	public static void PaintRoundRect(byte[] rect, short ovalWidth, short ovalHeight) {
		draw(RRECT + PAINT, rect, ovalWidth, ovalHeight);
	}

	public static void EraseRoundRect(byte[] rect, short ovalWidth, short ovalHeight) {
		draw(RRECT + ERASE, rect, ovalWidth, ovalHeight);
	}

	public static void InvertRoundRect(byte[] rect, short ovalWidth, short ovalHeight) {
		draw(RRECT + INVERT, rect, ovalWidth, ovalHeight);
	}

	/**
	 * The wedge from startAngle over arcAngle about the centre of r, reaching well past
	 * r: QuickDraw's angles start at 12 o'clock and go clockwise, Java's at 3 o'clock
	 * counterclockwise; in both, 45 degrees points at the rect's corner.
	 */
	private static Shape wedge(Rectangle r, int startAngle, int arcAngle) {
		return new Arc2D.Double(r.x - r.width, r.y - r.height, 3 * r.width, 3 * r.height, 90 - startAngle, -arcAngle, Arc2D.PIE);
	}

	public static void FrameArc(byte[] rect, short startAngle, short arcAngle) {
		draw(ARC + FRAME, rect, startAngle, arcAngle);
	}

	public static void PaintArc(byte[] rect, short startAngle, short arcAngle) {
		draw(ARC + PAINT, rect, startAngle, arcAngle);
	}

	public static void EraseArc(byte[] rect, short startAngle, short arcAngle) {
		draw(ARC + ERASE, rect, startAngle, arcAngle);
	}

	public static void InvertArc(byte[] rect, short startAngle, short arcAngle) {
		draw(ARC + INVERT, rect, startAngle, arcAngle);
	}

	// ---- lines and polygons

	/**
	 * The pixels the pen sets going from a to b: the line steps one pixel at a time
	 * along its longer axis (each step rounded to the nearest pixel on the other), and
	 * the pen's rectangle hangs below and to the right of each point.
	 */
	private static Area line(Point a, Point b, Point pen) {
		Path2D.Double p = new Path2D.Double(Path2D.WIND_NON_ZERO);
		int dx = b.x - a.x, dy = b.y - a.y, n = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 0; i <= n; i++)
			p.append(penAt(new Point(a.x + (n == 0 ? 0 : Math.floorDiv(2 * dx * i + n, 2 * n)),
					a.y + (n == 0 ? 0 : Math.floorDiv(2 * dy * i + n, 2 * n))), pen), false);
		return new Area(p);
	}

	/**
	 * Draws a line from the pen's location to h,v and moves the pen there; while a polygon
	 * is open, adds the point to it instead, and while a picture is open, records the line.
	 */
	static void lineTo(int h, int v) {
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
		if (!Pictures.record(port, 0x20, Pictures.shorts(new int[] { from.y, from.x, v, h })) && pen.x > 0 && pen.y > 0)
			fill(port, line(from, to, pen), PAINT);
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
	static void addPoint(int poly, Point p) {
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

	static Point[] points(int poly) {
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

	/**
	 * Draws a polygon in the current port: framing moves the pen from point to point (the
	 * last joins the first only if the polygon says so); the others take the pixels inside
	 * its outline. While the port records a picture, it is recorded instead.
	 */
	static void poly(int verb, int poly) {
		int port = currentPort();
		if (port == 0 || Pictures.record(port, POLY + verb, Pictures.poly(poly)))
			return;
		Point[] p = points(poly);
		Area frame = new Area();
		Path2D.Double inside = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (int i = 0; i < p.length; i++)
			if (verb == FRAME && i > 0)
				frame.add(line(p[i - 1], p[i], pen(port)));
			else if (i == 0)
				inside.moveTo(p[i].x, p[i].y);
			else
				inside.lineTo(p[i].x, p[i].y);
		fill(port, verb == FRAME ? (Shape)frame : inside, verb);
	}

	public static void FramePoly(int poly) {
		poly(FRAME, poly);
	}

	public static void PaintPoly(int poly) {
		poly(PAINT, poly);
	}

	public static void ErasePoly(int poly) {
		poly(ERASE, poly);
	}

	public static void InvertPoly(int poly) {
		poly(INVERT, poly);
	}

	// ---- regions and clipping in the current port

	/** Draws a region in the current port: its frame is the region less the region inset by the pen. While the port records a picture, it is recorded instead. */
	static void rgn(int verb, int rgn) {
		int port = currentPort();
		if (port == 0 || Pictures.recording(port) && Pictures.record(port, RGN + verb, Regions.encode(Regions.shape(rgn))))
			return;
		Area a = Regions.shape(rgn);
		if (verb == FRAME) {
			Point pen = pen(port);
			a.subtract(Regions.inset(a, pen.x, pen.y));
		}
		fill(port, a, verb);
	}

	public static void PaintRgn(int rgn) {
		rgn(PAINT, rgn);
	}

	public static void MacPaintRgn(int rgn) {
		rgn(PAINT, rgn);
	}

	public static void EraseRgn(int rgn) {
		rgn(ERASE, rgn);
	}

	public static void FrameRgn(int rgn) {
		rgn(FRAME, rgn);
	}

	public static void MacFrameRgn(int rgn) {
		rgn(FRAME, rgn);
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

package quicktime.qd;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.util.QTHandleRef;
import quicktime.util.RawEncodedImage;

/**
 * <p>A <code>PixMap</code> represents the pixel map of a
 * <code>QDGraphics</code> object or a <code>GDevice</code>.
 * <code>PixMap</code>s are locked in memory when constructed.</p>
 *
 */
public final class PixMap extends QTHandleRef implements QuickTimeLib {

	/**
	 * <p>Constructs a <code>PixMap</code> for an existing
	 * <code>QDGraphics</code> object. Do not attempt to dispose the
	 * <code>PixMap</code>; dispose the <code>QDGraphics</code> object.</p>
	 */
	public static PixMap fromQDGraphics(QDGraphics graphics) {
		// The QDGraphics is kept as owner, and it, not this object, disposes the pixel map.
		return new PixMap(GetGWorldPixMap(QTObject.ID(graphics)), graphics, graphics.isOffscreen());
	}

	/** Constructs a <code>PixMap</code> for an existing <code>GDevice</code>. */
	public static PixMap fromGDevice(GDevice device) {
		// The pixel map handle is read as an int at offset 22 of the device record. The map counts
		// as offscreen when attribute 13 is clear.
		return new PixMap(getIntFromHandle(QTObject.ID(device), 22), device, !device.testAttribute(13));
	}

	private PixMap(int pmapHandle, Object owner, boolean isOffscreen) {
		// Pixels are locked at construction, so callers can read pixel data without locking first.
		super(pmapHandle, owner, true);
		doLock();
		this.isOff=isOffscreen;
	}	

	/**
	 * Determines if a <code>PixMap</code> represents an offscreen graphics
	 * <code>QDGraphics</code> object, or a <code>GDevice</code>.
	 */
	public boolean isOffscreen()
	{
		return isOff;
	}
	private boolean isOff;
	
	/**
	 * <p>Get the width of the <code>PixMap</code> (in bytes). The maximum
	 * row width is 16K.</p>
	 */
	public int getRowBytes()
	{
		// Only the low 14 bits hold the row width, and the top two are cleared. For example,
		// 0x8140 gives 0x0140, which is 320 bytes. The largest value is 0x3FFF, which is 16383.
		return (getShortAt(4)&0x3FFF);
	}

	/**
	 * Get the pixelSize of the <code>PixMap</code> (numbers of bits
	 * per pixel).
	 */
	public int getPixelSize()
	{
		return getShortAt(32);
	}

	/**
	 * <p>Gets the actual pixel format of the <code>PixMap</code>.</p>
	 *
	 * <p>If the <code>pixelFormat</code> field is zero,
	 * <code>getPixelFormat()</code> returns the value of the
	 * <code>pixelSize</code> field.<br>
	 * If <code>pixelFormat</code> is nonzero, <code>getPixelFormat()</code>
	 * returns the pixel format.</p>
	 */
	public int getPixelFormat()
	{
		// A 4-byte format code at offset 38. Zero means only the bit depth describes the format.
		int pixelFormat = getIntAt(38);
		if (pixelFormat != 0) {
			return pixelFormat;
		}
		return getPixelSize();
	}

	/**
	 * <p>Gets the pixel data for this <code>PixMap</code>.</p>
	 */
	public RawEncodedImage getPixelData()
	{
		return RawEncodedImage.fromPixMap(this);
	}

	/** Retrieves the bounding rectangle of a <code>PixMap</code>. */
	public QDRect getBounds()
	{
		byte[] rect = new byte[8];
		// The bounds rect follows the base address and row-bytes fields, so it starts at offset 6.
		getBytesAt(6, 8, rect, 0);
		return QDRect.fromArray(rect, 8);
	}

	/**
	 * @return the color lookup table for this <code>PixMap</code>.
	 */
	public ColorTable getColorTable()
	{
		return ColorTable.fromPixMap(this);
	}

	protected void doLock()
	{
		// Paired with doUnlock. The two must balance so that pixels aren't left locked.
		LockPixels(_ID());
	}

	protected void doUnlock()
	{
		UnlockPixels(_ID());
	}

	public String toString() {
		return super.toString()+"[Bounds="+getBounds()+"]";
	}

	private native static int GetGWorldPixMap(int graphics);
	private native static byte LockPixels(int pixMap);
	private native static void UnlockPixels(int pixMap);
	private native static int getIntFromHandle(int handle, int offset);
	public static final int kNativeSize = 50;

	static {
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(PixMap.class);
		}
	}

}

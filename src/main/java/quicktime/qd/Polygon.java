package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.util.QTHandleRef;

/**
 * <p>QuickDraw polygons.</p>
 */
public final class Polygon extends QTHandleRef implements QuickTimeLib, Cloneable {

	/**
	 * Shared by all polygons. It holds the port of the polygon being recorded, so only one polygon
	 * records at a time.
	 */
	private static transient QDGraphics gw = null;

	/**
	 * This is static because it must run before the superclass constructor. It records the port
	 * for close() and restores the previous port before returning.
	 */
	private static int allocate(QDGraphics graphics)
	throws QTException {
		SetGWorld gworld = new SetGWorld(graphics);
		gw = graphics;
		int id = OpenPoly();
		gworld.reset();
		return id;
	}

	/**
	 * <p>Opens a new polygon in the given <code>graphics</code>.</p>
	 */
	public Polygon (QDGraphics graphics) throws QTException {
		super(allocate(graphics), null, false);
		// A zero handle means OpenPoly could not allocate, which is reported as error -108.
		if (QTObject.ID(this)==0) { QDException.checkError(-108); };
	}

	/**
	 * <p>This constructor is used internally.</p>
	 */
	private Polygon(int id) throws QTException {
		super(id,null,false);
		if (QTObject.ID(this)==0) { QDException.checkError(-108); };
	}

	/** 
	 * Close the auto-managed internal polygon.
	 */
	public void close()
	throws QDException {
		// ClosePoly ends the recording on the current port, so the recording port is made current
		// for the call.
		if (gw!=null) {
			SetGWorld gworld=new SetGWorld(gw);
			ClosePoly();
			gworld.reset();
		}
		gw=null;
	}

	/**
	 * Get the internal polygon size.
	 */
	public int getSize() {
		// The first short of the polygon record.
		return getShortAt(0); 
	}

	/**
	 * Get the polygon's bounding box.
	 */
	public QDRect getPolyBBox() {
		byte[] bytes = new byte[8];
		getBytesAt(2,8,bytes,0);
		return QDRect.fromArray(bytes, 8);
	}

	/**
	 * Get the polygon's bounding box.
	 */
	public QDRect getBounds() {
		return getPolyBBox();
	}

	/**
	 * Returns a copy of this polygon.
	 */
	public Polygon copy() throws QTException {
		// The copy is made from a duplicated handle and does not touch gw, so it never counts as
		// the open polygon.
		return new Polygon(makeAndCopyHandle());
	}

	/**
	 * Override method of java.lang.Object.
	 */
	public Object clone() {
		try {
			return copy();
		} catch (QTException exception) {
			// clone() cannot throw checked exceptions, so a failed copy is rethrown unchecked.
			throw new QTRuntimeException(exception);
		}
	}

	public String toString() {
		return super.toString()+"[polyBBox="+getPolyBBox()+"]";
	}

	/** 
	 * <p>Moves the polygon by the specified offsets.</p>
	 */
	public void offset(int dh, int dv) throws QDException {
		// The offsets are cast to short, so values beyond 16 bits wrap.
		OffsetPoly(_ID(),(short) dh,(short) dv); 
	}

	private native static int OpenPoly ();
	private native static void ClosePoly ();
	private native static void OffsetPoly(int polygonHandle, short dx, short dy);

	// JDirect setup
	static {
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(Polygon.class);
		}
	}

}

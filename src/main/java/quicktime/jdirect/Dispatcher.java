/*
 * Routes native callbacks into Java listener objects. Each static make factory builds a Dispatcher
 * holding the listener, plus the movie, controller or VR instance it belongs to where one is
 * given. The factory also records the name and JVM descriptor of one private handler method and a
 * procInfo word. ID() lazily wraps those three values in a MethodClosure and returns its native
 * address, which native code calls to reach the handler. Handlers turn raw int pointers and
 * fixed-point numbers into Java objects, call the listener's execute, and some write results back
 * through the static native pointer accessors.
 */
package quicktime.jdirect;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.clocks.QTCallBack;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.ActionFilter;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieDrawingComplete;
import quicktime.std.movies.MoviePrePreroll;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.ResolvedQTEventSpec;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.util.QTUtils;
import quicktime.util.StringHandle;
import quicktime.vr.QTVREnteringNode;
import quicktime.vr.QTVRImagingComplete;
import quicktime.vr.QTVRInstance;
import quicktime.vr.QTVRInterceptRecord;
import quicktime.vr.QTVRInterceptor;
import quicktime.vr.QTVRLeavingNode;
import quicktime.vr.QTVRMouseOverHotSpot;

/**
 * This class is responsible for dispatching javacallbacks to the appropriate java object
 */
public class Dispatcher implements PrimitivesLib, Runnable {
	/**
	 * Created on the first ID() call and kept so the native closure stays reachable; MethodClosure
	 * disposes its closure in finalize, so dropping this reference lets it be freed once
	 * collected.
	 */
	private MethodClosure mMethodClosure;
	/**
	 * Set by make after construction, so ID() must only run once make has returned; methodSig is a
	 * JVM descriptor, e.g. "(ISSII)S" takes int, short, short, int, int and returns short.
	 */
	String methodName, methodSig;
	// Encoded calling convention of the native callback
	int procInfo;

	/**
	 * The first call fixes the closure from the current name, descriptor and procInfo; later calls
	 * return the same address until cleanupMethodClosure clears it, after which a new closure is
	 * built.
	 */
	public int ID() {
		if (mMethodClosure == null)
			mMethodClosure = new MethodClosure(this, methodName, methodSig,
					procInfo);
		return mMethodClosure.closure;
	}

	public void cleanupMethodClosure() {
		mMethodClosure = null;
	}

	/**
	 * Every factory pairs a handler name with a descriptor matching that private method's
	 * parameter and return types exactly, since the closure is looked up by name and descriptor.
	 */
	public static Dispatcher make(QTCallBack c) {
		Dispatcher d = new Dispatcher(c);
		d.methodName = "callBackProc";
		d.methodSig = "(II)V";
		d.procInfo = 960;
		return d;
	}

	/**
	 * Exporters and importers store nothing and route to mpDefaultProc, which ignores its
	 * arguments and returns 0.
	 */
	public static Dispatcher make(MovieExporter e) {
		Dispatcher d = new Dispatcher(e);
		d.methodName = "mpDefaultProc";
		d.methodSig = "(ISSII)S";
		d.procInfo = 64224;
		return d;
	}

	public static Dispatcher make(MovieImporter i) {
		Dispatcher d = new Dispatcher(i);
		d.methodName = "mpDefaultProc";
		d.methodSig = "(ISSII)S";
		d.procInfo = 64224;
		return d;
	}

	/**
	 * No movie is stored here, so movieProgress builds one from the native movie pointer on each
	 * call.
	 */
	public static Dispatcher make(MovieProgress prog) {
		Dispatcher d = new Dispatcher(prog);
		d.methodName = "movieProgress";
		d.methodSig = "(ISSII)S";
		d.procInfo = 64224;
		return d;
	}

	public static Dispatcher make(Movie m, MovieProgress p) {
		Dispatcher d = new Dispatcher(m, p);
		d.methodName = "movieProgress";
		d.methodSig = "(ISSII)S";
		d.procInfo = 64224;
		return d;
	}

	public static Dispatcher make(Movie m, MoviePrePreroll p) {
		Dispatcher d = new Dispatcher(m, p);
		d.methodName = "moviePrePrerollCompleteProc";
		d.methodSig = "(ISI)V";
		d.procInfo = 3776;
		return d;
	}

	public static Dispatcher make(Movie m, MovieDrawingComplete p) {
		Dispatcher d = new Dispatcher(m, p);
		d.methodName = "movieDrawingCompleteProc";
		d.methodSig = "(II)S";
		d.procInfo = 992;
		return d;
	}

	public static Dispatcher make(MovieController m, ActionFilter p,
			boolean doIdle) {
		Dispatcher d = new Dispatcher(m, p, doIdle);
		d.methodName = "mcFilterProc";
		d.methodSig = "(ISII)B";
		d.procInfo = 16080;
		return d;
	}

	public static Dispatcher make(QTVRInstance q, QTVREnteringNode e) {
		Dispatcher d = new Dispatcher(q, e);
		d.methodName = "enteringProc";
		d.methodSig = "(III)S";
		d.procInfo = 4064;
		return d;
	}

	public static Dispatcher make(QTVRInstance q, QTVRLeavingNode l) {
		Dispatcher d = new Dispatcher(q, l);
		d.methodName = "leavingProc";
		d.methodSig = "(IIIII)S";
		d.procInfo = 65504;
		return d;
	}

	public static Dispatcher make(QTVRInstance q, QTVRMouseOverHotSpot h) {
		Dispatcher d = new Dispatcher(q, h);
		d.methodName = "hotSpotProc";
		d.methodSig = "(IIII)S";
		d.procInfo = 16352;
		return d;
	}

	public static Dispatcher make(QTVRInstance q, QTVRInterceptor i) {
		Dispatcher d = new Dispatcher(q, i);
		d.methodName = "interceptProc";
		d.methodSig = "(IIII)V";
		d.procInfo = 16320;
		return d;
	}

	public static Dispatcher make(QTVRInstance q, QTVRImagingComplete c) {
		Dispatcher d = new Dispatcher(q, c);
		d.methodName = "imagingComplete";
		d.methodSig = "(II)S";
		d.procInfo = 992;
		return d;
	}

// The following block is for callbacks
	private QTCallBack cb;

	private Dispatcher(QTCallBack c) {
		this.cb = c;
	}

	/**
	 * On Mac OS the listener runs on the calling thread; elsewhere a new thread runs run(), so the
	 * native caller returns without waiting for execute.
	 */
	private final void callBackProc(int p1, int p2) {
		if (QTSession.isCurrentOS(QTSession.kMacOS)) {
			cb.execute();
		} else
			new Thread(this).start();
	}

	/**
	 * Holding the termination lock and rechecking initialization keeps execute from running while
	 * or after the session shuts down; if the session is gone the callback is dropped.
	 */
	public void run() {
		synchronized (QTSession.terminationLock()) {
			if (QTSession.isInitialized())
				cb.execute();
		}
	}

// The following block is for MovieProgress
	private MovieProgress mp;
	/**
	 * Shared by the progress, drawing-complete and pre-preroll blocks; each instance fills only
	 * the fields of the block its factory chose.
	 */
	private Movie movie;

	private Dispatcher(MovieProgress p) {
		this.mp = p;
	}

	private Dispatcher(Movie m, MovieProgress p) {
		this.movie = m;
		this.mp = p;
	}

	/**
	 * Prefers the stored movie, otherwise wraps theMoviePtr; with neither, the listener gets null.
	 * The percent arrives as 16.16 fixed point, e.g. 0x00008000 becomes 0.5, and the listener's
	 * int result is truncated to a short.
	 */
	private final short movieProgress(int theMoviePtr, short message,
			short whatOperation, int moviePercentDone, int refcon) {
		Movie m = movie;
		if (m == null && theMoviePtr != 0)
			m = JMovie._mm(theMoviePtr, this);
		return (short) mp.execute(m, message, whatOperation, QTUtils
				.Fix2X(moviePercentDone));
	}

// The following block is for MovieHandleProgress
	private Dispatcher(MovieExporter e) {
	}

	private Dispatcher(MovieImporter importer) {
	}

	private final short mpDefaultProc(int refcon, short progressMessage,
			short progressBytes, int progressTotal, int progressPercent) {
		return 0;
	}

// The following block is for getting the drawing complete action
	private MovieDrawingComplete mdc;

	private Dispatcher(Movie m, MovieDrawingComplete dc) {
		this.mdc = dc;
		this.movie = m;
	}

	/**
	 * The native movie argument is ignored; the movie given to make is passed instead.
	 */
	private final short movieDrawingCompleteProc(int theMovie, int refcon) {
		return (short) mdc.execute(movie);
	}

// The following block is for Prepreroll
	private MoviePrePreroll mppr;

	private Dispatcher(Movie m, MoviePrePreroll pre) {
		this.mppr = pre;
		this.movie = m;
	}

	/**
	 * Releases the closure reference after the listener runs, so any later ID() call builds a
	 * fresh closure.
	 */
	private final void moviePrePrerollCompleteProc(int m, short prerollErr,
			int refcon) {
		mppr.execute(movie, prerollErr);

		cleanupMethodClosure();

	}

// The following block is for MovieControllerActionFilters
	private Dispatcher(MovieController m, ActionFilter p, boolean doIdle) {
		this.moc = m;
		this.af = p;
		// Stored inverted so the idle check in mcFilterProc is a single test.
		dontDoIdle = !doIdle;
	}

	private MovieController moc;

	private ActionFilter af;

	private boolean dontDoIdle;

	/**
	 * Decodes params according to the action code, calls the matching execute overload, and
	 * returns 1 or 0. Actions with no case leave ret false and return 0 without calling the
	 * filter.
	 */
	private final byte mcFilterProc(int mc, short action,
			int params, int refcon) {
// Skip idle actions unless idling was requested
		if (action == 1 && dontDoIdle)
			return 0;

		boolean ret = false;

// The action parameter is decoded according to the action
		switch (action) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 58:
		case 61:
			ret = af.execute(moc, action);
			break;

		// params carries a 16.16 fixed value by value, e.g. 0x00018000 becomes 1.5.
		case 8:
		case 55:
			ret = af.execute(moc, action, QTUtils.Fix2X(params));
			break;

		case 12:
		case 29:
		case 30:
		case 53:
		case 54:
			// params is a pointer, wrapped in place as a TimeRecord rather than copied here.
			ret = af.execute(moc, action, new AFTimeRecord(params, this));
			break;

		// Only the low 16 bits are used, read as a short fixed-point value.
		case 14:
			ret = af.execute(moc, action, QTUtils
					.ShortFix2X((short) params));
			break;

		// In/out value: the short at params is read, offered in a one-element array, and written
		// back only when the filter returns true.
		case 15: {
			float[] value = new float[1];
			value[0] = QTUtils.ShortFix2X(getShortFromPointer(params, 0));
			ret = af.execute(moc, action, value);
			if (ret)
				setShortInPointer(params, 0, QTUtils.X2ShortFix(value[0]));
		}
			break;
		// The raw int is handed over unchanged.
		case 18:
		case 38:
			ret = af.execute(moc, action, params);
			break;

		// Any nonzero params means true.
		case 21:
		case 23:
		case 32:
		case 34:
		case 36:
		case 40:
		case 52:
		case 57:
		{
			ret = af.execute(moc, action, params != 0);
		}
			break;

		// In/out flag: the byte at params is read as a boolean and written back as 1 or 0 only
		// when the filter returns true.
		case 22:
		case 24:
		case 33:
		case 35:
		case 37:
		case 41:
		case 43:
		case 44:
		case 51:
		case 56: {
			boolean[] m = new boolean[1];
			m[0] = (getByteFromPointer(params, 0) != 0);
			ret = af.execute(moc, action, m);
			if (ret)
				setByteInPointer(params, 0, (byte) ((m[0]) ? 1 : 0));
		}
			break;
		// The rect's own backing array is filled with that many bytes from params; this overload
		// is not given the action code.
		case 25:
		{
			QDRect r = new QDRect();
			copyPointerToArray(params, 0, r.getRect(), 0, r.getRect().length);
			ret = af.execute(moc, r);
		}
			break;
		// In/out int at params, written back only on a true result.
		case 39: {
			int[] value = new int[1];
			value[0] = getIntFromPointer(params, 0);
			ret = af.execute(moc, action, value);
			if (ret)
				setIntInPointer(params, 0, value[0]);
			break;
		}
		// In/out 16.16 fixed value, e.g. 0x00010000 reads as 1.0 and is converted back with X2Fix
		// only on a true result.
		case 42: {
			float[] playSpeed = new float[1];
			playSpeed[0] = QTUtils.Fix2X(getIntFromPointer(params, 0));
			ret = af.execute(moc, action, playSpeed);
			if (ret)
				setIntInPointer(params, 0, QTUtils.X2Fix(playSpeed[0]));
		}
			break;
		// Action 68 reads params as a Pascal-format string, the other two as C strings.
		case 59:
		case 68:
		case 76: {
			AFStringHandle sh = new AFStringHandle(params, this,
					action == 68);
			ret = af.execute(moc, action, sh);
		}
			break;
		case 63:
		case 64: {
			AFResolvedQTEventSpec ev = new AFResolvedQTEventSpec(params, this);
			ret = af.execute(moc, action, ev);
		}
			break;
		// params packs two 16-bit halves: the low half is the first QDPoint argument, the high
		// half the second, e.g. 0x00050003 gives (3, 5).
		case 67:
		{
			ret = af.execute(moc, action, new QDPoint(params & 0x0000ffff,
					(params >>> 16) & 0x0000FFFF));
		}
			break;
		// params points to two ints: the container handle at offset 0 and an atom value at offset
		// 4, where 0 is passed on as a null Atom.
		case 72:
		{
			int mods = getIntFromPointer(params, 4);
			AFAtomContainer container = new AFAtomContainer(getIntFromPointer(params, 0),
					this);
			ret = af.execute(moc, action, container,
					mods == 0 ? null : new Atom(mods));
		}
			break;
		}

		return (byte) ((ret) ? 1 : 0);
	}

// The following block is for QTVRInstanceEnteringProc
	private QTVREnteringNode en;
	private QTVRInstance vr;

	private Dispatcher(QTVRInstance vr, QTVREnteringNode r) {
		this.en = r;
		this.vr = vr;
	}

	/**
	 * howManyStillToEnter is not passed on; the listener's result is truncated to a short.
	 */
	private final short enteringProc(int refcon, int aNode,
			int howManyStillToEnter) {
		return (short) en.execute(vr, aNode);
	}

// The following block is for QTVRInstanceLeavingProc
	private QTVRLeavingNode ln;

	private Dispatcher(QTVRInstance vr, QTVRLeavingNode r) {
		this.ln = r;
		this.vr = vr;
	}

	/**
	 * canc starts false, so unless the listener sets it the byte at cancellingPtr is cleared; that
	 * byte is written on every call.
	 */
	private final short leavingProc(int refcon, int aNode,
			int howManyStillInside, int cancellingPtr, int cancel) {
		boolean[] canc = new boolean[1];
		short ret = (short) ln.execute(vr, aNode, howManyStillInside, canc);
		if (canc[0])
			setByteInPointer(cancellingPtr, 0, (byte) 1);
		else
			setByteInPointer(cancellingPtr, 0, (byte) 0);
		return ret;
	}

// The following block is for QTVRMouseOverHotSpot
	private QTVRMouseOverHotSpot hs;

	private Dispatcher(QTVRInstance vr, QTVRMouseOverHotSpot h) {
		this.hs = h;
		this.vr = vr;
	}

	private final short hotSpotProc(int refcon, int aNode, int aHotSpot,
			int stillIn) {
		return (short) hs.execute(vr, aNode, aHotSpot);
	}

// The following block is for QTVRImagingComplete
	private QTVRImagingComplete ic;

	private Dispatcher(QTVRInstance vr, QTVRImagingComplete c) {
		this.ic = c;
		this.vr = vr;
	}

	/**
	 * The listener gets the current graphics port from QDGraphics.getPort instead of anything
	 * derived from theQTVR.
	 */
	private final short imagingComplete(int refcon, int theQTVR) {
		return (short) ic.execute(vr, QDGraphics.getPort());
	}

// The following block is for Interceptor
	private QTVRInterceptor ip;

	private Dispatcher(QTVRInstance vr, QTVRInterceptor i) {
		this.ip = i;
		this.vr = vr;
	}

	/**
	 * The selector is the int at offset 4 of the input record; listed selectors get the record
	 * wrapped in place. The done byte is written 1 or 0 on every call.
	 */
	private final void interceptProc(int refcon, int inParamsPtr, int outParams,
			int done) {
		int verb = getIntFromPointer(inParamsPtr, 4);
		boolean ret = false;
		// Only these intercept selectors are passed to the interceptor
		switch (verb) {
		case 8192:
		case 8193:
		case 8194:
		case 8195:
		case 8202:
		case 8203:
			ret = ip.execute(vr, new DVRInterceptRecord(inParamsPtr, this));
			break;
		default:
			ret = false;
			break;
		}
		if (ret) {
			setByteInPointer(done, 0, (byte) 1);
		} else {
			setByteInPointer(done, 0, (byte) 0);
		}
	}

	/**
	 * These accessors read or write a value at paramptr plus offset; they are bound through
	 * JDirectLinker by the static block below.
	 */
	private static native void setByteInPointer(int paramptr, int offset,
			byte newVal);

	private static native void setShortInPointer(int paramptr, int offset,
			short newVal);

	private static native void setIntInPointer(int paramptr, int offset,
			int newVal);

	private static native int getIntFromPointer(int paramptr, int offset);

	private static native short getShortFromPointer(int paramptr, int offset);

	private static native byte getByteFromPointer(int paramptr, int offset);

	private static native void copyPointerToArray(int paramptr, int offset,
			byte[] b, int bstart, int blen);
	
	/**
	 * Natives are linked only on Win32; on other systems the accessors above are not bound here.
	 */
	static
	{
	   if (QTSession.isCurrentOS(QTSession.kWin32))
	   {
	     JDirectLinker.linkNativeMethods(Dispatcher.class);
	   }
	}

// The following classes wrap native pointers passed to callbacks

	static class DVRInterceptRecord extends QTVRInterceptRecord {
		/**
		 * Each wrapper below just forwards a raw native pointer and the dispatcher object to its
		 * superclass constructor.
		 */
		DVRInterceptRecord(int pointer, Object d) {
			super(pointer, d);
		}
	};

	static class JMovie extends MovieController {
		private JMovie() throws QTException {
			super(null);
		}

		/**
		 * Exposes MovieController.mm to this package through a subclass and casts its result to
		 * Movie.
		 */
		static Movie _mm(int p, Object d) {
			return (Movie) MovieController.mm(p, d);
		}
	};

	static class AFStringHandle extends StringHandle {
		/**
		 * isPString picks the Pascal or C string format for the same pointer.
		 */
		private AFStringHandle(int p, Object d, boolean isPString) {
			super(p, d, isPString ? kPStringFormat : kCStringFormat);
		}
	};

	static class AFTimeRecord extends TimeRecord {
		AFTimeRecord(int p, Object d) {
			super(p, d);
		}
	};

	static class AFResolvedQTEventSpec extends ResolvedQTEventSpec {
		AFResolvedQTEventSpec(int p, Object d) {
			super(p, d);
		}
	};

	static class AFAtomContainer extends AtomContainer {
		AFAtomContainer(int p, Object d) {
			super(p, d, false);
		}
	}

}

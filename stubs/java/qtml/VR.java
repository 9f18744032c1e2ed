package qtml;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for QuickTime VR: its instances over a VR movie's 'qtvr' track and
 * movie controller. The track is read in QuickTime VR's atom layout: its sample
 * description holds, after its 16-byte header, the VR world container, whose
 * world header atom ('vrsc') names the default node; each of its samples is a
 * node's information container, whose node header ('ndhd') gives the node's type
 * and ID, and whose hot spot parent ('hspa') holds a 'hots' atom per hot spot (ID:
 * the hot spot's), with its information ('hsin': type, and its rectangle in the
 * panorama's columns and rows) and, for a link, its link atom ('link': the node
 * it leads to). All are big-endian. An instance keeps its view (pan, tilt, field
 * of view, in radians, each wrapped or constrained; the view centre), angular
 * units, constraints, imaging properties, disabled hot spots, current and
 * previous nodes, and its procs, which it calls where QuickTime VR calls them:
 * the leaving proc before a node is left (its cancel flag keeps the node), the
 * entering proc after one is entered, the interceptors in place of the calls
 * they intercept (with a QTVRInterceptRecord of the call's parameters, angles in
 * radians), and at each QTVRUpdate the mouse-over-hot-spot proc, when the mouse
 * pointer over the window of the controller's port lies over a hot spot, and the
 * prescreen imaging complete proc. It renders no panorama. Where the panorama
 * track would give a node's default view and constraints, a node is entered at
 * pan 0, tilt 0 and a field of view of 90 degrees, the pan wrapping, the tilt
 * within +-90 degrees and the field of view within 0 to 180; the panorama's
 * image is taken at the scale of the track's height over the default field of
 * view, column 0 at pan 0 (pan grows to the left) and row 0 at a tilt of 90.
 */
public final class VR {
	/** QuickTime VR's errors, and paramErr. */
	private static final short paramErr = -50, notQTVRMovieErr = -30540, invalidNodeIDErr = -30544, invalidHotSpotIDErr = -30551,
			qtvrUninitialized = -30555;
	private static final int kQTVRQTVRType = 0x71747672; // 'qtvr'
	private static final int kQTVRWorldHeaderAtomType = 0x76727363, kQTVRNodeHeaderAtomType = 0x6e646864; // 'vrsc', 'ndhd'
	private static final int kQTVRHotSpotParentAtomType = 0x68737061, kQTVRHotSpotAtomType = 0x686f7473; // 'hspa', 'hots'
	private static final int kQTVRHotSpotInfoAtomType = 0x6873696e, kQTVRLinkInfoAtomType = 0x6c696e6b; // 'hsin', 'link'
	private static final int kQTVRHotSpotLinkType = 0x6c696e6b; // 'link'
	private static final int kQTVRCurrentNode = 0, kQTVRPreviousNode = 0x80000000, kQTVRDefaultNode = 0x80000001;
	private static final int kQTVRPan = 0, kQTVRTilt = 1, kQTVRFieldOfView = 2, kQTVRRadians = 1;
	private static final int kQTVRHotSpotID = 0, kQTVRHotSpotType = 1, kQTVRAllHotSpots = 2;
	private static final int kQTVRHotSpotEnter = 0, kQTVRHotSpotWithin = 1, kQTVRHotSpotLeave = 2;
	private static final int kImagingDefaultValue = 0x80000000;
	/** The selectors of the calls that can be intercepted. */
	private static final int kQTVRSetPanAngleSelector = 0x2000, kQTVRSetTiltAngleSelector = 0x2001, kQTVRSetFieldOfViewSelector = 0x2002,
			kQTVRSetViewCenterSelector = 0x2003, kQTVRTriggerHotSpotSelector = 0x200A, kQTVRGetHotSpotTypeSelector = 0x200B;
	/** The size of a QTVRInterceptRecord: reserved, selector, 2 reserved, paramCount, 6 parameters. */
	private static final int RECORD = 44;
	/** The instance's procs, by index. */
	private static final int ENTERING = 0, LEAVING = 1, MOUSE_OVER = 2, IMAGING_COMPLETE = 3;
	private static final double TWO_PI = 2 * Math.PI, DEFAULT_FOV = Math.PI / 2;

	private VR() {
	}

	/** A VR instance: its track and controller, nodes, view and procs. */
	static final class Instance {
		int id, controller;
		Movies.TrackState track;
		/** The VR world container and, by node ID, each node's information container (handles). */
		int world;
		final Map nodes = new LinkedHashMap();
		int defaultNode, current, previous;
		/** The view, in radians, and the view centre. */
		double[] view = new double[3];
		float centerX, centerY;
		/** The {min, max} of pan, tilt and field of view, in radians. */
		final double[][] limits = new double[3][];
		int units;
		/** Imaging properties: {mode, ID} keys to values. */
		final Map imaging = new HashMap();
		/** Disabled hot spots: {node ID, hot spot ID} keys. */
		final Set disabled = new HashSet();
		/** The procs {closure, refCon} (null for none), and the interceptors by selector. */
		final int[][] procs = new int[4][];
		final Map intercepts = new HashMap();
		/** The hot spot the mouse was last over, 0 for none. */
		int mouseHotSpot;
	}

	private static Instance instance(int id) {
		Object o = Memory.object(id);
		return o instanceof Instance ? (Instance)o : null;
	}

	/** Returns a new handle holding the bytes. */
	private static int handle(byte[] b) {
		int h = Memory.newHandle(b.length);
		Memory.write(Memory.deref(h), b, 0, b.length);
		return h;
	}

	/** Returns the big-endian data of a container's atom at a path of {type, ID} pairs, or null. */
	private static ByteBuffer atom(int container, int[] path) {
		byte[] d = container == 0 ? null : AtomContainers.data(container, path);
		return d == null ? null : ByteBuffer.wrap(d);
	}

	private static int node(Instance v, int nodeID) {
		Integer h = (Integer)v.nodes.get(Integer.valueOf(nodeID == kQTVRCurrentNode ? v.current : nodeID));
		return h == null ? 0 : h.intValue();
	}

	/** Returns the hot spot's information, or null if the current node has none with the ID (0 is none). */
	private static ByteBuffer hotSpot(Instance v, int hotSpotID) {
		return hotSpotID == 0 ? null : atom(node(v, v.current), new int[] { kQTVRHotSpotParentAtomType, 0, kQTVRHotSpotAtomType, hotSpotID, kQTVRHotSpotInfoAtomType, 0 });
	}

	private static Long key(int a, int b) {
		return Long.valueOf(((long)a << 32) | (b & 0xffffffffL));
	}

	// ---- angles

	private static double wrap(double a) {
		return ((a % TWO_PI) + TWO_PI) % TWO_PI;
	}

	/** Wraps the pan where its constraints span the circle, else brings an angle within its axis's constraints. */
	private static double constrain(Instance v, int axis, double a) {
		double min = v.limits[axis][0], max = v.limits[axis][1];
		if (axis != kQTVRPan)
			return Math.max(min, Math.min(max, a));
		if (max - min >= TWO_PI)
			return wrap(a - min) + min;
		a = wrap(a - min) + min;
		return a <= max ? a : a - max < min + TWO_PI - a ? max : min;
	}

	private static double toRadians(Instance v, float a) {
		return v.units == kQTVRRadians ? a : Math.toRadians(a);
	}

	private static float fromRadians(Instance v, double a) {
		return (float)(v.units == kQTVRRadians ? a : Math.toDegrees(a));
	}

	/** The panorama's pixels per radian: the track's height over the default field of view. */
	private static double scale(Instance v) {
		return Math.max(v.track.height / 65536.0, 1) / DEFAULT_FOV;
	}

	/** The movie's box in the controller's port (the track's movie's without a controller). */
	private static Rectangle box(Instance v) {
		byte[] r = new byte[8];
		int movie = v.controller == 0 ? 0 : Movies.MCGetIndMovie(v.controller, (short)1);
		Movies.GetMovieBox(movie != 0 ? movie : v.track.movie.id, r);
		return QuickDraw.rect(r);
	}

	/** The pan and tilt at a point of the controller's port, the view's centre showing the current ones. */
	private static double[] angles(Instance v, int x, int y) {
		Rectangle b = box(v);
		double d = b.height / 2.0 / Math.tan(v.view[kQTVRFieldOfView] / 2);
		return new double[] { wrap(v.view[kQTVRPan] + Math.atan((b.getCenterX() - x) / d)), v.view[kQTVRTilt] + Math.atan((b.getCenterY() - y) / d) };
	}

	// ---- nodes

	/** Enters a node: its default view and constraints. */
	private static void enter(Instance v, int nodeID) {
		v.current = nodeID;
		v.limits[kQTVRPan] = new double[] { 0, TWO_PI };
		v.limits[kQTVRTilt] = new double[] { -Math.PI / 2, Math.PI / 2 };
		v.limits[kQTVRFieldOfView] = new double[] { 0, Math.PI };
		v.view = new double[] { 0, 0, DEFAULT_FOV };
		v.centerX = v.centerY = 0;
		v.mouseHotSpot = 0;
	}

	/** Goes to a node (by ID, current, previous or default): the leaving proc may cancel, the entering proc follows. */
	private static short goTo(Instance v, int nodeID) {
		int to = nodeID == kQTVRCurrentNode ? v.current : nodeID == kQTVRPreviousNode ? v.previous : nodeID == kQTVRDefaultNode ? v.defaultNode : nodeID;
		if (node(v, to) == 0 || to == 0)
			return invalidNodeIDErr;
		if (to == v.current)
			return 0;
		if (v.procs[LEAVING] != null) {
			int cancel = Memory.alloc(1);
			callProc(v, LEAVING, new int[] { v.current, to, cancel });
			boolean cancelled = Memory.get(cancel, 1) != 0;
			Memory.free(cancel);
			if (cancelled)
				return 0;
		}
		v.previous = v.current;
		enter(v, to);
		callProc(v, ENTERING, new int[] { to });
		return 0;
	}

	// ---- intercepted calls

	/**
	 * Makes a call that can be intercepted: its interceptor, if any, gets a record of
	 * its parameters and may cancel it; else it is carried out with them.
	 */
	private static short call(Instance v, int selector, int[] params) {
		int record = Memory.alloc(RECORD);
		Memory.setIntInPointer(record, 4, selector);
		Memory.setIntInPointer(record, 16, params.length);
		for (int i = 0; i < params.length; i++)
			Memory.setIntInPointer(record, 20 + 4 * i, params[i]);
		int[] proc = (int[])v.intercepts.get(Integer.valueOf(selector));
		boolean cancelled = false;
		if (proc != null) {
			int cancel = Memory.alloc(1);
			Closures.call(proc[0], new Object[] { Integer.valueOf(v.id), Integer.valueOf(record), Integer.valueOf(proc[1]), Integer.valueOf(cancel) });
			cancelled = Memory.get(cancel, 1) != 0;
			Memory.free(cancel);
		}
		short err = cancelled ? 0 : carryOut(v, record);
		Memory.free(record);
		return err;
	}

	/** Carries out the call of an intercept record with its parameters. */
	private static short carryOut(Instance v, int record) {
		int selector = Memory.getIntFromPointer(record, 4), p = Memory.getIntFromPointer(record, 20);
		switch (selector) {
		case kQTVRSetPanAngleSelector:
		case kQTVRSetTiltAngleSelector:
		case kQTVRSetFieldOfViewSelector:
			v.view[selector - kQTVRSetPanAngleSelector] = constrain(v, selector - kQTVRSetPanAngleSelector, Memory.getFloatFromPointer(p, 0));
			return 0;
		case kQTVRSetViewCenterSelector:
			v.centerX = Memory.getFloatFromPointer(p, 0);
			v.centerY = Memory.getFloatFromPointer(p, 4);
			return 0;
		case kQTVRTriggerHotSpotSelector: {
			ByteBuffer info = hotSpot(v, p);
			if (info == null)
				return invalidHotSpotIDErr;
			if (info.getInt(4) != kQTVRHotSpotLinkType || v.disabled.contains(key(v.current, p)))
				return 0;
			ByteBuffer link = atom(node(v, v.current), new int[] { kQTVRHotSpotParentAtomType, 0, kQTVRHotSpotAtomType, p, kQTVRLinkInfoAtomType, 0 });
			return link == null ? 0 : goTo(v, link.getInt(4));
		}
		case kQTVRGetHotSpotTypeSelector: {
			ByteBuffer info = hotSpot(v, p);
			if (info == null)
				return invalidHotSpotIDErr;
			Memory.setIntInPointer(Memory.getIntFromPointer(record, 24), 0, info.getInt(4));
			return 0;
		}
		default:
			return paramErr;
		}
	}

	/** Makes a call that sets an axis's angle (given in the instance's units) through its selector. */
	private static short setAngle(int qtvr, int selector, float angle) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		int p = Memory.alloc(4);
		Memory.setFloatInPointer(p, 0, (float)toRadians(v, angle));
		short err = call(v, selector, new int[] { p });
		Memory.free(p);
		return err;
	}

	private static float angle(int qtvr, int axis) {
		Instance v = instance(qtvr);
		return v == null ? 0 : fromRadians(v, v.view[axis]);
	}

	// ---- the movie's VR track and instances

	/** Returns the index-th (from 1) track of the movie whose media is of type 'qtvr', or 0. */
	public static int QTVRGetQTVRTrack(int movie, int index) {
		Object m = Memory.object(movie);
		if (!(m instanceof Movies.MovieState))
			return 0;
		List tracks = ((Movies.MovieState)m).tracks;
		for (int i = 0; i < tracks.size(); i++) {
			Movies.TrackState t = (Movies.TrackState)tracks.get(i);
			if (t.media != null && t.media.type == kQTVRQTVRType && --index == 0)
				return t.id;
		}
		return 0;
	}

	/**
	 * Makes an instance over a 'qtvr' track and a controller, reading its world and
	 * nodes; it starts at the default node (the first node where the world names none).
	 */
	public static short QTVRGetQTVRInstance(int[] qtvr, int track, int mc) {
		if (!Toolbox.vr)
			return qtvrUninitialized;
		Object t = Memory.object(track);
		if (!(t instanceof Movies.TrackState) || ((Movies.TrackState)t).media == null || ((Movies.TrackState)t).media.type != kQTVRQTVRType)
			return notQTVRMovieErr;
		Instance v = new Instance();
		v.track = (Movies.TrackState)t;
		v.controller = mc;
		Movies.MediaState md = v.track.media;
		byte[] desc = md.descriptions.isEmpty() ? new byte[0] : (byte[])md.descriptions.get(0);
		v.world = desc.length > 16 ? handle(java.util.Arrays.copyOfRange(desc, 16, desc.length)) : AtomContainers.newContainer();
		try {
			for (int i = 0; i < md.samples.size(); i++) {
				int h = handle(((Movies.Sample)md.samples.get(i)).bytes());
				ByteBuffer header = atom(h, new int[] { kQTVRNodeHeaderAtomType, 0 });
				if (header != null)
					v.nodes.put(Integer.valueOf(header.getInt(8)), Integer.valueOf(h));
			}
		} catch (IOException e) {
			return notQTVRMovieErr;
		}
		if (v.nodes.isEmpty())
			return notQTVRMovieErr;
		ByteBuffer world = atom(v.world, new int[] { kQTVRWorldHeaderAtomType, 0 });
		v.defaultNode = world != null && v.nodes.containsKey(Integer.valueOf(world.getInt(8))) ? world.getInt(8)
				: ((Integer)v.nodes.keySet().iterator().next()).intValue();
		enter(v, v.defaultNode);
		v.id = Memory.register(v, 16);
		qtvr[0] = v.id;
		return 0;
	}

	/** Gives a copy of the instance's VR world container. */
	public static short QTVRGetVRWorld(int qtvr, int[] container) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		container[0] = handle(Memory.handleBytes(v.world));
		return 0;
	}

	/** Gives a copy of a node's information container; invalidNodeIDErr for a node that is not there. */
	public static short QTVRGetNodeInfo(int qtvr, int nodeID, int[] container) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		int h = node(v, nodeID);
		if (h == 0)
			return invalidNodeIDErr;
		container[0] = handle(Memory.handleBytes(h));
		return 0;
	}

	public static int QTVRGetCurrentNodeID(int qtvr) {
		Instance v = instance(qtvr);
		return v == null ? 0 : v.current;
	}

	/** Returns the type of a node (0: the current one) from its header; 0 for a node that is not there. */
	public static int QTVRGetNodeType(int qtvr, int nodeID) {
		Instance v = instance(qtvr);
		ByteBuffer header = v == null ? null : atom(node(v, nodeID), new int[] { kQTVRNodeHeaderAtomType, 0 });
		return header == null ? 0 : header.getInt(4);
	}

	public static short QTVRGoToNodeID(int qtvr, int nodeID) {
		Instance v = instance(qtvr);
		return v == null ? paramErr : goTo(v, nodeID);
	}

	public static short QTVRShowDefaultView(int qtvr) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		enter(v, v.current);
		return 0;
	}

	/**
	 * Gives the instance time: calls the mouse-over-hot-spot proc when the pointer is
	 * over a hot spot in the window of the controller's port (entering, within, or
	 * leaving it), then the prescreen imaging complete proc.
	 */
	public static short QTVRUpdate(int qtvr, int imagingMode) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		int over = hotSpotUnderMouse(v);
		if (v.mouseHotSpot != 0 && over != v.mouseHotSpot)
			callProc(v, MOUSE_OVER, new int[] { v.mouseHotSpot, kQTVRHotSpotLeave });
		if (over != 0)
			callProc(v, MOUSE_OVER, new int[] { over, over == v.mouseHotSpot ? kQTVRHotSpotWithin : kQTVRHotSpotEnter });
		v.mouseHotSpot = over;
		callProc(v, IMAGING_COMPLETE, new int[0]);
		return 0;
	}

	/** Returns the enabled hot spot of the current node under the mouse pointer in the controller's window, or 0. */
	private static int hotSpotUnderMouse(Instance v) {
		Component c = v.controller == 0 ? null : QuickDraw.window(Movies.MCGetControllerPort(v.controller));
		PointerInfo pointer = c != null && c.isShowing() ? MouseInfo.getPointerInfo() : null;
		if (pointer == null)
			return 0;
		Point p = pointer.getLocation(), o = c.getLocationOnScreen();
		if (!box(v).contains(p.x - o.x, p.y - o.y))
			return 0;
		double[] a = angles(v, p.x - o.x, p.y - o.y);
		int column = column(v, a[0]), row = row(v, a[1]);
		int[] ids = AtomContainers.ids(node(v, v.current), new int[] { kQTVRHotSpotParentAtomType, 0 }, kQTVRHotSpotAtomType);
		for (int i = 0; i < ids.length; i++) {
			ByteBuffer info = hotSpot(v, ids[i]);
			if (info != null && !v.disabled.contains(key(v.current, ids[i])) && info.getShort(48) <= row && row < info.getShort(52)
					&& info.getShort(50) <= column && column < info.getShort(54))
				return ids[i];
		}
		return 0;
	}

	// ---- the view

	public static float QTVRGetPanAngle(int qtvr) {
		return angle(qtvr, kQTVRPan);
	}

	public static short QTVRSetPanAngle(int qtvr, float angle) {
		return setAngle(qtvr, kQTVRSetPanAngleSelector, angle);
	}

	public static float QTVRGetTiltAngle(int qtvr) {
		return angle(qtvr, kQTVRTilt);
	}

	public static short QTVRSetTiltAngle(int qtvr, float angle) {
		return setAngle(qtvr, kQTVRSetTiltAngleSelector, angle);
	}

	public static float QTVRGetFieldOfView(int qtvr) {
		return angle(qtvr, kQTVRFieldOfView);
	}

	public static short QTVRSetFieldOfView(int qtvr, float fieldOfView) {
		return setAngle(qtvr, kQTVRSetFieldOfViewSelector, fieldOfView);
	}

	/** Sets the view centre from a QTVRFloatPoint (two floats, native order). */
	public static short QTVRSetViewCenter(int qtvr, byte[] floatPoint) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		int p = Memory.alloc(8);
		Memory.write(p, floatPoint, 0, 8);
		short err = call(v, kQTVRSetViewCenterSelector, new int[] { p });
		Memory.free(p);
		return err;
	}

	public static short QTVRGetViewCenter(int qtvr, byte[] floatPoint) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		Memory.setFloatInArray(floatPoint, 0, v.centerX);
		Memory.setFloatInArray(floatPoint, 4, v.centerY);
		return 0;
	}

	/** Pans and tilts by a tenth of the field of view in a direction (degrees: 0 right, 90 up). */
	public static short QTVRNudge(int qtvr, int direction) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		double step = v.view[kQTVRFieldOfView] / 10, d = Math.toRadians(direction);
		v.view[kQTVRPan] = constrain(v, kQTVRPan, v.view[kQTVRPan] - step * Math.round(Math.cos(d) * 1e6) / 1e6);
		v.view[kQTVRTilt] = constrain(v, kQTVRTilt, v.view[kQTVRTilt] + step * Math.round(Math.sin(d) * 1e6) / 1e6);
		return 0;
	}

	public static int QTVRGetAngularUnits(int qtvr) {
		Instance v = instance(qtvr);
		return v == null ? 0 : v.units;
	}

	/** Sets degrees (0) or radians (1); paramErr for others. */
	public static short QTVRSetAngularUnits(int qtvr, int units) {
		Instance v = instance(qtvr);
		if (v == null || units < 0 || units > kQTVRRadians)
			return paramErr;
		v.units = units;
		return 0;
	}

	public static short QTVRGetConstraints(int qtvr, short axis, float[] min, float[] max) {
		Instance v = instance(qtvr);
		if (v == null || axis < kQTVRPan || axis > kQTVRFieldOfView)
			return paramErr;
		min[0] = fromRadians(v, v.limits[axis][0]);
		max[0] = fromRadians(v, v.limits[axis][1]);
		return 0;
	}

	/** Sets an axis's constraints (paramErr if min is above max); the view comes within them. */
	public static short QTVRSetConstraints(int qtvr, short axis, float min, float max) {
		Instance v = instance(qtvr);
		if (v == null || axis < kQTVRPan || axis > kQTVRFieldOfView || min > max)
			return paramErr;
		v.limits[axis] = new double[] { toRadians(v, min), toRadians(v, max) };
		v.view[axis] = constrain(v, axis, v.view[axis]);
		return 0;
	}

	public static short QTVRWrapAndConstrain(int qtvr, short axis, float value, float[] result) {
		Instance v = instance(qtvr);
		if (v == null || axis < kQTVRPan || axis > kQTVRFieldOfView)
			return paramErr;
		result[0] = fromRadians(v, constrain(v, axis, toRadians(v, value)));
		return 0;
	}

	/** Gives the pan and tilt at a point (v high, h low) of the controller's port. */
	public static short QTVRPtToAngles(int qtvr, int point, float[] pan, float[] tilt) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		double[] a = angles(v, (short)point, point >> 16);
		pan[0] = fromRadians(v, a[0]);
		tilt[0] = fromRadians(v, a[1]);
		return 0;
	}

	private static int column(Instance v, double pan) {
		return (int)Math.round(wrap(TWO_PI - pan) * scale(v));
	}

	private static int row(Instance v, double tilt) {
		return (int)Math.round((Math.PI / 2 - tilt) * scale(v));
	}

	public static short QTVRPanToColumn(int qtvr, float pan) {
		Instance v = instance(qtvr);
		return v == null ? 0 : (short)column(v, toRadians(v, pan));
	}

	public static float QTVRColumnToPan(int qtvr, short column) {
		Instance v = instance(qtvr);
		return v == null ? 0 : fromRadians(v, wrap(TWO_PI - column / scale(v)));
	}

	public static short QTVRTiltToRow(int qtvr, float tilt) {
		Instance v = instance(qtvr);
		return v == null ? 0 : (short)row(v, toRadians(v, tilt));
	}

	public static float QTVRRowToTilt(int qtvr, short row) {
		Instance v = instance(qtvr);
		return v == null ? 0 : fromRadians(v, Math.PI / 2 - row / scale(v));
	}

	/** Sets an imaging property of a mode; kImagingDefaultValue takes back what was set. */
	public static short QTVRSetImagingProperty(int qtvr, int imagingMode, int propertyID, int value) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		if (value == kImagingDefaultValue)
			v.imaging.remove(key(imagingMode, propertyID));
		else
			v.imaging.put(key(imagingMode, propertyID), Integer.valueOf(value));
		return 0;
	}

	/** Gives the imaging property set for a mode, or kImagingDefaultValue where none is set. */
	public static short QTVRGetImagingProperty(int qtvr, int imagingMode, int propertyID, int[] value) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		Integer set = (Integer)v.imaging.get(key(imagingMode, propertyID));
		value[0] = set == null ? kImagingDefaultValue : set.intValue();
		return 0;
	}

	// ---- hot spots

	/** Triggers a hot spot of the current node: a link goes to its node; invalidHotSpotIDErr if there is none. */
	public static short QTVRTriggerHotSpot(int qtvr, int hotSpotID, int hotSpotContainer, int optionalAtom) {
		Instance v = instance(qtvr);
		return v == null ? paramErr : call(v, kQTVRTriggerHotSpotSelector, new int[] { hotSpotID, hotSpotContainer, optionalAtom });
	}

	public static short QTVRGetHotSpotType(int qtvr, int hotSpotID, int[] type) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		int p = Memory.alloc(4);
		short err = call(v, kQTVRGetHotSpotTypeSelector, new int[] { hotSpotID, p });
		type[0] = Memory.getIntFromPointer(p, 0);
		Memory.free(p);
		return err;
	}

	/**
	 * Enables or disables the current node's hot spots: the one with an ID
	 * (kQTVRHotSpotID), those of a type (kQTVRHotSpotType) or all; invalidHotSpotIDErr
	 * if there is no hot spot with the ID.
	 */
	public static short QTVREnableHotSpot(int qtvr, int enableFlag, int hotSpotValue, byte enable) {
		Instance v = instance(qtvr);
		if (v == null || enableFlag < kQTVRHotSpotID || enableFlag > kQTVRAllHotSpots)
			return paramErr;
		if (enableFlag == kQTVRHotSpotID && hotSpot(v, hotSpotValue) == null)
			return invalidHotSpotIDErr;
		int[] ids = AtomContainers.ids(node(v, v.current), new int[] { kQTVRHotSpotParentAtomType, 0 }, kQTVRHotSpotAtomType);
		for (int i = 0; i < ids.length; i++)
			if (enableFlag == kQTVRAllHotSpots || enableFlag == kQTVRHotSpotID && ids[i] == hotSpotValue
					|| enableFlag == kQTVRHotSpotType && hotSpot(v, ids[i]).getInt(4) == hotSpotValue) {
				if (enable != 0)
					v.disabled.remove(key(v.current, ids[i]));
				else
					v.disabled.add(key(v.current, ids[i]));
			}
		return 0;
	}

	// ---- procs

	/** Sets one of the instance's procs (0: none) and its refCon. */
	private static short setProc(int qtvr, int which, int proc, int refCon) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		v.procs[which] = proc == 0 ? null : new int[] { proc, refCon };
		return 0;
	}

	/** Calls one of the instance's procs, if it has it, with the instance, the arguments and the proc's refCon. */
	private static void callProc(Instance v, int which, int[] args) {
		int[] proc = v.procs[which];
		if (proc == null)
			return;
		Object[] a = new Object[args.length + 2];
		a[0] = Integer.valueOf(v.id);
		for (int i = 0; i < args.length; i++)
			a[i + 1] = Integer.valueOf(args[i]);
		a[a.length - 1] = Integer.valueOf(proc[1]);
		Closures.call(proc[0], a);
	}

	public static short QTVRSetEnteringNodeProc(int qtvr, int proc, int refCon, int flags) {
		return setProc(qtvr, ENTERING, proc, refCon);
	}

	public static short QTVRSetLeavingNodeProc(int qtvr, int proc, int refCon, int flags) {
		return setProc(qtvr, LEAVING, proc, refCon);
	}

	public static short QTVRSetMouseOverHotSpotProc(int qtvr, int proc, int refCon, int flags) {
		return setProc(qtvr, MOUSE_OVER, proc, refCon);
	}

	public static short QTVRSetPrescreenImagingCompleteProc(int qtvr, int proc, int refCon, int flags) {
		return setProc(qtvr, IMAGING_COMPLETE, proc, refCon);
	}

	/** Installs the interceptor of a selector (0 removes it). */
	public static short QTVRInstallInterceptProc(int qtvr, int selector, int proc, int refCon, int flags) {
		Instance v = instance(qtvr);
		if (v == null)
			return paramErr;
		if (proc == 0)
			v.intercepts.remove(Integer.valueOf(selector));
		else
			v.intercepts.put(Integer.valueOf(selector), new int[] { proc, refCon });
		return 0;
	}

	/** Carries out an intercepted call with the parameters of its record, as the interceptor left them. */
	public static short QTVRCallInterceptedProc(int qtvr, int record) {
		Instance v = instance(qtvr);
		return v == null ? paramErr : carryOut(v, record);
	}
}

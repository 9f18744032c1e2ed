/*
 * Writes a QuickTime VR movie of two panorama nodes to a temporary file, opens it again, and
 * checks a QTVRInstance over its VR track: nodes, view conversions, constraints, hot spots,
 * callback procs, intercepts and errors. node() builds each node's atom container, vrMovie() adds
 * the nodes as samples whose sample description carries the world container, and open() starts a
 * session with VR before making the instance. closeAll() disposes any window and closes every
 * session a test opened. Errors are checked by wrapping QTException in RuntimeException so
 * assertFails can read the code from the cause.
 */
package quicktime.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.display.QTCanvas;
import quicktime.app.players.QTPlayer;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDPoint;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.QTVRTestMedia;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTPointer;

/** A QuickTime VR instance over a VR movie of two panorama nodes: its nodes, view, hot spots and procs. */
public class QTVRInstanceTest implements QTVRConstants {
	/**
	 * Atom type codes of the VR world header, node header, hot spot parent, hot spot and hot spot
	 * info.
	 */
	private static final int VRSC = 0x76727363, NDHD = 0x6e646864, HSPA = 0x68737061, HOTS = 0x686f7473, HSIN = 0x6873696e;
	/** The linking hot spot of node 1, leading to node 2. */
	private static final int HOT_SPOT = 7;
	/**
	 * Tolerance for angle comparisons.
	 */
	private static final float E = 1e-4f;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Frame frame;

	@After
	public void closeAll() {
		if (frame != null)
			frame.dispose();
		// Closes as many times as needed, since a test may open sessions more than once.
		while (QTSession.isInitialized())
			QTSession.close();
	}

	private static QTPointer data(ByteBuffer b) throws QTException {
		// The whole backing array becomes the atom data, so each atom is the full allocated size,
		// with zeros after what was put.
		return new QTPointer(b.array());
	}

	/** A node's information container: its header and, with a target, a hot spot linking to it over columns 150-250, rows 50-150. */
	private static AtomContainer node(int id, int linkTo) throws QTException {
		AtomContainer c = new AtomContainer();
		// The node header: the node id sits at byte 8, where the first test reads it back.
		c.insertChild(Atom.kParentIsContainer, NDHD, 1, 0, data(ByteBuffer.allocate(28).putInt(0x20000).putInt(kQTVRPanoramaType).putInt(id)));
		if (linkTo != 0) {
			// The hot spot atom, with id HOT_SPOT, goes under a hot spot parent atom.
			Atom hots = c.insertChild(c.insertChild(Atom.kParentIsContainer, HSPA, 1, 0), HOTS, HOT_SPOT, 0);
			ByteBuffer info = ByteBuffer.allocate(68).putInt(0x20000).putInt(kQTVRHotSpotLinkType);
			// The four shorts at byte 48 are top 50, left 150, bottom 150, right 250: rows 50-150
			// and columns 150-250.
			info.position(48);
			c.insertChild(hots, HSIN, 1, 0, data(info.putShort((short)50).putShort((short)150).putShort((short)150).putShort((short)250)));
			// The link atom names its target node at byte 4.
			c.insertChild(hots, kQTVRHotSpotLinkType, 1, 0, data(ByteBuffer.allocate(72).putInt(0x20000).putInt(linkTo)));
		}
		return c;
	}

	/** Makes, saves and opens again a VR movie: a 200x100 'qtvr' track of nodes 1 (the default, linking to 2) and 2. */
	private Movie vrMovie() throws Exception {
		QTFile f = new QTFile(java.io.File.createTempFile("vrmovie", ".mov", folder.getRoot()));
		Movie m = Movie.createMovieFile(f, 0x54564f44, 0x80000000);
		Track t = m.addTrack(200, 100, 0);
		QTVRTestMedia md = new QTVRTestMedia(t, 600);
		AtomContainer world = new AtomContainer();
		// World header: 1 at byte 8 is the default node the instance starts at.
		world.insertChild(Atom.kParentIsContainer, VRSC, 1, 0, data(ByteBuffer.allocate(24).putInt(0x20000).putInt(0).putInt(1)));
		SampleDescription d = new SampleDescription(kQTVRQTVRType);
		// The world container goes after the description's first 16 bytes.
		d.setSize(16 + world.getSize());
		d.copyFromArray(16, world.getBytes(), 0, world.getSize());
		md.beginEdits();
		AtomContainer[] nodes = { node(1, 2), node(2, 0) };
		for (int i = 0; i < nodes.length; i++)
			md.addSample(nodes[i], 0, nodes[i].getSize(), 600, d, 1, 0);
		md.endEdits();
		// The track plays the whole media from time 0.
		t.insertMedia(0, 0, md.getDuration(), 1);
		OpenMovieFile out = OpenMovieFile.asWrite(f);
		m.addResource(out, 0, "vr");
		out.close();
		// The movie is read back from the file, so the instance sees what was saved.
		OpenMovieFile in = OpenMovieFile.asRead(f);
		Movie again = Movie.fromFile(in);
		in.close();
		return again;
	}

	private QTVRInstance open() throws Exception {
		QTSession.open(QTSession.kInitVR);
		Movie m = vrMovie();
		// The instance uses VR track 1 and a controller over the same movie.
		return new QTVRInstance(m.getQTVRTrack(1), new MovieController(m));
	}

	private static void assertFails(int err, Runnable r) {
		// fail throws an AssertionError, not a RuntimeException, so a call that does not fail
		// still fails the test.
		try {
			r.run();
			fail();
		} catch (RuntimeException e) {
			assertEquals(err, ((QTException)e.getCause()).errorCode());
		}
	}

	/** Runs a call that throws QTException, wrapping it for assertFails. */
	private interface Call {
		void run() throws QTException;
	}

	/**
	 * Turns a call that throws QTException into a Runnable whose RuntimeException carries it as
	 * the cause, which assertFails reads.
	 */
	private static Runnable wrap(Call c) {
		return () -> {
			try {
				c.run();
			} catch (QTException e) {
				throw new RuntimeException(e);
			}
		};
	}

	@Test
	public void anInstanceStartsAtTheDefaultNodeReadsItsWorldAndNodesAndGoesToNodes() throws Exception {
		QTVRInstance vr = open();
		assertEquals(1, vr.getCurrentNodeID());
		assertEquals(kQTVRPanoramaType, vr.getNodeType(1));
		AtomContainer world = AtomContainer.fromQTVRInstanceWorld(vr);
		assertEquals(1, ByteBuffer.wrap(world.copyAtomDataToHandle(world.findChildByIndex_Atom(Atom.kParentIsContainer, VRSC, 1)).getBytes()).getInt(8));
		AtomContainer node = vr.getNodeInfo(2);
		assertEquals(2, ByteBuffer.wrap(node.copyAtomDataToHandle(node.findChildByIndex_Atom(Atom.kParentIsContainer, NDHD, 1)).getBytes()).getInt(8));
		assertEquals(1, AtomContainer.fromQTVRInstanceNode(vr, 1).countChildrenOfType(Atom.kParentIsContainer, HSPA));
		assertEquals(1, vr.getVRWorld().countChildrenOfType(Atom.kParentIsContainer, VRSC));
		vr.goToNodeID(2);
		assertEquals(2, vr.getCurrentNodeID());
		// kQTVRPreviousNode goes back to the node left last, here 1.
		vr.goToNodeID(kQTVRPreviousNode);
		assertEquals(1, vr.getCurrentNodeID());
		vr.goToNodeID(2);
		// kQTVRDefaultNode goes to node 1, the default set in the world header.
		vr.goToNodeID(kQTVRDefaultNode);
		assertEquals(1, vr.getCurrentNodeID());
		vr.setPanAngle(40);
		vr.setFieldOfView(30);
		// The default view resets pan to 0 and field of view to 90.
		vr.showDefaultView();
		assertEquals(0, vr.getPanAngle(), E);
		assertEquals(90, vr.getFieldOfView(), E);
		vr.update(0);
	}

	@Test
	public void theViewConvertsPointsColumnsAndRowsAndKeepsItsCentreAndImagingProperties() throws Exception {
		QTVRInstance vr = open();
		vr.setPanAngle(30);
		vr.setFieldOfView(60);
		assertEquals(60, vr.getFieldOfView(), E);
		// the movie's box is 200x100 at 0,0: its centre shows the current pan and tilt
		assertEquals(30, vr.ptToPanAngle(new QDPoint(100, 50)), E);
		// At 60 degrees over the box's 100-pixel height, each pixel is 0.6 degrees: 50 pixels left
		// of centre adds 30 degrees of pan, and 50 pixels down takes 30 off the tilt.
		assertEquals(0, vr.ptToTiltAngle(new QDPoint(100, 50)), E);
		assertEquals(60, vr.ptToPanAngle(new QDPoint(50, 50)), E);
		assertEquals(-30, vr.ptToTiltAngle(new QDPoint(100, 100)), E);
		// A nudge moves 6 degrees: left takes pan from 30 to 36, up takes tilt from 0 to 6.
		vr.nudge(kQTVRLeft);
		assertEquals(36, vr.getPanAngle(), E);
		vr.nudge(kQTVRUp);
		assertEquals(6, vr.getTiltAngle(), E);
		// the panorama, at 100 rows over the default 90 degrees: 400 columns, 200 rows
		assertEquals(300, vr.panToColumn(90));
		assertEquals(90, vr.columnToPan(300), E);
		assertEquals(50, vr.tiltToRow(45));
		assertEquals(45, vr.rowToTilt(50), E);
		vr.setViewCenter(new QDPoint(12.5f, 7.25f));
		assertEquals(12.5f, vr.getViewCenter().getXF(), 0);
		assertEquals(7.25f, vr.getViewCenter().getYF(), 0);
		assertEquals(kImagingDefaultValue, vr.getImagingProperty(kQTVRStatic, kQTVRImagingQuality));
		// Setting static quality leaves motion quality at its default.
		vr.setImagingProperty(kQTVRStatic, kQTVRImagingQuality, 0x300);
		assertEquals(0x300, vr.getImagingProperty(kQTVRStatic, kQTVRImagingQuality));
		assertEquals(kImagingDefaultValue, vr.getImagingProperty(kQTVRMotion, kQTVRImagingQuality));
	}

	@Test
	public void panWrapsAndTiltKeepsWithinItsConstraintsInDegreesAndRadians() throws Exception {
		QTVRInstance vr = open();
		assertEquals(kQTVRDegrees, vr.getAngularUnits());
		// Pan wraps into 0-360: 370 gives 10 and -90 gives 270.
		vr.setPanAngle(370);
		assertEquals(10, vr.getPanAngle(), E);
		vr.setPanAngle(-90);
		assertEquals(270, vr.getPanAngle(), E);
		vr.setConstraints(kQTVRTilt, -30, 30);
		assertEquals(-30, vr.getConstraints_min(kQTVRTilt), E);
		assertEquals(30, vr.getConstraints_max(kQTVRTilt), E);
		// Tilt is clamped to the constraints: 50 becomes 30 and -80 becomes -30.
		vr.setTiltAngle(50);
		assertEquals(30, vr.getTiltAngle(), E);
		assertEquals(-30, vr.wrapAndConstrain(kQTVRTilt, -80), E);
		assertEquals(350, vr.wrapAndConstrain(kQTVRPan, -10), E);
		vr.setConstraints(kQTVRPan, 0, 90);
		// With pan limited to 0-90, 100 becomes 90 and 350 becomes 0.
		vr.setPanAngle(100);
		assertEquals(90, vr.getPanAngle(), E);
		vr.setPanAngle(350);
		assertEquals(0, vr.getPanAngle(), E);
		vr.setAngularUnits(kQTVRRadians);
		assertEquals(kQTVRRadians, vr.getAngularUnits());
		// Constraints and angles are reported in the current units: 30 degrees is pi/6.
		assertEquals(Math.PI / 6, vr.getConstraints_max(kQTVRTilt), E);
		assertEquals(Math.PI / 6, vr.getTiltAngle(), E);
		// -1 radian is below -pi/6, so it is clamped to the minimum.
		vr.setTiltAngle(-1);
		assertEquals(-Math.PI / 6, vr.getTiltAngle(), E);
		vr.setConstraints(kQTVRPan, 0, (float)(2 * Math.PI));
		// 2 pi + 0.5 wraps to 0.5 within 0 to 2 pi; back in degrees that is about 28.65.
		vr.setPanAngle((float)(2 * Math.PI + 0.5));
		assertEquals(0.5, vr.getPanAngle(), E);
		vr.setAngularUnits(kQTVRDegrees);
		assertEquals(Math.toDegrees(0.5), vr.getPanAngle(), E);
		// A minimum above the maximum throws -50.
		assertFails(-50, wrap(() -> vr.setConstraints(kQTVRTilt, 10, -10)));
	}

	@Test
	public void hotSpotsTriggerAndProcsAreCalledWhereQuickTimeVRCallsThem() throws Exception {
		QTVRInstance vr = open();
		List calls = new ArrayList();
		assertEquals(kQTVRHotSpotLinkType, vr.getHotSpotType(HOT_SPOT));
		// The refcons 5, 6 and 7 are not checked. Each proc records the node the instance is at
		// when it is called.
		vr.setLeavingNodeProc((v, from, to, cancel) -> {
			calls.add("leave " + from + " for " + to + " at " + v.getCurrentNodeID());
			return 0;
		}, 5);
		vr.setEnteringNodeProc((v, id) -> {
			calls.add("enter " + id + " at " + v.getCurrentNodeID());
			return 0;
		}, 6);
		vr.setPrescreenImagingCompleteProc((v, port) -> {
			calls.add("imaged");
			return 0;
		}, 7);
		// Triggering the link leaves node 1 before the move and enters node 2 after it; the
		// imaging proc runs on the next update.
		vr.triggerHotSpot(HOT_SPOT, null, Atom.kParentIsContainer);
		assertEquals(2, vr.getCurrentNodeID());
		vr.update(0);
		assertEquals(List.of("leave 1 for 2 at 1", "enter 2 at 2", "imaged"), calls);
		// Hot spot 7 belongs to node 1, so asking for its type at node 2 throws -30551.
		assertFails(-30551, wrap(() -> vr.getHotSpotType(HOT_SPOT)));
		vr.removeLeavingNodeProc();
		vr.removeEnteringNodeProc();
		vr.removePrescreenImagingCompleteProc();
		vr.goToNodeID(1);
		vr.update(0);
		// With all three procs removed, a node change and update add no calls.
		assertEquals(3, calls.size());
		// With hot spot 7 disabled by id, triggering it does nothing; enabling all hot spots lets
		// it lead to node 2 again.
		vr.enableHotSpot(kQTVRHotSpotID, HOT_SPOT, false);
		vr.triggerHotSpot(HOT_SPOT, null, Atom.kParentIsContainer);
		assertEquals(1, vr.getCurrentNodeID());
		vr.enableHotSpot(kQTVRAllHotSpots, 0, true);
		vr.triggerHotSpot(HOT_SPOT, null, Atom.kParentIsContainer);
		assertEquals(2, vr.getCurrentNodeID());
	}

	@Test
	public void theMouseOverHotSpotProcIsCalledWhileThePointerIsOverAHotSpotInTheControllersWindow() throws Exception {
		QTSession.open(QTSession.kInitVR);
		Movie m = vrMovie();
		MovieController mc = new MovieController(m);
		QTVRInstance vr = new QTVRInstance(m.getQTVRTrack(1), mc);
		frame = new Frame();
		// The pointer can only be over a hot spot in a visible window showing the controller, so
		// the movie is put in a frame and Robot moves the real pointer.
		QTCanvas canvas = new QTCanvas(QTCanvas.kInitialSize, 0.5f, 0.5f);
		frame.add(canvas);
		canvas.setClient(new QTPlayer(mc), true);
		frame.pack();
		frame.setVisible(true);
		Robot robot = new Robot();
		robot.waitForIdle();
		List calls = new ArrayList();
		vr.setMouseOverHotSpotProc((v, id, flags) -> {
			calls.add(id + " " + flags);
			return 0;
		}, 0);
		// at pan 180 the view's centre shows column 200, row 100: the hot spot's middle
		vr.setPanAngle(180);
		Point at = canvas.getLocationOnScreen();
		// The canvas's 100,50 is the centre of the 200x100 movie.
		robot.mouseMove(at.x + 100, at.y + 50);
		robot.waitForIdle();
		// Two updates with the pointer over the hot spot, then one after it leaves, give flags 0,
		// 1 and 2 for hot spot 7.
		vr.update(0);
		vr.update(0);
		robot.mouseMove(at.x + 5, at.y + 5);
		robot.waitForIdle();
		vr.update(0);
		assertEquals(List.of("7 0", "7 1", "7 2"), calls);
		// Disabling all link hot spots by type stops further calls.
		vr.enableHotSpot(kQTVRHotSpotType, kQTVRHotSpotLinkType, false);
		robot.mouseMove(at.x + 100, at.y + 50);
		robot.waitForIdle();
		vr.update(0);
		assertEquals(3, calls.size());
	}

	@Test
	public void aLeavingProcThatCancelsKeepsTheNode() throws Exception {
		QTVRInstance vr = open();
		int[] entered = new int[1];
		vr.setLeavingNodeProc((v, from, to, cancel) -> {
			// Setting cancel[0] keeps the instance at node 1, and the entering proc is not called.
			cancel[0] = true;
			return 0;
		}, 0);
		vr.setEnteringNodeProc((v, id) -> entered[0]++, 0);
		vr.goToNodeID(2);
		assertEquals(1, vr.getCurrentNodeID());
		assertEquals(0, entered[0]);
		// A null proc removes the leaving proc, so the next move goes through and enters node 2
		// once.
		vr.setLeavingNodeProc(null, 0);
		vr.goToNodeID(2);
		assertEquals(2, vr.getCurrentNodeID());
		assertEquals(1, entered[0]);
	}

	@Test
	public void anInterceptorCancelsAPanAndThenCarriesItOutChanged() throws Exception {
		QTVRInstance vr = open();
		float[] seen = new float[1];
		vr.installInterceptProc(kQTVRSetPanAngleSelector, (v, msg) -> {
			try {
				// The intercepted angle is in radians even with degree units: 90 degrees arrives
				// as pi/2.
				seen[0] = msg.getAngle();
			} catch (QTException e) {
				throw new RuntimeException(e);
			}
			// Returning true without calling through cancels the call, so pan stays 0.
			return true;
		}, 0);
		vr.setPanAngle(90);
		assertEquals((float)(Math.PI / 2), seen[0], E);
		assertEquals(0, vr.getPanAngle(), E);
		vr.installInterceptProc(kQTVRSetPanAngleSelector, (v, msg) -> {
			try {
				// Halving the angle and calling through makes a request for 90 give 45.
				msg.setAngle(msg.getAngle() / 2);
				v.callInterceptedProc(msg);
			} catch (QTException e) {
				throw new RuntimeException(e);
			}
			return true;
		}, 0);
		vr.setPanAngle(90);
		assertEquals(45, vr.getPanAngle(), E);
		vr.removeInterceptProc(kQTVRSetPanAngleSelector);
		// With the intercept removed, the pan is set as asked.
		vr.setPanAngle(90);
		assertEquals(90, vr.getPanAngle(), E);
	}

	@Test
	public void anInstanceNeedsVRAVRTrackAndNodesThatAreThere() throws Exception {
		QTSession.open();
		Movie m = vrMovie();
		// Without kInitVR the instance cannot be made and the call throws -30555.
		assertFails(-30555, wrap(() -> new QTVRInstance(m.getQTVRTrack(1), new MovieController(m))));
		QTSession.close();
		QTVRInstance vr = open();
		// A node id not in the movie throws -30544, and the instance stays at node 1.
		assertFails(-30544, wrap(() -> vr.goToNodeID(9)));
		assertEquals(1, vr.getCurrentNodeID());
		Movie plain = new Movie();
		Track t = plain.addTrack(4, 2, 0);
		new VideoMedia(t, 600);
		assertNull(plain.getQTVRTrack(1));
		// A movie with only a video track has no VR track, and making an instance over a plain
		// track throws -30540.
		assertFails(-30540, wrap(() -> new QTVRInstance(t, new MovieController(plain))));
	}
}

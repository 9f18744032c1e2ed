/*
 * Tests place image presenters, drawers and nested compositors as sprites in a Compositor by
 * layer, move them with matrices, and check pixels in its port after each tickle. They also cover
 * layer changes, removal of members, keeping a matrix set before the port exists, and recording
 * ticks into a movie through RecordMovie, whose callback hands the finished movie to finish(). The
 * colour constants are compared against pixels read back by the at helper.
 */
package quicktime.app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.junit.Test;

import quicktime.QTException;
import quicktime.app.AppTestSupport;
import quicktime.app.QTAppException;
import quicktime.app.RecordMovie;
import quicktime.app.RecordMovieCallback;
import quicktime.app.image.ImagePresenter;
import quicktime.app.image.Paintable;
import quicktime.app.image.QTImageDrawer;
import quicktime.io.QTFile;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.Matrix;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;

/** Compositors of image members drawn as sprites, shown in a canvas and recorded into a movie. */
public class CompositorTest extends AppTestSupport {
	/**
	 * Each array holds red, green and blue as two bytes per channel, with -1 standing for 0xff.
	 * ORANGE's 200, 200 is the green 200 that orange() paints.
	 */
	private static final byte[] RED = { -1, -1, 0, 0, 0, 0 }, BLUE = { 0, 0, 0, 0, -1, -1 }, WHITE = { -1, -1, -1, -1, -1, -1 },
			ORANGE = { -1, -1, (byte)200, (byte)200, 0, 0 }, GREEN = { 0, 0, -1, -1, 0, 0 };

	/**
	 * Sets a pure translation, which replaces any earlier transform of the sprite.
	 */
	private static void moveTo(TwoDSprite s, int x, int y) throws QTException {
		Matrix m = new Matrix();
		m.translate(x, y);
		s.setMatrix(m);
	}

	/** A drawer that paints its whole size in orange. */
	private static QTImageDrawer orange(int w, int h) throws QTException {
		// Reports its whole area as painted, so the drawer takes all of it as changed.
		return new QTImageDrawer(new Paintable() {
			public void newSizeNotified(QTImageDrawer d, Dimension s) {
			}

			public Rectangle[] paint(Graphics g) {
				g.setColor(new Color(255, 200, 0));
				g.fillRect(0, 0, w, h);
				return new Rectangle[] { new Rectangle(0, 0, w, h) };
			}
		}, new Dimension(w, h), 1);
	}

	@Test
	public void membersOfEachKindShowInACanvasAndTicksRedrawThem() throws QTException {
		Compositor comp = new Compositor(new QDGraphics(new QDRect(0, 0, 120, 90)), QDColor.white, 10, 1);
		Compositor inner = new Compositor(new QDGraphics(new QDRect(0, 0, 20, 20)), color(0, 255, 0));
		ImagePresenter red = square(color(255, 0, 0), 30, 20);
		QTImageDrawer drawer = orange(20, 10);
		assertTrue(comp.addMember(red, 3));
		assertTrue(comp.addMember(drawer, 2));
		assertTrue(comp.addMember(inner, 1));
		// A String is not an image member, so it is refused and the size stays 3.
		assertFalse(comp.addMember("not an image", 1));
		assertEquals(3, comp.size());
		// The front layer is the lowest number in use and the back layer the highest.
		assertEquals(1, comp.getFrontLayer());
		assertEquals(3, comp.getBackLayer());
		TwoDSprite redSprite = comp.getMemberSprite(red);
		assertSame(red, comp.getSpriteMember(redSprite));
		moveTo(comp.getMemberSprite(drawer), 50, 0);
		moveTo(comp.getMemberSprite(inner), 90, 60);

		show(comp);
		QDGraphics port = comp.getGWorld();
		assertTrue(comp.getTimer().isActive());
		comp.resetStatistics();
		assertEquals(0f, comp.getStatistics(), 0f);
		// Red covers 0..30 x 0..20, the drawer covers 50..70 x 0..10 and inner covers 90..110 x
		// 60..80, so 60, 40 shows only the white background.
		comp.tickle(1f, 0);
		assertArrayEquals(RED, at(port, 5, 5));
		assertArrayEquals(ORANGE, at(port, 55, 5));
		assertArrayEquals(GREEN, at(port, 95, 65));
		assertArrayEquals(WHITE, at(port, 60, 40));

		// Red now covers 0..30 x 40..60, and the next tickle paints background where it used to
		// be.
		moveTo(redSprite, 0, 40);
		comp.tickle(1f, 0);
		assertArrayEquals(WHITE, at(port, 5, 5));
		assertArrayEquals(RED, at(port, 5, 45));
		assertTrue(redSprite.hitTest(0, new QDPoint(5, 45)));

		comp.removeMember(red);
		assertNull(comp.getMemberSprite(red));
		assertEquals(2, comp.size());
		comp.tickle(1f, 0);
		assertArrayEquals(WHITE, at(port, 5, 45));
		// After removeMember the sprite no longer belongs to the compositor, so setting its matrix
		// throws SpriteInvalidException.
		try {
			moveTo(redSprite, 0, 0);
			fail("a removed member's sprite was moved");
		} catch (SpriteInvalidException e) {
		}
	}

	@Test
	public void aRedrawingDrawerIsPaintedAgainAtEachTick() throws QTException {
		// An array so that the anonymous Paintable reads the colour the test changes between
		// ticks.
		final Color[] paint = { Color.red };
		QTImageDrawer drawer = new QTImageDrawer(new Paintable() {
			public void newSizeNotified(QTImageDrawer d, Dimension s) {
			}

			public Rectangle[] paint(Graphics g) {
				g.setColor(paint[0]);
				g.fillRect(0, 0, 10, 10);
				return new Rectangle[] { new Rectangle(0, 0, 10, 10) };
			}
		}, new Dimension(10, 10), 2);
		Compositor comp = new Compositor(new QDGraphics(new QDRect(0, 0, 20, 20)), QDColor.white);
		comp.addMember(drawer);
		show(comp);
		comp.tickle(1f, 0);
		assertArrayEquals(RED, at(comp.getGWorld(), 5, 5));
		paint[0] = Color.blue;
		// With the last constructor argument 2 the drawer is painted again at this tick and picks
		// up blue. The compositor keeps it in its invalidator list.
		comp.tickle(1f, 0);
		assertArrayEquals(BLUE, at(comp.getGWorld(), 5, 5));
		assertTrue(comp.getInvalidatorList().hasMoreElements());
	}

	@Test
	public void theFrontLayerShowsWhereMembersOverlap() throws QTException {
		Compositor comp = new Compositor(new QDGraphics(new QDRect(0, 0, 60, 40)), QDColor.white);
		ImagePresenter back = square(color(255, 0, 0), 30, 20), front = square(color(0, 0, 255), 30, 20);
		// Stacking follows the layer number, not the order of adding. The members overlap on x
		// 20..30, y 10..20, where 25, 15 shows the front member's blue.
		comp.addMember(front, 1);
		comp.addMember(back, 2);
		moveTo(comp.getMemberSprite(front), 20, 10);
		show(comp);
		comp.tickle(1f, 0);
		QDGraphics port = comp.getGWorld();
		assertArrayEquals(RED, at(port, 5, 5));
		assertArrayEquals(BLUE, at(port, 25, 15));
		// Layer 3 puts it behind the red member, so the overlap turns red while 45, 25, which only
		// front covers, stays blue.
		comp.getMemberSprite(front).setLayer(3);
		comp.tickle(1f, 0);
		assertArrayEquals(RED, at(port, 25, 15));
		assertArrayEquals(BLUE, at(port, 45, 25));
	}

	/** Waits for a recording's callback to give its movie, and takes it. */
	private static Movie finish(Movie[] finished) throws InterruptedException {
		// Waits at most 200 times 100 ms for the callback. It clears the slot so that the next
		// recording can be waited for, and returns null if none arrived.
		synchronized (finished) {
			for (int i = 0; finished[0] == null && i < 200; i++)
				finished.wait(100);
			Movie m = finished[0];
			finished[0] = null;
			return m;
		}
	}

	@Test
	public void aMatrixSetBeforeTheCompositorHasAPortIsKeptForItsSpriteWorld() throws QTException {
		Compositor comp = new Compositor(new QDGraphics(new QDRect(0, 0, 40, 30)), QDColor.white);
		comp.addMember(square(color(0, 0, 255), 10, 10));
		Matrix m = new Matrix();
		m.translate(10, 5);
		comp.setMatrix(m);
		assertEquals(10f, comp.getMatrix().getTx(), 0f);
		// The matrix set before offscreen gave the compositor a port survives, so the 10 x 10 blue
		// member shows at 10..20 x 5..15.
		offscreen(comp, 60, 40);
		assertEquals(10f, comp.getMatrix().getTx(), 0f);
		assertEquals(5f, comp.getMatrix().getTy(), 0f);
		comp.tickle(1f, 0);
		assertArrayEquals(BLUE, at(comp.getGWorld(), 15, 10));
	}

	@Test
	public void aRecordedMovieHasAFrameForEachFrameDrawnAfterPreflight() throws Exception {
		Compositor comp = new Compositor(new QDGraphics(new QDRect(0, 0, 40, 30)), QDColor.white);
		comp.addMember(square(color(0, 0, 255), 10, 10));
		offscreen(comp, 40, 30);
		Movie movie = Movie.createMovieFile(new QTFile(folder.newFile("rec.mov")), 0, 0x80000000);
		final Movie[] finished = new Movie[1];
		RecordMovie rm = new RecordMovie(movie, new RecordMovieCallback() {
			public void finish(Movie m) {
				synchronized (finished) {
					finished[0] = m;
					finished.notifyAll();
				}
			}
		});
		rm.setCompressionSettings(10, 512, 512, 10, 0x72617720, CodecComponent.anyCodec);
		rm.setPreflighting(true);
		comp.setRecordMovie(rm);
		comp.tickle(1f, 0);
		// These two ticks come before recordMode and add no samples.
		comp.tickle(1f, 0);
		rm.recordMode(3);
		// After recordMode(3), 32 ticks are expected to give 30 samples and a duration of 3
		// seconds in units of 1/600 s, which is 1800.
		for (int i = 0; i < 32; i++)
			comp.tickle(1f, 0);
		assertSame(movie, finish(finished));
		// Once finished, the recording is detached from the compositor, so it has to be set again
		// below.
		assertFalse(comp.hasRecordMovie());
		Media media = Media.getTrackMedia(movie.getIndTrack(1));
		assertEquals(30, media.getSampleCount());
		assertEquals(3 * 600, movie.getDuration() * 600 / movie.getTimeScale());

		comp.setRecordMovie(rm);
		// A second recording goes into track 2 of the same movie, with 10 samples from 12 ticks.
		rm.recordMode(1);
		for (int i = 0; i < 12; i++)
			comp.tickle(1f, 0);
		assertSame(movie, finish(finished));
		assertEquals(10, Media.getTrackMedia(movie.getIndTrack(2)).getSampleCount());

		// A RecordMovie built with no movie is refused when it is set on the compositor.
		RecordMovie none = new RecordMovie();
		none.setCompressionSettings(10, 512, 512, 10, 0x72617720, CodecComponent.anyCodec);
		try {
			comp.setRecordMovie(none);
			fail("recorded with no movie");
		} catch (QTAppException e) {
		}
	}
}

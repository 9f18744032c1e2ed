/*
 * Tests MovieController and MultiMovieController over short movies: bounds and layout, play, step,
 * volume and key handling, editing with undo, badges, action filters, looping at the end, and the
 * errors for disallowed edits and out-of-range movie indexes. Each test builds fresh movies
 * through movie(), whose time scale matches time(), so all times here are milliseconds.
 * idleWhilePlaying gives a playing movie time until it stops or wraps. Error codes are checked
 * from the StdQTException or QTException thrown.
 */
package quicktime.std.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.util.QTUtils;

/** A movie under its controller: the actions through MCDoAction and the action filter, layout, editing, several movies. */
public class MovieControllerTest extends InSession {
	/** A movie (time scale 1000) of three black 8x6 frames of a second each. */
	private static Movie movie() throws QTException {
		return MovieEditTest.movie(new int[3], 1000, 8, 6);
	}

	private static TimeRecord time(int value) throws QTException {
		// The scale is 1000 to match the movies from movie(), so values are milliseconds, and 1500
		// is halfway through the second frame.
		TimeRecord r = new TimeRecord();
		r.setScale(1000);
		r.setValue(value);
		return r;
	}

	private static String rect(QDRect r) {
		// Renders a rectangle as x, y, width and height so that a whole rect can be checked with
		// one string compare.
		return r.getX() + " " + r.getY() + " " + r.getWidth() + " " + r.getHeight();
	}

	/** Gives the controller time while its movie plays on, until it stops or goes back. */
	private static void idleWhilePlaying(MovieController mc) throws QTException {
		// last holds the time seen on the previous pass, and mc.idle() runs after each check; the
		// loop ends when the rate drops to 0 or the time falls below last, as it does when a
		// looping movie wraps back to its start.
		for (int last = 0; mc.getMovie().getRate() != 0 && mc.getMovie().getTime() >= last; mc.idle())
			last = mc.getMovie().getTime();
	}

	@Test
	public void aControllerPlaysStepsLaysOutAndEditsItsMovie() throws Exception {
		Movie m = movie();
		MovieController mc = new MovieController(m);
		mc.setPort(new QDGraphics(new QDRect(100, 100)));
		// Before any bounds are set, the controller occupies the 8 x 6 movie plus its bar height
		// below it.
		assertEquals("0 0 8 " + (6 + mc.getRequiredSize().height), rect(mc.getBounds()));
		mc.setBounds(new QDRect(10, 20, 80, 76));
		// Bounds of 80 x 76 leave a 60-pixel-high box above the controller, so the bar takes the
		// remaining 16 pixels.
		assertEquals("10 20 80 60", rect(m.getBox()));
		QDRect slider = mc.getTimeSliderRect();
		assertTrue(slider.getY() >= 80 && slider.getWidth() > 0);
		// The bounds span x 10 to 90 and y 20 to 96, so (15, 90) is inside them and (95, 90) lies
		// past the right edge.
		assertTrue(mc.inController(new QDPoint(15, 90)));
		assertFalse(mc.inController(new QDPoint(95, 90)));
		assertEquals("10 20 80 76", rect(mc.getBoundsRgn().getBounds()));

		mc.play(1.5f);
		assertEquals(1.5f, m.getRate(), 0);
		assertEquals(1.5f, mc.getPlayRate(), 0);
		// Bit 6 (value 64) of the controller info must be set while the movie plays at 1.5.
		assertTrue((mc.getControllerInfo() & 1 << 6) != 0);
		mc.play(0);
		mc.goToTime(time(1500));
		// From 1500, one step forward lands at 2000, the start of the next one-second frame.
		mc.step(1);
		assertEquals(2000, m.getTime());
		mc.setVolume(0.5f);
		assertEquals(0.5f, mc.getVolume(), 0);
		mc.setKeysEnabled(true);
		// With keys enabled, the space key is handled and starts play at rate 1.
		assertTrue(mc.key(' ', 0));
		assertEquals(1, m.getRate(), 0);
		mc.play(0);

		mc.enableEditing(true);
		mc.setSelectionBegin(time(1000));
		mc.setSelectionDuration(time(1000));
		assertEquals(1000, mc.getSelectionDuration().getValue());
		// The selection covers 1000 to 2000; cutting it returns a one-second movie and shortens
		// the movie to 2000, and undo restores 3000.
		assertEquals(1000, mc.cut().getDuration());
		assertEquals(2000, m.getDuration());
		mc.undo();
		assertEquals(3000, m.getDuration());
		Movie copy = mc.copy();
		// The pasted one second replaces the still-selected second, so the duration stays 3000;
		// clear then removes the selection again.
		mc.paste(copy);
		assertEquals(3000, m.getDuration());
		mc.clear();
		assertEquals(2000, m.getDuration());
	}

	@Test
	public void aControllerAttachedAtAPointOfAPortDrawsItsBadgeInTheMoviesCorner() throws Exception {
		Movie m = movie();
		QDGraphics g = new QDGraphics(new QDRect(400, 300));
		// Attaching at (20, 10) places the 8 x 6 movie box there, with the controller bar below
		// it.
		MovieController mc = new MovieController(QTUtils.toOSType("play"), m, g, new QDPoint(20, 10));
		assertEquals("20 10 8 6", rect(m.getBox()));
		assertEquals("20 10 8 " + (6 + mc.getRequiredSize().height), rect(mc.getBounds()));
		QDRect badge = mc.drawBadge(new Region(new QDRect(400, 300)), true).getBounds();
		// The badge must lie within the movie box, which spans x 20 to 28, and its bottom must be
		// at 16, that is 10 + 6.
		assertTrue(badge.getWidth() > 0 && badge.getX() >= 20 && badge.getY() >= 10 && badge.getX() + badge.getWidth() <= 28
				&& badge.getY() + badge.getHeight() == 16);
		try {
			new MovieController(QTUtils.toOSType("linr"), m, g, new QDPoint(0, 0));
			fail();
		} catch (QTException e) {
			assertEquals(-2003, e.errorCode()); // no such controller: cantFindHandler
		}
	}

	@Test
	public void anActionFilterSeesEachActionWithItsParameterAndStopsTheOnesItTakes() throws Exception {
		Movie m = movie();
		MovieController mc = new MovieController(m);
		mc.setPort(new QDGraphics(new QDRect(100, 100)));
		mc.setBounds(new QDRect(0, 0, 80, 76));
		List seen = new ArrayList();
		mc.setActionFilter(new ActionFilter() {
			public boolean execute(MovieController c, int action, float rate) {
				// Rate actions are recorded as "action rate" and consumed only when the rate is 2,
				// so play(2) never reaches the movie and the rate stays 1.5.
				seen.add(action + " " + rate);
				return rate == 2;
			}

			public boolean execute(MovieController c, int action, TimeRecord t) {
				seen.add(action + " at " + t.getValue());
				// Time actions are consumed above 2000, so going to 2500 is blocked and the movie
				// stays at 500.
				return t.getValue() > 2000;
			}

			public boolean execute(MovieController c, int action, boolean b) {
				seen.add(action + " " + b);
				return false;
			}
		});
		mc.play(1.5f);
		mc.play(2);
		assertEquals(1.5f, m.getRate(), 0);
		mc.play(0);
		mc.goToTime(time(500));
		mc.goToTime(time(2500));
		assertEquals(500, m.getTime());
		mc.setLooping(true);
		// The point (4, 72) is near the left end of the 16-pixel bar below the 60-pixel box;
		// clicking it starts play at rate 1, which the filter sees as action 8 with rate 1.0.
		assertTrue(mc.click(new QDPoint(4, 72), 0));
		assertEquals(1, m.getRate(), 0);
		// The filter must have seen every call in order, including the boolean action that looping
		// produced, whether or not it consumed the call.
		assertEquals("[8 1.5, 8 2.0, 8 0.0, 12 at 500, 12 at 2500, 21 true, 8 1.0]", seen.toString());
		mc.removeActionFilter();
		mc.play(2);
		assertEquals(2, m.getRate(), 0);
	}

	@Test
	public void aMoviePlayedToItsEndStopsThereUnlessItLoops() throws Exception {
		Movie m = movie();
		MovieController mc = new MovieController(m);
		// Starting 100 ms before the end at rate 1, the movie without looping must stop exactly at
		// 3000.
		mc.goToTime(time(2900));
		mc.play(1);
		idleWhilePlaying(mc);
		assertEquals(3000, m.getTime());
		mc.setLooping(true);
		assertTrue(mc.getLooping());
		mc.goToTime(time(2900));
		mc.play(1);
		idleWhilePlaying(mc);
		assertEquals(1, m.getRate(), 0);
		// With looping on, play continues at rate 1, and idleWhilePlaying returns once the time
		// has wrapped back below 2900.
		assertTrue(m.getTime() < 2900);
	}

	@Test
	public void editingWhileItIsOffAndAMoviePastTheLastAreErrors() throws Exception {
		Movie m = movie(), other = movie();
		MultiMovieController mc = new MultiMovieController(m);
		try {
			// Editing is off by default, so cut and clear both fail with -50.
			mc.cut();
			fail("cut while editing is off");
		} catch (StdQTException e) {
			assertEquals(-50, e.errorCode());
		}
		try {
			mc.clear();
			fail("cleared while editing is off");
		} catch (StdQTException e) {
			assertEquals(-50, e.errorCode());
		}
		mc.addMovie(other, new QDGraphics(new QDRect(100, 100)), new QDPoint(0, 0));
		// Movies are indexed from 0 in the order added; index 2 is past the last of the two and
		// fails with -50.
		assertEquals(m, mc.getIndMovie(0));
		assertEquals(other, mc.getIndMovie(1));
		try {
			mc.getIndMovie(2);
			fail("a third movie");
		} catch (StdQTException e) {
			assertEquals(-50, e.errorCode());
		}
		mc.removeAMovie(m);
		// Removing the first movie moves the other one to index 0, and once all are removed, even
		// index 0 fails.
		assertEquals(other, mc.getIndMovie(0));
		mc.removeAllMovies();
		try {
			mc.getIndMovie(0);
			fail("a movie after all were removed");
		} catch (StdQTException e) {
			assertEquals(-50, e.errorCode());
		}
	}
}

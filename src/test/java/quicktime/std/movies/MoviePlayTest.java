/*
 * Tests playing a movie without a controller. Before each test a bundled movie is copied to a
 * temporary file, opened, and given time scale 1000. The tests drive the movie by start, task and
 * taskAll, by its rate and a master time base, by an active segment and a preview, and count the
 * calls of its prepreroll, drawing-complete and time-base callbacks.
 */
package quicktime.std.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import quicktime.InSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.clocks.TimeBase;
import quicktime.std.clocks.TimeCallBack;

/** Playing a movie without a controller: time, rate, the active segment, tasks and their procs. */
public class MoviePlayTest extends InSession {
	/**
	 * Opened afresh before each test.
	 */
	private Movie movie;
	/** The movie's GWorld, kept reachable: the movie holds no reference to it, and a collected one is disposed. */
	private QDGraphics gworld;

	@Before
	public void openMovie() throws Exception {
		File f = File.createTempFile("play", ".mov");
		f.deleteOnExit();
		// Copied to a real file, as the movie opens from a QTFile.
		try (InputStream in = getClass().getResourceAsStream("/quicktime/small.mov"); FileOutputStream out = new FileOutputStream(f)) {
			in.transferTo(out);
		}
		movie = Movie.fromFile(OpenMovieFile.asRead(new QTFile(f)));
		// All times below are in this scale.
		movie.setTimeScale(1000);
	}

	@Test
	public void playsIntoItsGWorldToItsEndCallingItsProcs() throws Exception {
		int[] prerolled = new int[1], drawn = new int[1];
		movie.setGWorld(gworld = new QDGraphics(new QDRect(64, 48)), null);
		movie.setBox(new QDRect(64, 48));
		// The proc is counted; the test expects exactly one call.
		movie.prePreroll(0, 1, new MoviePrePreroll() {
			public void execute(Movie m, int err) {
				prerolled[0]++;
			}
		});
		movie.preroll(0, 1);
		movie.setDrawingCompleteProc(0, new MovieDrawingComplete() {
			public int execute(Movie m) {
				drawn[0]++;
				return 0;
			}
		});
		int end = movie.getDuration();
		// Starts 100 before the end so the play loop ends soon.
		movie.setTimeValue(end - 100);
		movie.start();
		assertEquals(1, movie.getRate(), 0);
		// At the end the rate drops to 0, which ends the loop.
		while (movie.getRate() != 0)
			movie.task(0);
		assertTrue(movie.isDone());
		assertEquals(end, movie.getTime());
		assertEquals(1, prerolled[0]);
		assertTrue(drawn[0] > 0);
	}

	@Test
	public void timeFollowsTheRateAndStopsAtTheActiveSegmentsEnd() throws Exception {
		TimeBase master = new TimeBase();
		movie.setMasterTimeBase(master, null);
		// From 200 for 600: the movie's time is kept within 200..800.
		movie.setActiveSegment(new TimeInfo(200, 600));
		movie.setTimeValue(0);
		// Setting 0 clamps to the segment start, 200.
		assertEquals(200, movie.getTime());
		movie.setRate(2);
		master.setValue(100, 1000);
		// 200 + 2 * 100 of master time = 400, within 1.
		assertEquals(400, movie.getTime(), 1);
		movie.setRate(-1);
		master.setValue(150, 1000);
		// Rate -1 over a further 50: 400 - 50 = 350.
		assertEquals(350, movie.getTime(), 1);
		movie.setRate(0);
		master.setValue(300, 1000);
		// At rate 0 the master moving on leaves the time at 350.
		assertEquals(350, movie.getTime(), 1);
		assertFalse(movie.isDone());
		movie.setRate(1);
		master.setValue(2000, 1000);
		// 350 + 1700 would pass 800, so play stops at the segment's end with rate 0.
		assertEquals(800, movie.getTime());
		assertEquals(0, movie.getRate(), 0);
		assertTrue(movie.isDone());
		assertEquals(movie.getTime(), movie.getTimeBase().getTime());
	}

	@Test
	public void theDrawingCompleteProcIsCalledAfterTheMovieDrewUntilRemoved() throws Exception {
		int[] drawn = new int[1];
		movie.setGWorld(gworld = new QDGraphics(new QDRect(64, 48)), null);
		movie.setDrawingCompleteProc(0, new MovieDrawingComplete() {
			public int execute(Movie m) {
				drawn[0]++;
				return 0;
			}
		});
		movie.task(0);
		// The second task draws nothing new, so only one call.
		movie.task(0);
		assertEquals(1, drawn[0]);
		movie.setTimeValue(300);
		movie.task(0);
		assertEquals(2, drawn[0]);
		// update forces a redraw at the same time, so the next task draws and calls again.
		movie.update();
		movie.task(0);
		assertEquals(3, drawn[0]);
		movie.removeDrawingCompleteProc();
		movie.update();
		movie.task(0);
		assertEquals(3, drawn[0]);
	}

	@Test
	public void playsItsPreviewAndIsInPreviewModeOnlyWhileAsked() throws Exception {
		movie.setPreviewTime(300, 50);
		movie.playPreview();
		// The preview runs from 300 for 50, ending at 350.
		assertEquals(350, movie.getTime());
		assertFalse(movie.getPreviewMode());
		movie.setPreviewMode(true);
		movie.setTimeValue(0);
		// In preview mode a new time is clamped to the preview's start, 300.
		assertEquals(300, movie.getTime());
		movie.setPreviewMode(false);
		movie.setTimeValue(0);
		assertEquals(0, movie.getTime());
	}

	@Test
	public void theMoviesTimeBaseIsItsTimeAndCallsBackAsItPlays() throws Exception {
		TimeBase tb = movie.getTimeBase();
		// Setting the time base sets the movie's time.
		tb.setValue(300, 1000);
		assertEquals(300, movie.getTime());
		movie.setRate(0.5f);
		assertEquals(0.5f, tb.getRate(), 0);
		movie.setTimeValue(950);
		CountDownLatch called = new CountDownLatch(1);
		new TimeCallBack(tb, 1000, 1000, 1) {
			public void execute() {
				called.countDown();
			}
		}.callMeWhen();
		movie.start();
		while (movie.getTime() < 1000)
			Movie.taskAll(0);
		// One more taskAll after the time reaches 1000; the latch then waits up to 20 seconds for
		// the call.
		Movie.taskAll(0);
		assertTrue(called.await(20, TimeUnit.SECONDS));
	}
}

/*
 * Tests Timer against a Ticklish that records the time of each tickle and each time change and
 * releases a semaphore per call, so the test thread can wait for a number of calls with a timeout.
 * assertOncePerPeriod checks that the recorded tickle times are spaced about one period apart, in
 * either direction. The tests cover a timer running forward and told of a jump, one running
 * backward after rescheduleTickle, and one driving a movie to its end.
 */
package quicktime.app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import quicktime.InSession;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieEditTest;

/** A Timer tickles its Ticklish each period of its time base while active, and tells it of a jump. */
public class TimerTest extends InSession {
	/** The times (ms of the timer's time base) of each tickle and of each time change. */
	private final List tickles = new ArrayList(), changes = new ArrayList();
	/**
	 * One permit per call, letting the test wait for a count of tickles or changes.
	 */
	private final Semaphore tickled = new Semaphore(0), changed = new Semaphore(0);

	private final Ticklish ticklish = new Ticklish() {
		public boolean tickle(float rate, int time) {
			// Guarded by the list's own monitor, which every reader below also takes.
			synchronized (tickles) {
				tickles.add(Integer.valueOf(time));
			}
			tickled.release();
			return true;
		}

		public void timeChanged(int time) {
			synchronized (changes) {
				changes.add(Integer.valueOf(time));
			}
			changed.release();
		}
	};

	private int tickleCount() {
		synchronized (tickles) {
			return tickles.size();
		}
	}

	/** Asserts that the tickles so far came about once a period (50 ms) of the time base, whichever way it ran. */
	private void assertOncePerPeriod() {
		int first, last, n;
		synchronized (tickles) {
			n = tickles.size();
			first = ((Integer)tickles.get(0)).intValue();
			last = ((Integer)tickles.get(n - 1)).intValue();
		}
		// Span from first to last tickle in whole 50 ms periods; abs covers a timer running
		// backward.
		int periods = Math.abs(last - first) / 50;
		// n tickles span n - 1 gaps; allows one gap more than the periods and up to three periods
		// per gap. Ten tickles from 0 to 450 give 9 periods, and 9 <= 10 and 9 <= 27 pass.
		assertTrue(n + " tickles over " + periods + " periods", n - 1 <= periods + 1 && periods <= 3 * (n - 1));
	}

	@Test
	public void aTimerTicklesOncePerPeriodWhileActiveAndTellsOfAJump() throws Exception {
		// assertOncePerPeriod takes the period of these arguments to be 50 ms.
		Timer timer = new Timer(100, 5, ticklish);
		timer.setRate(1);
		timer.setActive(true);
		// Waits for ten tickles within 20 seconds.
		assertTrue(tickled.tryAcquire(10, 20, TimeUnit.SECONDS));
		assertOncePerPeriod();

		TimeRecord later = new TimeRecord();
		// Scale 1 and value 100 set the time base to 100 seconds, which the change callback
		// reports as at least 100000 ms.
		later.setScale(1);
		later.setValue(100);
		timer.getTimeBase().setTime(later);
		assertTrue(changed.tryAcquire(20, TimeUnit.SECONDS));
		synchronized (changes) {
			assertTrue(((Integer)changes.get(0)).intValue() >= 100000);
		}
		// Drops permits from before the jump, so the next acquire shows tickling goes on after it.
		tickled.drainPermits();
		assertTrue(tickled.tryAcquire(20, TimeUnit.SECONDS));

		timer.setActive(false);
		int n = tickleCount();
		// With the timer inactive, neither tasking nor a second jump may add a tickle.
		Movie.taskAll(0);
		timer.getTimeBase().setTime(later);
		Movie.taskAll(0);
		assertEquals(n, tickleCount());
	}

	@Test
	public void aTimerRunningBackwardsTicklesOncePerPeriodAfterAReschedule() throws Exception {
		Timer timer = new Timer(100, 5, ticklish);
		TimeRecord late = new TimeRecord();
		late.setScale(1);
		late.setValue(1000);
		// Starting at 1000 seconds leaves a backward rate room to run before time 0.
		timer.getTimeBase().setTime(late);
		timer.setRate(-1);
		timer.setActive(true);
		timer.rescheduleTickle(100, 5);
		assertTrue(tickled.tryAcquire(10, 20, TimeUnit.SECONDS));
		timer.setActive(false);
		assertOncePerPeriod();
	}

	@Test
	public void aMovieUnderATimerStopsAtItsEnd() throws Exception {
		// A three-frame movie of time scale 100, which the test expects to end at time 300.
		Movie m = MovieEditTest.movie(new int[3], 100, 4, 2);
		Timer timer = new Timer(1000, 10, ticklish, m);
		timer.setActive(true);
		m.start();
		// Tasks the movie until its rate drops to zero or its time goes back, keeping the last
		// time seen.
		for (int last = 0; m.getRate() != 0 && m.getTime() >= last; Movie.taskAll(0))
			last = m.getTime();
		// The movie stopped at its end time of 300.
		assertEquals(300, m.getTime());
		assertTrue(tickled.tryAcquire(20, TimeUnit.SECONDS));
		timer.setActive(false);
	}
}

/*
 * Drives a time base from a master time base whose time is set by hand, and checks rates, time
 * records and four callback classes of a time base. Each callback test arms, cancels and fires its
 * callback through the same sequence, running Movie.taskAll after changes. Calls are counted with
 * an atomic counter and a semaphore released once per call.
 */
package quicktime.std.clocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.std.movies.Movie;

/** Time bases, clocks, time records and the callbacks of a time base. */
public class ClocksTest extends InSession {
	/** The master that drives the time base under test: its time is set, it does not run. */
	private TimeBase master, tb;
	private final AtomicInteger calls = new AtomicInteger();
	private final Semaphore called = new Semaphore(0);

	@Before
	public void open() throws QTException {
		master = new TimeBase();
		tb = new TimeBase();
		tb.setMasterTimeBase(master, null);
		// tb stops at 2000 ms, the end that the extremes callback waits for.
		TimeRecord stop = new TimeRecord();
		stop.setScale(1000);
		stop.setValue(2000);
		tb.setStopTime(stop);
	}

	/** Something that happens to the time base. */
	private interface Event {
		void run() throws Exception;
	}

	/** Lets the master's time pass by ms milliseconds. */
	private void pass(int ms) {
		// Time is read and set at scale 1000, so ms counts milliseconds.
		master.setValue(master.getTime(1000) + ms, 1000);
	}

	private void count() {
		calls.incrementAndGet();
		called.release();
	}

	/** Waits until the callback was called n times in all. */
	private void awaitCalls(int n) throws InterruptedException {
		// Each wait takes one permit, which stands for one call, then checks the running total.
		assertTrue(called.tryAcquire(20, TimeUnit.SECONDS));
		assertEquals(n, calls.get());
	}

	/** Waits until a callback on another time base, armed after all that went before, was called. */
	private void settle() throws Exception {
		TimeBase other = new TimeBase();
		Semaphore done = new Semaphore(0);
		new TimeJumpCallBack(other) {
			public void execute() {
				done.release();
			}
		}.callMeWhen();
		other.setValue(1000, 1000);
		Movie.taskAll(0);
		assertTrue(done.tryAcquire(20, TimeUnit.SECONDS));
	}

	/**
	 * The callback is not called after cancel, nor at another event; armed, it is
	 * called once at its event, from a task, and not again until armed again.
	 */
	private void calledOnceAtEachEventWhileArmed(QTCallBack cb, Event event, Event other) throws Exception {
		cb.callMeWhen();
		cb.cancel();
		event.run();
		Movie.taskAll(0);
		cb.callMeWhen();
		other.run();
		Movie.taskAll(0);
		settle();
		// Both the cancelled arm and the wrong event must have left the count at 0.
		assertEquals(0, calls.get());
		event.run();
		Movie.taskAll(0);
		awaitCalls(1);
		// Firing disarms the callback, so this event is not counted, as the exact total of 2 below
		// shows.
		event.run();
		Movie.taskAll(0);
		cb.callMeWhen();
		event.run();
		Movie.taskAll(0);
		awaitCalls(2);
	}

	@Test
	public void aTimeBaseRunsOnTheMachineClockWithinItsEnds() throws Exception {
		TimeBase free = new TimeBase();
		Clock clock = new Clock(0x6d696372); // 'micr', microseconds
		free.setMasterClock(clock, null);
		assertNotNull(free.getMasterClock());
		// The time and stop are set while flags is 1; rate 1 starts the base after the flags are
		// cleared, and from 1990 it runs 10 ms to its stop at 2000, where the loop waits for its
		// rate to drop to 0.
		free.setFlags(1);
		assertEquals(1, free.getFlags());
		free.setValue(1990, 1000);
		TimeRecord stop = new TimeRecord();
		stop.setScale(1000);
		stop.setValue(2000);
		free.setStopTime(stop);
		free.setFlags(0);
		free.setRate(1);
		assertEquals(1, free.getEffectiveRate(), 0);
		long t0 = clock.getTime().getValue();
		while (free.getRate() != 0)
			Thread.yield();
		assertEquals(2000, free.getTime(1000));
		assertEquals(2, free.getStatus(new TimeRecord()));
		assertTrue(clock.getTime().getValue() > t0);
		assertEquals(2000, free.getTRStopTime(1000).getValue());
	}

	@Test
	public void theEffectiveRateIsTheRateTimesTheMasters() throws Exception {
		master.setRate(0.5f);
		tb.setRate(2);
		// 0.5 from the master times 2 is 1.
		assertEquals(1, tb.getEffectiveRate(), 0);
		assertEquals(master, tb.getMasterTimeBase());
	}

	@Test
	public void timeRecordsConvertAddAndSubtract() throws Exception {
		TimeRecord a = new TimeRecord();
		a.setScale(600);
		a.setValue(900);
		// 900 at 600 a second is 1.5 s, or 1500 at 1000; adding 300/600, which is 500 ms, gives
		// 2000, and subtracting it twice gives 1000.
		a.convertTimeScale(1000);
		assertEquals(1500, a.getValue());
		TimeRecord b = new TimeRecord();
		b.setScale(600);
		b.setValue(300);
		a.addTime(b);
		assertEquals(2000, a.getValue());
		a.subtractTime(b);
		a.subtractTime(b);
		assertEquals(1000, a.getValue());
		tb.setValue(500, 1000);
		TimeRecord t = tb.getTRTime(1000);
		assertEquals(500, t.getValue());
		master.setValue(3000, 1000);
		t.convertTime(master);
		assertEquals(3000, t.getValue());
		assertEquals(1000, t.getScale());
		assertEquals(master, t.getTimeBase());
	}

	@Test
	public void aTimeCallBackIsCalledWhenTheTimePassesItsValue() throws Exception {
		tb.setRate(1);
		// The callback waits for time 1000 at scale 1000; the event crosses it from 900 to 1100,
		// while the other event runs from 100 to 300.
		calledOnceAtEachEventWhileArmed(new TimeCallBack(tb, 1000, 1000, 1) {
			public void execute() {
				count();
			}
		}, () -> {
			tb.setValue(900, 1000);
			Movie.taskAll(0);
			pass(200);
		}, () -> {
			tb.setValue(100, 1000);
			Movie.taskAll(0);
			pass(200);
		});
	}

	@Test
	public void aRateCallBackIsCalledWhenTheRateChangesAsAsked() throws Exception {
		// The event reaches rate 2 after first leaving it; 0.5 is a change, but not to 2.
		calledOnceAtEachEventWhileArmed(new RateCallBack(tb, 2, 16) {
			public void execute() {
				count();
			}
		}, () -> {
			tb.setRate(1);
			Movie.taskAll(0);
			tb.setRate(2);
		}, () -> tb.setRate(0.5f));
	}

	@Test
	public void anExtremesCallBackIsCalledAtTheStop() throws Exception {
		// Running forward from 1900 past the stop at 2000 fires; running backward from 100 moves
		// away from it.
		calledOnceAtEachEventWhileArmed(new ExtremesCallBack(tb, 2) {
			public void execute() {
				count();
			}
		}, () -> {
			tb.setValue(1900, 1000);
			tb.setRate(1);
			pass(200);
		}, () -> {
			tb.setValue(100, 1000);
			tb.setRate(-1);
			pass(200);
		});
	}

	@Test
	public void aTimeJumpCallBackIsCalledWhenTheTimeIsSet() throws Exception {
		calledOnceAtEachEventWhileArmed(new TimeJumpCallBack(tb) {
			public void execute() {
				count();
			}
		}, () -> tb.setValue(tb.getTime(1000) + 500, 1000), () -> {
			tb.setRate(1);
			pass(200);
		});
	}
}

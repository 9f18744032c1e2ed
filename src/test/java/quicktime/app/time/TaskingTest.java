/*
 * Exercises TaskThread taskers and the shared TaskAllMovies tasker using Counter, a Taskable whose
 * latch lets a test wait for a number of task calls and whose thread field records the thread of
 * the latest call. Tests add members, wait on the latch, then remove members, stop, restart or
 * close the session and check that the tasker threads end. The After method closes the session
 * until none is reported initialized, so a session left open does not carry into the next test.
 */
package quicktime.app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

import quicktime.QTSession;

/** Timing: taskers, their Taskables, and the movie tasker. */
public class TaskingTest {
	/** A Taskable that counts its tasks down and remembers the thread that tasked it. */
	static class Counter extends Tasking {
		/**
		 * volatile because the tasker thread writes these fields and the test thread reads them;
		 * one test swaps in a new latch while the tasker runs.
		 */
		volatile CountDownLatch tasks;
		volatile Thread thread;

		Counter(int n) {
			tasks = new CountDownLatch(n);
		}

		public void task() {
			// The thread is stored before the count down, so a test returning from await sees the
			// thread of that call.
			thread = Thread.currentThread();
			tasks.countDown();
		}
	}

	@After
	public void closeAll() {
		while (QTSession.isInitialized())
			QTSession.close();
	}

	@Test
	public void aTaskerTasksItsMembersAtItsPriorityUntilRemoved() throws Exception {
		QTSession.open();
		TaskThread tt = new TaskThread("tasker", 1);
		tt.setPriority(Thread.MIN_PRIORITY);
		Counter a = new Counter(3), b = new Counter(3);
		// addAndStart adds a and starts the thread; b joins the running tasker and is tasked as
		// well.
		tt.addAndStart(a);
		tt.addMember(b);
		a.tasks.await();
		b.tasks.await();
		assertSame(tt, b.getTasker());
		// The tasking thread runs at the priority set before it started.
		assertEquals(Thread.MIN_PRIORITY, a.thread.getPriority());
		tt.removeMember(a);
		assertNull(a.getTasker());
		assertFalse(tt.hasMember(a));
		// After removeAll no member keeps its tasker and the thread is no longer alive.
		tt.removeAll();
		assertNull(b.getTasker());
		assertTrue(tt.isEmpty());
		assertFalse(tt.isAlive());
	}

	@Test
	public void theMovieTaskerRunsWhileMoviesAreCounted() throws Exception {
		QTSession.open();
		// Two movies are counted; the tasker stays while the count is above zero and is gone at
		// zero, as the assertions below show.
		TaskAllMovies.addMovieAndStart();
		TaskAllMovies.addMovieAndStart();
		TaskThread t = TaskAllMovies.get().getTasker();
		Counter after = new Counter(3);
		t.addMember(after);
		after.tasks.await();
		t.removeMember(after);
		TaskAllMovies.removeMovie();
		assertEquals(1, TaskAllMovies.currentMovieCount());
		// With one movie still counted, the same tasker thread remains.
		assertSame(t, TaskAllMovies.get().getTasker());
		TaskAllMovies.removeMovie();
		assertEquals(0, TaskAllMovies.currentMovieCount());
		assertNull(TaskAllMovies.get().getTasker());
	}

	@Test(timeout = 120000)
	public void closingTheSessionEndsEveryTaskerOnceOneWasStopped() throws Exception {
		// Repeated 50 times because the outcome depends on thread timing.
		for (int round = 0; round < 50; round++) {
			QTSession.open();
			Counter[] c = new Counter[3];
			TaskThread[] tt = new TaskThread[3];
			for (int i = 0; i < 3; i++) {
				c[i] = new Counter(1);
				tt[i] = new TaskThread("tasker " + i, i);
				tt[i].addAndStart(c[i]);
				// Waiting for each first task means every tasker thread is running before one is
				// stopped.
				c[i].tasks.await();
			}
			// Only the first tasker is stopped; closing the session must still end all three, the
			// stopped one included.
			tt[0].stop();
			QTSession.close();
			for (int i = 0; i < 3; i++) {
				// Joins the thread that last tasked each counter, so the assertion does not race
				// its exit.
				c[i].thread.join();
				assertFalse(tt[i].isAlive());
			}
		}
	}

	@Test(timeout = 120000)
	public void aTaskerStoppedAndStartedAgainTasksAndEndsWithTheSession() throws Exception {
		for (int round = 0; round < 5; round++) {
			QTSession.open();
			Counter c = new Counter(1);
			TaskThread tt = new TaskThread("restarted", 1);
			tt.addAndStart(c);
			c.tasks.await();
			// Fifty quick stop and start pairs; a fresh latch must then still be counted down,
			// showing the tasker tasks again.
			for (int k = 0; k < 50; k++) {
				tt.stop();
				tt.start();
			}
			// Replacing the latch works because tasks is volatile and task reads it on each call.
			c.tasks = new CountDownLatch(1);
			c.tasks.await();
			// The thread of the latest task is the one that must end with the session.
			Thread last = c.thread;
			QTSession.close();
			last.join();
			assertFalse(tt.isAlive());
		}
	}

	@Test(timeout = 120000)
	public void killingAllTaskersEndsOnceTaskersWithNoMembersWereStarted() {
		for (int i = 0; i < 500; i++)
			new TaskThread("empty").start();
		// Must return within the timeout even though the 500 taskers had no members.
		TaskThread.killAllThreads();
	}

	@Test(timeout = 120000)
	public void aTaskerStartedAgainRightAfterAStopTasksOnItsNewThreadAlone() throws Exception {
		final Vector passes = new Vector();
		TaskThread tt = new TaskThread("restarted", Integer.MAX_VALUE);
		tt.addAndStart(new Tasking() {
			public void task() {
				// Each task appends its thread, so passes lists the tasking thread of each task in
				// order.
				passes.addElement(Thread.currentThread());
			}
		});
		for (int round = 0; round < 20; round++) {
			while (passes.size() <= round)
				Thread.yield();
			Thread old = (Thread)passes.elementAt(round);
			// Waits until the old thread is in a timed wait before the stop and restart.
			while (old.getState() != Thread.State.TIMED_WAITING)
				Thread.yield();
			tt.stop();
			tt.start();
			// Waits until the old thread dies or tasks again; the assertion then requires that it
			// added nothing after the restart, so only the new thread tasks.
			while (old.isAlive() && passes.lastIndexOf(old) == round)
				Thread.yield();
			assertEquals(round, passes.lastIndexOf(old));
		}
		tt.removeAll();
	}
}

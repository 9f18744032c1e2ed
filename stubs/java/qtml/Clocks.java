package qtml;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for QuickTime's time bases, the clock components ('clok') and the
 * time-base callbacks (CallMeWhen). A time base is an object of Memory's table;
 * a movie is its own time base (GetMovieTimeBase answers the movie's id). Its
 * time runs at its rate from the time it was last set, as its master's time
 * (a master time base's, else the machine's clock) passes, and stops at its start
 * or stop time unless it loops. A callback, once armed, is called back from the
 * next MoviesTask after its event: the time moved at or past its value in the
 * direction asked, the rate changed as asked, the time was set, or an end was reached.
 */
public final class Clocks {
	// callback types and the triggers of CallMeWhen
	private static final int callBackAtTime = 1, callBackAtRate = 2, callBackAtTimeJump = 3, callBackAtExtremes = 4;
	private static final int triggerTimeFwd = 1, triggerTimeBwd = 2, triggerAtStart = 1, triggerAtStop = 2;
	private static final int triggerRateLT = 4, triggerRateGT = 8, triggerRateEqual = 16;
	// time base flags and status
	private static final int loopTimeBase = 1, palindromeLoopTimeBase = 2;
	private static final int timeBaseBeforeStartTime = 1, timeBaseAfterStopTime = 2;
	private static final int kClockComponentType = 0x636c6f6b; // 'clok'

	/** The armed callbacks. */
	private static final List armed = new ArrayList();

	private Clocks() {
	}

	/** A time base: its time, rate, ends, flags and master. */
	static class TimeBase {
		int scale = MovieFiles.DEFAULT_TIME_SCALE;
		double startTime, stopTime = Double.MAX_VALUE;
		boolean looping, palindrome;
		TimeBase master;
		int masterId, masterClock;
		/** The times the time was set, and the times it stopped at its start and at its stop. */
		int jumps, starts, stops;
		private int status;
		private double base, baseMaster;
		private int rate;

		/** The time base's own time scale. */
		int scale() {
			return scale;
		}

		double start() {
			return startTime;
		}

		double stop() {
			return stopTime;
		}

		/** The master's time in seconds: its master time base's, else the machine clock's. */
		double masterSeconds(long nanos) {
			return master == null ? nanos / 1e9 : master.now(nanos)[0] / master.scale();
		}

		/**
		 * Returns {time, rate} now: the time runs at the rate from the last time it was
		 * set; at an end it stops there (the rate drops to 0) unless the time base loops,
		 * and a palindrome loop runs backward every other pass.
		 */
		private double[] state(long nanos) {
			if (rate == 0)
				return new double[] { base, 0 };
			double t = base + rate / 65536.0 * (masterSeconds(nanos) - baseMaster) * scale(), lo = start(), hi = stop();
			if (t >= lo && t <= hi)
				return new double[] { t, rate };
			if (looping && hi > lo) {
				double span = palindrome ? 2.0 * (hi - lo) : hi - lo, u = (((t - lo) % span) + span) % span;
				return u > hi - lo ? new double[] { lo + span - u, -rate } : new double[] { lo + u, rate };
			}
			status = t < lo ? timeBaseBeforeStartTime : timeBaseAfterStopTime;
			if (t < lo)
				starts++;
			else
				stops++;
			base = t < lo ? lo : hi;
			baseMaster = masterSeconds(nanos);
			rate = 0;
			return new double[] { base, 0 };
		}

		synchronized double[] now(long nanos) {
			return state(nanos);
		}

		int time() {
			return (int)now(System.nanoTime())[0];
		}

		int rate() {
			return (int)now(System.nanoTime())[1];
		}

		/** The effective rate: the rate times the master's effective rate. */
		synchronized double effectiveRate(long nanos) {
			return state(nanos)[1] / 65536 * (master == null ? 1 : master.effectiveRate(nanos));
		}

		/** Sets the time (within the ends) and the rate; a time that moves by a unit or more is a jump. */
		synchronized void set(double time, int newRate) {
			long nanos = System.nanoTime();
			double t = Math.max(start(), Math.min(time, stop()));
			if (Math.abs(t - state(nanos)[0]) >= 1)
				jumps++;
			base = t;
			baseMaster = masterSeconds(nanos);
			rate = newRate;
			status = 0;
		}

		void setTime(double time) {
			set(time, rate());
		}

		/** Brings the time within the ends, after they changed. */
		synchronized void clamp() {
			setTime(state(System.nanoTime())[0]);
		}

		synchronized void setRate(int r) {
			set(state(System.nanoTime())[0], r);
		}

		synchronized void setLooping(boolean loop, boolean backAndForth) {
			double[] s = state(System.nanoTime());
			looping = loop;
			palindrome = backAndForth;
			set(s[0], (int)s[1]);
		}

		/** Makes the master with the id (or the clock, if it is none) drive the time base; its time goes on from where it is. */
		synchronized void setMaster(int id, int clock) {
			double[] s = state(System.nanoTime());
			master = timeBase(id);
			masterId = master == null ? 0 : id;
			masterClock = clock;
			set(s[0], (int)s[1]);
		}
	}

	/** A callback: its time base, type, and, once armed, its proc and event. */
	private static final class CallBack {
		final TimeBase timeBase;
		final int timeBaseId, type;
		int id, proc, refCon, flags, param2, param3;
		double lastTime;
		int lastRate, jumps, starts, stops;

		CallBack(TimeBase timeBase, int timeBaseId, int type) {
			this.timeBase = timeBase;
			this.timeBaseId = timeBaseId;
			this.type = type;
		}

		/** Returns whether the event has occurred since the time base was last looked at, and looks at it. */
		boolean due() {
			TimeBase tb = timeBase;
			boolean due;
			synchronized (tb) {
				double[] now = tb.now(System.nanoTime());
				double t = now[0];
				int r = (int)now[1];
				switch (type) {
				case callBackAtTime:
					double v = param3 == 0 ? param2 : (double)param2 * tb.scale() / param3;
					// at or past its time as the time base moves the way asked: armed at a time already passed, at once
					due = jumps == tb.jumps && ((flags & triggerTimeFwd) != 0 && lastTime < t && v <= t
							|| (flags & triggerTimeBwd) != 0 && lastTime > t && v >= t);
					break;
				case callBackAtRate:
					due = r != lastRate && ((flags & (triggerRateLT | triggerRateGT | triggerRateEqual)) == 0
							|| (flags & triggerRateLT) != 0 && r < param2 || (flags & triggerRateGT) != 0 && r > param2
							|| (flags & triggerRateEqual) != 0 && r == param2);
					break;
				case callBackAtTimeJump:
					due = jumps != tb.jumps;
					break;
				case callBackAtExtremes:
					due = (flags & triggerAtStart) != 0 && starts != tb.starts || (flags & triggerAtStop) != 0 && stops != tb.stops;
					break;
				default:
					due = false;
				}
				lastTime = t;
				lastRate = r;
				jumps = tb.jumps;
				starts = tb.starts;
				stops = tb.stops;
			}
			return due;
		}
	}

	/** A clock component's instance: the scale of the time it tells. */
	private static final class Clock {
		final int scale;

		Clock(int scale) {
			this.scale = scale;
		}
	}

	/** Defines the clocks: ticks, seconds, milliseconds and microseconds of the machine's clock. */
	static void defineClocks() {
		String[] subTypes = { "tick", "seco", "mill", "micr" };
		int[] scales = { 60, 1, 1000, 1000000 };
		for (int i = 0; i < subTypes.length; i++) {
			int scale = scales[i];
			Components.define(kClockComponentType, Movies.ostype(subTypes[i]), Movies.ostype("appl"), 0,
					"Clock " + subTypes[i], () -> new Clock(scale));
		}
	}

	/**
	 * Decompresses the image sequences' frames whose time has come, then calls back each armed
	 * callback whose event has occurred; it is then no longer armed, nor is one whose time base is gone.
	 */
	static void task() {
		Images.task();
		Object[] all;
		synchronized (armed) {
			all = armed.toArray();
		}
		for (int i = 0; i < all.length; i++) {
			CallBack cb = (CallBack)all[i];
			boolean gone = Memory.object(cb.timeBaseId) != cb.timeBase;
			if (!gone && !cb.due())
				continue;
			synchronized (armed) {
				if (!armed.remove(cb) || gone)
					continue;
			}
			Closures.call(cb.proc, new Object[] { Integer.valueOf(cb.id), Integer.valueOf(cb.refCon) });
		}
	}

	static TimeBase timeBase(int id) {
		Object o = Memory.object(id);
		return o instanceof TimeBase ? (TimeBase)o : null;
	}

	private static CallBack callBack(int id) {
		Object o = Memory.object(id);
		return o instanceof CallBack ? (CallBack)o : null;
	}

	/** Fills a TimeRecord {value (8 bytes), scale, base}. */
	static void putRecord(int timeRecord, double value, int scale, int base) {
		Memory.set(timeRecord, 8, (long)value);
		Memory.set(timeRecord + 8, 4, scale);
		Memory.set(timeRecord + 12, 4, base);
	}

	/** Returns a time of the time base in the scale (0: its own), and fills the TimeRecord, if any, with it. */
	private static int get(int tb, double time, int scale, int timeRecord) {
		TimeBase b = timeBase(tb);
		int s = scale == 0 ? b.scale() : scale;
		double t = time * s / b.scale();
		if (timeRecord != 0)
			putRecord(timeRecord, t, s, tb);
		return (int)t;
	}

	// ---- time bases

	public static int NewTimeBase() {
		return Memory.register(new TimeBase(), 16);
	}

	public static int GetTimeBaseTime(int tb, int scale, int timeRecord) {
		return timeBase(tb) == null ? 0 : get(tb, timeBase(tb).now(System.nanoTime())[0], scale, timeRecord);
	}

	public static void SetTimeBaseTime(int tb, int timeRecord) {
		TimeBase b = timeBase(tb);
		if (b != null)
			b.setTime(Movies.recordTime(timeRecord, b.scale()));
	}

	public static void SetTimeBaseValue(int tb, int value, int scale) {
		TimeBase b = timeBase(tb);
		if (b != null)
			b.setTime(scale == 0 ? value : (double)value * b.scale() / scale);
	}

	public static int GetTimeBaseRate(int tb) {
		return timeBase(tb) == null ? 0 : timeBase(tb).rate();
	}

	public static void SetTimeBaseRate(int tb, int rate) {
		if (timeBase(tb) != null)
			timeBase(tb).setRate(rate);
	}

	public static int GetTimeBaseEffectiveRate(int tb) {
		return timeBase(tb) == null ? 0 : (int)Math.round(timeBase(tb).effectiveRate(System.nanoTime()) * 65536);
	}

	public static int GetTimeBaseStartTime(int tb, int scale, int timeRecord) {
		return timeBase(tb) == null ? 0 : get(tb, timeBase(tb).start(), scale, timeRecord);
	}

	public static void SetTimeBaseStartTime(int tb, int timeRecord) {
		setEnd(tb, timeRecord, false);
	}

	/** Sets the start or stop time; the time stays within the ends. */
	private static void setEnd(int tb, int timeRecord, boolean stop) {
		TimeBase b = timeBase(tb);
		if (b == null)
			return;
		if (stop)
			b.stopTime = Movies.recordTime(timeRecord, b.scale());
		else
			b.startTime = Movies.recordTime(timeRecord, b.scale());
		b.clamp();
	}

	public static int GetTimeBaseStopTime(int tb, int scale, int timeRecord) {
		return timeBase(tb) == null ? 0 : get(tb, timeBase(tb).stop(), scale, timeRecord);
	}

	public static void SetTimeBaseStopTime(int tb, int timeRecord) {
		setEnd(tb, timeRecord, true);
	}

	public static int GetTimeBaseFlags(int tb) {
		TimeBase b = timeBase(tb);
		return b == null ? 0 : (b.looping ? loopTimeBase : 0) | (b.palindrome ? palindromeLoopTimeBase : 0);
	}

	public static void SetTimeBaseFlags(int tb, int flags) {
		if (timeBase(tb) != null)
			timeBase(tb).setLooping((flags & loopTimeBase) != 0, (flags & palindromeLoopTimeBase) != 0);
	}

	/** Answers whether the time stopped before its start or after its stop time, and fills the TimeRecord, if any, with the time. */
	public static int GetTimeBaseStatus(int tb, int unpinnedTime) {
		TimeBase b = timeBase(tb);
		if (b == null)
			return 0;
		synchronized (b) {
			GetTimeBaseTime(tb, 0, unpinnedTime);
			return b.status;
		}
	}

	/** Sets the time base's time to 0 at the master's time in the TimeRecord. */
	public static void SetTimeBaseZero(int tb, int zero) {
		TimeBase b = timeBase(tb);
		if (b != null)
			synchronized (b) {
				b.set(b.rate() / 65536.0 * (b.masterSeconds(System.nanoTime()) - Movies.recordTime(zero, 1)) * b.scale(), b.rate());
			}
	}

	/** Makes a time base the master; slaveZero, if given, is the master's time at which the time base's time is 0. */
	public static void SetTimeBaseMasterTimeBase(int tb, int master, int slaveZero) {
		TimeBase b = timeBase(tb);
		if (b != null) {
			b.setMaster(master, 0);
			if (slaveZero != 0)
				SetTimeBaseZero(tb, slaveZero);
		}
	}

	public static int GetTimeBaseMasterTimeBase(int tb) {
		TimeBase b = timeBase(tb);
		return b == null ? 0 : b.masterId;
	}

	/** Makes a clock drive the time base; slaveZero, if given, is the clock's time at which the time base's time is 0. */
	public static void SetTimeBaseMasterClock(int tb, int clock, int slaveZero) {
		TimeBase b = timeBase(tb);
		if (b != null) {
			b.setMaster(0, clock);
			if (slaveZero != 0)
				SetTimeBaseZero(tb, slaveZero);
		}
	}

	public static int GetTimeBaseMasterClock(int tb) {
		TimeBase b = timeBase(tb);
		return b == null ? 0 : b.masterClock;
	}

	// ---- clocks

	/** Tells the machine's time in the clock's scale. */
	public static int ClockGetTime(int clock, int timeRecord) {
		Object c = Components.state(clock);
		if (!(c instanceof Clock))
			return Components.badComponentInstance;
		putRecord(timeRecord, (double)System.nanoTime() * ((Clock)c).scale / 1e9, ((Clock)c).scale, 0);
		return 0;
	}

	// ---- time records

	/** Converts the time of the record's time base to the time at the same moment of another time base, in the record's scale. */
	public static void ConvertTime(int timeRecord, int newBase) {
		TimeBase from = timeBase((int)Memory.get(timeRecord + 12, 4)), to = timeBase(newBase);
		if (to == null)
			return;
		long nanos = System.nanoTime();
		int scale = (int)Memory.get(timeRecord + 8, 4);
		double seconds = 0;
		if (from != null && from.effectiveRate(nanos) != 0)
			seconds = (Movies.recordTime(timeRecord, from.scale()) - from.now(nanos)[0]) / from.scale() / from.effectiveRate(nanos);
		double t = from == null ? Movies.recordTime(timeRecord, to.scale())
				: to.now(nanos)[0] + to.effectiveRate(nanos) * seconds * to.scale();
		putRecord(timeRecord, scale == 0 ? t : t * scale / to.scale(), scale == 0 ? to.scale() : scale, newBase);
	}

	public static void ConvertTimeScale(int timeRecord, int newScale) {
		putRecord(timeRecord, Movies.recordTime(timeRecord, newScale), newScale, (int)Memory.get(timeRecord + 12, 4));
	}

	/** Adds the time of src, in dst's scale, to dst. */
	public static void AddTime(int dst, int src) {
		int scale = (int)Memory.get(dst + 8, 4);
		putRecord(dst, Memory.get(dst, 8) + Movies.recordTime(src, scale), scale, (int)Memory.get(dst + 12, 4));
	}

	/** Subtracts the time of src, in dst's scale, from dst. */
	public static void SubtractTime(int dst, int src) {
		int scale = (int)Memory.get(dst + 8, 4);
		putRecord(dst, Memory.get(dst, 8) - Movies.recordTime(src, scale), scale, (int)Memory.get(dst + 12, 4));
	}

	// ---- callbacks

	public static int NewCallBack(int tb, short type) {
		TimeBase b = timeBase(tb);
		if (b == null)
			return 0;
		CallBack cb = new CallBack(b, tb, type);
		cb.id = Memory.register(cb, 16);
		return cb.id;
	}

	public static int GetCallBackTimeBase(int cb) {
		return callBack(cb) == null ? 0 : callBack(cb).timeBaseId;
	}

	public static short GetCallBackType(int cb) {
		return (short)(callBack(cb) == null ? 0 : callBack(cb).type);
	}

	/** Arms the callback: from now on its event calls proc(cb, refCon) once. */
	public static short CallMeWhen(int cb, int proc, int refCon, int param1, int param2, int param3) {
		CallBack c = callBack(cb);
		if (c == null)
			return Movies.paramErr;
		c.proc = proc;
		c.refCon = refCon;
		c.flags = param1;
		c.param2 = param2;
		c.param3 = param3;
		c.due();
		synchronized (armed) {
			if (!armed.contains(c))
				armed.add(c);
		}
		return 0;
	}

	public static void CancelCallBack(int cb) {
		synchronized (armed) {
			armed.remove(callBack(cb));
		}
	}
}

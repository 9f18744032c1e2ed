package quicktime.app.time;

import quicktime.QTException;
import quicktime.app.QTAppException;
import quicktime.std.StdQTException;
import quicktime.std.clocks.RateCallBack;
import quicktime.std.clocks.TimeBase;
import quicktime.std.clocks.TimeCallBack;
import quicktime.std.clocks.TimeJumpCallBack;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;

/** implementation of the CallMeWhen API.
 * This class provides the functionality of the TimeBase CallMeWhen API.  Timer works with or 
 * without a movie supplied.  The following are the differences between using Timer with <b>and</b> without
 * a movie supplied at construction time:
 *
 * <li>with movie:
 * the movie's TimeBase is used; tickling happens while the movie's effective rate is not 0.
 * Calling Timer.setRate() will change the movie rate.
 * 
 * <li>without movie:
 * a new looping TimeBase is created.
 *
 * Implements "Ticklish" callback method 
 * @see quicktime.app.time.Ticklish
 */
public class Timer implements Timeable {
    private static final boolean debug = false;
    private static final boolean doPrint = true;
    private static final boolean doTaskPrint = true;
    private static int count = 1;
    private Movie m;
    private TimeBase tb;
    private Ticklish target;
    private int whichOne;
    private boolean doesTickle = true;
    private boolean cbActive = false;
    private RCB rcb;
    private RCF rcf;
    private RCZ rcz;
    private TC tc;
    private TJ tj;

    /** get a new Timer that tickles at the given frequency/scale.
     * The Timer object does not get called; however, the internal tickle method does.
     *
     * @param _scale determines the frequency of the timer.
     *<br><br>Note: scale is system dependent - on some systems a scale of 60 will equate to 1/60 sec, in
     * others 1/60 will approximate 1/60 sec.
    */
    public Timer(int _scale, int period) throws QTException {
        this(_scale, period, null);
    }
    
    /** get a Timer object that tickles at the given frequency/scale.
     * Note that the listener's methods are called directly; this timer
     * holds a reference to the listener.
     *
     * @param _scale determines the frequency of the timer.
     *<br><br>Note: scale is system-dependent; in general, a scale valued of 60 will equate to 1/60 sec
     */
    public Timer(int _scale, int period, Ticklish listener) throws QTException {
        this(_scale, period, listener, null);
    }

    /** same as the previous constructor, except that it associates a movie. See class notes.
     * @param movie - associate this timer with movie
     */
    public Timer(int _scale, int period, Ticklish _target, Movie movie) throws QTException {
        if (_scale == 0) throw new QTAppException("scale cannot be zero");
        m = movie;
        if (m != null) tb = m.getTimeBase();
        else {
            tb = new TimeBase();
            tb.setStartTime(new TimeRecord());
            TimeRecord tr = new TimeRecord();
            tr.setValue(86400L);
            tr.setScale(1);
            tb.setStopTime(tr);
        }
        // The period is stored positive; rate callbacks set its sign later.
        tc = new TC(this, tb, _scale, Math.abs(period), 3);
        tj = new TJ(this, tb);
        // Numbers timers in creation order; only toString reads it.
        whichOne = count++;
        if (m == null) tb.setFlags(0x00000001);        // set loop.
        target = _target;
        rcb = new RCB(this,tb);
        rcf = new RCF(this,tb);
        rcz = new RCZ(this,tb);
    }


    /**
     * indicates whether this Timer will cause a tickle method callback.
     *
     * @return whether a tickle callback will result
     */
    public boolean isTickling() {
        return(this.doesTickle);
    }

    /** set whether this Timer will cause a tickle callback.
     *
     * @param _t -- if true then
     *  tickle will be called otherwise not
     * @exception StdQTException if condition changed could not
     *                      be performed, including errors from QuickTime.
     */
    public void setTickling(boolean _t) throws StdQTException {
        doesTickle = _t;
        if (isActive()) {
            tc.cancel();
            if (doesTickle) {
                // Tickling restarts from the current time in tc.scale.
                tc.value = tb.getTime(tc.scale);
                tc.callMeWhen();
            }
            else tc.cancelAndCleanup();
        }
    }

    /** get the Ticklish subclass that is owned by this Timeable object
    */
    public Ticklish getTicklish() {return target;}

    /** gets the low level TimeBase object that is associated with this timer.
     * Do not modify the TimeBase directly since Timer registers time and rate
     * callbacks on it.
     *<pre>
     * Consider TimeBase methods:
     *    <li> getRate;
     *    <li> getScale; and
     *    <li> getTime.
     * </pre>
     *@see quicktime.std.clocks.TimeBase
     */
    public final TimeBase getTimeBase() {return tb;}

    /** reschedule this Ticklish's tickle frequency.
     * The next tickle callback will occur immediately
     * as needed.
     *@param _scale new scale to set
     *<br><br>Note: scale is system-dependent; in general, a scale valued of 60 will equate to 1/60 sec
     */
    public synchronized void rescheduleTickle(int _scale, int period) throws QTException {
        if (_scale == 0) throw new QTAppException("scale cannot be zero");
        tc.cancel();
        tc.scale = _scale;
        tc.period = period;
        tc.value = tb.getTime(tc.scale);
        // An inactive timer only stores the new values, which setActive(true) uses.
        if (cbActive) tc.callMeWhen();
        // This re-enables tickling even if setTickling(false) was called.
        doesTickle = true;
    }
    
    /**
     * returns the current tickle frequency scale
     */
    public int getScale() {
        return tc.scale;
    }

    /** returns the current tickle frequency period
        */
    public int getPeriod() {return Math.abs(tc.period);}

   /** returns the rate of the TimeBase.
     * @return current rate
     */
    public float getRate() {
            return tb.getRate();
    }

    /** sets the rate of the TimeBase.
     * @param _rate new rate
     */
    public void setRate(float _rate) {
        tb.setRate(_rate);
    }

    /** set this Timeable to its active status.
      *@param _cbActive true to register the callbacks, false to remove them
      */
    public synchronized void setActive(boolean _cbActive) throws QTException {
        // Ignoring repeats keeps TaskAllMovies balanced: each activation adds one movie and each
        // deactivation removes one.
        if (_cbActive ==cbActive) return;
        cbActive = _cbActive;
        // Everything is cancelled first so re-registration starts clean.
        rcb.cancel();
        rcf.cancel();
        tj.cancel();
        tc.cancel();
        rcz.cancel();
        if (cbActive) {
            tc.value = tb.getTime(tc.scale);
            // A stopped base waits for the rate to turn negative or positive; a moving base waits
            // for it to reach zero. Each rate callback re-arms the other two.
            if (tb.getEffectiveRate() == 0) {
                rcb.callMeWhen();
                rcf.callMeWhen();
            }
            else {
                rcz.callMeWhen();
            }
            tj.callMeWhen();
            if (doesTickle) tc.callMeWhen();
            TaskAllMovies.addMovieAndStart();
        }
        else {
            TaskAllMovies.removeMovie();
            rcb.cancelAndCleanup();
            rcf.cancelAndCleanup();
            tj.cancelAndCleanup();
            tc.cancelAndCleanup();
            rcz.cancelAndCleanup();
        }
    }

    public boolean isActive() {return cbActive;}

    public String toString() {
        return (this.getClass().getName() +
            "[isActive=" + isActive() +
            ",whichOne=" + whichOne +
            ",rate=" + tb.getRate() +
            ",efRate=" + tb.getEffectiveRate() +
            ",scale=" + getScale() + "]");
    }


    /** timeBaseTimeChanged, timeBaseRateChanged callbacks.
    @param time time in ms since startTime
    */
    protected void timeChanged(int time) throws QTException {
        if (target != null) target.timeChanged(time);
    }

    /** indicates that the timer associated with this Timer object
     * has gone off, and this object should take an appropriate step.
     *
     * @param rate current effective rate of this timer
     * @param _time time in ms of this timer
     * @return a boolean indicating whether tickling should continue;
     *         false (or no target) stops tickling.
     */
    protected boolean tickle(float rate, int _time) throws QTException {
        if (target != null) return (target.tickle(rate, _time));
        return(false);
    }

    protected void finalize() throws Throwable {
        // An inactive timer returns early from setActive, so the movie count is not lowered twice.
        setActive(false);
        super.finalize();
    }

    private final synchronized void doTimeChanged() throws QTException {
        if (cbActive) {
            // VAL goes to the listener in milliseconds, while TIME, in tc.scale, drives
            // scheduling. At 2.5 s with scale 600, VAL is 2500 and TIME is 1500.
            final int VAL = tb.getTime(1000);
            final int TIME = tb.getTime(tc.scale);
            timeChanged(VAL);
            final float rate = tb.getEffectiveRate();
            if (rate != 0) {
                // cbActive is rechecked because the listener may deactivate this timer inside
                // tickle.
                if (tickle(rate, VAL) && cbActive) { //ReSchedule 
                    tc.value = TIME;
                    doReschedule(rate, TIME);
                }
                else setTickling(false);   //Stop tickling
            }
            else {// Time may have changed
                // With rate zero there is no tickle, but the next callback is re-anchored because
                // a jump may have moved the time.
                tc.value = TIME;
                doReschedule(rate, TIME);
            }
        }
    }

    private final void doTickle() throws QTException {
        final float rate = tb.getEffectiveRate();
        // A stopped base gets no tickle and no reschedule. Tickling resumes when a rate callback
        // calls doTimeChanged.
        if (rate != 0) synchronized (this) {
            if (cbActive) {
                final int VAL = tb.getTime(1000);
                final int TIME = tb.getTime(tc.scale);
                if (tickle(rate, VAL) && cbActive) doReschedule(rate, TIME);
                else setTickling(false);    //Stop tickling
            }
        }
    }

    private void doReschedule(float rate, int time) throws QTException{
        // Steps one period in the play direction. If that point has already passed, it snaps to
        // now instead of firing repeatedly to catch up. With value 600, period 100, time 950 and
        // rate 1, 700 falls behind 950, so value becomes 950.
        tc.value += (rate < 0) ? -Math.abs(tc.period) : Math.abs(tc.period);
        if ((rate > 0 && tc.value < time) || (rate < 0 && tc.value > time)) {
            tc.value = time;
        }
        tc.cancel();
        tc.callMeWhen();
    }


    //--- inner classes ---

    private static class TC extends TimeCallBack {
        private Timer owner;
        int period;

        TC(Timer _owner, TimeBase tb, int scale, int period, int flags) throws QTException {
            super(tb, scale, period, flags);
            owner = _owner;
            this.period = period;
        }

        public void execute() {
            if (debug) System.out.println("Valid TimeJumpCB:" + owner.tc
                        + ",currentTime=" + owner.tc.getTimeBase().getTime(1000));
            try {owner.doTickle();} catch (QTException e) {e.printStackTrace();}
        }
    }

    private static class TJ extends TimeJumpCallBack {
        private Timer owner;

        TJ(Timer _owner, TimeBase tb) throws QTException {
            super(tb);
            owner = _owner;
        }

        public void execute() {
            if (debug) System.out.println("Valid TimeJumpCB:" + owner.tc
                + ",currentTime=" + getTimeBase().getTime(1000));
            // The pending tickle is cancelled; doTimeChanged reschedules it from the new time.
            owner.tc.cancel();
            try {
                owner.doTimeChanged();
                cancel();
                if (owner.isActive()) callMeWhen();
            } catch (QTException e) {e.printStackTrace();}
        }
    }

    private static class RCZ extends RateCallBack {
        private Timer owner;

        RCZ(Timer _owner, TimeBase tb) throws QTException {
            super(tb, 0, 16);   // rate equals 0
            owner = _owner;
        }

        public void execute() {
            try {
                if (debug) System.out.println("RateCB == 0:" + this 
                    + ",rate=" + getTimeBase().getRate() 
                    + ",er=" + getTimeBase().getEffectiveRate()
                    + ",T_rate=" + owner.getRate());
                // A rate callback may arrive after the rate has moved on. It is then only re-armed
                // while active, and waits again.
                if (getTimeBase().getEffectiveRate() != 0)  {
                    if (debug) System.out.println(" * * * INVALID");
                    cancel();
                    if (owner.isActive()) callMeWhen();
                    return;
                }
                if (debug) System.out.println(" * VALID");
                owner.rcf.cancel();
                // At zero rate both direction callbacks are armed.
                if (owner.isActive()) owner.rcf.callMeWhen();
                owner.rcb.cancel();
                if (owner.isActive()) owner.rcb.callMeWhen();
            } catch (QTException e) {e.printStackTrace();}
        }
    }

    private static class RCB extends RateCallBack {
        private Timer owner;

        RCB(Timer _owner, TimeBase tb) throws QTException {
            super(tb, 0, 4);    // rate less than 0
            owner = _owner;
        }

        public void execute() {
            try {
                if (debug) System.out.println("RateCB < 0:" + this
                    + ",rate=" + getTimeBase().getRate()
                    + ",er=" + getTimeBase().getEffectiveRate()
                    + ",T_rate=" + owner.getRate());
                if (getTimeBase().getEffectiveRate() >= 0) {
                    if (debug) System.out.println(" * * * INVALID");
                    cancel();
                    if (owner.isActive()) callMeWhen();
                    return;
                }
                if (debug) System.out.println(" * VALID");
                owner.tc.cancel();
                // The sign of tc.period follows play direction, negative here and positive in RCF.
                // getPeriod and doReschedule use its absolute value.
                owner.tc.period = Math.abs(owner.tc.period);
                owner.tc.period = -owner.tc.period;
                owner.doTimeChanged();
                owner.rcf.cancel();
                if (owner.isActive()) owner.rcf.callMeWhen();
                owner.rcz.cancel();
                if (owner.isActive()) owner.rcz.callMeWhen();
            } catch (QTException e) {e.printStackTrace();}
        }
    }

    private static class RCF extends RateCallBack {
        private Timer owner;

        RCF(Timer _owner, TimeBase tb) throws QTException {
            super(tb, 0, 8);    // rate greater than 0
            owner = _owner;
        }

        public void execute() {
            try {
                if (debug) System.out.println("RateCB > 0:" + this
                    + ",rate=" + getTimeBase().getRate()
                    + ",er=" + getTimeBase().getEffectiveRate()
                    + ",T_rate=" + owner.getRate());
                if (getTimeBase().getEffectiveRate() <= 0) {
                    if (debug) System.out.println(" * * * INVALID");
                    cancel();
                    if (owner.isActive()) callMeWhen();
                    return;
                }
                if (debug) System.out.println(" * VALID");
                owner.tc.cancel();
                owner.tc.period = Math.abs(owner.tc.period);
                owner.doTimeChanged();
                owner.rcb.cancel();
                if (owner.isActive()) owner.rcb.callMeWhen();
                owner.rcz.cancel();
                if (owner.isActive()) owner.rcz.callMeWhen();
            } catch (QTException e) {e.printStackTrace();}
        }
    }
} // end class Timer

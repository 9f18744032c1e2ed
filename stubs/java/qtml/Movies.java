package qtml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Movie Toolbox and the standard movie controller component.
 * Movies, tracks, media and controllers are objects of Memory's table. A movie
 * opened from a file gets the structure that {@link MovieFiles} reads (its time
 * scale, duration, matrix, tracks, media and sample counts); no sample is decoded.
 * A movie's time follows from its rate and the wall time elapsed since the rate
 * or time was last set, and stops at either end unless the controller loops it.
 * A movie's box is its tracks' natural bounds through its matrix. A controller
 * draws a plain bar of BAR pixels below the movie box (a play button and a time
 * slider) into its port through QuickDraw; the movie's own area is painted black.
 */
public final class Movies {
	/** The height of the controller bar. */
	static final int BAR = 16;

	static final short fnfErr = -43, ioErr = -36, paramErr = -50, rfNumErr = -51, permErr = -54,
			badPublicMovieAtom = -2002, invalidMedia = -2008, invalidTrack = -2009, invalidMovie = -2010,
			noMovieFound = -2048;
	static final int badComponentInstance = 0x80008001;

	// controller creation flags (mc...) and info flags (mcInfo...)
	private static final int mcScaleMovieToFit = 2, mcNotVisible = 8;
	private static final int mcInfoHasSound = 1 << 5, mcInfoIsPlaying = 1 << 6, mcInfoIsLooping = 1 << 7,
			mcInfoIsInPalindrome = 1 << 8, mcInfoEditingEnabled = 1 << 9;

	private static volatile short error;
	private static final Map openFiles = new HashMap();
	private static short nextRefNum = 1;
	private static final List movies = new ArrayList();
	private static final long start = System.nanoTime();

	private Movies() {
	}

	// ---- the objects

	/** A movie: what its header holds, its tracks, and its time base. */
	static final class MovieState {
		int id;
		int timeScale = MovieFiles.DEFAULT_TIME_SCALE, duration;
		int preferredRate = 0x10000;
		short preferredVolume = 0x100, volume = 0x100;
		final int[] matrix = identity();
		int creationTime, modificationTime, previewTime, previewDuration, posterTime, selectionTime, selectionDuration;
		int segmentStart = -1, segmentDuration, playHints;
		boolean active;
		int port, device;
		boolean looping, palindrome;
		final List tracks = new ArrayList();
		private double base;
		private long baseNanos;
		private int rate;

		/**
		 * Returns {time, rate} now: the time runs at the rate from the last time it was
		 * set; at an end it stops there (the rate drops to 0) unless the movie loops, and
		 * a palindrome loop runs backward every other pass.
		 */
		private double[] state(long nanos) {
			if (rate == 0)
				return new double[] { base, 0 };
			double t = base + rate / 65536.0 * (nanos - baseNanos) / 1e9 * timeScale;
			if (t >= 0 && t <= duration)
				return new double[] { t, rate };
			if (looping && duration > 0) {
				double span = palindrome ? 2.0 * duration : duration, u = ((t % span) + span) % span;
				return u > duration ? new double[] { span - u, -rate } : new double[] { u, rate };
			}
			base = t < 0 ? 0 : duration;
			baseNanos = nanos;
			rate = 0;
			return new double[] { base, 0 };
		}

		synchronized int time() {
			return (int)state(System.nanoTime())[0];
		}

		synchronized int rate() {
			return (int)state(System.nanoTime())[1];
		}

		synchronized void set(double time, int newRate) {
			base = Math.max(0, Math.min(time, duration));
			baseNanos = System.nanoTime();
			rate = newRate;
		}

		void setTime(double time) {
			set(time, rate());
		}

		void setRate(int r) {
			set(time(), r);
		}

		synchronized void setLooping(boolean loop, boolean backAndForth) {
			double[] s = state(System.nanoTime());
			looping = loop;
			palindrome = backAndForth;
			set(s[0], (int)s[1]);
		}
	}

	/** A track: what its tkhd holds, and its media. */
	static final class TrackState {
		final MovieState movie;
		int id, trackID, duration, width, height;
		short layer, alternateGroup, volume;
		boolean enabled;
		final int[] matrix = identity();
		MediaState media;

		TrackState(MovieState movie) {
			this.movie = movie;
		}

		/** The track's bounds in the movie: its width and height through its matrix. */
		Rectangle2D bounds() {
			return transform(matrix, new Rectangle2D.Double(0, 0, width / 65536.0, height / 65536.0));
		}
	}

	/** A media: its type and handler, time scale, duration and sample table. */
	static final class MediaState {
		final TrackState track;
		int id, type, manufacturer, timeScale, duration, sampleCount;
		short language;
		String handlerName = "";
		/** stts: {sample count, sample duration} runs. */
		int[][] timeToSample = new int[0][];
		/** stsd: the sample descriptions, big-endian as in the file. */
		final List descriptions = new ArrayList();

		MediaState(TrackState track) {
			this.track = track;
		}

		int samplesInTimeTable() {
			int n = 0;
			for (int i = 0; i < timeToSample.length; i++)
				n += timeToSample[i][0];
			return n;
		}

		/** Returns the index of the sample that plays at the media time. */
		int sampleAt(long time) {
			int index = 0;
			for (int i = 0; i < timeToSample.length; i++) {
				long run = (long)timeToSample[i][0] * timeToSample[i][1];
				if (time < run)
					return index + (timeToSample[i][1] == 0 ? 0 : (int)(time / timeToSample[i][1]));
				time -= run;
				index += timeToSample[i][0];
			}
			return Math.max(index - 1, 0);
		}

		/** Returns the media time at which the sample with the index starts. */
		long sampleTime(int index) {
			long t = 0;
			for (int i = 0; i < timeToSample.length && index > 0; i++) {
				int n = Math.min(index, timeToSample[i][0]);
				t += (long)n * timeToSample[i][1];
				index -= n;
			}
			return t;
		}
	}

	/** A standard movie controller: its movie, port and settings. */
	static final class Controller {
		int id;
		MovieState movie;
		int port, flags, duration, actionFilter, actionRefCon, controllerClip, movieClip;
		boolean visible = true, attached = true, active, keysEnabled, editing, playSelection, useBadge,
				playEveryFrame, dragEnabled, cursorSetting = true, suspended;
		Rectangle growBounds = new Rectangle();
		boolean dirty = true, drawnPlaying;
		int drawnThumb = -1;

		Controller(MovieState movie) {
			this.movie = movie;
		}
	}

	static int[] identity() {
		return new int[] { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
	}

	/** Returns a four-character code as an int. */
	static int ostype(String s) {
		return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
	}

	private static int register(MovieState m) {
		m.id = Memory.register(m, 16);
		for (int i = 0; i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			t.id = Memory.register(t, 16);
			if (t.media != null)
				t.media.id = Memory.register(t.media, 16);
		}
		synchronized (movies) {
			movies.add(m);
		}
		return m.id;
	}

	private static short fail(short err) {
		error = err;
		return err;
	}

	private static short ok() {
		error = 0;
		return 0;
	}

	private static MovieState movie(int id) {
		Object o = Memory.object(id);
		error = o instanceof MovieState ? 0 : invalidMovie;
		return o instanceof MovieState ? (MovieState)o : null;
	}

	private static TrackState track(int id) {
		Object o = Memory.object(id);
		error = o instanceof TrackState ? 0 : invalidTrack;
		return o instanceof TrackState ? (TrackState)o : null;
	}

	private static MediaState media(int id) {
		Object o = Memory.object(id);
		error = o instanceof MediaState ? 0 : invalidMedia;
		return o instanceof MediaState ? (MediaState)o : null;
	}

	/** Returns the controller with the id; finding it clears the Movie Toolbox's error, as its calls succeed. */
	private static Controller controller(int id) {
		Object o = Memory.object(id);
		if (!(o instanceof Controller))
			return null;
		error = 0;
		return (Controller)o;
	}

	// ---- geometry

	/** Maps a rectangle through a QuickTime matrix and returns the bounds of the result. */
	static Rectangle2D transform(int[] m, Rectangle2D r) {
		Rectangle2D out = null;
		double[] xs = { r.getMinX(), r.getMaxX() }, ys = { r.getMinY(), r.getMaxY() };
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++) {
				double x = xs[i], y = ys[j], w = m[2] / 1073741824.0 * x + m[5] / 1073741824.0 * y + m[8] / 1073741824.0;
				double px = (m[0] * x + m[3] * y + m[6]) / 65536.0 / w, py = (m[1] * x + m[4] * y + m[7]) / 65536.0 / w;
				if (out == null)
					out = new Rectangle2D.Double(px, py, 0, 0);
				else
					out.add(px, py);
			}
		return out;
	}

	static Rectangle round(Rectangle2D r) {
		int x = (int)Math.round(r.getMinX()), y = (int)Math.round(r.getMinY());
		return new Rectangle(x, y, (int)Math.round(r.getMaxX()) - x, (int)Math.round(r.getMaxY()) - y);
	}

	/** The union of the bounds of the movie's enabled tracks that have a size. */
	static Rectangle2D naturalBounds(MovieState m) {
		Rectangle2D r = null;
		for (int i = 0; i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			if (!t.enabled || t.width == 0 || t.height == 0)
				continue;
			if (r == null)
				r = t.bounds();
			else
				r.add(t.bounds());
		}
		return r == null ? new Rectangle2D.Double() : r;
	}

	static Rectangle box(MovieState m) {
		return round(transform(m.matrix, naturalBounds(m)));
	}

	/** Returns the matrix that maps the rectangle from onto the rectangle to (as RectMatrix does). */
	static int[] rectMatrix(Rectangle2D from, Rectangle2D to) {
		double sx = from.getWidth() > 0 ? to.getWidth() / from.getWidth() : 1, sy = from.getHeight() > 0 ? to.getHeight() / from.getHeight() : 1;
		int[] mx = identity();
		mx[0] = (int)Math.round(sx * 65536);
		mx[4] = (int)Math.round(sy * 65536);
		mx[6] = (int)Math.round((to.getX() - from.getX() * sx) * 65536);
		mx[7] = (int)Math.round((to.getY() - from.getY() * sy) * 65536);
		return mx;
	}

	/** Gives the movie the matrix that maps its natural bounds onto the box. */
	static void setBox(MovieState m, Rectangle box) {
		System.arraycopy(rectMatrix(naturalBounds(m), box), 0, m.matrix, 0, 9);
	}

	// ---- movie files

	/** Opens a movie file; its reference number is returned in refNum[0]. */
	public static short OpenMovieFile(byte[] fileSpec, short[] refNum, byte permission) {
		File f = new File(Files.path(fileSpec));
		if (!f.isFile())
			return fail(fnfErr);
		if ((permission & 2) != 0 && !f.canWrite())
			return fail(permErr);
		synchronized (openFiles) {
			refNum[0] = nextRefNum++;
			openFiles.put(Short.valueOf(refNum[0]), f);
		}
		return ok();
	}

	public static short CloseMovieFile(short refNum) {
		synchronized (openFiles) {
			return openFiles.remove(Short.valueOf(refNum)) == null ? fail(rfNumErr) : ok();
		}
	}

	/**
	 * Makes the movie of an open file: the movie its 'moov' atom describes or, for
	 * an image file, a movie that holds the image; noMovieFound for any other file.
	 */
	public static short NewMovieFromFile(int[] newMovie, short refNum, short[] resId, byte[] resName, short flags,
			byte[] dataRefWasChanged) {
		newMovie[0] = 0;
		File f;
		synchronized (openFiles) {
			f = (File)openFiles.get(Short.valueOf(refNum));
		}
		if (f == null)
			return fail(rfNumErr);
		MovieState m;
		boolean imported = false;
		try {
			m = MovieFiles.readMovie(f);
			if (m == null) {
				m = MovieFiles.importImage(f);
				imported = true;
			}
		} catch (IOException e) {
			return fail(ioErr);
		} catch (RuntimeException e) {
			return fail(badPublicMovieAtom);
		}
		if (m == null)
			return fail(noMovieFound);
		m.active = (flags & 1) != 0;
		m.port = QuickDraw.currentPort();
		newMovie[0] = register(m);
		if (resId != null)
			resId[0] = (short)(imported ? 0 : -1); // movieInDataForkResID
		if (resName != null && resName.length > 0)
			resName[0] = 0;
		if (dataRefWasChanged != null)
			dataRefWasChanged[0] = 0;
		return ok();
	}

	/** Makes an empty movie in the current port. */
	public static int NewMovie(int flags) {
		MovieState m = new MovieState();
		m.active = (flags & 1) != 0;
		m.port = QuickDraw.currentPort();
		ok();
		return register(m);
	}

	public static void DisposeMovie(int movie) {
		MovieState m = movie(movie);
		if (m == null)
			return;
		synchronized (movies) {
			movies.remove(m);
		}
		for (int i = 0; i < m.tracks.size(); i++)
			disposeTrack((TrackState)m.tracks.get(i));
		Memory.dispose(m.id);
	}

	private static void disposeTrack(TrackState t) {
		if (t.media != null)
			Memory.dispose(t.media.id);
		Memory.dispose(t.id);
	}

	public static short GetMoviesError() {
		return error;
	}

	/** Gives time to one movie, or to all active movies if movie is 0: their time reaches its end. */
	public static void MoviesTask(int movie, int maxMilliSecs) {
		if (movie != 0) {
			MovieState m = movie(movie);
			if (m != null)
				m.time();
			return;
		}
		Object[] all;
		synchronized (movies) {
			all = movies.toArray();
		}
		for (int i = 0; i < all.length; i++)
			if (((MovieState)all[i]).active)
				((MovieState)all[i]).time();
		ok();
	}

	// ---- movie properties

	public static int GetMovieTimeScale(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.timeScale;
	}

	/** Sets the time scale, converting the movie's times and durations to it. */
	public static void SetMovieTimeScale(int movie, int timeScale) {
		MovieState m = movie(movie);
		if (m == null || timeScale <= 0) {
			if (m != null)
				fail(paramErr);
			return;
		}
		int old = m.timeScale, time = m.time(), rate = m.rate();
		m.timeScale = timeScale;
		m.duration = scale(m.duration, old, timeScale);
		m.posterTime = scale(m.posterTime, old, timeScale);
		m.previewTime = scale(m.previewTime, old, timeScale);
		m.previewDuration = scale(m.previewDuration, old, timeScale);
		m.selectionTime = scale(m.selectionTime, old, timeScale);
		m.selectionDuration = scale(m.selectionDuration, old, timeScale);
		for (int i = 0; i < m.tracks.size(); i++)
			((TrackState)m.tracks.get(i)).duration = scale(((TrackState)m.tracks.get(i)).duration, old, timeScale);
		m.set(scale(time, old, timeScale), rate);
	}

	private static int scale(long value, int from, int to) {
		return from == 0 ? (int)value : (int)(value * to / from);
	}

	public static int GetMovieDuration(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.duration;
	}

	public static int GetMovieCreationTime(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.creationTime;
	}

	public static int GetMovieModificationTime(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.modificationTime;
	}

	public static int GetMoviePreferredRate(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.preferredRate;
	}

	public static void SetMoviePreferredRate(int movie, int rate) {
		MovieState m = movie(movie);
		if (m != null)
			m.preferredRate = rate;
	}

	public static short GetMoviePreferredVolume(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.preferredVolume;
	}

	public static void SetMoviePreferredVolume(int movie, short volume) {
		MovieState m = movie(movie);
		if (m != null)
			m.preferredVolume = volume;
	}

	public static short GetMovieVolume(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.volume;
	}

	public static void SetMovieVolume(int movie, short volume) {
		MovieState m = movie(movie);
		if (m != null)
			m.volume = volume;
	}

	public static void GetMovieMatrix(int movie, byte[] matrix) {
		MovieState m = movie(movie);
		for (int i = 0; m != null && i < 9; i++)
			Memory.set(matrix, i * 4, 4, m.matrix[i]);
	}

	public static void SetMovieMatrix(int movie, byte[] matrix) {
		MovieState m = movie(movie);
		for (int i = 0; m != null && i < 9; i++)
			m.matrix[i] = (int)Memory.get(matrix, i * 4, 4);
	}

	public static void GetMovieBox(int movie, byte[] boxRect) {
		MovieState m = movie(movie);
		if (m != null)
			QuickDraw.rect(box(m), boxRect);
	}

	/** Sets the box: the movie's matrix then maps its natural bounds onto it. */
	public static void SetMovieBox(int movie, byte[] boxRect) {
		MovieState m = movie(movie);
		if (m != null)
			setBox(m, QuickDraw.rect(boxRect));
	}

	public static void GetMovieNaturalBoundsRect(int movie, byte[] naturalBounds) {
		MovieState m = movie(movie);
		if (m != null)
			QuickDraw.rect(round(naturalBounds(m)), naturalBounds);
	}

	public static byte GetMovieActive(int movie) {
		MovieState m = movie(movie);
		return (byte)(m != null && m.active ? 1 : 0);
	}

	public static void SetMovieActive(int movie, byte active) {
		MovieState m = movie(movie);
		if (m != null)
			m.active = active != 0;
	}

	/** Sets the port the movie draws into; 0 is the current port. */
	public static void SetMovieGWorld(int movie, int port, int gdh) {
		MovieState m = movie(movie);
		if (m != null) {
			m.port = port != 0 ? port : QuickDraw.currentPort();
			m.device = gdh;
		}
	}

	public static void GetMovieGWorld(int movie, int[] port, int[] gdh) {
		MovieState m = movie(movie);
		if (port != null)
			port[0] = m == null ? 0 : m.port;
		if (gdh != null)
			gdh[0] = m == null ? 0 : m.device;
	}

	public static void SetMoviePlayHints(int movie, int hints, int hintsMask) {
		MovieState m = movie(movie);
		if (m != null)
			m.playHints = (m.playHints & ~hintsMask) | (hints & hintsMask);
	}

	public static int GetMoviePosterTime(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.posterTime;
	}

	public static void SetMoviePosterTime(int movie, int posterTime) {
		MovieState m = movie(movie);
		if (m != null)
			m.posterTime = posterTime;
	}

	public static void GetMoviePreviewTime(int movie, int[] previewTime, int[] previewDuration) {
		MovieState m = movie(movie);
		previewTime[0] = m == null ? 0 : m.previewTime;
		previewDuration[0] = m == null ? 0 : m.previewDuration;
	}

	public static void SetMoviePreviewTime(int movie, int previewTime, int previewDuration) {
		MovieState m = movie(movie);
		if (m != null) {
			m.previewTime = previewTime;
			m.previewDuration = previewDuration;
		}
	}

	public static void GetMovieSelection(int movie, int[] selectionTime, int[] selectionDuration) {
		MovieState m = movie(movie);
		selectionTime[0] = m == null ? 0 : m.selectionTime;
		selectionDuration[0] = m == null ? 0 : m.selectionDuration;
	}

	public static void SetMovieSelection(int movie, int selectionTime, int selectionDuration) {
		MovieState m = movie(movie);
		if (m != null) {
			m.selectionTime = selectionTime;
			m.selectionDuration = selectionDuration;
		}
	}

	/** Returns the active segment; -1 as its start if the whole movie is active. */
	public static void GetMovieActiveSegment(int movie, int[] startTime, int[] duration) {
		MovieState m = movie(movie);
		startTime[0] = m == null ? -1 : m.segmentStart;
		duration[0] = m == null ? 0 : m.segmentDuration;
	}

	public static void SetMovieActiveSegment(int movie, int startTime, int duration) {
		MovieState m = movie(movie);
		if (m != null) {
			m.segmentStart = startTime;
			m.segmentDuration = duration;
		}
	}

	// ---- movie time

	/** Returns the movie's time; fills the TimeRecord at timeRecord, if any, with it. */
	public static int GetMovieTime(int movie, int timeRecord) {
		MovieState m = movie(movie);
		if (m == null)
			return 0;
		int t = m.time();
		if (timeRecord != 0) {
			Memory.set(timeRecord, 8, t);
			Memory.set(timeRecord + 8, 4, m.timeScale);
			Memory.set(timeRecord + 12, 4, 0);
		}
		return t;
	}

	/** Sets the movie's time from a TimeRecord (value at 0, scale at 8), converted to the movie's scale. */
	public static void SetMovieTime(int movie, int timeRecord) {
		MovieState m = movie(movie);
		if (m != null)
			m.setTime(recordTime(timeRecord, m.timeScale));
	}

	private static double recordTime(int timeRecord, int toScale) {
		long value = Memory.get(timeRecord, 8);
		int scale = (int)Memory.get(timeRecord + 8, 4);
		return scale == 0 ? value : (double)value * toScale / scale;
	}

	public static void SetMovieTimeValue(int movie, int newTime) {
		MovieState m = movie(movie);
		if (m != null)
			m.setTime(newTime);
	}

	public static int GetMovieRate(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.rate();
	}

	public static void SetMovieRate(int movie, int rate) {
		MovieState m = movie(movie);
		if (m != null)
			m.setRate(rate);
	}

	public static void StartMovie(int movie) {
		MovieState m = movie(movie);
		if (m != null) {
			m.active = true;
			m.setRate(m.preferredRate);
		}
	}

	public static void StopMovie(int movie) {
		MovieState m = movie(movie);
		if (m != null)
			m.setRate(0);
	}

	public static void GoToBeginningOfMovie(int movie) {
		MovieState m = movie(movie);
		if (m != null)
			m.setTime(0);
	}

	public static void GoToEndOfMovie(int movie) {
		MovieState m = movie(movie);
		if (m != null)
			m.setTime(m.duration);
	}

	/** Answers 1 if the movie's time is at the end it plays toward. */
	public static byte IsMovieDone(int movie) {
		MovieState m = movie(movie);
		if (m == null)
			return 0;
		int r = m.rate(), t = m.time();
		return (byte)((r >= 0 ? t >= m.duration : t <= 0) ? 1 : 0);
	}

	public static short PrerollMovie(int movie, int time, int rate) {
		return movie(movie) == null ? invalidMovie : 0;
	}

	public static short LoadMovieIntoRam(int movie, int time, int duration, int flags) {
		return movie(movie) == null ? invalidMovie : 0;
	}

	/** Nothing is decoded, so there is nothing to bring up to date. */
	public static short UpdateMovie(int movie) {
		return movie(movie) == null ? invalidMovie : 0;
	}

	public static short InvalidateMovieRegion(int movie, int invalidRgn) {
		return movie(movie) == null ? invalidMovie : 0;
	}

	// ---- tracks and media

	public static int GetMovieTrackCount(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : m.tracks.size();
	}

	/** Returns the track with the track ID (tkhd's), or 0. */
	public static int GetMovieTrack(int movie, int trackID) {
		MovieState m = movie(movie);
		for (int i = 0; m != null && i < m.tracks.size(); i++)
			if (((TrackState)m.tracks.get(i)).trackID == trackID)
				return ((TrackState)m.tracks.get(i)).id;
		return 0;
	}

	/** Returns the track at the index, from 1, or 0. */
	public static int GetMovieIndTrack(int movie, int index) {
		MovieState m = movie(movie);
		if (m == null || index < 1 || index > m.tracks.size())
			return 0;
		return ((TrackState)m.tracks.get(index - 1)).id;
	}

	/**
	 * Returns the index-th track (from 1) whose media type (flag 1) or characteristic
	 * (flag 2: 'eyes' visual, 'ears' audible) is trackType; flag 4 counts enabled tracks only.
	 */
	public static int GetMovieIndTrackType(int movie, int index, int trackType, int flags) {
		MovieState m = movie(movie);
		for (int i = 0; m != null && i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			if ((flags & 4) != 0 && !t.enabled)
				continue;
			boolean match = (flags & 1) != 0 ? t.media != null && t.media.type == trackType : hasCharacteristic(t, trackType);
			if (match && --index == 0)
				return t.id;
		}
		return 0;
	}

	private static boolean hasCharacteristic(TrackState t, int characteristic) {
		if (characteristic == ostype("eyes"))
			return t.width != 0 && t.height != 0;
		if (characteristic == ostype("ears"))
			return t.media != null && (t.media.type == ostype("soun") || t.media.type == ostype("musi"));
		return false;
	}

	public static int GetTrackMovie(int track) {
		TrackState t = track(track);
		return t == null ? 0 : t.movie.id;
	}

	public static void DisposeMovieTrack(int track) {
		TrackState t = track(track);
		if (t != null) {
			t.movie.tracks.remove(t);
			disposeTrack(t);
		}
	}

	public static int GetTrackMedia(int track) {
		TrackState t = track(track);
		return t == null || t.media == null ? 0 : t.media.id;
	}

	/** Returns the media type, the handler's name (a Pascal string) and manufacturer that hdlr holds. */
	public static void GetMediaHandlerDescription(int media, int[] mediaType, byte[] creatorName, int[] creatorManufacturer) {
		MediaState md = media(media);
		if (md == null)
			return;
		if (mediaType != null)
			mediaType[0] = md.type;
		if (creatorManufacturer != null)
			creatorManufacturer[0] = md.manufacturer;
		if (creatorName != null && creatorName.length > 0) {
			byte[] name = md.handlerName.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			int n = Math.min(name.length, Math.min(255, creatorName.length - 1));
			creatorName[0] = (byte)n;
			System.arraycopy(name, 0, creatorName, 1, n);
		}
	}

	public static int GetMediaSampleCount(int media) {
		MediaState md = media(media);
		return md == null ? 0 : md.sampleCount;
	}

	public static int GetMediaDuration(int media) {
		MediaState md = media(media);
		return md == null ? 0 : md.duration;
	}

	/** Copies the sample description at the index (from 1) into the handle, in native byte order. */
	public static void GetMediaSampleDescription(int media, int index, int descH) {
		MediaState md = media(media);
		if (md == null)
			return;
		if (index < 1 || index > md.descriptions.size() || Memory.handleSize(descH) < 0) {
			fail(paramErr);
			return;
		}
		byte[] d = nativeDescription((byte[])md.descriptions.get(index - 1), md.type);
		Memory.setHandleSize(descH, d.length);
		Memory.write(Memory.deref(descH), d, 0, d.length);
	}

	/** Field sizes by offset of the sample descriptions in native byte order: {offset, size} pairs. */
	private static final int[] HEADER = { 0, 4, 4, 4, 14, 2 };
	private static final int[] IMAGE = { 16, 2, 18, 2, 20, 4, 24, 4, 28, 4, 32, 2, 34, 2, 36, 4, 40, 4, 44, 4, 48, 2, 82, 2, 84, 2 };
	private static final int[] SOUND = { 16, 2, 18, 2, 20, 4, 24, 2, 26, 2, 28, 2, 30, 2, 32, 4 };
	private static final int[] SOUND_V1 = { 36, 4, 40, 4, 44, 4, 48, 4 };

	private static byte[] nativeDescription(byte[] bigEndian, int mediaType) {
		byte[] d = (byte[])bigEndian.clone();
		flip(d, HEADER);
		if (mediaType == ostype("vide"))
			flip(d, IMAGE);
		else if (mediaType == ostype("soun")) {
			if (d.length > 17 && MovieFiles.i16(bigEndian, 16) == 1)
				flip(d, SOUND_V1);
			flip(d, SOUND);
		}
		return d;
	}

	private static void flip(byte[] d, int[] fields) {
		for (int i = 0; i < fields.length; i += 2)
			for (int a = fields[i], b = fields[i] + fields[i + 1] - 1; b < d.length && a < b; a++, b--) {
				byte x = d[a];
				d[a] = d[b];
				d[b] = x;
			}
	}

	// ---- objects that the session disposes of

	/** Disposes of an object of the table, or of a handle. */
	private static short disposeObject(int id) {
		if (Memory.object(id) != null)
			Memory.dispose(id);
		else if (Memory.handleSize(id) >= 0)
			Memory.disposeHandle(id);
		else
			return paramErr;
		return 0;
	}

	public static short DisposeMovieEditState(int state) {
		return disposeObject(state);
	}

	public static short DisposeTrackEditState(int state) {
		return disposeObject(state);
	}

	public static short DisposeUserData(int userData) {
		return disposeObject(userData);
	}

	public static void DisposeTimeBase(int tb) {
		disposeObject(tb);
	}

	// ---- full screen

	/** fullScreenPreflightSize: BeginFullScreen only answers the size it would give. */
	private static final int fullScreenPreflightSize = 8;

	/** A full screen that BeginFullScreen entered: its device and flags. */
	static final class FullScreenState {
		final int device, flags;

		FullScreenState(int device, int flags) {
			this.device = device;
			this.flags = flags;
		}
	}

	/**
	 * Enters full screen on a device, the main one if whichGD is 0. The display
	 * keeps its resolution, so the size answered is the device's whole gdRect
	 * whatever size was asked. The restore state is an object of the table;
	 * there is none when only preflighting.
	 */
	public static short BeginFullScreen(int[] restoreState, int whichGD, short[] desiredWidth, short[] desiredHeight,
			int newWindow, int eraseColor, int flags) {
		int gd = whichGD == 0 ? QuickDraw.GetMainDevice() : whichGD;
		if (!Memory.isHandle(gd))
			return paramErr;
		Rectangle r = QuickDraw.rect(Memory.deref(gd) + 34);
		desiredWidth[0] = (short)r.width;
		desiredHeight[0] = (short)r.height;
		restoreState[0] = (flags & fullScreenPreflightSize) != 0 ? 0
				: Memory.register(new FullScreenState(gd, flags), 4);
		return 0;
	}

	/** Leaves the full screen that BeginFullScreen entered. */
	public static short EndFullScreen(int restoreState, int flags) {
		if (!(Memory.object(restoreState) instanceof FullScreenState))
			return paramErr;
		Memory.dispose(restoreState);
		return 0;
	}

	// ---- the movie controller

	/**
	 * Makes a controller for the movie in the current port. The movie keeps its
	 * size at the rectangle's top-left (mcTopLeftMovie), or is scaled to fit it
	 * with the bar (mcScaleMovieToFit); mcNotVisible hides the bar.
	 */
	public static int NewMovieController(int movie, byte[] rect, int flags) {
		MovieState m = movie(movie);
		if (m == null)
			return 0;
		Controller c = new Controller(m);
		c.port = QuickDraw.currentPort();
		c.visible = (flags & mcNotVisible) == 0;
		Rectangle r = QuickDraw.rect(rect);
		if ((flags & mcScaleMovieToFit) != 0)
			setBounds(c, r);
		else {
			Rectangle b = box(m);
			setBox(m, new Rectangle(r.x, r.y, b.width, b.height));
		}
		c.id = Memory.register(c, 16);
		return c.id;
	}

	public static void DisposeMovieController(int mc) {
		if (controller(mc) != null)
			Memory.dispose(mc);
	}

	/** The controller's bounds: the movie box and, when visible, the bar below it. */
	private static Rectangle bounds(Controller c) {
		Rectangle b = c.movie == null ? new Rectangle() : box(c.movie);
		if (c.visible)
			b.height += BAR;
		return b;
	}

	private static void setBounds(Controller c, Rectangle r) {
		if (c.movie != null)
			setBox(c.movie, new Rectangle(r.x, r.y, r.width, Math.max(c.visible ? r.height - BAR : r.height, 0)));
		c.dirty = true;
	}

	private static Rectangle bar(Controller c) {
		Rectangle b = bounds(c);
		return new Rectangle(b.x, b.y + b.height - BAR, b.width, BAR);
	}

	private static Rectangle playButton(Controller c) {
		Rectangle b = bar(c);
		return new Rectangle(b.x, b.y, BAR, BAR);
	}

	private static Rectangle slider(Controller c) {
		Rectangle b = bar(c);
		return new Rectangle(b.x + BAR + 6, b.y + 6, Math.max(b.width - BAR - 12, 0), 4);
	}

	private static int duration(Controller c) {
		return c.movie == null ? c.duration : c.movie.duration;
	}

	/** The x of the slider's thumb for the movie's time. */
	private static int thumb(Controller c) {
		Rectangle s = slider(c);
		int d = duration(c), t = c.movie == null ? 0 : c.movie.time();
		return s.x + (d <= 0 ? 0 : (int)((long)s.width * t / d));
	}

	private static boolean playing(Controller c) {
		return c.movie != null && c.movie.rate() != 0;
	}

	/** Draws the controller into the port: the movie box black (whole) and the bar. */
	private static void draw(Controller c, int port, boolean whole) {
		if (!QuickDraw.isPort(port))
			return;
		Graphics2D g = QuickDraw.graphics(port);
		try {
			if (whole && c.movie != null) {
				g.setColor(Color.black);
				g.fill(box(c.movie));
			}
			if (c.visible)
				drawBar(c, g);
		} finally {
			g.dispose();
		}
		c.dirty = false;
		QuickDraw.changed(port);
	}

	private static void drawBar(Controller c, Graphics2D g) {
		Rectangle b = bar(c), p = playButton(c), s = slider(c);
		g.setColor(new Color(0xd0d0d0));
		g.fill(b);
		g.setColor(new Color(0x808080));
		g.drawLine(b.x, b.y, b.x + b.width - 1, b.y);
		g.drawLine(p.x + p.width, b.y, p.x + p.width, b.y + b.height - 1);
		g.setColor(Color.black);
		boolean playing = playing(c);
		if (playing) {
			g.fillRect(p.x + 4, p.y + 4, 3, 9);
			g.fillRect(p.x + 9, p.y + 4, 3, 9);
		} else
			g.fillPolygon(new int[] { p.x + 5, p.x + 5, p.x + 12 }, new int[] { p.y + 3, p.y + 13, p.y + 8 }, 3);
		int x = thumb(c);
		g.setColor(new Color(0xa0a0a0));
		g.fill(s);
		g.setColor(new Color(0x404080));
		g.fillRect(s.x, s.y, x - s.x, s.height);
		g.setColor(Color.black);
		g.fillRect(x - 2, b.y + 3, 5, BAR - 5);
		c.drawnThumb = x;
		c.drawnPlaying = playing;
	}

	/** Gives the controller time: its movie's time runs on, and the bar is redrawn when it changed. */
	public static int MCIdle(int mc) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		if (c.suspended || c.port == 0)
			return 0;
		if (c.dirty)
			draw(c, c.port, true);
		else if (c.visible && (thumb(c) != c.drawnThumb || playing(c) != c.drawnPlaying))
			draw(c, c.port, false);
		return 0;
	}

	public static int MCDraw(int mc, int port) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		draw(c, port != 0 ? port : c.port, true);
		return 0;
	}

	public static int MCGetControllerPort(int mc) {
		Controller c = controller(mc);
		return c == null ? 0 : c.port;
	}

	/** Sets the port of the controller and of its movie. */
	public static int MCSetControllerPort(int mc, int port) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.port = port;
		if (c.movie != null)
			c.movie.port = port;
		c.dirty = true;
		return 0;
	}

	public static int MCGetControllerBoundsRect(int mc, byte[] bounds) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		QuickDraw.rect(bounds(c), bounds);
		return 0;
	}

	/** Sets the controller's bounds: the movie is fitted to them, above the bar. */
	public static int MCSetControllerBoundsRect(int mc, byte[] bounds) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		setBounds(c, QuickDraw.rect(bounds));
		return 0;
	}

	/** Fits the controller to controllerRect, and the movie to movieRect if one is given. */
	public static int MCPositionController(int mc, byte[] controllerRect, byte[] movieRect, int resizeFlags) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		if (movieRect == null)
			setBounds(c, QuickDraw.rect(controllerRect));
		else if (c.movie != null)
			setBox(c.movie, QuickDraw.rect(movieRect));
		c.dirty = true;
		return 0;
	}

	public static int MCSetVisible(int mc, byte visible) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.visible = visible != 0;
		c.dirty = true;
		return 0;
	}

	public static int MCGetVisible(int mc) {
		Controller c = controller(mc);
		return c == null ? badComponentInstance : c.visible ? 1 : 0;
	}

	public static int MCSetControllerAttached(int mc, byte attached) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.attached = attached != 0;
		return 0;
	}

	public static int MCIsControllerAttached(int mc) {
		Controller c = controller(mc);
		return c == null ? badComponentInstance : c.attached ? 1 : 0;
	}

	public static int MCGetIndMovie(int mc, short index) {
		Controller c = controller(mc);
		return c == null || c.movie == null || index != 0 ? 0 : c.movie.id;
	}

	/** Gives the controller a movie (or none), a port, and the movie's top-left (a Point, v in the high half). */
	public static int MCSetMovie(int mc, int movie, int port, int where) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.movie = movie == 0 ? null : movie(movie);
		c.port = port;
		if (c.movie != null) {
			Rectangle b = box(c.movie);
			setBox(c.movie, new Rectangle((short)where, where >> 16, b.width, b.height));
			c.movie.port = port;
		}
		c.dirty = true;
		return 0;
	}

	public static int MCRemoveMovie(int mc) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.movie = null;
		c.dirty = true;
		return 0;
	}

	public static int MCActivate(int mc, int window, byte activate) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.active = activate != 0;
		c.dirty = true;
		return 0;
	}

	public static int MCInvalidate(int mc, int window, int invalidRgn) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.dirty = true;
		return 0;
	}

	public static int MCMovieChanged(int mc, int movie) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.dirty = true;
		return 0;
	}

	/** Returns the movie's time, and its time scale in scale[0]. */
	public static int MCGetCurrentTime(int mc, int[] scale) {
		Controller c = controller(mc);
		scale[0] = c == null || c.movie == null ? 0 : c.movie.timeScale;
		return c == null || c.movie == null ? 0 : c.movie.time();
	}

	public static int MCSetDuration(int mc, int duration) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.duration = duration;
		return 0;
	}

	public static int MCSetClip(int mc, int controllerClip, int movieClip) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.controllerClip = controllerClip;
		c.movieClip = movieClip;
		return 0;
	}

	public static int MCSetActionFilterWithRefCon(int mc, int filter, int refCon) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.actionFilter = filter;
		c.actionRefCon = refCon;
		return 0;
	}

	public static int MCEnableEditing(int mc, byte enabled) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.editing = enabled != 0;
		return 0;
	}

	public static int MCIsEditingEnabled(int mc) {
		Controller c = controller(mc);
		return c == null ? badComponentInstance : c.editing ? 1 : 0;
	}

	/** Returns the mcInfo flags: has sound, is playing, is looping, in palindrome, editing enabled. */
	public static int MCGetControllerInfo(int mc, int[] flags) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		int f = 0;
		if (c.movie != null) {
			if (GetMovieIndTrackType(c.movie.id, 1, ostype("ears"), 2) != 0)
				f |= mcInfoHasSound;
			if (c.movie.rate() != 0)
				f |= mcInfoIsPlaying;
			if (c.movie.looping)
				f |= c.movie.palindrome ? mcInfoIsLooping | mcInfoIsInPalindrome : mcInfoIsLooping;
		}
		if (c.editing)
			f |= mcInfoEditingEnabled;
		flags[0] = f;
		return 0;
	}

	public static int MCPtInController(int mc, int point, byte[] inController) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		inController[0] = (byte)(bounds(c).contains((short)point, point >> 16) ? 1 : 0);
		return 0;
	}

	/**
	 * A click in the bar: the play button starts or stops the movie, the slider
	 * sets its time. Answers 1 if the click was the controller's.
	 */
	public static int MCClick(int mc, int port, int point, int when, int modifiers) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		int x = (short)point, y = point >> 16;
		if (!c.visible || c.movie == null || !bar(c).contains(x, y))
			return 0;
		Rectangle s = slider(c);
		if (playButton(c).contains(x, y))
			play(c.movie, c.movie.rate() != 0 ? 0 : c.movie.preferredRate);
		else if (s.width > 0 && x >= s.x && x <= s.x + s.width)
			c.movie.setTime((double)c.movie.duration * (x - s.x) / s.width);
		draw(c, c.port, false);
		return 1;
	}

	/** Keys: space and return play or stop, the arrows step a frame, home and end go to the ends. */
	public static int MCKey(int mc, byte key, int modifiers) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		if (!c.keysEnabled || c.movie == null)
			return 0;
		switch (key) {
		case ' ':
		case 0x0D:
			play(c.movie, c.movie.rate() != 0 ? 0 : c.movie.preferredRate);
			return 1;
		case 0x1C:
		case 0x1D:
			step(c.movie, key == 0x1C ? -1 : 1);
			return 1;
		case 0x01:
		case 0x04:
			c.movie.set(key == 0x01 ? 0 : c.movie.duration, 0);
			return 1;
		default:
			return 0;
		}
	}

	/** Plays the movie at the rate; playing toward an end it is at starts it from the other end. */
	private static void play(MovieState m, int rate) {
		int t = m.time();
		if (rate > 0 && t >= m.duration)
			m.set(0, rate);
		else if (rate < 0 && t <= 0)
			m.set(m.duration, rate);
		else
			m.setRate(rate);
	}

	/** Stops the movie and moves it n samples of its first media that has samples. */
	private static void step(MovieState m, int n) {
		MediaState md = null;
		for (int i = 0; md == null && i < m.tracks.size(); i++) {
			MediaState x = ((TrackState)m.tracks.get(i)).media;
			if (x != null && x.sampleCount > 0 && x.timeScale > 0 && x.timeToSample.length > 0)
				md = x;
		}
		if (md == null) {
			m.setRate(0);
			return;
		}
		long mediaTime = (long)m.time() * md.timeScale / m.timeScale;
		int index = Math.max(0, Math.min(md.sampleAt(mediaTime) + n, md.sampleCount - 1));
		m.set((double)md.sampleTime(index) * m.timeScale / md.timeScale, 0);
	}

	// MCDoAction: one stand-in per parameter type, all served by action()

	public static int MCDoAction(int mc, short action, int param) {
		return action(mc, action, param, null);
	}

	public static int MCDoAction(int mc, short action, short param) {
		return action(mc, action, param, null);
	}

	public static int MCDoAction(int mc, short action, byte param) {
		return action(mc, action, param, null);
	}

	public static int MCDoAction(int mc, short action, int[] params) {
		return action(mc, action, 0, params);
	}

	public static int MCDoAction(int mc, short action, short[] params) {
		return action(mc, action, 0, params);
	}

	public static int MCDoAction(int mc, short action, byte[] params) {
		return action(mc, action, 0, params);
	}

	/** Does a controller action (mcAction...) with a value param or an array out. */
	private static int action(int mc, short action, int param, Object out) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		MovieState m = c.movie;
		switch (action) {
		case 3: // activate
		case 4: // deactivate
			c.active = action == 3;
			break;
		case 8: // play
		case 55: // preroll and play
			if (m != null)
				play(m, param);
			break;
		case 12: // go to time
			if (m != null)
				m.setTime(recordTime(param, m.timeScale));
			break;
		case 14: // set volume
			if (m != null)
				m.volume = (short)param;
			break;
		case 15: // get volume
			put(out, m == null ? 0 : m.volume);
			return 0;
		case 18: // step
			if (m != null)
				step(m, (short)param);
			break;
		case 21: // set looping
		case 23: // set loop is palindrome
			if (m != null)
				m.setLooping(action == 21 ? param != 0 : m.looping, action == 23 ? param != 0 : m.palindrome);
			break;
		case 22:
		case 24:
			put(out, m != null && (action == 22 ? m.looping : m.palindrome) ? 1 : 0);
			return 0;
		case 25: // set grow box bounds
			c.growBounds = QuickDraw.rect((byte[])out);
			break;
		case 29: // set selection begin
			if (m != null)
				m.selectionTime = (int)recordTime(param, m.timeScale);
			break;
		case 30: // set selection duration
			if (m != null)
				m.selectionDuration = (int)recordTime(param, m.timeScale);
			break;
		case 32: // set keys enabled
		case 48: // set controller keys enabled
			c.keysEnabled = param != 0;
			break;
		case 33:
			put(out, c.keysEnabled ? 1 : 0);
			return 0;
		case 34:
			c.playSelection = param != 0;
			break;
		case 35:
			put(out, c.playSelection ? 1 : 0);
			return 0;
		case 36:
			c.useBadge = param != 0;
			break;
		case 37:
			put(out, c.useBadge ? 1 : 0);
			return 0;
		case 38: // set flags
			c.flags = param;
			break;
		case 39:
			put(out, c.flags);
			return 0;
		case 40:
			c.playEveryFrame = param != 0;
			break;
		case 41:
			put(out, c.playEveryFrame ? 1 : 0);
			return 0;
		case 42: // get play rate
			put(out, m == null ? 0 : m.rate());
			return 0;
		case 46: // suspend
		case 47: // resume
			c.suspended = action == 46;
			break;
		case 49: // get time slider rect
			QuickDraw.rect(slider(c), (byte[])out);
			return 0;
		case 51:
			put(out, c.dragEnabled ? 1 : 0);
			return 0;
		case 52:
			c.dragEnabled = param != 0;
			break;
		case 53: // get selection begin
		case 54: // get selection duration
			if (m != null) {
				Memory.set(param, 8, action == 53 ? m.selectionTime : m.selectionDuration);
				Memory.set(param + 8, 4, m.timeScale);
			}
			return 0;
		case 56:
			put(out, c.cursorSetting ? 1 : 0);
			return 0;
		case 57:
			c.cursorSetting = param != 0;
			break;
		case 67: // click and hold point: is it over the slider?
			return slider(c).contains((short)param, param >> 16) ? 1 : 0;
		default:
			break;
		}
		c.dirty = true;
		return 0;
	}

	private static void put(Object out, int value) {
		if (out instanceof int[])
			((int[])out)[0] = value;
		else if (out instanceof short[])
			((short[])out)[0] = (short)value;
		else if (out instanceof byte[])
			((byte[])out)[0] = (byte)value;
	}

	/** Ticks (sixtieths of a second) since the session's start. */
	public static int TickCount() {
		return (int)((System.nanoTime() - start) * 60 / 1000000000L);
	}
}

package qtml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Movie Toolbox and the standard movie controller component.
 * Movies, tracks, media and controllers are objects of Memory's table. A movie
 * is a structure of tracks, each with an edit list and a media, each media with a
 * sample table (each sample's bytes, duration, description and sync flag); the
 * movie, its tracks and media each have user data. {@link MovieFiles} reads it from
 * and writes it to files and handles in QuickTime's atom layout; no sample is decoded.
 * A movie is its own time base ({@link Clocks}): its time follows from its rate
 * and the time elapsed since the rate or time was last set, and stops at either
 * end of its active segment unless it loops.
 * Edits (cut, copy, paste, insert, delete, scale, edit states) change its tracks'
 * edit lists, and its duration follows them. A task draws the frame at the movie's
 * time of each video track, of raw pixels ('raw ') or decoded by the codecs of
 * {@link Images}; frames in other formats are painted black.
 * A movie's box is its tracks' natural bounds through its matrix. A controller
 * draws a plain bar of BAR pixels below the movie box (a play button and a time
 * slider) into its port through QuickDraw, and its movie's frame above it; its
 * actions, its own (clicks, keys, idle) too, go through its action filter. The
 * Movie Info dialog is the host's: ShowMovieInformation shows a plain AWT window.
 */
public final class Movies {
	/** The height of the controller bar. */
	static final int BAR = 16;

	static final short fnfErr = -43, ioErr = -36, paramErr = -50, rfNumErr = -51, permErr = -54, wrPermErr = -61,
			resNotFound = -192, couldNotResolveDataRef = -2000, badPublicMovieAtom = -2002, invalidMedia = -2008,
			invalidTrack = -2009, invalidMovie = -2010, userDataItemNotFound = -2026, noMovieFound = -2048;
	static final int badComponentInstance = 0x80008001;

	/** movieDrawingCallAlways: SetMovieDrawingCompleteProc's flag to call the proc at each task. */
	private static final int movieDrawingCallAlways = 1;
	// controller creation flags (mc...) and info flags (mcInfo...)
	private static final int mcScaleMovieToFit = 2, mcNotVisible = 8;
	private static final int mcInfoHasSound = 1 << 5, mcInfoIsPlaying = 1 << 6, mcInfoIsLooping = 1 << 7,
			mcInfoIsInPalindrome = 1 << 8, mcInfoEditingEnabled = 1 << 9;

	private static volatile short error;
	private static final List movies = new ArrayList();
	private static final long start = System.nanoTime();

	private Movies() {
	}

	// ---- the objects

	/** A movie: what its header holds, its tracks, and its time base. */
	static final class MovieState extends Clocks.TimeBase {
		int id;
		int timeScale = MovieFiles.DEFAULT_TIME_SCALE, duration;
		int preferredRate = 0x10000;
		short preferredVolume = 0x100, volume = 0x100;
		final int[] matrix = identity();
		int creationTime, modificationTime, previewTime, previewDuration, posterTime, selectionTime, selectionDuration;
		int segmentStart = -1, segmentDuration, playHints;
		boolean active;
		int port, device;
		final List tracks = new ArrayList();
		final UserDataState userData = new UserDataState();
		/** The progress proc (a closure) and its refCon; 0 for none. */
		int progressProc, progressRefCon;
		int drawingProc, drawingFlags, drawingRefCon, drawnTime = -1;
		boolean previewMode;
		/** Whether it was edited since it was made, opened or ClearMovieChanged. */
		boolean changed;
		/** Its clip region (SetMovieClipRgn) and display clip region (SetMovieDisplayClipRgn) in its display's coordinates; null for none. */
		Area clip, displayClip;
		/** The default data reference ({@link DataHandlers}): its type and bytes; 0 and null for none. */
		int dataRefType;
		byte[] dataRef;
		/** The poster box set (SetPosterBox); null: the movie's box. */
		Rectangle posterBox;
		/** Its language (SetMovieLanguage), and whether setting it selects the alternate tracks. */
		int language;
		boolean autoAlternates = true;

		/** The movie's time runs in its time scale over its active segment, or its preview in preview mode. */
		int scale() {
			return timeScale;
		}

		double start() {
			return previewMode ? previewTime : segmentStart >= 0 ? segmentStart : 0;
		}

		double stop() {
			return previewMode ? previewTime + previewDuration : segmentStart >= 0 ? segmentStart + segmentDuration : duration;
		}
	}

	/** A track: what its tkhd holds, its edit list (Edits, in track order, end to end) and its media. */
	static final class TrackState {
		final MovieState movie;
		int id, trackID, duration, width, height;
		short layer, alternateGroup, volume;
		boolean enabled;
		final int[] matrix = identity();
		MediaState media;
		final List edits = new ArrayList();
		final UserDataState userData = new UserDataState();

		TrackState(MovieState movie) {
			this.movie = movie;
		}

		/** The track time at which its last edit ends. */
		int editEnd() {
			Edit e = edits.isEmpty() ? null : (Edit)edits.get(edits.size() - 1);
			return e == null ? 0 : e.trackTime + e.duration;
		}

		/**
		 * Returns the index of the edit that starts at the track time, splitting the
		 * edit that spans it; past the end, an empty edit fills the gap and the index
		 * is the edit count.
		 */
		int split(int time) {
			int end = editEnd();
			if (time > end)
				edits.add(new Edit(end, time - end, -1, 0x10000));
			for (int i = 0; i < edits.size(); i++) {
				Edit e = (Edit)edits.get(i);
				if (time == e.trackTime)
					return i;
				if (time < e.trackTime + e.duration) {
					int head = time - e.trackTime;
					Edit tail = new Edit(time, e.duration - head, e.mediaTime < 0 ? -1 : e.mediaTime + (int)toMedia(head, e.rate), e.rate);
					e.duration = head;
					edits.add(i + 1, tail);
					return i + 1;
				}
			}
			return edits.size();
		}

		/** Inserts an edit at the track time; the edits after it move later. */
		void insertEdit(int time, int duration, int mediaTime, int rate) {
			edits.add(split(time), new Edit(time, duration, mediaTime, rate));
			retime();
		}

		/** Sets each edit's track time from the durations before it, and the track's and movie's durations. */
		void retime() {
			int t = 0;
			for (int i = 0; i < edits.size(); i++) {
				Edit e = (Edit)edits.get(i);
				e.trackTime = t;
				t += e.duration;
			}
			duration = t;
			Movies.retime(movie);
		}

		/** Converts a duration in movie time, played at the rate, to media time. */
		long toMedia(long movieTime, int rate) {
			return movie.timeScale == 0 || media == null ? movieTime : movieTime * media.timeScale / movie.timeScale * rate / 0x10000;
		}

		/** Converts a duration in media time, played at the rate, to movie time. */
		long toMovie(long mediaTime, int rate) {
			return media == null || media.timeScale == 0 || rate == 0 ? mediaTime : mediaTime * movie.timeScale / media.timeScale * 0x10000 / rate;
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
		/** The samples (Sample), in media time order; timeToSample, sampleCount and duration follow from them. */
		final List samples = new ArrayList();
		final UserDataState userData = new UserDataState();
		boolean editing;
		/** The media handler's component instance, once asked for ({@link MediaHandlers}). */
		int handler;

		MediaState(TrackState track) {
			this.track = track;
		}

		/** Adds a sample at the media's end. */
		void add(Sample s) {
			samples.add(s);
			sampleCount++;
			duration += s.duration;
			int[] last = timeToSample.length == 0 ? null : timeToSample[timeToSample.length - 1];
			if (last != null && last[1] == s.duration)
				last[0]++;
			else {
				int[][] t = new int[timeToSample.length + 1][];
				System.arraycopy(timeToSample, 0, t, 0, timeToSample.length);
				t[timeToSample.length] = new int[] { 1, s.duration };
				timeToSample = t;
			}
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

	/** A sample: its bytes (or where in a file or byte array they are), duration, description index (from 1) and sync flag. */
	static final class Sample {
		byte[] data;
		/** Where the bytes are when data is null: a File or a byte[]. */
		Object source;
		long offset;
		int size, duration, description;
		boolean sync = true;

		/** Returns the sample's bytes, reading them from its source the first time. */
		byte[] bytes() throws IOException {
			if (data != null)
				return data;
			byte[] b = new byte[size];
			if (source instanceof byte[])
				System.arraycopy((byte[])source, (int)offset, b, 0, size);
			else if (source instanceof File) {
				java.io.RandomAccessFile in = new java.io.RandomAccessFile((File)source, "r");
				try {
					in.seek(offset);
					in.readFully(b);
				} finally {
					in.close();
				}
			}
			return data = b;
		}
	}

	/** An edit of a track (elst): the track time it starts at, its duration (movie time), its media time (-1 empty) and rate (Fixed). */
	static final class Edit {
		int trackTime, duration, mediaTime, rate;

		Edit(int trackTime, int duration, int mediaTime, int rate) {
			this.trackTime = trackTime;
			this.duration = duration;
			this.mediaTime = mediaTime;
			this.rate = rate;
		}
	}

	/** User data (udta): items of a type (OSType) and data, in order; text items hold {length, language, text} entries. */
	static final class UserDataState {
		int id;
		/** The items: {Integer type, byte[] data}. */
		final List items = new ArrayList();

		/** Returns the position in items of the index-th (from 1) item of the type, or -1. */
		int find(int type, int index) {
			for (int i = 0; i < items.size(); i++)
				if (type(i) == type && --index == 0)
					return i;
			return -1;
		}

		int type(int i) {
			return ((Integer)((Object[])items.get(i))[0]).intValue();
		}

		byte[] data(int i) {
			return (byte[])((Object[])items.get(i))[1];
		}

		void add(int type, byte[] data) {
			items.add(new Object[] { Integer.valueOf(type), data });
		}
	}

	/** A standard movie controller: its movie, port and settings. */
	static final class Controller {
		int id;
		MovieState movie;
		/** The movies after the first, of a controller of several movies. */
		final List more = new ArrayList();
		int port, flags, duration, actionFilter, actionRefCon, barWidth = BAR_WIDTH;
		boolean visible = true, attached = true, active, keysEnabled, editing, playSelection, useBadge,
				playEveryFrame, dragEnabled, cursorSetting = true, suspended;
		/** Its clip region (MCSetClip), or null. */
		Area clip;
		/** The movie's edits and selection before the last edit through the controller, which MCUndo brings back; null for none. */
		EditState undo;
		int undoSelection, undoDuration;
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

	/** Sets the Movie Toolbox's error, which GetMoviesError reports, and returns it. */
	static short fail(short err) {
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

	/** Returns the controller with the id, or of the standard controller's instance; finding it clears the Movie Toolbox's error, as its calls succeed. */
	private static Controller controller(int id) {
		Object o = Memory.object(id);
		if (!(o instanceof Controller))
			o = Components.state(id);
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
		short err = Files.open(fileSpec, permission, refNum);
		return err != 0 ? fail(err) : ok();
	}

	public static short CloseMovieFile(short refNum) {
		short err = Files.close(refNum);
		return err != 0 ? fail(err) : ok();
	}

	/**
	 * Makes the movie of an open file: the movie its 'moov' atom describes or, for
	 * an image file, a movie that holds the image; noMovieFound for any other file.
	 */
	public static short NewMovieFromFile(int[] newMovie, short refNum, short[] resId, byte[] resName, short flags,
			byte[] dataRefWasChanged) {
		newMovie[0] = 0;
		File f = Files.file(refNum);
		if (f == null)
			return fail(rfNumErr);
		short err = openMovie(f, 0, flags, newMovie, resId != null ? resId : new short[1]);
		if (err != 0)
			return err;
		if (resName != null && resName.length > 0)
			resName[0] = 0;
		if (dataRefWasChanged != null)
			dataRefWasChanged[0] = 0;
		return ok();
	}

	/** Makes an empty movie in the current port. */
	public static int NewMovie(int flags) {
		return newMovie(new MovieState(), flags);
	}

	/** Registers a movie that draws in the current port, active with newMovieActive (1). */
	private static int newMovie(MovieState m, int flags) {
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
		disposeUserData(m.userData);
		Memory.dispose(m.id);
	}

	private static void disposeTrack(TrackState t) {
		disposeMedia(t.media);
		disposeUserData(t.userData);
		Memory.dispose(t.id);
	}

	private static void disposeMedia(MediaState md) {
		if (md != null) {
			if (md.handler != 0)
				Components.CloseComponent(md.handler);
			disposeUserData(md.userData);
			Memory.dispose(md.id);
		}
	}

	private static void disposeUserData(UserDataState ud) {
		if (ud.id != 0)
			Memory.dispose(ud.id);
	}

	public static short GetMoviesError() {
		return error;
	}

	/**
	 * Gives time to one movie, or to all active movies if movie is 0: each draws if
	 * its time moved or it changed since it last drew. Then the time bases call back
	 * the callbacks whose events occurred.
	 */
	public static void MoviesTask(int movie, int maxMilliSecs) {
		if (movie != 0) {
			MovieState m = movie(movie);
			if (m != null)
				task(m);
			Clocks.task();
			return;
		}
		Object[] all;
		synchronized (movies) {
			all = movies.toArray();
		}
		for (int i = 0; i < all.length; i++)
			if (((MovieState)all[i]).active)
				task((MovieState)all[i]);
		Clocks.task();
		ok();
	}

	/** The movie draws at its time if that moved or it changed; its drawing-complete proc is called after it drew, or always if its flags ask so. */
	private static void task(MovieState m) {
		int t = m.time();
		boolean drew = m.port != 0 && t != m.drawnTime;
		if (drew)
			draw(m, t);
		if (m.drawingProc != 0 && (drew || (m.drawingFlags & movieDrawingCallAlways) != 0))
			Closures.call(m.drawingProc, new Object[] { Integer.valueOf(m.id), Integer.valueOf(m.drawingRefCon) });
	}

	/** The movie draws at the time into its port: see drawFrames. */
	private static void draw(MovieState m, int time) {
		m.drawnTime = time;
		if (QuickDraw.isPort(m.port))
			drawFrames(m, m.port, m.tracks, time);
	}

	/** Sets the proc called after the movie drew (0: none). */
	public static void SetMovieDrawingCompleteProc(int movie, int flags, int proc, int refCon) {
		MovieState m = movie(movie);
		if (m != null) {
			m.drawingProc = proc;
			m.drawingFlags = flags;
			m.drawingRefCon = refCon;
		}
	}

	/** A movie is its own time base. */
	public static int GetMovieTimeBase(int movie) {
		return movie(movie) == null ? 0 : movie;
	}

	public static void SetMovieMasterTimeBase(int movie, int tb, int slaveZero) {
		if (movie(movie) != null)
			Clocks.SetTimeBaseMasterTimeBase(movie, tb, slaveZero);
	}

	public static void SetMovieMasterClock(int movie, int clock, int slaveZero) {
		if (movie(movie) != null)
			Clocks.SetTimeBaseMasterClock(movie, clock, slaveZero);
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
		scaleEdits(m, old, timeScale);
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

	/** Copies the movie's preferred rate and volume, matrix, clip regions and user data to another movie. */
	public static short CopyMovieSettings(int srcMovie, int dstMovie) {
		MovieState from = movie(srcMovie), to = from == null ? null : movie(dstMovie);
		if (to == null)
			return error;
		to.preferredRate = from.preferredRate;
		to.preferredVolume = from.preferredVolume;
		System.arraycopy(from.matrix, 0, to.matrix, 0, 9);
		to.clip = from.clip == null ? null : (Area)from.clip.clone();
		to.displayClip = from.displayClip == null ? null : (Area)from.displayClip.clone();
		to.userData.items.clear();
		for (int i = 0; i < from.userData.items.size(); i++)
			to.userData.add(from.userData.type(i), from.userData.data(i).clone());
		to.drawnTime = -1;
		return 0;
	}

	public static void GetMovieBox(int movie, byte[] boxRect) {
		MovieState m = movie(movie);
		if (m != null)
			QuickDraw.rect(box(m), boxRect);
	}

	/** Sets the box: the movie's matrix then maps its natural bounds onto it. */
	public static void SetMovieBox(int movie, byte[] boxRect) {
		MovieState m = movie(movie);
		if (m != null) {
			setBox(m, QuickDraw.rect(boxRect));
			m.drawnTime = -1;
		}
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
			m.drawnTime = -1;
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

	/** Returns the poster box set, or else the movie's box. */
	public static void GetPosterBox(int movie, byte[] boxRect) {
		MovieState m = movie(movie);
		if (m != null)
			QuickDraw.rect(m.posterBox != null ? m.posterBox : box(m), boxRect);
	}

	public static void SetPosterBox(int movie, byte[] boxRect) {
		MovieState m = movie(movie);
		if (m != null)
			m.posterBox = QuickDraw.rect(boxRect);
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
			m.clamp();
		}
	}

	// ---- movie time

	/** Returns the movie's time; fills the TimeRecord at timeRecord, if any, with it. */
	public static int GetMovieTime(int movie, int timeRecord) {
		MovieState m = movie(movie);
		if (m == null)
			return 0;
		int t = m.time();
		if (timeRecord != 0)
			Clocks.putRecord(timeRecord, t, m.timeScale, movie);
		return t;
	}

	/** Sets the movie's time from a TimeRecord (value at 0, scale at 8), converted to the movie's scale. */
	public static void SetMovieTime(int movie, int timeRecord) {
		MovieState m = movie(movie);
		if (m != null)
			m.setTime(recordTime(timeRecord, m.timeScale));
	}

	static double recordTime(int timeRecord, int toScale) {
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

	/** Answers 1 if the movie's time is at the end of its active segment that it plays toward. */
	public static byte IsMovieDone(int movie) {
		MovieState m = movie(movie);
		if (m == null)
			return 0;
		int r = m.rate(), t = m.time();
		return (byte)((r >= 0 ? t >= m.stop() : t <= m.start()) ? 1 : 0);
	}

	public static short PrerollMovie(int movie, int time, int rate) {
		return movie(movie) == null ? invalidMovie : 0;
	}

	public static short LoadMovieIntoRam(int movie, int time, int duration, int flags) {
		return movie(movie) == null ? invalidMovie : 0;
	}

	/** The whole movie is in memory. */
	public static short GetMaxLoadedTimeInMovie(int movie, int[] time) {
		MovieState m = movie(movie);
		time[0] = m == null ? 0 : m.duration;
		return error;
	}

	/** The movie draws again at the next task. */
	public static short UpdateMovie(int movie) {
		return InvalidateMovieRegion(movie, 0);
	}

	public static short InvalidateMovieRegion(int movie, int invalidRgn) {
		MovieState m = movie(movie);
		if (m == null)
			return invalidMovie;
		m.drawnTime = -1;
		return 0;
	}

	public static byte GetMoviePreviewMode(int movie) {
		MovieState m = movie(movie);
		return (byte)(m != null && m.previewMode ? 1 : 0);
	}

	/** In preview mode the movie's time runs over its preview only. */
	public static void SetMoviePreviewMode(int movie, byte usePreview) {
		MovieState m = movie(movie);
		if (m != null) {
			m.previewMode = usePreview != 0;
			m.clamp();
		}
	}

	/** Plays the preview at the preferred rate to its end, then leaves preview mode. */
	public static void PlayMoviePreview(int movie, int callOutProc, int refcon) {
		MovieState m = movie(movie);
		if (m == null || m.previewDuration <= 0 || m.preferredRate == 0)
			return;
		m.previewMode = true;
		m.set(m.preferredRate > 0 ? m.previewTime : m.previewTime + m.previewDuration, m.preferredRate);
		while (m.rate() != 0) {
			task(m);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		m.previewMode = false;
		m.setRate(0);
	}

	/** Draws the movie at its poster time. */
	public static void ShowMoviePoster(int movie) {
		MovieState m = movie(movie);
		if (m != null)
			draw(m, m.posterTime);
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

	/** Sets the movie's language; with automatic alternates (the default) its alternate tracks are selected for it. */
	public static void SetMovieLanguage(int movie, int language) {
		MovieState m = movie(movie);
		if (m != null) {
			m.language = language;
			if (m.autoAlternates)
				selectAlternates(m);
		}
	}

	public static void SetAutoTrackAlternatesEnabled(int movie, byte enable) {
		MovieState m = movie(movie);
		if (m != null)
			m.autoAlternates = enable != 0;
	}

	public static void SelectMovieAlternates(int movie) {
		MovieState m = movie(movie);
		if (m != null)
			selectAlternates(m);
	}

	/**
	 * In each alternate group (tkhd's), the first track whose media language (mdhd's)
	 * is the movie's becomes the enabled one and the others are disabled; a group
	 * with no track of the language is left as it is.
	 */
	private static void selectAlternates(MovieState m) {
		List chosen = new ArrayList();
		for (int i = 0; i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			if (t.alternateGroup == 0 || t.media == null || t.media.language != m.language || chosen.contains(Short.valueOf(t.alternateGroup)))
				continue;
			chosen.add(Short.valueOf(t.alternateGroup));
			for (int j = 0; j < m.tracks.size(); j++) {
				TrackState u = (TrackState)m.tracks.get(j);
				if (u.alternateGroup == t.alternateGroup)
					u.enabled = u == t;
			}
		}
		m.drawnTime = -1;
	}

	/** The tracks in the order they are composited: higher layers first (behind), then in track order. */
	private static List compositingOrder(List tracks) {
		List order = new ArrayList(tracks);
		order.sort((a, b) -> ((TrackState)b).layer - ((TrackState)a).layer);
		return order;
	}

	/** Returns the track after the one given in compositing order (0: the first), or 0 past the last. */
	public static int GetNextTrackForCompositing(int movie, int track) {
		return nextForCompositing(movie, track, 1);
	}

	/** Returns the track before the one given in compositing order (0: the last), or 0 before the first. */
	public static int GetPrevTrackForCompositing(int movie, int track) {
		return nextForCompositing(movie, track, -1);
	}

	private static int nextForCompositing(int movie, int track, int step) {
		MovieState m = movie(movie);
		TrackState t = track == 0 ? null : track(track);
		if (m == null || track != 0 && (t == null || t.movie != m)) {
			fail(m == null ? invalidMovie : invalidTrack);
			return 0;
		}
		List order = compositingOrder(m.tracks);
		int i = t == null ? (step > 0 ? 0 : order.size() - 1) : order.indexOf(t) + step;
		return i < 0 || i >= order.size() ? 0 : ((TrackState)order.get(i)).id;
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
			retime(t.movie);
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
		byte[] d = description((byte[])md.descriptions.get(index - 1), md.type, true);
		Memory.setHandleSize(descH, d.length);
		Memory.write(Memory.deref(descH), d, 0, d.length);
	}

	/** Field sizes by offset of the sample descriptions in native byte order: {offset, size} pairs. */
	private static final int[] HEADER = { 0, 4, 4, 4, 14, 2 };
	private static final int[] IMAGE = { 16, 2, 18, 2, 20, 4, 24, 4, 28, 4, 32, 2, 34, 2, 36, 4, 40, 4, 44, 4, 48, 2, 82, 2, 84, 2 };
	private static final int[] SOUND = { 16, 2, 18, 2, 20, 4, 24, 2, 26, 2, 28, 2, 30, 2, 32, 4 };
	private static final int[] SOUND_V1 = { 36, 4, 40, 4, 44, 4, 48, 4 };
	/** A time code description's flags and TimeCodeDef (flags, time scale, frame duration). */
	private static final int[] TIMECODE = { 16, 4, 20, 4, 24, 4, 28, 4 };
	private static final int[] TEXT = { 16, 4, 20, 4, 24, 2, 26, 2, 28, 2, 30, 2, 32, 2, 34, 2, 36, 2, 38, 4, 42, 2, 44, 2, 46, 2, 50, 2,
			52, 2, 54, 2, 56, 2 };

	/** Returns a sample description in the other byte order: native from big-endian (toNative), or big-endian from native. */
	static byte[] description(byte[] in, int mediaType, boolean toNative) {
		byte[] d = (byte[])in.clone();
		flip(d, HEADER);
		if (mediaType == ostype("vide"))
			flip(d, IMAGE);
		else if (mediaType == ostype("soun")) {
			if (d.length > 17 && MovieFiles.i16(toNative ? in : d, 16) == 1)
				flip(d, SOUND_V1);
			flip(d, SOUND);
		} else if (mediaType == ostype("tmcd"))
			flip(d, TIMECODE);
		else if (mediaType == ostype("text"))
			flip(d, TEXT);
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

	// ---- creating and saving movie files

	/**
	 * Makes a movie of a file or a byte array (a handle's contents) that holds one,
	 * from an offset, and registers it. With resId, a file that holds an image gives
	 * a movie of the image (resId 0), one with a movie resId movieInDataForkResID (-1).
	 */
	private static short openMovie(Object source, long start, int flags, int[] newMovie, short[] resId) {
		newMovie[0] = 0;
		MovieState m;
		try {
			m = MovieFiles.readMovie(source, start);
			if (resId != null)
				resId[0] = -1;
			if (m == null && resId != null) {
				m = MovieFiles.importImage((File)source);
				resId[0] = 0;
			}
		} catch (IOException e) {
			return fail(ioErr);
		} catch (RuntimeException e) {
			return fail(badPublicMovieAtom);
		}
		if (m == null)
			return fail(resId != null ? noMovieFound : invalidMovie);
		if (source instanceof File)
			DataHandlers.setDefault(m, (File)source);
		m.active = (flags & 1) != 0;
		m.port = QuickDraw.currentPort();
		newMovie[0] = register(m);
		return ok();
	}

	public static short NewMovieFromHandle(int[] newMovie, int h, short flags, byte[] dataRefWasChanged) {
		if (Memory.handleSize(h) < 0)
			return fail(paramErr);
		return openMovie(Memory.handleBytes(h), 0, flags, newMovie, null);
	}

	/** Makes the movie whose atoms start at an offset of an open file's data fork. */
	public static short NewMovieFromDataFork(int[] newMovie, short refNum, int offset, short flags, byte[] dataRefWasChanged) {
		File f = Files.file(refNum);
		if (f == null)
			return fail(rfNumErr);
		return openMovie(f, offset & 0xffffffffL, flags, newMovie, null);
	}

	/** Makes the movie of a data reference: an alias ('alis') to a movie file, or a handle ('hndl') that holds a movie. */
	public static short NewMovieFromDataRef(int[] newMovie, short flags, short[] id, int dataRef, int dataRefType) {
		newMovie[0] = 0;
		if (dataRefType == ostype("alis")) {
			File f = new File(Aliases.path(dataRef));
			return f.isFile() ? openMovie(f, 0, flags, newMovie, null) : fail(fnfErr);
		}
		if (dataRefType == ostype("hndl") && Memory.handleSize(dataRef) >= 4 && Memory.handleSize(Memory.getIntFromHandle(dataRef, 0)) >= 0)
			return openMovie(Memory.handleBytes(Memory.getIntFromHandle(dataRef, 0)), 0, flags, newMovie, null);
		return fail(couldNotResolveDataRef);
	}

	/**
	 * Creates a movie file (replacing the file there with createMovieFileDeleteCurFile).
	 * Unless createMovieFileDontOpenFile, it is opened for writing; unless
	 * createMovieFileDontCreateMovie, a new movie is made whose data goes to it.
	 */
	public static short CreateMovieFile(byte[] fileSpec, int creator, short scriptTag, int flags, short[] refNum, int[] newMovie) {
		File f = new File(Files.path(fileSpec));
		try {
			if (f.exists() && (flags & 0x80000000) == 0)
				return fail((short)-48); // dupFNErr
			new java.io.FileOutputStream(f).close();
		} catch (IOException e) {
			return fail(ioErr);
		}
		if ((flags & 0x20000000) == 0 && refNum != null && Files.open(fileSpec, 3, refNum) != 0)
			return fail(ioErr);
		if ((flags & 0x40000000) == 0 && newMovie != null) {
			MovieState m = new MovieState();
			m.active = true;
			DataHandlers.setDefault(m, f);
			m.port = QuickDraw.currentPort();
			newMovie[0] = register(m);
		}
		return ok();
	}

	public static short DeleteMovieFile(byte[] fileSpec) {
		File f = new File(Files.path(fileSpec));
		if (!f.isFile())
			return fail(fnfErr);
		return f.delete() ? ok() : fail(permErr);
	}

	/** Writes the movie, self-contained, into a file at an offset (the file is cut there first). */
	private static short write(MovieState m, File f, long offset) {
		progress(m, -1, 0);
		try {
			byte[] b = MovieFiles.flatten(m, offset, true);
			java.io.RandomAccessFile out = new java.io.RandomAccessFile(f, "rw");
			try {
				out.setLength(offset);
				out.seek(offset);
				out.write(b);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return fail(ioErr);
		} finally {
			progress(m, -2, 1);
		}
		return ok();
	}

	/** Writes the movie into a file open for writing; it is in the data fork (resId movieInDataForkResID, -1). */
	public static short AddMovieResource(int movie, short refNum, short[] resId, byte[] resName) {
		MovieState m = movie(movie);
		if (m == null)
			return invalidMovie;
		if (Files.file(refNum) == null)
			return fail(rfNumErr);
		if (!Files.writable(refNum))
			return fail(wrPermErr);
		resId[0] = -1;
		return write(m, Files.file(refNum), 0);
	}

	public static short UpdateMovieResource(int movie, short refNum, short resId, byte[] resName) {
		return AddMovieResource(movie, refNum, new short[1], resName);
	}

	/** Removes the movie from a file open for writing: its moov atom becomes a free atom. */
	public static short RemoveMovieResource(short refNum, short resId) {
		File f = Files.file(refNum);
		if (f == null)
			return fail(rfNumErr);
		if (!Files.writable(refNum))
			return fail(wrPermErr);
		try {
			java.io.RandomAccessFile io = new java.io.RandomAccessFile(f, "rw");
			try {
				for (long off = 0, size; off + 8 <= io.length(); off += size) {
					io.seek(off);
					size = io.readInt() & 0xffffffffL;
					if (io.readInt() == ostype("moov")) {
						io.seek(off + 4);
						io.writeInt(ostype("free"));
						return ok();
					}
					if (size < 8)
						break;
				}
			} finally {
				io.close();
			}
		} catch (IOException e) {
			return fail(ioErr);
		}
		return fail(resNotFound);
	}

	/** Puts the movie, self-contained, into a handle. */
	public static short PutMovieIntoHandle(int movie, int h) {
		MovieState m = movie(movie);
		if (m == null)
			return invalidMovie;
		try {
			byte[] b = MovieFiles.flatten(m, 0, false);
			Memory.setHandleSize(h, b.length);
			Memory.write(Memory.deref(h), b, 0, b.length);
		} catch (IOException e) {
			return fail(ioErr);
		}
		return ok();
	}

	/** Writes the movie, self-contained, at an offset of a file open for writing. */
	public static short PutMovieIntoDataFork(int movie, short refNum, int offset, int maxSize) {
		MovieState m = movie(movie);
		if (m == null)
			return invalidMovie;
		if (Files.file(refNum) == null)
			return fail(rfNumErr);
		return Files.writable(refNum) ? write(m, Files.file(refNum), offset & 0xffffffffL) : fail(wrPermErr);
	}

	/** Writes the movie, self-contained, into a new file (replacing the file there). */
	public static void FlattenMovie(int movie, int movieFlags, byte[] fileSpec, int creator, short scriptTag, int createMovieFileFlags,
			short[] resId, byte[] resName) {
		MovieState m = movie(movie);
		if (m == null)
			return;
		if (resId != null)
			resId[0] = -1;
		write(m, new File(Files.path(fileSpec)), 0);
	}

	/**
	 * Writes the movie, self-contained, into a new file or, with
	 * flattenFSSpecPtrIsDataRefRecordPtr (0x10), where a DataReferenceRecord
	 * {type, dataRef} points (a handle, 'hndl'); returns the movie made from it.
	 */
	public static int FlattenMovieData(int movie, int movieFlags, byte[] where, int creator, short scriptTag, int createMovieFileFlags) {
		MovieState m = movie(movie);
		if (m == null)
			return 0;
		int[] made = new int[1];
		if ((movieFlags & 0x10) != 0) {
			int h = (int)Memory.get(where, 4, 4);
			if ((int)Memory.get(where, 0, 4) != ostype("hndl") || Memory.handleSize(h) < 0) {
				fail(couldNotResolveDataRef);
				return 0;
			}
			progress(m, -1, 0);
			short err = PutMovieIntoHandle(movie, h);
			if (err == 0)
				progress(m, 1, 1);
			progress(m, -2, 1);
			if (err == 0)
				openMovie(Memory.handleBytes(h), 0, 1, made, null);
		} else if (write(m, new File(Files.path(where)), 0) == 0)
			openMovie(new File(Files.path(where)), 0, 1, made, null);
		return made[0];
	}

	public static void SetMovieProgressProc(int movie, int proc, int refCon) {
		MovieState m = movie(movie);
		if (m != null) {
			m.progressProc = proc == -1 ? 0 : proc;
			m.progressRefCon = refCon;
		}
	}

	/**
	 * Calls the movie's progress proc for the operation (progressOpFlatten, 1) with a
	 * message: -1 movieProgressOpen, -2 movieProgressClose, else movieProgressUpdatePercent.
	 */
	static void progress(MovieState m, int message, float fraction) {
		if (m.progressProc != 0)
			Closures.call(m.progressProc, new Object[] { Integer.valueOf(m.id), Integer.valueOf(message == -1 ? 0 : message == -2 ? 2 : 1),
					Integer.valueOf(1), Integer.valueOf((int)(fraction * 65536)), Integer.valueOf(m.progressRefCon) });
	}

	/**
	 * Converts a file to a movie file: a movie file's movie, or a still image's
	 * movie, written self-contained; the progress proc, if any, is called with it.
	 */
	public static short ConvertFileToMovieFile(byte[] inputFile, byte[] outputFile, int fileType, short creator, short[] scriptTag, int flags,
			int userComp, int progressProc, int refCon) {
		File in = new File(Files.path(inputFile));
		if (!in.isFile())
			return fail(fnfErr);
		MovieState m;
		try {
			m = MovieFiles.readMovie(in);
			if (m == null)
				m = MovieFiles.importImage(in);
		} catch (IOException e) {
			return fail(ioErr);
		}
		if (m == null)
			return fail(noMovieFound);
		register(m);
		m.progressProc = progressProc == -1 ? 0 : progressProc;
		m.progressRefCon = refCon;
		short err = write(m, new File(Files.path(outputFile)), 0);
		DisposeMovie(m.id);
		return err;
	}

	// ---- building tracks and media

	/** Makes a new enabled track of a size (Fixed) and volume, with the next track ID. */
	public static int NewMovieTrack(int movie, int width, int height, short volume) {
		MovieState m = movie(movie);
		if (m == null)
			return 0;
		TrackState t = new TrackState(m);
		for (int i = 0; i < m.tracks.size(); i++)
			t.trackID = Math.max(t.trackID, ((TrackState)m.tracks.get(i)).trackID);
		t.trackID++;
		t.enabled = true;
		t.width = width;
		t.height = height;
		t.volume = volume;
		m.tracks.add(t);
		t.id = Memory.register(t, 16);
		return t.id;
	}

	/** Makes a track in the movie like the source track (size, volume, matrix, layer) with a new empty media of its kind. */
	public static short AddEmptyTrackToMovie(int srcTrack, int dstMovie, int dataRef, int dataRefType, int[] dstTrack) {
		TrackState src = track(srcTrack);
		if (src == null)
			return invalidTrack;
		dstTrack[0] = NewMovieTrack(dstMovie, src.width, src.height, src.volume);
		if (dstTrack[0] == 0)
			return error;
		TrackState t = track(dstTrack[0]);
		System.arraycopy(src.matrix, 0, t.matrix, 0, 9);
		t.layer = src.layer;
		t.alternateGroup = src.alternateGroup;
		if (src.media != null && NewTrackMedia(t.id, src.media.type, src.media.timeScale, dataRef, dataRefType) != 0)
			t.media.handlerName = src.media.handlerName;
		return ok();
	}

	/** Makes the track's media of a type and time scale (the track's old media, if any, is gone). */
	public static int NewTrackMedia(int track, int mediaType, int timeScale, int dataRef, int dataRefType) {
		TrackState t = track(track);
		if (t == null)
			return 0;
		disposeMedia(t.media);
		t.media = new MediaState(t);
		t.media.type = mediaType;
		t.media.timeScale = timeScale;
		t.media.id = Memory.register(t.media, 16);
		return t.media.id;
	}

	public static short BeginMediaEdits(int media) {
		MediaState md = media(media);
		if (md == null)
			return invalidMedia;
		md.editing = true;
		return 0;
	}

	public static short EndMediaEdits(int media) {
		MediaState md = media(media);
		if (md == null)
			return invalidMedia;
		md.editing = false;
		return 0;
	}

	/**
	 * Adds samples at the media's end: the bytes of a handle (numberOfSamples samples
	 * of equal size), each of a duration, described by a sample description (kept
	 * once, big-endian), not sync with mediaSampleNotSync (1). Their media time is
	 * returned in sampleTime[0].
	 */
	public static short AddMediaSample(int media, int dataIn, int inOffset, int size, int durationPerSample, int descH, int numberOfSamples,
			short sampleFlags, int[] sampleTime) {
		MediaState md = media(media);
		if (md == null)
			return invalidMedia;
		if (Memory.handleSize(dataIn) < inOffset + size || Memory.handleSize(descH) < 16)
			return fail(paramErr);
		byte[] desc = description(Memory.handleBytes(descH), md.type, false);
		int index = 0;
		for (int i = 0; index == 0 && i < md.descriptions.size(); i++)
			if (java.util.Arrays.equals(desc, (byte[])md.descriptions.get(i)))
				index = i + 1;
		if (index == 0) {
			md.descriptions.add(desc);
			index = md.descriptions.size();
		}
		if (sampleTime != null)
			sampleTime[0] = md.duration;
		int n = Math.max(numberOfSamples, 1), at = Memory.deref(dataIn) + inOffset;
		for (int i = 0; i < n; i++) {
			Sample s = new Sample();
			s.data = Memory.bytes(at + size / n * i, i == n - 1 ? size - size / n * i : size / n);
			s.size = s.data.length;
			s.duration = durationPerSample;
			s.description = index;
			s.sync = (sampleFlags & 1) == 0;
			md.add(s);
		}
		return ok();
	}

	/**
	 * Inserts a segment of the track's media into the track at a track time (-1: at
	 * its end) as an edit; the track's and movie's durations follow.
	 */
	public static short InsertMediaIntoTrack(int track, int trackStart, int mediaTime, int mediaDuration, int mediaRate) {
		TrackState t = track(track);
		if (t == null)
			return invalidTrack;
		if (t.media == null)
			return fail(invalidMedia);
		t.insertEdit(trackStart == -1 ? t.editEnd() : trackStart, (int)t.toMovie(mediaDuration, mediaRate), mediaTime, mediaRate);
		return ok();
	}

	// ---- times in the movie

	/** Sets the movie's duration: its longest track's. */
	static void retime(MovieState m) {
		m.changed = true;
		m.drawnTime = -1;
		int d = 0;
		for (int i = 0; i < m.tracks.size(); i++)
			d = Math.max(d, ((TrackState)m.tracks.get(i)).duration);
		m.duration = d;
	}

	/** Converts the edits of the movie's tracks to a new time scale. */
	private static void scaleEdits(MovieState m, int from, int to) {
		for (int i = 0; i < m.tracks.size(); i++) {
			List edits = ((TrackState)m.tracks.get(i)).edits;
			for (int j = 0; j < edits.size(); j++) {
				Edit e = (Edit)edits.get(j);
				e.trackTime = scale(e.trackTime, from, to);
				e.duration = scale(e.duration, from, to);
			}
		}
	}

	/**
	 * Returns the samples of a track as {movie time, movie duration, sample index}
	 * for each time an edit plays a sample.
	 */
	static List samplesInMovie(TrackState t) {
		List out = new ArrayList();
		MediaState md = t.media;
		for (int i = 0; md != null && i < t.edits.size(); i++) {
			Edit e = (Edit)t.edits.get(i);
			if (e.mediaTime < 0 || e.rate == 0)
				continue;
			long end = e.mediaTime + t.toMedia(e.duration, e.rate);
			for (int k = md.sampleAt(e.mediaTime); k < md.samples.size(); k++) {
				long start = md.sampleTime(k), from = Math.max(start, e.mediaTime);
				if (start >= end)
					break;
				long to = Math.min(start + ((Sample)md.samples.get(k)).duration, end);
				out.add(new long[] { e.trackTime + t.toMovie(from - e.mediaTime, e.rate), t.toMovie(to - from, e.rate), k });
			}
		}
		return out;
	}

	/**
	 * Returns the next time after (or, with nextTimeEdgeOK 0x4000, at) a time in the
	 * direction of a rate at which a sample (nextTimeMediaSample 1, nextTimeStep 16),
	 * a sync sample (8) or an edit (2, 4) of the enabled tracks of the media types
	 * starts, and its duration; -1 if there is none.
	 */
	public static void GetMovieNextInterestingTime(int movie, short flags, short numMediaTypes, int[] mediaTypes, int time, int rate,
			int[] interestingTime, int[] interestingDuration) {
		MovieState m = movie(movie);
		long best = -1, bestDuration = 0;
		boolean edge = (flags & 0x4000) != 0;
		for (int i = 0; m != null && i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			boolean typed = numMediaTypes <= 0 || mediaTypes == null;
			for (int j = 0; !typed && j < numMediaTypes; j++)
				typed = t.media != null && t.media.type == mediaTypes[j];
			if (!t.enabled || !typed)
				continue;
			List times = new ArrayList();
			if ((flags & (1 | 8 | 16)) != 0) {
				List s = samplesInMovie(t);
				for (int j = 0; j < s.size(); j++)
					if ((flags & (1 | 16)) != 0 || ((Sample)t.media.samples.get((int)((long[])s.get(j))[2])).sync)
						times.add(s.get(j));
			}
			for (int j = 0; (flags & 6) != 0 && j < t.edits.size(); j++)
				times.add(new long[] { ((Edit)t.edits.get(j)).trackTime, ((Edit)t.edits.get(j)).duration });
			for (int j = 0; j < times.size(); j++) {
				long[] x = (long[])times.get(j);
				boolean after = rate >= 0 ? x[0] > time || edge && x[0] == time : x[0] < time || edge && x[0] == time;
				if (after && (best < 0 || (rate >= 0 ? x[0] < best : x[0] > best))) {
					best = x[0];
					bestDuration = x[1];
				}
			}
		}
		interestingTime[0] = (int)best;
		if (interestingDuration != null)
			interestingDuration[0] = (int)bestDuration;
	}

	/** Returns the number of bytes of the samples that play in a span of the movie. */
	public static int GetMovieDataSize(int movie, int startTime, int duration) {
		MovieState m = movie(movie);
		long size = 0;
		for (int i = 0; m != null && i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			List s = samplesInMovie(t);
			for (int j = 0; j < s.size(); j++) {
				long[] x = (long[])s.get(j);
				if (x[0] < (long)startTime + duration && x[0] + x[1] > startTime)
					size += ((Sample)t.media.samples.get((int)x[2])).size;
			}
		}
		return (int)size;
	}

	/** The stand-in's movies play no data, so they have no problem: noErr, and no problem track. */
	public static int GetMovieStatus(int movie, int[] firstProblemTrack) {
		if (firstProblemTrack != null)
			firstProblemTrack[0] = 0;
		return movie(movie) == null ? invalidMovie : 0;
	}

	/** MovieSearchText's own flags; the low ones are TextMediaFindNextText's (findTextUseOffset is 16). */
	private static final int searchTextDontGoToFoundTime = 1 << 16, searchTextOneTrackOnly = 1 << 18, searchTextEnabledTracksOnly = 1 << 19,
			findTextUseOffset = 16;

	/**
	 * Searches the movie's text tracks for text, from the track given (0: the first)
	 * onwards (or in it alone), at the time given and, in the first track searched,
	 * from the offset given, with TextMediaFindNextText and the findText flags given.
	 * The track, movie time and offset found come back (not found: track 0), and the
	 * movie's time moves to the found time unless searchTextDontGoToFoundTime.
	 */
	public static short MovieSearchText(int movie, int text, int size, int flags, int[] searchTrack, int[] searchTime, int[] searchOffset) {
		MovieState m = movie(movie);
		TrackState from = m == null || searchTrack[0] == 0 ? null : track(searchTrack[0]);
		if (m == null || searchTrack[0] != 0 && (from == null || from.movie != m))
			return fail(m == null ? invalidMovie : invalidTrack);
		int[] time = new int[1], duration = new int[1], offset = { searchOffset[0] };
		for (int i = from == null ? 0 : m.tracks.indexOf(from); i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			if (t.media == null || t.media.type != ostype("text") || (flags & searchTextEnabledTracksOnly) != 0 && !t.enabled)
				continue;
			MediaHandlers.TextMediaFindNextText(MediaHandlers.GetMediaHandler(t.media.id), text, size, (short)(flags | findTextUseOffset),
					searchTime[0], time, duration, offset);
			if (time[0] >= 0) {
				searchTrack[0] = t.id;
				searchTime[0] = time[0];
				searchOffset[0] = offset[0];
				if ((flags & searchTextDontGoToFoundTime) == 0)
					SetMovieTimeValue(movie, time[0]);
				return ok();
			}
			if (from != null && (flags & searchTextOneTrackOnly) != 0)
				break;
			offset[0] = 0;
		}
		searchTrack[0] = 0;
		return ok();
	}

	// ---- editing

	/** invalidTime: a time or segment outside the movie; badEditList: an edit state that is not the movie's or track's. */
	static final short invalidTime = -2015, badEditList = -2030;

	/** The movie the scrap holds (PutMovieOnScrap), unregistered; null while it holds none. */
	static MovieState scrap;

	/** A saved edit state: the tracks of a movie (or one track) and a copy of each one's edits. */
	static final class EditState {
		final Object owner;
		final List tracks = new ArrayList(), edits = new ArrayList();

		EditState(Object owner, List tracks) {
			this.owner = owner;
			this.tracks.addAll(tracks);
			for (int i = 0; i < tracks.size(); i++)
				edits.add(piece((TrackState)tracks.get(i), 0, ((TrackState)tracks.get(i)).editEnd()));
		}

		/** Gives a movie its saved tracks again (a removed track is registered again) and each track its saved edits. */
		void use() {
			if (owner instanceof MovieState) {
				MovieState m = (MovieState)owner;
				for (int i = 0; i < m.tracks.size(); i++)
					if (!tracks.contains(m.tracks.get(i)))
						disposeTrack((TrackState)m.tracks.get(i));
				m.tracks.clear();
				m.tracks.addAll(tracks);
				for (int i = 0; i < tracks.size(); i++) {
					TrackState t = (TrackState)tracks.get(i);
					if (Memory.object(t.id) != t) {
						t.id = Memory.register(t, 16);
						t.userData.id = 0;
					}
					if (t.media != null && Memory.object(t.media.id) != t.media) {
						t.media.id = Memory.register(t.media, 16);
						t.media.userData.id = 0;
					}
				}
				retime(m);
			}
			for (int i = 0; i < tracks.size(); i++) {
				TrackState t = (TrackState)tracks.get(i);
				t.edits.clear();
				t.edits.addAll(copy((List)edits.get(i), 0));
				t.retime();
			}
		}
	}

	/** Copies edits, their media times moved by an offset. */
	private static List copy(List edits, long mediaOffset) {
		List out = new ArrayList();
		for (int i = 0; i < edits.size(); i++) {
			Edit e = (Edit)edits.get(i);
			out.add(new Edit(e.trackTime, e.duration, e.mediaTime < 0 ? -1 : (int)(e.mediaTime + mediaOffset), e.rate));
		}
		return out;
	}

	/** Returns copies of the parts of the track's edits in a span of it, from track time 0, an empty edit filling the span past its end. */
	private static List piece(TrackState t, int from, int duration) {
		List out = new ArrayList();
		int at = 0;
		for (int i = 0; i < t.edits.size(); i++) {
			Edit e = (Edit)t.edits.get(i);
			int lo = Math.max(from, e.trackTime), hi = Math.min(from + duration, e.trackTime + e.duration);
			if (lo >= hi)
				continue;
			out.add(new Edit(lo - from, hi - lo, e.mediaTime < 0 ? -1 : e.mediaTime + (int)t.toMedia(lo - e.trackTime, e.rate), e.rate));
			at = hi - from;
		}
		if (at < duration)
			out.add(new Edit(at, duration - at, -1, 0x10000));
		return out;
	}

	/** Whether a span lies in the movie. */
	private static boolean inMovie(MovieState m, int start, int duration) {
		return start >= 0 && duration >= 0 && (long)start + duration <= m.duration;
	}

	/** Removes a span from each track; what follows moves earlier. */
	private static void delete(MovieState m, int start, int duration) {
		for (int i = 0; i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			int end = t.editEnd();
			if (start >= end)
				continue;
			int from = t.split(start), to = t.split(Math.min(start + duration, end));
			t.edits.subList(from, to).clear();
			t.retime();
		}
	}

	/** Returns an unregistered movie of a span of the movie: its tracks, each with a copy of its media and the edits of the span. */
	private static MovieState copy(MovieState m, int start, int duration) {
		MovieState c = new MovieState();
		c.timeScale = m.timeScale;
		c.preferredRate = m.preferredRate;
		c.preferredVolume = m.preferredVolume;
		System.arraycopy(m.matrix, 0, c.matrix, 0, 9);
		for (int i = 0; i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i), n = newTrack(c, t);
			for (int j = 0; t.media != null && j < t.media.samples.size(); j++)
				n.media.add((Sample)t.media.samples.get(j));
			if (t.media != null)
				n.media.descriptions.addAll(t.media.descriptions);
			n.edits.addAll(piece(t, start, duration));
			n.retime();
		}
		c.changed = false;
		return c;
	}

	/** Adds to the movie a track like another (size, volume, matrix, layer) with an empty media of its kind; registered if the movie is. */
	private static TrackState newTrack(MovieState m, TrackState like) {
		TrackState t = new TrackState(m);
		for (int i = 0; i < m.tracks.size(); i++)
			t.trackID = Math.max(t.trackID, ((TrackState)m.tracks.get(i)).trackID);
		t.trackID++;
		t.enabled = like.enabled;
		t.width = like.width;
		t.height = like.height;
		t.volume = like.volume;
		t.layer = like.layer;
		t.alternateGroup = like.alternateGroup;
		System.arraycopy(like.matrix, 0, t.matrix, 0, 9);
		if (like.media != null) {
			t.media = new MediaState(t);
			t.media.type = like.media.type;
			t.media.timeScale = like.media.timeScale;
			t.media.manufacturer = like.media.manufacturer;
			t.media.language = like.media.language;
			t.media.handlerName = like.media.handlerName;
		}
		m.tracks.add(t);
		if (m.id != 0) {
			t.id = Memory.register(t, 16);
			if (t.media != null)
				t.media.id = Memory.register(t.media, 16);
		}
		return t;
	}

	/** Whether a media already holds a media's samples, as its first ones. */
	private static boolean holds(MediaState to, MediaState from) {
		boolean held = to != null && from != null && to.type == from.type && from.samples.size() <= to.samples.size();
		for (int i = 0; held && i < from.samples.size(); i++)
			held = from.samples.get(i) == to.samples.get(i);
		return held;
	}

	/** Makes a media hold another's samples (adding them at its end unless it holds them) and returns their media time in it. */
	private static long adopt(MediaState to, MediaState from) {
		if (holds(to, from))
			return 0;
		long at = to.sampleTime(to.samples.size());
		for (int i = 0; i < from.samples.size(); i++) {
			Sample s = (Sample)from.samples.get(i), c = new Sample();
			byte[] desc = (byte[])from.descriptions.get(s.description - 1);
			c.description = 0;
			for (int j = 0; c.description == 0 && j < to.descriptions.size(); j++)
				if (java.util.Arrays.equals(desc, (byte[])to.descriptions.get(j)))
					c.description = j + 1;
			if (c.description == 0) {
				to.descriptions.add(desc);
				c.description = to.descriptions.size();
			}
			c.data = s.data;
			c.source = s.source;
			c.offset = s.offset;
			c.size = s.size;
			c.duration = s.duration;
			c.sync = s.sync;
			to.add(c);
		}
		return at;
	}

	/**
	 * Inserts a span of the source movie into the movie at a time: each source
	 * track's edits go into a track of the movie with the same media (else the same
	 * media type, else a new track), whose media takes the samples it lacks; the
	 * movie's other tracks get as much empty time there.
	 */
	private static void insert(MovieState m, MovieState src, int srcIn, int duration, int dstIn) {
		List pieces = new ArrayList(), used = new ArrayList();
		for (int i = 0; i < src.tracks.size(); i++)
			pieces.add(piece((TrackState)src.tracks.get(i), srcIn, duration));
		Object[] sources = src.tracks.toArray();
		for (int i = 0; i < sources.length; i++) {
			TrackState s = (TrackState)sources[i], t = null;
			for (int j = 0; j < m.tracks.size(); j++) {
				TrackState c = (TrackState)m.tracks.get(j);
				if (used.contains(c) || c.media == null || s.media == null || c.media.type != s.media.type)
					continue;
				if (t == null || holds(c.media, s.media) && !holds(t.media, s.media))
					t = c;
			}
			List p = (List)pieces.get(i);
			boolean last = dstIn >= (t == null ? 0 : t.editEnd());
			while (last && !p.isEmpty() && ((Edit)p.get(p.size() - 1)).mediaTime < 0)
				p.remove(p.size() - 1);
			if (p.isEmpty())
				continue;
			if (t == null)
				t = newTrack(m, s);
			used.add(t);
			t.edits.addAll(t.split(dstIn), copy(p, s.media == null ? 0 : adopt(t.media, s.media)));
			t.retime();
		}
		for (int i = 0; i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			if (!used.contains(t) && dstIn < t.editEnd())
				t.insertEdit(dstIn, duration, -1, 0x10000);
		}
	}

	/** Pastes a movie at the selection, in place of what is selected; the selection becomes what was pasted. */
	private static short paste(MovieState m, MovieState src) {
		if (!inMovie(m, m.selectionTime, m.selectionDuration))
			return fail(invalidTime);
		delete(m, m.selectionTime, m.selectionDuration);
		insert(m, src, 0, src.duration, m.selectionTime);
		m.selectionDuration = src.duration;
		return ok();
	}

	public static short InsertEmptyMovieSegment(int movie, int startTime, int duration) {
		MovieState m = movie(movie);
		if (m == null)
			return invalidMovie;
		if (!inMovie(m, startTime, 0) || duration < 0)
			return fail(invalidTime);
		for (int i = 0; i < m.tracks.size(); i++)
			((TrackState)m.tracks.get(i)).insertEdit(startTime, duration, -1, 0x10000);
		return ok();
	}

	/** Inserts a span of a movie (this one too) into the movie at a time. */
	public static short InsertMovieSegment(int dstMovie, int srcMovie, int srcIn, int srcDuration, int dstIn) {
		MovieState m = movie(dstMovie), src = movie(srcMovie);
		if (m == null || src == null)
			return invalidMovie;
		if (!inMovie(src, srcIn, srcDuration) || !inMovie(m, dstIn, 0))
			return fail(invalidTime);
		insert(m, src, srcIn, srcDuration, dstIn);
		return ok();
	}

	public static short DeleteMovieSegment(int movie, int startTime, int duration) {
		MovieState m = movie(movie);
		if (m == null)
			return invalidMovie;
		if (!inMovie(m, startTime, duration))
			return fail(invalidTime);
		delete(m, startTime, duration);
		return ok();
	}

	/** Scales a span of each track to a new duration: its edits last longer or shorter and play their media at a rate that fits. */
	public static short ScaleMovieSegment(int movie, int startTime, int oldDuration, int newDuration) {
		MovieState m = movie(movie);
		if (m == null)
			return invalidMovie;
		if (!inMovie(m, startTime, oldDuration) || oldDuration == 0 || newDuration < 0)
			return fail(invalidTime);
		for (int i = 0; i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			int end = Math.min(startTime + oldDuration, t.editEnd());
			if (startTime >= end)
				continue;
			int from = t.split(startTime);
			scale(t.edits.subList(from, t.split(end)), startTime, oldDuration, newDuration);
			t.retime();
		}
		return ok();
	}

	/**
	 * Scales edits, end to end from a track time, from lasting oldDuration together
	 * to newDuration: each lasts longer or shorter and plays its media at a rate that fits.
	 */
	private static void scale(List edits, int start, int oldDuration, int newDuration) {
		for (int j = 0, at = 0; j < edits.size(); j++) {
			Edit e = (Edit)edits.get(j);
			int scaled = (int)((long)(e.trackTime + e.duration - start) * newDuration / oldDuration) - at;
			e.rate = scaled == 0 ? e.rate : (int)((long)e.rate * e.duration / scaled);
			e.duration = scaled;
			at += scaled;
		}
	}

	/** Returns a new movie of the selection, which leaves the movie. */
	public static int CutMovieSelection(int movie) {
		int c = CopyMovieSelection(movie);
		if (c != 0)
			ClearMovieSelection(movie);
		return c;
	}

	/** Returns a new movie of the selection. */
	public static int CopyMovieSelection(int movie) {
		MovieState m = movie(movie);
		if (m == null)
			return 0;
		if (!inMovie(m, m.selectionTime, m.selectionDuration)) {
			fail(invalidTime);
			return 0;
		}
		MovieState c = copy(m, m.selectionTime, m.selectionDuration);
		c.port = m.port;
		return register(c);
	}

	public static void PasteMovieSelection(int movie, int src) {
		MovieState m = movie(movie), s = movie(src);
		if (m != null && s != null)
			paste(m, s);
	}

	/** Adds the tracks of a movie to the movie at the selection, scaled to it if it is not empty; the selection becomes what was added. */
	public static void AddMovieSelection(int movie, int src) {
		MovieState m = movie(movie), s = movie(src);
		if (m == null || s == null)
			return;
		if (!inMovie(m, m.selectionTime, m.selectionDuration)) {
			fail(invalidTime);
			return;
		}
		for (int i = 0; i < s.tracks.size(); i++) {
			TrackState from = (TrackState)s.tracks.get(i), t = newTrack(m, from);
			List p = copy(piece(from, 0, s.duration), from.media == null ? 0 : adopt(t.media, from.media));
			if (m.selectionDuration > 0 && s.duration > 0)
				scale(p, 0, s.duration, m.selectionDuration);
			t.edits.addAll(t.split(m.selectionTime), p);
			t.retime();
		}
		if (m.selectionDuration == 0)
			m.selectionDuration = s.duration;
		ok();
	}

	/** Removes the selection; the selection becomes empty, where it started. */
	public static void ClearMovieSelection(int movie) {
		MovieState m = movie(movie);
		if (m == null)
			return;
		if (!inMovie(m, m.selectionTime, m.selectionDuration)) {
			fail(invalidTime);
			return;
		}
		delete(m, m.selectionTime, m.selectionDuration);
		m.selectionDuration = 0;
	}

	/** Pastes the movie a handle holds (handleType 'moov' or 0, as PutMovieIntoHandle makes it) at the selection. */
	public static short PasteHandleIntoMovie(int h, int handleType, int movie, int flags, int userComp) {
		MovieState m = movie(movie);
		if (m == null)
			return invalidMovie;
		if (Memory.handleSize(h) < 0 || handleType != 0 && handleType != ostype("moov"))
			return fail(paramErr);
		MovieState src;
		try {
			src = MovieFiles.readMovie(Memory.handleBytes(h), 0);
		} catch (IOException e) {
			return fail(ioErr);
		} catch (RuntimeException e) {
			return fail(badPublicMovieAtom);
		}
		return src == null ? fail(noMovieFound) : paste(m, src);
	}

	/** Puts a copy of the whole movie on the scrap. */
	public static short PutMovieOnScrap(int movie, int flags) {
		MovieState m = movie(movie);
		if (m == null)
			return invalidMovie;
		scrap = copy(m, 0, m.duration);
		return ok();
	}

	/** Returns a new movie of the one on the scrap, or 0 (noMovieFound) if the scrap holds none. */
	public static int NewMovieFromScrap(int flags) {
		if (scrap == null) {
			fail(noMovieFound);
			return 0;
		}
		return newMovie(copy(scrap, 0, scrap.duration), flags);
	}

	/** Saves the movie's tracks and their edits. */
	public static int NewMovieEditState(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : Memory.register(new EditState(m, m.tracks), 16);
	}

	/** Brings back the movie's tracks and edits as they were saved: tracks added since go, tracks removed since come back. */
	public static short UseMovieEditState(int movie, int toState) {
		MovieState m = movie(movie);
		return m == null ? invalidMovie : useEditState(m, toState);
	}

	/** Saves the track's edits. */
	public static int NewTrackEditState(int track) {
		TrackState t = track(track);
		return t == null ? 0 : Memory.register(new EditState(t, java.util.Collections.singletonList(t)), 16);
	}

	public static short UseTrackEditState(int track, int state) {
		TrackState t = track(track);
		return t == null ? invalidTrack : useEditState(t, state);
	}

	/** Brings back what an edit state of the movie or track saved; badEditList for a state of another. */
	private static short useEditState(Object owner, int state) {
		Object o = Memory.object(state);
		if (!(o instanceof EditState) || ((EditState)o).owner != owner)
			return fail(badEditList);
		((EditState)o).use();
		return ok();
	}

	public static byte HasMovieChanged(int movie) {
		MovieState m = movie(movie);
		return (byte)(m != null && m.changed ? 1 : 0);
	}

	public static void ClearMovieChanged(int movie) {
		MovieState m = movie(movie);
		if (m != null)
			m.changed = false;
	}

	// ---- drawing frames

	/**
	 * Draws into a port, through the movie's clips, the frame at the time of each
	 * of the tracks that is an enabled video track (lower layers last, on top): the
	 * frame fills the track's rectangle through the track's and movie's matrices. A
	 * frame that {@link #image} gives is drawn; one that no codec decodes is painted black.
	 */
	private static void drawFrames(MovieState m, int port, List tracks, int time) {
		List order = compositingOrder(tracks);
		Graphics2D g = QuickDraw.graphics(port);
		try {
			g.clip(clipped(m, new Area(g.getClip())));
			g.transform(affine(m.matrix));
			for (int i = 0; i < order.size(); i++) {
				TrackState t = (TrackState)order.get(i);
				Sample s = t.enabled && t.media != null && t.media.type == ostype("vide") ? frameAt(t, time) : null;
				if (s == null || s.description < 1 || s.description > t.media.descriptions.size())
					continue;
				Graphics2D tg = (Graphics2D)g.create();
				tg.transform(affine(t.matrix));
				int w = (int)Math.round(t.width / 65536.0), h = (int)Math.round(t.height / 65536.0);
				BufferedImage frame = image((byte[])t.media.descriptions.get(s.description - 1), s);
				if (frame != null)
					tg.drawImage(frame, 0, 0, w, h, null);
				else {
					tg.setColor(Color.black);
					tg.fillRect(0, 0, w, h);
				}
				tg.dispose();
			}
		} finally {
			g.dispose();
		}
		QuickDraw.changed(port);
	}

	/** A QuickTime matrix as an AffineTransform (its perspective row left out). */
	private static AffineTransform affine(int[] m) {
		return new AffineTransform(m[0] / 65536.0, m[1] / 65536.0, m[3] / 65536.0, m[4] / 65536.0, m[6] / 65536.0, m[7] / 65536.0);
	}

	/** The sample the track plays at a movie time (at the movie's end, its last), or null. */
	private static Sample frameAt(TrackState t, int time) {
		List s = samplesInMovie(t);
		for (int i = 0; i < s.size(); i++) {
			long[] x = (long[])s.get(i);
			if (x[0] <= time && (time < x[0] + x[1] || time == x[0] + x[1] && time >= t.movie.duration))
				return (Sample)t.media.samples.get((int)x[2]);
		}
		return null;
	}

	/**
	 * Returns the image of a video sample as its image description (type at 4, width
	 * at 32, height at 34, depth at 82) gives it: raw pixels ('raw ') in rows of 32-bit
	 * ARGB, 24-bit RGB, 16-bit 1-5-5-5 RGB or 8-bit grey pixels (other depths: as many
	 * bytes a pixel as the sample's size gives), or other types decoded by the codecs
	 * of {@link Images}. Null if no codec decodes the frame or it can't be read.
	 */
	static BufferedImage image(byte[] desc, Sample s) {
		int w = MovieFiles.i16(desc, 32), h = MovieFiles.i16(desc, 34), depth = MovieFiles.i16(desc, 82);
		if (w <= 0 || h <= 0)
			return null;
		byte[] b;
		try {
			b = s.bytes();
		} catch (IOException e) {
			return null;
		}
		if (MovieFiles.i32(desc, 4) != ostype("raw "))
			return Images.decode(MovieFiles.i32(desc, 4), w, h, depth, b);
		int row = b.length / h;
		int size = depth == 32 || depth == 24 || depth == 16 ? depth / 8 : depth == 8 || depth == 40 ? 1 : row / w;
		if (size < 1 || size > 4 || row < w * size)
			return null;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int p = 0;
				for (int i = 0; i < size; i++)
					p = p << 8 | b[y * row + x * size + i] & 0xff;
				img.setRGB(x, y, size == 4 || size == 3 ? p & 0xffffff : size == 2
						? (p >> 10 & 31) * 255 / 31 << 16 | (p >> 5 & 31) * 255 / 31 << 8 | (p & 31) * 255 / 31 : p * 0x010101);
			}
		return img;
	}

	/** Sets the movie's clip region (a copy of it; 0 for none). */
	public static void SetMovieClipRgn(int movie, int theClip) {
		MovieState m = movie(movie);
		if (m != null) {
			m.clip = theClip == 0 ? null : Regions.shape(theClip);
			m.drawnTime = -1;
		}
	}

	/** Returns a new region of the movie's clip, or 0 if it has none. */
	public static int GetMovieClipRgn(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : region(m.clip);
	}

	/** Sets the movie's display clip region (a copy of it; 0 for none), which clips it after its clip. */
	public static void SetMovieDisplayClipRgn(int movie, int theClip) {
		MovieState m = movie(movie);
		if (m != null) {
			m.displayClip = theClip == 0 ? null : Regions.shape(theClip);
			m.drawnTime = -1;
		}
	}

	/** Returns a new region of the movie's display clip, or 0 if it has none. */
	public static int GetMovieDisplayClipRgn(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : region(m.displayClip);
	}

	/** Returns a shape of the display less what the movie's clip and display clip leave out. */
	private static Area clipped(MovieState m, Area a) {
		if (m.clip != null)
			a.intersect(m.clip);
		if (m.displayClip != null)
			a.intersect(m.displayClip);
		return a;
	}

	/** Returns a new region of a shape (a copy of it), or 0 for none. */
	private static int region(Area a) {
		if (a == null)
			return 0;
		int rgn = Regions.NewRgn();
		Regions.set(rgn, (Area)a.clone());
		return rgn;
	}

	// ---- pictures of frames

	/**
	 * Returns a new picture of the frame that the tracks show at the time, drawn as
	 * drawFrames draws them into a white port of the movie's box: the box is its frame.
	 */
	private static int picture(MovieState m, List tracks, int time) {
		Rectangle box = box(m);
		int port = QuickDraw.newPort(QuickDraw.kBGRA, box, true);
		drawFrames(m, port, tracks, time);
		byte[] b = Pictures.picture(QuickDraw.image(port), box);
		QuickDraw.DisposeGWorld(port);
		int pict = Memory.newHandle(b.length);
		Memory.write(Memory.deref(pict), b, 0, b.length);
		return pict;
	}

	/** Returns a new picture of the movie at a time. */
	public static int GetMoviePict(int movie, int time) {
		MovieState m = movie(movie);
		return m == null ? 0 : picture(m, m.tracks, time);
	}

	/** Returns a new picture of the movie at its poster time. */
	public static int GetMoviePosterPict(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : picture(m, m.tracks, m.posterTime);
	}

	/** Returns a new picture of the track alone, in its movie's box, at a time. */
	public static int GetTrackPict(int track, int time) {
		TrackState t = track(track);
		return t == null ? 0 : picture(t.movie, java.util.Collections.singletonList(t), time);
	}

	// ---- regions of a movie and its tracks

	/**
	 * Returns the area that the movie's enabled tracks (or only the track given) take:
	 * each its width and height, in its own coordinates (stage 0), through its matrix
	 * in the movie's (stage 1), or through the movie's matrix and clips in the display
	 * (stage 2). With a duration of 0 or more, only the tracks that have media in that
	 * segment of the movie (at from, if 0) count; a track without a size takes none.
	 */
	private static Area area(MovieState m, TrackState only, int stage, int from, int duration) {
		Area a = new Area();
		for (int i = 0; i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			if ((only == null ? !t.enabled : t != only) || duration >= 0 && !plays(t, from, Math.max(duration, 1)))
				continue;
			Rectangle2D r = new Rectangle2D.Double(0, 0, t.width / 65536.0, t.height / 65536.0);
			if (stage > 0)
				r = transform(t.matrix, r);
			if (stage > 1)
				r = transform(m.matrix, r);
			a.add(new Area(round(r)));
		}
		return stage > 1 ? clipped(m, a) : a;
	}

	/** Whether one of the track's edits plays media between the movie times from and from + duration. */
	private static boolean plays(TrackState t, int from, int duration) {
		for (int i = 0; i < t.edits.size(); i++) {
			Edit e = (Edit)t.edits.get(i);
			if (e.mediaTime >= 0 && e.trackTime < from + duration && from < e.trackTime + e.duration)
				return true;
		}
		return false;
	}

	/** Whether a point (v in the high half) is in the movie's display bounds region. */
	public static byte PtInMovie(int movie, int pt) {
		MovieState m = movie(movie);
		return (byte)(m != null && area(m, null, 2, 0, -1).contains((short)pt, pt >> 16) ? 1 : 0);
	}

	/** The region of the movie's enabled tracks in its coordinates: its natural bounds where they lie. */
	public static int GetMovieBoundsRgn(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : region(area(m, null, 1, 0, -1));
	}

	/** The region of the movie's enabled tracks in its display: its box, less what its clips leave out. */
	public static int GetMovieDisplayBoundsRgn(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : region(area(m, null, 2, 0, -1));
	}

	/** The region in the display of the movie's enabled tracks that have media in the segment. */
	public static int GetMovieSegmentDisplayBoundsRgn(int movie, int startTime, int duration) {
		MovieState m = movie(movie);
		return m == null ? 0 : region(area(m, null, 2, startTime, duration));
	}

	/** A track has no clip region: none can be set. */
	public static int GetTrackClipRgn(int track) {
		track(track);
		return 0;
	}

	/** The region of the track's width and height in its own coordinates. */
	public static int GetTrackBoundsRgn(int track) {
		TrackState t = track(track);
		return t == null ? 0 : region(area(t.movie, t, 0, 0, -1));
	}

	/** The region of the track in its movie's coordinates, through its matrix. */
	public static int GetTrackMovieBoundsRgn(int track) {
		TrackState t = track(track);
		return t == null ? 0 : region(area(t.movie, t, 1, 0, -1));
	}

	/** The region of the track in the display, through its movie's matrix and clips. */
	public static int GetTrackDisplayBoundsRgn(int track) {
		TrackState t = track(track);
		return t == null ? 0 : region(area(t.movie, t, 2, 0, -1));
	}

	/** The region in the display of the track if it has media in the segment, else an empty one. */
	public static int GetTrackSegmentDisplayBoundsRgn(int track, int startTime, int duration) {
		TrackState t = track(track);
		return t == null ? 0 : region(area(t.movie, t, 2, startTime, duration));
	}

	// ---- user data

	private static UserDataState userData(int id) {
		Object o = Memory.object(id);
		return o instanceof UserDataState ? (UserDataState)o : null;
	}

	/** Returns the id of user data, registering it the first time. */
	private static int userDataID(UserDataState ud) {
		if (ud.id == 0)
			ud.id = Memory.register(ud, 16);
		return ud.id;
	}

	public static int GetMovieUserData(int movie) {
		MovieState m = movie(movie);
		return m == null ? 0 : userDataID(m.userData);
	}

	public static int GetTrackUserData(int track) {
		TrackState t = track(track);
		return t == null ? 0 : userDataID(t.userData);
	}

	public static int GetMediaUserData(int media) {
		MediaState md = media(media);
		return md == null ? 0 : userDataID(md.userData);
	}

	public static short NewUserData(int[] userData) {
		userData[0] = userDataID(new UserDataState());
		return 0;
	}

	/** Makes user data from a handle that holds its items as atoms (as PutUserDataIntoHandle puts them). */
	public static short NewUserDataFromHandle(int h, int[] userData) {
		if (Memory.handleSize(h) < 0)
			return paramErr;
		UserDataState ud = new UserDataState();
		byte[] b = Memory.handleBytes(h);
		for (int off = 0; off + 8 <= b.length && MovieFiles.i32(b, off) >= 8 && off + MovieFiles.i32(b, off) <= b.length; off += MovieFiles.i32(b, off))
			ud.add(MovieFiles.i32(b, off + 4), java.util.Arrays.copyOfRange(b, off + 8, off + MovieFiles.i32(b, off)));
		userData[0] = userDataID(ud);
		return 0;
	}

	public static short PutUserDataIntoHandle(int userData, int h) {
		UserDataState ud = userData(userData);
		if (ud == null)
			return paramErr;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < ud.items.size(); i++) {
			byte[] head = new byte[8];
			MovieFiles.put(head, 0, 4, ud.data(i).length + 8);
			MovieFiles.put(head, 4, 4, ud.type(i));
			out.write(head, 0, 8);
			out.write(ud.data(i), 0, ud.data(i).length);
		}
		toHandle(out.toByteArray(), h);
		return 0;
	}

	private static void toHandle(byte[] b, int h) {
		Memory.setHandleSize(h, b.length);
		if (b.length > 0)
			Memory.write(Memory.deref(h), b, 0, b.length);
	}

	/** Copies the index-th (from 1) item of the type into a handle; userDataItemNotFound if there is none. */
	public static short GetUserData(int userData, int h, int type, int index) {
		UserDataState ud = userData(userData);
		int i = ud == null ? -1 : ud.find(type, index);
		if (i < 0)
			return userDataItemNotFound;
		toHandle(ud.data(i), h);
		return 0;
	}

	public static short AddUserData(int userData, int h, int type) {
		UserDataState ud = userData(userData);
		if (ud == null || Memory.handleSize(h) < 0)
			return paramErr;
		ud.add(type, Memory.handleBytes(h));
		return 0;
	}

	public static short RemoveUserData(int userData, int type, int index) {
		UserDataState ud = userData(userData);
		int i = ud == null ? -1 : ud.find(type, index);
		if (i < 0)
			return userDataItemNotFound;
		ud.items.remove(i);
		return 0;
	}

	public static short CountUserDataType(int userData, int type) {
		UserDataState ud = userData(userData);
		short n = 0;
		for (int i = 0; ud != null && i < ud.items.size(); i++)
			if (ud.type(i) == type)
				n++;
		error = 0;
		return n;
	}

	/** Returns the type that follows a type in the order types first appear (0: the first type); 0 after the last. */
	public static int GetNextUserDataType(int userData, int type) {
		UserDataState ud = userData(userData);
		error = 0;
		boolean seen = type == 0;
		for (int i = 0; ud != null && i < ud.items.size(); i++) {
			int t = ud.type(i);
			if (seen && ud.find(t, 1) == i)
				return t;
			seen |= t == type;
		}
		return 0;
	}

	/** Copies the item's data into a block of a size (at most the size); userDataItemNotFound if there is no such item. */
	public static short GetUserDataItem(int userData, int ptr, int size, int type, int index) {
		UserDataState ud = userData(userData);
		int i = ud == null ? -1 : ud.find(type, index);
		if (i < 0)
			return userDataItemNotFound;
		Memory.write(ptr, ud.data(i), 0, Math.min(size, ud.data(i).length));
		return 0;
	}

	/** Sets the data of the index-th item of the type from a block, adding the item if there is none. */
	public static short SetUserDataItem(int userData, int ptr, int size, int type, int index) {
		UserDataState ud = userData(userData);
		if (ud == null)
			return paramErr;
		int i = ud.find(type, index);
		if (i < 0)
			ud.add(type, Memory.bytes(ptr, size));
		else
			((Object[])ud.items.get(i))[1] = Memory.bytes(ptr, size);
		return 0;
	}

	/** Returns the offset of the text entry {length, language, text} of the language in a text item, or -1. */
	private static int textEntry(byte[] item, short language) {
		for (int off = 0; off + 4 <= item.length; off += 4 + MovieFiles.i16(item, off))
			if ((short)MovieFiles.i16(item, off + 2) == language)
				return off;
		return -1;
	}

	/** Sets the text of a language in the index-th text item of the type, adding the item if there is none. */
	public static short AddUserDataText(int userData, int h, int type, int index, short language) {
		UserDataState ud = userData(userData);
		if (ud == null || Memory.handleSize(h) < 0)
			return paramErr;
		int i = ud.find(type, index);
		if (i < 0) {
			ud.add(type, new byte[0]);
			i = ud.items.size() - 1;
		}
		byte[] text = Memory.handleBytes(h), item = withoutText(ud.data(i), language), b = new byte[item.length + 4 + text.length];
		System.arraycopy(item, 0, b, 0, item.length);
		MovieFiles.put(b, item.length, 2, text.length);
		MovieFiles.put(b, item.length + 2, 2, language);
		System.arraycopy(text, 0, b, item.length + 4, text.length);
		((Object[])ud.items.get(i))[1] = b;
		return 0;
	}

	private static byte[] withoutText(byte[] item, short language) {
		int off = textEntry(item, language);
		if (off < 0)
			return item;
		int end = off + 4 + MovieFiles.i16(item, off);
		byte[] b = new byte[item.length - (end - off)];
		System.arraycopy(item, 0, b, 0, off);
		System.arraycopy(item, end, b, off, item.length - end);
		return b;
	}

	public static short GetUserDataText(int userData, int h, int type, int index, short language) {
		UserDataState ud = userData(userData);
		int i = ud == null ? -1 : ud.find(type, index), off = i < 0 ? -1 : textEntry(ud.data(i), language);
		if (off < 0)
			return userDataItemNotFound;
		toHandle(java.util.Arrays.copyOfRange(ud.data(i), off + 4, off + 4 + MovieFiles.i16(ud.data(i), off)), h);
		return 0;
	}

	/** Removes the text of a language from a text item; an item left with no text is removed. */
	public static short RemoveUserDataText(int userData, int type, int index, short language) {
		UserDataState ud = userData(userData);
		int i = ud == null ? -1 : ud.find(type, index);
		if (i < 0 || textEntry(ud.data(i), language) < 0)
			return userDataItemNotFound;
		byte[] b = withoutText(ud.data(i), language);
		if (b.length == 0)
			ud.items.remove(i);
		else
			((Object[])ud.items.get(i))[1] = b;
		return 0;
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

	/** The width of the bar of a controller whose movie has no size (sound only), until its bounds are set. */
	private static final int BAR_WIDTH = 160;
	// controller actions (mcAction...) that the controller does itself, through its action filter
	private static final short mcActionIdle = 1, mcActionDraw = 2, mcActionPlay = 8, mcActionGoToTime = 12, mcActionStep = 18;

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

	/** The controller's bounds: the movie box (a movie with no size: its top-left and the bar's width) and, when visible, the bar below it. */
	private static Rectangle bounds(Controller c) {
		Rectangle b = c.movie == null ? new Rectangle() : box(c.movie);
		if (c.movie == null || naturalBounds(c.movie).isEmpty())
			b.width = c.barWidth;
		if (c.visible)
			b.height += BAR;
		return b;
	}

	private static void setBounds(Controller c, Rectangle r) {
		if (c.movie != null)
			setBox(c.movie, new Rectangle(r.x, r.y, r.width, Math.max(c.visible ? r.height - BAR : r.height, 0)));
		c.barWidth = r.width;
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

	/** Draws the controller into the port, through its clip: the movie box black and the movie's frame over it (whole), and the bar. */
	private static void draw(Controller c, int port, boolean whole) {
		if (!QuickDraw.isPort(port))
			return;
		Graphics2D g = QuickDraw.graphics(port);
		try {
			if (c.clip != null)
				g.clip(c.clip);
			if (whole && c.movie != null) {
				g.setColor(Color.black);
				g.fill(box(c.movie));
			}
			if (c.visible)
				drawBar(c, g);
		} finally {
			g.dispose();
		}
		if (whole && c.movie != null && c.movie.port == port)
			draw(c.movie, c.movie.time());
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

	/**
	 * Gives the controller time (the idle action, unless its filter takes it): it
	 * draws what changed, and tasks its movie (which draws its frame and calls back
	 * its time bases' callbacks); the bar is redrawn when the movie's time or rate moved.
	 */
	public static int MCIdle(int mc) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		if (c.suspended || c.port == 0 || filtered(c, mcActionIdle, 0, null))
			return 0;
		if (c.dirty)
			draw(c, c.port, true);
		if (c.movie != null)
			MoviesTask(c.movie.id, 0);
		if (c.visible && (thumb(c) != c.drawnThumb || playing(c) != c.drawnPlaying))
			draw(c, c.port, false);
		return 0;
	}

	/** Draws the controller and its movie (the draw action, unless its filter takes it). */
	public static int MCDraw(int mc, int port) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		if (!filtered(c, mcActionDraw, port, null))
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

	/** Returns the controller's movie of the index (from 0), or 0 (paramErr) past its last. */
	public static int MCGetIndMovie(int mc, short index) {
		Controller c = controller(mc);
		if (c == null)
			return 0;
		MovieState m = index == 0 ? c.movie : index > 0 && index <= c.more.size() ? (MovieState)c.more.get(index - 1) : null;
		if (m == null)
			fail(paramErr);
		return m == null ? 0 : m.id;
	}

	/**
	 * Gives the controller a movie after those it has (0: takes them all out), a
	 * port, and the movie's top-left (a Point, v in the high half).
	 */
	public static int MCSetMovie(int mc, int movie, int port, int where) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		MovieState m = movie == 0 ? null : movie(movie);
		if (m == null) {
			c.movie = null;
			c.more.clear();
		} else if (c.movie == null)
			c.movie = m;
		else
			c.more.add(m);
		c.port = port;
		if (m != null) {
			Rectangle b = box(m);
			setBox(m, new Rectangle((short)where, where >> 16, b.width, b.height));
			m.port = port;
		}
		c.dirty = true;
		return 0;
	}

	/** Defines the standard movie controller component ('play'), whose instances MCNewAttachedController attaches; called by Components. */
	static void defineController() {
		Components.define(ostype("play"), ostype("play"), ostype("appl"), 0, "Movie Controller", () -> new Controller(null));
	}

	/** Attaches an instance of the standard controller to a movie at a point (v in the high half) of a port, as NewMovieController does for a rectangle. */
	public static int MCNewAttachedController(int mc, int movie, int port, int where) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.id = mc;
		return movie(movie) == null ? invalidMovie : MCSetMovie(mc, movie, port, where);
	}

	/** Takes the controller's first movie out; the next, if any, becomes its first. */
	public static int MCRemoveMovie(int mc) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		c.movie = c.more.isEmpty() ? null : (MovieState)c.more.remove(0);
		c.dirty = true;
		return 0;
	}

	/** Takes a movie out of the controller (paramErr if it is not the controller's). */
	public static int MCRemoveAMovie(int mc, int movie) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		MovieState m = movie(movie);
		if (m != null && m == c.movie)
			return MCRemoveMovie(mc);
		if (m == null || !c.more.remove(m))
			return paramErr;
		c.dirty = true;
		return 0;
	}

	/** Takes all movies out of the controller. */
	public static int MCRemoveAllMovies(int mc) {
		return MCSetMovie(mc, 0, MCGetControllerPort(mc), 0);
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

	/** Sets the controller's clip region and its movie's (each a copy; 0 leaves one as it is). */
	public static int MCSetClip(int mc, int controllerClip, int movieClip) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		if (controllerClip != 0)
			c.clip = Regions.shape(controllerClip);
		if (movieClip != 0 && c.movie != null)
			SetMovieClipRgn(c.movie.id, movieClip);
		c.dirty = true;
		return 0;
	}

	/** Returns a new region of the controller's clip (its bounds if it has none) in origClip[0]. */
	public static int MCGetClip(int mc, int[] origClip, int[] resultClip) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		int rgn = MCGetControllerBoundsRgn(mc);
		if (c.clip != null)
			Regions.set(rgn, (Area)c.clip.clone());
		origClip[0] = rgn;
		return 0;
	}

	/** The side of the badge. */
	private static final int BADGE = 12;

	/**
	 * Draws a plain badge (a white square framed in black) in the lower left corner
	 * of the movie's box, within the region given (0: anywhere), and gives a new
	 * region of it where asked.
	 */
	public static int MCDrawBadge(int mc, int theRgn, int[] regionOfChanged) {
		Controller c = controller(mc);
		if (c == null || c.movie == null)
			return c == null ? badComponentInstance : invalidMovie;
		Rectangle b = box(c.movie);
		int side = Math.min(BADGE, Math.min(b.width, b.height));
		Rectangle badge = new Rectangle(b.x, b.y + b.height - side, side, side);
		if (QuickDraw.isPort(c.port)) {
			Graphics2D g = QuickDraw.graphics(c.port);
			try {
				if (theRgn != 0)
					g.clip(Regions.shape(theRgn));
				g.setColor(Color.white);
				g.fill(badge);
				g.setColor(Color.black);
				g.drawRect(badge.x, badge.y, badge.width - 1, badge.height - 1);
			} finally {
				g.dispose();
			}
			QuickDraw.changed(c.port);
		}
		if (regionOfChanged != null)
			regionOfChanged[0] = Regions.newRegion(badge.x, badge.y, badge.width, badge.height);
		return 0;
	}

	/** Returns a new region of the controller's bounds. */
	public static int MCGetControllerBoundsRgn(int mc) {
		Controller c = controller(mc);
		if (c == null)
			return 0;
		Rectangle b = bounds(c);
		return Regions.newRegion(b.x, b.y, b.width, b.height);
	}

	/** Returns a new region of what the controller covers in the port: its bounds, if it is in that port, else empty. */
	public static int MCGetWindowRgn(int mc, int port) {
		Controller c = controller(mc);
		if (c == null)
			return 0;
		return c.port == port ? MCGetControllerBoundsRgn(mc) : Regions.NewRgn();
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

	/** The controller's movie, if editing is on; else null (paramErr). */
	private static MovieState editable(Controller c) {
		if (c != null && c.movie != null && c.editing)
			return c.movie;
		fail(paramErr);
		return null;
	}

	/** The controller's movie, to be edited, if editing is on: its edits and selection are kept for MCUndo. */
	private static MovieState edited(Controller c) {
		MovieState m = editable(c);
		if (m != null) {
			c.undo = new EditState(m, m.tracks);
			c.undoSelection = m.selectionTime;
			c.undoDuration = m.selectionDuration;
			c.dirty = true;
		}
		return m;
	}

	/** Returns a new movie of the selection, which leaves the movie. */
	public static int MCCut(int mc) {
		MovieState m = edited(controller(mc));
		return m == null ? 0 : CutMovieSelection(m.id);
	}

	/** Returns a new movie of the selection. */
	public static int MCCopy(int mc) {
		MovieState m = editable(controller(mc));
		return m == null ? 0 : CopyMovieSelection(m.id);
	}

	/** Pastes a movie, or the scrap's if srcMovie is 0, at the selection. */
	public static int MCPaste(int mc, int srcMovie) {
		MovieState m = edited(controller(mc));
		int src = m == null || srcMovie != 0 ? srcMovie : NewMovieFromScrap(0);
		if (m == null || src == 0)
			return error;
		PasteMovieSelection(m.id, src);
		short err = error;
		if (srcMovie == 0)
			DisposeMovie(src);
		return err;
	}

	/** Removes the selection. */
	public static int MCClear(int mc) {
		MovieState m = edited(controller(mc));
		if (m != null)
			ClearMovieSelection(m.id);
		return error;
	}

	/** Brings back the movie's edits and selection before the last edit through the controller. */
	public static int MCUndo(int mc) {
		Controller c = controller(mc);
		MovieState m = editable(c);
		if (m == null)
			return error;
		if (c.undo != null) {
			c.undo.use();
			m.selectionTime = c.undoSelection;
			m.selectionDuration = c.undoDuration;
			c.undo = null;
			c.dirty = true;
		}
		return 0;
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
	 * A click in the bar: the play button starts or stops the movie (the play
	 * action), the slider sets its time (the go-to-time action). Answers 1 if the
	 * click was the controller's.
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
			action(mc, mcActionPlay, c.movie.rate() != 0 ? 0 : c.movie.preferredRate, null);
		else if (s.width > 0 && x >= s.x && x <= s.x + s.width)
			goTo(c, (double)c.movie.duration * (x - s.x) / s.width);
		draw(c, c.port, false);
		return 1;
	}

	/** Does the go-to-time action with a TimeRecord of a time of the controller's movie. */
	private static void goTo(Controller c, double time) {
		int tr = Memory.alloc(16);
		try {
			Clocks.putRecord(tr, time, c.movie.timeScale, c.movie.id);
			action(c.id, mcActionGoToTime, tr, null);
		} finally {
			Memory.free(tr);
		}
	}

	/** Keys, through the actions: space and return play or stop, the arrows step a frame, home and end go to the ends. */
	public static int MCKey(int mc, byte key, int modifiers) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		if (!c.keysEnabled || c.movie == null)
			return 0;
		switch (key) {
		case ' ':
		case 0x0D:
			action(mc, mcActionPlay, c.movie.rate() != 0 ? 0 : c.movie.preferredRate, null);
			return 1;
		case 0x1C:
		case 0x1D:
			action(mc, mcActionStep, key == 0x1C ? -1 : 1, null);
			return 1;
		case 0x01:
		case 0x04:
			goTo(c, key == 0x01 ? 0 : c.movie.duration);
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

	/**
	 * Calls the controller's action filter, if it has one, with an action and its
	 * parameter: a value, or an array's contents at an address (copied back into the
	 * array if the filter took the action). Answers whether the filter took it, so
	 * that the controller does not do it.
	 */
	private static boolean filtered(Controller c, int action, int param, Object out) {
		if (c.actionFilter == 0)
			return false;
		int n = out instanceof int[] ? 4 : out instanceof short[] ? 2 : 1, size = out == null ? 0 : Array.getLength(out) * n;
		int p = size == 0 ? param : Memory.alloc(size);
		try {
			for (int i = 0; i < size / n; i++)
				Memory.set(p + i * n, n, ((Number)Array.get(out, i)).longValue());
			Object took = Closures.call(c.actionFilter, new Object[] { Integer.valueOf(c.id), Integer.valueOf(action), Integer.valueOf(p),
					Integer.valueOf(c.actionRefCon) });
			if (!(took instanceof Number) || ((Number)took).intValue() == 0)
				return false;
			for (int i = 0; i < size / n; i++)
				Array.set(out, i, n == 4 ? (Object)Integer.valueOf((int)Memory.get(p + i * n, n))
						: n == 2 ? (Object)Short.valueOf((short)Memory.get(p + i * n, n)) : (Object)Byte.valueOf((byte)Memory.get(p + i * n, n)));
			return true;
		} finally {
			if (size != 0)
				Memory.free(p);
		}
	}

	/** Does a controller action (mcAction...) with a value param or an array out, unless the controller's action filter takes it. */
	private static int action(int mc, short action, int param, Object out) {
		Controller c = controller(mc);
		if (c == null)
			return badComponentInstance;
		if (filtered(c, action, param, out))
			return 0;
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

	/**
	 * Shows the movie's information (QuickTime's Movie Info dialog is the host's) in a
	 * plain window: its name (its file's, or "Untitled"), duration, time scale, size
	 * and tracks. Closing the window disposes of it.
	 */
	public static void ShowMovieInformation(int movie, int filterProc, int refCon) {
		MovieState m = movie(movie);
		if (m == null)
			return;
		StringBuilder info = new StringBuilder();
		info.append("Name: ").append(m.dataRefType == ostype("alis") ? new File(Aliases.path(m.dataRef)).getName() : "Untitled");
		info.append("\nDuration: ").append(m.duration).append(m.timeScale > 0 ? " (" + m.duration / (double)m.timeScale + " s)" : "");
		Rectangle box = box(m);
		info.append("\nTime scale: ").append(m.timeScale).append("\nSize: ").append(box.width).append(" x ").append(box.height);
		for (int i = 0; i < m.tracks.size(); i++) {
			TrackState t = (TrackState)m.tracks.get(i);
			int type = t.media == null ? 0 : t.media.type;
			info.append("\nTrack ").append(i + 1).append(": '").append(new String(new char[] { (char)(type >>> 24), (char)(type >> 16 & 0xff),
					(char)(type >> 8 & 0xff), (char)(type & 0xff) })).append("', ").append(t.width >> 16).append(" x ").append(t.height >> 16)
					.append(t.enabled ? "" : ", disabled");
		}
		java.awt.TextArea text = new java.awt.TextArea(info.toString(), 5 + m.tracks.size(), 40, java.awt.TextArea.SCROLLBARS_NONE);
		text.setEditable(false);
		java.awt.Frame window = new java.awt.Frame("Movie Info");
		window.add(text);
		window.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				window.dispose();
			}
		});
		window.pack();
		window.setVisible(true);
	}

	/** Ticks (sixtieths of a second) since the session's start. */
	public static int TickCount() {
		return (int)((System.nanoTime() - start) * 60 / 1000000000L);
	}
}

package qtml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for QuickTime's time code media handler (component 'mhlr' 'tmcd').
 * A time code media's samples each hold the big-endian frame number (or counter)
 * of their first frame; its sample description holds the TimeCodeDef (flags, time
 * scale, frame duration, frames per second) and, after it, the source reference as
 * user data atoms. The handler computes the time code at a media time from these,
 * converts between frame numbers and time codes (counting drop-frame time code as
 * 29.97 fps video does: two frame numbers, for 60 fps four, are skipped at the start
 * of each minute but every tenth) and keeps its flags and text display options.
 */
public final class TimeCodes {
	private static final int mhlr = 0x6d686c72, tmcd = 0x746d6364, appl = 0x6170706c;
	/** TimeCodeDef flags: tcDropFrame, tc24HourMax, tcNegTimesOK, tcCounter. */
	private static final int tcDropFrame = 1, tc24HourMax = 2, tcNegTimesOK = 4, tcCounter = 8;
	/** The sign of a negative time code, in its minutes. */
	private static final int tctNegFlag = 0x80;
	/** Where the source reference starts in a time code description. */
	private static final int SOURCE = 34;
	private static final int paramErr = -50, invalidTime = -2015, badComponentInstance = 0x80008001;

	/** What a handler keeps: its flags and display options (a TCTextOptions record). */
	static final class Handler {
		int flags;
		/** txFont, txFace, txSize 12, pad, a black foreColor and a white backColor, as QuickTime starts them. */
		final byte[] options = { 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1 };
	}

	private TimeCodes() {
	}

	/** Defines the time code media handler; called by Components. */
	static void define() {
		Components.define(mhlr, tmcd, appl, 0, "Time Code Media Handler", Handler::new);
	}

	/** Returns the media a time code handler serves, or null. */
	private static Movies.MediaState media(int handler) {
		Object o = Components.of(handler);
		return o instanceof Movies.MediaState && ((Movies.MediaState)o).type == tmcd ? (Movies.MediaState)o : null;
	}

	// ---- conversions

	/** The frame numbers skipped at the start of each minute but every tenth; 0 without tcDropFrame. */
	private static int dropped(int flags, int fps) {
		return (flags & tcDropFrame) != 0 ? fps / 15 : 0;
	}

	/** Converts a frame number to {hours, minutes (with tctNegFlag), seconds, frames}; null if it is out of range. */
	static int[] timeCode(long frame, int flags, int fps) {
		if (fps <= 0 || frame < 0 && (flags & tcNegTimesOK) == 0)
			return null;
		long n = Math.abs(frame);
		int drop = dropped(flags, fps);
		if (drop > 0) {
			long perMinute = 60L * fps - drop, perTenMinutes = 10 * perMinute + drop, m = n % perTenMinutes;
			n += 9 * drop * (n / perTenMinutes) + (m > drop ? drop * ((m - drop) / perMinute) : 0);
		}
		long hours = n / (3600L * fps);
		if ((flags & tc24HourMax) != 0)
			hours %= 24;
		if (hours > 0x7f)
			return null;
		return new int[] { (int)hours, (int)(n / (60 * fps) % 60) | (frame < 0 ? tctNegFlag : 0), (int)(n / fps % 60), (int)(n % fps) };
	}

	/** Converts a time code {hours, minutes (with tctNegFlag), seconds, frames} to a frame number; null if it is out of range. */
	static Long frameNumber(int[] tc, int flags, int fps) {
		int minutes = tc[1] & ~tctNegFlag, drop = dropped(flags, fps);
		boolean negative = (tc[1] & tctNegFlag) != 0;
		if (fps <= 0 || minutes > 59 || tc[2] > 59 || tc[3] >= fps || negative && (flags & tcNegTimesOK) == 0
				|| tc[3] < drop && tc[2] == 0 && minutes % 10 != 0)
			return null;
		long total = 60L * tc[0] + minutes, n = (total * 60 + tc[2]) * fps + tc[3] - drop * (total - total / 10);
		return Long.valueOf(negative ? -n : n);
	}

	/** Reads a TimeCodeDef record (native order): {flags, timeScale, frameDuration, framesPerSecond}. */
	private static int[] def(byte[] d) {
		return new int[] { (int)Memory.get(d, 0, 4), (int)Memory.get(d, 4, 4), (int)Memory.get(d, 8, 4), d[12] & 0xff };
	}

	private static void readTimeCodeTime(byte[] time, int[] tc) {
		for (int i = 0; i < 4; i++)
			tc[i] = time[i] & 0xff;
	}

	private static void putTimeCode(int[] tc, byte[] time) {
		for (int i = 0; i < 4; i++)
			time[i] = (byte)tc[i];
	}

	// ---- the time code at a media time

	/**
	 * Fills the frame number, definition, time code (or counter) and source reference
	 * (a new handle of user data, 0 if there is none) of the sample playing at a media time.
	 */
	private static int timeCodeAt(Movies.MediaState md, long time, int[] frameNum, byte[] tcDef, byte[] tcTime, int[] srcRef) {
		if (md.samples.isEmpty() || time < 0 || time > md.duration)
			return invalidTime;
		int k = md.sampleAt(time);
		Movies.Sample s = (Movies.Sample)md.samples.get(k);
		byte[] desc = (byte[])md.descriptions.get(s.description - 1), data;
		try {
			data = s.bytes();
		} catch (IOException e) {
			return Movies.ioErr;
		}
		int flags = MovieFiles.i32(desc, 20), scale = MovieFiles.i32(desc, 24), duration = MovieFiles.i32(desc, 28), fps = desc[32] & 0xff;
		long frame = MovieFiles.i32(data, 0) + (time - md.sampleTime(k)) * scale / ((long)md.timeScale * Math.max(duration, 1));
		Memory.set(tcDef, 0, 4, flags);
		Memory.set(tcDef, 4, 4, scale);
		Memory.set(tcDef, 8, 4, duration);
		tcDef[12] = (byte)fps;
		if (frameNum != null)
			frameNum[0] = (int)frame;
		if ((flags & tcCounter) != 0)
			Memory.set(tcTime, 0, 4, frame);
		else {
			int[] tc = timeCode(frame, flags, fps);
			if (tc == null)
				return paramErr;
			putTimeCode(tc, tcTime);
		}
		if (srcRef != null)
			srcRef[0] = source(desc, false);
		return 0;
	}

	/** Returns a new handle of the source reference (user data atoms) that a description holds after its TimeCodeDef; 0 if none. */
	private static int source(byte[] desc, boolean nativeSize) {
		int end = nativeSize ? (int)Memory.get(desc, 0, 4) : MovieFiles.i32(desc, 0);
		end = Math.min(end, desc.length);
		if (end < SOURCE + 8 || MovieFiles.i32(desc, SOURCE) < 8)
			return 0;
		int h = Memory.newHandle(end - SOURCE);
		Memory.write(Memory.deref(h), desc, SOURCE, end - SOURCE);
		return h;
	}

	/** The time code at a media time of the handler's media. */
	public static int TCGetTimeCodeAtTime(int mh, int mediaTime, int[] frameNum, byte[] tcDef, byte[] tcTime, int[] srcRef) {
		Movies.MediaState md = media(mh);
		return md == null ? badComponentInstance : timeCodeAt(md, mediaTime, frameNum, tcDef, tcTime, srcRef);
	}

	/** The time code at the movie's current time: the media time that the track's edit plays then. */
	public static int TCGetCurrentTimeCode(int mh, int[] frameNum, byte[] tcDef, byte[] tcTime, int[] srcRef) {
		Movies.MediaState md = media(mh);
		if (md == null)
			return badComponentInstance;
		Movies.TrackState t = md.track;
		int now = t.movie.time();
		for (int i = 0; i < t.edits.size(); i++) {
			Movies.Edit e = (Movies.Edit)t.edits.get(i);
			if (e.mediaTime >= 0 && now >= e.trackTime && (now < e.trackTime + e.duration || i == t.edits.size() - 1))
				return timeCodeAt(md, e.mediaTime + t.toMedia(Math.min(now, e.trackTime + e.duration) - e.trackTime, e.rate), frameNum, tcDef,
						tcTime, srcRef);
		}
		return invalidTime;
	}

	// ---- conversions through a TimeCodeDef

	public static int TCFrameNumberToTimeCode(int mh, int frameNumber, byte[] tcDef, byte[] tcTime) {
		int[] def = def(tcDef), tc = timeCode(frameNumber, def[0], def[3]);
		if (tc == null)
			return paramErr;
		putTimeCode(tc, tcTime);
		return 0;
	}

	public static int TCTimeCodeToFrameNumber(int mh, byte[] tcDef, byte[] tcTime, int[] frameNumber) {
		int[] def = def(tcDef), tc = new int[4];
		readTimeCodeTime(tcTime, tc);
		Long n = frameNumber(tc, def[0], def[3]);
		if (n == null || n.longValue() != n.intValue())
			return paramErr;
		frameNumber[0] = n.intValue();
		return 0;
	}

	/** Writes a time code as a Pascal string: "hh:mm:ss:ff", ";" before the frames of drop-frame time code, "-" before a negative one. */
	public static int TCTimeCodeToString(int mh, byte[] tcDef, byte[] tcTime, byte[] text) {
		int[] def = def(tcDef), tc = new int[4];
		readTimeCodeTime(tcTime, tc);
		if (frameNumber(tc, def[0], def[3]) == null)
			return paramErr;
		return pascal(((tc[1] & tctNegFlag) != 0 ? "-" : "") + String.format("%02d:%02d:%02d%c%02d", tc[0], tc[1] & ~tctNegFlag, tc[2],
				(def[0] & tcDropFrame) != 0 ? ';' : ':', tc[3]), text);
	}

	/** Writes a counter as a Pascal string of its number. */
	public static int TCTimeCodeToString(int mh, byte[] tcDef, int[] counter, byte[] text) {
		return pascal(Integer.toString(counter[0]), text);
	}

	private static int pascal(String s, byte[] text) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		text[0] = (byte)b.length;
		System.arraycopy(b, 0, text, 1, b.length);
		return 0;
	}

	// ---- source references, flags, display options

	/** Returns a new handle of the source reference that a time code description (a handle, native order) holds; 0 if none. */
	public static int TCGetSourceRef(int mh, int tcdH, int[] srefH) {
		if (Memory.handleSize(tcdH) < SOURCE)
			return paramErr;
		srefH[0] = source(Memory.handleBytes(tcdH), true);
		return 0;
	}

	/** Puts a source reference (a handle of user data atoms) into a time code description after its TimeCodeDef. */
	public static int TCSetSourceRef(int mh, int tcdH, int srefH) {
		int size = Memory.handleSize(srefH);
		if (Memory.handleSize(tcdH) < SOURCE || size < 0)
			return paramErr;
		Memory.setHandleSize(tcdH, SOURCE + size);
		Memory.write(Memory.deref(tcdH) + SOURCE, Memory.handleBytes(srefH), 0, size);
		Memory.set(Memory.deref(tcdH), 4, SOURCE + size);
		return 0;
	}

	private static Handler handler(int mh) {
		Object s = Components.state(mh);
		return s instanceof Handler ? (Handler)s : null;
	}

	public static int TCSetTimeCodeFlags(int mh, int flags, int flagsMask) {
		Handler h = handler(mh);
		if (h == null)
			return badComponentInstance;
		// Flags are only stored in this stub and change nothing, not even drawing. In QuickTime,
		// setting tcdfShowTimeCode makes the handler draw the time code over the track.
		h.flags = h.flags & ~flagsMask | flags & flagsMask;
		return 0;
	}

	public static int TCGetTimeCodeFlags(int mh, int[] flags) {
		Handler h = handler(mh);
		if (h == null)
			return badComponentInstance;
		flags[0] = h.flags;
		return 0;
	}

	public static int TCSetDisplayOptions(int mh, byte[] options) {
		Handler h = handler(mh);
		if (h == null)
			return badComponentInstance;
		// The text options are only kept here for TCGetDisplayOptions to return; this stub never
		// draws with them. QuickTime uses them to draw a shown time code.
		System.arraycopy(options, 0, h.options, 0, h.options.length);
		return 0;
	}

	public static int TCGetDisplayOptions(int mh, byte[] options) {
		Handler h = handler(mh);
		if (h == null)
			return badComponentInstance;
		System.arraycopy(h.options, 0, options, 0, h.options.length);
		return 0;
	}
}

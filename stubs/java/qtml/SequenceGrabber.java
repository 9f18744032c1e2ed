package qtml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the sequence grabber component ('barg'), its channel components
 * ('sgch' of subtype 'vide', 'soun', 'text', 'musi'), the video digitizer
 * ('vdig') and the sound input that the channels grab from. Each is a component
 * instance of {@link Components}. A channel keeps its settings as items by
 * OSType (what SGGetChannelSettings gives as user data); the grabber keeps its
 * channels, port, mode, data output and the clock of its preview or recording,
 * a time base of {@link Clocks} (its SGGetTimeBase) that runs while not paused.
 * <p>
 * The digitizer is a plain stand-in for a camera: it has INPUTS inputs and gives
 * frames of SOURCE bounds, at most FPS a second, that follow from the frame
 * number (a bar that moves a step each frame); SGIdle waits for the next frame
 * when it is not yet due. The sound input gives silence at the rate, sample size
 * and channels set; a sound channel's input is a sound input device of {@link Sound}
 * that keeps its settings among the channel's, so each sees what the other sets.
 * SGIdle draws a video channel's frame through its matrix into the grabber's
 * port within its bounds (in preview, and while recording with
 * seqGrabPlayDuringRecord), and while recording adds the frame (compressed by a
 * compression sequence of the Image Compression Manager with the channel's
 * compressor type, 'raw ' by default) and the sound taken since the last idle to a
 * movie of the Movie Toolbox, which is written to the data output when the recording
 * stops (by SGStop or when the maximum record time is reached). SGGrabPict gives a
 * frame as a QuickDraw picture, as Pictures makes one of an image.
 */
public final class SequenceGrabber {
	/** The sequence grabber's errors. */
	static final short noDeviceForChannel = -9400, grabTimeComplete = -9401, cantDoThatInCurrentMode = -9402, badSGChannel = -9406;
	private static final short paramErr = -50, fnfErr = -43, ioErr = -36, noCodecErr = -8961;
	/** Channel usage flags. */
	private static final int seqGrabRecord = 1, seqGrabPreview = 2, seqGrabPlayDuringRecord = 4;
	/** Data output flag: the movie stays in memory. */
	private static final int seqGrabToMemory = 2;
	/** The compressor's quality when none is set. */
	private static final int codecNormalQuality = 0x200;
	private static final int VIDE = Movies.ostype("vide"), SOUN = Movies.ostype("soun"), TEXT = Movies.ostype("text"),
			MUSI = Movies.ostype("musi"), RAW = Movies.ostype("raw "), TWOS = Movies.ostype("twos");
	private static final int kApple = 0x6170706c; // 'appl'
	/** The digitizer: its frame's bounds, frames a second and inputs. */
	private static final Rectangle SOURCE = new Rectangle(0, 0, 320, 240);
	private static final int FPS = 30, INPUTS = 2;
	/** The time scale of a recorded movie's video media. */
	private static final int VIDEO_SCALE = 600;

	private SequenceGrabber() {
	}

	/** Defines the sequence grabber, its channels and the video digitizer as components. */
	static void defineComponents() {
		Components.define(Movies.ostype("barg"), 0, kApple, 0, "Sequence Grabber", Grabber::new);
		int[] kinds = { VIDE, SOUN, TEXT, MUSI };
		for (int i = 0; i < kinds.length; i++) {
			int kind = kinds[i];
			Components.define(Movies.ostype("sgch"), kind, kApple, 0, "Sequence Grabber Channel", () -> new Channel(kind));
		}
		Components.define(Movies.ostype("vdig"), 0, kApple, 0, "Video Digitizer", Digitizer::new);
	}

	/** The clock of a preview or recording: a time base that runs at rate 1 while started and not paused. */
	static final class Clock extends Clocks.TimeBase {
		void run(boolean fromZero) {
			set(fromZero ? 0 : now(System.nanoTime())[0], 0x10000);
		}

		void halt() {
			setRate(0);
		}

		long nanos() {
			return (long)(now(System.nanoTime())[0] * 1e9 / scale());
		}
	}

	/** A sequence grabber: its channels (instance ids), port, mode and data output, and the recording under way. */
	static final class Grabber {
		final List channels = new ArrayList();
		int port, device, pause, maxRecordMS, movie, timeBase;
		boolean previewing, recording;
		/** The data output: a file's FSSpec, or a data reference (a handle of the grabber's) and its type. */
		byte[] outputSpec;
		int outputFlags, dataRef, dataRefType;
		final Clock clock = new Clock();
		/** The frames grabbed, and when (System.nanoTime) the next one is due. */
		int frames;
		long nextFrame;
		/** What SGWriteExtendedMovieData wrote during the recording. */
		ByteArrayOutputStream extended = new ByteArrayOutputStream();
		/** The recording's tracks, by channel: {Channel, TrackState, pending frame (Sample) or sound samples taken (long[])}. */
		final List tracks = new ArrayList();
	}

	/** A channel: its kind, grabber, digitizer, clip and settings. */
	static final class Channel {
		final int kind;
		int id;
		/** The video digitizer of a video channel, the sound input of a sound channel. */
		int device;
		Grabber grabber;
		Area clip;
		/** The settings: OSType to bytes, in the order set. */
		final Map settings = new LinkedHashMap();

		Channel(int kind) {
			this.kind = kind;
		}

		int get(String key, int otherwise) {
			byte[] b = (byte[])settings.get(Integer.valueOf(Movies.ostype(key)));
			return b == null ? otherwise : (int)Memory.get(b, 0, Math.min(b.length, 4));
		}

		void put(String key, int value) {
			byte[] b = new byte[4];
			Memory.set(b, 0, 4, value);
			put(key, b);
		}

		byte[] bytes(String key) {
			return (byte[])settings.get(Integer.valueOf(Movies.ostype(key)));
		}

		void put(String key, byte[] b) {
			settings.put(Integer.valueOf(Movies.ostype(key)), b.clone());
		}

		/** The part of the digitizer's frame that the channel takes. */
		Rectangle videoRect() {
			byte[] r = bytes("vrct");
			return r == null ? new Rectangle(SOURCE) : QuickDraw.rect(r);
		}

		/** The matrix that maps the video rect into the port; bounds and matrix follow each other. */
		int[] matrix() {
			byte[] b = bytes("mtrx");
			int[] m = Movies.identity();
			for (int i = 0; b != null && i < 9; i++)
				m[i] = (int)Memory.get(b, i * 4, 4);
			return m;
		}

		void setMatrix(int[] m) {
			byte[] b = new byte[36];
			for (int i = 0; i < 9; i++)
				Memory.set(b, i * 4, 4, m[i]);
			put("mtrx", b);
		}

		Rectangle bounds() {
			return Movies.round(Movies.transform(matrix(), videoRect()));
		}

		boolean uses(int usage) {
			return (get("usag", 0) & usage) != 0;
		}
	}

	/** A video digitizer: its input and clip. */
	static final class Digitizer {
		int input;
		boolean clipping;
		Area clip;
	}

	// ---- finding the objects

	private static Grabber grabber(int sg) {
		Object o = Components.state(sg);
		return o instanceof Grabber ? (Grabber)o : null;
	}

	/** Returns the channel of a kind (0: any) with the id, or null. */
	private static Channel channel(int ch, int kind) {
		Object o = Components.state(ch);
		return o instanceof Channel && (kind == 0 || ((Channel)o).kind == kind) ? (Channel)o : null;
	}

	/** Returns the visual (video or text) channel with the id, or null. */
	private static Channel visual(int ch) {
		Channel c = channel(ch, 0);
		return c != null && (c.kind == VIDE || c.kind == TEXT) ? c : null;
	}

	private static Digitizer digitizer(int vd) {
		Object o = Components.state(vd);
		return o instanceof Digitizer ? (Digitizer)o : null;
	}

	// ---- the grabber

	public static int SGInitialize(int sg) {
		Grabber g = grabber(sg);
		return g == null ? Components.badComponentInstance : 0;
	}

	public static int SGSetGWorld(int sg, int port, int device) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		if (!QuickDraw.isPort(port))
			return paramErr;
		synchronized (g) {
			g.port = port;
			g.device = device;
		}
		return 0;
	}

	public static int SGGetGWorld(int sg, int[] port, int[] device) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		if (port != null)
			port[0] = g.port;
		if (device != null)
			device[0] = g.device;
		return 0;
	}

	/** Makes a channel of a kind; noDeviceForChannel if there is no channel component of that kind. */
	public static int SGNewChannel(int sg, int type, int[] ch) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		int component = Components.find(0, Movies.ostype("sgch"), type, 0, 0, 0);
		if (component == 0)
			return noDeviceForChannel;
		ch[0] = Components.open(component);
		Channel c = channel(ch[0], 0);
		c.id = ch[0];
		c.grabber = g;
		if (type == VIDE)
			c.device = Components.open(Components.find(0, Movies.ostype("vdig"), 0, 0, 0, 0));
		synchronized (g) {
			g.channels.add(c);
		}
		return 0;
	}

	public static int SGDisposeChannel(int sg, int ch) {
		Grabber g = grabber(sg);
		Channel c = channel(ch, 0);
		if (g == null || c == null || c.grabber != g)
			return badSGChannel;
		synchronized (g) {
			g.channels.remove(c);
		}
		Components.CloseComponent(ch);
		return 0;
	}

	/** Returns the channel at an index (from 1) and its kind. */
	public static int SGGetIndChannel(int sg, short index, int[] ref, int[] type) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		synchronized (g) {
			if (index < 1 || index > g.channels.size())
				return paramErr;
			Channel c = (Channel)g.channels.get(index - 1);
			if (ref != null)
				ref[0] = c.id;
			type[0] = c.kind;
		}
		return 0;
	}

	/** The same, with no place for the channel (a null pointer). */
	public static int SGGetIndChannel(int sg, short index, int ref, int[] type) {
		return SGGetIndChannel(sg, index, null, type);
	}

	/** The settings dialog: the user accepts the settings shown. */
	public static int SGSettingsDialog(int sg, int ch, short count, int[] panels, int flags, int proc, int refCon) {
		return grabber(sg) == null || channel(ch, 0) == null ? badSGChannel : 0;
	}

	/** Gives user data with an item for each channel: its kind, and its settings as atoms. */
	public static int SGGetSettings(int sg, int[] ud, int flags) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		Movies.NewUserData(ud);
		Movies.UserDataState u = (Movies.UserDataState)Memory.object(ud[0]);
		synchronized (g) {
			for (int i = 0; i < g.channels.size(); i++) {
				Channel c = (Channel)g.channels.get(i);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (Iterator e = c.settings.entrySet().iterator(); e.hasNext();) {
					Map.Entry item = (Map.Entry)e.next();
					byte[] data = (byte[])item.getValue(), head = new byte[8];
					MovieFiles.put(head, 0, 4, data.length + 8);
					MovieFiles.put(head, 4, 4, ((Integer)item.getKey()).intValue());
					out.write(head, 0, 8);
					out.write(data, 0, data.length);
				}
				u.add(c.kind, out.toByteArray());
			}
		}
		return 0;
	}

	/** Replaces the grabber's channels with channels made from the settings that SGGetSettings gave. */
	public static int SGSetSettings(int sg, int ud, int flags) {
		Grabber g = grabber(sg);
		Object o = Memory.object(ud);
		if (g == null || !(o instanceof Movies.UserDataState))
			return paramErr;
		Movies.UserDataState u = (Movies.UserDataState)o;
		while (!g.channels.isEmpty())
			SGDisposeChannel(sg, ((Channel)g.channels.get(0)).id);
		int[] ch = new int[1];
		for (int i = 0; i < u.items.size(); i++) {
			int err = SGNewChannel(sg, u.type(i), ch);
			if (err != 0)
				return err;
			byte[] b = u.data(i);
			Channel c = channel(ch[0], 0);
			for (int off = 0; off + 8 <= b.length; off += MovieFiles.i32(b, off))
				c.settings.put(Integer.valueOf(MovieFiles.i32(b, off + 4)), java.util.Arrays.copyOfRange(b, off + 8, off + MovieFiles.i32(b, off)));
		}
		return 0;
	}

	public static int SGGetChannelSettings(int sg, int ch, int[] ud, int flags) {
		Channel c = channel(ch, 0);
		if (c == null)
			return badSGChannel;
		Movies.NewUserData(ud);
		Movies.UserDataState u = (Movies.UserDataState)Memory.object(ud[0]);
		for (Iterator e = c.settings.entrySet().iterator(); e.hasNext();) {
			Map.Entry item = (Map.Entry)e.next();
			u.add(((Integer)item.getKey()).intValue(), ((byte[])item.getValue()).clone());
		}
		return 0;
	}

	public static int SGSetChannelSettings(int sg, int ch, int ud, int flags) {
		Channel c = channel(ch, 0);
		Object o = Memory.object(ud);
		if (c == null || !(o instanceof Movies.UserDataState))
			return c == null ? badSGChannel : paramErr;
		Movies.UserDataState u = (Movies.UserDataState)o;
		c.settings.clear();
		for (int i = 0; i < u.items.size(); i++)
			c.settings.put(Integer.valueOf(u.type(i)), u.data(i).clone());
		return 0;
	}

	// ---- data output

	public static int SGSetDataOutput(int sg, byte[] fsSpec, int flags) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		synchronized (g) {
			g.outputSpec = fsSpec.clone();
			g.outputFlags = flags;
			g.dataRef = 0;
		}
		return 0;
	}

	public static int SGGetDataOutput(int sg, byte[] fsSpec, int[] flags) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		synchronized (g) {
			if (g.outputSpec != null)
				System.arraycopy(g.outputSpec, 0, fsSpec, 0, Math.min(fsSpec.length, g.outputSpec.length));
			flags[0] = g.outputFlags;
		}
		return 0;
	}

	/** Sets a data reference as the output: an alias ('alis') to a file, or a handle ('hndl'); the grabber keeps a copy. */
	public static int SGSetDataRef(int sg, int dataRef, int dataRefType, int flags) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		int[] copy = { dataRef };
		if (Memory.HandToHand(copy) != 0)
			return paramErr;
		synchronized (g) {
			g.dataRef = copy[0];
			g.dataRefType = dataRefType;
			g.outputFlags = flags;
			g.outputSpec = null;
		}
		return 0;
	}

	public static int SGGetDataRef(int sg, int[] dataRef, int[] dataRefType, int[] flags) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		dataRef[0] = g.dataRef;
		dataRefType[0] = g.dataRefType;
		flags[0] = g.outputFlags;
		return 0;
	}

	/** The file the output goes to, or null if it goes to memory or a handle. */
	private static File outputFile(Grabber g) {
		if ((g.outputFlags & seqGrabToMemory) != 0)
			return null;
		if (g.outputSpec != null)
			return new File(Files.path(g.outputSpec));
		return g.dataRef != 0 && g.dataRefType == Movies.ostype("alis") ? new File(Aliases.path(g.dataRef)) : null;
	}

	public static int SGSetMaximumRecordTime(int sg, int maxTimeMS) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		g.maxRecordMS = maxTimeMS;
		return 0;
	}

	public static int SGGetMaximumRecordTime(int sg, int[] maxTimeMS) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		maxTimeMS[0] = g.maxRecordMS;
		return 0;
	}

	/** The bytes the output can still take: the space left where it goes, less what the recording holds so far. */
	public static int SGGetStorageSpaceRemaining(int sg, int[] bytesLeft) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		bytesLeft[0] = (int)Math.min(Integer.MAX_VALUE, Math.max(0, space(g) - recorded(g)));
		return 0;
	}

	private static long space(Grabber g) {
		File f = outputFile(g);
		if (f == null)
			return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
		File dir = f.getAbsoluteFile().getParentFile();
		return dir == null ? 0 : dir.getUsableSpace();
	}

	/** The bytes of the samples recorded so far. */
	private static long recorded(Grabber g) {
		synchronized (g) {
			long n = g.extended.size();
			for (int i = 0; i < g.tracks.size(); i++) {
				Movies.MediaState md = ((Movies.TrackState)((Object[])g.tracks.get(i))[1]).media;
				for (int j = 0; j < md.samples.size(); j++)
					n += ((Movies.Sample)md.samples.get(j)).size;
			}
			return n;
		}
	}

	/** The seconds the recording can still run: to its maximum record time, and as far as the storage left lasts at its data rate. */
	public static int SGGetTimeRemaining(int sg, int[] secondsLeft) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		long rate = 0;
		synchronized (g) {
			for (int i = 0; i < g.channels.size(); i++) {
				Channel c = (Channel)g.channels.get(i);
				if (c.kind == VIDE && c.uses(seqGrabRecord))
					rate += (long)frameSize(c) * FPS;
				else if (c.kind == SOUN && c.uses(seqGrabRecord))
					rate += (long)soundRate(c) * soundFrame(c).length;
			}
		}
		long left = rate == 0 ? Integer.MAX_VALUE : Math.max(0, space(g) - recorded(g)) / rate;
		if (g.maxRecordMS > 0)
			left = Math.min(left, Math.max(0, g.maxRecordMS - (g.recording ? g.clock.nanos() / 1000000 : 0)) / 1000);
		secondsLeft[0] = (int)left;
		return 0;
	}

	public static int SGGetMovie(int sg) {
		Grabber g = grabber(sg);
		return g == null ? 0 : g.movie;
	}

	/** The grabber's time base: the clock of its preview or recording. */
	public static int SGGetTimeBase(int sg, int[] tb) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		synchronized (g) {
			if (g.timeBase == 0)
				g.timeBase = Memory.register(g.clock, 16);
			tb[0] = g.timeBase;
		}
		return 0;
	}

	// ---- preview and record

	public static int SGGetMode(int sg, byte[] previewMode, byte[] recordMode) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		previewMode[0] = (byte)(g.previewing ? 1 : 0);
		recordMode[0] = (byte)(g.recording ? 1 : 0);
		return 0;
	}

	/** Checks that a recording can start: a data output is set (fnfErr if not) and its file can be made. */
	public static int SGPrepare(int sg, byte prepareForPreview, byte prepareForRecord) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		if (prepareForRecord == 0)
			return 0;
		if (g.outputSpec == null && g.dataRef == 0)
			return fnfErr;
		File f = outputFile(g);
		try {
			if (f != null)
				new FileOutputStream(f).close();
		} catch (IOException e) {
			return f.getAbsoluteFile().getParentFile() != null && f.getAbsoluteFile().getParentFile().isDirectory() ? ioErr : fnfErr;
		}
		return 0;
	}

	public static int SGRelease(int sg) {
		return grabber(sg) == null ? Components.badComponentInstance : 0;
	}

	public static int SGStartPreview(int sg) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		SGStop(sg);
		synchronized (g) {
			g.previewing = true;
			g.clock.run(true);
		}
		return 0;
	}

	/** Starts a recording into a new movie with a track for each video and sound channel that records. */
	public static int SGStartRecord(int sg) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		SGStop(sg);
		int err = SGPrepare(sg, (byte)0, (byte)1);
		if (err != 0)
			return err;
		synchronized (g) {
			if (g.movie != 0)
				Movies.DisposeMovie(g.movie);
			g.movie = Movies.NewMovie(1);
			g.tracks.clear();
			g.extended.reset();
			for (int i = 0; i < g.channels.size(); i++) {
				Channel c = (Channel)g.channels.get(i);
				if (!c.uses(seqGrabRecord) || (c.kind != VIDE && c.kind != SOUN))
					continue;
				Rectangle b = c.bounds();
				int t = c.kind == VIDE ? Movies.NewMovieTrack(g.movie, b.width << 16, b.height << 16, (short)0)
						: Movies.NewMovieTrack(g.movie, 0, 0, (short)c.get("volu", 0x100));
				int md = Movies.NewTrackMedia(t, c.kind, c.kind == VIDE ? VIDEO_SCALE : soundRate(c), 0, 0);
				Movies.MediaState media = (Movies.MediaState)Memory.object(md);
				int[] seq = c.kind == VIDE ? beginCompress(c, b) : null;
				media.descriptions.add(c.kind == VIDE ? imageDescription(seq[2], b) : soundDescription(c));
				g.tracks.add(new Object[] { c, Memory.object(t), c.kind == VIDE ? null : new long[1], b, seq });
			}
			g.recording = true;
			g.clock.run(true);
		}
		return 0;
	}

	/**
	 * Grabs: waits for the next frame if a video channel is in use and it is not yet
	 * due, then draws it and, while recording, adds it and the sound taken since.
	 * At the maximum record time the recording stops and grabTimeComplete is returned.
	 */
	public static int SGIdle(int sg) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		Channel video;
		synchronized (g) {
			if ((!g.previewing && !g.recording) || g.pause != 0)
				return 0;
			video = shown(g);
			if (video == null && g.recording)
				for (int i = 0; video == null && i < g.tracks.size(); i++)
					if (((Channel)((Object[])g.tracks.get(i))[0]).kind == VIDE)
						video = (Channel)((Object[])g.tracks.get(i))[0];
		}
		long wait = video == null ? 0 : g.nextFrame - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int)(wait % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (g) {
			if ((!g.previewing && !g.recording) || g.pause != 0)
				return 0;
			long now = g.clock.nanos(), max = g.maxRecordMS * 1000000L;
			if (g.recording && g.maxRecordMS > 0 && now >= max) {
				finish(g, max);
				return grabTimeComplete;
			}
			if (video != null) {
				int n = g.frames++;
				g.nextFrame = System.nanoTime() + 1000000000L / FPS;
				Channel shown = shown(g);
				if (shown != null)
					draw(g, shown, n, null);
				if (g.recording)
					record(g, n, now);
			}
			if (g.recording)
				takeSound(g, now);
		}
		return 0;
	}

	/** The video channel whose frames show in the port in the current mode, or null. */
	private static Channel shown(Grabber g) {
		for (int i = 0; i < g.channels.size(); i++) {
			Channel c = (Channel)g.channels.get(i);
			if (c.kind == VIDE && c.uses(g.recording ? seqGrabPlayDuringRecord : seqGrabPreview))
				return c;
		}
		return null;
	}

	/** Redraws the last frame into the port, within the update region if one is given. */
	public static int SGUpdate(int sg, int updateRgn) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		synchronized (g) {
			Channel c = shown(g);
			if (c != null && g.frames > 0 && (g.previewing || g.recording))
				draw(g, c, g.frames - 1, updateRgn == 0 ? null : Regions.shape(updateRgn));
		}
		return 0;
	}

	/**
	 * Grabs a frame (with grabPictCurrentImage, 4, the one last grabbed) of the first
	 * video channel as a picture of the bounds (empty: the channel's bounds), as
	 * Pictures makes one of an image.
	 */
	public static int SGGrabPict(int sg, int[] pict, byte[] bounds, short offscreenDepth, int grabPictFlags) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		synchronized (g) {
			Channel c = null;
			for (int i = 0; c == null && i < g.channels.size(); i++)
				if (((Channel)g.channels.get(i)).kind == VIDE)
					c = (Channel)g.channels.get(i);
			if (c == null)
				return noDeviceForChannel;
			Rectangle r = QuickDraw.rect(bounds);
			if (r.isEmpty())
				r = c.bounds();
			int n = (grabPictFlags & 4) != 0 && g.frames > 0 ? g.frames - 1 : g.frames++;
			byte[] b = Pictures.picture(image(c, Movies.rectMatrix(c.videoRect(), r), n, r), r);
			pict[0] = Memory.newHandle(b.length);
			Memory.write(Memory.deref(pict[0]), b, 0, b.length);
		}
		return 0;
	}

	/** Stops the preview or recording; a recording is finished and written to its output. */
	public static int SGStop(int sg) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		synchronized (g) {
			if (g.recording) {
				long now = g.clock.nanos();
				finish(g, g.maxRecordMS > 0 ? Math.min(now, g.maxRecordMS * 1000000L) : now);
			}
			g.previewing = false;
			g.clock.halt();
		}
		return 0;
	}

	/** Pauses (seqGrabPause, seqGrabPauseForMenu) or goes on (seqGrabUnpause, 0): the clock stops while paused. */
	public static int SGPause(int sg, byte pause) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		synchronized (g) {
			g.pause = pause;
			if (pause != 0)
				g.clock.halt();
			else if (g.previewing || g.recording)
				g.clock.run(false);
		}
		return 0;
	}

	public static int SGGetPause(int sg, byte[] pause) {
		Grabber g = grabber(sg);
		if (g == null)
			return Components.badComponentInstance;
		pause[0] = (byte)g.pause;
		return 0;
	}

	/**
	 * Writes data of a channel into the recording's output, after what was written
	 * before; returns in offset where in the file it lies (the recording's file starts
	 * with an mdat atom of this data).
	 */
	public static int SGWriteExtendedMovieData(int sg, int ch, int p, int len, byte[] offset, int sgOut) {
		Grabber g = grabber(sg);
		if (g == null || channel(ch, 0) == null)
			return badSGChannel;
		synchronized (g) {
			if (!g.recording)
				return cantDoThatInCurrentMode;
			Memory.set(offset, 0, 8, 8 + g.extended.size());
			g.extended.write(Memory.bytes(p, len), 0, len);
		}
		return 0;
	}

	// ---- frames and sound

	/** Returns frame n of the digitizer: a bar an eighth of its width wide that moves a step each frame. */
	private static BufferedImage frame(int n) {
		BufferedImage img = new BufferedImage(SOURCE.width, SOURCE.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x20, 0x40, 0x80));
		g.fillRect(0, 0, SOURCE.width, SOURCE.height);
		g.setColor(Color.white);
		g.fillRect(n % 8 * SOURCE.width / 8, 0, SOURCE.width / 8, SOURCE.height);
		g.dispose();
		return img;
	}

	/** Draws the video rect of frame n through a matrix. */
	private static void paint(Graphics2D g, Channel c, int[] m, int n) {
		Rectangle v = c.videoRect().intersection(SOURCE);
		g.transform(new AffineTransform(m[0] / 65536.0, m[1] / 65536.0, m[3] / 65536.0, m[4] / 65536.0, m[6] / 65536.0, m[7] / 65536.0));
		if (!v.isEmpty())
			g.drawImage(frame(n).getSubimage(v.x, v.y, v.width, v.height), v.x, v.y, null);
		g.dispose();
	}

	/** Returns an image of frame n as a matrix maps it into bounds. */
	private static BufferedImage image(Channel c, int[] m, int n, Rectangle b) {
		BufferedImage img = new BufferedImage(Math.max(b.width, 1), Math.max(b.height, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D gr = img.createGraphics();
		gr.translate(-b.x, -b.y);
		paint(gr, c, m, n);
		return img;
	}

	/** Draws frame n through the channel's matrix into the port, clipped to its bounds, clip, its digitizer's clip and the update region. */
	private static void draw(Grabber g, Channel c, int n, Shape update) {
		if (!QuickDraw.isPort(g.port))
			return;
		Graphics2D gr = QuickDraw.graphics(g.port);
		gr.clip(c.bounds());
		if (c.clip != null)
			gr.clip(c.clip);
		Digitizer d = digitizer(c.device);
		if (d != null && d.clipping && d.clip != null)
			gr.clip(d.clip);
		if (update != null)
			gr.clip(update);
		paint(gr, c, c.matrix(), n);
		QuickDraw.changed(g.port);
	}

	/** The bytes a pixel of a recorded frame takes: 3 at depth 24, else 4. */
	private static int pixelBytes(Channel c) {
		return c.get("dpth", 32) == 24 ? 3 : 4;
	}

	private static int frameSize(Channel c) {
		Rectangle b = c.bounds();
		return b.width * b.height * pixelBytes(c);
	}

	/** Adds frame n, grabbed at the time (ns), to the recording's video tracks; the frame before ends there. */
	private static void record(Grabber g, int n, long time) {
		for (int i = 0; i < g.tracks.size(); i++) {
			Object[] t = (Object[])g.tracks.get(i);
			Channel c = (Channel)t[0];
			if (c.kind != VIDE)
				continue;
			endFrame(t, time);
			byte[] data = compress((int[])t[4], c, n);
			Movies.Sample s = new Movies.Sample();
			s.data = data;
			s.size = data.length;
			s.description = 1;
			s.offset = ((Movies.TrackState)t[1]).media.samples.isEmpty() ? 0 : units(time);
			t[2] = s;
		}
	}

	/**
	 * Begins compressing a video channel's frames of the bounds with the Image Compression
	 * Manager, at its compressor type, compressor, depth, quality and key frame rate:
	 * returns {the sequence, the port it compresses from, its image description}.
	 */
	private static int[] beginCompress(Channel c, Rectangle b) {
		int[] s = { 0, QuickDraw.newPort(QuickDraw.kBGRA, b, true), Memory.newHandle(0) };
		int saved = QuickDraw.currentPort(), device = QuickDraw.currentDevice;
		QuickDraw.SetGWorld(s[1], 0);
		Images.CompressSequenceBegin(s, QuickDraw.pixMap(s[1]), 0, null, null, (short)c.get("dpth", 32), c.get("ctyp", RAW), c.get("cmpc", 0),
				c.get("spql", codecNormalQuality), c.get("tmql", codecNormalQuality), c.get("kfrt", 0), 0, (short)0, s[2]);
		QuickDraw.SetGWorld(saved, device);
		return s;
	}

	/** Draws frame n through the channel's matrix into the port of a compression sequence and returns it compressed. */
	private static byte[] compress(int[] s, Channel c, int n) {
		paint(QuickDraw.graphics(s[1]), c, c.matrix(), n);
		int saved = QuickDraw.currentPort(), device = QuickDraw.currentDevice;
		int[] size = new int[1];
		Images.GetCSequenceMaxCompressionSize(s[0], QuickDraw.pixMap(s[1]), size);
		byte[] data = new byte[size[0]];
		QuickDraw.SetGWorld(s[1], 0);
		Images.CompressSequenceFrame(s[0], QuickDraw.pixMap(s[1]), null, (short)0, data, size, new byte[1], 0);
		QuickDraw.SetGWorld(saved, device);
		return java.util.Arrays.copyOf(data, size[0]);
	}

	/** Video media time units at a time in ns. */
	private static long units(long nanos) {
		return nanos * VIDEO_SCALE / 1000000000L;
	}

	/** Ends the pending frame of a video track at the time (ns) and adds it to the media. */
	private static void endFrame(Object[] t, long time) {
		Movies.Sample s = t[2] instanceof Movies.Sample ? (Movies.Sample)t[2] : null;
		if (s == null)
			return;
		s.duration = (int)Math.max(1, units(time) - s.offset);
		s.offset = 0;
		((Movies.TrackState)t[1]).media.add(s);
		t[2] = null;
	}

	/** The sound input's rate (the integer part of the UnsignedFixed set). */
	private static int soundRate(Channel c) {
		return c.get("srat", 22050 << 16) >>> 16;
	}

	/** One sample frame of silence at the channel's sample size and channels: 8-bit 'raw ' is offset binary. */
	private static byte[] soundFrame(Channel c) {
		int size = c.get("ssiz", 16), channels = c.get("chan", 1);
		byte[] b = new byte[Math.max(1, (size + 7) / 8 * channels)];
		if (size == 8 && c.get("comp", TWOS) == RAW)
			java.util.Arrays.fill(b, (byte)0x80);
		return b;
	}

	/** Adds the sound samples taken up to the time (ns) to the recording's sound tracks. */
	private static void takeSound(Grabber g, long time) {
		for (int i = 0; i < g.tracks.size(); i++) {
			Object[] t = (Object[])g.tracks.get(i);
			Channel c = (Channel)t[0];
			if (c.kind != SOUN)
				continue;
			long[] taken = (long[])t[2];
			long upTo = time * soundRate(c) / 1000000000L;
			byte[] silence = soundFrame(c);
			Movies.MediaState md = ((Movies.TrackState)t[1]).media;
			for (; taken[0] < upTo; taken[0]++) {
				Movies.Sample s = new Movies.Sample();
				s.data = silence;
				s.size = silence.length;
				s.duration = 1;
				s.description = 1;
				md.add(s);
			}
		}
	}

	/** Ends the recording at the time (ns): the tracks get their media, and the movie goes to the output. */
	private static void finish(Grabber g, long end) {
		takeSound(g, end);
		for (int i = 0; i < g.tracks.size(); i++) {
			Object[] t = (Object[])g.tracks.get(i);
			endFrame(t, end);
			if (t[4] != null) {
				Images.CDSequenceEnd(((int[])t[4])[0]);
				QuickDraw.DisposeGWorld(((int[])t[4])[1]);
				Memory.disposeHandle(((int[])t[4])[2]);
			}
			Movies.TrackState track = (Movies.TrackState)t[1];
			if (track.media.duration > 0)
				Movies.InsertMediaIntoTrack(track.id, 0, 0, track.media.duration, 0x10000);
		}
		g.recording = false;
		g.clock.halt();
		Movies.MovieState m = (Movies.MovieState)Memory.object(g.movie);
		try {
			File f = outputFile(g);
			byte[] ext = g.extended.toByteArray();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (ext.length > 0) {
				byte[] head = new byte[8];
				MovieFiles.put(head, 0, 4, ext.length + 8);
				MovieFiles.put(head, 4, 4, Movies.ostype("mdat"));
				out.write(head);
				out.write(ext);
			}
			out.write(MovieFiles.flatten(m, out.size(), false));
			if (f != null) {
				FileOutputStream file = new FileOutputStream(f);
				try {
					out.writeTo(file);
				} finally {
					file.close();
				}
			} else if (g.dataRef != 0 && g.dataRefType == Movies.ostype("hndl")) {
				int h = Memory.getIntFromHandle(g.dataRef, 0);
				Memory.setHandleSize(h, out.size());
				Memory.write(Memory.deref(h), out.toByteArray(), 0, out.size());
			}
		} catch (IOException e) {
			// the movie stays in memory
		}
	}

	/** A big-endian image description of frames of the bounds, of the codec and depth that a compression sequence's description gives. */
	private static byte[] imageDescription(int desc, Rectangle b) {
		byte[] d = MovieFiles.imageDescription(b.width, b.height, (int)Memory.get(Memory.deref(desc) + 4, 4));
		MovieFiles.put(d, 82, 2, (int)Memory.get(Memory.deref(desc) + 82, 2));
		return d;
	}

	/** A big-endian sound description (version 0) of the channel's sound input. */
	private static byte[] soundDescription(Channel c) {
		byte[] d = new byte[36];
		MovieFiles.put(d, 0, 4, d.length);
		MovieFiles.put(d, 4, 4, c.get("comp", TWOS));
		MovieFiles.put(d, 14, 2, 1); // data reference index
		MovieFiles.put(d, 24, 2, c.get("chan", 1));
		MovieFiles.put(d, 26, 2, c.get("ssiz", 16));
		MovieFiles.put(d, 32, 4, soundRate(c) << 16);
		return d;
	}

	// ---- channels

	public static int SGSetChannelUsage(int ch, int usage) {
		return set(ch, 0, "usag", usage);
	}

	public static int SGGetChannelUsage(int ch, int[] usage) {
		return get(ch, 0, "usag", 0, usage);
	}

	public static int SGSetChannelPlayFlags(int ch, int flags) {
		return set(ch, 0, "plfl", flags);
	}

	public static int SGGetChannelPlayFlags(int ch, int[] flags) {
		return get(ch, 0, "plfl", 0, flags);
	}

	/** Stores a setting of a channel of a kind (0: any); badSGChannel if there is no such channel. */
	private static int set(int ch, int kind, String key, int value) {
		Channel c = channel(ch, kind);
		if (c == null)
			return badSGChannel;
		c.put(key, value);
		return 0;
	}

	private static int set(int ch, int kind, String key, byte[] value) {
		Channel c = channel(ch, kind);
		if (c == null)
			return badSGChannel;
		c.put(key, value);
		return 0;
	}

	/** Returns a setting of a channel of a kind in value[0]: what was set, else the default given. */
	private static int get(int ch, int kind, String key, int otherwise, int[] value) {
		Channel c = channel(ch, kind);
		if (c == null)
			return badSGChannel;
		value[0] = c.get(key, otherwise);
		return 0;
	}

	public static int SGChannelSetDataSourceName(int ch, byte[] name, int scriptTag) {
		int err = set(ch, 0, "dsrc", java.util.Arrays.copyOf(name, (name[0] & 0xff) + 1));
		return err != 0 ? err : set(ch, 0, "dscr", scriptTag);
	}

	public static int SGChannelGetDataSourceName(int ch, byte[] name, int[] scriptTag) {
		Channel c = channel(ch, 0);
		if (c == null)
			return badSGChannel;
		byte[] n = c.bytes("dsrc");
		java.util.Arrays.fill(name, (byte)0);
		if (n != null)
			System.arraycopy(n, 0, name, 0, Math.min(n.length, name.length));
		scriptTag[0] = c.get("dscr", 0);
		return 0;
	}

	// ---- visual channels

	/** Sets the bounds: the matrix becomes the one that maps the video rect onto them. */
	public static int SGSetChannelBounds(int ch, byte[] bounds) {
		Channel c = visual(ch);
		if (c == null)
			return badSGChannel;
		c.setMatrix(Movies.rectMatrix(c.videoRect(), QuickDraw.rect(bounds)));
		return 0;
	}

	public static int SGGetChannelBounds(int ch, byte[] bounds) {
		Channel c = visual(ch);
		if (c == null)
			return badSGChannel;
		QuickDraw.rect(c.bounds(), bounds);
		return 0;
	}

	/** Sets the matrix (null: identity); the bounds are the video rect through it. */
	public static int SGSetChannelMatrix(int ch, byte[] matrix) {
		Channel c = visual(ch);
		if (c == null)
			return badSGChannel;
		int[] m = Movies.identity();
		for (int i = 0; matrix != null && i < 9; i++)
			m[i] = (int)Memory.get(matrix, i * 4, 4);
		c.setMatrix(m);
		return 0;
	}

	public static int SGGetChannelMatrix(int ch, byte[] matrix) {
		Channel c = visual(ch);
		if (c == null)
			return badSGChannel;
		int[] m = c.matrix();
		for (int i = 0; i < 9; i++)
			Memory.set(matrix, i * 4, 4, m[i]);
		return 0;
	}

	/** Clips the channel's drawing to a copy of the region (0: no clip). */
	public static int SGSetChannelClip(int ch, int rgn) {
		Channel c = visual(ch);
		if (c == null)
			return badSGChannel;
		c.clip = rgn == 0 ? null : Regions.shape(rgn);
		return 0;
	}

	/** Returns a new region with the channel's clip, or 0 if it has none. */
	public static int SGGetChannelClip(int ch, int[] rgn) {
		Channel c = visual(ch);
		if (c == null)
			return badSGChannel;
		rgn[0] = 0;
		if (c.clip != null) {
			rgn[0] = Regions.NewRgn();
			Regions.set(rgn[0], (Area)c.clip.clone());
		}
		return 0;
	}

	// ---- video channels

	/** Sets the compressor type: one that the Image Compression Manager has a compressor of (noCodecErr for others). */
	public static int SGSetVideoCompressorType(int ch, int type) {
		if (Images.FindCodec(type, 0, new int[1], 0) != 0 && channel(ch, VIDE) != null)
			return noCodecErr;
		return set(ch, VIDE, "ctyp", type);
	}

	public static int SGGetVideoCompressorType(int ch, int[] type) {
		return get(ch, VIDE, "ctyp", RAW, type);
	}

	/** Sets the depth (24, or 32 for any other), compressor component, qualities and key frame rate. */
	public static int SGSetVideoCompressor(int ch, short depth, int compressor, int spatialQuality, int temporalQuality, int keyFrameRate) {
		Channel c = channel(ch, VIDE);
		if (c == null)
			return badSGChannel;
		c.put("dpth", depth == 24 ? 24 : 32);
		c.put("cmpc", compressor);
		c.put("spql", spatialQuality);
		c.put("tmql", temporalQuality);
		c.put("kfrt", keyFrameRate);
		return 0;
	}

	public static int SGGetVideoCompressor(int ch, short[] depth, int[] compressor, int[] spatialQuality, int[] temporalQuality,
			int[] keyFrameRate) {
		Channel c = channel(ch, VIDE);
		if (c == null)
			return badSGChannel;
		depth[0] = (short)c.get("dpth", 32);
		compressor[0] = c.get("cmpc", 0);
		spatialQuality[0] = c.get("spql", codecNormalQuality);
		temporalQuality[0] = c.get("tmql", codecNormalQuality);
		keyFrameRate[0] = c.get("kfrt", 0);
		return 0;
	}

	public static int SGGetVideoDigitizerComponent(int ch) {
		Channel c = channel(ch, VIDE);
		return c == null ? 0 : c.device;
	}

	public static int SGSetVideoDigitizerComponent(int ch, int vd) {
		Channel c = channel(ch, VIDE);
		if (c == null)
			return badSGChannel;
		if (digitizer(vd) == null)
			return paramErr;
		c.device = vd;
		return 0;
	}

	public static int SGVideoDigitizerChanged(int ch) {
		return channel(ch, VIDE) == null ? badSGChannel : 0;
	}

	/** Sets the part of the digitizer's frame that the channel takes; the bounds stay. */
	public static int SGSetVideoRect(int ch, byte[] rect) {
		Channel c = channel(ch, VIDE);
		if (c == null)
			return badSGChannel;
		Rectangle b = c.bounds();
		c.put("vrct", rect);
		c.setMatrix(Movies.rectMatrix(c.videoRect(), b));
		return 0;
	}

	public static int SGGetVideoRect(int ch, byte[] rect) {
		Channel c = channel(ch, VIDE);
		if (c == null)
			return badSGChannel;
		QuickDraw.rect(c.videoRect(), rect);
		return 0;
	}

	public static int SGGetSrcVideoBounds(int ch, byte[] rect) {
		if (channel(ch, VIDE) == null)
			return badSGChannel;
		QuickDraw.rect(SOURCE, rect);
		return 0;
	}

	// ---- audio and sound channels

	public static int SGSetChannelVolume(int ch, short volume) {
		Channel c = channel(ch, 0);
		return c == null || (c.kind != SOUN && c.kind != MUSI) ? badSGChannel : set(ch, 0, "volu", volume);
	}

	public static int SGGetChannelVolume(int ch, short[] volume) {
		Channel c = channel(ch, 0);
		if (c == null || (c.kind != SOUN && c.kind != MUSI))
			return badSGChannel;
		volume[0] = (short)c.get("volu", 0x100);
		return 0;
	}

	/** Sets the sample size, channels and compression type of the sound taken. */
	public static int SGSetSoundInputParameters(int ch, short sampleSize, short numChannels, int compressionType) {
		Channel c = channel(ch, SOUN);
		if (c == null)
			return badSGChannel;
		c.put("ssiz", sampleSize);
		c.put("chan", numChannels);
		c.put("comp", compressionType);
		return 0;
	}

	public static int SGGetSoundInputParameters(int ch, short[] sampleSize, short[] numChannels, int[] compressionType) {
		Channel c = channel(ch, SOUN);
		if (c == null)
			return badSGChannel;
		sampleSize[0] = (short)c.get("ssiz", 16);
		numChannels[0] = (short)c.get("chan", 1);
		compressionType[0] = c.get("comp", TWOS);
		return 0;
	}

	/** Sets the rate (UnsignedFixed). */
	public static int SGSetSoundInputRate(int ch, int rate) {
		return set(ch, SOUN, "srat", rate);
	}

	/** Returns the rate (UnsignedFixed), 0 for what is no sound channel. */
	public static int SGGetSoundInputRate(int ch) {
		Channel c = channel(ch, SOUN);
		return c == null ? 0 : c.get("srat", 22050 << 16);
	}

	public static int SGSetSoundInputDriver(int ch, byte[] name) {
		return set(ch, SOUN, "drvr", java.util.Arrays.copyOf(name, (name[0] & 0xff) + 1));
	}

	public static int SGSoundInputDriverChanged(int ch) {
		return channel(ch, SOUN) == null ? badSGChannel : 0;
	}

	/** Returns the sound input device the channel takes sound from: one of Sound's whose rate, sample size, channels and compression are the channel's. */
	public static int SGGetSoundInputDriver(int ch) {
		Channel c = channel(ch, SOUN);
		if (c == null)
			return 0;
		synchronized (c) {
			if (c.device == 0) {
				SGSetSoundInputRate(ch, SGGetSoundInputRate(ch));
				short[] size = new short[1], channels = new short[1];
				int[] comp = new int[1];
				SGGetSoundInputParameters(ch, size, channels, comp);
				SGSetSoundInputParameters(ch, size[0], channels[0], comp[0]);
				c.device = Sound.newDevice(c.settings);
			}
			return c.device;
		}
	}

	public static int SGSetSoundRecordChunkSize(int ch, int size) {
		return set(ch, SOUN, "chnk", size);
	}

	/** Returns the chunk size set, 0 for what is no sound channel. */
	public static int SGGetSoundRecordChunkSize(int ch) {
		Channel c = channel(ch, SOUN);
		return c == null ? 0 : c.get("chnk", 0);
	}

	// ---- text channels

	public static int SGSetFontName(int ch, byte[] name) {
		return set(ch, TEXT, "font", java.util.Arrays.copyOf(name, (name[0] & 0xff) + 1));
	}

	public static int SGSetFontSize(int ch, short size) {
		return set(ch, TEXT, "fsiz", size);
	}

	public static int SGSetTextForeColor(int ch, byte[] color) {
		return set(ch, TEXT, "fcol", java.util.Arrays.copyOf(color, 6));
	}

	public static int SGSetTextBackColor(int ch, byte[] color) {
		return set(ch, TEXT, "bcol", java.util.Arrays.copyOf(color, 6));
	}

	public static int SGSetJustification(int ch, short justification) {
		return set(ch, TEXT, "just", justification);
	}

	public static int SGSetTextReturnToSpaceValue(int ch, short value) {
		return set(ch, TEXT, "rtsv", value);
	}

	public static int SGGetTextReturnToSpaceValue(int ch, short[] value) {
		int[] v = new int[1];
		int err = get(ch, TEXT, "rtsv", 0, v);
		value[0] = (short)v[0];
		return err;
	}

	// ---- music channels

	public static int SGSetInstrument(int ch, byte[] tone) {
		return set(ch, MUSI, "inst", tone);
	}

	/** Copies the instrument set into the tone description; one never set leaves it as it is. */
	public static int SGGetInstrument(int ch, byte[] tone) {
		Channel c = channel(ch, MUSI);
		if (c == null)
			return badSGChannel;
		byte[] t = c.bytes("inst");
		if (t != null)
			System.arraycopy(t, 0, tone, 0, Math.min(t.length, tone.length));
		return 0;
	}

	// ---- the video digitizer

	public static int VDGetNumberOfInputs(int vd, short[] inputs) {
		if (digitizer(vd) == null)
			return Components.badComponentInstance;
		inputs[0] = INPUTS;
		return 0;
	}

	/** Selects an input, from 0; paramErr past the last. */
	public static int VDSetInput(int vd, short input) {
		Digitizer d = digitizer(vd);
		if (d == null)
			return Components.badComponentInstance;
		if (input < 0 || input >= INPUTS)
			return paramErr;
		d.input = input;
		return 0;
	}

	public static int VDGetInput(int vd, short[] input) {
		Digitizer d = digitizer(vd);
		if (d == null)
			return Components.badComponentInstance;
		input[0] = (short)d.input;
		return 0;
	}

	/** Adds a region to the digitizer's clip. */
	public static int VDSetClipRgn(int vd, int rgn) {
		Digitizer d = digitizer(vd);
		if (d == null)
			return Components.badComponentInstance;
		if (d.clip == null)
			d.clip = new Area();
		d.clip.add(Regions.shape(rgn));
		return 0;
	}

	/** Takes a region out of the digitizer's clip. */
	public static int VDClearClipRgn(int vd, int rgn) {
		Digitizer d = digitizer(vd);
		if (d == null)
			return Components.badComponentInstance;
		if (d.clip != null)
			d.clip.subtract(Regions.shape(rgn));
		return 0;
	}

	public static int VDSetClipState(int vd, short clipEnabled) {
		Digitizer d = digitizer(vd);
		if (d == null)
			return Components.badComponentInstance;
		d.clipping = clipEnabled != 0;
		return 0;
	}

	public static int VDGetClipState(int vd, short[] clipEnabled) {
		Digitizer d = digitizer(vd);
		if (d == null)
			return Components.badComponentInstance;
		clipEnabled[0] = (short)(d.clipping ? 1 : 0);
		return 0;
	}

	/** Describes the digitizer (DigitizerInfo, native order): basic, no capability flags, destinations from 1x1 to its frame's size. */
	public static int VDGetDigitizerInfo(int vd, byte[] info) {
		if (digitizer(vd) == null)
			return Components.badComponentInstance;
		java.util.Arrays.fill(info, (byte)0);
		Memory.set(info, 28, 2, 1);
		Memory.set(info, 30, 2, 1);
		Memory.set(info, 32, 2, SOURCE.height);
		Memory.set(info, 34, 2, SOURCE.width);
		return 0;
	}
}

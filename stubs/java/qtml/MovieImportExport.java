package qtml;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Stand-in for QuickTime's movie import ('eat ') and movie export ('spit')
 * components. The 'MooV' importer places the tracks of a QuickTime movie file in a
 * movie; the still image importers ('PNGf', 'JPEG', 'GIFf') decode the image with
 * javax.imageio and place a video track of one raw ('raw ', 32-bit ARGB) frame of its
 * size and pixels. Both place new tracks at a movie time, or add the samples and
 * edits to a given track of the media's type. The 'MooV' exporter writes a span of a
 * movie (or of one of its tracks) flattened, self-contained; the 'PNGf' and 'JPEG'
 * exporters write, through javax.imageio, the frame that plays at the start time,
 * raw or decoded by the codecs of {@link Images} ({@link Movies#image}). An
 * importer or exporter keeps what is set on it and calls its progress proc as it
 * works; its dialog answers as if the user accepted. An importer's settings
 * container holds atoms of what its set calls set (sample duration, duration,
 * dimensions, offset and limit); an exporter, which has no settings of its own,
 * keeps the container set. The 'MooV' importer imports the movie on the scrap
 * (IsScrapMovie).
 */
public final class MovieImportExport {
	private static final int eat = 0x65617420, spit = 0x73706974, appl = 0x6170706c;
	private static final int MooV = 0x4d6f6f56, vide = 0x76696465, raw = 0x72617720;
	/** The file types of the still image importers, and the javax.imageio formats that read them. */
	private static final String[][] STILLS = { { "PNGf", "png" }, { "JPEG", "jpeg" }, { "GIFf", "gif" } };
	/** The exporters: file type, javax.imageio format (none for a movie), file name extension, short file type string, creator. */
	private static final String[][] EXPORTERS = { { "MooV", null, "mov ", "MOV", "TVOD" }, { "PNGf", "png", "png ", "PNG", "ogle" },
		{ "JPEG", "jpeg", "jpg ", "JPEG", "ogle" } };
	/** Import flags (canMovieImportHandles, Files, ValidateHandles, ValidateFile, DataReferences) and export flags (canMovieExportHandles, Files, hasMovieExportUserInterface, canMovieExportValidateMovie). */
	private static final int IMPORT_FLAGS = 1 | 2 | 256 | 512 | 1 << 18, EXPORT_FLAGS = 8 | 16 | 32 | 1 << 16;
	/** movieImportResultUsedMultipleTracks; the progress messages and operations (progressOpImportMovie, progressOpExportMovie). */
	private static final int usedMultipleTracks = 8, open = 0, update = 1, close = 2, importing = 11, exporting = 12;
	private static final short fnfErr = -43, ioErr = -36, paramErr = -50, couldNotResolveDataRef = -2000, invalidMedia = -2008,
			invalidTrack = -2009, invalidMovie = -2010, invalidTime = -2015, noMovieFound = -2048;
	private static final int codecUnimpErr = -8962, codecBadDataErr = -8969, badComponentInstance = 0x80008001, badComponentSelector = 0x80008002;
	/** The atoms of an importer's settings (sample duration and time scale, duration, dimensions, offset and limit), and of a MIME type list. */
	private static final int sdur = 0x73647572, dura = 0x64757261, dims = 0x64696d73, olim = 0x6f6c696d, mime = 0x6d696d65;

	/** The state of an importer instance: what is set on it. */
	static final class Importer {
		final String type, format;
		int sampleDuration = MovieFiles.STILL_DURATION, sampleTimeScale = MovieFiles.DEFAULT_TIME_SCALE, duration = -1;
		int width, height, description, mediaType, chunkSize, offset, limit, mediaFile, auxiliaryData, auxiliaryType, progressProc,
				refCon;
		boolean fromScrap;

		Importer(String type, String format) {
			this.type = type;
			this.format = format;
		}
	}

	/** The state of an exporter instance. */
	static final class Exporter {
		final String[] kind;
		int progressProc, refCon, description, descriptionType;
		/** The settings container set, as its bytes; null before any is set. */
		byte[] settings;

		Exporter(String[] kind) {
			this.kind = kind;
		}
	}

	private MovieImportExport() {
	}

	/** Defines the importers and exporters; called by Components. */
	static void define() {
		Components.define(eat, MooV, appl, IMPORT_FLAGS, "QuickTime Movie", () -> new Importer("MooV", null));
		for (int i = 0; i < STILLS.length; i++) {
			String[] s = STILLS[i];
			Components.define(eat, Movies.ostype(s[0]), appl, IMPORT_FLAGS, s[1].toUpperCase() + " image", () -> new Importer(s[0], s[1]));
		}
		for (int i = 0; i < EXPORTERS.length; i++) {
			String[] e = EXPORTERS[i];
			Components.define(spit, Movies.ostype(e[0]), appl, EXPORT_FLAGS, e[3] + " exporter", () -> new Exporter(e));
		}
	}

	private static Importer importer(int ci) {
		Object s = Components.state(ci);
		return s instanceof Importer ? (Importer)s : null;
	}

	private static Exporter exporter(int ci) {
		Object s = Components.state(ci);
		return s instanceof Exporter ? (Exporter)s : null;
	}

	/** Calls a progress proc, if there is one, as QuickTime calls a MovieProgressProc. */
	private static void progress(int proc, int refCon, int movie, int message, int operation, float fraction) {
		if (proc != 0)
			Closures.call(proc, new Object[] { Integer.valueOf(movie), Integer.valueOf(message), Integer.valueOf(operation),
					Integer.valueOf((int)(fraction * 65536)), Integer.valueOf(refCon) });
	}

	// ---- what is imported

	/** Returns the data of a data reference: a File for an alias ('alis'), the bytes of a handle ('hndl'); null if it names none. */
	private static Object dataOf(int dataRef, int dataRefType) {
		if (dataRefType == Movies.ostype("alis")) {
			File f = new File(Aliases.path(dataRef));
			return f.isFile() ? f : null;
		}
		if (dataRefType == Movies.ostype("hndl") && Memory.handleSize(dataRef) >= 4 && Memory.handleSize(Memory.getIntFromHandle(dataRef, 0)) >= 0)
			return Memory.handleBytes(Memory.getIntFromHandle(dataRef, 0));
		return null;
	}

	/** Returns the part of the data (a File or bytes) between the importer's offset and limit (0: the end). */
	private static Object part(Importer imp, Object data) throws IOException {
		if (imp.offset == 0 && imp.limit == 0)
			return data;
		if (data instanceof byte[]) {
			byte[] b = (byte[])data;
			return java.util.Arrays.copyOfRange(b, Math.min(imp.offset, b.length), imp.limit == 0 ? b.length : Math.min(imp.limit, b.length));
		}
		RandomAccessFile in = new RandomAccessFile((File)data, "r");
		try {
			byte[] b = new byte[(int)Math.max(0, (imp.limit == 0 ? in.length() : Math.min(imp.limit, in.length())) - imp.offset)];
			in.seek(imp.offset);
			in.readFully(b);
			return b;
		} finally {
			in.close();
		}
	}

	/** Decodes the data as an image of the format, or returns null if javax.imageio reads it as no such image. */
	private static BufferedImage image(Object data, String format) throws IOException {
		ImageReader r = MovieFiles.reader(data);
		if (r == null)
			return null;
		try {
			return r.getFormatName().equalsIgnoreCase(format) ? r.read(0) : null;
		} finally {
			MovieFiles.close(r);
		}
	}

	/** Returns whether the importer knows the data: a movie file's movie, or an image of its format. */
	private static boolean knows(Importer imp, Object data) {
		try {
			return imp.format == null ? MovieFiles.readMovie(data, 0) != null : image(data, imp.format) != null;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Reads what the importer imports from the data as a movie in the time scale
	 * given: the data's movie, or a movie of the image's one raw frame that lasts the
	 * duration set on the importer (movie time) or else its sample duration.
	 */
	private static Movies.MovieState source(Importer imp, Object data, int timeScale) throws IOException {
		if (imp.format == null)
			return MovieFiles.readMovie(data, 0);
		BufferedImage img = image(data, imp.format);
		if (img == null)
			return null;
		int w = img.getWidth(), h = img.getHeight();
		Movies.MovieState m = new Movies.MovieState();
		m.timeScale = timeScale;
		Movies.TrackState t = new Movies.TrackState(m);
		t.trackID = 1;
		t.enabled = true;
		t.width = w << 16;
		t.height = h << 16;
		Movies.MediaState md = new Movies.MediaState(t);
		md.type = vide;
		md.timeScale = imp.sampleTimeScale;
		byte[] d = MovieFiles.imageDescription(w, h, raw);
		MovieFiles.put(d, 82, 2, 32);
		md.descriptions.add(d);
		Movies.Sample s = new Movies.Sample();
		s.data = new byte[w * h * 4];
		for (int y = 0, i = 0; y < h; y++)
			for (int x = 0; x < w; x++, i += 4)
				MovieFiles.put(s.data, i, 4, img.getRGB(x, y));
		s.size = s.data.length;
		t.media = md;
		s.duration = imp.duration >= 0 ? (int)t.toMedia(imp.duration, 0x10000) : imp.sampleDuration;
		s.description = 1;
		md.add(s);
		m.tracks.add(t);
		t.insertEdit(0, (int)t.toMovie(s.duration, 0x10000), 0, 0x10000);
		return m;
	}

	// ---- placing tracks

	/**
	 * Places the span [from, from + duration) (source movie time) of a source track in
	 * a movie at a time: as a new track (added to the movie, with the source's track
	 * ID) with a copy of its media, or, with a target track, as samples added to the
	 * target's media and edits inserted into it. Returns the track placed into.
	 */
	private static Movies.TrackState place(Movies.TrackState src, Movies.MovieState dst, Movies.TrackState target, long from, long duration, int at) {
		Movies.TrackState t = target;
		Movies.MediaState sm = src.media, md;
		long offset = 0;
		int[] index = new int[sm == null ? 0 : sm.descriptions.size()];
		if (t == null) {
			t = new Movies.TrackState(dst);
			t.trackID = src.trackID;
			t.enabled = src.enabled;
			t.width = src.width;
			t.height = src.height;
			t.layer = src.layer;
			t.alternateGroup = src.alternateGroup;
			t.volume = src.volume;
			System.arraycopy(src.matrix, 0, t.matrix, 0, 9);
			t.userData.items.addAll(src.userData.items);
			dst.tracks.add(t);
			if (sm != null) {
				md = t.media = new Movies.MediaState(t);
				md.type = sm.type;
				md.manufacturer = sm.manufacturer;
				md.timeScale = sm.timeScale;
				md.language = sm.language;
				md.handlerName = sm.handlerName;
				md.userData.items.addAll(sm.userData.items);
			}
		} else
			offset = t.media.duration;
		md = t.media;
		for (int i = 0; i < index.length; i++) {
			index[i] = md.descriptions.indexOf(sm.descriptions.get(i)) + 1;
			for (int j = 0; index[i] == 0 && j < md.descriptions.size(); j++)
				if (java.util.Arrays.equals((byte[])sm.descriptions.get(i), (byte[])md.descriptions.get(j)))
					index[i] = j + 1;
			if (index[i] == 0) {
				md.descriptions.add(sm.descriptions.get(i));
				index[i] = md.descriptions.size();
			}
		}
		for (int i = 0; sm != null && i < sm.samples.size(); i++) {
			Movies.Sample s = (Movies.Sample)sm.samples.get(i), c = new Movies.Sample();
			c.data = s.data;
			c.source = s.source;
			c.offset = s.offset;
			c.size = s.size;
			c.duration = (int)((long)s.duration * md.timeScale / sm.timeScale);
			c.description = index[s.description - 1];
			c.sync = s.sync;
			md.add(c);
		}
		for (int i = 0; i < src.edits.size(); i++) {
			Movies.Edit e = (Movies.Edit)src.edits.get(i);
			long start = Math.max(e.trackTime, from), end = Math.min(e.trackTime + e.duration, from + duration);
			if (end <= start)
				continue;
			long mediaTime = e.mediaTime < 0 ? -1 : offset + (e.mediaTime + src.toMedia(start - e.trackTime, e.rate)) * md.timeScale / sm.timeScale;
			t.insertEdit(at + (int)((start - from) * dst.timeScale / src.movie.timeScale), (int)((end - start) * dst.timeScale / src.movie.timeScale),
					(int)mediaTime, e.rate);
		}
		return t;
	}

	/**
	 * Imports data into a movie: new tracks at a movie time, or the data's track of
	 * the target's media type into the target track.
	 */
	private static int importData(int ci, Object data, int theMovie, int targetTrack, int[] usedTrack, int atTime, int[] addedDuration,
			int[] outFlags) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		Object dst = Memory.object(theMovie), target = targetTrack == 0 ? null : Memory.object(targetTrack);
		if (!(dst instanceof Movies.MovieState))
			return invalidMovie;
		if (targetTrack != 0 && !(target instanceof Movies.TrackState && ((Movies.TrackState)target).media != null))
			return invalidTrack;
		if (data == null)
			return couldNotResolveDataRef;
		Movies.MovieState m = (Movies.MovieState)dst, src;
		progress(imp.progressProc, imp.refCon, m.id, open, importing, 0);
		try {
			src = source(imp, part(imp, data), m.timeScale);
			if (src == null)
				return imp.format == null ? noMovieFound : codecBadDataErr;
			int nextID = 1, placed = 0;
			for (int i = 0; i < m.tracks.size(); i++)
				nextID = Math.max(nextID, ((Movies.TrackState)m.tracks.get(i)).trackID + 1);
			usedTrack[0] = 0;
			for (int i = 0; i < src.tracks.size(); i++) {
				Movies.TrackState s = (Movies.TrackState)src.tracks.get(i), t;
				if (target != null && (s.media == null || s.media.type != ((Movies.TrackState)target).media.type || placed > 0))
					continue;
				t = place(s, m, (Movies.TrackState)target, 0, src.duration, atTime);
				if (target == null) {
					t.trackID = nextID++;
					t.id = Memory.register(t, 16);
					if (t.media != null)
						t.media.id = Memory.register(t.media, 16);
					if (imp.width != 0 && t.width != 0) {
						t.width = imp.width;
						t.height = imp.height;
					}
				}
				if (placed++ == 0)
					usedTrack[0] = t.id;
				progress(imp.progressProc, imp.refCon, m.id, update, importing, (i + 1f) / src.tracks.size());
			}
			if (placed == 0)
				return invalidMedia;
			addedDuration[0] = (int)((long)src.duration * m.timeScale / src.timeScale);
			outFlags[0] = placed > 1 ? usedMultipleTracks : 0;
			return 0;
		} catch (IOException e) {
			return ioErr;
		} catch (RuntimeException e) {
			return imp.format == null ? noMovieFound : codecBadDataErr;
		} finally {
			progress(imp.progressProc, imp.refCon, m.id, close, importing, 1);
		}
	}

	// ---- the importers

	public static int MovieImportFile(int ci, byte[] theFile, int theMovie, int targetTrack, int[] usedTrack, int atTime, int[] addedDuration,
			int inFlags, int[] outFlags) {
		File f = new File(Files.path(theFile));
		if (!f.isFile())
			return fnfErr;
		return importData(ci, f, theMovie, targetTrack, usedTrack, atTime, addedDuration, outFlags);
	}

	public static int MovieImportHandle(int ci, int dataH, int theMovie, int targetTrack, int[] usedTrack, int atTime, int[] addedDuration,
			int inFlags, int[] outFlags) {
		if (Memory.handleSize(dataH) < 0)
			return paramErr;
		return importData(ci, Memory.handleBytes(dataH), theMovie, targetTrack, usedTrack, atTime, addedDuration, outFlags);
	}

	public static int MovieImportDataRef(int ci, int dataRef, int dataRefType, int theMovie, int targetTrack, int[] usedTrack, int atTime,
			int[] addedDuration, int inFlags, int[] outFlags) {
		return importData(ci, dataOf(dataRef, dataRefType), theMovie, targetTrack, usedTrack, atTime, addedDuration, outFlags);
	}

	/** Finds an importer that knows the data a data reference names, and opens it. */
	public static short GetMovieImporterForDataRef(int dataRefType, int dataRef, int flags, int[] importer) {
		Object data = dataOf(dataRef, dataRefType);
		if (data == null)
			return couldNotResolveDataRef;
		for (int c = Components.find(0, eat, 0, 0, 0, 0); c != 0; c = Components.find(c, eat, 0, 0, 0, 0)) {
			importer[0] = Components.open(c);
			if (knows(importer(importer[0]), data))
				return 0;
			Components.CloseComponent(importer[0]);
		}
		importer[0] = 0;
		return Components.cantFindHandler;
	}

	/** Returns the file type of the first importer that knows a file's data, or 0 if none does. */
	static int fileType(File f) {
		for (int c = Components.find(0, eat, 0, 0, 0, 0); c != 0; c = Components.find(c, eat, 0, 0, 0, 0)) {
			int ci = Components.open(c);
			Importer imp = importer(ci);
			Components.CloseComponent(ci);
			if (knows(imp, f))
				return Movies.ostype(imp.type);
		}
		return 0;
	}

	/** Returns an instance of the 'MooV' importer, which imports the movie the scrap holds; 0 (noMovieFound) if it holds none. */
	public static int IsScrapMovie(int track) {
		Movies.fail(Movies.scrap == null ? noMovieFound : 0);
		return Movies.scrap == null ? 0 : Components.open(Components.find(0, eat, MooV, 0, 0, 0));
	}

	public static int MovieImportValidate(int ci, byte[] fileIn, int dataIn, byte[] valid) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		Object data = fileIn != null ? new File(Files.path(fileIn)) : Memory.handleSize(dataIn) >= 0 ? Memory.handleBytes(dataIn) : null;
		if (data == null || data instanceof File && !((File)data).isFile())
			return fileIn != null ? fnfErr : paramErr;
		try {
			valid[0] = (byte)(knows(imp, part(imp, data)) ? 1 : 0);
		} catch (IOException e) {
			return ioErr;
		}
		return 0;
	}

	/** The dialog is accepted: not canceled. */
	public static int MovieImportDoUserDialog(int ci, byte[] fileIn, int dataIn, byte[] canceled) {
		if (importer(ci) == null)
			return badComponentInstance;
		canceled[0] = 0;
		return 0;
	}

	public static int MovieImportGetFileType(int ci, int[] fileType) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		fileType[0] = Movies.ostype(imp.type);
		return 0;
	}

	/** Gives a new container of the MIME type of what the importer reads: a 'mime' atom holding its characters. */
	public static int MovieImportGetMIMETypeList(int ci, int[] mimeInfo) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		mimeInfo[0] = AtomContainers.newContainer();
		return AtomContainers.insert(mimeInfo[0], 0, mime, 1, 0, (imp.format == null ? "video/quicktime" : "image/" + imp.format).getBytes(), null);
	}

	public static int MovieImportSetSampleDuration(int ci, int duration, int timeScale) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.sampleDuration = duration;
		imp.sampleTimeScale = timeScale;
		return 0;
	}

	public static int MovieImportSetDuration(int ci, int duration) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.duration = duration;
		return 0;
	}

	public static int MovieImportSetDimensions(int ci, int width, int height) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.width = width;
		imp.height = height;
		return 0;
	}

	/** Keeps the sample description (a handle) and media type set; getting them gives them back. */
	public static int MovieImportSetSampleDescription(int ci, int desc, int mediaType) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.description = desc;
		imp.mediaType = mediaType;
		return 0;
	}

	/** Gives the sample description and media type set; before any is set, no description and the media type the importer makes. */
	public static int MovieImportGetSampleDescription(int ci, int[] desc, int[] mediaType) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		desc[0] = imp.description;
		mediaType[0] = imp.mediaType != 0 || imp.format == null ? imp.mediaType : vide;
		return 0;
	}

	public static int MovieImportSetChunkSize(int ci, int chunkSize) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.chunkSize = chunkSize;
		return 0;
	}

	/** Sets the part of the data that is imported: from the offset to the limit (0: the end). */
	public static int MovieImportSetOffsetAndLimit(int ci, int offset, int limit) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.offset = offset;
		imp.limit = limit;
		return 0;
	}

	public static int MovieImportSetFromScrap(int ci, byte fromScrap) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.fromScrap = fromScrap != 0;
		return 0;
	}

	public static int MovieImportSetMediaFile(int ci, int alias) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.mediaFile = alias;
		return 0;
	}

	public static int MovieImportSetAuxiliaryData(int ci, int data, int handleType) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.auxiliaryData = data;
		imp.auxiliaryType = handleType;
		return 0;
	}

	public static int MovieImportGetAuxiliaryDataType(int ci, int[] auxType) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		auxType[0] = imp.auxiliaryType;
		return 0;
	}

	/** Sets the progress proc (0: none) that importing calls. */
	public static int MovieImportSetProgressProc(int ci, int proc, int refcon) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		imp.progressProc = proc == -1 ? 0 : proc;
		imp.refCon = refcon;
		return 0;
	}

	/** Adds a root atom of a type holding the values, big-endian, to a container. */
	private static void put(int container, int type, int... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		b.asIntBuffer().put(values);
		AtomContainers.insert(container, 0, type, 1, 0, b.array(), null);
	}

	/** Returns the n values (big-endian) of a container's root atom of a type, or null if it holds no such atom of n values. */
	private static int[] values(int container, int type, int n) {
		byte[] d = AtomContainers.data(container, type, 1);
		if (d == null || d.length != n * 4)
			return null;
		int[] v = new int[n];
		ByteBuffer.wrap(d).asIntBuffer().get(v);
		return v;
	}

	/** Gives a new container of the importer's settings: its sample duration and time scale, duration, dimensions, offset and limit. */
	public static int MovieImportGetSettingsAsAtomContainer(int ci, int[] settings) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		int c = settings[0] = AtomContainers.newContainer();
		put(c, sdur, imp.sampleDuration, imp.sampleTimeScale);
		put(c, dura, imp.duration);
		put(c, dims, imp.width, imp.height);
		put(c, olim, imp.offset, imp.limit);
		return 0;
	}

	/** Sets each of the importer's settings that the container holds. */
	public static int MovieImportSetSettingsFromAtomContainer(int ci, int settings) {
		Importer imp = importer(ci);
		if (imp == null)
			return badComponentInstance;
		if (!Memory.isHandle(settings))
			return AtomContainers.invalidAtomContainerErr;
		int[] v;
		if ((v = values(settings, sdur, 2)) != null)
			MovieImportSetSampleDuration(ci, v[0], v[1]);
		if ((v = values(settings, dura, 1)) != null)
			MovieImportSetDuration(ci, v[0]);
		if ((v = values(settings, dims, 2)) != null)
			MovieImportSetDimensions(ci, v[0], v[1]);
		if ((v = values(settings, olim, 2)) != null)
			MovieImportSetOffsetAndLimit(ci, v[0], v[1]);
		return 0;
	}

	// ---- the exporters

	/**
	 * Exports a span of a movie, or of one of its tracks: a 'MooV' exporter gives the
	 * span flattened, an image exporter the frame that plays at its start.
	 */
	private static Object export(int ci, int theMovie, int theTrack, int start, int duration) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return Integer.valueOf(badComponentInstance);
		Object o = Memory.object(theMovie), track = theTrack == 0 ? null : Memory.object(theTrack);
		if (!(o instanceof Movies.MovieState))
			return Integer.valueOf(invalidMovie);
		if (theTrack != 0 && !(track instanceof Movies.TrackState))
			return Integer.valueOf(invalidTrack);
		Movies.MovieState m = (Movies.MovieState)o;
		progress(ex.progressProc, ex.refCon, m.id, open, exporting, 0);
		try {
			return ex.kind[1] == null ? flattened(ex, m, (Movies.TrackState)track, start, duration) : frame(ex, m, (Movies.TrackState)track, start);
		} catch (IOException e) {
			return Integer.valueOf(ioErr);
		} finally {
			progress(ex.progressProc, ex.refCon, m.id, close, exporting, 1);
		}
	}

	/** The span of the movie's tracks (or of the one track), as a movie of its own, flattened. */
	private static byte[] flattened(Exporter ex, Movies.MovieState m, Movies.TrackState only, int start, int duration) throws IOException {
		Movies.MovieState out = new Movies.MovieState();
		out.timeScale = m.timeScale;
		out.preferredRate = m.preferredRate;
		out.preferredVolume = m.preferredVolume;
		System.arraycopy(m.matrix, 0, out.matrix, 0, 9);
		out.userData.items.addAll(m.userData.items);
		for (int i = 0; i < m.tracks.size(); i++) {
			Movies.TrackState t = (Movies.TrackState)m.tracks.get(i);
			if (only == null || only == t)
				place(t, out, null, start, duration, 0);
			progress(ex.progressProc, ex.refCon, m.id, update, exporting, (i + 1f) / m.tracks.size());
		}
		Movies.retime(out);
		return MovieFiles.flatten(out, 0, false);
	}

	/** The frame that the movie's enabled video tracks (or the one track) play at a time, as an image file; an error code if none is there or no codec decodes it. */
	private static Object frame(Exporter ex, Movies.MovieState m, Movies.TrackState only, int time) throws IOException {
		for (int i = 0; i < m.tracks.size(); i++) {
			Movies.TrackState t = (Movies.TrackState)m.tracks.get(i);
			if (only != null ? only != t : !t.enabled || t.media == null || t.media.type != vide)
				continue;
			java.util.List played = Movies.samplesInMovie(t);
			for (int j = 0; j < played.size(); j++) {
				long[] x = (long[])played.get(j);
				if (time < x[0] || time >= x[0] + x[1])
					continue;
				Movies.Sample s = (Movies.Sample)t.media.samples.get((int)x[2]);
				BufferedImage img = Movies.image((byte[])t.media.descriptions.get(s.description - 1), s);
				if (img == null)
					return Integer.valueOf(codecUnimpErr);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, ex.kind[1], out);
				progress(ex.progressProc, ex.refCon, m.id, update, exporting, 1);
				return out.toByteArray();
			}
		}
		return Integer.valueOf(only != null && (only.media == null || only.media.type != vide) ? invalidTrack : invalidTime);
	}

	/** Writes what was exported to a file, or returns the error that came instead. */
	private static int toFile(Object exported, File f) {
		if (!(exported instanceof byte[]))
			return ((Integer)exported).intValue();
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write((byte[])exported);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return ioErr;
		}
		return 0;
	}

	/** Puts what was exported into a handle, or returns the error that came instead. */
	private static int toHandle(Object exported, int h) {
		if (!(exported instanceof byte[]))
			return ((Integer)exported).intValue();
		byte[] b = (byte[])exported;
		Memory.setHandleSize(h, b.length);
		Memory.write(Memory.deref(h), b, 0, b.length);
		return 0;
	}

	public static int MovieExportToFile(int ci, byte[] theFile, int theMovie, int onlyThisTrack, int startTime, int duration) {
		return toFile(export(ci, theMovie, onlyThisTrack, startTime, duration), new File(Files.path(theFile)));
	}

	public static int MovieExportToHandle(int ci, int dataH, int theMovie, int onlyThisTrack, int startTime, int duration) {
		if (Memory.handleSize(dataH) < 0)
			return paramErr;
		return toHandle(export(ci, theMovie, onlyThisTrack, startTime, duration), dataH);
	}

	/** Exports to the file an alias names, or into the handle a handle data reference holds. */
	public static int MovieExportToDataRef(int ci, int dataRef, int dataRefType, int theMovie, int onlyThisTrack, int startTime, int duration) {
		if (dataRefType == Movies.ostype("alis") && Memory.handleSize(dataRef) >= 0)
			return toFile(export(ci, theMovie, onlyThisTrack, startTime, duration), new File(Aliases.path(dataRef)));
		if (dataRefType == Movies.ostype("hndl") && Memory.handleSize(dataRef) >= 4 && Memory.handleSize(Memory.getIntFromHandle(dataRef, 0)) >= 0)
			return toHandle(export(ci, theMovie, onlyThisTrack, startTime, duration), Memory.getIntFromHandle(dataRef, 0));
		return couldNotResolveDataRef;
	}

	/**
	 * Converts a movie (or one of its tracks) to a file of a type with the exporter
	 * given, or else the exporter of the file type: all of its duration.
	 */
	public static short ConvertMovieToFile(int movie, int onlyTrack, byte[] where, int fileType, int creator, short scriptTag, short[] resID,
			int flags, int userComp) {
		Object m = Memory.object(movie);
		if (!(m instanceof Movies.MovieState))
			return invalidMovie;
		return exportWith(userComp, fileType, ci -> {
			if (resID != null)
				resID[0] = -1;
			return MovieExportToFile(ci, where, movie, onlyTrack, 0, ((Movies.MovieState)m).duration);
		});
	}

	/** Exports with the exporter given or else an instance of the type's exporter, closed after; cantFindHandler if there is none. */
	private static short exportWith(int userComp, int type, java.util.function.IntUnaryOperator export) {
		int ci = userComp != 0 ? userComp : Components.open(Components.find(0, spit, type, 0, 0, 0));
		if (ci == 0)
			return Components.cantFindHandler;
		try {
			return (short)export.applyAsInt(ci);
		} finally {
			if (userComp == 0)
				Components.CloseComponent(ci);
		}
	}

	/**
	 * Puts the movie into a handle of a type: a whole 'MooV' movie as
	 * PutMovieIntoHandle; else through the exporter given or that of the type, the
	 * span (of the track given) from start for dur, an image exporter the frame at start.
	 */
	public static short PutMovieIntoTypedHandle(int movie, int targetTrack, int handleType, int publicMovie, int start, int dur, int flags,
			int userComp) {
		if (handleType == MooV && targetTrack == 0)
			return Movies.PutMovieIntoHandle(movie, publicMovie);
		return exportWith(userComp, handleType, ci -> MovieExportToHandle(ci, publicMovie, movie, targetTrack, start, dur));
	}

	/** None of the exporters here has auxiliary data: they implement no such call (badComponentSelector). */
	public static int MovieExportGetAuxiliaryData(int ci, int dataH, int[] handleType) {
		return exporter(ci) == null ? badComponentInstance : badComponentSelector;
	}

	public static int MovieExportValidate(int ci, int theMovie, int onlyThisTrack, byte[] valid) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return badComponentInstance;
		Object m = Memory.object(theMovie), t = Memory.object(onlyThisTrack);
		if (!(m instanceof Movies.MovieState))
			return invalidMovie;
		boolean ok = ex.kind[1] == null;
		for (int i = 0; !ok && i < ((Movies.MovieState)m).tracks.size(); i++) {
			Movies.TrackState track = (Movies.TrackState)((Movies.MovieState)m).tracks.get(i);
			ok = (onlyThisTrack == 0 || track == t) && track.media != null && track.media.type == vide;
		}
		valid[0] = (byte)(ok ? 1 : 0);
		return 0;
	}

	/** The dialog is accepted: not canceled. */
	public static int MovieExportDoUserDialog(int ci, int theMovie, int onlyThisTrack, int startTime, int duration, byte[] canceled) {
		if (exporter(ci) == null)
			return badComponentInstance;
		canceled[0] = 0;
		return 0;
	}

	/** Sets the progress proc (0: none) that exporting calls. */
	public static int MovieExportSetProgressProc(int ci, int proc, int refcon) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return badComponentInstance;
		ex.progressProc = proc == -1 ? 0 : proc;
		ex.refCon = refcon;
		return 0;
	}

	public static int MovieExportSetSampleDescription(int ci, int desc, int mediaType) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return badComponentInstance;
		ex.description = desc;
		ex.descriptionType = mediaType;
		return 0;
	}

	/** Keeps the settings container's bytes: the exporter has no settings of its own, and gives back those set. */
	public static int MovieExportSetSettingsFromAtomContainer(int ci, int settings) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return badComponentInstance;
		if (!Memory.isHandle(settings))
			return AtomContainers.invalidAtomContainerErr;
		ex.settings = Memory.handleBytes(settings);
		return 0;
	}

	/** Gives a new container of the settings set; an empty one before any is set. */
	public static int MovieExportGetSettingsAsAtomContainer(int ci, int[] settings) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return badComponentInstance;
		settings[0] = AtomContainers.newContainer();
		return ex.settings == null ? 0 : toHandle(ex.settings, settings[0]);
	}

	public static int MovieExportGetFileNameExtension(int ci, int[] extension) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return badComponentInstance;
		extension[0] = Movies.ostype(ex.kind[2]);
		return 0;
	}

	public static int MovieExportGetShortFileTypeString(int ci, byte[] typeString) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return badComponentInstance;
		byte[] s = ex.kind[3].getBytes();
		typeString[0] = (byte)s.length;
		System.arraycopy(s, 0, typeString, 1, s.length);
		return 0;
	}

	/** The media type the exporter takes: none for a movie exporter, which takes the whole movie; video for an image exporter. */
	public static int MovieExportGetSourceMediaType(int ci, int[] mediaType) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return badComponentInstance;
		mediaType[0] = ex.kind[1] == null ? 0 : vide;
		return 0;
	}

	public static int MovieExportGetCreatorType(int ci, int[] creator) {
		Exporter ex = exporter(ci);
		if (ex == null)
			return badComponentInstance;
		creator[0] = Movies.ostype(ex.kind[4]);
		return 0;
	}
}

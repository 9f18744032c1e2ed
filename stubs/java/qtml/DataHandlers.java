package qtml;

/**
 * Stand-in for QuickTime's data references and data handlers. A data reference
 * is a handle and a type: an alias record ('alis', see {@link Aliases}), a
 * handle that holds the handle of the data ('hndl'), or a URL as a C string
 * ('url '). The data handlers are components of type 'dhlr' whose subtype is
 * the kind of data reference they read; the URL data handler reads a URL that
 * has a scheme. GetDataHandler opens an instance of the one that fits. A movie's default data reference is an alias to the file it was
 * opened from or created in, or what was set. The samples of a media are kept
 * in the movie's own storage (a saved movie is self-contained), so a media's
 * one data reference is its movie's default one, a self reference.
 */
public final class DataHandlers {
	private static final int kDataHandler = Movies.ostype("dhlr"), kApple = Movies.ostype("appl");
	private static final int kAlias = Movies.ostype("alis"), kHandle = Movies.ostype("hndl"), kURL = Movies.ostype("url ");
	/** dataRefSelfReference: the data is in the movie's own storage. */
	private static final int dataRefSelfReference = 1;
	private static final short badDataRefIndex = -2050;

	static {
		Components.define(kDataHandler, kAlias, kApple, 0, "Alias Data Handler", Object::new);
		Components.define(kDataHandler, kHandle, kApple, 0, "Handle Data Handler", Object::new);
		Components.define(kDataHandler, kURL, kApple, 0, "URL Data Handler", Object::new);
	}

	private DataHandlers() {
	}

	/** Makes the movie's default data reference an alias to its file. */
	static void setDefault(Movies.MovieState m, java.io.File f) {
		byte[] spec = new byte[262];
		int[] alias = new int[1];
		Files.spec(f.getPath(), spec);
		Aliases.QTNewAlias(spec, alias, (byte)1);
		m.dataRef = Memory.handleBytes(alias[0]);
		m.dataRefType = kAlias;
		Memory.disposeHandle(alias[0]);
	}

	/** Returns a new handle holding the bytes of a movie's default data reference (none: 0), and its type. */
	private static short defaultDataRef(Movies.MovieState m, int[] dataRef, int[] type) {
		dataRef[0] = m.dataRef == null ? 0 : Memory.newHandle(m.dataRef.length);
		if (m.dataRef != null)
			Memory.write(Memory.deref(dataRef[0]), m.dataRef, 0, m.dataRef.length);
		type[0] = m.dataRefType;
		return Movies.fail((short)0);
	}

	public static short GetMovieDefaultDataRef(int movie, int[] dataRef, int[] type) {
		Object m = Memory.object(movie);
		return m instanceof Movies.MovieState ? defaultDataRef((Movies.MovieState)m, dataRef, type) : Movies.fail(Movies.invalidMovie);
	}

	public static short SetMovieDefaultDataRef(int movie, int dataRef, int dataRefType) {
		Object m = Memory.object(movie);
		if (!(m instanceof Movies.MovieState))
			return Movies.fail(Movies.invalidMovie);
		if (Memory.handleSize(dataRef) < 0)
			return Movies.fail(Movies.paramErr);
		((Movies.MovieState)m).dataRef = Memory.handleBytes(dataRef);
		((Movies.MovieState)m).dataRefType = dataRefType;
		return Movies.fail((short)0);
	}

	/** A movie needs a time table when its data is not all local: when its default data reference is a URL. */
	public static short QTMovieNeedsTimeTable(int movie, byte[] needsIt) {
		Object m = Memory.object(movie);
		if (!(m instanceof Movies.MovieState))
			return Movies.fail(Movies.invalidMovie);
		needsIt[0] = (byte)(((Movies.MovieState)m).dataRefType == kURL ? 1 : 0);
		return Movies.fail((short)0);
	}

	/** Returns a media's data reference at the index: its movie's default one (the only one), a self reference. */
	public static short GetMediaDataRef(int media, short index, int[] dataRef, int[] type, int[] attributes) {
		Object md = Memory.object(media);
		if (!(md instanceof Movies.MediaState))
			return Movies.fail(Movies.invalidMedia);
		if (index != 1)
			return Movies.fail(badDataRefIndex);
		attributes[0] = dataRefSelfReference;
		return defaultDataRef(((Movies.MediaState)md).track.movie, dataRef, type);
	}

	/**
	 * Returns an instance of the data handler component for a data reference of a
	 * type, which its caller closes, or 0 if none reads it.
	 */
	public static int GetDataHandler(int dataRef, int type, int flags) {
		String url = type == kURL ? new String(Memory.handleBytes(dataRef), java.nio.charset.StandardCharsets.ISO_8859_1) : "";
		if (type == 0 || type == kURL && !url.matches("(?s)[A-Za-z][-+.A-Za-z0-9]*:.*"))
			return 0;
		return Components.open(Components.find(0, kDataHandler, type, 0, 0, 0));
	}
}

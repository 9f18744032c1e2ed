package qtml;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for QuickTime's media handler components and the Movie Toolbox's
 * sound description extensions. A media's handler is an instance of the
 * component of type 'mhlr' whose subtype is the media type (defined here when a
 * media of that type first asks for one); it is opened once for the media and
 * holds what is set on it: graphics mode and op color (ditherCopy and black, as
 * the vmhd that {@link MovieFiles} writes), sound balance, a text sample hilite
 * and the text sample data set for the samples to come, sprite properties set
 * and action variables. A text sample is its text's length (16 bits,
 * big-endian) and its characters, then 'hlit' (hilite start and end), 'hclr'
 * (hilite color) and 'dlay' (scroll delay) atoms when they are set; the text
 * description holds the other arguments. A sprite sample is a QT atom
 * container: 'sprt' atoms (the sprite IDs) whose children are the sprite's
 * properties (atoms of the property's type: matrix 1, visible 4, layer 5,
 * graphics mode 6, image index 100, big-endian) and its 'name', and an 'imct'
 * atom whose 'imag' atoms (the image indexes) hold the image's 'imda' (an image
 * description, big-endian, then the image's bytes), 'name', 'imgr' (group ID)
 * and 'imrg' (registration point). The sprite sample shown is the one that
 * plays at the movie's time; a property set overrides the sample's; a sprite is
 * hit where its image's bounds through its matrix, the track's and the movie's
 * hold the point. Video statistics are the frame rate since the last reset: the
 * samples that the movie's time passed over the wall time elapsed. A sound
 * description's extensions are atoms (big-endian) after its fixed part.
 */
public final class MediaHandlers {
	private static final int kHandler = Movies.ostype("mhlr"), kApple = Movies.ostype("appl");
	private static final int ditherCopy = 0x40;
	/** TextMediaFindNextText's flags. */
	private static final int findTextEdgeOK = 1, findTextCaseSensitive = 2, findTextReverseSearch = 4, findTextWrapAround = 8,
			findTextUseOffset = 16;
	private static final int kSprite = Movies.ostype("sprt"), kImages = Movies.ostype("imct"), kImage = Movies.ostype("imag"),
			kImageData = Movies.ostype("imda"), kName = Movies.ostype("name");

	/** A media handler's state. */
	private static final class Handler {
		Movies.MediaState media;
		int graphicsMode = ditherCopy, statisticsTime;
		byte[] opColor = new byte[6];
		short balance;
		long statisticsNanos = System.nanoTime();
		/** The hilite of a text sample: {sample time, start, end}, and its color. */
		int[] hilite;
		byte[] hiliteColor;
		/** The text sample data set ('drpo', 'drpt', ...) by type. */
		final Map textData = new HashMap();
		/** Sprite properties set: by sprite ID, by property type, in native order. */
		final Map sprites = new HashMap();
		final Map variables = new HashMap();
	}

	private MediaHandlers() {
	}

	/** Returns the handler state of a media handler instance, or null. */
	private static Handler handler(int mh) {
		Object o = Components.state(mh);
		return o instanceof Handler ? (Handler)o : null;
	}

	/** Returns the media handler of a media, opening it the first time. */
	public static int GetMediaHandler(int media) {
		Object o = Memory.object(media);
		if (!(o instanceof Movies.MediaState)) {
			Movies.fail(Movies.invalidMedia);
			return 0;
		}
		Movies.MediaState md = (Movies.MediaState)o;
		if (md.handler == 0) {
			int component = Components.find(0, kHandler, md.type, 0, 0, 0);
			if (component == 0)
				component = Components.define(kHandler, md.type, kApple, 0, md.handlerName, Handler::new);
			md.handler = Components.open(component);
			handler(md.handler).media = md;
		}
		Movies.fail((short)0);
		return md.handler;
	}

	// ---- visual media

	public static int MediaSetGraphicsMode(int mh, int gm, byte[] rgb) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		h.graphicsMode = gm;
		h.opColor = rgb.clone();
		return 0;
	}

	public static int MediaGetGraphicsMode(int mh, int[] gm, byte[] rgb) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		gm[0] = h.graphicsMode;
		System.arraycopy(h.opColor, 0, rgb, 0, 6);
		return 0;
	}

	/** The track is opaque when its graphics mode copies: srcCopy or ditherCopy. */
	public static int MediaGetTrackOpaque(int mh, byte[] opaque) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		opaque[0] = (byte)(h.graphicsMode == 0 || h.graphicsMode == ditherCopy ? 1 : 0);
		return 0;
	}

	public static int VideoMediaResetStatistics(int mh) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		h.statisticsTime = h.media.track.movie.time();
		h.statisticsNanos = System.nanoTime();
		return 0;
	}

	/** Returns the frames per second (Fixed) since the last reset: the samples that began between its movie time and now. */
	public static int VideoMediaGetStatistics(int mh) {
		Handler h = handler(mh);
		if (h == null)
			return 0;
		int now = h.media.track.movie.time(), frames = 0;
		List samples = Movies.samplesInMovie(h.media.track);
		for (int i = 0; i < samples.size(); i++) {
			long t = ((long[])samples.get(i))[0];
			if (t >= Math.min(h.statisticsTime, now) && t < Math.max(h.statisticsTime, now))
				frames++;
		}
		double seconds = (System.nanoTime() - h.statisticsNanos) / 1e9;
		return seconds <= 0 ? 0 : (int)(frames / seconds * 65536);
	}

	// ---- sound (and MPEG) media

	public static int MediaGetSoundBalance(int mh, short[] balance) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		balance[0] = h.balance;
		return 0;
	}

	public static int MediaSetSoundBalance(int mh, short balance) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		h.balance = balance;
		return 0;
	}

	// ---- text media

	/**
	 * Adds a text sample at the media's end, described by a text description of the
	 * arguments; its media time is returned in sampleTime[0].
	 */
	public static int TextMediaAddTextSample(int mh, int textPtr, int textLength, short font, short size, short face, byte[] textColor,
			byte[] backColor, short justification, byte[] textBox, int displayFlags, int scrollDelay, short hiliteStart, short hiliteEnd,
			byte[] hiliteColor, int duration, int[] sampleTime) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		ByteBuffer s = ByteBuffer.allocate(2 + textLength + 48).putShort((short)textLength).put(Memory.bytes(textPtr, textLength));
		if (hiliteStart != hiliteEnd)
			s.putInt(16).putInt(Movies.ostype("hlit")).putInt(hiliteStart).putInt(hiliteEnd).putInt(14).putInt(Movies.ostype("hclr"))
					.put(bigEndian(hiliteColor));
		if (scrollDelay != 0)
			s.putInt(12).putInt(Movies.ostype("dlay")).putInt(scrollDelay);
		byte[] d = new byte[58];
		Memory.set(d, 0, 4, d.length);
		Memory.set(d, 4, 4, Movies.ostype("text"));
		Memory.set(d, 14, 2, 1);
		Memory.set(d, 16, 4, displayFlags);
		Memory.set(d, 20, 4, justification);
		System.arraycopy(backColor, 0, d, 24, 6);
		System.arraycopy(textBox, 0, d, 30, 8);
		Memory.set(d, 46, 2, font);
		d[48] = (byte)face;
		Memory.set(d, 50, 2, size);
		System.arraycopy(textColor, 0, d, 52, 6);
		int data = Memory.newHandle(s.position()), desc = Memory.newHandle(d.length);
		Memory.write(Memory.deref(data), s.array(), 0, s.position());
		Memory.write(Memory.deref(desc), d, 0, d.length);
		short err = Movies.AddMediaSample(h.media.id, data, 0, s.position(), duration, desc, 1, (short)0, sampleTime);
		Memory.disposeHandle(data);
		Memory.disposeHandle(desc);
		return err;
	}

	/** Returns the shorts of native-order bytes (an RGBColor) big-endian. */
	private static byte[] bigEndian(byte[] shorts) {
		byte[] b = new byte[shorts.length];
		for (int i = 0; i + 1 < b.length; i += 2) {
			b[i] = shorts[i + 1];
			b[i + 1] = shorts[i];
		}
		return b;
	}

	/** Returns the text of a text sample. */
	private static String text(Movies.MediaState md, int index) {
		try {
			byte[] b = ((Movies.Sample)md.samples.get(index)).bytes();
			int n = b.length < 2 ? 0 : Math.min((b[0] & 0xff) << 8 | (b[1] & 0xff), b.length - 2);
			return new String(b, 2, n, StandardCharsets.ISO_8859_1);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/**
	 * Finds text in the samples that the track plays, from the one at the movie
	 * time (itself with findTextEdgeOK or findTextUseOffset, from the offset given
	 * with the latter), forward or backward, wrapping around if asked. Returns the
	 * movie time and duration of the sample and the offset of the text in it;
	 * the time is -1 if the text is not found.
	 */
	public static int TextMediaFindNextText(int mh, int text, int size, short flags, int startTime, int[] foundTime, int[] foundDuration,
			int[] offset) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		String what = new String(Memory.bytes(text, size), StandardCharsets.ISO_8859_1);
		boolean cased = (flags & findTextCaseSensitive) != 0, reverse = (flags & findTextReverseSearch) != 0;
		List samples = Movies.samplesInMovie(h.media.track);
		if (reverse)
			Collections.reverse(samples);
		int first = 0, n = samples.size(), from = (flags & findTextUseOffset) != 0 ? offset[0] : 0;
		while (first < n && (reverse ? ((long[])samples.get(first))[0] > startTime
				: ((long[])samples.get(first))[0] + ((long[])samples.get(first))[1] <= startTime))
			first++;
		if (first < n && ((long[])samples.get(first))[0] <= startTime && (flags & (findTextEdgeOK | findTextUseOffset)) == 0)
			first++;
		foundTime[0] = -1;
		for (int k = 0; k < n; k++, from = 0) {
			int j = first + k;
			if (j >= n && (flags & findTextWrapAround) == 0)
				break;
			long[] s = (long[])samples.get(j % n);
			String in = text(h.media, (int)s[2]);
			int at = cased ? in.indexOf(what, from) : in.toLowerCase().indexOf(what.toLowerCase(), from);
			if (at >= 0) {
				foundTime[0] = (int)s[0];
				foundDuration[0] = (int)s[1];
				offset[0] = at;
				break;
			}
		}
		return 0;
	}

	public static int TextMediaHiliteTextSample(int mh, int sampleTime, short hiliteStart, short hiliteEnd, byte[] rgb) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		h.hilite = new int[] { sampleTime, hiliteStart, hiliteEnd };
		h.hiliteColor = rgb.clone();
		return 0;
	}

	/** Sets data of a type ('drpo' drop shadow offset, 'drpt' its translucency, ...) for the text samples to come. */
	public static int TextMediaSetTextSampleData(int mh, int[] data, int dataType) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		h.textData.put(Integer.valueOf(dataType), Integer.valueOf(data[0]));
		return 0;
	}

	// ---- sound description extensions

	/** Returns where the extensions of a sound description (native order) start: after its version's fixed part. */
	private static int extensions(int desc) {
		int version = Memory.getShortFromHandle(desc, 16);
		return version == 1 ? 52 : version == 2 ? 72 : 36;
	}

	/** Returns the offset of the extension atom of a type in a sound description, or -1. */
	private static int findExtension(int desc, int type) {
		byte[] b = Memory.handleBytes(desc);
		for (int off = extensions(desc); off + 8 <= b.length && MovieFiles.i32(b, off) >= 8; off += MovieFiles.i32(b, off))
			if (MovieFiles.i32(b, off + 4) == type)
				return off;
		return -1;
	}

	/** Appends an extension atom of the type, holding a copy of the handle's bytes, to the sound description. */
	public static short AddSoundDescriptionExtension(int desc, int extension, int type) {
		if (Memory.handleSize(desc) < 36 || Memory.handleSize(extension) < 0)
			return Movies.paramErr;
		byte[] data = Memory.handleBytes(extension);
		int size = Math.max(Memory.handleSize(desc), extensions(desc));
		Memory.setHandleSize(desc, size + 8 + data.length);
		Memory.write(Memory.deref(desc) + size, ByteBuffer.allocate(8).putInt(8 + data.length).putInt(type).array(), 0, 8);
		Memory.write(Memory.deref(desc) + size + 8, data, 0, data.length);
		Memory.set(Memory.deref(desc), 4, size + 8 + data.length);
		return 0;
	}

	public static short RemoveSoundDescriptionExtension(int desc, int type) {
		int at = Memory.handleSize(desc) < 36 ? -1 : findExtension(desc, type);
		if (at < 0)
			return Movies.paramErr;
		byte[] b = Memory.handleBytes(desc);
		int size = MovieFiles.i32(b, at);
		Memory.write(Memory.deref(desc) + at, b, at + size, b.length - at - size);
		Memory.setHandleSize(desc, b.length - size);
		Memory.set(Memory.deref(desc), 4, b.length - size);
		return 0;
	}

	/** Returns a new handle with the data of the sound description's extension of the type. */
	public static short GetSoundDescriptionExtension(int desc, int[] extension, int type) {
		int at = Memory.handleSize(desc) < 36 ? -1 : findExtension(desc, type);
		if (at < 0)
			return Movies.paramErr;
		byte[] b = Memory.handleBytes(desc);
		extension[0] = Memory.newHandle(MovieFiles.i32(b, at) - 8);
		Memory.write(Memory.deref(extension[0]), b, at + 8, MovieFiles.i32(b, at) - 8);
		return 0;
	}
}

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
 * hit where its image's bounds through its matrix (in display coordinates, then
 * the track's and the movie's) hold the point. Video statistics are the frame rate since the last reset: the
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
			md.handler = Components.open(component, md);
			if (handler(md.handler) != null)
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
					.put(flip(hiliteColor, new int[] { 2 }, 0));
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

	// ---- sprite media

	/** The sprite properties (matrix, visible, layer, graphics mode, image index) and their fields' widths, for byte order. */
	private static final int[][] PROPERTIES = { { 1, 4 }, { 4, 2 }, { 5, 2 }, { 6, 4, 2, 2, 2 }, { 100, 2 } };
	/** The hit test flags: spriteHitTestInvisibleSprites, spriteHitTestLocInDisplayCoordinates. */
	private static final int spriteHitTestInvisibleSprites = 4, spriteHitTestLocInDisplayCoordinates = 16;

	/** Returns a copy of b with each field reversed, of the widths given in turn (repeated): big-endian to native and back. */
	private static byte[] flip(byte[] b, int[] widths, int first) {
		byte[] d = b.clone();
		for (int i = first, off = 0; off < d.length; off += widths[i], i = i + 1 < widths.length ? i + 1 : first)
			for (int x = off, y = Math.min(off + widths[i], d.length) - 1; x < y; x++, y--) {
				byte t = d[x];
				d[x] = d[y];
				d[y] = t;
			}
		return d;
	}

	/**
	 * Returns a new handle (a QT atom container) with the sprite sample that plays
	 * at the movie's time (before the first, the first; past the last, the last), and
	 * its number (from 1) in number[0]; 0 if the track plays none.
	 */
	private static int shown(Handler h, int[] number) {
		List l = Movies.samplesInMovie(h.media.track);
		int now = h.media.track.movie.time();
		long[] s = null;
		for (int i = 0; i < l.size() && (s == null || ((long[])l.get(i))[0] <= now); i++)
			s = (long[])l.get(i);
		if (s == null)
			return 0;
		number[0] = (int)s[2] + 1;
		byte[] b;
		try {
			b = ((Movies.Sample)h.media.samples.get((int)s[2])).bytes();
		} catch (java.io.IOException e) {
			return 0;
		}
		int c = Memory.newHandle(b.length);
		Memory.write(Memory.deref(c), b, 0, b.length);
		return c;
	}

	/** Returns the data of the child of a type and ID of an atom of a container, or null. */
	private static byte[] leaf(int c, int parent, int type, int id) {
		int atom = c == 0 || parent < 0 ? 0 : AtomContainers.QTFindChildByID(c, parent, type, id, null);
		int[] size = new int[1], data = new int[1];
		if (atom == 0 || AtomContainers.QTGetAtomDataPtr(c, atom, size, data) != 0)
			return null;
		return Memory.bytes(data[0], size[0]);
	}

	/** Returns the atom of the sprite with the ID in a sprite sample, or -1. */
	private static int sprite(int c, int spriteID) {
		int atom = c == 0 ? 0 : AtomContainers.QTFindChildByID(c, 0, kSprite, spriteID, null);
		return atom == 0 ? -1 : atom;
	}

	/** Returns the atom of the image with the index in a sprite sample, or -1. */
	private static int image(int c, int index) {
		int images = c == 0 ? 0 : AtomContainers.QTFindChildByID(c, 0, kImages, 1, null);
		int atom = images == 0 ? 0 : AtomContainers.QTFindChildByID(c, images, kImage, index, null);
		return atom == 0 ? -1 : atom;
	}

	/** Work on a sprite media handler and its shown sample (a container handle, 0 for none) and the sample's number. */
	private interface OnShown {
		int on(Handler h, int c, int number);
	}

	/** Does work on the sample a sprite handler shows, which is disposed of after; badComponentInstance if mh is no handler. */
	private static int onShown(int mh, OnShown w) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		int[] number = new int[1];
		int c = shown(h, number);
		try {
			return w.on(h, c, number[0]);
		} finally {
			Memory.disposeHandle(c);
		}
	}

	/** Returns a sprite's property in native order: the one set, else its sample's; null if it has none. */
	private static byte[] property(Handler h, int c, int spriteID, int type) {
		Map set = (Map)h.sprites.get(Integer.valueOf(spriteID));
		if (set != null && set.containsKey(Integer.valueOf(type)))
			return (byte[])set.get(Integer.valueOf(type));
		byte[] b = leaf(c, sprite(c, spriteID), type, 1);
		for (int i = 0; b != null && i < PROPERTIES.length; i++)
			if (PROPERTIES[i][0] == type)
				return flip(b, PROPERTIES[i], 1);
		return b;
	}

	/** Copies data, if any, into out; cannotFindAtomErr if there is none. */
	private static int copy(byte[] data, byte[] out) {
		if (data == null)
			return AtomContainers.cannotFindAtomErr;
		System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
		return 0;
	}

	private static int setProperty(int mh, int spriteID, int type, byte[] data) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		((Map)h.sprites.computeIfAbsent(Integer.valueOf(spriteID), k -> new HashMap())).put(Integer.valueOf(type), data);
		return 0;
	}

	public static int SpriteMediaSetSpriteProperty(int mh, int spriteID, int type, byte[] data) {
		return setProperty(mh, spriteID, type, data.clone());
	}

	public static int SpriteMediaSetSpriteProperty(int mh, int spriteID, int type, short data) {
		byte[] b = new byte[2];
		Memory.set(b, 0, 2, data);
		return setProperty(mh, spriteID, type, b);
	}

	public static int SpriteMediaGetSpriteProperty(int mh, int spriteID, int type, byte[] data) {
		return onShown(mh, (h, c, n) -> copy(property(h, c, spriteID, type), data));
	}

	public static int SpriteMediaGetSpriteProperty(int mh, int spriteID, int type, short[] data) {
		byte[] b = new byte[2];
		int err = SpriteMediaGetSpriteProperty(mh, spriteID, type, b);
		data[0] = (short)Memory.get(b, 0, 2);
		return err;
	}

	/**
	 * Whether a visible sprite (any, with spriteHitTestInvisibleSprites) is hit at a
	 * point: its image's bounds through its matrix (and the track's and movie's,
	 * with spriteHitTestLocInDisplayCoordinates) hold it.
	 */
	private static boolean hit(Handler h, int c, int spriteID, int flags, int point) {
		byte[] visible = property(h, c, spriteID, 4), index = property(h, c, spriteID, 100), matrix = property(h, c, spriteID, 1);
		byte[] imda = index == null ? null : leaf(c, image(c, (short)Memory.get(index, 0, 2)), kImageData, 1);
		if (imda == null || (flags & spriteHitTestInvisibleSprites) == 0 && (visible == null || Memory.get(visible, 0, 2) == 0))
			return false;
		int[] m = Movies.identity();
		for (int i = 0; matrix != null && i < 9; i++)
			m[i] = (int)Memory.get(matrix, i * 4, 4);
		java.awt.geom.Rectangle2D r = Movies.transform(m, new java.awt.Rectangle(MovieFiles.i16(imda, 32), MovieFiles.i16(imda, 34)));
		if ((flags & spriteHitTestLocInDisplayCoordinates) != 0)
			r = Movies.transform(h.media.track.movie.matrix, Movies.transform(h.media.track.matrix, r));
		return r.contains((short)point, point >> 16);
	}

	/** Returns the ID of the front-most sprite (lowest layer, then first) hit at the point, or 0. */
	public static int SpriteMediaHitTestAllSprites(int mh, int flags, int point, int[] spriteID) {
		return onShown(mh, (h, c, number) -> {
			int n = c == 0 ? 0 : AtomContainers.QTCountChildrenOfType(c, 0, kSprite), front = Integer.MAX_VALUE;
			int[] id = new int[1];
			spriteID[0] = 0;
			for (short i = 1; i <= n; i++) {
				AtomContainers.QTFindChildByIndex(c, 0, kSprite, i, id);
				byte[] layer = property(h, c, id[0], 5);
				int l = layer == null ? 0 : (short)Memory.get(layer, 0, 2);
				if (l < front && hit(h, c, id[0], flags, point)) {
					front = l;
					spriteID[0] = id[0];
				}
			}
			return 0;
		});
	}

	public static int SpriteMediaHitTestOneSprite(int mh, int spriteID, int flags, int point, byte[] isHit) {
		return onShown(mh, (h, c, n) -> {
			isHit[0] = (byte)(hit(h, c, spriteID, flags, point) ? 1 : 0);
			return 0;
		});
	}

	/** Counts the children of a type of the shown sprite sample's root (parentType 0) or of its child of parentType. */
	private static int count(int mh, int parentType, int type, short[] n) {
		return onShown(mh, (h, c, number) -> {
			int parent = c == 0 || parentType == 0 ? 0 : AtomContainers.QTFindChildByID(c, 0, parentType, 1, null);
			n[0] = c == 0 || parentType != 0 && parent == 0 ? 0 : AtomContainers.QTCountChildrenOfType(c, parent, type);
			return 0;
		});
	}

	public static int SpriteMediaCountSprites(int mh, short[] n) {
		return count(mh, 0, kSprite, n);
	}

	public static int SpriteMediaCountImages(int mh, short[] n) {
		return count(mh, kImages, kImage, n);
	}

	/** Copies the image description of an image of the shown sample into a handle, in native order. */
	public static int SpriteMediaGetIndImageDescription(int mh, short index, int desc) {
		return onShown(mh, (h, c, n) -> {
			byte[] imda = leaf(c, image(c, index), kImageData, 1);
			if (imda == null || imda.length < 4)
				return AtomContainers.cannotFindAtomErr;
			byte[] d = Movies.description(java.util.Arrays.copyOf(imda, MovieFiles.i32(imda, 0)), Movies.ostype("vide"), true);
			Memory.setHandleSize(desc, d.length);
			Memory.write(Memory.deref(desc), d, 0, d.length);
			return 0;
		});
	}

	public static int SpriteMediaGetDisplayedSampleNumber(int mh, int[] number) {
		return onShown(mh, (h, c, n) -> {
			number[0] = n;
			return 0;
		});
	}

	/** Copies the 'name' of a sprite (image false: by index) or image (by index) of the shown sample into a Pascal string. */
	private static int name(int mh, int index, boolean image, byte[] name) {
		return onShown(mh, (h, c, n) -> {
			int atom = c == 0 ? 0 : image ? image(c, index) : AtomContainers.QTFindChildByIndex(c, 0, kSprite, (short)index, null);
			byte[] b = leaf(c, atom == 0 ? -1 : atom, kName, 1);
			if (b == null)
				return AtomContainers.cannotFindAtomErr;
			name[0] = (byte)Math.min(b.length, Math.min(255, name.length - 1));
			System.arraycopy(b, 0, name, 1, name[0] & 0xff);
			return 0;
		});
	}

	public static int SpriteMediaGetSpriteName(int mh, int spriteIndex, byte[] name) {
		return name(mh, spriteIndex, false, name);
	}

	public static int SpriteMediaGetImageName(int mh, short imageIndex, byte[] name) {
		return name(mh, imageIndex, true, name);
	}

	public static int SpriteMediaSpriteIndexToID(int mh, short index, int[] spriteID) {
		return onShown(mh, (h, c, n) -> c != 0 && AtomContainers.QTFindChildByIndex(c, 0, kSprite, index, spriteID) != 0 ? 0
				: AtomContainers.cannotFindAtomErr);
	}

	public static int SpriteMediaSpriteIDToIndex(int mh, int spriteID, short[] index) {
		return onShown(mh, (h, c, n) -> c != 0 && AtomContainers.QTFindChildByID(c, 0, kSprite, spriteID, index) != 0 ? 0
				: AtomContainers.cannotFindAtomErr);
	}

	public static int SpriteMediaSetActionVariable(int mh, int variableID, float[] value) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		h.variables.put(Integer.valueOf(variableID), Float.valueOf(value[0]));
		return 0;
	}

	/** Returns an action variable's value; one never set is 0. */
	public static int SpriteMediaGetActionVariable(int mh, int variableID, float[] value) {
		Handler h = handler(mh);
		if (h == null)
			return Components.badComponentInstance;
		value[0] = ((Float)h.variables.getOrDefault(Integer.valueOf(variableID), Float.valueOf(0))).floatValue();
		return 0;
	}

	/** Returns an image's property of the shown sample (registration point 1000 'imrg', group ID 1001 'imgr') in native order. */
	public static int SpriteMediaGetIndImageProperty(int mh, short index, int type, byte[] data) {
		return onShown(mh, (h, c, n) -> {
			byte[] b = type != 1000 && type != 1001 ? null : leaf(c, image(c, index), Movies.ostype(type == 1000 ? "imrg" : "imgr"), 1);
			return copy(b == null ? null : flip(b, new int[] { 4 }, 0), data);
		});
	}

	public static int SpriteMediaGetIndImageProperty(int mh, short index, int type, int[] data) {
		byte[] b = new byte[4];
		int err = SpriteMediaGetIndImageProperty(mh, index, type, b);
		data[0] = (int)Memory.get(b, 0, 4);
		return err;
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

	// ---- a media's property atom and input map; a 3D media's named objects and renderers

	/**
	 * Returns a new atom container of a media's properties: the stand-in keeps none
	 * (the library sets none), so it is empty; invalidMedia for what is no media.
	 */
	public static short GetMediaPropertyAtom(int media, int[] propertyAtom) {
		return emptyContainer(Memory.object(media) instanceof Movies.MediaState, propertyAtom);
	}

	/** Returns a new atom container of a media's input map: empty, as for its properties. */
	public static short GetMediaInputMap(int media, int[] inputMap) {
		return emptyContainer(Memory.object(media) instanceof Movies.MediaState, inputMap);
	}

	/** Returns a new atom container of the named objects of a 3D media: empty, as the stand-in decodes no 3D data. */
	public static int Media3DGetNamedObjectList(int mh, int[] objectList) {
		return handler(mh) == null ? Components.badComponentInstance : emptyContainer(true, objectList);
	}

	/** Returns a new atom container of the 3D renderers: empty, as the 3D system here renders nothing. */
	public static int Media3DGetRendererList(int mh, int[] rendererList) {
		return handler(mh) == null ? Components.badComponentInstance : emptyContainer(true, rendererList);
	}

	private static short emptyContainer(boolean ok, int[] container) {
		if (!ok)
			return Movies.fail(Movies.invalidMedia);
		container[0] = AtomContainers.newContainer();
		return Movies.fail((short)0);
	}
}

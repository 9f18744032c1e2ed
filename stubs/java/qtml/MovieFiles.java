package qtml;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the part of the Movie Toolbox that reads movie files. It reads a
 * movie's structure in QuickTime's atom layout (big-endian atoms: moov, mvhd,
 * trak, tkhd, mdia, mdhd, hdlr, minf/stbl with stsd, stts and stsz; a moov
 * compressed with zlib as cmov too) into the Movie Toolbox's objects of
 * {@link Movies}; sample data is not read. It also imports a still image as
 * QuickTime does: a movie with one video track that holds one sample of the
 * image's size (measured with javax.imageio).
 */
final class MovieFiles {
	/** The time scale of a new movie, and of the media of an imported still. */
	static final int DEFAULT_TIME_SCALE = 600;
	/** The duration of an imported still's one sample, in DEFAULT_TIME_SCALE units. */
	static final int STILL_DURATION = 1;

	private MovieFiles() {
	}

	// ---- movie files

	/**
	 * Reads the movie of a movie file.
	 * @return the movie, or null if the file holds no movie atom
	 * @throws IOException if the file cannot be read
	 * @throws RuntimeException if the movie atom is malformed
	 */
	static Movies.MovieState readMovie(File f) throws IOException {
		byte[] moov = moovAtom(f);
		if (moov == null)
			return null;
		moov = uncompressed(moov);
		Movies.MovieState m = new Movies.MovieState();
		int[] all = { 0, moov.length };
		readMovieHeader(moov, child(moov, all, "mvhd", 0), m);
		int[] trak;
		for (int i = 0; (trak = child(moov, all, "trak", i)) != null; i++)
			m.tracks.add(readTrack(moov, trak, m));
		return m;
	}

	/** Returns the body of the file's top-level 'moov' atom, or null if it has none. */
	private static byte[] moovAtom(File f) throws IOException {
		RandomAccessFile in = new RandomAccessFile(f, "r");
		try {
			long off = 0, len = in.length();
			while (off + 8 <= len) {
				in.seek(off);
				long size = in.readInt() & 0xffffffffL;
				int type = in.readInt(), header = 8;
				if (size == 1) {
					size = in.readLong();
					header = 16;
				} else if (size == 0)
					size = len - off;
				if (size < header)
					return null;
				if (type == Movies.ostype("moov")) {
					byte[] body = new byte[(int)Math.min(size - header, len - off - header)];
					in.readFully(body);
					return body;
				}
				off += size;
			}
			return null;
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the body of a movie atom whose header is compressed (cmov: dcom names
	 * the method, 'zlib'; cmvd holds the size and the zlib data of a whole moov atom),
	 * or the body as it is if it is not compressed.
	 */
	private static byte[] uncompressed(byte[] moov) {
		int[] all = { 0, moov.length };
		int[] cmov = child(moov, all, "cmov", 0);
		if (cmov == null)
			return moov;
		int[] dcom = child(moov, cmov, "dcom", 0), cmvd = child(moov, cmov, "cmvd", 0);
		if (dcom == null || cmvd == null || i32(moov, dcom[0]) != Movies.ostype("zlib"))
			throw new IllegalArgumentException("unknown movie header compression");
		byte[] atom = new byte[i32(moov, cmvd[0])];
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(moov, cmvd[0] + 4, cmvd[1] - cmvd[0] - 4);
			if (inflater.inflate(atom) != atom.length || atom.length < 8 || i32(atom, 4) != Movies.ostype("moov"))
				throw new IllegalArgumentException("bad compressed movie header");
		} catch (DataFormatException e) {
			throw new IllegalArgumentException(e);
		} finally {
			inflater.end();
		}
		byte[] body = new byte[atom.length - 8];
		System.arraycopy(atom, 8, body, 0, body.length);
		return body;
	}

	/**
	 * Returns the index-th child atom of the given type within a parent atom's
	 * body, as {body start, end}, or null if there is none.
	 */
	private static int[] child(byte[] b, int[] parent, String type, int index) {
		int want = Movies.ostype(type);
		for (int off = parent[0]; off + 8 <= parent[1];) {
			long size = u32(b, off);
			int header = 8;
			if (size == 1) {
				size = ((long)i32(b, off + 8) << 32) | u32(b, off + 12);
				header = 16;
			} else if (size == 0)
				size = parent[1] - off;
			if (size < header || off + size > parent[1])
				return null;
			if (i32(b, off + 4) == want && index-- == 0)
				return new int[] { off + header, (int)(off + size) };
			off += size;
		}
		return null;
	}

	/** Reads mvhd: times, time scale, duration, rate, volume, matrix and the stored times. */
	private static void readMovieHeader(byte[] b, int[] mvhd, Movies.MovieState m) {
		if (mvhd == null)
			throw new IllegalArgumentException("no mvhd");
		int p = mvhd[0] + 4;
		boolean v1 = b[mvhd[0]] == 1;
		m.creationTime = i32(b, v1 ? p + 4 : p);
		m.modificationTime = i32(b, v1 ? p + 12 : p + 4);
		p += v1 ? 16 : 8;
		m.timeScale = i32(b, p);
		m.duration = v1 ? i32(b, p + 8) : i32(b, p + 4);
		p += v1 ? 12 : 8;
		m.preferredRate = i32(b, p);
		m.preferredVolume = (short)i16(b, p + 4);
		m.volume = m.preferredVolume;
		readMatrix(b, p + 16, m.matrix);
		m.previewTime = i32(b, p + 52);
		m.previewDuration = i32(b, p + 56);
		m.posterTime = i32(b, p + 60);
		m.selectionTime = i32(b, p + 64);
		m.selectionDuration = i32(b, p + 68);
	}

	/** Reads a trak atom: its tkhd and its media. */
	private static Movies.TrackState readTrack(byte[] b, int[] trak, Movies.MovieState m) {
		Movies.TrackState t = new Movies.TrackState(m);
		int[] tkhd = child(b, trak, "tkhd", 0);
		if (tkhd == null)
			throw new IllegalArgumentException("no tkhd");
		boolean v1 = b[tkhd[0]] == 1;
		int p = tkhd[0] + 4;
		t.enabled = (b[tkhd[0] + 3] & 1) != 0;
		t.trackID = i32(b, v1 ? p + 16 : p + 8);
		t.duration = v1 ? i32(b, p + 28) : i32(b, p + 16);
		p += v1 ? 32 : 20;
		t.layer = (short)i16(b, p + 8);
		t.alternateGroup = (short)i16(b, p + 10);
		t.volume = (short)i16(b, p + 12);
		readMatrix(b, p + 16, t.matrix);
		t.width = i32(b, p + 52);
		t.height = i32(b, p + 56);
		int[] mdia = child(b, trak, "mdia", 0);
		if (mdia != null)
			t.media = readMedia(b, mdia, t);
		return t;
	}

	/** Reads an mdia atom: mdhd, hdlr and the sample table. */
	private static Movies.MediaState readMedia(byte[] b, int[] mdia, Movies.TrackState t) {
		Movies.MediaState md = new Movies.MediaState(t);
		int[] mdhd = child(b, mdia, "mdhd", 0);
		if (mdhd != null) {
			boolean v1 = b[mdhd[0]] == 1;
			int p = mdhd[0] + (v1 ? 20 : 12);
			md.timeScale = i32(b, p);
			md.duration = v1 ? i32(b, p + 8) : i32(b, p + 4);
			md.language = (short)i16(b, p + (v1 ? 12 : 8));
		}
		int[] hdlr = child(b, mdia, "hdlr", 0);
		if (hdlr != null) {
			md.type = i32(b, hdlr[0] + 8);
			md.manufacturer = i32(b, hdlr[0] + 12);
			md.handlerName = name(b, hdlr[0] + 24, hdlr[1]);
		}
		int[] minf = child(b, mdia, "minf", 0);
		int[] stbl = minf == null ? null : child(b, minf, "stbl", 0);
		if (stbl != null)
			readSampleTable(b, stbl, md);
		return md;
	}

	/** Reads stsd (the sample descriptions), stts (sample durations) and stsz (the sample count). */
	private static void readSampleTable(byte[] b, int[] stbl, Movies.MediaState md) {
		int[] stsd = child(b, stbl, "stsd", 0);
		if (stsd != null) {
			int count = i32(b, stsd[0] + 4);
			for (int i = 0, off = stsd[0] + 8; i < count && off + 16 <= stsd[1]; i++) {
				int size = i32(b, off);
				if (size < 16 || off + size > stsd[1])
					break;
				byte[] d = new byte[size];
				System.arraycopy(b, off, d, 0, size);
				md.descriptions.add(d);
				off += size;
			}
		}
		int[] stts = child(b, stbl, "stts", 0);
		if (stts != null) {
			int n = i32(b, stts[0] + 4);
			md.timeToSample = new int[n][2];
			for (int i = 0; i < n; i++) {
				md.timeToSample[i][0] = i32(b, stts[0] + 8 + i * 8);
				md.timeToSample[i][1] = i32(b, stts[0] + 12 + i * 8);
			}
		}
		int[] stsz = child(b, stbl, "stsz", 0);
		md.sampleCount = stsz != null ? i32(b, stsz[0] + 8) : md.samplesInTimeTable();
	}

	/** Reads a handler name: a Pascal string in QuickTime files, a C string in MPEG-4 files. */
	private static String name(byte[] b, int off, int end) {
		int len = off < end ? b[off] & 0xff : 0;
		boolean pascal = off + 1 + len <= end;
		for (int i = off + 1; pascal && i <= off + len; i++)
			pascal = (b[i] & 0xff) >= 0x20;
		if (pascal)
			return new String(b, off + 1, len, StandardCharsets.ISO_8859_1);
		int n = 0;
		while (off + n < end && b[off + n] != 0)
			n++;
		return new String(b, off, n, StandardCharsets.ISO_8859_1);
	}

	/** Reads a big-endian matrix (Fixed a, b, Fract u, Fixed c, d, Fract v, Fixed tx, ty, Fract w). */
	private static void readMatrix(byte[] b, int off, int[] matrix) {
		for (int i = 0; i < 9; i++)
			matrix[i] = i32(b, off + i * 4);
	}

	// ---- still images

	/**
	 * Imports a still image as a movie: one enabled video track of the image's
	 * size whose media holds one sample described by the image's format.
	 * @return the movie, or null if javax.imageio reads no image from the file
	 */
	static Movies.MovieState importImage(File f) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(f);
		if (in == null)
			return null;
		try {
			Iterator readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				return null;
			ImageReader r = (ImageReader)readers.next();
			try {
				r.setInput(in);
				return still(r.getWidth(0), r.getHeight(0), dataFormat(r.getFormatName()));
			} finally {
				r.dispose();
			}
		} finally {
			in.close();
		}
	}

	private static Movies.MovieState still(int width, int height, int format) {
		Movies.MovieState m = new Movies.MovieState();
		m.duration = STILL_DURATION;
		Movies.TrackState t = new Movies.TrackState(m);
		t.trackID = 1;
		t.enabled = true;
		t.duration = STILL_DURATION;
		t.width = width << 16;
		t.height = height << 16;
		Movies.MediaState md = new Movies.MediaState(t);
		md.type = Movies.ostype("vide");
		md.timeScale = DEFAULT_TIME_SCALE;
		md.duration = STILL_DURATION;
		md.sampleCount = 1;
		md.timeToSample = new int[][] { { 1, STILL_DURATION } };
		md.descriptions.add(imageDescription(width, height, format));
		t.media = md;
		m.tracks.add(t);
		return m;
	}

	/** Returns the codec type that QuickTime's image description names for an image format. */
	private static int dataFormat(String formatName) {
		String f = formatName.toLowerCase();
		if (f.equals("jpeg") || f.equals("jpg"))
			return Movies.ostype("jpeg");
		if (f.equals("png"))
			return Movies.ostype("png ");
		if (f.equals("gif"))
			return Movies.ostype("gif ");
		if (f.equals("tiff") || f.equals("tif"))
			return Movies.ostype("tiff");
		if (f.equals("bmp") || f.equals("wbmp"))
			return Movies.ostype("WRLE");
		return Movies.ostype("raw ");
	}

	/** Makes a big-endian image description (86 bytes, as in a movie file's stsd). */
	private static byte[] imageDescription(int width, int height, int format) {
		byte[] d = new byte[86];
		put(d, 0, 4, d.length);
		put(d, 4, 4, format);
		put(d, 14, 2, 1); // data reference index
		put(d, 32, 2, width);
		put(d, 34, 2, height);
		put(d, 36, 4, 72 << 16); // 72 dpi
		put(d, 40, 4, 72 << 16);
		put(d, 48, 2, 1); // frame count
		put(d, 82, 2, 24); // depth
		put(d, 84, 2, -1); // no color table
		return d;
	}

	// ---- big-endian numbers

	static int i32(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	static long u32(byte[] b, int off) {
		return i32(b, off) & 0xffffffffL;
	}

	static int i16(byte[] b, int off) {
		return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
	}

	static void put(byte[] b, int off, int size, int value) {
		for (int i = size - 1; i >= 0; i--, value >>= 8)
			b[off + i] = (byte)value;
	}
}

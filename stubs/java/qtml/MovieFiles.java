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
 * Stand-in for the part of the Movie Toolbox that reads and writes movie files.
 * It reads a movie's structure in QuickTime's atom layout (big-endian atoms: moov,
 * mvhd, trak, tkhd, edts/elst, mdia, mdhd, hdlr, minf/stbl with stsd, stts, stsc,
 * stsz, stco/co64 and stss, udta; a moov compressed with zlib as cmov too) from a
 * file or a byte array into the Movie Toolbox's objects of {@link Movies}; each
 * sample's bytes are read from where its chunk offset points when they are asked
 * for. It writes a movie self-contained: an mdat atom with all its samples' bytes,
 * then its moov atom (with vmhd/smhd/gmhd and dinf/dref, one chunk per sample). It
 * also imports a still image as QuickTime does: a movie with one video track that
 * holds one sample, the image file's bytes, of the image's size (measured with
 * javax.imageio).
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
		return readMovie(f, 0);
	}

	/**
	 * Reads the movie of the first 'moov' atom at or after an offset in a file or a
	 * byte array; the samples' chunk offsets are offsets in it.
	 * @return the movie, or null if there is no movie atom
	 */
	static Movies.MovieState readMovie(Object source, long start) throws IOException {
		byte[] moov;
		if (source instanceof byte[]) {
			byte[] b = (byte[])source;
			int[] atom = child(b, new int[] { (int)start, b.length }, "moov", 0);
			moov = atom == null ? null : java.util.Arrays.copyOfRange(b, atom[0], atom[1]);
		} else
			moov = moovAtom((File)source, start);
		if (moov == null)
			return null;
		moov = uncompressed(moov);
		Movies.MovieState m = new Movies.MovieState();
		int[] all = { 0, moov.length };
		readMovieHeader(moov, child(moov, all, "mvhd", 0), m);
		int[] trak;
		for (int i = 0; (trak = child(moov, all, "trak", i)) != null; i++)
			m.tracks.add(readTrack(moov, trak, m, source));
		readUserData(moov, child(moov, all, "udta", 0), m.userData);
		return m;
	}

	/** Returns the body of the file's first top-level 'moov' atom at or after an offset, or null if it has none. */
	private static byte[] moovAtom(File f, long start) throws IOException {
		RandomAccessFile in = new RandomAccessFile(f, "r");
		try {
			long off = start, len = in.length();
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

	/** Reads a udta atom's items into user data. */
	private static void readUserData(byte[] b, int[] udta, Movies.UserDataState ud) {
		for (int off = udta == null ? 0 : udta[0]; udta != null && off + 8 <= udta[1];) {
			int size = i32(b, off);
			if (size < 8 || off + size > udta[1])
				break;
			ud.add(i32(b, off + 4), java.util.Arrays.copyOfRange(b, off + 8, off + size));
			off += size;
		}
	}

	/** Reads a trak atom: its tkhd, edit list, media and user data. */
	private static Movies.TrackState readTrack(byte[] b, int[] trak, Movies.MovieState m, Object source) {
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
			t.media = readMedia(b, mdia, t, source);
		int[] edts = child(b, trak, "edts", 0);
		int[] elst = edts == null ? null : child(b, edts, "elst", 0);
		boolean v1e = elst != null && b[elst[0]] == 1;
		for (int i = 0, n = elst == null ? 0 : i32(b, elst[0] + 4), time = 0; i < n; i++) {
			int e = elst[0] + 8 + i * (v1e ? 20 : 12), d = v1e ? i32(b, e + 4) : i32(b, e);
			t.edits.add(new Movies.Edit(time, d, v1e ? i32(b, e + 12) : i32(b, e + 4), i32(b, e + (v1e ? 16 : 8))));
			time += d;
		}
		if (elst == null && t.duration > 0)
			t.edits.add(new Movies.Edit(0, t.duration, 0, 0x10000));
		readUserData(b, child(b, trak, "udta", 0), t.userData);
		return t;
	}

	/** Reads an mdia atom: mdhd, hdlr, the sample table and user data. */
	private static Movies.MediaState readMedia(byte[] b, int[] mdia, Movies.TrackState t, Object source) {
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
		if (stbl != null)
			readSamples(b, stbl, md, source);
		readUserData(b, child(b, mdia, "udta", 0), md.userData);
		return md;
	}

	/**
	 * Reads the samples of a sample table: their chunks (stsc, stco or co64), sizes
	 * (stsz), durations (stts), descriptions and sync flags (stss; none: all sync).
	 */
	private static void readSamples(byte[] b, int[] stbl, Movies.MediaState md, Object source) {
		int[] stsc = child(b, stbl, "stsc", 0), stsz = child(b, stbl, "stsz", 0), stss = child(b, stbl, "stss", 0);
		int[] stco = child(b, stbl, "stco", 0), co64 = child(b, stbl, "co64", 0);
		if (stsc == null || stsz == null || (stco == null && co64 == null))
			return;
		int chunks = i32(b, (stco != null ? stco : co64)[0] + 4), entries = i32(b, stsc[0] + 4), fixed = i32(b, stsz[0] + 4);
		int[] durations = new int[md.sampleCount];
		for (int i = 0, k = 0; i < md.timeToSample.length; i++)
			for (int j = 0; j < md.timeToSample[i][0] && k < durations.length; j++)
				durations[k++] = md.timeToSample[i][1];
		for (int c = 0, e = 0, n = 0; c < chunks && n < md.sampleCount; c++) {
			while (e + 1 < entries && i32(b, stsc[0] + 8 + (e + 1) * 12) <= c + 1)
				e++;
			long off = stco != null ? u32(b, stco[0] + 8 + c * 4) : ((long)i32(b, co64[0] + 8 + c * 8) << 32) | u32(b, co64[0] + 12 + c * 8);
			for (int j = i32(b, stsc[0] + 12 + e * 12); j > 0 && n < md.sampleCount; j--, n++) {
				Movies.Sample s = new Movies.Sample();
				s.source = source;
				s.offset = off;
				s.size = fixed != 0 ? fixed : i32(b, stsz[0] + 12 + n * 4);
				s.duration = durations[n];
				s.description = i32(b, stsc[0] + 16 + e * 12);
				s.sync = stss == null;
				md.samples.add(s);
				off += s.size;
			}
		}
		for (int i = 0, n = stss == null ? 0 : i32(b, stss[0] + 4); i < n; i++) {
			int k = i32(b, stss[0] + 8 + i * 4) - 1;
			if (k >= 0 && k < md.samples.size())
				((Movies.Sample)md.samples.get(k)).sync = true;
		}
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

	// ---- writing

	/** Big-endian bytes under construction. */
	private static final class Out extends java.io.ByteArrayOutputStream {
		Out i32(long v) {
			return i16((int)(v >> 16)).i16((int)v);
		}

		Out i16(int v) {
			write(v >> 8);
			write(v);
			return this;
		}

		Out type(String t) {
			return i32(Movies.ostype(t));
		}

		Out bytes(byte[] b) {
			write(b, 0, b.length);
			return this;
		}

		Out zeros(int n) {
			return bytes(new byte[n]);
		}

		/** Appends an atom of the type with the body. */
		Out atom(String t, Out body) {
			i32(body.count + 8).type(t);
			write(body.buf, 0, body.count);
			return this;
		}

		Out matrix(int[] m) {
			for (int i = 0; i < 9; i++)
				i32(m[i]);
			return this;
		}
	}

	/**
	 * Writes a movie self-contained, as the bytes that go at an offset of a file or
	 * handle: an mdat atom with the bytes of all its samples, then its moov atom
	 * whose chunk offsets point into that mdat. With progress, the movie's progress
	 * proc is called as each track's samples are written.
	 */
	static byte[] flatten(Movies.MovieState m, long base, boolean progress) throws IOException {
		Out mdat = new Out();
		long[][] offsets = new long[m.tracks.size()][];
		int samples = 0, done = 0;
		for (int i = 0; i < m.tracks.size(); i++) {
			Movies.MediaState md = ((Movies.TrackState)m.tracks.get(i)).media;
			samples += md == null ? 0 : md.samples.size();
		}
		for (int i = 0; i < offsets.length; i++) {
			Movies.MediaState md = ((Movies.TrackState)m.tracks.get(i)).media;
			offsets[i] = new long[md == null ? 0 : md.samples.size()];
			for (int j = 0; j < offsets[i].length; j++) {
				offsets[i][j] = base + 8 + mdat.size();
				mdat.bytes(((Movies.Sample)md.samples.get(j)).bytes());
			}
			done += offsets[i].length;
			if (progress)
				Movies.progress(m, 1, samples == 0 ? 1 : (float)done / samples);
		}
		Out moov = new Out();
		int nextTrackID = 1;
		for (int i = 0; i < m.tracks.size(); i++)
			nextTrackID = Math.max(nextTrackID, ((Movies.TrackState)m.tracks.get(i)).trackID + 1);
		moov.atom("mvhd", new Out().i32(0).i32(m.creationTime).i32(m.modificationTime).i32(m.timeScale).i32(m.duration)
				.i32(m.preferredRate).i16(m.preferredVolume).zeros(10).matrix(m.matrix).i32(m.previewTime).i32(m.previewDuration)
				.i32(m.posterTime).i32(m.selectionTime).i32(m.selectionDuration).i32(0).i32(nextTrackID));
		for (int i = 0; i < m.tracks.size(); i++)
			moov.atom("trak", track((Movies.TrackState)m.tracks.get(i), offsets[i]));
		userData(moov, m.userData);
		return new Out().atom("mdat", mdat).atom("moov", moov).toByteArray();
	}

	/** Appends a udta atom with the items of user data, if it has any. */
	private static void userData(Out parent, Movies.UserDataState ud) {
		Out udta = new Out();
		for (int i = 0; i < ud.items.size(); i++)
			udta.i32(ud.data(i).length + 8).i32(ud.type(i)).bytes(ud.data(i));
		if (udta.size() > 0)
			parent.atom("udta", udta);
	}

	/** A trak atom's body: tkhd, edts/elst, mdia, udta. */
	private static Out track(Movies.TrackState t, long[] offsets) {
		Out trak = new Out();
		trak.atom("tkhd", new Out().i32(t.enabled ? 0xf : 0xe).i32(t.movie.creationTime).i32(t.movie.modificationTime)
				.i32(t.trackID).i32(0).i32(t.duration).zeros(8).i16(t.layer).i16(t.alternateGroup).i16(t.volume).i16(0)
				.matrix(t.matrix).i32(t.width).i32(t.height));
		if (!t.edits.isEmpty()) {
			Out elst = new Out().i32(0).i32(t.edits.size());
			for (int i = 0; i < t.edits.size(); i++) {
				Movies.Edit e = (Movies.Edit)t.edits.get(i);
				elst.i32(e.duration).i32(e.mediaTime).i32(e.rate);
			}
			trak.atom("edts", new Out().atom("elst", elst));
		}
		if (t.media != null)
			trak.atom("mdia", media(t.media, offsets));
		userData(trak, t.userData);
		return trak;
	}

	/** An mdia atom's body: mdhd, hdlr, minf (media header, dinf/dref, stbl), udta. */
	private static Out media(Movies.MediaState md, long[] offsets) {
		Out mdia = new Out();
		mdia.atom("mdhd", new Out().i32(0).i32(md.track.movie.creationTime).i32(md.track.movie.modificationTime)
				.i32(md.timeScale).i32(md.duration).i16(md.language).i16(0));
		byte[] name = md.handlerName.getBytes(StandardCharsets.ISO_8859_1);
		mdia.atom("hdlr", new Out().i32(0).type("mhlr").i32(md.type).i32(md.manufacturer).i32(0).i32(0)
				.bytes(new byte[] { (byte)name.length }).bytes(name));
		Out minf = new Out();
		if (md.type == Movies.ostype("vide"))
			minf.atom("vmhd", new Out().i32(1).i16(0x40).zeros(6));
		else if (md.type == Movies.ostype("soun"))
			minf.atom("smhd", new Out().i32(0).i32(0));
		else
			minf.atom("gmhd", new Out().atom("gmin", new Out().i32(0).i16(0x40).zeros(6).i32(0)));
		minf.atom("dinf", new Out().atom("dref", new Out().i32(0).i32(1).i32(12).type("alis").i32(1)));
		Out stsd = new Out().i32(0).i32(md.descriptions.size()), stts = new Out().i32(0).i32(md.timeToSample.length);
		for (int i = 0; i < md.descriptions.size(); i++)
			stsd.bytes((byte[])md.descriptions.get(i));
		for (int i = 0; i < md.timeToSample.length; i++)
			stts.i32(md.timeToSample[i][0]).i32(md.timeToSample[i][1]);
		Out stsc = new Out(), stsz = new Out().i32(0).i32(0).i32(offsets.length), stco = new Out().i32(0).i32(offsets.length);
		Out stss = new Out();
		int runs = 0, syncs = 0;
		for (int i = 0; i < offsets.length; i++) {
			Movies.Sample s = (Movies.Sample)md.samples.get(i);
			if (i == 0 || s.description != ((Movies.Sample)md.samples.get(i - 1)).description) {
				stsc.i32(i + 1).i32(1).i32(s.description);
				runs++;
			}
			stsz.i32(s.size);
			stco.i32(offsets[i]);
			if (s.sync) {
				stss.i32(i + 1);
				syncs++;
			}
		}
		Out stbl = new Out().atom("stsd", stsd).atom("stts", stts);
		if (syncs < offsets.length)
			stbl.atom("stss", new Out().i32(0).i32(syncs).bytes(stss.toByteArray()));
		stbl.atom("stsc", new Out().i32(0).i32(runs).bytes(stsc.toByteArray())).atom("stsz", stsz).atom("stco", stco);
		mdia.atom("minf", minf.atom("stbl", stbl));
		userData(mdia, md.userData);
		return mdia;
	}

	// ---- still images

	/**
	 * Imports a still image as a movie: one enabled video track of the image's
	 * size whose media holds one sample described by the image's format.
	 * @return the movie, or null if javax.imageio reads no image from the file
	 */
	static Movies.MovieState importImage(File f) throws IOException {
		ImageReader r = reader(f);
		if (r == null)
			return null;
		try {
			Movies.MovieState m = still(r.getWidth(0), r.getHeight(0), dataFormat(r.getFormatName()));
			Movies.Sample s = new Movies.Sample();
			s.source = f;
			s.size = (int)f.length();
			s.duration = STILL_DURATION;
			s.description = 1;
			((Movies.TrackState)m.tracks.get(0)).media.samples.add(s);
			return m;
		} finally {
			close(r);
		}
	}

	/** Returns the javax.imageio reader of the image in a File or bytes, its input set; null if none reads it. Close it with close. */
	static ImageReader reader(Object source) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(source instanceof byte[] ? new java.io.ByteArrayInputStream((byte[])source) : source);
		Iterator readers = in == null ? null : ImageIO.getImageReaders(in);
		if (readers == null || !readers.hasNext()) {
			if (in != null)
				in.close();
			return null;
		}
		ImageReader r = (ImageReader)readers.next();
		r.setInput(in);
		return r;
	}

	static void close(ImageReader r) throws IOException {
		((ImageInputStream)r.getInput()).close();
		r.dispose();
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
		t.edits.add(new Movies.Edit(0, STILL_DURATION, 0, 0x10000));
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
	static byte[] imageDescription(int width, int height, int format) {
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

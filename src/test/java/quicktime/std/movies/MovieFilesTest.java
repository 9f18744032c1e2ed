/*
 * Tests movies and their files. outsideMovie assembles a file atom by atom, with big-endian sizes
 * and fields, whose chunk offsets are patched once the header length is known; the test reads that
 * file's header values, sample counts and data size back and flattens it again. create makes a
 * movie through the API in a new file; other tests save it as a resource, into handles and a data
 * fork, flatten it with a progress proc, and check that each reopened copy keeps its tracks,
 * durations, samples and edits, and that missing or read-only files fail with their error codes.
 */
package quicktime.std.movies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.io.OpenFile;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;

/** Movies and their files: opening and reading, creating, saving and opening again. */
public class MovieFilesTest extends InSession {
	/**
	 * DELETE_CURRENT is the create flag passed each time a file is made or flattened.
	 */
	private static final int VIDE = 0x76696465, RAW = 0x72617720, DELETE_CURRENT = 0x80000000;

	/** A frame of 4x2 raw pixels, all of one value. */
	private static byte[] frame(int value) {
		// 4x2 pixels of 3 bytes each.
		byte[] b = new byte[24];
		java.util.Arrays.fill(b, (byte)value);
		return b;
	}

	/** Makes a movie in a new file: one 4x2 video track of frames of 600 units, of the values given. */
	private static Movie create(QTFile f, int[] values) throws QTException {
		Movie m = Movie.createMovieFile(f, 0x54564f44, DELETE_CURRENT);
		Track t = m.addTrack(4, 2, 0);
		VideoMedia v = new VideoMedia(t, 600);
		ImageDescription d = new ImageDescription(RAW);
		d.setWidth(4);
		d.setHeight(2);
		// The samples are added between beginEdits and endEdits.
		v.beginEdits();
		for (int i = 0; i < values.length; i++)
			v.addSample(new QTHandle(frame(values[i])), 0, 24, 600, d, 1, 0);
		v.endEdits();
		// One edit covers the whole media at movie time 0; the tests read three frames of 600 as
		// 1800.
		t.insertMedia(0, 0, v.getDuration(), 1);
		return m;
	}

	private static Media media(Movie m, int index) throws QTException {
		return Media.getTrackMedia(m.getIndTrack(index));
	}

	private static int indexOf(byte[] b, byte[] part) {
		// Scans byte by byte for the first match; -1 when part never occurs.
		for (int i = 0; i + part.length <= b.length; i++)
			if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(b, i, i + part.length), part))
				return i;
		return -1;
	}

	private static void atom(DataOutputStream out, String type, byte[] body) throws IOException {
		// The size counts the 8 header bytes; writeBytes writes the low byte of each char, so the
		// type must be four one-byte characters.
		out.writeInt(body.length + 8);
		out.writeBytes(type);
		out.write(body);
	}

	private static byte[] atoms(Object[] typesAndBodies) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The array alternates a type string and its body; each pair becomes one atom in order.
		for (int i = 0; i < typesAndBodies.length; i += 2)
			atom(out, (String)typesAndBodies[i], (byte[])typesAndBodies[i + 1]);
		return b.toByteArray();
	}

	private static byte[] ints(int[] values) {
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			for (int j = 0; j < 4; j++)
				b[i * 4 + j] = (byte)(values[i] >> (24 - j * 8));
		return b;
	}

	/**
	 * A movie file as another tool writes it: ftyp, then moov (time scale 1000,
	 * duration 2000) before the mdat; one 8x6 video track without an edit list whose
	 * media (scale 10, duration 20) has 4 samples of 3 bytes in 2 chunks of 2.
	 */
	private static byte[] outsideMovie() throws IOException {
		// The same matrix goes into both mvhd and tkhd.
		int[] matrix = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
		byte[] mvhd = new byte[100], tkhd = new byte[84], desc = new byte[86];
		// In order: version and flags, creation time 1, modification time 2, time scale 1000,
		// duration 2000, then the preferred rate the test reads back as 1.0.
		System.arraycopy(ints(new int[] { 0, 1, 2, 1000, 2000, 0x10000, 0x01000000 }), 0, mvhd, 0, 28);
		System.arraycopy(ints(matrix), 0, mvhd, 36, 36);
		// Flags 3, creation 1, modification 2, track ID 1, a reserved word, duration 2000.
		System.arraycopy(ints(new int[] { 3, 1, 2, 1, 0, 2000 }), 0, tkhd, 0, 24);
		System.arraycopy(ints(matrix), 0, tkhd, 40, 36);
		// Width 8 and height 6 in the high halves, read back as the movie box.
		System.arraycopy(ints(new int[] { 8 << 16, 6 << 16 }), 0, tkhd, 76, 8);
		System.arraycopy(ints(new int[] { 86, RAW, 0, 1, 0, 0, 0, 0, 0x00080006 }), 0, desc, 0, 36);
		// stts gives 4 samples of 5 (media duration 20 at scale 10), stsc puts 2 samples in each
		// chunk, stsz a common size of 3, and stco holds 2 offsets, zero here and patched below.
		byte[] stbl = atoms(new Object[] { "stsd", concat(ints(new int[] { 0, 1 }), desc), "stts", ints(new int[] { 0, 1, 4, 5 }),
				"stsc", ints(new int[] { 0, 1, 1, 2, 1 }), "stsz", ints(new int[] { 0, 3, 4 }), "stco", ints(new int[] { 0, 2, 0, 0 }) });
		byte[] mdia = atoms(new Object[] { "mdhd", ints(new int[] { 0, 0, 0, 10, 20, 0 }), "hdlr", ints(new int[] { 0, 0, VIDE, 0, 0, 0, 0 }),
				"minf", atoms(new Object[] { "stbl", stbl }) });
		byte[] moov = atoms(new Object[] { "mvhd", mvhd, "trak", atoms(new Object[] { "tkhd", tkhd, "mdia", mdia }) });
		byte[] head = atoms(new Object[] { "ftyp", ints(new int[] { 0x71742020, 0 }), "moov", moov });
		// The sample data starts 8 bytes after the head, past the mdat header; the second chunk
		// starts 6 bytes later, after 2 samples of 3.
		int data = head.length + 8;
		// This works because stco is the last atom of the last trak in moov, and moov is the last
		// atom of the head.
		System.arraycopy(ints(new int[] { data, data + 6 }), 0, head, head.length - 8, 8); // the stco offsets, last in moov
		return concat(head, atoms(new Object[] { "mdat", new byte[] { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 } }));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	public void opensAMovieFileAndReadsWhatItsAtomsHold() throws Exception {
		File f = folder.newFile("outside.mov");
		Files.write(f.toPath(), outsideMovie());
		OpenMovieFile omf = OpenMovieFile.asRead(new QTFile(f));
		MovieInfo info = new MovieInfo();
		// The second argument is resource ID 1.
		Movie m = Movie.fromFile(omf, 1, info);
		omf.close();
		assertEquals("", info.getName()); // a movie in the data fork has no resource name
		assertEquals(1, m.getTrackCount());
		assertEquals(1000, m.getTimeScale());
		assertEquals(2000, m.getDuration());
		assertEquals(1, m.getCreationTime());
		assertEquals(2, m.getModificationTime());
		assertEquals(1.0f, m.getPreferredRate(), 0);
		QDRect box = m.getBox();
		assertEquals(8, box.getWidth());
		assertEquals(6, box.getHeight());
		Track t = m.getIndTrackType(1, VIDE, 1);
		// The track found by type is the one with track ID 1.
		assertEquals(t, m.getTrack(1));
		Media v = Media.getTrackMedia(t);
		assertTrue(v instanceof VideoMedia);
		assertEquals(4, v.getSampleCount());
		assertEquals(20, v.getDuration());
		assertNull(m.getIndTrack(2));
		assertEquals(500, m.getNextInterestingTime(1, null, 0, 1).time); // the second sample
		// From 500 for 1500 spans samples 2 to 4, each 500 long in movie time: 3 samples of 3
		// bytes give 9.
		assertEquals(9, m.getDataSize(500, 1500));
		// saved again, its samples' bytes come from their chunks
		File again = folder.newFile("again.mov");
		m.flatten(0, new QTFile(again), 0, 0, DELETE_CURRENT, 0, null);
		// The four samples from both chunks end up contiguous in the new file.
		assertTrue(indexOf(Files.readAllBytes(again.toPath()), new byte[] { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 }) >= 0);
		assertEquals(2000, Movie.fromDataRef(new DataRef(new QTFile(again)), 1).getDuration());
	}

	@Test
	public void aMissingMovieFileGivesFnfErr() throws QTException {
		try {
			OpenMovieFile.asRead(new QTFile(new File(folder.getRoot(), "none.mov")));
			fail();
		} catch (QTException e) {
			assertEquals(-43, e.errorCode());
		}
	}

	@Test
	public void createsAMovieSavesItInItsFileAndOpensItAgain() throws Exception {
		QTFile f = new QTFile(new File(folder.getRoot(), "made.mov"));
		Movie m = create(f, new int[] { 10, 20, 30 });
		OpenMovieFile out = OpenMovieFile.asWrite(f);
		// addResource returns the resource ID that updateResource then rewrites.
		int resId = m.addResource(out, 0, "made");
		m.updateResource(out, resId, "made");
		out.close();
		OpenMovieFile in = OpenMovieFile.asRead(f);
		Movie again = Movie.fromFile(in);
		in.close();
		assertEquals(1, again.getTrackCount());
		assertEquals(1800, again.getDuration());
		assertEquals(3, media(again, 1).getSampleCount());
		assertEquals(4, again.getBox().getWidth());
		assertEquals(2, again.getBox().getHeight());
		byte[] file = Files.readAllBytes(f.toPath());
		// The three frames are stored one after another in the file.
		assertTrue(indexOf(file, concat(concat(frame(10), frame(20)), frame(30))) >= 0);
	}

	@Test
	public void aMovieFileOpenedForReadingIsNotWritten() throws QTException {
		QTFile f = new QTFile(new File(folder.getRoot(), "read.mov"));
		Movie m = create(f, new int[] { 1 });
		OpenMovieFile in = OpenMovieFile.asRead(f);
		try {
			m.addResource(in, 0, null);
			fail();
		} catch (QTException e) {
			assertEquals(-61, e.errorCode()); // wrPermErr
		}
		in.close();
	}

	@Test
	public void flattensCallingTheProgressProcAndTheFlattenedMovieOpensTheSame() throws Exception {
		Movie m = create(new QTFile(new File(folder.getRoot(), "src.mov")), new int[] { 1, 2 });
		// This second track gets a sample but no edit, so it adds no duration: the reopened movie
		// stays 1200.
		VideoMedia second = new VideoMedia(m.addTrack(4, 2, 0), 600);
		second.addSample(new QTHandle(frame(3)), 0, 24, 600, new ImageDescription(RAW), 1, 0);
		final List calls = new ArrayList();
		m.setProgressProc(new MovieProgress() {
			public int execute(Movie movie, int message, int operation, float done) {
				// Records the message and the fraction done of each call.
				calls.add(new float[] { message, done });
				return 0;
			}
		});
		QTFile flat = new QTFile(new File(folder.getRoot(), "flat.mov"));
		m.flatten(0, flat, 0, 0, DELETE_CURRENT, 0, null);
		// Four calls: open (message 0), two updates, close (message 2).
		assertEquals(4, calls.size());
		assertArrayEquals(new float[] { 0, 0 }, (float[])calls.get(0), 0); // open
		assertArrayEquals(new float[] { 1, 1 }, (float[])calls.get(2), 0); // the last update: all done
		assertTrue(((float[])calls.get(1))[1] < 1);
		assertEquals(2, ((float[])calls.get(3))[0], 0); // close
		Movie again = Movie.fromFile(OpenMovieFile.asRead(flat));
		assertEquals(2, again.getTrackCount());
		assertEquals(1200, again.getDuration());
		assertEquals(1, media(again, 2).getSampleCount());
	}

	@Test
	public void aMovieOpensFromAHandleAHandleDataRefAndADataFork() throws Exception {
		Movie m = create(new QTFile(new File(folder.getRoot(), "src.mov")), new int[] { 5, 6 });
		QTHandle h = new QTHandle();
		m.putIntoHandle(h);
		assertEquals(1200, Movie.fromHandle(h).getDuration());
		assertEquals(1200, Movie.fromDataRef(new DataRef(h), 1).getDuration());
		// flattenData returns a movie made from the flattened copy in the handle.
		assertEquals(1200, m.flattenData(0, new QTHandle()).getDuration());
		QTFile f = new QTFile(new File(folder.getRoot(), "fork.mov"));
		f.createMovieFile(0, DELETE_CURRENT);
		OpenMovieFile out = OpenMovieFile.asWrite(f);
		// The movie is written 16 bytes into the data fork and read back from that same offset.
		m.putIntoDataFork(out, 16, 0);
		out.close();
		OpenFile in = OpenFile.asRead(f);
		assertEquals(2, media(Movie.fromDataFork(in, 16, 1, null), 1).getSampleCount());
		in.close();
	}

	@Test
	public void insertedMediaPlacesEditsAndTheMovieDurationFollowsFromTheTracks() throws Exception {
		QTFile f = new QTFile(new File(folder.getRoot(), "edits.mov"));
		Movie m = create(f, new int[] { 1, 2, 3 }); // one edit: 0-1800
		Track t = m.getIndTrack(1);
		// Media 1200..1800 (the third frame) goes in at 600, splitting the one edit into 0..600,
		// 600..1200 and 1200..2400.
		t.insertMedia(600, 1200, 600, 1); // the third frame, in the first edit: it is split
		// -1 appends at the end; 600 of media at rate 2 take 300, so the edit is 2400..2700.
		t.insertMedia(-1, 0, 600, 2); // the first frame at double rate, at the end
		assertEquals(2700, m.getDuration());
		int[] starts = new int[5];
		for (int i = 1; i < 5; i++)
			starts[i] = m.getNextInterestingTime(2, null, starts[i - 1], 1).time;
		assertArrayEquals(new int[] { 0, 600, 1200, 2400, -1 }, starts);
		// Flattened over the movie's own file, so the reopened movie must keep the same edits.
		m.flatten(0, f, 0, 0, DELETE_CURRENT, 0, null);
		Movie again = Movie.fromFile(OpenMovieFile.asRead(f));
		assertEquals(2700, again.getDuration());
		assertEquals(2400, again.getNextInterestingTime(2, null, 1200, 1).time);
	}
}

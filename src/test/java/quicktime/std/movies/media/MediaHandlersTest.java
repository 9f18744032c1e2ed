/*
 * Tests media handlers, sample descriptions, data references and data handlers. The movie helper
 * writes a file by hand, an mdat of all samples then a moov with one trak per given type, and
 * opens it, so each test controls the descriptions, samples, layers, alternate groups and
 * languages. The tests check which handler and description class each type yields, search text,
 * composite and select tracks, set handler values, round-trip an edited sound description through
 * a saved file, open data references of each kind, and query and hit-test sprites of a sample
 * built in an atom container.
 */
package quicktime.std.movies.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDColor;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.Matrix;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.SearchResult;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;
import quicktime.util.QTPointer;
import quicktime.util.QTUtils;

/** Media handlers, sample descriptions, data references and data handlers. */
public class MediaHandlersTest extends InSession {
	/**
	 * Four-character codes, given as ints, of media types, an extension, and data reference and
	 * handler types.
	 */
	private static final int VIDE = 0x76696465, SOUN = 0x736f756e, TEXT = 0x74657874, MPEG = 0x4d504547, SPRT = 0x73707274,
			MUSI = 0x6d757369, CHAN = 0x6368616e, MINE = 0x6d696e65, ALIS = 0x616c6973, HNDL = 0x686e646c, URL = 0x75726c20;
	/** findTextEdgeOK, findTextCaseSensitive, findTextReverseSearch, findTextWrapAround. */
	private static final int EDGE = 1, CASE = 2, REVERSE = 4, WRAP = 8;

	/** A sound description as ffmpeg writes it: 'sowt', 1 channel, 16 bits, 22050 Hz, then a 'chan' extension of 16 bytes. */
	private static final byte[] SOUND = bytes(0x3c, 0x736f7774, 0, 1, 0, 0, 0x00010010, 0, 0x56220000, 0x18, CHAN, 0, 0, 0, 0);

	/**
	 * Each int becomes 4 big-endian bytes; write keeps the low 8 bits of each shift.
	 */
	private static byte[] bytes(int... ints) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i : ints)
			for (int j = 24; j >= 0; j -= 8)
				b.write(i >> j);
		return b.toByteArray();
	}

	private static byte[] atom(String type, byte[]... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The size counts the 8 header bytes plus every part.
		int size = 8;
		for (byte[] p : parts)
			size += p.length;
		out.writeInt(size);
		out.writeBytes(type);
		for (byte[] p : parts)
			out.write(p);
		return b.toByteArray();
	}

	/**
	 * A 2-byte length, then the characters; only the low length byte is set, so a string may hold
	 * up to 255 single-byte characters.
	 */
	private static byte[] text(String s) {
		byte[] b = new byte[s.length() + 2];
		b[1] = (byte)s.length();
		System.arraycopy(s.getBytes(), 0, b, 2, s.length());
		return b;
	}

	/**
	 * Writes a movie file (time scale 1000) with a 4x2 track for each media type,
	 * described by the description given (big-endian) and holding the samples
	 * given, of 1000 units each in a media of scale 1000, in an mdat before the moov.
	 */
	private Movie movie(int[] types, byte[][] descriptions, byte[][][] samples) throws Exception {
		// Every track gets layer 0, alternate group 0 and language 0.
		return movie(types, descriptions, samples, new int[types.length][3]);
	}

	/** Writes a movie file as above, each track of the layer, alternate group and media language given. */
	private Movie movie(int[] types, byte[][] descriptions, byte[][][] samples, int[][] layerGroupLanguage) throws Exception {
		ByteArrayOutputStream mdat = new ByteArrayOutputStream(), traks = new ByteArrayOutputStream();
		int duration = 0;
		for (int t = 0; t < types.length; t++) {
			ByteArrayOutputStream sizes = new ByteArrayOutputStream();
			// The mdat comes first in the file, so a track's data starts after its 8-byte header
			// at 8 plus all samples written before.
			int n = samples[t].length, offset = 8 + mdat.size();
			for (byte[] s : samples[t]) {
				mdat.write(s);
				sizes.write(bytes(s.length));
			}
			// The movie lasts as long as its longest track.
			duration = Math.max(duration, n * 1000);
			// One chunk holds all n samples; stsz has a common size of 0 followed by one size per
			// sample.
			byte[] stbl = atom("stbl", atom("stsd", bytes(0, 1), descriptions[t]), atom("stts", bytes(0, 1, n, 1000)),
					atom("stsc", bytes(0, 1, 1, n, 1)), atom("stsz", bytes(0, 0, n), sizes.toByteArray()), atom("stco", bytes(0, 1, offset)));
			// The language goes in the high half of the last mdhd word; the trailing byte after
			// hdlr gives an empty name.
			byte[] mdia = atom("mdia", atom("mdhd", bytes(0, 0, 0, 1000, n * 1000, layerGroupLanguage[t][2] << 16)), atom("hdlr", bytes(0, 0, types[t], 0, 0, 0), new byte[1]),
					atom("minf", stbl));
			// Layer in the high half and alternate group in the low half of one word; the track ID
			// is t + 1.
			traks.write(atom("trak", atom("tkhd", bytes(3, 0, 0, t + 1, 0, n * 1000, 0, 0, layerGroupLanguage[t][0] << 16 | layerGroupLanguage[t][1],
					0x01000000, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 4 << 16, 2 << 16)), mdia));
		}
		// The last mvhd field, types.length + 1, is the next free track ID.
		byte[] mvhd = atom("mvhd", bytes(0, 0, 0, 1000, duration, 0x10000, 0x01000000, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000,
				0, 0, 0, 0, 0, 0, types.length + 1));
		File f = new File(folder.getRoot(), "in.mov");
		Files.write(f.toPath(), concat(atom("mdat", mdat.toByteArray()), atom("moov", mvhd, traks.toByteArray())));
		return Movie.fromFile(OpenMovieFile.asRead(new QTFile(f)));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static Media media(Movie m, int index) throws QTException {
		return Media.getTrackMedia(m.getIndTrack(index));
	}

	private static FoundTextInfo find(TextMediaHandler h, String s, int flags, int time) throws QTException {
		return h.findNextText(new QTPointer(s.getBytes()), flags, time);
	}

	@Test
	public void eachMediaGivesTheHandlerAndDescriptionOfItsType() throws Exception {
		int[] types = { VIDE, SOUN, TEXT, MPEG, SPRT, MUSI };
		byte[][] descriptions = new byte[types.length][];
		for (int i = 0; i < types.length; i++)
			descriptions[i] = bytes(16, types[i], 0, 1);
		descriptions[0] = java.util.Arrays.copyOf(bytes(86, 0x72617720, 0, 1), 86);
		Movie m = movie(types, descriptions, new byte[][][] { { {} }, { {} }, { {} }, { {} }, { {} }, { {} } });
		// The music media gets a plain MediaHandler and a plain SampleDescription.
		Class[] handlers = { VideoMediaHandler.class, SoundMediaHandler.class, TextMediaHandler.class, MPEGMediaHandler.class,
				SpriteMediaHandler.class, MediaHandler.class };
		Class[] kinds = { quicktime.std.image.ImageDescription.class, SoundDescription.class, TextDescription.class, SampleDescription.class,
				SpriteDescription.class, SampleDescription.class };
		for (int i = 0; i < types.length; i++) {
			assertEquals(handlers[i], media(m, i + 1).getHandler().getClass());
			assertEquals(kinds[i], media(m, i + 1).getSampleDescription(1).getClass());
			// The data format is the int at bytes 4..8 of each description.
			assertEquals(java.nio.ByteBuffer.wrap(descriptions[i]).getInt(4), media(m, i + 1).getSampleDescription(1).getDataFormat());
		}
		MediaHandler h = media(m, 2).getHandler();
		// Asking twice gives equal handlers.
		assertEquals(h, media(m, 2).getHandler());
		ComponentDescription info = h.getInfo();
		assertEquals(SOUN, info.getSubType());
	}

	@Test
	public void aTextTracksHandlerFindsItsTextAndTheTextOfASampleAddedToIt() throws Exception {
		byte[] desc = java.util.Arrays.copyOf(bytes(58, TEXT, 0, 1), 58);
		Movie m = movie(new int[] { TEXT }, new byte[][] { desc }, new byte[][][] { { text("hello quicktime"), text("second caption") } });
		TextMediaHandler h = (TextMediaHandler)media(m, 1).getHandler();
		// Without CASE, "QuickTime" matches "hello quicktime" at offset 6; EDGE lets the sample at
		// the start time 0 match.
		FoundTextInfo f = find(h, "QuickTime", EDGE, 0);
		assertEquals(0, f.getFoundTime());
		assertEquals(6, f.getOffset());
		assertEquals(1000, f.getDuration());
		assertEquals(-1, find(h, "QuickTime", EDGE | CASE, 0).getFoundTime());
		// Without EDGE the search from 0 skips the sample at 0 and finds no "hello"; WRAP goes
		// round to it.
		assertEquals(-1, find(h, "hello", 0, 0).getFoundTime());
		assertEquals(0, find(h, "hello", WRAP, 0).getFoundTime());
		assertEquals(1000, find(h, "caption", 0, 0).getFoundTime());
		// Searching back from 1500 finds the first sample.
		assertEquals(0, find(h, "hello", REVERSE, 1500).getFoundTime());

		Media md = media(m, 1);
		md.beginEdits();
		int at = h.addTextSample(new QTPointer("a word added".getBytes()), 0, 12, 0, QDColor.white, QDColor.white, 0,
				new QDRect(0, 0, 40, 10), 0, 0, 2, 6, QDColor.white, 500);
		md.endEdits();
		// The new sample is placed after the two existing samples of 1000, at media time 2000.
		assertEquals(2000, at);
		// -1 appends an edit for it at the end of the track, so the search can reach it.
		m.getIndTrack(1).insertMedia(-1, at, 500, 1);
		f = find(h, "added", 0, 1000);
		assertEquals(2000, f.getFoundTime());
		// "added" starts at offset 7 of "a word added".
		assertEquals(7, f.getOffset());
		assertEquals(500, f.getDuration());
		assertEquals(40, ((TextDescription)md.getSampleDescription(2)).getDefaultTextBox().getWidth());
	}

	/** Searches the movie for text: the result's track (its index, 0 for none), time and offset. */
	private static String search(Movie m, String s, int flags) throws QTException {
		SearchResult r = m.searchText(new QTPointer(s.getBytes()), flags, 0, 0);
		return index(m, r.getFoundTrack()) + " " + r.getTime() + " " + r.getOffset();
	}

	/** The index of a track of the movie, 0 for none. */
	private static int index(Movie m, Track t) throws QTException {
		// Tracks are matched by ID; 0 when none matches, which also ends the compositing loops
		// below.
		for (int i = 1; i <= m.getTrackCount(); i++)
			if (QTObject.ID(m.getIndTrack(i)) == QTObject.ID(t))
				return i;
		return 0;
	}

	@Test
	public void aMovieSearchesItsTextCompositesByLayerSelectsAlternatesByLanguageAndCopiesItsSettings() throws Exception {
		byte[] desc = java.util.Arrays.copyOf(bytes(58, TEXT, 0, 1), 58);
		Movie m = movie(new int[] { TEXT, SOUN, SOUN }, new byte[][] { desc, SOUND, SOUND },
				new byte[][][] { { text("hello quicktime"), text("second caption") }, { {} }, { {} } },
				new int[][] { { 0, 0, 0 }, { 1, 1, 0 }, { 0, 1, 1 } });
		// Found in track 1 at 1000, offset 7; by default the movie moves to the found time.
		assertEquals("1 1000 7", search(m, "caption", 0));
		assertEquals(1000, m.getTime());
		m.setTimeValue(0);
		assertEquals("1 1000 7", search(m, "caption", 1 << 16)); // searchTextDontGoToFoundTime
		assertEquals(0, m.getTime());
		assertEquals("0 0 0", search(m, "absent", 0));

		StringBuilder order = new StringBuilder();
		for (Track t = m.getNextTrackForCompositing(null); index(m, t) != 0; t = m.getNextTrackForCompositing(t))
			order.append(index(m, t));
		for (Track t = m.getPrevTrackForCompositing(null); index(m, t) != 0; t = m.getPrevTrackForCompositing(t))
			order.append(index(m, t));
		// Forward order takes layer 1 (track 2) first, then the layer-0 tracks 1 and 3; backward
		// gives 3, 1, 2.
		assertEquals("213312", order.toString());

		m.setLanguage(1);
		// Language 1 selects track 3 of the shared group.
		assertEquals(3, index(m, m.getIndTrackType(1, SOUN, 1 | 4)));
		m.setAutoTrackAlternatesEnabled(false);
		m.setLanguage(0);
		// With automatic alternates off, a new language changes nothing until selectAlternates
		// picks track 2.
		assertEquals(3, index(m, m.getIndTrackType(1, SOUN, 1 | 4)));
		m.selectAlternates();
		assertEquals(2, index(m, m.getIndTrackType(1, SOUN, 1 | 4)));

		// The poster box starts at the 4x2 track size.
		assertEquals(4, m.getPosterBox().getWidth());
		m.setPosterBox(new QDRect(1, 2, 3, 4));
		assertEquals(2, m.getPosterBox().getY());
		assertEquals(3, m.getPosterBox().getWidth());
		assertTrue(m.pointInMovie(new QDPoint(3, 1)));
		// The box is 4x2 at the origin, so x 3 is inside and x 4 just outside.
		assertTrue(!m.pointInMovie(new QDPoint(4, 1)));
		m.setPreferredRate(2);
		m.setPreferredVolume(0.5f);
		Matrix x = new Matrix();
		x.setSx(2);
		m.setMatrix(x);
		Movie copy = new Movie();
		// Rate, volume and matrix are copied to a new movie.
		m.copySettings(copy);
		assertEquals(2, copy.getPreferredRate(), 0);
		assertEquals(0.5f, copy.getPreferredVolume(), 0);
		assertEquals(2, copy.getMatrix().getSx(), 0);
	}

	@Test
	public void visualAndSoundHandlersKeepWhatIsSetAndVideoStatisticsFollowTheMoviesTime() throws Exception {
		byte[] image = java.util.Arrays.copyOf(bytes(86, 0x72617720, 0, 1), 86);
		// Three empty video samples make 3000; one sound sample.
		Movie m = movie(new int[] { VIDE, SOUN }, new byte[][] { image, SOUND }, new byte[][][] { { {}, {}, {} }, { {} } });
		VideoMediaHandler v = (VideoMediaHandler)media(m, 1).getHandler();
		assertTrue(v.getTrackOpaque());
		v.setGraphicsMode(new GraphicsMode(0x20, QDColor.white)); // blend
		assertEquals(0x20, v.getGraphicsMode().getGraphicsMode());
		// The blend mode makes the track no longer opaque.
		assertTrue(!v.getTrackOpaque());
		v.resetStatistics();
		assertEquals(0, v.getStatistics(), 0);
		m.setTimeValue(2500);
		// Moving to 2500 makes the statistics non-zero.
		assertTrue(v.getStatistics() > 0);
		AudioMediaHandler s = (AudioMediaHandler)media(m, 2).getHandler();
		s.setBalance(-0.5f);
		// The balance set through the AudioMediaHandler reads back through the SoundMediaHandler.
		assertEquals(-0.5f, ((SoundMediaHandler)media(m, 2).getHandler()).getBalance(), 0);
	}

	@Test
	public void aSoundDescriptionOfAFileIsClonedChangedAddedToANewMovieAndReadBackAfterSaving() throws Exception {
		Movie in = movie(new int[] { SOUN }, new byte[][] { SOUND }, new byte[][][] { { new byte[4] } });
		SoundDescription sd = (SoundDescription)media(in, 1).getSampleDescription(1);
		assertEquals(22050, sd.getSampleRateRounded());
		assertEquals(1, sd.getNumberOfChannels());
		assertEquals(16, sd.getSampleSize());
		assertEquals(0x736f7774, sd.getDataFormat());
		assertEquals(16, sd.getExtension(CHAN).getSize());
		// its endian descriptor flips each field of the 36 bytes: version to sample rate, vendor once
		byte[] big = bytes(36, 0x736f7774, 0, 1, 0x00010002, 0x6170706c, 0x00020010, 0xfffe0001, 0x56220000);
		QTUtils.endianFlip(big, 0, SoundDescription.getEndianDescriptor());
		ByteBuffer little = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putInt(36).putInt(0x736f7774).putInt(0).putShort((short)0)
				.putShort((short)1).putShort((short)1).putShort((short)2).putInt(0x6170706c).putShort((short)2).putShort((short)16)
				.putShort((short)-2).putShort((short)1).putInt(0x56220000);
		assertArrayEquals(little.array(), big);

		// The clone is changed; the original keeps 22050.
		SoundDescription changed = (SoundDescription)sd.clone();
		changed.setSampleRate(44100);
		changed.setNumberOfChannels(2);
		changed.removeExtension(CHAN);
		changed.addExtension(new QTHandle(new byte[] { 7 }), MINE);
		assertEquals(22050, sd.getSampleRateRounded());
		QTFile f = new QTFile(new File(folder.getRoot(), "out.mov"));
		Movie out = Movie.createMovieFile(f, 0, 0x80000000);
		// The new track copies the settings of the first movie's track, with its data in the new
		// movie's own file.
		Track t = out.addEmptyTrack(in.getIndTrack(1), DataRef.fromMovie(out));
		Media md = Media.getTrackMedia(t);
		md.beginEdits();
		md.addSample(new QTHandle(new byte[8]), 0, 8, 2, changed, 1, 0);
		md.endEdits();
		t.insertMedia(0, 0, md.getDuration(), 1);
		// Flattened over its own file, which is then reopened.
		out.flatten(0, f, 0, 0, 0x80000000, 0, null);

		SoundDescription back = (SoundDescription)media(Movie.fromFile(OpenMovieFile.asRead(f)), 1).getSampleDescription(1);
		assertEquals(44100, back.getSampleRateRounded());
		assertEquals(44100f, back.getSampleRate(), 0);
		assertEquals(2, back.getNumberOfChannels());
		assertEquals(7, back.getExtension(MINE).getBytes()[0]);
		try {
			back.getExtension(CHAN);
			fail();
		} catch (QTException e) {
			// The removed 'chan' extension is gone after saving.
			assertEquals(-50, e.errorCode());
		}
	}

	@Test
	public void moviesOpenFromDataRefsOfAFileAndAHandleAndDataHandlersFitEachKind() throws Exception {
		// This writes in.mov, the same file the alias below points to.
		Movie m = movie(new int[] { SOUN, TEXT }, new byte[][] { SOUND, bytes(16, TEXT, 0, 1) }, new byte[][][] { { {} }, { {} } });
		QTFile file = new QTFile(new File(folder.getRoot(), "in.mov"));
		DataRef alias = new DataRef(file);
		assertEquals(ALIS, alias.getType());
		assertEquals(file.getPath(), alias.getUniversalResourceLocator());
		assertEquals(2, Movie.fromDataRef(alias, 1).getTrackCount());
		QTHandle h = new QTHandle();
		m.putIntoHandle(h);
		assertEquals(2, Movie.fromDataRef(new DataRef(h), 1).getTrackCount());
		// a handle data reference's extension atom: size and type big-endian, after an empty name
		byte[] ftyp = new DataRef(h, 0x66747970, "MooV").getBytes();
		assertArrayEquals(bytes(12, 0x66747970, 0x4d6f6f56), java.util.Arrays.copyOfRange(ftyp, 5, 17));
		byte[] mime = new DataRef(h, 0x6d696d65, "video/quicktime").getBytes();
		assertArrayEquals(bytes(24, 0x6d696d65), java.util.Arrays.copyOfRange(mime, 5, 13));
		assertEquals(ALIS, DataRef.fromMovie(m).getType());
		// The first data reference of the media is the movie's own file, flagged as a self
		// reference.
		DataRef own = DataRef.fromMedia(media(m, 2), 1);
		assertEquals(file.getPath(), own.getUniversalResourceLocator());
		assertEquals(1, own.getAttributes()); // dataRefSelfReference

		DataRef url = new DataRef("http://example.com/a.mov");
		assertEquals(URL, url.getType());
		assertEquals("http://example.com/a.mov", url.getUniversalResourceLocator());
		assertEquals(HNDL, new DataHandler(new DataRef(h), 0).getInfo().getSubType());
		try {
			// A string with no scheme fails with -2012, and so does opening a movie from the URL
			// reference.
			new DataRef("no scheme");
			fail();
		} catch (QTException e) {
			assertEquals(-2012, e.errorCode());
		}
		try {
			Movie.fromDataRef(url, 1);
			fail();
		} catch (QTException e) {
			assertEquals(-2012, e.errorCode());
		}
	}

	private static QTPointer data(byte[] b) throws QTException {
		return new QTPointer(b);
	}

	private static QTPointer big16(int v) throws QTException {
		// A 16-bit value, big-endian.
		return data(new byte[] { (byte)(v >> 8), (byte)v });
	}

	/** Adds a sprite: its ID, visibility, layer and image index, and its matrix if translated. */
	private static void sprite(AtomContainer c, int id, int layer, int dx, String name) throws QTException {
		// The sprite atom's ID is the sprite ID; its children hold the properties.
		Atom a = c.insertChild(Atom.kParentIsContainer, SPRT, id, 0);
		c.insertChild(a, 4, 1, 0, big16(1));
		c.insertChild(a, 5, 1, 0, big16(layer));
		c.insertChild(a, 100, 1, 0, big16(1));
		c.insertChild(a, 0x6e616d65, 1, 0, data(name.getBytes()));
		if (dx != 0)
			c.insertChild(a, 1, 1, 0, data(bytes(0x10000, 0, 0, 0, 0x10000, 0, dx << 16, 0, 0x40000000)));
	}

	@Test
	public void aSpriteHandlerGivesTheSpritesAndImagesOfTheSampleShownAndHitTestsThem() throws Exception {
		AtomContainer c = new AtomContainer();
		Atom image = c.insertChild(c.insertChild(Atom.kParentIsContainer, 0x696d6374, 1, 0), 0x696d6167, 1, 0); // 'imct', 'imag'
		// The image is 10 wide and 8 high, read back as a width of 10.
		c.insertChild(image, 0x696d6461, 1, 0, data(java.util.Arrays.copyOf(bytes(86, 0x72617720, 0, 1, 0, 0, 0, 0, 0x000a0008), 86)));
		c.insertChild(image, 0x6e616d65, 1, 0, data("ball".getBytes()));
		c.insertChild(image, 0x696d6772, 1, 0, data(bytes(5))); // 'imgr'
		// Registration point 2, 3 in the high halves; its y reads back as 3.
		c.insertChild(image, 0x696d7267, 1, 0, data(bytes(2 << 16, 3 << 16))); // 'imrg'
		// Sprite 7 sits at layer 0, moved 20 right; sprite 9 sits at layer -1, at the origin.
		sprite(c, 7, 0, 20, "first");
		String longName = "s".repeat(255); // a name as long as a Str255 holds
		sprite(c, 9, -1, 0, longName);
		Movie m = new Movie();
		Track t = m.addTrack(40, 30, 0);
		SpriteMedia md = new SpriteMedia(t, 600);
		// One sample of the whole container, 600 long, covered by one edit.
		md.addSample(c, 0, c.getSize(), 600, new SpriteDescription(), 1, 0);
		t.insertMedia(0, 0, 600, 1);
		SpriteMediaHandler h = (SpriteMediaHandler)md.getHandler();

		assertEquals(1, h.getDisplayedSampleNumber());
		assertEquals(2, h.countSprites());
		assertEquals(1, h.countImages());
		assertEquals(9, h.spriteIndexToID(2));
		assertEquals(1, h.spriteIDtoIndex(7));
		assertEquals("first", h.getSpriteName(1));
		assertEquals(longName, h.getSpriteName(2));
		assertEquals("ball", h.getImageName(1));
		assertEquals(10, h.getIndImageDescription(1).getWidth());
		assertEquals(5, h.getSpriteImageGroupID(1));
		assertEquals(3f, h.getSpriteImageRegistrationPoint(1).getYF(), 0);
		assertEquals(20f, h.getMatrix(7).getTx(), 0);
		assertEquals(-1, h.getLayer(9));

		// The 10-wide image covers x 0..9 for sprite 9 and x 20..29 for sprite 7, so x 35 hits
		// nothing and gives 0.
		assertEquals(9, h.hitTestAllSprites(0, new QDPoint(5, 5)));
		assertEquals(7, h.hitTestAllSprites(0, new QDPoint(25, 5)));
		assertEquals(0, h.hitTestAllSprites(0, new QDPoint(35, 5)));
		Matrix moved = new Matrix();
		moved.translate(20, 0);
		h.setMatrix(9, moved);
		// Moved onto sprite 7, sprite 9 is hit first, being in layer -1.
		assertEquals(9, h.hitTestAllSprites(0, new QDPoint(25, 5)));
		h.setVisible(9, false);
		// Invisible, sprite 9 is skipped and sprite 7 is hit.
		assertEquals(7, h.hitTestAllSprites(0, new QDPoint(25, 5)));
		assertTrue(!h.hitTestOneSprite(9, 0, new QDPoint(25, 5)));
		assertTrue(h.hitTestOneSprite(9, 4, new QDPoint(25, 5))); // spriteHitTestInvisibleSprites

		h.setActionVariable(3, 1.5f);
		assertEquals(1.5f, h.getActionVariable(3), 0);
		// A variable never set reads 0.
		assertEquals(0f, h.getActionVariable(4), 0);
	}
}

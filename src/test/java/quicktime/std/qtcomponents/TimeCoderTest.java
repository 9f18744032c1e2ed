/*
 * Builds a QuickTime movie byte by byte, opens it from a handle and checks how the time code media
 * handler converts between movie times, frame numbers, time code values and their strings. atom()
 * writes one size-and-type box, and timeCodeMovie() nests such boxes into a movie atom followed by
 * a media data atom holding the track's one 4-byte sample. The first test reads the codes from
 * that track. The second converts with a drop-frame definition built by hand and uses the track's
 * coder only for its methods.
 */
package quicktime.std.qtcomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import quicktime.InSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.TimeCodeMedia;
import quicktime.util.QTHandle;

/** Time code tracks and the conversions of the time code media handler. */
public class TimeCoderTest extends InSession {
	/**
	 * The nine ints written as the matrix field of both the track header and the movie header.
	 */
	private static final int[] MATRIX = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };

	/** An atom of the type whose body is the parts: byte arrays, ints (4 bytes) and strings (their bytes). */
	private static byte[] atom(String type, Object[] parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Parts are written in order: a byte[] as is, each element of an int[] as a big-endian
		// 4-byte int, a String as the low byte of each char, and any other part is cast to
		// Integer, so a part of another type throws ClassCastException.
		for (int i = 0; i < parts.length; i++)
			if (parts[i] instanceof byte[])
				out.write((byte[])parts[i]);
			else if (parts[i] instanceof int[])
				for (int j = 0; j < ((int[])parts[i]).length; j++)
					out.writeInt(((int[])parts[i])[j]);
			else if (parts[i] instanceof String)
				out.writeBytes((String)parts[i]);
			else
				out.writeInt(((Integer)parts[i]).intValue());
		// The size field counts the 4-byte size and the 4-byte type as well as the body; for
		// example, stsz's three ints make a 12-byte body and a 20-byte atom.
		byte[] body = b.toByteArray();
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		new DataOutputStream(a).writeInt(body.length + 8);
		a.write(type.getBytes("ISO-8859-1"));
		a.write(body);
		return a.toByteArray();
	}

	/**
	 * A movie (time scale 1000) of one time code track of 5 s at 10 fps (time scale
	 * 1000, frames of 100) whose one sample starts at 01:00:00:00, frame 36000.
	 */
	private static byte[] timeCodeMovie() throws IOException {
		byte[] entry = { 0, 0, 0, 34, 't', 'm', 'c', 'd', 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, (byte)0xe8, 0, 0, 0, 100, 10, 0 };
		// stco must hold the file offset of the sample, which is just past moov and the 8-byte
		// mdat header, but moov's length is only known once moov is built. The first pass uses 0.
		// Because the offset is always a fixed 4-byte int, moov's length does not change, and the
		// second pass matches and returns.
		for (int offset = 0;;) {
			byte[] stbl = atom("stbl", new Object[] { atom("stsd", new Object[] { new int[] { 0, 1 }, entry }),
				atom("stts", new Object[] { new int[] { 0, 1, 1, 5000 } }), atom("stsc", new Object[] { new int[] { 0, 1, 1, 1, 1 } }),
				atom("stsz", new Object[] { new int[] { 0, 4, 1 } }), atom("stco", new Object[] { new int[] { 0, 1, offset } }) });
			byte[] mdia = atom("mdia", new Object[] { atom("mdhd", new Object[] { new int[] { 0, 0, 0, 1000, 5000, 0 } }),
				atom("hdlr", new Object[] { Integer.valueOf(0), "mhlrtmcd", new int[] { 0, 0, 0 }, new byte[1] }), atom("minf", new Object[] { stbl }) });
			byte[] tkhd = atom("tkhd", new Object[] { new int[] { 15, 0, 0, 1, 0, 5000, 0, 0, 0, 0 }, MATRIX, new int[] { 0, 0 } });
			byte[] moov = atom("moov", new Object[] { atom("mvhd", new Object[] { new int[] { 0, 0, 0, 1000, 5000, 0x10000, 0x1000000, 0, 0 }, MATRIX,
				new int[] { 0, 0, 0, 0, 0, 0, 2 } }), atom("trak", new Object[] { tkhd, mdia }) });
			// The buffer is exactly moov plus a 12-byte mdat: an 8-byte header and the one int
			// 36000 that the sample holds.
			if (offset == moov.length + 8)
				return java.nio.ByteBuffer.allocate(moov.length + 12).put(moov).put(atom("mdat", new Object[] { Integer.valueOf(36000) })).array();
			offset = moov.length + 8;
		}
	}

	@Test
	public void timeCodeTrackGivesItsTimeCodes() throws Exception {
		Movie m = Movie.fromHandle(new QTHandle(timeCodeMovie()));
		TimeCoder coder = TimeCoder.fromMedia((TimeCodeMedia)Media.getTrackMedia(m.getIndTrack(1)));
		// Movie time 3000 is 30 frames of 100 past the sample's start frame 36000, so frame 36030,
		// which reads 01:00:03:00 at 10 fps.
		TimeCodeInfo at = coder.getAtTime(3000);
		assertEquals(36030, at.frameNumber);
		assertEquals(10, at.definition.getFramesPerSecond());
		assertEquals("01:00:03:00", coder.timeCodeToString(at.definition, at.time));
		assertEquals(36030, coder.toFrameNumber(new TimeCodeTime(1, 0, 3, 0), at.definition));
		// Frame 36025 is 25 frames, or 2 s and 5 frames, past the hour at 36000.
		assertEquals("01:00:02:05", coder.timeCodeToString(at.definition, coder.toTimeCode(36025, at.definition)));
		// Moving the movie to 1500 makes the current code 15 frames past the start: 1 s and 5
		// frames.
		m.setTimeValue(1500);
		assertEquals("01:00:01:05", coder.timeCodeToString(at.definition, coder.getCurrent().time));
	}

	@Test
	public void dropFrameCountsSkipTwoFramesAMinuteButEveryTenth() throws Exception {
		Movie m = Movie.fromHandle(new QTHandle(timeCodeMovie()));
		TimeCoder coder = TimeCoder.fromMedia((TimeCodeMedia)Media.getTrackMedia(m.getIndTrack(1)));
		TimeCodeDef def = new TimeCodeDef();
		// With flag 1 set the codes use ';' before the frames and skip frame labels. The frames
		// are counted as 100 units at a scale of 2997 and labelled at 30 a second.
		def.setFlags(1);
		def.setTimeScale(2997);
		def.setFrameDuration(100);
		def.setFramesPerSecond(30);
		// A minute holds 1800 frames, but labels 00 and 01 are skipped at each minute except every
		// tenth. So 1799 is 00:00:59;29 and 1800 is 00:01:00;02. Ten minutes hold 10*1800 - 9*2 =
		// 17982 frames, so 17982 starts 00:10:00;00 with no skip, and 19782 = 17982 + 1800 is
		// 00:11:00;02.
		int[] frames = { 1799, 1800, 17981, 17982, 19782 };
		String[] codes = { "00:00:59;29", "00:01:00;02", "00:09:59;29", "00:10:00;00", "00:11:00;02" };
		for (int i = 0; i < frames.length; i++) {
			TimeCodeTime t = coder.toTimeCode(frames[i], def);
			assertEquals(codes[i], coder.timeCodeToString(def, t));
			assertEquals(frames[i], coder.toFrameNumber(t, def));
		}
		try {
			// 00:01:00;01 is one of the skipped labels, so it has no frame number and the
			// conversion throws error -50.
			coder.toFrameNumber(new TimeCodeTime(0, 1, 0, 1), def);
			fail();
		} catch (StdQTException e) {
			assertEquals(-50, e.errorCode());
		}
	}
}

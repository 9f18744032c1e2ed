/*
 * Drives the sequence grabber through its channels, previews into an offscreen port, records to
 * movie files and saves and restores its settings as user data. video() makes a grabber that draws
 * into a 64x48 port, keeps that port in a field, and gives back a video channel, whose
 * getSequenceGrabber() the tests use to reach the grabber. row() reads the pixel colours of one
 * row, so the tests can compare what the grabber drew before and after each step. Recording tests
 * write to the inherited temporary folder and then open the file as a movie to count its samples.
 */
package quicktime.std.sg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.sound.SPBDevice;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.image.Matrix;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.UserData;
import quicktime.std.music.ToneDescription;

/** The sequence grabber: setting up channels, preview, recording to a movie, settings as user data. */
public class SequenceGrabberTest extends InSession {
	/**
	 * Usage bits, combined with '|' when a channel does more than one thing.
	 */
	static final int RECORD = 1, PREVIEW = 2, PLAY_DURING_RECORD = 4;
	/**
	 * Channel type codes, compared with what getIndChannelType gives back.
	 */
	private static final int VIDE = 0x76696465, SOUN = 0x736f756e, TEXT = 0x74657874, MUSI = 0x6d757369;

	/** The GWorld of the grabber that video() makes: the test holds it while the grabber draws into it. */
	private QDGraphics port;

	/** A grabber drawing into a new 64x48 GWorld, with a video channel of the bounds given and the usage. */
	SGVideoChannel video(QDRect bounds, int usage) throws QTException {
		SequenceGrabber sg = new SequenceGrabber();
		// The port is stored in the field so that the test can read the pixels drawn into it after
		// the method returns.
		port = new QDGraphics(new QDRect(0, 0, 64, 48));
		sg.setGWorld(port, null);
		SGVideoChannel v = new SGVideoChannel(sg);
		v.setBounds(bounds);
		v.setUsage(usage);
		return v;
	}

	/** The colors of a row of a port's pixels. */
	static byte[][] row(QDGraphics g, int y, int width) throws QTException {
		byte[][] r = new byte[width][];
		// Each entry is the RGB byte array of one pixel, so rows compare with deepEquals or
		// assertArrayEquals.
		for (int x = 0; x < width; x++)
			r[x] = g.getCPixel(x, y).getRGBColor();
		return r;
	}

	static void assertRect(QDRect expected, QDRect actual) {
		// Compares position and size as four ints, so a rectangle built for the check matches one
		// the library gives back.
		assertArrayEquals(new int[] { expected.getX(), expected.getY(), expected.getWidth(), expected.getHeight() },
				new int[] { actual.getX(), actual.getY(), actual.getWidth(), actual.getHeight() });
	}

	@Test
	public void channelsOfEachKindAreSetUpAndFoundByIndex() throws Exception {
		SequenceGrabber sg = new SequenceGrabber();
		QDGraphics port = new QDGraphics(new QDRect(0, 0, 64, 48));
		sg.setGWorld(port, null);
		assertEquals(port, sg.getGWorld());
		SGVideoChannel v = new SGVideoChannel(sg);
		SGSoundChannel s = new SGSoundChannel(sg);
		SGTextChannel t = new SGTextChannel(sg);
		new SGMusicChannel(sg);
		// Channels are indexed from 1 in the order they were made: video 1, sound 2, text 3, music
		// 4.
		assertEquals(SOUN, sg.getIndChannelType(2));
		assertTrue(sg.getIndChannel(1) instanceof SGVideoChannel);
		assertTrue(sg.getIndChannel(4) instanceof SGMusicChannel);
		sg.disposeChannel(t);
		// Disposing the text channel moves the music channel up from 4 to 3.
		assertEquals(MUSI, sg.getIndChannelType(3));

		// the bounds scale the source's video rect: the matrix follows, and a new video rect keeps the bounds
		QDRect src = v.getSrcVideoBounds();
		// Bounds a quarter of the source's size give a matrix scale of 0.25.
		v.setBounds(new QDRect(10, 5, src.getWidth() / 4, src.getHeight() / 4));
		assertEquals(0.25f, v.getMatrix().getSx(), 1e-4f);
		// The bounds stay, so the scale becomes bounds over video rect: (1/4) / (1/2) = 0.5.
		v.setVideoRect(new QDRect(0, 0, src.getWidth() / 2, src.getHeight() / 2));
		assertRect(new QDRect(10, 5, src.getWidth() / 4, src.getHeight() / 4), v.getBounds());
		assertEquals(0.5f, v.getMatrix().getSx(), 1e-4f);
		Matrix m = new Matrix();
		m.translate(3, 4);
		// A matrix that only translates places the bounds at 3,4 and sizes them to the half-size
		// video rect, at a scale of 1.
		v.setMatrix(m);
		assertRect(new QDRect(3, 4, src.getWidth() / 2, src.getHeight() / 2), v.getBounds());

		// the channel's digitizer, and another one opened by type
		VideoDigitizer d = v.getDigitizerComponent();
		assertTrue(d.getNumberOfInputs() > 0);
		assertTrue(d.getDigitizerInfo().getmaxDestWidth() >= src.getWidth());
		// serialised and read back, its type, flags and slot (bytes 0-19) and its sizes (28-37) are kept
		DigitizerInfo info = d.getDigitizerInfo();
		// Bytes 0-19 are set to 1..20, so the read-back check sees values that were written and
		// not just defaults.
		for (int i = 0; i < 20; i++)
			info.getBytes()[i] = (byte)(i + 1);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
			out.writeObject(info);
		}
		DigitizerInfo read = (DigitizerInfo)new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject();
		assertArrayEquals(Arrays.copyOfRange(info.getBytes(), 0, 20), Arrays.copyOfRange(read.getBytes(), 0, 20));
		// copyOfRange's end is exclusive, so 28 to 38 covers bytes 28-37.
		assertArrayEquals(Arrays.copyOfRange(info.getBytes(), 28, 38), Arrays.copyOfRange(read.getBytes(), 28, 38));
		VideoDigitizer other = new VideoDigitizer();
		// Inputs are numbered from 0, so count - 1 is the last valid one and count itself throws
		// -50 below.
		other.setInput(other.getNumberOfInputs() - 1);
		v.setDigitizerComponent(other);
		assertEquals(other, v.getDigitizerComponent());
		try {
			other.setInput(other.getNumberOfInputs());
			fail("an input past the last");
		} catch (StdQTException e) {
			assertEquals(-50, e.errorCode());
		}

		// a sound rate above 32767 Hz is an UnsignedFixed
		s.setSoundInputRate(44100);
		// The rate comes back exactly, with a delta of 0.
		assertEquals(44100f, s.getSoundInputRate(), 0f);
	}

	@Test
	public void aChannelOfAKindWithNoDeviceIsRefused() throws QTException {
		SequenceGrabber sg = new SequenceGrabber();
		try {
			// Making a channel of this type fails in the constructor with -9400, so fail is never
			// reached.
			new VisualChannel(sg, 0x73707274) { // 'sprt'
			};
			fail("made a channel with no device");
		} catch (StdQTException e) {
			assertEquals(-9400, e.errorCode());
		}
	}

	@Test
	public void previewDrawsAChangingFrameWithinTheChannelBounds() throws QTException {
		// Bounds of 32x24 in the 64x48 port: columns 32-63 of row 10 must stay as they were before
		// preview.
		SGVideoChannel v = video(new QDRect(0, 0, 32, 24), PREVIEW);
		SequenceGrabber sg = v.getSequenceGrabber();
		// Row 10 read before preview starts, as the blank state to compare against.
		byte[][] blank = row(port, 10, 64);
		sg.startPreview();
		assertTrue(sg.isPreviewMode());
		TimeBase tb = sg.getTimeBase();
		assertEquals(1f, tb.getRate(), 0f);
		// The first idle draws a frame; the time read after it is compared with the time after the
		// next idle.
		sg.idle();
		int time = tb.getTime();
		byte[][] first = row(port, 10, 64);
		sg.idle();
		assertTrue(tb.getTime() > time); // a frame later
		byte[][] second = row(port, 10, 64);
		assertFalse(Arrays.deepEquals(first, second));
		assertFalse(Arrays.deepEquals(blank, first));
		assertArrayEquals(Arrays.copyOfRange(blank, 32, 64), Arrays.copyOfRange(second, 32, 64));

		// paused, an idle draws nothing; the channel's clip keeps the frame out of what it leaves
		sg.pause(1);
		assertEquals(1, sg.getPause());
		sg.idle();
		assertArrayEquals(second, row(port, 10, 64));
		sg.pause(0);
		// The clip keeps only columns 0-15, so columns 16-31 keep the previous frame's pixels
		// after the next idle.
		v.setClip(new Region(new QDRect(0, 0, 16, 24)));
		assertRect(new QDRect(0, 0, 16, 24), v.getClip().getBounds());
		sg.idle();
		byte[][] clipped = row(port, 10, 64);
		assertArrayEquals(Arrays.copyOfRange(second, 16, 32), Arrays.copyOfRange(clipped, 16, 32));

		// a picture of the current frame, of the channel's size, that draws it
		Pict pict = sg.grabPict(new QDRect(), 0, 4); // grabPictCurrentImage
		assertRect(new QDRect(0, 0, 32, 24), pict.getPictFrame());
		QDGraphics drawn = new QDGraphics(new QDRect(0, 0, 32, 24));
		pict.draw(drawn, pict.getPictFrame());
		// The left 16 columns drawn from the picture match the last frame drawn within the clip.
		assertArrayEquals(Arrays.copyOf(clipped, 16), Arrays.copyOf(row(drawn, 10, 32), 16));
		// Stopping leaves preview mode and sets the time base rate to 0.
		sg.stop();
		assertFalse(sg.isPreviewMode());
		assertEquals(0f, tb.getRate(), 0f);
	}

	@Test
	public void recordingUpToTheMaximumTimeGivesAMovieOfTheFramesAndSound() throws Exception {
		// PLAY_DURING_RECORD makes the grabber draw into the port while recording, which the check
		// after the loop relies on.
		SGVideoChannel v = video(new QDRect(0, 0, 8, 6), RECORD | PLAY_DURING_RECORD);
		SequenceGrabber sg = v.getSequenceGrabber();
		SGSoundChannel s = new SGSoundChannel(sg);
		s.setUsage(RECORD);
		s.setSoundInputRate(8000);
		// 8-bit mono samples at 8000 Hz, one byte per sample.
		s.setSoundInputParameters(8, 1, 0x72617720); // 'raw '
		try {
			// Recording with no data output set throws -43.
			sg.startRecord();
			fail("recorded with no data output");
		} catch (StdQTException e) {
			assertEquals(-43, e.errorCode());
		}
		File f = new File(folder.getRoot(), "grab.mov");
		sg.setDataOutput(new QTFile(f), 1);
		assertEquals(f.getPath(), sg.getDataOutputFile().getPath());
		// A maximum of 1000 gives one second of recording, as the checks below expect: a movie
		// duration equal to its time scale and 8000 sound samples at 8000 Hz.
		sg.setMaximumRecordTime(1000);
		byte[][] blank = row(port, 3, 8);
		sg.startRecord();
		assertTrue(sg.isRecordMode());
		assertTrue(sg.getTimeRemaining() <= 1);
		int idles = 0;
		try {
			// Each idle adds one frame. The loop ends when idle throws -9401 at the end of the
			// time; the idle that throws is not counted.
			while (idles < 1000) {
				sg.idle();
				idles++;
			}
		} catch (StdQTException e) {
			assertEquals(-9401, e.errorCode()); // grabTimeComplete
		}
		assertFalse(sg.isRecordMode());
		// If the loop ran all 1000 idles without the exception, this bound fails.
		assertTrue(idles > 0 && idles <= 31); // at most 30 frames a second
		assertFalse(Arrays.deepEquals(blank, row(port, 3, 8)));

		Movie m = Movie.fromFile(OpenMovieFile.asRead(new QTFile(f)));
		assertEquals(2, m.getTrackCount());
		assertEquals(m.getTimeScale(), m.getDuration());
		Media video = Media.getTrackMedia(m.getIndTrack(1)), sound = Media.getTrackMedia(m.getIndTrack(2));
		// One video sample for each counted idle.
		assertEquals(idles, video.getSampleCount());
		assertEquals(m.getTimeScale(), video.getDuration());
		assertEquals(8000, sound.getSampleCount());
		assertEquals(8000, sound.getDuration());
		// Each frame is 8*6 pixels at 4 bytes, 192 bytes, and sound is 8000 bytes; with 30 idles
		// the file must exceed 5760 + 8000 = 13760 bytes.
		assertTrue(f.length() > 8 * 6 * 4 * idles + 8000);
		assertEquals(2, sg.getMovie().getTrackCount());
	}

	@Test
	public void aJpegRecordingHoldsJpegFramesAndTheSoundAtTheRateSetOnTheInputDevice() throws Exception {
		SGVideoChannel v = video(new QDRect(0, 0, 8, 6), RECORD);
		v.setCompressorType(0x6a706567); // 'jpeg'
		SequenceGrabber sg = v.getSequenceGrabber();
		SGSoundChannel s = new SGSoundChannel(sg);
		s.setUsage(RECORD);
		// 8-bit stereo 'twos' sound; the input device reports the same sample size, channel count
		// and rate as the channel.
		s.setSoundInputParameters(8, 2, 0x74776f73); // 'twos'
		SPBDevice d = s.getInputDriver();
		assertEquals(8, d.getSampleSize());
		assertEquals(2, d.getNumberChannels());
		assertEquals(s.getSoundInputRate(), d.getSampleRate(), 0f);
		// The rate set on the device is the one the channel then reports, and the one it records
		// at.
		d.setSampleRate(11025);
		assertEquals(11025f, s.getSoundInputRate(), 0f);
		File f = new File(folder.getRoot(), "grab.mov");
		sg.setDataOutput(new QTFile(f), 1);
		// A maximum of 200 records a fifth of a second, so 11025 / 5 = 2205 sound samples are
		// expected.
		sg.setMaximumRecordTime(200);
		sg.startRecord();
		// The -9401 exception is caught inside the loop, so the loop runs until the grabber leaves
		// record mode.
		while (sg.isRecordMode())
			try {
				sg.idle();
			} catch (StdQTException e) {
				assertEquals(-9401, e.errorCode()); // grabTimeComplete
			}

		Movie m = Movie.fromFile(OpenMovieFile.asRead(new QTFile(f)));
		Media video = Media.getTrackMedia(m.getIndTrack(1));
		assertEquals(0x6a706567, video.getSampleDescription(1).getDataFormat());
		byte[] b = Files.readAllBytes(f.toPath());
		// Each FF D8 FF sequence in the file is counted as the start of one JPEG frame; the loop
		// stops at b.length - 3, so b[i + 2] is always in range.
		int starts = 0; // the JPEG start of image marker begins each frame
		for (int i = 0; i + 2 < b.length; i++)
			if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) == 0xd8 && (b[i + 2] & 0xff) == 0xff)
				starts++;
		assertEquals(video.getSampleCount(), starts);
		Media sound = Media.getTrackMedia(m.getIndTrack(2));
		assertEquals(11025 / 5, sound.getDuration());
		assertEquals(11025 / 5, sound.getSampleCount());
	}

	@Test
	public void settingsGoToUserDataAndBack() throws QTException {
		SGVideoChannel v = video(new QDRect(0, 0, 40, 30), PREVIEW | RECORD);
		SequenceGrabber sg = v.getSequenceGrabber();
		// The first argument is the compressor depth, read back as mDepth on the restored channel.
		v.setCompressor(24, 0, 512, 0, 0);
		v.setDataSourceName("camera", 0);
		SGSoundChannel s = new SGSoundChannel(sg);
		s.setSoundInputRate(11025);
		s.setVolume(0.5f);
		SGTextChannel t = new SGTextChannel(sg);
		t.setReturnToSpaceValue(13);
		t.setForeColor(QDColor.white);
		SGMusicChannel mu = new SGMusicChannel(sg);
		ToneDescription tone = new ToneDescription();
		tone.getBytes()[4] = 7;
		mu.setInstrument(tone);
		v.settingsDialog(); // accepted as shown
		// The settings hold all four channels, in the order they were made.
		UserData settings = sg.getSettings();

		SequenceGrabber other = new SequenceGrabber();
		// The other grabber starts with one sound channel. After setSettings, its channels follow
		// the saved layout: video 1, sound 2, text 3, music 4.
		new SGSoundChannel(other);
		other.setSettings(settings);
		assertEquals(VIDE, other.getIndChannelType(1));
		assertEquals(TEXT, other.getIndChannelType(3));
		SGVideoChannel v2 = (SGVideoChannel)other.getIndChannel(1);
		assertRect(new QDRect(0, 0, 40, 30), v2.getBounds());
		assertEquals(PREVIEW | RECORD, v2.getUsage());
		assertEquals(24, v2.getCompressor().mDepth);
		assertEquals("camera", v2.getDataSourceName().getName());
		SGSoundChannel s2 = (SGSoundChannel)other.getIndChannel(2);
		assertEquals(11025f, s2.getSoundInputRate(), 0f);
		assertEquals(0.5f, s2.getVolume(), 0f);
		assertEquals(13, ((SGTextChannel)other.getIndChannel(3)).getReturnToSpaceValue());
		// Byte 4 of the instrument's tone description, set to 7 above, comes through the saved
		// settings.
		assertEquals(7, ((SGMusicChannel)other.getIndChannel(4)).getInstrument().getBytes()[4]);

		// a channel's own settings go to another channel
		SGVideoChannel v3 = new SGVideoChannel(other);
		// Bounds come over from v's own settings, and the clip stays null because v never had one
		// set.
		v3.setSettings(v.getSettings());
		assertRect(new QDRect(0, 0, 40, 30), v3.getBounds());
		assertNull(v3.getClip());
	}
}

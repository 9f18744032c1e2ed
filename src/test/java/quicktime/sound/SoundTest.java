/*
 * Records from a sound input device into buffers, converts between bytes and milliseconds, builds
 * sound headers and parses them back, plays a recorded sound and reads an AIFF header. Most
 * expected numbers follow from bytes per second, which is the sample rate times the sample size in
 * bytes times the channels.
 */
package quicktime.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.io.OpenFile;
import quicktime.io.QTFile;
import quicktime.util.QTPointer;
import quicktime.util.QTUtils;

public class SoundTest extends InSession {
	private static final int NONE = QTUtils.toOSType("NONE");

	/**
	 * Rate, size and channels are set in that order on a fresh device; a setting the device lacks
	 * throws SoundException.
	 */
	private static SPBDevice device(float rate, int size, int channels) throws QTException {
		SPBDevice d = new SPBDevice(null, 1);
		d.setSampleRate(rate);
		d.setSampleSize(size);
		d.setNumberChannels(channels);
		return d;
	}

	@Test
	public void aDeviceRecordsSilenceAtItsSettingsForTheTimeAsked() throws QTException {
		SPBDevice d = device(22050, 16, 1);
		d.setInputSource(2);
		// Input sources are numbered from 1, so the name list is indexed by one less.
		assertEquals("Line In", d.getInputSourceNames()[d.getInputSource() - 1]);
		d.setStereoInputGain(0.5f, 0.75f);
		assertEquals(0.5f, d.getStereoInputGainLeft(), 0);
		assertEquals(0.75f, d.getStereoInputGainRight(), 0);
		SPB spb = new SPB(d, 0, 100, new QTPointer(10000, false));
		spb.record(false);
		// 22050 samples a second of 2 bytes in one channel is 44100 bytes a second, so 100 ms is
		// 4410 bytes, all zero for 16-bit silence.
		assertEquals(4410, spb.getCount());
		assertEquals(100, spb.getMilliseconds());
		assertArrayEquals(new byte[4410], java.util.Arrays.copyOf(spb.getBuffer().getBytes(), 4410));

		// A buffer for a full minute is recorded asynchronously and stopped at once, so it must
		// end short of full, at a whole number of 2-byte samples.
		SPB running = new SPB(d, 0, 60000, new QTPointer(d.millisecondsToBytes(60000), true));
		running.record(true);
		assertTrue(running.isRecording());
		running.pauseRecording();
		running.resumeRecording();
		running.stopRecording();
		assertFalse(running.isRecording());
		assertTrue(running.getCount() < d.millisecondsToBytes(60000));
		assertEquals(0, running.getCount() % 2);
		assertEquals(d.bytesToMilliseconds(running.getCount()), running.getMilliseconds());
		assertEquals(0, running.getError());
	}

	@Test
	public void eightBitSilenceIsOffsetBinary() throws QTException {
		SPB spb = new SPB(device(8000, 8, 2), 6, 0, new QTPointer(10, false));
		spb.record(false);
		// The requested count of 6 bytes ends the recording rather than a time, since the
		// milliseconds are 0; 8-bit silence is the middle value, byte -128.
		assertEquals(6, spb.getCount());
		assertArrayEquals(new byte[] { -128, -128, -128, -128, -128, -128 }, java.util.Arrays.copyOf(spb.getBuffer().getBytes(), 6));
	}

	@Test
	public void bytesAndMillisecondsAtTwoRates() throws QTException {
		SPBDevice d = device(22050, 16, 1);
		assertEquals(22050, d.millisecondsToBytes(500));
		assertEquals(500, d.bytesToMilliseconds(22050));
		d = device(8000, 8, 2);
		// 8000 samples of 1 byte in 2 channels is 16000 bytes a second: 250 ms is 4000 bytes, and
		// the extra byte of 4001 is dropped, leaving 250.
		assertEquals(4000, d.millisecondsToBytes(250));
		assertEquals(250, d.bytesToMilliseconds(4000));
		assertEquals(250, d.bytesToMilliseconds(4001));
	}

	@Test
	public void settingsTheDeviceLacksGiveTheSoundManagersError() throws QTException {
		SPBDevice d = device(22050, 16, 1);
		try {
			d.setSampleSize(12);
			fail();
		} catch (SoundException e) {
			assertEquals(-226, e.errorCode());
		}
		try {
			d.setSampleRate(12345);
			fail();
		} catch (SoundException e) {
			assertEquals(-225, e.errorCode());
		}
		// The failed settings leave the previous ones in place.
		assertEquals(16, d.getSampleSize());
		assertEquals(22050, d.getSampleRate(), 0);
	}

	@Test
	public void aSoundHandleOfRecordedSamplesPlaysForItsDuration() throws QTException {
		SPBDevice d = device(22050, 16, 1);
		SPB spb = new SPB(d, 0, 50, new QTPointer(d.millisecondsToBytes(50), false));
		spb.record(false);
		SndHandle h = new SndHandle(1, 22050, 16, NONE, 60);
		h.appendSoundData(spb.getBuffer());
		h.setupHeader(1, 22050, 16, NONE, 60, spb.getCount());
		SndInfo info = h.parseSndHeader();
		assertEquals(22050, info.sndData.getSampleRate(), 0);
		assertEquals(16, info.sndData.getSampleSize());
		assertEquals(1, info.sndData.getNumChannels());
		// 50 ms at 44100 bytes a second is 2205 bytes, which holds 1102 whole 2-byte frames, or
		// 2204 bytes.
		assertEquals(1102, info.numFrames);
		assertEquals(2204, h.getSoundData().getSize());

		long start = System.nanoTime();
		new SndChannel(5, 0).play(h);
		// Both plays must last at least the sound's 50 ms, less 1 ms of slack, so they are
		// expected to return only after playing.
		assertTrue(System.nanoTime() - start >= 49000000);
		start = System.nanoTime();
		Sound.play(h);
		assertTrue(System.nanoTime() - start >= 49000000);
	}

	@Test
	public void soundHeadersWrittenAndParsedBack() throws QTException {
		// Each case is channels, sample size, compression, data bytes and expected frames: 1000
		// bytes of 8-bit mono are 1000 frames, 1000 bytes of 16-bit stereo are 250, and 680
		// compressed bytes are 10 packets of 68 bytes at 64 frames each, 640.
		int[][] cases = { { 1, 8, NONE, 1000, 1000 }, { 2, 16, NONE, 1000, 250 }, { 2, 16, QTUtils.toOSType("ima4"), 680, 640 } };
		String[] formats = { "raw ", "twos", "ima4" };
		for (int i = 0; i < cases.length; i++) {
			SndHandle h = new SndHandle(cases[i][0], 11025, cases[i][1], cases[i][2], 60);
			h.appendSoundBuffer(cases[i][3]);
			h.setupHeader(cases[i][0], 11025, cases[i][1], cases[i][2], 60, cases[i][3]);
			SndInfo info = h.parseSndHeader();
			assertEquals(formats[i], QTUtils.fromOSType(info.sndData.getFormat()));
			assertEquals(cases[i][0], info.sndData.getNumChannels());
			assertEquals(cases[i][1], info.sndData.getSampleSize());
			assertEquals(11025, info.sndData.getSampleRate(), 0);
			assertEquals(cases[i][4], info.numFrames);
			assertEquals(h.getSoundHeaderOffset(), info.dataOffset);
			// The sound data follows the header, so the handle's size past the data offset is
			// exactly the bytes appended.
			assertEquals(cases[i][3], h.getSize() - info.dataOffset);
		}
		CompressionInfo ima = CompressionInfo.get(-1, QTUtils.toOSType("ima4"), 2, 16);
		assertEquals(64, ima.getSamplesPerPacket());
		assertEquals(68, ima.getBytesPerFrame());
	}

	@Test
	public void theAIFFHeaderOfAFileMadeByFfmpeg() throws Exception {
		OpenFile f = OpenFile.asRead(new QTFile(new File(getClass().getResource("tone.aiff").toURI())));
		SndInfo info = SndInfo.parseAIFFHeader(f);
		f.close();
		assertEquals(8000, info.sndData.getSampleRate(), 0);
		assertEquals(2, info.sndData.getNumChannels());
		assertEquals(16, info.sndData.getSampleSize());
		assertEquals(16, info.numFrames);
		assertEquals(54, info.dataOffset);

		File text = File.createTempFile("notaiff", ".txt");
		Files.write(text.toPath(), "not an AIFF file".getBytes());
		f = OpenFile.asRead(new QTFile(text));
		try {
			SndInfo.parseAIFFHeader(f);
			fail();
		} catch (SoundException e) {
			assertEquals(-208, e.errorCode());
		} finally {
			f.close();
			text.delete();
		}
	}
}

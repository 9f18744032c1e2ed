package qtml;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Sound Manager and the Sound Input Manager. The microphone and the
 * speaker are devices this machine lacks: a sound input device keeps its settings and
 * records silence at the rate, sample size and channels set, taking the time asked; a
 * sound channel plays a sound for its duration. Sound resources are 'snd ' resources of
 * format 1 holding a sampled (stdSH), extended (extSH) or compressed (cmpSH) sound
 * header followed by the samples, in big-endian order as on the Mac; AIFF and AIFC
 * file headers are read; GetCompressionInfo answers from the table of formats below.
 */
public final class Sound {
	/** The Sound Manager's result codes. */
	static final short noErr = 0, ioErr = -36, paramErr = -50, rfNumErr = -51, badChannel = -205, badFormat = -206,
			badFileFormat = -208, siBadSoundInDevice = -221, siInvalidCompression = -223, siInvalidSampleRate = -225,
			siInvalidSampleSize = -226, siDeviceBusyErr = -227, siBadRefNum = -229, siUnknownInfoType = -231;
	/** The formats that need no decompression; the compressed ones with their compression id, samples per packet, bytes per packet of a channel and bytes per sample. */
	private static final String[] UNCOMPRESSED = { "NONE", "raw ", "twos", "sowt" };
	private static final String[] COMPRESSED = { "ima4", "MAC3", "MAC6", "ulaw", "alaw" };
	private static final int[][] PACKETS = { { -1, 64, 34, 2 }, { 3, 6, 2, 1 }, { 4, 6, 1, 1 }, { -1, 1, 1, 2 }, { -1, 1, 1, 2 } };
	/** What the sound input device has: its rates (Hz), sample sizes, channels, compression types and input sources. */
	private static final int[] RATES = { 8000, 11025, 22050, 44100, 48000 }, SIZES = { 8, 16 };
	private static final int CHANNELS = 2;
	private static final String[] RECORDED = { "NONE", "MAC3", "MAC6", "ima4" }, SOURCES = { "Microphone", "Line In" };
	/** The sound header's encodings, and the length of each before its samples. */
	private static final int stdSH = 0, extSH = 0xff, cmpSH = 0xfe, STD_LENGTH = 22, EXT_LENGTH = 64;
	/** The length of the format 1 resource header that SetupSndHeader writes before the sound header. */
	private static final int RESOURCE_LENGTH = 20;

	private Sound() {
	}

	/** Returns {compression id, samples per packet, bytes per packet of a channel, bytes per sample} of a format; null if it is none of the table's. */
	private static int[] packet(int format, int sampleSize) {
		for (int i = 0; i < COMPRESSED.length; i++)
			if (Movies.ostype(COMPRESSED[i]) == format)
				return PACKETS[i];
		return contains(UNCOMPRESSED, format) ? new int[] { 0, 1, sampleSize / 8, sampleSize / 8 } : null;
	}

	private static boolean contains(String[] types, int type) {
		for (int i = 0; i < types.length; i++)
			if (Movies.ostype(types[i]) == type)
				return true;
		return false;
	}

	private static boolean contains(int[] values, int value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return true;
		return false;
	}

	/** Returns an IEEE 754 80-bit extended number, as AIFF and the extended sound headers keep sample rates. */
	static byte[] extended(double x) {
		byte[] b = new byte[10];
		if (x > 0) {
			int exp = Math.getExponent(x);
			ByteBuffer.wrap(b).putShort((short)(exp + 16383)).putLong((long)Math.scalb(x, 52 - exp) << 11);
		}
		return b;
	}

	/** Reads an 80-bit extended number. */
	static double extended(ByteBuffer b, int off) {
		int exp = b.getShort(off) & 0x7fff;
		long mantissa = b.getLong(off + 2);
		return mantissa == 0 ? 0 : Math.scalb((double)(mantissa >>> 11), exp - 16383 - 52);
	}

	// ---- sound input devices

	/**
	 * A sound input device: its settings by selector, as SPBGetDeviceInfo writes them
	 * (little-endian), in a map of its own or of a sequence grabber's sound channel
	 * (which keeps those it has), and its recording.
	 */
	private static final class Device {
		final Map settings;
		Recording recording;

		Device(Map settings) {
			this.settings = settings;
			set("srat", 4, 44100L << 16);
			set("ssiz", 2, 16);
			set("chan", 2, 1);
			set("comp", 4, Movies.ostype("NONE"));
			set("sour", 4, 1);
			set("gain", 4, 0x10000);
			set("sgai", 8, 0x10000 | 0x10000L << 32);
			set("lmet", 2, 0);
			set("agc ", 2, 0);
			set("plth", 2, 0);
		}

		private void set(String selector, int size, long value) {
			byte[] b = new byte[size];
			Memory.set(b, 0, size, value);
			settings.putIfAbsent(Integer.valueOf(Movies.ostype(selector)), b);
		}

		/** Returns a setting's value: the number in its first bytes. */
		long value(String selector) {
			byte[] b = (byte[])settings.get(Integer.valueOf(Movies.ostype(selector)));
			return Memory.get(b, 0, Math.min(b.length, 4));
		}

		/** {compression id, samples per packet, bytes per packet of a channel, bytes per sample} of what it records. */
		int[] packet() {
			return Sound.packet((int)value("comp"), (int)value("ssiz"));
		}

		/** The bytes of a packet of all channels. */
		long packetBytes() {
			return packet()[2] * value("chan");
		}

		/** The bytes that ms milliseconds of recording take: whole packets. */
		long bytes(long ms) {
			return ms * value("srat") / 1000 / 65536 / packet()[1] * packetBytes();
		}

		/** The milliseconds that bytes of recording take. */
		long milliseconds(long bytes) {
			return bytes / packetBytes() * packet()[1] * 1000 * 65536 / value("srat");
		}
	}

	/**
	 * A recording: it takes the time its bytes take at the device's settings (paused time
	 * not counted) and then fills them with silence in the SPB's buffer and writes the
	 * count and milliseconds recorded into the SPB.
	 */
	private static final class Recording implements Runnable {
		final Device device;
		final byte[] spb;
		final int bytes;
		final long nanos;
		long elapsed, resumed = System.nanoTime();
		boolean paused, stopped, done;

		Recording(Device device, byte[] spb, int bytes) {
			this.device = device;
			this.spb = spb;
			this.bytes = bytes;
			nanos = device.milliseconds(bytes) * 1000000;
		}

		synchronized long recorded() {
			return elapsed + (paused ? 0 : System.nanoTime() - resumed);
		}

		synchronized void pause(boolean pause) {
			if (pause && !paused)
				elapsed += System.nanoTime() - resumed;
			else if (!pause && paused)
				resumed = System.nanoTime();
			paused = pause;
			notifyAll();
		}

		/** Stops the recording and waits until it has ended. */
		synchronized void stop() {
			stopped = true;
			notifyAll();
			while (!done)
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
		}

		/** Waits until the recording ends, then finishes it. */
		public void run() {
			synchronized (this) {
				while (!stopped && recorded() < nanos)
					try {
						wait(paused ? 0 : Math.max(1, (nanos - recorded()) / 1000000));
					} catch (InterruptedException e) {
						stopped = true;
					}
			}
			int count = stopped ? (int)Math.min(bytes, device.bytes(recorded() / 1000000)) : bytes;
			byte[] silence = new byte[count];
			if (device.packet()[0] == 0 && device.value("ssiz") == 8)
				Arrays.fill(silence, (byte)0x80);
			Memory.write((int)Memory.get(spb, 16, 4), silence, 0, count);
			synchronized (device) {
				Memory.set(spb, 4, 4, count);
				Memory.set(spb, 8, 4, device.milliseconds(count));
				Memory.set(spb, 32, 2, noErr);
				device.recording = null;
			}
			synchronized (this) {
				done = true;
				notifyAll();
			}
		}
	}

	/** Returns the device with the reference number, or null. */
	private static Device device(int refNum) {
		Object o = Memory.object(refNum);
		return o instanceof Device ? (Device)o : null;
	}

	/** Opens the sound input device named ("Built-in"; null: the default one). */
	public static short SPBOpenDevice(byte[] deviceName, short permission, int[] refNum) {
		if (deviceName != null && !"Built-in".equals(new String(deviceName, 1, deviceName[0] & 0xff)))
			return siBadSoundInDevice;
		refNum[0] = newDevice(new HashMap());
		return noErr;
	}

	/** Makes a sound input device whose settings are kept in the map given; returns its reference number. */
	static int newDevice(Map settings) {
		return Memory.register(new Device(settings), 4);
	}

	/** Closes a device, ending its recording. */
	public static short SPBCloseDevice(int refNum) {
		if (device(refNum) == null)
			return siBadRefNum;
		SPBStopRecording(refNum);
		Memory.dispose(refNum);
		return noErr;
	}

	/**
	 * Returns a device setting as SPBGetDeviceInfo writes it: the value set; for the level
	 * meter its state and the level of silence, 0; for what is available, a count and a
	 * handle to the values; for the source names, a handle to a count and Pascal strings.
	 * Null for what the device does not have.
	 */
	private static byte[] info(Device d, int selector) {
		byte[] b = new byte[8];
		if (selector == Movies.ostype("chav") || selector == Movies.ostype("optd"))
			Memory.set(b, 0, 2, selector == Movies.ostype("chav") ? CHANNELS : 1);
		else if (selector == Movies.ostype("srav") || selector == Movies.ostype("ssav") || selector == Movies.ostype("cmav")) {
			int size = selector == Movies.ostype("ssav") ? 2 : 4;
			int n = selector == Movies.ostype("cmav") ? RECORDED.length : selector == Movies.ostype("srav") ? RATES.length : SIZES.length;
			int h = Memory.newHandle(n * size);
			for (int i = 0; i < n; i++)
				Memory.set(Memory.deref(h) + i * size, size, selector == Movies.ostype("cmav") ? Movies.ostype(RECORDED[i])
						: selector == Movies.ostype("srav") ? (long)RATES[i] << 16 : SIZES[i]);
			Memory.set(b, 0, 2, n);
			Memory.set(b, 2, 4, h);
		} else if (selector == Movies.ostype("snam")) {
			ByteBuffer names = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).putShort((short)SOURCES.length);
			for (int i = 0; i < SOURCES.length; i++)
				names.put((byte)SOURCES[i].length()).put(SOURCES[i].getBytes());
			int h = Memory.newHandle(names.position());
			Memory.write(Memory.deref(h), names.array(), 0, names.position());
			Memory.set(b, 0, 4, h);
		} else {
			byte[] v = (byte[])d.settings.get(Integer.valueOf(selector));
			if (v == null)
				return null;
			System.arraycopy(v, 0, b, 0, v.length);
		}
		return b;
	}

	/** Sets a device setting to the value v (little-endian); checks it against what the device has. The options dialog accepts the settings. */
	private static short setInfo(Device d, int selector, byte[] v) {
		int x = (int)Memory.get(v, 0, Math.min(v.length, 4));
		byte[] old = (byte[])d.settings.get(Integer.valueOf(selector));
		if (selector == Movies.ostype("optd"))
			return noErr;
		if (old == null)
			return siUnknownInfoType;
		if (selector == Movies.ostype("srat") && (x & 0xffff) != 0 | !contains(RATES, x >>> 16))
			return siInvalidSampleRate;
		if (selector == Movies.ostype("ssiz") && !contains(SIZES, x))
			return siInvalidSampleSize;
		if (selector == Movies.ostype("comp") && !contains(RECORDED, x))
			return siInvalidCompression;
		if (selector == Movies.ostype("chan") && (x < 1 || x > CHANNELS) || selector == Movies.ostype("sour") && (x < 1 || x > SOURCES.length))
			return paramErr;
		synchronized (d) {
			if (d.recording != null)
				return siDeviceBusyErr;
			d.settings.put(Integer.valueOf(selector), Arrays.copyOf(v, old.length));
		}
		return noErr;
	}

	/** Copies the little-endian bytes b into an array of shorts, ints or bytes, as far as it holds. */
	private static void copy(byte[] b, Object dst) {
		ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		if (dst instanceof short[])
			le.asShortBuffer().get((short[])dst, 0, Math.min(((short[])dst).length, b.length / 2));
		else if (dst instanceof int[])
			le.asIntBuffer().get((int[])dst, 0, Math.min(((int[])dst).length, b.length / 4));
		else
			le.get((byte[])dst, 0, Math.min(((byte[])dst).length, b.length));
	}

	private static short getDeviceInfo(int refNum, int selector, Object info) {
		Device d = device(refNum);
		if (d == null)
			return siBadRefNum;
		byte[] b = info(d, selector);
		if (b == null)
			return siUnknownInfoType;
		copy(b, info);
		return noErr;
	}

	public static short SPBGetDeviceInfo(int refNum, int selector, int[] info) {
		return getDeviceInfo(refNum, selector, info);
	}

	public static short SPBGetDeviceInfo(int refNum, int selector, short[] info) {
		return getDeviceInfo(refNum, selector, info);
	}

	public static short SPBGetDeviceInfo(int refNum, int selector, byte[] info) {
		return getDeviceInfo(refNum, selector, info);
	}

	public static short SPBSetDeviceInfo(int refNum, int selector, int[] info) {
		ByteBuffer b = ByteBuffer.allocate(info.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.asIntBuffer().put(info);
		return device(refNum) == null ? siBadRefNum : setInfo(device(refNum), selector, b.array());
	}

	public static short SPBSetDeviceInfo(int refNum, int selector, short[] info) {
		ByteBuffer b = ByteBuffer.allocate(info.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(info);
		return device(refNum) == null ? siBadRefNum : setInfo(device(refNum), selector, b.array());
	}

	/** Converts x[0] milliseconds to the bytes the device records in them, or bytes to the milliseconds they take. */
	private static short convert(int refNum, int[] x, boolean toBytes) {
		Device d = device(refNum);
		if (d == null)
			return siBadRefNum;
		x[0] = (int)(toBytes ? d.bytes(x[0]) : d.milliseconds(x[0]));
		return noErr;
	}

	public static short SPBMillisecondsToBytes(int refNum, int[] x) {
		return convert(refNum, x, true);
	}

	public static short SPBBytesToMilliseconds(int refNum, int[] x) {
		return convert(refNum, x, false);
	}

	/**
	 * Records into the buffer of an SPB {inRefNum, count, milliseconds, bufferLength,
	 * bufferPtr, completionRoutine, interruptRoutine, userLong, error}: as many bytes as the
	 * smallest of the count, the milliseconds and the buffer's length ask (count and
	 * milliseconds 0: no limit). Synchronously it returns when the recording ends; else the
	 * recording goes on while the caller does, and the SPB (the caller's array) is written
	 * when it ends.
	 */
	public static short SPBRecord(byte[] spb, byte async) {
		Device d = device((int)Memory.get(spb, 0, 4));
		if (d == null)
			return siBadRefNum;
		long bytes = Memory.get(spb, 12, 4);
		if (Memory.get(spb, 4, 4) > 0)
			bytes = Math.min(bytes, Memory.get(spb, 4, 4));
		if (Memory.get(spb, 8, 4) > 0)
			bytes = Math.min(bytes, d.bytes(Memory.get(spb, 8, 4)));
		bytes -= bytes % d.packetBytes();
		Recording r;
		synchronized (d) {
			if (d.recording != null)
				return siDeviceBusyErr;
			r = d.recording = new Recording(d, spb, (int)bytes);
		}
		if (async == 0)
			r.run();
		else {
			Thread t = new Thread(r, "Sound input");
			t.setDaemon(true);
			t.start();
		}
		return noErr;
	}

	/** Returns the recording of a device, or null. */
	private static Recording recording(int refNum) {
		Device d = device(refNum);
		if (d == null)
			return null;
		synchronized (d) {
			return d.recording;
		}
	}

	/** Pauses or resumes the device's recording; siBadRefNum if it has none. */
	private static short pause(int refNum, boolean pause) {
		Recording r = recording(refNum);
		if (r != null)
			r.pause(pause);
		return r == null ? siBadRefNum : noErr;
	}

	public static short SPBPauseRecording(int refNum) {
		return pause(refNum, true);
	}

	public static short SPBResumeRecording(int refNum) {
		return pause(refNum, false);
	}

	/** Ends the device's recording with what it has recorded so far, once it has ended; nothing to do if it has none. */
	public static short SPBStopRecording(int refNum) {
		Recording r = recording(refNum);
		if (r != null)
			r.stop();
		return device(refNum) == null ? siBadRefNum : noErr;
	}

	/** Gives a device's status: 1 while it records (0 when not), the level of silence (0), and bytes and milliseconds to record and recorded. */
	public static short SPBGetRecordingStatus(int refNum, short[] status, short[] meterLevel, int[] totalSamples,
			int[] samplesRecorded, int[] totalMsecs, int[] msecsRecorded) {
		Device d = device(refNum);
		if (d == null)
			return siBadRefNum;
		Recording r = recording(refNum);
		status[0] = (short)(r == null ? 0 : 1);
		meterLevel[0] = 0;
		totalSamples[0] = r == null ? 0 : r.bytes;
		samplesRecorded[0] = r == null ? 0 : (int)Math.min(r.bytes, d.bytes(r.recorded() / 1000000));
		totalMsecs[0] = r == null ? 0 : (int)d.milliseconds(r.bytes);
		msecsRecorded[0] = r == null ? 0 : (int)d.milliseconds(samplesRecorded[0]);
		return noErr;
	}

	// ---- sound resources

	/** A sound header in a 'snd ' resource: where it is, its length before the samples, and what it says. */
	private static final class Header {
		int offset, length, channels, sampleSize, format, rate, frames;
	}

	/**
	 * Reads the sound header of a 'snd ' resource of format 1 or 2: the one that its first
	 * bufferCmd or soundCmd with the dataPointerFlag (0x8000) points to. Null if there is none.
	 */
	private static Header header(int sndHandle) {
		if (!Memory.isHandle(sndHandle))
			return null;
		ByteBuffer b = ByteBuffer.wrap(Memory.handleBytes(sndHandle));
		try {
			int format = b.getShort(0), pos = format == 1 ? 4 + 6 * b.getShort(2) : format == 2 ? 4 : -1;
			int n = b.getShort(pos);
			Header h = new Header();
			for (int i = 0; i < n && h.offset == 0; i++)
				if ((b.getShort(pos + 2 + 8 * i) | 1) == (short)0x8051)
					h.offset = b.getInt(pos + 2 + 8 * i + 4);
			if (h.offset == 0)
				return null;
			int encode = b.get(h.offset + 20) & 0xff;
			if (encode != stdSH && encode != extSH && encode != cmpSH)
				return null;
			h.rate = b.getInt(h.offset + 8);
			h.length = encode == stdSH ? STD_LENGTH : EXT_LENGTH;
			h.channels = encode == stdSH ? 1 : b.getInt(h.offset + 4);
			h.sampleSize = encode == stdSH ? 8 : b.getShort(h.offset + (encode == extSH ? 48 : 62));
			h.format = encode == cmpSH ? b.getInt(h.offset + 40) : Movies.ostype(h.sampleSize == 8 ? "raw " : "twos");
			h.frames = b.getInt(h.offset + (encode == stdSH ? 4 : 22));
			if (encode == cmpSH)
				h.frames *= packet(h.format, h.sampleSize)[1];
			return h;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Writes a 'snd ' resource header of format 1 (one sampledSynth data format, one
	 * bufferCmd) and a sound header for numBytes bytes of samples at the start of the
	 * handle: a sampled sound header for 8-bit mono samples, an extended one for other
	 * uncompressed samples, a compressed one for a compression type. The handle is not
	 * resized: paramErr if it is too small for them.
	 */
	public static short SetupSndHeader(int sndHandle, short numChannels, int sampleRate, short sampleSize, int compressionType,
			short baseNote, int numBytes, short[] headerLen) {
		int[] p = packet(compressionType, sampleSize);
		if (p == null)
			return siInvalidCompression;
		if (p[2] * numChannels <= 0)
			return paramErr;
		int encode = p[0] != 0 ? cmpSH : numChannels == 1 && sampleSize == 8 ? stdSH : extSH;
		ByteBuffer b = ByteBuffer.allocate(RESOURCE_LENGTH + (encode == stdSH ? STD_LENGTH : EXT_LENGTH));
		if (Memory.handleSize(sndHandle) < b.capacity())
			return paramErr;
		b.putShort((short)1).putShort((short)1).putShort((short)5).putInt(numChannels == 2 ? 0xc0 : 0x80);
		b.putShort((short)1).putShort((short)0x8051).putShort((short)0).putInt(RESOURCE_LENGTH);
		b.putInt(0).putInt(encode == stdSH ? numBytes : numChannels).putInt(sampleRate).putInt(0).putInt(0);
		b.put((byte)encode).put((byte)baseNote);
		if (encode != stdSH) {
			b.putInt(numBytes / (p[2] * numChannels)).put(extended((sampleRate & 0xffffffffL) / 65536.0)).putInt(0);
			if (encode == cmpSH)
				b.putInt(compressionType).putLong(0).putInt(0).putShort((short)p[0]).putInt(0).putShort(sampleSize);
			else
				b.putLong(0).putShort(sampleSize).putShort((short)0).putLong(0).putInt(0);
		}
		Memory.write(Memory.deref(sndHandle), b.array(), 0, b.position());
		headerLen[0] = (short)b.position();
		return noErr;
	}

	/** Gives the offset in a sound resource at which its samples start, after its sound header. */
	public static short GetSoundHeaderOffset(int sndHandle, int[] offset) {
		Header h = header(sndHandle);
		if (h == null)
			return badFormat;
		offset[0] = h.offset + h.length;
		return noErr;
	}

	/** Writes a SoundComponentData {flags, format, numChannels, sampleSize, sampleRate, sampleCount, buffer, reserved} in native order. */
	private static void soundComponentData(byte[] data, int format, int channels, int sampleSize, int rate, int frames, int buffer) {
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(format).putShort((short)channels)
				.putShort((short)sampleSize).putInt(rate).putInt(frames).putInt(buffer).putInt(0);
	}

	/** Describes the samples of a sound resource: their format, the frames, and where they start. */
	public static short ParseSndHeader(int sndHandle, byte[] sndInfo, int[] numFrames, int[] dataOffset) {
		Header h = header(sndHandle);
		if (h == null)
			return badFormat;
		soundComponentData(sndInfo, h.format, h.channels, h.sampleSize, h.rate, h.frames, Memory.deref(sndHandle) + h.offset + h.length);
		numFrames[0] = h.frames;
		dataOffset[0] = h.offset + h.length;
		return noErr;
	}

	/** Describes a format: its compression id, samples and bytes per packet, bytes per frame of the channels and bytes per sample. */
	public static short GetCompressionInfo(short compressionID, int format, short numChannels, short sampleSize, byte[] cp) {
		if (compressionID == 3 || compressionID == 4)
			format = Movies.ostype(compressionID == 3 ? "MAC3" : "MAC6");
		int[] p = packet(format, sampleSize);
		if (p == null)
			return siInvalidCompression;
		ByteBuffer.wrap(cp).order(ByteOrder.LITTLE_ENDIAN).putInt(20).putInt(format).putShort((short)p[0]).putShort((short)p[1])
				.putShort((short)p[2]).putShort((short)(p[2] * numChannels)).putShort((short)p[3]);
		return noErr;
	}

	/** Reads the header of an open AIFF or AIFC file: its COMM chunk, and the start of the samples in its SSND chunk. */
	public static short ParseAIFFHeader(short refNum, byte[] sndInfo, int[] numFrames, int[] dataOffset) {
		File f = Files.file(refNum);
		if (f == null)
			return rfNumErr;
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			if (in.length() < 12 || in.readInt() != Movies.ostype("FORM"))
				return badFileFormat;
			in.readInt();
			int type = in.readInt(), format = Movies.ostype("twos");
			ByteBuffer comm = null;
			long data = -1;
			for (long pos = 12; pos + 8 <= in.length(); ) {
				in.seek(pos);
				int id = in.readInt();
				long size = in.readInt() & 0xffffffffL;
				if (id == Movies.ostype("COMM") && size >= 18) {
					comm = ByteBuffer.allocate(22);
					in.readFully(comm.array(), 0, (int)Math.min(size, 22));
				} else if (id == Movies.ostype("SSND"))
					data = pos + 16 + in.readInt();
				pos += 8 + size + (size & 1);
			}
			if (type != Movies.ostype("AIFF") && type != Movies.ostype("AIFC") || comm == null || data < 0)
				return badFileFormat;
			if (type == Movies.ostype("AIFC") && comm.getInt(18) != Movies.ostype("NONE"))
				format = comm.getInt(18);
			soundComponentData(sndInfo, format, comm.getShort(0), comm.getShort(6), (int)Math.round(extended(comm, 8) * 65536), comm.getInt(2), 0);
			numFrames[0] = comm.getInt(2);
			dataOffset[0] = (int)data;
			return noErr;
		} catch (IOException e) {
			return ioErr;
		}
	}

	// ---- sound channels

	/** A sound channel: the synthesizer and the options it was made with. */
	private static final class Channel {
		final int synth, init;

		Channel(int synth, int init) {
			this.synth = synth;
			this.init = init;
		}
	}

	public static short SndNewChannel(int[] chan, short synth, int init, int userRoutine) {
		chan[0] = Memory.register(new Channel(synth, init), 36);
		return noErr;
	}

	/**
	 * Plays a sound resource on a channel (0: a channel of its own) for the duration of
	 * its frames at its rate, returning when it has played. The library plays nothing
	 * asynchronously, so async is not kept apart.
	 */
	public static short SndPlay(int chan, int sndHandle, byte async) {
		if (chan != 0 && !(Memory.object(chan) instanceof Channel))
			return badChannel;
		Header h = header(sndHandle);
		if (h == null || h.rate == 0)
			return badFormat;
		try {
			Thread.sleep(h.frames * 1000L * 65536 / (h.rate & 0xffffffffL));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return noErr;
	}
}

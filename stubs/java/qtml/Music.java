package qtml;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the QuickTime Music Architecture: the note allocator ('nota'), the
 * software synthesizer ('musi') and the tune player ('tune') components. The
 * synthesizer is a device this machine lacks: a note channel keeps its instrument,
 * volume, balance, controllers and knobs, and a note played sounds until it is
 * stopped (velocity 0) or the channel is reset; MIDI packets sent to a channel are
 * decoded into notes, controllers and instruments. The music structures (tone
 * descriptions, note requests, synthesizer descriptions and connections) are
 * big-endian, as QuickTime keeps them in music data.
 */
public final class Music {
	/** QTMA's result codes. */
	static final int paramErr = -50, illegalInstrumentOSErr = -2079, illegalNoteChannelOSErr = -2084,
			noteChannelNotAllocatedOSErr = -2085;
	/** The instruments the synthesizer has: General MIDI 1-128 and the drum kits after kFirstDrumkit. */
	private static final int kFirstDrumkit = 16384, GM_INSTRUMENTS = 128;
	/** The parts of a note allocator, one a note channel. */
	private static final int PARTS = 32;
	private static final String SYNTHESIZER = "QuickTime Music Synthesizer";
	private static final int kApple = 0x6170706c; // 'appl'
	private static int synthesizer;

	private Music() {
	}

	/** Defines the note allocator, the software synthesizer and the tune player components. */
	static void defineComponents() {
		Components.define(Movies.ostype("nota"), 0, kApple, 0, "Note Allocator", Allocator::new);
		synthesizer = Components.define(Movies.ostype("musi"), Movies.ostype("ss  "), kApple, 0, SYNTHESIZER,
				() -> new Device(Movies.ostype("ss  "), SYNTHESIZER, new byte[32]));
		Components.define(Movies.ostype("tune"), 0, kApple, 0, "Tune Player", Tune::new);
	}

	/** A music device: its synthesizer type, name, connections, and its music component instance. */
	private static final class Device {
		final int type;
		final String name;
		final byte[] connections;
		int component;

		Device(int type, String name, byte[] connections) {
			this.type = type;
			this.name = name;
			this.connections = connections;
		}
	}

	/** A note allocator instance: the music devices registered with it, its note channels and its default MIDI input. */
	private static final class Allocator {
		final List devices = new ArrayList();
		final List channels = new ArrayList();
		byte[] midiInput = new byte[32];

		Allocator() {
			int synth = Components.open(synthesizer);
			Device d = (Device)Components.state(synth);
			d.component = synth;
			devices.add(d);
		}
	}

	/** A note channel: its note request, instrument and part, and what is set and played on it. */
	private static final class Channel {
		final Allocator allocator;
		final byte[] request;
		final int part;
		int id, instrument, volume = 0x10000, balance;
		byte[] atomicInstrument, localization;
		boolean prerolled;
		final Map controllers = new HashMap(), knobs = new HashMap();
		final Set notes = new HashSet();

		Channel(Allocator allocator, byte[] request, int part, int instrument) {
			this.allocator = allocator;
			this.request = request;
			this.part = part;
			this.instrument = instrument;
		}

		/** Starts a note, or stops it with velocity 0. */
		void play(int pitch, int velocity) {
			if (velocity > 0)
				notes.add(Integer.valueOf(pitch));
			else
				notes.remove(Integer.valueOf(pitch));
		}
	}

	/** A tune player: its time base, a time base of its own. */
	private static final class Tune {
		final int timeBase = Clocks.NewTimeBase();
	}

	private static Allocator allocator(int na) {
		Object o = Components.state(na);
		return o instanceof Allocator ? (Allocator)o : null;
	}

	private static Channel channel(int na, int nc) {
		Object o = Memory.object(nc);
		return o instanceof Channel && ((Channel)o).allocator == allocator(na) ? (Channel)o : null;
	}

	/** Returns the result for a call on a note channel: badComponentInstance, illegalNoteChannelOSErr or noErr. */
	private static int check(int na, int nc) {
		return allocator(na) == null ? Components.badComponentInstance : channel(na, nc) == null ? illegalNoteChannelOSErr : 0;
	}

	private static boolean isInstrument(int n) {
		return n >= 1 && n <= GM_INSTRUMENTS || n > kFirstDrumkit && n <= kFirstDrumkit + GM_INSTRUMENTS;
	}

	/** The instrument of a ToneDescription {synthesizerType, synthesizerName, instrumentName, instrumentNumber, gmNumber} at off: its number, else its General MIDI number; 0 if it is none the synthesizer has. */
	private static int instrument(byte[] td, int off) {
		ByteBuffer b = ByteBuffer.wrap(td);
		int n = b.getInt(off + 68) != 0 ? b.getInt(off + 68) : b.getInt(off + 72);
		return isInstrument(n) ? n : 0;
	}

	/** Makes a note channel on the lowest part that is free. */
	private static int newChannel(int na, byte[] request, int instrument, int[] nc) {
		Allocator a = allocator(na);
		if (a == null)
			return Components.badComponentInstance;
		synchronized (a) {
			Set used = new HashSet();
			for (int i = 0; i < a.channels.size(); i++)
				used.add(Integer.valueOf(((Channel)a.channels.get(i)).part));
			int part = 1;
			while (used.contains(Integer.valueOf(part)))
				part++;
			if (part > PARTS)
				return noteChannelNotAllocatedOSErr;
			Channel c = new Channel(a, request, part, instrument);
			a.channels.add(c);
			nc[0] = c.id = Memory.register(c, 16);
			return 0;
		}
	}

	// ---- the note allocator

	/** Fills a ToneDescription for a General MIDI instrument. */
	public static int NAStuffToneDescription(int na, int gmNumber, byte[] td) {
		if (allocator(na) == null)
			return Components.badComponentInstance;
		if (!isInstrument(gmNumber))
			return illegalInstrumentOSErr;
		Arrays.fill(td, (byte)0);
		ByteBuffer.wrap(td).putInt(68, gmNumber).putInt(72, gmNumber);
		return 0;
	}

	/** Makes a note channel for a NoteRequest {flags, reserved, polyphony, typicalPolyphony, ToneDescription}. */
	public static int NANewNoteChannel(int na, byte[] noteRequest, int[] nc) {
		int instrument = instrument(noteRequest, 8);
		if (allocator(na) != null && instrument == 0)
			return illegalInstrumentOSErr;
		return newChannel(na, (byte[])noteRequest.clone(), instrument, nc);
	}

	/** Makes a note channel that plays an atomic instrument (a copy of it). */
	public static int NANewNoteChannelFromAtomicInstrument(int na, int instrument, int flags, int[] nc) {
		int err = newChannel(na, new byte[84], 0, nc);
		if (err == 0)
			((Channel)Memory.object(nc[0])).atomicInstrument = Memory.bytes(instrument, Memory.size(instrument));
		return err;
	}

	public static int NADisposeNoteChannel(int na, int nc) {
		int err = check(na, nc);
		if (err == 0) {
			synchronized (allocator(na)) {
				allocator(na).channels.remove(Memory.object(nc));
			}
			Memory.dispose(nc);
		}
		return err;
	}

	/** Gives the note channel at an index from 1; index 0 gives the count of note channels. */
	public static int NAGetIndNoteChannel(int na, int index, int[] nc, int[] seed) {
		Allocator a = allocator(na);
		if (a == null)
			return Components.badComponentInstance;
		synchronized (a) {
			if (index == 0)
				return a.channels.size();
			if (index < 0 || index > a.channels.size())
				return illegalNoteChannelOSErr;
			nc[0] = ((Channel)a.channels.get(index - 1)).id;
			return 0;
		}
	}

	/** Gives a note channel's index in its allocator and its part. */
	public static int NAGetNoteChannelInfo(int na, int nc, int[] index, int[] part) {
		int err = check(na, nc);
		if (err == 0) {
			synchronized (allocator(na)) {
				index[0] = allocator(na).channels.indexOf(Memory.object(nc)) + 1;
			}
			part[0] = channel(na, nc).part;
		}
		return err;
	}

	public static int NAGetNoteRequest(int na, int nc, byte[] noteRequest) {
		int err = check(na, nc);
		if (err == 0)
			System.arraycopy(channel(na, nc).request, 0, noteRequest, 0, noteRequest.length);
		return err;
	}

	public static int NAPrerollNoteChannel(int na, int nc) {
		int err = check(na, nc);
		if (err == 0)
			channel(na, nc).prerolled = true;
		return err;
	}

	public static int NAUnrollNoteChannel(int na, int nc) {
		int err = check(na, nc);
		if (err == 0)
			channel(na, nc).prerolled = false;
		return err;
	}

	/** Stops the notes of a channel and clears its controllers and knobs. */
	public static int NAResetNoteChannel(int na, int nc) {
		int err = check(na, nc);
		if (err == 0) {
			channel(na, nc).notes.clear();
			channel(na, nc).controllers.clear();
			channel(na, nc).knobs.clear();
		}
		return err;
	}

	public static int NASetNoteChannelVolume(int na, int nc, int volume) {
		int err = check(na, nc);
		if (err == 0)
			channel(na, nc).volume = volume;
		return err;
	}

	public static int NASetNoteChannelBalance(int na, int nc, int balance) {
		int err = check(na, nc);
		if (err == 0)
			channel(na, nc).balance = balance;
		return err;
	}

	/** Plays a note (a MIDI note number, or from 256 on a pitch in 1/256 semitones); velocity 0 stops it. */
	public static int NAPlayNote(int na, int nc, int pitch, int velocity) {
		int err = check(na, nc);
		if (err == 0)
			channel(na, nc).play(pitch, velocity);
		return err;
	}

	/** Sets a controller or a knob of a channel. */
	private static int set(int na, int nc, boolean knob, int number, int value) {
		int err = check(na, nc);
		if (err == 0)
			(knob ? channel(na, nc).knobs : channel(na, nc).controllers).put(Integer.valueOf(number), Integer.valueOf(value));
		return err;
	}

	/** Gives the value of a controller or a knob of a channel; 0 if it was never set. */
	private static int get(int na, int nc, boolean knob, int number, int[] value) {
		int err = check(na, nc);
		if (err == 0) {
			Integer v = (Integer)(knob ? channel(na, nc).knobs : channel(na, nc).controllers).get(Integer.valueOf(number));
			value[0] = v == null ? 0 : v.intValue();
		}
		return err;
	}

	/** Sets a controller to an 8.8 fixed value. */
	public static int NASetController(int na, int nc, int controller, int value) {
		return set(na, nc, false, controller, value);
	}

	public static int NAGetController(int na, int nc, int controller, int[] value) {
		return get(na, nc, false, controller, value);
	}

	public static int NASetKnob(int na, int nc, int knob, int value) {
		return set(na, nc, true, knob, value);
	}

	public static int NAGetKnob(int na, int nc, int knob, int[] value) {
		return get(na, nc, true, knob, value);
	}

	/** Gives the instrument the channel's synthesizer plays for a ToneDescription. */
	public static int NAFindNoteChannelTone(int na, int nc, byte[] td, int[] tone) {
		int err = check(na, nc);
		if (err == 0 && instrument(td, 0) == 0)
			return illegalInstrumentOSErr;
		if (err == 0)
			tone[0] = instrument(td, 0);
		return err;
	}

	public static int NASetInstrumentNumber(int na, int nc, int instrument) {
		int err = check(na, nc);
		if (err == 0 && !isInstrument(instrument))
			return illegalInstrumentOSErr;
		if (err == 0)
			channel(na, nc).instrument = instrument;
		return err;
	}

	/** Gives the channel a copy of an atomic instrument, which it plays from then on. */
	public static int NASetAtomicInstrument(int na, int nc, int instrument, int partsToTouch) {
		int err = check(na, nc);
		if (err == 0) {
			channel(na, nc).atomicInstrument = Memory.bytes(instrument, Memory.size(instrument));
			channel(na, nc).instrument = 0;
		}
		return err;
	}

	/** Gives the channel a copy of a handle of sound localization data (0: none). */
	public static int NASetNoteChannelSoundLocalization(int na, int nc, int data) {
		int err = check(na, nc);
		if (err == 0)
			channel(na, nc).localization = data == 0 ? null : Memory.handleBytes(data);
		return err;
	}

	/** Decodes a MusicMIDIPacket {length, reserved, data} (native order) sent to a channel: note on and off, control and program changes. */
	public static int NASendMIDI(int na, int nc, byte[] packet) {
		int err = check(na, nc);
		int length = (int)Memory.get(packet, 0, 2);
		if (err != 0 || length < 1)
			return err != 0 ? err : paramErr;
		Channel c = channel(na, nc);
		int status = packet[6] & 0xf0, data1 = length > 1 ? packet[7] & 0x7f : 0, data2 = length > 2 ? packet[8] & 0x7f : 0;
		if (status == 0x90 || status == 0x80)
			c.play(data1, status == 0x90 ? data2 : 0);
		else if (status == 0xb0)
			c.controllers.put(Integer.valueOf(data1), Integer.valueOf(data2 << 8));
		else if (status == 0xc0)
			c.instrument = data1 + 1;
		return 0;
	}

	/** The dialog lets the user edit the instrument, and accepts it as it is. */
	public static int NAPickEditInstrument(int na, int filter, byte[] prompt, int refCon, int nc, int instrument, int flags) {
		return allocator(na) == null ? Components.badComponentInstance : 0;
	}

	/** The dialog lets the user arrange the parts of a track, and accepts them as they are. */
	public static int NAPickArrangement(int na, int filter, byte[] prompt, int zero1, int zero2, int track, byte[] songName) {
		return allocator(na) == null ? Components.badComponentInstance : 0;
	}

	/** The copyright dialog is shown and closed. */
	public static int NACopyrightDialog(int na, int picture, byte[] author, byte[] copyright, byte[] other, byte[] title,
			int filter, int refCon) {
		return allocator(na) == null ? Components.badComponentInstance : 0;
	}

	/** The note allocator's periodic work: the stand-in's notes need none. */
	public static int NATask(int na) {
		return allocator(na) == null ? Components.badComponentInstance : 0;
	}

	/** The configuration lives as long as the note allocator: there is nothing to write. */
	public static int NASaveMusicConfiguration(int na) {
		return allocator(na) == null ? Components.badComponentInstance : 0;
	}

	/** Registers a music device by its synthesizer type, name (a Pascal string) and SynthesizerConnections. */
	public static int NARegisterMusicDevice(int na, int synthType, byte[] name, byte[] connections) {
		Allocator a = allocator(na);
		if (a == null)
			return Components.badComponentInstance;
		Device d = new Device(synthType, new String(name, 1, name[0] & 0xff), (byte[])connections.clone());
		d.component = Memory.register(d, 16);
		a.devices.add(d);
		return 0;
	}

	public static int NAUnregisterMusicDevice(int na, int synthType) {
		Allocator a = allocator(na);
		if (a == null)
			return Components.badComponentInstance;
		for (int i = 0; i < a.devices.size(); i++)
			if (((Device)a.devices.get(i)).type == synthType) {
				a.devices.remove(i);
				return 0;
			}
		return paramErr;
	}

	/** Describes the registered device at an index from 1; index 0 gives the count of devices. */
	public static int NAGetRegisteredMusicDevice(int na, int index, int[] synthType, byte[] name, byte[] connections, int[] mc) {
		Allocator a = allocator(na);
		if (a == null)
			return Components.badComponentInstance;
		if (index == 0)
			return a.devices.size();
		if (index < 0 || index > a.devices.size())
			return paramErr;
		Device d = (Device)a.devices.get(index - 1);
		synthType[0] = d.type;
		name[0] = (byte)d.name.length();
		System.arraycopy(d.name.getBytes(), 0, name, 1, d.name.length());
		System.arraycopy(d.connections, 0, connections, 0, connections.length);
		mc[0] = d.component;
		return 0;
	}

	public static int NAGetDefaultMIDIInput(int na, byte[] connections) {
		Allocator a = allocator(na);
		if (a != null)
			System.arraycopy(a.midiInput, 0, connections, 0, connections.length);
		return a == null ? Components.badComponentInstance : 0;
	}

	public static int NASetDefaultMIDIInput(int na, byte[] connections) {
		Allocator a = allocator(na);
		if (a != null)
			a.midiInput = (byte[])connections.clone();
		return a == null ? Components.badComponentInstance : 0;
	}

	public static int NALoseDefaultMIDIInput(int na) {
		return NASetDefaultMIDIInput(na, new byte[32]);
	}

	/** Gives handles to the lists of MIDI input and output ports (a count, then QTMIDIPorts): this machine has none. */
	public static int NAGetMIDIPorts(int na, int[] inputPorts, int[] outputPorts) {
		if (allocator(na) == null)
			return Components.badComponentInstance;
		if (inputPorts != null)
			inputPorts[0] = Memory.newHandle(2);
		if (outputPorts != null)
			outputPorts[0] = Memory.newHandle(2);
		return 0;
	}

	// ---- music components and tune players

	/**
	 * Describes a music device's synthesizer in a SynthesizerDescription {synthesizerType,
	 * name, flags, voiceCount, partCount, instrumentCount, ..., gmInstruments[4], ...}.
	 */
	public static int MusicGetDescription(int mc, byte[] sd) {
		Object o = Components.state(mc) != null ? Components.state(mc) : Memory.object(mc);
		if (!(o instanceof Device))
			return Components.badComponentInstance;
		Device d = (Device)o;
		Arrays.fill(sd, (byte)0);
		ByteBuffer b = ByteBuffer.wrap(sd).putInt(d.type).put((byte)d.name.length()).put(d.name.getBytes());
		b.putInt(44, PARTS).putInt(48, GM_INSTRUMENTS).putLong(100, -1).putLong(108, -1);
		return 0;
	}

	/** Gives the time base of a tune player. */
	public static int TuneGetTimeBase(int tp, int[] tb) {
		Object o = Components.state(tp);
		if (!(o instanceof Tune))
			return Components.badComponentInstance;
		tb[0] = ((Tune)o).timeBase;
		return 0;
	}
}

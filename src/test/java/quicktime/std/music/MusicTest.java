/*
 * Drives the music classes through the default NoteAllocator: note channels made from a tone
 * description or an instrument number, the registry of music devices, atomic instruments, and
 * packing events into MusicData and reading them back. Channel counts are checked against the
 * channels each test makes on the allocator. Failed channel requests are expected to throw error
 * -2079.
 */
package quicktime.std.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.movies.Atom;
import quicktime.util.QTUtils;

public class MusicTest extends InSession {
	@Test
	public void aNoteChannelForAGeneralMIDIInstrumentPlaysAndTakesItsSettings() throws QTException {
		NoteAllocator na = NoteAllocator.getDefault();
		// A tone for General MIDI instrument 1, requested below with a polyphony of 4, which
		// getNoteRequest later reports back.
		ToneDescription piano = new ToneDescription(na, 1);
		NoteChannel nc = new NoteChannel(na, new NoteRequest(piano, 4));
		nc.playNote(60, 100);
		nc.setController(7, 100);
		// getController returns a float, hence the delta of 0.
		assertEquals(100, nc.getController(7), 0);
		// A raw MIDI control-change packet for controller 10 with value 64; the assertion shows it
		// lands just like a setController call.
		nc.sendMIDI(new MusicMIDIPacket(new byte[] { (byte)0xb0, 10, 64 }));
		assertEquals(64, nc.getController(10), 0);
		nc.setKnob(3, 1234);
		assertEquals(1234, nc.getKnob(3));
		// After reset, controller 7 reads 0 again instead of the 100 set above.
		nc.reset();
		assertEquals(0, nc.getController(7), 0);
		assertEquals(1, nc.findTone(piano));
		assertEquals(4, nc.getNoteRequest().getPolyphony());
		assertArrayEquals(piano.getBytes(), nc.getNoteRequest().getToneDescription().getBytes());

		// The allocator numbers channels from 1 in creation order, so this second channel is index
		// 2.
		NoteChannel second = new NoteChannel(na, 41);
		assertEquals(2, na.numNoteChannels());
		assertEquals(second, na.getIndNoteChannel(2));
		assertEquals(2, second.getIndexInfo());
		assertNotEquals(nc.getPartInfo(), second.getPartInfo());
		try {
			// An empty tone description, instrument 200 and instrument 0 are all refused with the
			// same code.
			new NoteChannel(na, new NoteRequest(new ToneDescription()));
			fail();
		} catch (QTException e) {
			assertEquals(-2079, e.errorCode());
		}
		try {
			new NoteChannel(na, 200);
			fail();
		} catch (QTException e) {
			assertEquals(-2079, e.errorCode());
		}
		try {
			nc.setInstrumentNumber(0);
			fail();
		} catch (QTException e) {
			assertEquals(-2079, e.errorCode());
		}
	}

	@Test
	public void theNoteAllocatorKeepsItsMusicDevices() throws QTException {
		NoteAllocator na = NoteAllocator.getDefault();
		assertEquals(1, na.numMusicComponents());
		MusicComponentInfo synth = na.getRegisteredMusicDevice(1);
		assertEquals(QTUtils.toOSType("ss  "), synth.synthType);
		// ByteBuffer reads big-endian, so the first four bytes of the component's description must
		// equal the synth type as one int.
		assertEquals(synth.synthType, ByteBuffer.wrap(synth.mc.getDescription().getBytes()).getInt());
		na.registerMusicDevice(QTUtils.toOSType("midi"), "Keyboard", new SynthesizerConnections());
		MusicComponentInfo info = na.getRegisteredMusicDevice(2);
		assertEquals("Keyboard", info.name);
		assertEquals(QTUtils.toOSType("midi"), info.synthType);
		// Unregistering the first device by its synth type moves "Keyboard" from index 2 to index
		// 1.
		na.unregisterMusicDevice(QTUtils.toOSType("ss  "));
		assertEquals(1, na.numMusicComponents());
		assertEquals("Keyboard", na.getRegisteredMusicDevice(1).name);
		assertEquals(0, na.getMIDIOutPorts().getLength());
		TimeBase tune = TimeBase.fromTunePlayer(new TunePlayer());
		// The value 300 is given in a scale of 600 units, and getTime reads it back as 300.
		tune.setValue(300, 600);
		assertEquals(300, tune.getTime());
	}

	@Test
	public void anAtomicInstrumentWithASampleDescriptionPlaysAndTravelsInMusicData() throws QTException {
		NoteAllocator na = NoteAllocator.getDefault();
		InstSampleDesc sample = new InstSampleDesc();
		sample.setSampleRate(44100);
		sample.setNumSamples(100);
		AtomicInstrument instrument = new AtomicInstrument();
		// The sample description is stored as an 'sdsc' child of the instrument's top container,
		// which is where it is looked up after the round trip below.
		instrument.insertChild(Atom.kParentIsContainer, QTUtils.toOSType("sdsc"), 1, 0, sample);
		NoteChannel nc = instrument.newNoteChannel(na, 0);
		nc.playNote(60, 100);
		new NoteChannel(na, 1).setAtomicInstrument(instrument, 0);
		instrument.pickEditInstrument(na, "Edit", 0);
		// One channel from newNoteChannel plus one made above: pickEditInstrument adds none.
		assertEquals(2, na.numNoteChannels());

		MusicData md = new MusicData(256);
		// The instrument is stored at offset 0 for part 2. Reading it back and finding its 'sdsc'
		// child must give the sample's exact bytes.
		md.setAtomicInstrument(0, 2, instrument);
		AtomicInstrument back = md.getAtomicInstrument(0);
		Atom sdsc = back.findChildByIndex_Atom(Atom.kParentIsContainer, QTUtils.toOSType("sdsc"), 1);
		assertArrayEquals(sample.getBytes(), back.getAtomData(sdsc).getBytes());
	}

	@Test
	public void musicDataEventsAreStuffedAndReadBack() throws QTException {
		MusicData md = new MusicData(256);
		// A plain event takes one int slot and an extended (X) event takes two, so the X events go
		// at 4, 6 and 8 and the note request at 10.
		md.setMusicEvent(0, MusicData.stuffNoteEvent(3, 60, 100, 600));
		md.setMusicEvent(1, MusicData.stuffRestEvent(480));
		md.setMusicEvent(2, MusicData.stuffMarkerEvent(1, 77));
		md.setMusicEvent(3, MusicData.stuffControlEvent(3, 7, 0x6400));
		md.setXMusicEvent(4, MusicData.stuffXNoteEvent(300, 6000, 100, 600000));
		md.setXMusicEvent(6, MusicData.stuffXControlEvent(300, 200, 0x4000));
		md.setXMusicEvent(8, MusicData.stuffXKnobEvent(300, 5, 0x12345678));
		md.setNoteRequest(10, 2, new NoteRequest(new ToneDescription(1), 8));

		// The packed note decodes back to type 1, part 3, pitch 60, velocity 100 and duration 600.
		int note = md.getMusicEvent(0);
		assertArrayEquals(new int[] { 1, 3, 60, 100, 600 }, new int[] { MusicData.eventType(note), MusicData.part(note),
				MusicData.notePitch(note), MusicData.noteVelocity(note), MusicData.noteDuration(note) });
		assertEquals(480, MusicData.restDuration(md.getMusicEvent(1)));
		int marker = md.getMusicEvent(2);
		assertArrayEquals(new int[] { 3, 1, 77 }, new int[] { MusicData.eventType(marker), MusicData.markerSubtype(marker), MusicData.markerValue(marker) });
		int control = md.getMusicEvent(3);
		assertArrayEquals(new int[] { 2, 3, 7, 0x6400 }, new int[] { MusicData.eventType(control), MusicData.part(control),
				MusicData.controlController(control), MusicData.controlValue(control) });
		long xnote = md.getXMusicEvent(4);
		// The first int of an extended event carries its type, so plain eventType reads 9 here, 10
		// for control and 11 for knob.
		assertEquals(9, MusicData.eventType(md.getMusicEvent(4)));
		assertArrayEquals(new int[] { 300, 6000, 100, 600000 }, new int[] { MusicData.xPart(xnote), MusicData.xNotePitch(xnote),
				MusicData.xNoteVelocity(xnote), MusicData.xNoteDuration(xnote) });
		long xcontrol = md.getXMusicEvent(6);
		assertArrayEquals(new int[] { 10, 300, 200, 0x4000 }, new int[] { MusicData.eventType(md.getMusicEvent(6)),
				MusicData.xPart(xcontrol), MusicData.xControlController(xcontrol), MusicData.xControlValue(xcontrol) });
		long knob = md.getXMusicEvent(8);
		assertArrayEquals(new int[] { 11, 5, 0x12345678 }, new int[] { MusicData.eventType(md.getMusicEvent(8)),
				MusicData.xKnobID(knob), MusicData.xKnobValue(knob) });
		// A note-request event has type 15, and its header length field equals
		// kNoteRequestHeaderEventLength.
		assertEquals(15, MusicData.eventType(md.getMusicEvent(10)));
		assertEquals(MusicData.kNoteRequestHeaderEventLength, MusicData.generalLength(md.getMusicEvent(10)));
		assertEquals(8, md.getNoteRequest(10).getPolyphony());

		InstSampleDesc sample = new InstSampleDesc();
		sample.setSampleRate(44100);
		assertEquals(44100, sample.getSampleRate(), 0);
	}
}

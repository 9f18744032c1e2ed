package quicktime.std.music;

import quicktime.QTException;
import quicktime.util.EndianOrder;
import quicktime.util.QTHandle;
import quicktime.util.UtilException;

/**
 * [<u>Part of the Music API</u>]<br>
 * This class represents the music data structure.
 * <p>
 * This class provides methods for filling the data track with
 * information required for the music track.
 * <p>
 * Usage: Create a new <code>MusicData</code> with
 * the prefered initial size. Use {@link #setMusicEvent} or
 * {@link #setXMusicEvent} or {@link #setNoteRequest}
 * or an {@link #setAtomicInstrument} to add events. To use music data
 * again simply use {@link #setMusicEvent} or {@link #setXMusicEvent}
 * to reset empty events.
 */

public class MusicData extends QTHandle {

	/**
	 * Length in words of a note-request event: 23 words = 92 bytes, that is header, 84-byte
	 * request and footer, matching the 92-byte checks below.
	 */
	public static final int kNoteRequestHeaderEventLength = 1 + (88 / 4);

	// internal endian safe stuff
	private static int qtma_MASK(int i) {
		// Only valid for widths below 32; Java masks the shift count, so width 32 would give 0.
		// Callers use at most 24.
		return (1 << i) - 1;
	}

	private static int qtma_EXT(int event, int shift, int width) {
		// The shift applies before the mask; for example qtma_EXT(e, 29, 3) yields the top three
		// bits of the native-order word.
		return (EndianOrder.flipBigEndianToNative32(event) >>> shift & qtma_MASK(width));
	}

	// Event generators
	// header/trailer stuff
	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static int stuffGeneralEvent_Header(int part, int length) {
		// Arguments are not masked, so a part or length that is too large spills into other
		// fields. Part 1 with length 23 gives 0xF0010017.
		return EndianOrder
				.flipNativeToBigEndian32((0xF0000000 | (part << 16) | length));
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static int stuffGeneralEvent_Footer(int part, int length) {
		// Here the part argument carries the subtype: 1 marks a note request and 6 an atomic
		// instrument.
		return EndianOrder
				.flipNativeToBigEndian32((0xC0000000 | (part << 16) | length));
	}

	// all parts rest
	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static int stuffRestEvent(int restValue) {
		return EndianOrder.flipNativeToBigEndian32(restValue);
	}

	// one part notes
	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static int stuffNoteEvent(int part, int rpitch, int velocity,
			int duration) {
		// Pitch is stored in 6 bits as an offset from 32, so only 32..95 round-trip. Part 1, pitch
		// 60, velocity 100, duration 10 gives 0x2173200A.
		return EndianOrder
				.flipNativeToBigEndian32((0x20000000 | (part << 24)
						| ((rpitch - 32) << 18) | (velocity << 11) | duration));
	}

	// one part control events
	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static int stuffControlEvent(int part, int controller, int value) {
		// The value is masked so that a negative value cannot overwrite the controller or type
		// bits.
		return EndianOrder.flipNativeToBigEndian32((0x40000000 | (part << 24)
				| (controller << 16) | (value & qtma_MASK(16))));
	}

	// marker events
	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static int stuffMarkerEvent(int subtype, int value) {
		return EndianOrder.flipNativeToBigEndian32((0x60000000 | (subtype << 16) | value));
	}

	// extended note events (two words)
	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static long stuffXNoteEvent(int part, int rpitch, int velocity,
			int duration) {
		// The first word goes in the high half. The second is masked with 0xFFFFFFFFL so that its
		// sign bit does not fill the high half when widened.
		return (long) EndianOrder
				.flipNativeToBigEndian32((0x90000000 | (part << 16) | rpitch)) << 32
				| (EndianOrder
						.flipNativeToBigEndian32((0x80000000 | (duration) | (velocity << 22))) & 0xFFFFFFFFL);
	}

	// extended control events (two words)
	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static long stuffXControlEvent(int part, int controller, int value) {
		return (long) EndianOrder
				.flipNativeToBigEndian32((0xA0000000 | (part << 16) | (value & qtma_MASK(16)))) << 32
				| (EndianOrder
						.flipNativeToBigEndian32((0x80000000 | (controller))) & 0xFFFFFFFFL);
	}

	// extended knob events (two words)
	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static long stuffXKnobEvent(int part, int knobID, int value) {
		// The 32-bit value is split, with the high 16 bits in the first word and the low 16 in the
		// second; xKnobValue joins them again.
		return (long) EndianOrder
				.flipNativeToBigEndian32((0xB0000000 | (part << 16) | (value >> 16))) << 32
				| (EndianOrder
						.flipNativeToBigEndian32((0x80000000 | (knobID << 16) | (value & 0xFFFF))) & 0xFFFFFFFFL);
	}

	// event decoders
	/**
	 * [<u>Part of the Music API</u>]<br>
	 * @return qtma_rest
	 *         , qtma_note, qtma_control, qtma_extraKnob, qtma_extraXControl or
	 *         qtma_extraXNote
	 * @exclude
	 */
	public static int eventType(int event) {
		// A top 3-bit value above 3 marks an extended event, which uses a 4-bit type instead. A
		// 0x9... word gives 9 and a 0x2... word gives 1.
		if (qtma_EXT(event, 29, 3) > 3)
			return qtma_EXT(event, 28, 4);
		return qtma_EXT(event, 29, 3);
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * @exclude
	 */
	public static int part(int event) {
		return qtma_EXT(event, 24, 5);
	}

	/** @see #eventType */
	public static int xPart(long event) {
		return qtma_EXT((int) (event >>> 32), 16, 12);
	}

	// Modifiers
	/**
	 * [<u>Part of the Music API</u>]<br>
	 */
	public static int restDuration(int event) {
		return qtma_EXT(event, 0, 24);
	}

	/** @see #restDuration */
	public static int notePitch(int event) {
		return qtma_EXT(event, 18, 6) + 32;
	}

	/** @see #restDuration */
	public static int noteVelocity(int event) {
		return qtma_EXT(event, 11, 7);
	}

	/** @see #restDuration */
	public static int noteDuration(int event) {
		return qtma_EXT(event, 0, 11);
	}

	/** @see #restDuration */
	public static int xNotePitch(long event) {
		return qtma_EXT((int) (event >>> 32), 0, 16);
	}

	/** @see #restDuration */
	public static int xNoteVelocity(long event) {
		return qtma_EXT((int) event, 22, 7);
	}

	/** @see #restDuration */
	public static int xNoteDuration(long event) {
		return qtma_EXT((int) event, 0, 22);
	}

	/** @see #restDuration */
	public static int controlController(int event) {
		return qtma_EXT(event, 16, 8);
	}

	/** @see #restDuration */
	public static int controlValue(int event) {
		return qtma_EXT(event, 0, 16);
	}

	/** @see #restDuration */
	public static int xControlController(long event) {
		return qtma_EXT((int) event, 0, 16);
	}

	/** @see #restDuration */
	public static int xControlValue(long event) {
		return qtma_EXT((int) (event >>> 32), 0, 16);
	}

	/** @see #restDuration */
	public static int markerSubtype(int event) {
		return qtma_EXT(event, 16, 8);
	}

	/** @see #restDuration */
	public static int markerValue(int event) {
		return qtma_EXT(event, 0, 16);
	}

	/** @see #restDuration */
	public static int xKnobValue(long event) {
		return (qtma_EXT((int) (event >>> 32), 0, 16) << 16)
				| qtma_EXT((int) event, 0, 16);
	}

	/** @see #restDuration */
	public static int xKnobID(long event) {
		return qtma_EXT((int) event, 16, 14);
	}

	/** @see #restDuration */
	public static int generalSubtype_Footer(int event) {
		return qtma_EXT(event, 16, 14);
	}

	/** @see #restDuration */
	public static int generalLength(int event) {
		return qtma_EXT(event, 0, 16);
	}

	// Editing events individually
	/** 
	 * Makes a new MusicData with the given size.
	 */
	public MusicData(int size) throws QTException {
		super(size, true);
		// the last word holds the end-of-events marker
		setIntAt(size - 4, EndianOrder
				.flipNativeToBigEndian32(0x60000000));
	}

	public void setSize(int size) throws UtilException {
		super.setSize(size);
		setIntAt(size - 4, EndianOrder
				.flipNativeToBigEndian32(0x60000000));
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Get the MusicEvent at a specific index.
	 */
	public int getMusicEvent(int index) throws QTException {
		// The final word is the end marker, so it can't be read as an event.
		if (index * 4 >= getSize() - 4)
			throw new QTException(-50);
		return getIntAt(index * 4);
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Set the MusicEvent at a specific index.
	 */
	public void setMusicEvent(int index, int event) throws QTException {
		if (index * 4 >= getSize())
			throw new QTException(-50);
		// The last word may only be rewritten with the end-marker value.
		if (index * 4 == getSize() - 4
				&& event != EndianOrder.flipNativeToBigEndian32(0x60000000))
			throw new QTException(-50);
		setIntAt(index * 4, event);
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Get the XMusicEvent at a specific index.
	 */
	public long getXMusicEvent(int index) throws QTException {
		// Both words must lie before the end-marker word.
		if (index * 4 >= getSize() - 8)
			throw new QTException(-50);
		return (long) getIntAt(index * 4) << 32 | (getIntAt(index * 4 + 4) & 0xFFFFFFFFL);
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Set the XMusicEvent at a specific index.
	 */
	public void setXMusicEvent(int index, long event) throws QTException {
		if (index * 4 >= getSize() - 8)
			throw new QTException(-50);
		setIntAt(index * 4, (int) (event >>> 32));
		setIntAt(index * 4 + 4, (int) event);
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Set a NoteReqeust at a specific index.
	 */
	public void setNoteRequest(int index, int part, NoteRequest nr)
			throws QTException {
		// The 92-byte event must fit entirely before the end marker.
		if (index * 4 >= getSize() - 92)
			throw new QTException(-50);
		setIntAt(index * 4, stuffGeneralEvent_Header(part, kNoteRequestHeaderEventLength));
		copyFromArray(index * 4 + 4, nr.getBytes(), 0, nr.getSize());
		setIntAt(index * 4 + 4 + nr.getSize(), stuffGeneralEvent_Footer(1, kNoteRequestHeaderEventLength));
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Get the NoteRequest at a specific index.
	 */
	public NoteRequest getNoteRequest(int index) throws QTException {
		if (index * 4 >= getSize() - 92)
			throw new QTException(-50);
		// A footer subtype of 1 confirms that a note request is stored here.
		if (generalSubtype_Footer(getIntAt(index * 4 + 88)) != 1)
			throw new QTException(-50);
		NoteRequest nr = new NoteRequest();
		copyToArray(index * 4 + 4, nr.getBytes(), 0, nr.getSize());
		return nr;
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Set an AtomicInstrument at a specific index.
	 */
	public void setAtomicInstrument(int index, int part, AtomicInstrument inst)
			throws QTException {
		// Round the instrument bytes up to whole words, then add the header and footer: 10 bytes
		// gives 3 + 2 = 5 words, with the footer at byte 16 past index*4. The pad bytes are not
		// written.
		int size = inst.getSize() / 4;
		if (inst.getSize() % 4 != 0)
			++size;
		size += 2;
		if (index * 4 >= getSize() - 4 * size)
			throw new QTException(-50);
		setIntAt(index * 4, stuffGeneralEvent_Header(part, size));
		copyFromHandle(index * 4 + 4, inst, 0, inst.getSize());
		setIntAt(index * 4 + 4 + 4 * (size - 2),
				stuffGeneralEvent_Footer(6, size));
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Get the AtomicInstrument at a specific index.
	 */
	public AtomicInstrument getAtomicInstrument(int index) throws QTException {
		if (index * 4 > getSize() - 4)
			throw new QTException(-50);
		// The header length counts words including header and footer, so the payload is size - 8
		// bytes, pad bytes included.
		int size = 4 * generalLength(getIntAt(index * 4));
		if ((index * 4 + size) > getSize())
			throw new QTException(-50);
		if (generalSubtype_Footer(getIntAt(index * 4 + (size - 4))) != 6)
			throw new QTException(-50);
		int id = makeAndCopyHandle(index * 4 + 4, size - 8);
		return new AtomicInstrument(id, null);
	}
}

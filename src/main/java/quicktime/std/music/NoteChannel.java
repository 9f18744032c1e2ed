/*
 * Represents one note channel obtained from a note allocator, and drives it by passing both the
 * allocator's ID and the channel's ID to native routines. The public constructors build or accept
 * a NoteRequest and ask the allocator for a new channel before the superclass stores its ID. They
 * keep the allocator in a field that every later call and disposal depends on. Pitch, controller
 * and volume values arrive as floats and are converted to fixed-point forms by QTUtils, while the
 * raw variants pass integers through unchanged.
 */
package quicktime.std.music;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.QTPointerRef;
import quicktime.util.QTUtils;

public final class NoteChannel extends QTObject implements QuickTimeLib {

  public static final float kMicrotonalResolution =  1/128f;
  public static final float kMicroControllerResolution = 1/128f;

  /**
   * Requests a new channel for the request's bytes and returns the ID the native routine writes
   * into the one-element array. It is static because it runs inside the super(...) argument,
   * before the object exists.
   */
  private static int allocate(NoteAllocator allocator, NoteRequest req) throws QTException {
    int[] id = new int[1];
    StdQTException.checkError(NANewNoteChannel(ID(allocator), req.getBytes(), id));
    return id[0];
  }
  private native static int NANewNoteChannel(int ID, byte[] notereq, int[] id);

  /**
   * Builds a request from a tone description of the given type, created with the allocator, then
   * allocates the same way as the NoteRequest overload.
   */
  private static int allocate(NoteAllocator allocator, int toneDescrType) throws QTException {
    ToneDescription toneDescription = new ToneDescription(allocator, toneDescrType);
    NoteRequest req = new NoteRequest(toneDescription);
    int[] id = new int[1];
    StdQTException.checkError(NANewNoteChannel(ID(allocator), req.getBytes(), id));
    return id[0];
  }
  
  /**
   * Reaches the shared default allocator through the NoteRequest constructor.
   */
  public NoteChannel(int toneDescrType, int polyphony) throws QTException {
    this(new NoteRequest(toneDescrType, polyphony));
  }

  public NoteChannel(NoteRequest req) throws QTException {
    this(NoteAllocator.getDefault(), req);
  }

  public NoteChannel(NoteAllocator na, NoteRequest req) throws QTException {
    super(allocate(na, req));
    this.na = na;
  }

  public NoteChannel(NoteAllocator na, int toneDescrType) throws QTException {
    super(allocate(na, toneDescrType));
    this.na = na;
  }

  /**
   * Wraps a channel ID that already exists, as NoteAllocator.getIndNoteChannel does, with the
   * given owner instead of allocating a new channel.
   */
  NoteChannel(NoteAllocator na, int id, Object owner) {
    super(id, owner);
    this.na = na;
  }
  
  /**
   * The allocator this channel came from. Every native call and _dispose pass its ID alongside the
   * channel's ID, so it must be set before any use.
   */
  private NoteAllocator na;

  public final NoteAllocator getNoteAllocator() { return na; }

  /**
   * Makes the same native query as getPartInfo, but returns only the index output and drops the
   * identity.
   */
  public final int getIndexInfo() throws StdQTException {
    int[] index = new int[1];
    int[] identity = new int[1];
    StdQTException.checkError(NAGetNoteChannelInfo(ID(na), _ID(), index, identity));
    return index[0];
  }

  public final int getPartInfo() throws StdQTException {
    int[] index = new int[1];
    int[] identity = new int[1];
    StdQTException.checkError(NAGetNoteChannelInfo(ID(na), _ID(), index, identity));
    return identity[0];
  }
  private native static int NAGetNoteChannelInfo(int na, int nc, int[] index, int[] identity);
  
  public final void preroll() throws StdQTException {
    StdQTException.checkError(NAPrerollNoteChannel(ID(na), _ID()));
  }
  private native static int NAPrerollNoteChannel(int na, int nc);
  
  public final void unroll() throws StdQTException {
    StdQTException.checkError(NAUnrollNoteChannel(ID(na), _ID()));
  }
  private native static int NAUnrollNoteChannel(int na, int nc);

  public final void reset() throws StdQTException {
    StdQTException.checkError(NAResetNoteChannel(ID(na), _ID()));
  }
  private native static int NAResetNoteChannel(int na, int nc);
  
  /**
   * Volume is converted with X2Fix before it is sent, while setBalance below passes its integer
   * unchanged.
   */
  public final void setVolume(float volume) throws StdQTException {
    StdQTException.checkError(NASetNoteChannelVolume(ID(na), _ID(), QTUtils.X2Fix(volume)));
  }
  private native static int NASetNoteChannelVolume(int na, int nc, int volume);

  public final void setBalance(int balance) throws StdQTException {
    StdQTException.checkError(NASetNoteChannelBalance(ID(na), _ID(), balance));
  }
  private native static int NASetNoteChannelBalance(int na, int nc, int balance);

  /**
   * The pitch is sent as given, so the caller must already encode it in the native pitch form.
   */
  public final void playNoteRaw(int note, int velocity) throws StdQTException {
    StdQTException.checkError(NAPlayNote(ID(na), _ID(), note, velocity));
  }
  
  public final void playNoteCents(int note, int cents, int velocity) throws StdQTException {
    // Cents are scaled by 1.28, rounded, and added to the note shifted left by 8. For example,
    // note 60 with 50 cents gives 15360 + (int)(64.0 + 0.5) = 15424. For negative cents the cast
    // truncates toward zero, so -50 cents adds -63.
    int pitch = (note << 8) + (int) (1.28f*cents + 0.5f);
    playNoteRaw(pitch, velocity);
  }
  
  /**
   * Converts the float pitch with X2ShortFix instead of shifting, so a fractional note is sent
   * directly.
   */
  public final void playNote(float pitch, int velocity) throws StdQTException {
    StdQTException.checkError(NAPlayNote(ID(na), _ID(), QTUtils.X2ShortFix(pitch), velocity));
  }
  private native static int NAPlayNote(int na, int nc, int pitch, int velocity);
  
  public final float getController(int controller) throws StdQTException {
    int[] value = new int[1];
    StdQTException.checkError(NAGetController(ID(na), _ID(), controller, value));
    // The short cast keeps only the low 16 bits of the returned value before it is converted to a
    // float.
    return QTUtils.ShortFix2X((short) value[0]);
  }
  private native static int NAGetController(int na, int nc, int controller, int[] value);

  /**
   * The value goes to the native call untouched, whereas setController below converts a float
   * first.
   */
  public final void setControllerRaw(int controller, int value) throws StdQTException {
    StdQTException.checkError(NASetController(ID(na), _ID(), controller, value));
  }

  public final void setController(int controller, float value) throws StdQTException {
    StdQTException.checkError(NASetController(ID(na), _ID(), controller, QTUtils.X2ShortFix(value)));
  }
  private native static int NASetController(int na, int nc, int controller, int value);

  public final int getKnob(int knobNumber) throws StdQTException {
    int[] value = new int[1];
    StdQTException.checkError(NAGetKnob(ID(na), _ID(), knobNumber, value));
    return value[0];
  }
  private native static int NAGetKnob(int na, int nc, int knobNumber, int[] knobValue);

  public final void setKnob(int knobNumber, int value) throws StdQTException {
    StdQTException.checkError(NASetKnob(ID(na), _ID(), knobNumber, value));
  }
  private native static int NASetKnob(int na, int nc, int knobNumber, int value);

  /**
   * Sends the tone description bytes and returns the tone number written into the one-element
   * array.
   */
  public final int findTone(ToneDescription td) throws StdQTException {
    int[] tone = new int[1];
    StdQTException.checkError(NAFindNoteChannelTone(ID(na), _ID(), td.getBytes(), tone));
    return tone[0];
  }  
  private native static int NAFindNoteChannelTone(int na, int nc, byte[] td, int[] tone);
  
  public final void setAtomicInstrument(AtomicInstrument ai, int partsToTouch) throws StdQTException {
    QTPointerRef ptr = ai.toQTPointer();
    // The status is held here so that the lock-state step on the next line runs before checkError
    // can throw.
    int err = NASetAtomicInstrument(ID(na), _ID(), ID(ptr), partsToTouch);
    if (!ai.isLocked()) ai.unlock();
    StdQTException.checkError(err);
  }
  private native static int NASetAtomicInstrument(int na, int nc, int ai, int partsToTouch);

  public final void setInstrumentNumber(int instrumentNumber) throws StdQTException {
    StdQTException.checkError(NASetInstrumentNumber(ID(na), _ID(), instrumentNumber));
  }
  private native static int NASetInstrumentNumber(int na, int nc, int instrumentNumber);
  
  /**
   * The native routine fills the new request's byte array, and that request is returned.
   */
  public final NoteRequest getNoteRequest() throws QTException {
    NoteRequest req = new NoteRequest();
    StdQTException.checkError(NAGetNoteRequest(ID(na), _ID(), req.getBytes()));
    return req;
  }
  private native static int NAGetNoteRequest(int na, int nc, byte[] req);

  public final void pickEditInstrument(String prompt, int partsToTouchMask) throws StdQTException {
    // Zeros fill the flags and base position arguments, and the prompt is limited to 255
    // characters.
    StdQTException.checkError(NAPickEditInstrument(ID(na), 0, QTUtils.String2PString(prompt, 255), 0, _ID(), 0, partsToTouchMask));
  }
  private native static int NAPickEditInstrument(int na, int flags, byte[] prompt, int baseX, int nc, int baseY, int partsToTouchMask);
  
  public final void sendMIDI(MusicMIDIPacket packet) throws StdQTException {
    StdQTException.checkError(NASendMIDI(ID(na), _ID(), packet.getBytes()));
  }
  private native static int NASendMIDI(int na, int nc, byte[] mmp);
  
  public final void setSoundLocalization(SoundLocalization loc) throws StdQTException {
    StdQTException.checkError(NASetNoteChannelSoundLocalization(ID(na), _ID(), ID(loc)));
  }
  private native static int NASetNoteChannelSoundLocalization(int na, int nc, int loc);

  /**
   * Frees the channel through its allocator; the native status is ignored.
   */
  protected final void _dispose() {
    NADisposeNoteChannel(ID(na), _ID());
  }
  private native static int NADisposeNoteChannel(int na, int nc);

  static {
    // Native methods are linked explicitly only on Win32.
    if (QTSession.isCurrentOS(QTSession.kWin32)) {
      JDirectLinker.linkNativeMethods(NoteChannel.class);
    }
  }
  
}

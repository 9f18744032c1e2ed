/*
 * Wraps a QuickTime note allocator component and forwards each Java call to a native routine,
 * passing the component's ID first and handing the returned status to StdQTException.checkError.
 * getDefault caches one shared instance and rebuilds it when it is no longer valid, and
 * NoteChannel falls back to that instance when no allocator is given. Strings go to native code as
 * length-prefixed byte arrays. Results come back through one-element arrays or caller-allocated
 * buffers, which are then wrapped in NoteChannel, MusicComponentInfo, SynthesizerConnections or
 * QTMIDIPortList objects.
 */
package quicktime.std.music;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.Pict;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.Track;
import quicktime.util.QTUtils;

public final class NoteAllocator extends Component implements QuickTimeLib {

  static {
    // Native methods are bound explicitly by JDirectLinker only on Win32; on other systems this
    // block links nothing.
    if (QTSession.isCurrentOS(QTSession.kWin32)) {
      JDirectLinker.linkNativeMethods(NoteAllocator.class);
    }
  }

  /**
   * Shared instance handed out by getDefault; it stays null until the first request.
   */
  static NoteAllocator defaultNA = null;
  
  /**
   * Creates the shared allocator lazily, and replaces the cached one with a new allocator when
   * stillValid reports it is no longer usable.
   */
  public static NoteAllocator getDefault() throws QTException {
    if (defaultNA == null) {
      defaultNA = new NoteAllocator();
    }
    else {
      if (!defaultNA.stillValid()) defaultNA = new NoteAllocator();
    }
    return defaultNA;
  }

  
  public NoteAllocator() throws QTException {
    this(0);
  }

  // component type 'nota'
  public NoteAllocator(int flags) throws QTException {
    super(1852798049, flags);
  }
  
  /**
   * Wraps an existing component ID with the given container instead of opening a new component.
   */
  NoteAllocator(int id, Object container) { super(id, container); }
  
  /**
   * Index 0 with null output arrays asks the native routine for a count: a negative result is an
   * error code, otherwise it is the number of note channels.
   */
  public int numNoteChannels() throws StdQTException {
    int ret = NAGetIndNoteChannel(_ID(), 0, null, null);
    if (ret < 0) StdQTException.checkError(ret);
    return ret;
  }
  private native static int NAGetIndNoteChannel(int ID, int ix, int[] id, int[] identity);

  /**
   * Only the channel ID is used, and the identity output is discarded. The returned channel uses
   * this allocator both as its allocator and as its owner.
   */
  public NoteChannel getIndNoteChannel(int index) throws StdQTException {
    int[] id = new int[1], identity = new int[1];
    int ret = NAGetIndNoteChannel(_ID(), index, id, identity);
    if (ret < 0) StdQTException.checkError(ret);
    return new NoteChannel(this, id[0], this);
  }
  
  public void task() throws StdQTException {
    StdQTException.checkError(NATask(_ID()));
  }
  private native static int NATask(int ID);
  
  /**
   * Title and id are each converted to at most 255 characters, and the callback and base position
   * arguments are passed as 0.
   */
  public void pickArrangement(String title, Track t, String id) throws StdQTException {
    StdQTException.checkError(NAPickArrangement(_ID(), 0, QTUtils.String2PString(title, 255), 0, 0, ID(t), QTUtils.String2PString(id, 255)));
  }
  private native static int NAPickArrangement(int ID, int proc, byte[] na_title, int baseX, int baseY, int QTID, byte[] na_id); 

  public void copyrightDialog(Pict p, String title, String copyright, String owner, String id) throws StdQTException {
    StdQTException.checkError(NACopyrightDialog(_ID(), QTObject.ID(p), QTUtils.String2PString(title, 255), 
                                                                       QTUtils.String2PString(copyright, 255),
                                                                       QTUtils.String2PString(owner, 255), 
                                                                       QTUtils.String2PString(id, 255), 0, 0));
  }
  private native static int NACopyrightDialog(int ID, int picID, byte[] title, byte[] copyright, byte[] owner, byte[] id, int dialogOptionFlags, int reserved);

  /**
   * Uses the same counting pattern as numNoteChannels: index 0 with null outputs returns the
   * device count or a negative error.
   */
  public int numMusicComponents() throws StdQTException {
    int ret = NAGetRegisteredMusicDevice(_ID(), 0, null, null, null, null);
    if (ret < 0) StdQTException.checkError(ret);
    return ret;
  }

  /**
   * The name is limited to 31 characters when converted, and the connections structure is passed
   * as its raw bytes.
   */
  public void registerMusicDevice(int synthType, String name, SynthesizerConnections connections) throws StdQTException {
    StdQTException.checkError(NARegisterMusicDevice(_ID(), synthType, QTUtils.String2PString(name, 31), connections.getBytes()));
  }
  private native static int NARegisterMusicDevice(int ID, int synthType, byte[] name, byte[] connections);

  public void unregisterMusicDevice(int synthType) throws StdQTException {
    StdQTException.checkError(NAUnregisterMusicDevice(_ID(), synthType));
  }
  private native static int NAUnregisterMusicDevice(int ID, int synthType);
  
  public MusicComponentInfo getRegisteredMusicDevice(int index) throws StdQTException {
    // Buffer for a length-prefixed name: byte 0 holds the length and the characters follow, so 256
    // bytes hold the longest such string.
    byte[] name = new byte[256];
    int[] synthType = new int[1];
    // The native routine writes into this object's byte array, and the object is then returned
    // inside the result.
    SynthesizerConnections connections = new SynthesizerConnections();
    int[] mc = new int[1];
    int ret = NAGetRegisteredMusicDevice(_ID(), index, synthType, name, connections.getBytes(), mc);
    if (ret < 0) StdQTException.checkError(ret);
    MusicComponentInfo mci = new MusicComponentInfo();
    mci.synthType = synthType[0];
    // Reads name[0] characters starting at offset 1; for example, a length byte of 5 yields the
    // bytes at offsets 1 through 5.
    mci.name = new String(name, 1, name[0]);
    // Wraps the returned music component ID with no container.
    mci.mc = new MusicComponent(mc[0], null);
    mci.connections = connections;
    return mci;
  }
  private native static int NAGetRegisteredMusicDevice(int ID, int index, int[] synthType, byte[] name, byte[] connections, int[] mc);

  /**
   * Fills a new connections structure in place through its byte array.
   */
  public SynthesizerConnections getDefaultMIDIInput() throws StdQTException {
    SynthesizerConnections conn = new SynthesizerConnections();
    StdQTException.checkError(NAGetDefaultMIDIInput(_ID(), conn.getBytes()));
    return conn;
  }
  private native static int NAGetDefaultMIDIInput(int ID, byte[] conn);

  public void setDefaultMIDIInput(SynthesizerConnections conn) throws StdQTException {
    StdQTException.checkError(NASetDefaultMIDIInput(_ID(), conn.getBytes()));
  }
  private native static int NASetDefaultMIDIInput(int ID, byte[] conn);

  public void saveMusicConfiguration() throws StdQTException {
    StdQTException.checkError(NASaveMusicConfiguration(_ID()));
  }
  private native static int NASaveMusicConfiguration(int ID);
 
  /**
   * Passing null for the out array requests only the input port handle, which is then wrapped as a
   * port list.
   */
  public QTMIDIPortList getMIDIInPorts() throws QTException {
    int[] handle_in = new int[1];
    StdQTException.checkError(NAGetMIDIPorts(_ID(), handle_in, null));
    return new QTMIDIPortList(handle_in[0]);  
  }
 
  /**
   * Mirrors getMIDIInPorts but passes null for the in array, so only the output handle is filled.
   */
  public QTMIDIPortList getMIDIOutPorts() throws QTException {
    int[] handle_out = new int[1];
    StdQTException.checkError(NAGetMIDIPorts(_ID(), null, handle_out));
    return new QTMIDIPortList(handle_out[0]);  
  }
  private native static int NAGetMIDIPorts(int ID, int[] in, int[] out);
 
  public void loseDefaultMIDIInput() throws StdQTException {
    StdQTException.checkError(NALoseDefaultMIDIInput(_ID()));
  }
  private native static int NALoseDefaultMIDIInput(int ID);

}

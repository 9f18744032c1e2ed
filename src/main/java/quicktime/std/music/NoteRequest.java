/*
 * Extends the note request header to the full 84-byte request. A tone description is stored as raw
 * bytes starting at offset 8, directly after the 8-byte header that NoteRequestInfo lays out.
 * Constructors start from the header defaults of polyphony 1 and typical polyphony 1.0, then copy
 * in a tone description and, in some overloads, a polyphony.
 */
package quicktime.std.music;

import quicktime.QTException;

public final class NoteRequest extends NoteRequestInfo implements Cloneable {

  public static final int kNativeSize = 84;
  
  public NoteRequest() {
    super(kNativeSize, null);
  }

  public NoteRequest(ToneDescription info) {
    this();
    setToneDescription(info);
  }
  
  public NoteRequest(ToneDescription info, int polyphony) {
    this();
    setToneDescription(info);
    setPolyphony(polyphony); 
  }
    
  public NoteRequest(int toneDescType, int polyphony) throws QTException {
    this();
    setToneDescription(new ToneDescription(toneDescType));
    setPolyphony(polyphony); 
  }
    
  /**
   * Wraps an existing buffer without applying the defaults; clone relies on this.
   */
  private NoteRequest(byte[] b) { super(b); }
  
  public void setToneDescription(ToneDescription info) {
    // Copies the whole description into this buffer at offset 8, as many bytes as its array holds.
    byte[] b = info.getBytes();
    setBytesAt(8, b.length, b, 0);
  }
  public ToneDescription getToneDescription() {
    ToneDescription toneDescription = new ToneDescription();
    // Reads from offset 8 as many bytes as a fresh description's array holds, into that array.
    getBytesAt(8, toneDescription.getBytes().length, toneDescription.getBytes(), 0);
    return toneDescription;
  }
  
  public String toString() {
    return getClass().getName()+"[flags="+getFlags()+",poly="+getPolyphony()+",typPoly="+getTypicalPolyphony()+","+getToneDescription()+"]";
  }
  
  public Object clone() {
    return new NoteRequest(getBytes());
  }

}

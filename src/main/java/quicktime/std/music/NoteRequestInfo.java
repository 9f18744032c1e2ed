/*
 * Holds a byte image of the note request header: a flags byte at offset 0, a 16-bit polyphony at
 * offset 2 and a 32-bit fixed-point typical polyphony at offset 4, eight bytes in all. Multibyte
 * fields are kept big-endian in the buffer and flipped to or from native order on each access.
 * Subclasses call the size-taking constructor to get a larger buffer with the same defaults.
 * Serialization writes the raw bytes after an int length.
 */
package quicktime.std.music;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

public class NoteRequestInfo extends QTByteObject implements PrimitivesLib, Cloneable {

  public static final int kNativeSize = 2 + (1 + 1) + 4;

  private static final long serialVersionUID = -8181311485902882832L;

  public NoteRequestInfo() {
    this(kNativeSize, null);
  }
  
  public NoteRequestInfo(int polyphony) throws QTException {
    this(kNativeSize, null);
    setPolyphony(polyphony);
  }
  
  /**
   * Wraps the given buffer as it is, without the polyphony defaults.
   */
  NoteRequestInfo(byte[] b) { super(b); }

  /**
   * Each buffer made here starts with polyphony 1 and typical polyphony 1.0.
   */
  NoteRequestInfo(int size, Object creator) {
    super(size);
    setPolyphony(1);
    setTypicalPolyphony(1f);
  }
  
  /**
   * Restores the buffer from the length and bytes that writeObject wrote, read in the same order.
   */
  private void readObject(ObjectInputStream ois) throws IOException {
    bytes = new byte[ois.readInt()];
    ois.readFully(bytes);
  }
  
  private void writeObject(ObjectOutputStream oos) throws IOException {
    byte[] b = getBytes();
    oos.writeInt(getSize());
    oos.write(b);
  }
  
  private static native short getShortFromArray(byte[] b, int ix);
  private static native int getIntFromArray(byte[] b, int ix);
  private static native void setShortInArray(byte[] b, int ix, short val);  
  private static native void setIntInArray(byte[] b, int ix, int val);  

  public final int getFlags() { return getByteAt(0); }
  public final void setFlags(int flags) { setByteAt(0, (byte) flags); }
  
  /**
   * Reads the big-endian short at offset 2 and flips it to native order.
   */
  public final int getPolyphony() { return EndianOrder.flipBigEndianToNative16(getShortAt(2)); }
  public final void setPolyphony(int polyphony) { setShortAt(2, EndianOrder.flipNativeToBigEndian16((short) polyphony)); }
  
  public final float getTypicalPolyphony() { return QTUtils.Fix2X(EndianOrder.flipBigEndianToNative32(getIntAt(4))); }
  /**
   * Converts the value to fixed-point with X2Fix, then stores it big-endian at offset 4.
   */
  public final void setTypicalPolyphony(float typicalPolyphony) { setIntAt(4, EndianOrder.flipNativeToBigEndian32(QTUtils.X2Fix(typicalPolyphony))); } 
    
  public String toString() {
    return getClass().getName()+"[flags="+getFlags()+",poly="+getPolyphony()+",typPoly="+getTypicalPolyphony()+"]";
  }

  public Object clone() {
    return new NoteRequestInfo(getBytes());
  }

  static {
    // Native methods are linked explicitly only on Win32.
    if (QTSession.isCurrentOS(QTSession.kWin32)) {
      JDirectLinker.linkNativeMethods(NoteRequestInfo.class);
    }
  }

}

/*
 * Holds a 20-byte native record of text options. Font, face and size are shorts at offsets 0, 2
 * and 4, and the foreground and background colors are 6-byte RGB blocks at 8 and 14. Serialization
 * treats the whole record as ten 16-bit words, swapping each to big-endian on write and back to
 * native order on read.
 */
package quicktime.std.qtcomponents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.qd.QDColor;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;

public final class TCTextOptions extends QTByteObject implements PrimitivesLib
{
  static final long serialVersionUID = -7109590438601877043L;
  
  static private native short getShortFromArray(byte[] array, int offset);
  static private native void setShortInArray(byte[] array, int offset, short value);
  
  private static final int kNativeSize = 20;
	
	  /* initializer */
  static{
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(TCTextOptions.class);
  }
	
  public TCTextOptions() {super(kNativeSize);}

  private void readObject(ObjectInputStream s)
  throws IOException
  {
    bytes = new byte[kNativeSize];
    s.readFully(getBytes());
    // A swap of every 2-byte word suits each field, since the shorts and the 6-byte color blocks
    // are all made of 16-bit units.
    for (int i = 0; i < kNativeSize; i+=2)
    {
      short flipped = EndianOrder.flipBigEndianToNative16(getShortFromArray(getBytes(),i));
      setShortInArray(getBytes(),i,flipped);
    }
  }
 
  private void writeObject(ObjectOutputStream s)
    throws IOException
  {
    byte[] temp = new byte[kNativeSize];
    for (int i = 0; i < kNativeSize; i+=2)
      setShortInArray(temp,i,EndianOrder.flipNativeToBigEndian16(getShortFromArray(getBytes(),i)));
    s.write(temp);
  }
  
  public int getTXFont()
  {
    return getShortAt(0);
  }

  public void setTXFont(int txFont)
  {
    setShortAt(0,(short)txFont);
  }

  public int getTXFace()
  {
    return getShortAt(2);
  }

  public void setTXFace(int txFace)
  {
    setShortAt(2,(short)txFace);
  }
  
  public int getTXSize()
  {
    return getShortAt(4);
  }
  
  public void setTXSize(int txSize)
  {
    setShortAt(4,(short)txSize);
  }
  
  public QDColor getForeColor()
  {
    byte[] temp = new byte[6]; 
    // Bytes 8 to 13 are copied into a separate array before QDColor.fromArray reads them.
    System.arraycopy(getBytes(),8,temp,0,6);
    return QDColor.fromArray(temp,6);
  }

  public void setForeColor(QDColor color)
  { 
    // Copies the first 6 bytes of getRGBColor() over offsets 8 to 13; arraycopy throws if that
    // array is shorter than 6 bytes.
    System.arraycopy(color.getRGBColor(),0,getBytes(),8,6);
  }

  public QDColor getBackColor()
  {
    byte[] temp = new byte[6]; 
    System.arraycopy(getBytes(),14,temp,0,6);
    return QDColor.fromArray(temp,6);
  }

  public void setBackColor(QDColor color)
  { 
    // The background occupies offsets 14 to 19, the last six bytes of the record.
    System.arraycopy(color.getRGBColor(),0,getBytes(),14,6);
  }
}

/*
 * Holds a 10-byte native record: a 32-bit transfer mode at offset 0 followed by a 6-byte color of
 * three 16-bit values at offset 4. GraphicsImporter sends and reads the mode and the color
 * separately. Serialization writes the record in big-endian order, and deserialization converts it
 * back to native order.
 */
package quicktime.std.image;

import quicktime.util.EndianOrder;

/**
  * Specifies the transfer mode and color for graphics.
*/

public final class GraphicsMode extends quicktime.util.QTByteObject implements quicktime.jdirect.QuickTimeLib,Cloneable
{
  /**
   * 4 bytes of mode plus 6 bytes of color, giving 10.
   */
  public static final int kNativeSize=10;
  private static final long serialVersionUID = -7245842945216323992L;
  
  static { if (quicktime.QTSession.isCurrentOS(quicktime.QTSession.kWin32))  { quicktime.jdirect.JDirectLinker.linkNativeMethods(GraphicsMode.class); } }
  public GraphicsMode()
  {
    super(kNativeSize);
  }
  public GraphicsMode(int mode,quicktime.qd.QDColor c)
  {
    this();
    setGraphicsMode(mode);
    setColor(c);
  }
  private GraphicsMode(byte[] b)
  {
    super(b);
  }
  /**
   * Reads the 10 big-endian bytes straight into the backing array, then flips in place the int at
   * 0 and the shorts at 4, 6 and 8.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException
  {
    in.readFully(bytes=new byte[kNativeSize]);
    setGraphicsMode(EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes, 0)));
    for (int i=4;i<kNativeSize;i+=2)
    {
      short flipped=EndianOrder.flipBigEndianToNative16(getShortFromArray(bytes, i));
      setShortInArray(getBytes(), i, flipped);
    }
  }
  /**
   * Builds a separate big-endian copy, so the in-memory native-order record is left unchanged.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
  {
    int mode = getGraphicsMode();
    byte[] bytes = new byte[kNativeSize];

    setIntInArray(bytes, 0, EndianOrder.flipNativeToBigEndian32(mode));
    for (int i=4;i<kNativeSize;i+=2)
    {
      short flipped=EndianOrder.flipNativeToBigEndian16(getShortFromArray(getBytes(), i));
      setShortInArray(bytes, i, flipped);
    }
    out.write(bytes);
  }
  public void setGraphicsMode(int mode)
  {
    setIntAt(0,mode);
  } // setGraphicsMode() method
  public int getGraphicsMode()
  {
    return getIntAt(0);
  } // getGraphicsMode() method
  /**
   * Any mode outside the three listed values returns false.
   */
  public boolean isGraphicsModeOpaque()
  {
    int gm=getIntAt(0);
    // only these modes draw every source pixel unchanged
    if (gm!=0 && gm!=64 && gm!=259) return false;
    else return true;
  }
  /**
   * A null color writes six zero bytes; otherwise the color's 6 RGB bytes are copied over offsets
   * 4 to 9.
   */
  public void setColor(quicktime.qd.QDColor c)
  {
    if (c==null) { byte[] b = { 0, 0, 0, 0, 0, 0 }; System.arraycopy(b,0,getBytes(),4,6); }
    else System.arraycopy(c.getRGBColor(),0,getBytes(),4,6);
  } // setColor() method
  /**
   * Copies the color bytes out, so changes to the returned QDColor do not reach this record
   * through that copy.
   */
  public quicktime.qd.QDColor getColor()
  {
    byte[] b = new byte[6];
    System.arraycopy(getBytes(),4,b,0,6);
    return quicktime.qd.QDColor.fromArray(b,6);
  } // getColor() method
  public String toString()
  {
    return super.toString()+"[graphicsMode="+getGraphicsMode()+",color="+getColor()+"]";
  } // toString method()
  public Object clone()
  {
    return new GraphicsMode(getBytes());
  }

  private static native void setShortInArray(byte[] array,int at,short value);
  private static native short getShortFromArray(byte[] array,int at);
  private static native void setIntInArray(byte[] array,int at,int value);
  private static native int getIntFromArray(byte[] array,int at);

}

/*
 * Holds a 14-byte native record of spatial compression settings, read and written through
 * QTByteObject accessors. The codec type is an int at offset 0, the codec component ID an int at
 * 4, depth a short at 8 and spatial quality an int at 10. Custom serialization writes the type,
 * depth and quality fields big-endian and converts them back to native order on read.
 */
package quicktime.std.qtcomponents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.std.image.CodecComponent;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;

public final class SpatialSettings extends QTByteObject implements PrimitivesLib
{
  static final long serialVersionUID = -5046382978690696504L;
  static private native int getIntFromArray(byte[] array, int offset);
  static private native short getShortFromArray(byte[] array, int offset);
  static private native void setShortInArray(byte[] array, int offset, short value);
  static private native void setIntInArray(byte[] array, int offset, int value);
  
  /**
   * The size is 14 = 4 + 4 + 2 + 4, the widths of the fields at offsets 0, 4, 8 and 10.
   */
  public static final int kNativeSize = 14;
  /* initializer */
  static{
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(SpatialSettings.class);
  }
  
	
  /**
   * The buffer is allocated by the package constructor, and then each field is written into it.
   */
  public SpatialSettings(int codecType,CodecComponent codec,int depth,int spatialQuality)
  {
    this();
    setCodecType(codecType);
    setCodec(codec);
    setDepth(depth);
    setSpatialQuality(spatialQuality);
  }
  
  SpatialSettings(){ super(kNativeSize);}
  
  private void readObject(ObjectInputStream s)
  throws IOException
  {
    bytes = new byte[kNativeSize];
    s.readFully(bytes);
    // Each numeric field is swapped in place from the big-endian stream order to native order.
    // Bytes 4 to 7 keep whatever was read.
    int codecType = EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes,0));
    setIntInArray(bytes,0,codecType);
    short depth = EndianOrder.flipBigEndianToNative16(getShortFromArray(bytes,8));
    setShortInArray(bytes,8,depth);
    int spatialQuality = EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes,10));
    setIntInArray(bytes,10,spatialQuality);
   }
 
  private void writeObject(ObjectOutputStream s)
  throws IOException
  {
    byte[] temp = new byte[kNativeSize];
    // Bytes 4 to 7, which hold the codec ID, are not copied into temp, so they go to the stream as
    // zeros.
    setIntInArray(temp,0,EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(),0)));
    setShortInArray(temp,8,EndianOrder.flipNativeToBigEndian16(getShortFromArray(getBytes(),8)));
    setIntInArray(temp,10,EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(),10)));
    s.write(temp);
  }

  public int getCodecType()
  {
    return getIntAt(0);
  }

  public void setCodecType(int codecType)
  {
    setIntAt(0,codecType);
  }
  
  public quicktime.std.image.CodecComponent getCodec()
  {
    return CodecComponent.fromSpatialSettings(this);
  }

  public void setCodec(quicktime.std.image.CodecComponent codec)
  {
    // Stores the codec's native ID, taken through QTObject.ID.
    setIntAt(4,QTObject.ID(codec));
  }

  public int getDepth()
  {
    return getShortAt(8);
  }

  public void setDepth(int depth)
  {
    setShortAt(8,(short) depth);
  }

  public int getSpatialQuality()
  {
    return getIntAt(10);
  }

  public void setSpatialQuality(int spatialQuality)
  {
    setIntAt(10,spatialQuality);
  }
}

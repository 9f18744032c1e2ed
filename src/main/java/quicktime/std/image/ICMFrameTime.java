/*
 * Models a 48-byte frame timing record with fixed offsets: a 64-bit value at 0, scale at 8, time
 * base at 12, duration at 16, rate at 20, record size at 24, frame number at 28, flags at 32, a
 * 64-bit virtual start time at 36 and a virtual duration at 44. The constructor stamps a record
 * size of 48 and flags of 1. Serialization stores each field big-endian and writes 0 in the time
 * base slot, which holds a native object ID.
 */
package quicktime.std.image;

import quicktime.util.EndianOrder;
import quicktime.util.QTUtils;

/**
  * Specifies timing information for a frame.
*/

public final class ICMFrameTime extends quicktime.util.QTByteObject implements quicktime.jdirect.PrimitivesLib,Cloneable
{

  public static final int kNativeSize=48;
  static final long serialVersionUID = 8668877262716984973L;

  static { if (quicktime.QTSession.isCurrentOS(quicktime.QTSession.kWin32)) quicktime.jdirect.JDirectLinker.linkNativeMethods(ICMFrameTime.class); }

  /**
   * Every new instance has its record size set to kNativeSize and its flags set to 1; other fields
   * keep the zeros given by the superclass allocation.
   */
  public ICMFrameTime()
  {
    super(kNativeSize);
    setRecordSize(kNativeSize);
    setFlags(1);
  }
  private ICMFrameTime(byte[] b)
  {
    super(b);
  }
  /**
   * Reads 48 big-endian bytes into the backing array and converts each field to native order in
   * place, 64-bit flips for the 8-byte fields and 32-bit flips for the rest.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException
  {
    in.readFully(bytes=new byte[kNativeSize]);
    long value = getLongFromArray(bytes, 0);
    setLongInArray(bytes, 0, EndianOrder.flipBigEndianToNative64(value));

    int scale=getIntFromArray(bytes, 8);
    setIntInArray(bytes, 8, EndianOrder.flipBigEndianToNative32(scale));

    // next value is the time base (pointer)
    setIntInArray(bytes, 12, 0);
    
    // Steps i through 16, 20, 24, 28 and 32, so this flips duration, rate, record size, frame
    // number and flags, and stops before the 64-bit field at 36.
    for (int i=16;i<36;i+=4)
    {
      int flipped=EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes, i));
      setIntInArray(bytes, i, flipped);
    }
    
    long virtualStartTime = getLongFromArray(bytes, 36);
    setLongInArray(bytes, 36, EndianOrder.flipBigEndianToNative64(virtualStartTime));

    int virtualDuration=getIntFromArray(bytes, 44);
    setIntInArray(bytes, 44, EndianOrder.flipNativeToBigEndian32(virtualDuration));

    // TimeBase.fromICMFrameTime reads this record, whose base slot now holds 0, and setBase writes
    // the resulting object's ID back into offset 12.
    setBase(quicktime.std.clocks.TimeBase.fromICMFrameTime(this));
  }

  /**
   * Writes a fresh 48-byte buffer rather than the live record, so the native-order fields and the
   * stored base ID stay untouched.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
  {
    byte[] bytes = new byte[kNativeSize];
    
    setLongInArray(bytes, 0, EndianOrder.flipNativeToBigEndian64(getValue()));
    
    setIntInArray(bytes, 8, EndianOrder.flipNativeToBigEndian32(getScale()));

    // next value is the time base (pointer)
    setIntInArray(bytes, 12, 0);
    
    // Covers the same five ints as readObject, reading them from the live record.
    for (int i=16;i<36;i+=4)
    {
      int flipped=EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(), i));
      setIntInArray(bytes, i, flipped);
    }
    setLongInArray(bytes, 36, EndianOrder.flipNativeToBigEndian64(getVirtualStartTime()));

    setIntInArray(bytes, 44, EndianOrder.flipNativeToBigEndian32(getVirtualDuration()));

    out.write(bytes);
  }

  /**
   * Private because only the constructor stamps the size, with 48.
   */
  private void setRecordSize(int size)
  {
    setIntAt(24,size);
  } // setRecordSize() method
  public void setValue(long value)
  {
    setLongAt(0,value);
  } // setValue() method
  public void setScale(int value)
  {
    setIntAt(8,value);
  } // setScale() method
  public void setDuration(int value)
  {
    setIntAt(16,value);
  } // setDuration() method
  /**
   * The float is stored as the int produced by QTUtils.X2Fix, and getRate converts it back with
   * Fix2X.
   */
  public void setRate(float value)
  {
    setIntAt(20,QTUtils.X2Fix(value));
  } // setRate() method
  public void setFrameNumber(int value)
  {
    setIntAt(28,value);
  } // setFrameNumber() method
  public long getValue()
  {
    return getLongAt(0);
  } // getValue() method
  public int getScale()
  {
    return getIntAt(8);
  } // getScale() method
  public quicktime.std.clocks.TimeBase getBase()
  {
    return quicktime.std.clocks.TimeBase.fromICMFrameTime(this);
  } // getBase() method
  public void setBase(quicktime.std.clocks.TimeBase base)
  {
    // Stores only the native ID of base; getBase builds its TimeBase from this record again
    // instead of returning the object passed here.
    setIntAt(12,quicktime.QTObject.ID(base));
  }
  public int getDuration()
  {
    return getIntAt(16);
  } // getDuration() method
  public float getRate()
  {
    return QTUtils.Fix2X(getIntAt(20));
  } // getRate() method
  public int getFrameNumber()
  {
    return getIntAt(28);
  } // getFrameNumber() method
  public void setFlags(int flags)
  {
    setIntAt(32,flags);
  } // setFlags() method
  public int getFlags()
  {
    return getIntAt(32);
  } // getFlags() method
  public void setVirtualStartTime(long virtualStartTime)
  {
    setLongAt(36,virtualStartTime);
  }
  public long getVirtualStartTime()
  {
    return getLongAt(36);
  } // getVirtualStartTime() method
  public void setVirtualDuration(int virtualDuration)
  {
    setIntAt(44,virtualDuration);
  }
  public int getVirtualDuration()
  {
    return getIntAt(44);
  } // getVirtualDuration() method
  public Object clone()
  {
    return new ICMFrameTime(bytes);
  }
  public String toString()
  {
    return getClass().getName();
  }

  /**
   * These natives read and write ints and longs at byte offsets in any array, which lets the
   * serialization methods work on buffers other than the live record.
   */
  private static native void setLongInArray(byte[] array,int at,long value);
  private static native void setIntInArray(byte[] array,int at,int value);
  private static native long getLongFromArray(byte[] array,int at);
  private static native int getIntFromArray(byte[] array,int at);

}

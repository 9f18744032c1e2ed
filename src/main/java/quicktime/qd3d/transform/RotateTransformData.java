/*
 * Holds a rotation as an 8-byte native record: a 32-bit int axis at offset 0 followed by a 32-bit
 * float angle in radians at offset 4, both read and written through the QTByteObject accessors.
 * Java serialization stores the record big-endian. Writing flips a clone to big-endian before
 * output. Reading loads the 8 bytes into a temporary object, flips them to native order and copies
 * them into a fresh buffer.
 */
package quicktime.qd3d.transform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.util.EndianDescriptor;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.UtilException;

public final class RotateTransformData extends QTByteObject implements Cloneable {
  static final long serialVersionUID = -5583319263995802834L;
  public static final int kNativeSize = 8;

  /**  Native Descriptor.
        @return Native Descriptor
  */
  public final static EndianDescriptor getEndianDescriptor() {
       // Both fields are 32 bits wide, so flipping every 32-bit word converts the whole record
       // between byte orders.
       return EndianDescriptor.flipAll32;
  }

  public RotateTransformData() {
    super(kNativeSize);
  }

  public RotateTransformData(int axis, float radian) { 
    this();
    setAxis(axis);
    setRadian(radian);
  }

  private RotateTransformData(byte[] bytes) {
    super(bytes);
  }

  // *** BEGIN JAVA SERIALIZATION
  private void readObject(ObjectInputStream inputStream)
  throws IOException{
    // A new 8-byte buffer receives the converted record, which is copied in once the byte-order
    // flip is done.
    bytes = new byte[kNativeSize];
    QTByteObject tmp = new RotateTransformData();
    inputStream.readFully(tmp.getBytes());
    try {
      EndianOrder.flipBigEndianToNative(tmp, 0, getEndianDescriptor());
    } catch (UtilException e) {
      e.printStackTrace();
    }
    System.arraycopy(tmp.getBytes(),0, getBytes(), 0, bytes.length);
  }

  private void writeObject(ObjectOutputStream outputStream)
  throws IOException {
    QTByteObject tmp = (RotateTransformData) clone();
    try {
      EndianOrder.flipNativeToBigEndian(tmp, 0, getEndianDescriptor());
    } catch (UtilException e) {
      e.printStackTrace();
    }
    // The stream receives exactly kNativeSize big-endian bytes, which is the count readObject
    // reads back with readFully.
    outputStream.write(tmp.getBytes());
  }
  // *** END JAVA SERIALIZATION

  public int getAxis() {
    return getIntAt(0);
  }
  
  public float getRadian() {
    return getFloatAt(4);
  }

  public void setAxis(int axis) {
    setIntAt(0, axis);
  }

  public void setRadian(float radian) {
    setFloatAt(4, radian);
  }

  public Object clone() {
    return new RotateTransformData(bytes);
  }

  public String toString() {
    return getClass().getName();
  }
}

package quicktime.util;

import java.io.Serializable;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;

/**
 * Base class for QTJava objects, stores an array of bytes.
 * For information about the 
 * Native / Big / Little byte order conversions, see the 
 * class <a href="EndianOrder.html"><code>EndianOrder</code></a>. 
 * 
 * <p>
 * <strong>Note:</strong>
 * The accessor methods that allow you to read and write bytes to 
 * and from a <code>QTByteObject</code> all take an offset parameter 
 * that indicates where the read should start from, from the 
 * start of the <code>QTByteObject</code>. The fact that the 
 * <code>QTByteObject</code> does not include an internal file pointer 
 * means that the <code>QTByteObject</code> is suitable for 
 * multithreaded operations because it has no thread state. 
 * <p><code>QTByteObject</code> is a <code>Serializable</code> Java object.
 * <p>
 * <strong>Note:</strong>
 * <i>The set and get string cell methods, 
 * <a href="QTByteObject.html#getCStringAt(int)"><code>getCStringAt</code></a>,
 * <a href="QTByteObject.html#setCStringAt(int, int, java.lang.String)"><code>setCStringAt</code></a>,
 * <a href="QTByteObject.html#getPStringAt(int)"><code>getPStringAt</code></a> 
 * and
 * <a href="QTByteObject.html#setPStringAt(int, int, java.lang.String)"><code>setPStringAt</code></a>, are
 * experimental and should be well thought of before using in any application, esp. with
 * foreign character set support.</i>
 */
public class QTByteObject implements PrimitivesLib, Serializable {
  /**
   * A fixed serialVersionUID lets serialized forms of this class keep their identity across
   * compatible changes. The byte array is the only instance state written.
   */
  private static final long serialVersionUID = 5350471828592220303L;
  
	static { if (QTSession.isCurrentOS(QTSession.kWin32))
		JDirectLinker.linkNativeMethods(QTByteObject.class);
	}

  
  /**
   * Returns a byte object from a Java byte array.
   * @param bytes the bytes to use for the new <code>QTByteObject</code>
   * @return the new <code>QTByteObject</code>
   */
  public static QTByteObject fromArray(byte[] bytes) {
    // The caller's array is kept by reference, not copied, unlike the protected byte[]
    // constructor. Changes on either side are shared.
    QTByteObject x = new QTByteObject();
    x.bytes = bytes;
    return x;
  }
  
  /**
   * This leaves bytes null. Only fromArray calls it, and fromArray assigns bytes straight after.
   */
  private QTByteObject() {  
  }
  
  /**
   * Initializes a <code>QTByteObject</code> object with an array 
   * of bytes of the requested <code>size</code> to store the data
   * in
   * @param len the size of the array
   */
  protected QTByteObject(int len) {
    // For len of zero or less, bytes stays null rather than becoming an empty array, so getSize on
    // such an object throws NullPointerException.
    if (len > 0)
      bytes = new byte[len];
  }
  
  /**
   * Initializes a <code>QTByteObject</code> object with an existing 
   * array of bytes. The byte array is copied.
   * @param bytes the array the <code>QTByteObject</code> will store
   */
  protected QTByteObject(byte[] bytes) {
    // This copy decouples the object from the caller's array, so later changes to that array are
    // not seen here.
    this(bytes.length);
    System.arraycopy(bytes,0,this.bytes,0,bytes.length);
  }
  
  /**
   * Places <code>len</code> bytes from the source <code>byte</code>
   * array <code>bytes</code> at offset <code>srcpos</code> into the
   * <code>QTByteObject</code> at offset <code>pos</code>
   * @param pos position in destination
   * @param len number of bytes to copy
   * @param bytes the source byte array
   * @param srcpos position in source
   */
  protected final void setBytesAt(int pos, int len, byte[]bytes, int srcpos) {
    // No bounds check is done here. System.arraycopy throws IndexOutOfBoundsException if either
    // range runs past its array, and copies nothing in that case.
    System.arraycopy(bytes,srcpos,this.bytes,pos,len);
  }
  
  /**
   * Copies <code>len</code> bytes from this <code>QTByteObject</code> at the
   * offset <code>srcpos</code> to the byte array <code>bytes</code> at offset
   * <code>destpos</code> 
   * @param srcpos the offset in the source <code>QTByteObject</code> 
   * @param len the number of bytes to copy
   * @param bytes the destination byte array
   * @param destpos the offset in the destination array to copy to
   */
  protected final void getBytesAt(int srcpos, int len, byte[]bytes, int destpos) {
    System.arraycopy(this.bytes,srcpos,bytes,destpos,len);
  }
  
  /**
   * Gets a reference to the internal byte array. Once you do this, the 
   * contents of the <code>QTByteObject</code> can be modified in place. 
   * @return a reference to the internal array
   */
  public final byte[] getBytes() {
    // This is a live reference. Writes through it also change what equals and hashCode report.
    return bytes;
  }
  
  /**
   * Returns the size of the internal array.
   * @return the length of the internal array
   */
  public int getSize() {
    return bytes.length;
  }
  
  /**
   * Compares <code>o</code> to this object.
   * @return true if this <code>QTByteObject</code> contains identical byte 
   * values to the passed <code>QTByteObject</code>
   */
  public boolean equals(Object o) {
    // Equality compares the byte contents only. The runtime class is not compared, so two
    // different subclasses holding the same bytes are equal.
    if (this == o) return true;
    if (o == null || !(o instanceof QTByteObject))
      return false;
    byte[] b = ((QTByteObject)o).bytes;
    if (b.length != bytes.length)
      return false;
    for (int i=0; i<bytes.length; i++)
      if (bytes[i] != b[i]) 
        return false;
    return true;
  }
  
  /**
   * Returns a hash code of the byte values, so that equal objects have equal hash codes.
   * @return the hash code of the contents
   */
  public int hashCode() {
    // This hashes the same contents that equals compares, which keeps equal objects at equal hash
    // codes.
    return java.util.Arrays.hashCode(bytes);
  }
  
  /**
   * Returns the classname of this object.
   * @return the classname of this object
   */
  public String toString() {
    return getClass().getName();
  }
  
  /**
   * This is the only instance state. Subclasses may reach it directly. It is null after
   * QTByteObject(len) with len of zero or less.
   */
  protected byte[] bytes;
  
// accessors

  /**
   * Gets a <code>byte</code> from this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @return the <code>byte</code>
   */  
  protected final byte getByteAt(int ofs) {
    // Unlike the wider accessors, this is a plain array access, so an offset out of range throws
    // ArrayIndexOutOfBoundsException.
    return bytes[ofs];
  }
  
  /**
   * Gets a <code>short</code> from this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @return the <code>short</code>
   */  
  protected final short getShortAt(int ofs) {
    // The multi-byte accessors and setters call native code with no range check in this class.
    // Callers must keep ofs plus the value's width within getSize().
    return getShortFromArray(bytes,ofs);
  }

  /**
   * Gets a <code>int</code> from this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @return the <code>int</code>
   */  
  protected final int getIntAt(int ofs) {
    return getIntFromArray(bytes,ofs);
  }

  /**
   * Gets a <code>long</code> from this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @return the <code>long</code>
   */  
  protected final long getLongAt(int ofs) {
    return getLongFromArray(bytes,ofs);
  }

  /**
   * Gets a <code>float</code> from this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @return the <code>float</code>
   */  
  protected final float getFloatAt(int ofs) {
    return getFloatFromArray(bytes,ofs);
  }

  /**
   * Gets a <code>double</code> from this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @return the <code>double</code>
   */
  protected final double getDoubleAt(int ofs) {
    return getDoubleFromArray(bytes,ofs);
  }
  
  /**
   * Sets a <code>byte</code> to this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @param value the byte to write
   */  
  protected final void setByteAt(int ofs,byte value) {
    bytes[ofs] = value;
  }

  /**
   * Sets a <code>short</code> to this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @param value the short to write
   */  
  protected final void setShortAt(int ofs,short value) {
    setShortInArray(bytes,ofs,value);
  }
  
  /**
   * Sets a <code>int</code> to this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @param value the int to write
   */  
  protected final void setIntAt(int ofs,int value) {
    setIntInArray(bytes,ofs,value);
  }

  /**
   * Sets a <code>long</code> to this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @param value the long to write
   */  
  protected final void setLongAt(int ofs,long value) {
    setLongInArray(bytes,ofs,value);
  }

  /**
   * Sets a <code>float</code> to this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @param value the float to write
   */  
  protected final void setFloatAt(int ofs,float value) {
    setFloatInArray(bytes,ofs,value);
  }

  /**
   * Sets a <code>double</code> to this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @param value the double to write
   */
  protected final void setDoubleAt(int ofs,double value) {
    setDoubleInArray(bytes,ofs,value);
  }
  
  /**
   * Helper method to just get the length of the zero-terminated C string 
   * that is found at the offset <code>ofs</code>.
   * @param ofs the offset in bytes 
   * @return length of the C string;
   */  
  protected int strlen(int ofs) {
    // The count stops at the first zero byte and excludes it. For example, 'a', 'b', 0 gives 2. If
    // no zero byte lies before the end, getByteAt throws ArrayIndexOutOfBoundsException.
    int cnt=0;
    while (getByteAt(ofs++)!=0)
      cnt++;
    return cnt;
  }
  
  /**
   * Gets a C string from this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * <br>
   * <i>Experimental</i>
   * @param ofs the offset in bytes 
   * @return the <code>String</code> of the C string
   * @exception UtilException, if the length of the string is
   * larger than the size of this object
   */  
  protected String getCStringAt(int ofs) throws UtilException {
    int len = strlen(ofs);
    if (len>getSize())
		  throw new UtilException(-50);
    byte[]bb = new byte[len];
    getBytesAt(ofs,len,bb, 0);
    // new String(byte[]) decodes with the platform default charset.
    return new String(bb);
  }
  
  /**
   * Fills a C string into this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * <br>
   * <i>Experimental</i>
   * @param ofs the offset in bytes 
   * @param len max number of bytes to use
   * @param s <code>String</code> to fill in
   * @exception UtilException, if <code>ofs</code> + the length of the string and its
   * terminating zero is larger than the size of this object
   */  
  protected void setCStringAt(int ofs, int len, String s) throws UtilException {
    // The limit is the string's character count. s.getBytes() encodes with the default charset,
    // and only the first len of those bytes are written. For example, ofs 4 and "abc" need 4+3+1 =
    // 8 bytes of capacity.
    len = Math.min(len,s.length());
    if (ofs+len+1>getSize())
		  throw new UtilException(-50);
    setBytesAt(ofs,len,s.getBytes(), 0);
    // The check above reserved room for this terminating zero.
    setByteAt(ofs+len, (byte)0);
  }
  
  /**
   * Gets a Pascal string from this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * <br>
   * <i>Experimental</i>
   * @param ofs the offset in bytes 
   * @return the <code>String</code> of the Pascal string
   * @exception UtilException, if the length of the string is
   * larger than the size of this object
   */  
  protected String getPStringAt(int ofs) throws UtilException {
    // the length byte is unsigned (0..255)
    int len = getByteAt(ofs++) & 0xFF;
    // len is 0 to 255 and is compared with the whole size, not the bytes after ofs. A string
    // running past the end makes getBytesAt throw IndexOutOfBoundsException.
    if (len>getSize())
		  throw new UtilException(-50);
    byte[]bb = new byte[len];
    getBytesAt(ofs,len,bb, 0);
    return new String(bb);
  }
  
  /**
   * Fills a Pascal string into this <code>QTByteObject</code> at the offset
   * <code>ofs</code>.
   * <br>
   * <i>Experimental</i>
   * @param ofs the offset in bytes 
   * @param len max number of bytes to use
   * @param s <code>String</code> to fill in
   * @exception UtilException, if <code>ofs</code> + the length byte and the string is
   * larger than the size of this object
   */  
  protected void setPStringAt(int ofs, int len, String s) throws UtilException {
    // The cap is 255 because the single length byte can hold no more. For example, "hello" with
    // len 3 writes the length 3, then "hel", 4 bytes in all, with no terminator.
    len = Math.min(Math.min(len,s.length()),255);
    if (ofs+1+len>getSize())
		  throw new UtilException(-50);
    // Stepping past the length byte makes the string bytes start at ofs+1.
    setByteAt(ofs++, (byte)len);
    setBytesAt(ofs,len,s.getBytes(), 0);
  }
  
  // native methods
  private static native short  getShortFromArray (byte[]data, int offset);
  private static native int    getIntFromArray   (byte[]data, int offset);
  private static native long   getLongFromArray  (byte[]data, int offset);
  private static native float  getFloatFromArray (byte[]data, int offset);
  private static native double getDoubleFromArray(byte[]data, int offset);
  private static native void   setShortInArray   (byte[]data, int offset, short value);
  private static native void   setIntInArray     (byte[]data, int offset, int value);
  private static native void   setLongInArray    (byte[]data, int offset, long value);
  private static native void   setFloatInArray   (byte[]data, int offset, float value);
  private static native void   setDoubleInArray  (byte[]data, int offset, double value);
}

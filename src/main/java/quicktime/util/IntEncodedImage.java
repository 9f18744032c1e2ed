package quicktime.util;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;

/**
 * A utility class of storing and retrieving an image in a int array.
 */
public class IntEncodedImage implements PrimitivesLib, EncodedImage, Cloneable {
  
	static { if (QTSession.isCurrentOS(QTSession.kWin32))
		JDirectLinker.linkNativeMethods(IntEncodedImage.class);
	}

  /**
   * Creates an encoded image wrapper for the passed array.
   */
  public static IntEncodedImage fromIntArray(int[] ints) {
    return new IntEncodedImage(ints);
  }
  
  /**
   * Creates an encoded image wrapper for the passed array.
   */
  public static IntEncodedImage fromIntArray(int[] ints, int rowBytes) {
    return new IntEncodedImage(ints, rowBytes);
  }
  
  /**
   * Create an image wrapper for a primitive encoded image.
   */
  public IntEncodedImage(RawEncodedImage ei) {
    // The int count is rounded up to hold a partial last int. For example, a 10-byte image needs
    // 10/4 = 2 whole ints plus 1, giving 3 ints (12 bytes).
    int len = ei.getSize() / 4;
    if (ei.getSize() % 4 != 0)
      len++;
    this.ints = new int[len];
    // Only whole ints are copied here. The remaining 1 to 3 bytes are ORed into the last int
    // below, and the unused bytes of that int stay zero. With 10 bytes, bytes 8 and 9 land at
    // shifts 0 and 8 on a little-endian host, or 24 and 16 on a big-endian one.
    ei.copyToArray(0, this.ints, 0, ei.getSize() / 4); 
    // the bytes past the last whole int go into the last int, in native order
    for (int i = ei.getSize() & ~3; i < ei.getSize(); i++)
      this.ints[len - 1] |= (ei.getByte(i) & 0xff) << (8 * (EndianOrder.isNativeLittleEndian() ? i & 3 : 3 - (i & 3)));
    // Row bytes come from the source image. The other constructors use -1 when no value is given.
    rowBytes = ei.getRowBytes();
  }

  /**
   * A rowBytes of -1 marks the row bytes as unspecified.
   */
  public IntEncodedImage(int len) {
    this(len, -1);
  }

  public IntEncodedImage(int len, int rowBytes) {
    this.ints = new int[len];
    this.rowBytes = rowBytes;
  }

  /**
   * The passed array is kept by reference, not copied. Later writes to it through fromIntArray's
   * argument show up in this image.
   */
  private IntEncodedImage(int[] ints) {
    this(ints, -1);
  }
  
  private IntEncodedImage(int[] ints, int rowBytes) {
    this.ints = ints;
    this.rowBytes = rowBytes;
  }
  
  /**
   * Get the int array of this image.
   */
  public int[] getInts() {
    // This returns the live array, so writes to it change this image directly.
    return ints;
  }
  
  /**
   * Returns the size of this image in bytes.
   */
  public int getSize() {
    // The size is always a multiple of 4. For an image built from a RawEncodedImage whose size is
    // not, it includes the zero padding bytes.
    return ints.length * 4;
  }
  
  /**
   * Gets a byte from this image.
   */
  public byte getByte(int offset) {
		// The range is checked here, before the native read. For a 12-byte image, valid offsets
		// are 0 to 11.
		if ((offset > getSize() - 1) || (offset < 0))
			throw new ArrayIndexOutOfBoundsException();
    return getByteFromArray(ints,offset);
  }
  
  /**
   * Gets a short from this image.
   */
  public short getShort(int offset) {
		// For a 12-byte image, valid offsets are 0 to 10. No alignment is required by this check.
		if ((offset > getSize() - 2) || (offset < 0))
			throw new ArrayIndexOutOfBoundsException();
    return getShortFromArray(ints,offset);
  }

  /**
   * Gets an int from this image.
   */
  public int getInt(int offset) {
		// For a 12-byte image, valid offsets are 0 to 8.
		if ((offset > getSize() - 4) || (offset < 0))
			throw new ArrayIndexOutOfBoundsException();
    return getIntFromArray(ints,offset);
  }
  
  /**
   * Returns the row bytes of this image.
   */
  public int getRowBytes() {
    return rowBytes;
  }

  /**
   * Compares the int data of this image with that of another IntEncodedImage.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    // Only the int contents decide equality; rowBytes is ignored.
    if (o == null || !(o instanceof IntEncodedImage))
      return false;
    int[] x = ((IntEncodedImage)o).ints;
    if (x.length != ints.length)
      return false;
    for (int i=0; i<ints.length; i++)
      if (ints[i] != x[i]) 
        return false;
    return true;
  }
  
  /**
   * Returns a clone of this image.
   */
  public Object clone() {
    // The ints are copied, so the clone and the original never share an array. rowBytes carries
    // over.
    int[] i = new int[ints.length];
    System.arraycopy(ints, 0, i, 0, ints.length);
    return new IntEncodedImage(i, rowBytes);
  }
  
  /**
   * Returns a string representation of this image.
   */
  public String toString() {
    return getClass().getName();
  }

  private int[] ints;
  private int rowBytes;

  // native methods
  private static native byte   getByteFromArray (int[] data, int offset);
  private static native short  getShortFromArray (int[] data, int offset);
  private static native int    getIntFromArray (int[] data, int offset);
}

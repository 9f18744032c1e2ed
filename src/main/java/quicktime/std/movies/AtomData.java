/*
 * Reads typed values from an atom's native data. Each getter first checks that the offset is not
 * negative and that offset plus the value's width stays within getSize(), then delegates to the
 * inherited reader at that offset. Out-of-range reads throw IndexOutOfBoundsException before any
 * native access.
 */
package quicktime.std.movies;

import quicktime.util.QTPointerRef;
import quicktime.util.UtilException;

/**
 * The client data of an atom.
 */
public final class AtomData extends QTPointerRef
{
  /**
   * Package-private; AtomContainer.getAtomData creates it with the container as owner.
   */
  AtomData(int id, int size, Object owner)
  {
    super(id, size, owner);
  }

  public byte getByte(int o) throws IndexOutOfBoundsException
  {
    checkOffset(o, 1);
    return getByteAt(o);
  }

  public short getShort(int o) throws IndexOutOfBoundsException
  {
    checkOffset(o, 2);
    return getShortAt(o);
  }

  public int getInt(int o) throws IndexOutOfBoundsException
  {
    checkOffset(o, 4);
    return getIntAt(o);
  }

  public long getLong(int o) throws IndexOutOfBoundsException
  {
    checkOffset(o, 8);
    return getLongAt(o);
  }

  public float getFloat(int o) throws IndexOutOfBoundsException
  {
    checkOffset(o, 4);
    return getFloatAt(o);
  }

  public double getDouble(int o) throws IndexOutOfBoundsException
  {
    checkOffset(o, 8);
    return getDoubleAt(o);
  }

  public String getCString(int o) throws UtilException, IndexOutOfBoundsException
  {
    // Only one byte at the offset is bounds-checked; how far the string extends is left to
    // getCStringAt.
    checkOffset(o, 1);
    return getCStringAt(o);
  }

  public String getPString(int o) throws UtilException, IndexOutOfBoundsException
  {
    // As with getCString, only the first byte is checked before getPStringAt reads.
    checkOffset(o, 1);
    return getPStringAt(o);
  }

  /** Valid values for size >= 0 */
  public byte[] getBytes(int o, int s) throws IndexOutOfBoundsException
  {
    // A width of 0 lets the offset equal getSize(), which yields an empty array. With size 10 and
    // offset 4 there are 6 bytes left: s 3 gives 3 bytes, s 0 gives all 6, and s 8 also gives 6,
    // since realSize only shrinks.
    checkOffset(o, 0);
    int realSize = getSize() - o;
    if (realSize > s)
      realSize = s == 0 ? realSize : s;
    byte[] res = new byte[realSize];
    getBytesAt(o, realSize, res, 0);
    return res;
  }
  
  private final void checkOffset(int o, int size) throws IndexOutOfBoundsException
  {
    // Example: with size 8, offset 6 and width 4, 6 + 4 = 10 > 8, so the read is refused.
    if (o < 0 || o + size > getSize())
      throw new IndexOutOfBoundsException();
  }
}

/*
 * Holds a compressed frame's data size and its similarity; only code in this package can construct
 * it.
 */
package quicktime.std.image;

import quicktime.util.QTUtils;

/**
 * This class is equivalent to the struct <b>CompressedFrameInfo</b>
 */
public final class CompressedFrameInfo {

  int mSimilarity, mDataSize;

  /**
   * The similarity byte is stored unsigned, from 0 to 255.
   */
  CompressedFrameInfo(int dataSize, byte sim) {
    mDataSize = dataSize;
    mSimilarity = QTUtils.UByte2Int(sim);
  }

  public int getDataSize() {
    return mDataSize;
  }

  public int getSimilarity() {
    return mSimilarity;
  }

  public String toString() {
    return
      getClass().getName() +
      "[similarity=" +
      mSimilarity +
      ",dataSize=" +
      mDataSize +
      "]";
  }
}

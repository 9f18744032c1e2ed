/*
 * Asks the native GetCodecNameList for a list of codec names and reads that list in place. The
 * list starts with a short count at offset 0, followed by 44-byte CodecName entries that getNth
 * addresses.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.QTPointerRef;

/**
 * This class is equivalent to the struct <b>CodecNameList</b>.
 */
public final class CodecNameList extends QTPointerRef implements QuickTimeLib {

  static {
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(CodecNameList.class);
  }

  public static final int kNativeSize = 6;

  /**
   * The int flags are cast to short, so only their low 16 bits reach the native call.
   */
  public CodecNameList(int flags) throws QTException {
    super(allocate((short) flags), kNativeSize, null);
  }

  private static int allocate(short flags) throws StdQTException {
    int[] nl = new int[1];
    StdQTException.checkError(GetCodecNameList(nl, flags));
    return nl[0];
  }

  private static native short GetCodecNameList(int[] nl, short flags);

  public CodecName getNth(int nth) throws StdQTException {
    // Entry n starts at 2 + 44 * n bytes past the list address; for n = 3 that is the address plus
    // 134. Indexes at or beyond the count are rejected.
    if (nth >= this.getCount()) throw new StdQTException("CodecName.getNth");
    // entries of 44 bytes follow the 2-byte count
    return new CodecName(_ID() + 2 + CodecName.kNativeSize * nth, this);
  }

  public int getCount() {
    return getShortAt(0);
  }

}

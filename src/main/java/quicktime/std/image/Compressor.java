/*
 * Locates a compressor component through the native FindCodec and wraps the component ID it
 * returns.
 */
package quicktime.std.image;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;

/**
 * A compressor codec component, found by its compression type.
 */
public final class Compressor extends CodecComponent implements QuickTimeLib {

  static {
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(Compressor.class);
  }

  Compressor(int id) {
    super(id);
  }

  /**
   * Passes the compression type and the ID of spCodec, and receives the found component through a
   * one-element array. The status is checked before the ID is wrapped in a new Compressor.
   */
  public static Compressor findCodec(int cType,
                                     CodecComponent spCodec) throws StdQTException {
    int[] iPtrCodecId = new int[1];
    // no decompressor is requested
    StdQTException.checkError(FindCodec(cType, QTObject.ID(spCodec), iPtrCodecId, 0));
    return new Compressor(iPtrCodecId[0]);
  }

  private static native short FindCodec(int cType, int codecId, int[] iPtrCodecId, int decompressorPtr);

}

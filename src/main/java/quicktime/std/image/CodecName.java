/*
 * Reads a 44-byte native codec-name entry in place, at an address inside its parent object. The
 * entry holds the codec component ID at offset 0, the type code at offset 4, and a Pascal-string
 * type name from offset 8.
 */
package quicktime.std.image;

import quicktime.util.QTPointerRef;
import quicktime.util.StringHandle;
import quicktime.util.UtilException;

/**
 * This class is equivalent to the struct <b>CodecName</b>.
 */
public final class CodecName extends QTPointerRef {

  /**
   * The size of the native struct.
   */
  public static final int kNativeSize = 44;

  /**
   * Package-private; CodecNameList.getNth supplies the entry address and passes itself as the
   * parent.
   */
  CodecName(int id, Object parent) {
    super(id, kNativeSize, parent);
  }

  public int getCType() {
    return getIntAt(4);
  }

  public String getTypeName() throws UtilException {
    return getPStringAt(8);
  }

  public CodecComponent getCodecComponent() {
    return new CodecComponent(getIntAt(0));
  }

  public StringHandle getName() {
    return StringHandle.fromCodecName(this);
  }

  public String toString() {
    return
      getClass().getName() +
      "[codec=" +
      getCodecComponent() +
      ",cType=" +
      getCType() +
      ",name=" +
      getName() +
      "]";
  }
}

package quicktime.vr;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.qd.QDPoint;
import quicktime.util.QTPointerRef;
import quicktime.util.QTUtils;

/**
 * An interceptor record contains information about the intercepted
 * procedure call.
 * The following <code>QTVRInterceptRecord</code> functions are intended
 * for use only with the <code>QTVRIntercept</code> and <code>QTVRCallInterceptedProc</code>
 * procedures.
 */
public class QTVRInterceptRecord
  extends QTPointerRef
  implements PrimitivesLib
{
  /**
   * Wraps kNativeSize bytes of native memory at id. An owner is required, and the constructor
   * throws a RuntimeException without one.
   */
  protected QTVRInterceptRecord(int id, Object owner) {
    super(id, kNativeSize, owner);
    if (owner == null)
      throw new RuntimeException("Must have an owner");
  }
  /**
   * 11 four-byte fields, giving 44 bytes. The accessors use the selector at offset 4, the
   * parameter count at 16, the first parameter at 20 and the second at 24.
   */
  private static final int kNativeSize = 4*11;

  /**
   * Returns the selector from the QTVRInstance.
   */
  public final int getSelector() {return getIntAt(4);}

  /**
   * Returns the number of callback params to the
   * QTVR_Intercept call
   */
  public final int getParamCount() {return getIntAt(16);}
  
  /**
   * Assumes the (corresponding) getSelector() is either
   * the pan (0x2000) or the tilt (0x2001) selector.
   * @throws QTException used for signaling function usage errors.
   * @return The angle in radians.
   */
  public float getAngle()
    throws QTException
  {
    // The field at offset 20 means something different for each selector, so every accessor checks
    // the selector first. A mismatch throws QTException(-50) before any memory is read.
    switch(getSelector()) {
    case QTVRConstants.kQTVRSetPanAngleSelector:
    case QTVRConstants.kQTVRSetTiltAngleSelector:
      break;
    default:
      throw new QTException(-50);
    }
    // For angle selectors the field at 20 is a pointer to a float. setAngle writes through that
    // pointer, not into the record itself.
    int fp = getIntAt(20);
    return getFloatFromPointer(fp, 0);
  }

  /**
   * Assumes the (corresponding) getSelector() is either
   * the pan (0x2000) or the tilt (0x2001) selector.
   */
  public void setAngle(float angle)
    throws QTException
  {
    switch(getSelector()) {
    case QTVRConstants.kQTVRSetPanAngleSelector:
    case QTVRConstants.kQTVRSetTiltAngleSelector:
      break;
    default:
      throw new QTException(-50);
    }
    int fp = getIntAt(20);
    setFloatInPointer(fp, 0, angle);
  }

  /**
   * Assumes the (corresponding) getSelector() is
   * the field of view selector (0x2002).
   * @throws QTException used for signaling function usage errors.
   * @return The angle in radians.
   */
  public float getFieldOfView()
    throws QTException
  {
    switch(getSelector()) {
    case QTVRConstants.kQTVRSetFieldOfViewSelector:
      break;
    default:
      throw new QTException(-50);
    }
    int fp = getIntAt(20);
    return getFloatFromPointer(fp, 0);
  }

  /**
   * Assumes the (corresponding) getSelector() is
   * the field of view selector (0x2002).
   */
  public void setFieldOfView(float angle)
    throws QTException
  {
    switch(getSelector()) {
    case QTVRConstants.kQTVRSetFieldOfViewSelector:
      break;
    default:
      throw new QTException(-50);
    }
    int fp = getIntAt(20);
    setFloatInPointer(fp, 0, angle);
  }

  /**
   * Assumes the (corresponding) getSelector() is
   * the view center selector (0x2003).
   * @throws QTException used for signaling function usage errors.
   * @return The viewcenter
   */
  public QDPoint getViewCenter()
    throws QTException
  {
    switch(getSelector()) {
    case QTVRConstants.kQTVRSetViewCenterSelector:
      break;
    default:
      throw new QTException(-50);
    }
    // For the view center, the field at 20 points to two floats: x at offset 0 and y at offset 4.
    int fp = getIntAt(20);
    float x = getFloatFromPointer(fp, 0);
    float y = getFloatFromPointer(fp, 4);
    return new QDPoint(x, y);
  }

  /**
   * Assumes the (corresponding) getSelector() is
   * the view center selector (0x2003).
   */
  public void setViewCenter(QDPoint center)
    throws QTException
  {
    switch(getSelector()) {
    case QTVRConstants.kQTVRSetViewCenterSelector:
      break;
    default:
      throw new QTException(-50);
    }
    int fp = getIntAt(20);
    
    setFloatInPointer(fp, 0, center.getXF());
    setFloatInPointer(fp, 4, center.getYF());
  }

  /**
   * Assumes the (corresponding) getSelector()
   * is one of the hot spot selectors 0x200A or 0x200B.
   * @throws QTException used for signaling function usage errors.
   */
  public int getHotSpotID()
    throws QTException
  {
    switch(getSelector()) {
    case QTVRConstants.kQTVRTriggerHotSpotSelector:
    case QTVRConstants.kQTVRGetHotSpotTypeSelector:
      break;
    default:
      throw new QTException(-50);
    }
    // The hot spot ID is stored directly at offset 20, not behind a pointer.
    return getIntAt(20);
  }
  
  /**
   * Assumes the (corresponding) getSelector()
   * is one of the hot spot selectors 0x200A or 0x200B.
   */
  public void setHotSpotID(int id)
    throws QTException
  {
    switch(getSelector()) {
    case QTVRConstants.kQTVRTriggerHotSpotSelector:
    case QTVRConstants.kQTVRGetHotSpotTypeSelector:
      break;
    default:
      throw new QTException(-50);
    }
    setIntAt(20, id);
  }

  /**
   * Assumes the (corresponding) getSelector()
   * is the hot spot selector 0x200B.
   * @throws QTException throws an exception if the selector is wrong.
   */
  public int getHotSpotType()
    throws QTException
  {
    switch(getSelector()) {
    case QTVRConstants.kQTVRGetHotSpotTypeSelector:
      break;
    default:
      throw new QTException(-50);
    }
    // The hot spot type is reached through the pointer held at offset 24.
    return getIntFromPointer(getIntAt(24), 0);
  }
  
  /**
   * Assumes the (corresponding) getSelector()
   * is the hot spot selector 0x200B.
   */
  public void setHotSpotType(int type)
    throws QTException
  {
    switch(getSelector()) {
    case QTVRConstants.kQTVRGetHotSpotTypeSelector:
      break;
    default:
      throw new QTException(-50);
    }
    setIntInPointer(getIntAt(24), 0, type);
  }

  /**
   * Selectors outside the listed cases print only the selector and parameter count. If an accessor
   * throws, a marker is appended instead, and the closing bracket is always added.
   */
  public String toString() {
    String result = getClass().getName();
    try {
      result += "[selector=0x"+Integer.toHexString(getSelector());
      result += ",paramCount=" + getParamCount();

      switch(getSelector()) {
      case QTVRConstants.kQTVRSetPanAngleSelector:
	result += ",pan angle (Radians)="+getAngle();
	break;
      case QTVRConstants.kQTVRSetTiltAngleSelector:
	result += ",tilt angle (Radians)="+getAngle();
	break;
      case QTVRConstants.kQTVRSetFieldOfViewSelector:
	result += ",field of view (Radians)="+getFieldOfView();
	break;
      case QTVRConstants.kQTVRSetViewCenterSelector: 
	result += ",view center="+getViewCenter();
	break;
      case QTVRConstants.kQTVRTriggerHotSpotSelector:
	result += ",hot spot ID=" + getHotSpotID();
	break;
      case QTVRConstants.kQTVRGetHotSpotTypeSelector:
	result += ",hot spot ID=" + getHotSpotID();
	result += ",hotSpotType='" + QTUtils.fromOSType(getHotSpotType()) + "'";
	break;
      }
    } catch(QTException err) {
      result += "MISMATCHED SELECTOR";
    }
    return result + "]";
  }
  
  // native methods
  
  private static native void setIntInPointer
    (int pointer, int offset, int value);
  
  private static native int getIntFromPointer
    (int pointer, int offset);
  
  private static native void setFloatInPointer
    (int pointer, int offset, float value);
  
  private static native float getFloatFromPointer
    (int pointer, int offset);
  
  static { 
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods
	(QTVRInterceptRecord.class);
  }
}

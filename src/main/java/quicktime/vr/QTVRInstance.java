package quicktime.vr;

import java.util.Hashtable;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.Dispatcher;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.jdirect.QuickTimeVRLib;
import quicktime.qd.QDPoint;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;

/** 
 * Wraps access to instances of Quicktime VR, which are associated
 * with QTVR movie tracks. The <code>QTVRInstance</code> can be
 * considered the main interface to QuickTime VR which gives access
 * to a variety of panoramic rendering and document navigation
 * capabilities such as:
 *  <ul>
 *   <li> accessing instance data for the QTVR world.
 *   <li> navigating between various nodes (e.g. panoramic
 *           scenes) in the QTVR environment.
 *   <li> installing telephoto lens interceptors.
 *   <li> accessing pan, tilt, and field of view information.
 *   <li> accessing imaging data, properties, and parameters.
 *   <li> converting between different angular units and measuring
 *           systems.
 *   <li> installing node-related interceptors.
 *   <li> accessing hot spot and hot spot-related data.
 *   <li> accessing 3D document information.
 * </ul>
 */
public final class QTVRInstance extends QTObject
	implements QuickTimeLib, QuickTimeVRLib
{
  /**
   * Each Dispatcher field holds the native callback currently registered for one notification
   * kind, or null when none is installed. It is kept here so its closure can be cleaned up when
   * the callback is replaced or removed.
   */
  private Dispatcher enUPP;
  private Dispatcher leaveUPP;
  private Dispatcher mohsUPP;
  private Dispatcher icUPP;
  /**
   * Maps a selector, boxed as an Integer, to the Dispatcher installed for it. There is at most one
   * entry per selector because installInterceptProc removes any existing one first.
   */
  private Hashtable ipProcs = new Hashtable();

  /**
   * Constructs a QTVR instance, binding it to a QT track and movie controller.
   * The track must contain a QTVR scene.
   * The movie controller must be of QTVR type.
   * After use, you must call release() on this object in order to dispose
   * of internal resources.
   * @throws QTException if an error condition occurs during the access to 
   * native QuickTime code, for example if the correct native library can't
   * be found or the applet runs in an unsupported environment.
   */
  public QTVRInstance(Track qtvrTrack, MovieController qtvrMC)
    throws QTException
  {
    super(allocate(qtvrTrack, qtvrMC));
  }

  /**
   * Static so it can run before super(). The native call writes the instance handle into out[0],
   * and checkError throws on a nonzero result, so a failed lookup never reaches the QTObject
   * constructor.
   */
  private static int allocate(Track qtvrTrack, MovieController qtvrMC)
    throws QTException
  {
    int[] out = new int[1];
    int err = QTVRGetQTVRInstance(out, ID(qtvrTrack), ID(qtvrMC));
    QTVRException.checkError(err);
    return out[0];
  }

  /**
   * Returns the QTVR world (scene) node information.
   * @throws QTVRException used for signaling QTVR error conditions.
   * @return An atom container with the world's meta data.
   */
  public AtomContainer getVRWorld() throws QTVRException {
    return AtomContainer.fromQTVRInstanceWorld(this);
  }
  /**
   * Returns the node information for a node id.
   * @throws QTVRException used for signaling QTVR error conditions.
   * @return An atom container with the node's meta data.
   */
  public AtomContainer getNodeInfo(int id) throws QTVRException {
    return AtomContainer.fromQTVRInstanceNode(this, id);
  }

  /**
   * Returns the current QuickTime VR node ID.
   */
  public int getCurrentNodeID() {
    return QTVRGetCurrentNodeID(_ID());
  }

  /** 
   * Returns the QuickTime VR node type.
   */
  public int getNodeType(int id) {
    return QTVRGetNodeType(_ID(), id);
  }

  /**
   * Triggers a hot spot.
   * @param hotSpotID id of hot spot to be triggered.
   * @param cont An atom container that describes the hot spot to be triggered, if it's dynamic.
   * @param action An atom which defines the action to be taken as a result of the hot spot trigger.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void triggerHotSpot(int hotSpotID, AtomContainer cont, Atom action)
    throws QTVRException
  {
    // action is dereferenced here, so it must not be null.
    QTVRException.checkError
      (QTVRTriggerHotSpot(_ID(), hotSpotID, ID(cont), action.getAtom()));
  }
  
  /**
   * Enables or disables a hot spot.
   * @param nodeID id of the node for which the hot spot is modified.
   * @param id  id of the hot spot.
   * @param enable true for enabling the hot spot, or false for disabling.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void enableHotSpot(int nodeID, int id, boolean enable) 
    throws QTVRException
  {
    // The boolean is passed to native code as the byte 1 or 0.
    QTVRException.checkError
      (QTVREnableHotSpot(_ID(), nodeID, id, (byte)(enable ? 1 : 0)));
  }
  
  /**
   * Updates the current image.
   * @param deltaMilliSeconds Milliseconds that will be passed in to the application's 
   *  <code>update()</code> procedure, if installed as a call-back.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void update(int deltaMilliSeconds) throws QTVRException {
    QTVRException.checkError(QTVRUpdate(_ID(), deltaMilliSeconds));
  }
  /**
   * Changes the display to a different node in the 3D world.
   * @param nodeID id of the node to be displayed.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void goToNodeID(int nodeID) throws QTVRException {
    QTVRException.checkError(QTVRGoToNodeID(_ID(), nodeID));
  }

  /**
   * Nudges a scene into the specified direction.
   * @param direction The direction to nudge the scene in.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void nudge(int direction) throws QTVRException {
    QTVRException.checkError(QTVRNudge(_ID(), direction));
  }

  /**
   * Returns the horizontal viewing angle, in degree or radiants,
   * depending upon the angular unit's measure used.
   */
  public float getPanAngle() { return QTVRGetPanAngle(_ID()); }
 
  /** Sets the pan angle.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setPanAngle(float angle) throws QTVRException {
    QTVRException.checkError(QTVRSetPanAngle(_ID(), angle));
  }

  /**
   * Returns the vertical viewing angle in degree or radiants,
   * depending upon the angular unit.
   */
  public float getTiltAngle() { return QTVRGetTiltAngle(_ID()); }

  /** Sets the tilt angle.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setTiltAngle(float angle) throws QTVRException {
    QTVRException.checkError(QTVRSetTiltAngle(_ID(), angle));
  }
 
  /**
   * Returns the field of view angle in degree or radiants,
   * depending upon the angular units used.
   */
  public float getFieldOfView() { return QTVRGetFieldOfView(_ID()); }

  /** Sets the field of view angle.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setFieldOfView(float fieldOfView) throws QTVRException {
    QTVRException.checkError(QTVRSetFieldOfView(_ID(), fieldOfView));
  }

  /** Returns the lower limit for a specified axis.
   * @param axis One of QTVRConstants.kPanAxis, QTVRConstants.kTiltAxis, or QTVRConstants.kFieldOfViewAxis.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public float getConstraints_min(int axis) throws QTVRException {
    // The native call always fills both limits, so each getter allocates both and keeps one.
    // Reading min and max therefore takes two separate native queries.
    float[] min = new float[1];
    float[] max = new float[1];
    // axis is narrowed to short, so only values within the short range pass through unchanged.
    QTVRException.checkError(QTVRGetConstraints(_ID(), (short) axis, min, max));
    return min[0];
  }
  
  /** Returns the upper limit for a specified axis. */
  public float getConstraints_max(int axis) throws QTVRException {
    float[] min = new float[1];
    float[] max = new float[1];
    QTVRException.checkError(QTVRGetConstraints(_ID(), (short) axis, min, max));
    return max[0];
  }
  /**
   * Constrains the range of a specified axis.
   * @param axis
   *    One of QTVRConstants.kPanAxis, QTVRConstants.kTiltAxis, or QTVRConstants.kFieldOfViewAxis.
   * @param min Specifies the lower limit.
   * @param max Specifies the upper limit.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setConstraints(int axis, float min, float max) 
    throws QTVRException
  {
    QTVRException.checkError(QTVRSetConstraints(_ID(), (short) axis, min, max));
  }

  /**
   * Sets the current imaging property.
   * See also the constants QTVRConstants.kImageQuality, QTVRConstants.kImageTransition,
   * QTVRConstants.kImageTransitionSpeed, QTVRConstants.kImageSharpening, QTVRConstants.kImageEdgePan,
   * QTVRConstants.kPrescreenImaging, QTVRConstants.kNodeEntryTranslucency.
   * @param propertyType The type of the property to set.
   * @param propertyID The specific property's id to set.
   * @param value The value to which the property is set.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setImagingProperty(int propertyType, int propertyID, int value)
    throws QTVRException
  {
    QTVRException.checkError
      (QTVRSetImagingProperty(_ID(), propertyType,
			      propertyID, value));
    
  }
  
  /**
   * Returns the value of the specified imaging property.
   * @param propertyType The type of the property to get (QTVRConstants.kImagingPropertyType or
   *          QTVRConstants.kImagingForceSoftwareMask).
   * @param propertyID The index of the property to get.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public int getImagingProperty(int propertyType, int propertyID)
    throws QTVRException
  {
    int[] out = new int[1];
    QTVRException.checkError
      (QTVRGetImagingProperty(_ID(), propertyType, propertyID, out));
    return out[0];
  }

  /** 
   * Returns the current angular units.
   * @return Either QTVRConstants.kAngularInDegrees or QTVRConstants.kAngularInRadians.
   */
  public int getAngularUnits() { return QTVRGetAngularUnits(_ID()); }

  /**
   * Sets the angular units.
   * @param inDegrees either QTVRConstants.kAngularInDegrees or QTVRConstants.kAngularInRadians.
   */
  public void setAngularUnits(int inDegrees) throws QTVRException {
    QTVRException.checkError(QTVRSetAngularUnits(_ID(), inDegrees));
  }

  /**
   * Returns the pan angle from a screen point (relative to the movie controller).
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public float ptToPanAngle(QDPoint pt) throws QTVRException {
    // Pan and tilt are computed together. Calling both ptToPanAngle and ptToTiltAngle converts the
    // same point twice.
    float[] pan = new float[1];
    float[] tilt = new float[1];
    QTVRException.checkError(QTVRPtToAngles(_ID(), 
						   pt.getPoint(),
						   pan, tilt));
    return pan[0];
  }

  /**
   * Returns the tilt angle from a screen point (relative to the movie controller).
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public float ptToTiltAngle(QDPoint pt) throws QTVRException {
    float[] pan = new float[1];
    float[] tilt = new float[1];
    QTVRException.checkError(QTVRPtToAngles(_ID(), 
						   pt.getPoint(),
						   pan, tilt));
    return tilt[0];
  }

  /**
   * Converts the current pan angle to a column value.
   */
  public int panToColumn(float pan) {
    return QTVRPanToColumn(_ID(), pan);
  }
  
  /**
   * Converts the column to a pan angle.
   */
  public float columnToPan(int column) {
    // column is narrowed to short before the native call; rowToTilt does the same with row.
    return QTVRColumnToPan(_ID(), (short)column);
  }

  /**
   * Converts the current tilt angle to a row value.
   */
  public int tiltToRow(float tilt) {
    return QTVRTiltToRow(_ID(), tilt);
  }

  /**
   * Converts the row to a tilt angle.
   */
  public float rowToTilt(int row) {
    return QTVRRowToTilt(_ID(), (short)row);
  }

  /**
   * Wraps and constrains an angle. If the specified axis has a constraint,
   * the angle will be constrained to fall between the limits specified in the constraint;
   * otherwise, the angle will be wrapped at 360 degrees (or 2 pi radians).
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public float wrapAndConstrain(int axis, float val) 
    throws QTVRException
  {
    float[] out = new float[1];
    QTVRException.checkError
      (QTVRWrapAndConstrain(_ID(), (short) axis, val, out));
    return out[0];
  }
  
  /**
   * Installs (or resets) a procedure which will be called when this track enters a node.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setEnteringNodeProc(QTVREnteringNode prc, int refcon) 
    throws QTVRException
  {
    // A null procedure means uninstall, with the same effect as removeEnteringNodeProc; the other
    // set...Proc methods follow the same pattern.
    if (prc == null) {
      removeEnteringNodeProc();
      return;
    }
    // Any previous closure is unregistered and cleaned up before the new one is made, so only one
    // closure per notification kind is held at a time.
    if (enUPP != null) removeEnteringNodeProc();
    enUPP = Dispatcher.make(this, prc);
    QTVRException.checkError
      (QTVRSetEnteringNodeProc(_ID(), enUPP.ID(), 0, refcon));
  }
  /**
   * Deletes the currently installed procedure for notification of entering a node.
   */
  public void removeEnteringNodeProc() {
    // The native registration is cleared before the closure is cleaned up, so native code is not
    // left pointing at a cleaned-up closure. This is callable with nothing installed, and the
    // native result is ignored.
    QTVRSetEnteringNodeProc(_ID(), 0, 0, 0);
    if (enUPP != null) enUPP.cleanupMethodClosure();
    enUPP = null;
  }

  /**
   * Installs (or resets) a procedure which will be called when this track leaves a node.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setLeavingNodeProc(QTVRLeavingNode prc, int refcon) 
    throws QTVRException
  {
    if (prc == null) {
      removeLeavingNodeProc();
      return;
    }
    if (leaveUPP != null) removeLeavingNodeProc();
    leaveUPP = Dispatcher.make(this, prc);
    QTVRException.checkError
      (QTVRSetLeavingNodeProc(_ID(), leaveUPP.ID(), 0, refcon));
  }
  /**
   * Deletes the currently installed procedure for notification of leaving a node.
   */
  public void removeLeavingNodeProc() {
    QTVRSetLeavingNodeProc(_ID(), 0, 0, 0);
    if (leaveUPP != null) leaveUPP.cleanupMethodClosure();
    leaveUPP = null;
  }

  /**
   * Installs (or resets) a procedure which will be called when mouse pointer
   * moves over a hot spot.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setMouseOverHotSpotProc(QTVRMouseOverHotSpot prc, int refcon) 
    throws QTVRException
  {
    if (prc == null) {
      removeMouseOverHotSpotProc();
      return;
    }
    if (mohsUPP != null) removeMouseOverHotSpotProc();
    mohsUPP = Dispatcher.make(this, prc);
    QTVRException.checkError
      (QTVRSetMouseOverHotSpotProc(_ID(), mohsUPP.ID(), 0, refcon));
  }
  /**
   * Deletes the currently installed procedure for notification of moving the
   * mouse pointer over a hot spot.
   */
  public void removeMouseOverHotSpotProc() {
    QTVRSetMouseOverHotSpotProc(_ID(), 0, 0, 0);
    if (mohsUPP != null) mohsUPP.cleanupMethodClosure();
    mohsUPP = null;
  }

  /**
   * Installs (or resets) a procedure which will be called before another
   * procedure gets called.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void installInterceptProc(int selector, QTVRInterceptor interceptor, int refcon)
    throws QTVRException
  {
    // Any interceptor already stored for this selector is removed first, so passing null acts as a
    // plain removal. If that removal throws, nothing new is installed.
    removeInterceptProc(selector);
    if (interceptor == null) return;
    Dispatcher d = Dispatcher.make(this, interceptor);
    short err = QTVRInstallInterceptProc(_ID(), selector, d.ID(), 0, refcon);
    // On failure the new closure is cleaned up before checkError throws, so it is never stored in
    // ipProcs.
    if (err != 0) d.cleanupMethodClosure();
    QTVRException.checkError(err);
    if (d != null) ipProcs.put(new Integer(selector), d);
  }
  /**
   * Removes an interceptor procedure.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void removeInterceptProc(int selector)
    throws QTVRException
  {
    // Only selectors installed through this object are found here. A selector with no entry causes
    // no native call at all.
    Dispatcher u = (Dispatcher) ipProcs.remove(new Integer(selector));
    if (u != null) {
      u.cleanupMethodClosure();
      QTVRException.checkError
        (QTVRInstallInterceptProc(_ID(), selector, 0, 0, 0));
    }
  }
  /**
   * Step to the next interception procedure for a QTVR instance.
   * This is used to pass an interceptor proc to an subordinate object.
   * If there are multiple interceptor procs installed for the selector 
   * for which this proc is called, it forwards the call to the next one.
   * Every <code>QTVRInterceptProc</code> should call this function in order to ensure
   *  that interceptor procs set by the superordinated objects will be called.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void callInterceptedProc(QTVRInterceptRecord ir)
    throws QTVRException
  {
    // Meant to be called from inside an interceptor to pass the call on to the next one.
    QTVRException.checkError(QTVRCallInterceptedProc(_ID(), ID(ir)));
  }

  /**
   * Sets the view back to the default.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void showDefaultView() throws QTVRException {
    QTVRException.checkError(QTVRShowDefaultView(_ID()));
  }

  /**
   * Sets the current pan and tilt angle to the given point.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setViewCenter(QDPoint pt) throws QTVRException {
    // The point is handed to native code in the byte form produced by getQTVRFloatPoint.
    QTVRException.checkError
      (QTVRSetViewCenter(_ID(), pt.getQTVRFloatPoint()));
  }
  /**
   * Returns the current pan and tilt angle as point.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public QDPoint getViewCenter() throws QTVRException {
    // native float point: two 4-byte floats
    byte[] qtPt = new byte[8];
    QTVRException.checkError(QTVRGetViewCenter(_ID(), qtPt));
    return QDPoint.fromArray(qtPt, -16);
  }

  /**
   * Gets the type of the specified hot spot.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public int getHotSpotType(int hotSpotID) throws QTVRException {
    int out[] = new int[1];
    QTVRException.checkError(QTVRGetHotSpotType(_ID(), hotSpotID, out));
    return out[0];
  }

  /**
   * Installs (or resets) a procedure which will be called when the prescreen image has
   * been displayed.
   * @throws QTVRException used for signaling QTVR error conditions.
   */
  public void setPrescreenImagingCompleteProc(QTVRImagingComplete prc, int refcon) 
    throws QTVRException
  {
    if (prc == null) {
      removePrescreenImagingCompleteProc();
      return;
    }
    if (icUPP != null) removePrescreenImagingCompleteProc();
    icUPP = Dispatcher.make(this, prc);
    QTVRException.checkError
      (QTVRSetPrescreenImagingCompleteProc(_ID(), icUPP.ID(), 0, refcon));
  }

  /**
   * Removes the installed prescreen image complete callback.
   */
  public void removePrescreenImagingCompleteProc() {
    QTVRSetPrescreenImagingCompleteProc(_ID(), 0, 0, 0);
    if (icUPP != null) icUPP.cleanupMethodClosure();
    icUPP = null;
  }

  // ========== QuickTime VR native methods ===================
  
  private static native short QTVRGetQTVRInstance
    (int[] qtvr, int qtvrTrack,int qtvrMC);
  
  /**
   * Natives take the instance handle from _ID(). Most that return short report an error code,
   * which the callers pass to QTVRException.checkError.
   */
  private static native int QTVRGetCurrentNodeID(int QTVRInstance);

  private static native int QTVRGetNodeType(int QTVRInstance, int nodeID);

  private static native short QTVRTriggerHotSpot(int QTVRInstance,
						 int hotSpotID,
						 int hotSpotRecord, 
						 int optionalAtom);

  private static native short QTVREnableHotSpot(int QTVRInstance,
						int nodeID, int hotSpotID,
						byte enableIt);
  private static native short QTVRUpdate(int QTVRInstance, int
					 deltaMilliSeconds);
  private static native short QTVRGoToNodeID(int QTVRInstance, int
					     newNodeID);
  private static native short QTVRNudge(int QTVRInstance, int direction);
  private static native float QTVRGetPanAngle(int QTVRInstance);
  private static native short QTVRSetPanAngle(int QTVRInstance,
					      float PanAngle);
  private static native float QTVRGetTiltAngle(int QTVRInstance);
  private static native short QTVRSetTiltAngle(int QTVRInstance,
					       float TiltAngle);
  private static native float QTVRGetFieldOfView(int QTVRInstance);
  private static native short QTVRSetFieldOfView(int QTVRInstance,
						 float FieldOfView);
  private static native short QTVRGetConstraints(int QTVRInstance,
						 short
						 constaintsAxis, 
						 float[] minVar,
						 float[] maxVar);
  private static native short QTVRSetConstraints
    (int QTVRInstance, short constaintsAxis,
     float minVar, float maxVar);
  
  private static native short QTVRSetImagingProperty(int QTVRInstance, 
						     int
						     imagingPropertyType,
						     int
						     imagingPropertyID, 
						     int propertyValue);
  
  private static native short QTVRGetImagingProperty(int QTVRInstance,
						     int
						     imagingPropertyType,
						     int
						     imagingPropertyID, 
						     int[] outValue);
  
  private static native int QTVRGetAngularUnits(int QTVRInstance);

  private static native short QTVRSetAngularUnits(int QTVRInstance,
						  int inDegrees);

  /**
   * The screen point is passed packed into one int, taken from QDPoint.getPoint().
   */
  private static native short QTVRPtToAngles
    (int QTVRInstance,
     int screenPt,
     float[] panOutVar,
     float[] tiltOutVar);

  /**
   * Unlike most short results, this and QTVRTiltToRow return a value, which the callers widen to
   * int.
   */
  private static native short QTVRPanToColumn(int QTVRInstance,
					      float panAngle);

  private static native float QTVRColumnToPan(int QTVRInstance,
					      short column);

  private static native short QTVRTiltToRow(int QTVRInstance,
					    float tiltAngle);

  private static native float QTVRRowToTilt(int QTVRInstance,
					    short row);

  private static native short QTVRWrapAndConstrain(int QTVRInstance, 
						   short
						   constaintsAxis, 
						   float
						   value, float[] out);
  
  private static native short QTVRShowDefaultView(int QTVRInstance);

  private static native short QTVRSetViewCenter
    (int QTVRInstance, byte[] qtvrFloatPt);

  private static native short QTVRGetViewCenter
    (int QTVRInstance, byte[] out);

  private static native short QTVRGetHotSpotType
    (int QTVRInstance, int adID, int[] type);
  
  /**
   * Callers here always pass 0 for the current-proc argument, so the previously installed
   * procedure is never read back. refCon is passed through unchanged.
   */
  private static native short QTVRSetEnteringNodeProc
    (int QTVRInstance, int newNodeProc,
     int currHotSpotProc, int refCon);
  
  private static native short QTVRSetLeavingNodeProc
    (int QTVRInstance, int newNodeProc,
     int currHotSpotProc, int refCon);
  
  private static native short QTVRSetMouseOverHotSpotProc
    (int QTVRInstance, int newMouseOverProc,
     int currProc, int refCon);
  
  private static native short QTVRInstallInterceptProc
    (int QTVRInstance, int selector,
     int newInterceptorProc, int currProc, int refCon);
  
  private static native short QTVRCallInterceptedProc
    (int QTVRInstance, int qtvrInterceptRecord);

  private static native short QTVRSetPrescreenImagingCompleteProc
    (int QTVRInstance, int newImagingCompleteProc,
     int currProc, int refCon);
  
  // static linking
  
  static { 
    // Native methods are bound through JDirectLinker only when running on Win32.
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods
	(QTVRInstance.class);
  }
}

/*
 * Collects the integer constants used with QTVR calls: controller message selectors,
 * four-character type codes packed into ints, node IDs, mode and imaging selectors, bit flags for
 * constraints, controller buttons and validity, and atom container types and IDs. Java makes every
 * interface field public, static and final, so the modifiers here add nothing, and a class that
 * implements the interface can use the names unqualified. Values repeat across groups and
 * sometimes within one; 1, 2 and 0x80000000 each appear many times. A constant should therefore go
 * only where its own group is expected, since the receiving call cannot tell the groups apart by
 * value.
 */
package quicktime.vr;

/**
 * This interface bundles all QTVR specific constants.
 */
public interface QTVRConstants
{

  /**
   * QT VR controller message selectors
   */
  static final int kQTVRSetPanAngleSelector = 0x2000;

  /**
   * Selectors run in sequence from 0x2000 to 0x200B, one value per message, so a new selector must
   * not reuse a value in that range.
   */
  static final int kQTVRSetTiltAngleSelector = 0x2001;

  static final int kQTVRSetFieldOfViewSelector = 0x2002;

  static final int kQTVRSetViewCenterSelector = 0x2003;

  static final int kQTVRMouseEnterSelector = 0x2004;

  static final int kQTVRMouseWithinSelector = 0x2005;

  static final int kQTVRMouseLeaveSelector = 0x2006;

  static final int kQTVRMouseDownSelector = 0x2007;

  static final int kQTVRMouseStillDownSelector = 0x2008;

  static final int kQTVRMouseUpSelector = 0x2009;

  static final int kQTVRTriggerHotSpotSelector = 0x200A;

  static final int kQTVRGetHotSpotTypeSelector = 0x200B;

  //
  // Subtype
  //

  static final int kQTVRControllerSubType = 0x63747270;                              //  'ctrp'

  /**
   * Each character of a four-character code fills one byte, first character in the high byte, so
   * the code reads left to right in hex.
   */
  static final int kQTVRQTVRType = 0x71747672;                                       //  'qtvr'

  static final int kQTVRPanoramaType = 0x70616E6F;                                   //  'pano'

  static final int kQTVRObjectType = 0x6F626A65;                                     //  'obje'

  static final int kQTVROldPanoType = 0x5354706E;                                    //  'STpn'

  static final int kQTVROldObjectType = 0x73746E61;                                  //  'stna'

  static final int kQTVRHotSpotLinkType = 0x6C696E6B;                                //  'link'

  static final int kQTVRHotSpotURLType = 0x75726C20;                                 //  'url '

  static final int kQTVRHotSpotUndefinedType = 0x756E6466;                           //  'undf'

  //
  // Node
  //

  static final int kQTVRCurrentNode = 0;

  /**
   * 0x80000000 is Integer.MIN_VALUE and so negative as a Java int; the default node is one above
   * it, and both differ from the current node's 0.
   */
  static final int kQTVRPreviousNode = 0x80000000;

  static final int kQTVRDefaultNode = 0x80000001;

  //
  // Vertical Angle Correction
  //

  static final int kQTVRNoCorrection = 0;

  /**
   * Correction levels rise from none at 0 to full at 2.
   */
  static final int kQTVRPartialCorrection = 1;

  static final int kQTVRFullCorrection = 2;

  //
  // State
  //

  static final int kQTVRStatic = 1;

  static final int kQTVRMotion = 2;

  /**
   * Current mode is 0 and all modes is 100, both outside the 1 and 2 of the static and motion
   * states.
   */
  static final int kQTVRCurrentMode = 0;

  static final int kQTVRAllModes = 100;

  //
  // Imaging
  //

  static final int kQTVRImagingCorrection = 1;

  static final int kQTVRImagingQuality = 2;

  static final int kQTVRImagingDirectDraw = 3;

  static final int kQTVRImagingCurrentMode = 100;

  /**
   * Has the same bit pattern as kQTVRPreviousNode; here it stands for a default imaging value.
   */
  static final int kImagingDefaultValue = 0x80000000;


  //
  // Transitions
  //

  static final int kQTVRTransitionSwing = 1;

  /**
   * Speed has the same value, 1, as kQTVRTransitionSwing, so the two cannot be told apart at run
   * time and must each go to the argument it belongs to.
   */
  static final int kQTVRTransitionSpeed = 1;

  static final int kQTVRTransitionDirection = 2;


  //
  // Constraints
  //

  static final int kQTVRUnconstrained = 0;

  /**
   * Each constraint is a single bit, so constraints combine with | and are tested with &; e.g.
   * kQTVRCantPanLeft | kQTVRCantZoomIn is 1 | 16 = 17.
   */
  static final int kQTVRCantPanLeft = 1 << 0;

  static final int kQTVRCantPanRight = 1 << 1;

  static final int kQTVRCantPanUp = 1 << 2;

  static final int kQTVRCantPanDown = 1 << 3;

  static final int kQTVRCantZoomIn = 1 << 4;

  static final int kQTVRCantZoomOut = 1 << 5;

  static final int kQTVRCantTranslateLeft = 1 << 6;

  static final int kQTVRCantTranslateRight = 1 << 7;

  static final int kQTVRCantTranslateUp = 1 << 8;

  /**
   * The ten constraint bits together make the mask 0x3FF, and 0 (kQTVRUnconstrained) sets none of
   * them.
   */
  static final int kQTVRCantTranslateDown = 1 << 9;


  /**
   * A second bit set that also starts at bit 0, so kQTVRPanning has the same value as
   * kQTVRCantPanLeft and the two sets must not be mixed in one mask.
   */
  static final int kQTVRPanning = 1 << 0;

  static final int kQTVRTranslating = 1 << 1;

  static final int kQTVRZooming = 1 << 2;

  static final int kQTVRScrolling = 1 << 3;

  static final int kQTVRSelecting = 1 << 4;


  //
  // Interactivity
  //

  static final int kQTVRInteractionMouseClickHysteresis = 1;

  static final int kQTVRInteractionMouseClickTimeout = 2;

  static final int kQTVRInteractionPanTiltSpeed = 3;

  static final int kQTVRInteractionZoomSpeed = 4;

  /**
   * Interaction selectors fall in two ranges, 1 to 4 and 101 to 103.
   */
  static final int kQTVRInteractionTranslateOnMouseDown = 101;

  static final int kQTVRInteractionMouseMotionScale = 102;

  static final int kQTVRInteractionNudgeMode = 103;

  /**
   * Same sign-bit value as kImagingDefaultValue, used here for interaction settings.
   */
  static final int kQTVRInteractionDefaultValue = 0x80000000;

  //
  // Angles
  //

  static final int kQTVRDegrees = 0;

  static final int kQTVRRadians = 1;


  //
  // Hotspots
  //

  static final int kQTVRHotSpotID = 0;

  static final int kQTVRHotSpotType = 1;

  /**
   * Hot spot selection is 0 for ID, 1 for type and 2 for all.
   */
  static final int kQTVRAllHotSpots = 2;


  //
  // Properties
  //

  static final int kQTVRPan = 0;

  static final int kQTVRTilt = 1;

  static final int kQTVRFieldOfView = 2;

  /**
   * The view center selectors are 4 and 5; 3 is not used in this group.
   */
  static final int kQTVRViewCenterH = 4;

  static final int kQTVRViewCenterV = 5;

  static final int kQTVRPalindromeViewFrames = 1;

  static final int kQTVRStartFirstViewFrame = 2;

  static final int kQTVRDontLoopViewFrames = 3;

  static final int kQTVRPlayEveryViewFrame = 4;

  static final int kQTVRSyncViewToFrameRate = 16;

  static final int kQTVRPalindromeViews = 17;

  static final int kQTVRPlayStreamingViews = 18;

  /**
   * These view flags start again from 1 and overlap the view-frame values just above them.
   */
  static final int kQTVRWrapPan = 1;

  static final int kQTVRWrapTilt = 2;

  static final int kQTVRCanZoom = 3;

  static final int kQTVRReverseHControl = 4;

  static final int kQTVRReverseVControl = 5;

  static final int kQTVRSwapHVControl = 6;

  static final int kQTVRTranslation = 7;


  static final int kQTVRDefault = 0;

  static final int kQTVRCurrent = 2;

  static final int kQTVRMouseDown = 3;


  /**
   * Directions are angles in degrees that increase counterclockwise from right, 45 apart: right 0,
   * up 90, left 180, down 270.
   */
  static final int kQTVRRight = 0;

  static final int kQTVRUpRight = 45;

  static final int kQTVRUp = 90;

  static final int kQTVRUpLeft = 135;

  static final int kQTVRLeft = 180;

  static final int kQTVRDownLeft = 225;

  static final int kQTVRDown = 270;

  static final int kQTVRDownRight = 315;


  //
  // nudge modes (for kQTVRInteractionNudgeMode)
  //

  static final int kQTVRNudgeRotate = 0;

  /**
   * Nudge modes are the values for the kQTVRInteractionNudgeMode selector.
   */
  static final int kQTVRNudgeTranslate = 1;

  static final int kQTVRNudgeSameAsMouse = 2;


  //
  // mcFlag constants
  //

  static final int mcFlagQTVRSuppressBackBtn = 1 << 16;

  /**
   * These controller flags take bits 16 to 21 and combine with |; e.g. suppressing the back and
   * zoom buttons gives 0x10000 | 0x20000 = 0x30000.
   */
  static final int mcFlagQTVRSuppressZoomBtns = 1 << 17;

  static final int mcFlagQTVRSuppressHotSpotBtn = 1 << 18;

  static final int mcFlagQTVRSuppressTranslateBtn = 1 << 19;

  static final int mcFlagQTVRSuppressHelpText = 1 << 20;

  static final int mcFlagQTVRSuppressHotSpotNames = 1 << 21;

  /**
   * Sets only the sign bit, so it never overlaps the suppress bits and can be ORed with them.
   */
  static final int mcFlagQTVRExplicitFlagSet = 0x80000000;


  //
  // Cursor types
  //

  static final int kQTVRUseDefaultCursor = 0;                                        //  use default cursor

  /**
   * Cursor types are 0 for the default cursor, 1 for a standard cursor and 2 for a color cursor.
   */
  static final int kQTVRStdCursorType = 1;

  static final int kQTVRColorCursorType = 2;


  //
  // hot spot information
  //

  static final int kQTVRHotSpotEnter = 0;

  /**
   * Enter, within and leave are numbered 0, 1 and 2.
   */
  static final int kQTVRHotSpotWithin = 1;

  static final int kQTVRHotSpotLeave = 2;


  //
  // QTVR navigation information
  //

  static final int kQTVRPreScreenEveryIdle = 1;


  //
  // controller component type/subtype constants
  //

  static final int kQTControllerType = 0x63747270;

  /**
   * kQTControllerType has the same value as kQTVRControllerSubType.
   */
  static final int kQTControllerID = 1;


  //
  // direct atom container information
  //

  static final int kQTVRWorldHeaderAtomType = 0x76727363;                            //  'vrsc'

  static final int kQTVRImagingParentAtomType = 0x696D6770;                          //  'imgp'

  static final int kQTVRPanoImagingAtomType = 0x696D706E;                            //  'impn'

  static final int kQTVRObjectImagingAtomType = 0x696D6F62;                          //  'imob'

  static final int kQTVRNodeParentAtomType = 0x76726E70;                             //  'vrnp'

  /**
   * Packed the same way as the commented atom types around it, but written in lowercase hex.
   */
  static final int kQTVRNodeIDAtomType = 0x76726e69;

  static final int kQTVRNodeLocationAtomType = 0x6e6c6f63;


  static final int kQTVRCursorParentAtomType = 0x76726370;                           //  parent cursor atom ('vrcp')

  static final int kQTVRCursorAtomType = 0x43555253;                                 //  cursor resource atom (CURS)

  static final int kQTVRColorCursorAtomType = 0x63727372;                            //  color cursor resource atom (crsr)


  static final int kQTVRNodeHeaderAtomType = 0x6E646864;                             //  node header atom ('ndhd')

  static final int kQTVRHotSpotParentAtomType = 0x68737061;                          //  hot spot parent atom ('hspa')

  static final int kQTVRHotSpotAtomType = 0x686F7473;                                //  hot spot atom ('hots')

  static final int kQTVRHotSpotInfoAtomType = 0x6873696E;                            //  hot spot information ('hsin')

  /**
   * Has the same value as kQTVRHotSpotLinkType, so the same code serves as a hot spot type and as
   * an atom type.
   */
  static final int kQTVRLinkInfoAtomType = 0x6C696E6B;                               //  hot spot link information ('link')

  static final int kQTVRStringAtomType = 0x76727367;                                 //  'vrsg'

  static final int kQTVRStringEncodingAtomType = 0x76727365;                         //  'vrse'

  static final int kQTVRPanoSampleDataAtomType = 0x70646174;                         //  'pdat'

  static final int kQTVRObjectInfoAtomType = 0x6f626a69;                             //  object information ('obji')

  static final int kQTVRImageTrackRefAtomType = 0x696D7472;                          //  image track reference atom ('imtr')

  static final int kQTVRHotSpotTrackRefAtomType = 0x68737472;                        //  hot spot track reference atom ('hstr')

  static final int kQTVRAngleRangeAtomType = 0x61726E67;                             //  'arng' - angle range atom

  static final int kQTVRTrackRefArrayAtomType = 0x74726566;                          //  'tref'

  static final int kQTVRPanConstraintAtomType = 0x70636F6E;                          //  'pcon'

  static final int kQTVRTiltConstraintAtomType = 0x74636F6E;                         //  'tcon'

  static final int kQTVRFOVConstraintAtomType = 0x66636F6E;                          //  'fcon'


  //
  // direct atom container wildcard ID constants
  //

  static final int kQTVRObjectInfoAtomID = 1;

  /**
   * All three object atom IDs are 1; they differ only by atom type.
   */
  static final int kQTVRObjectImageTrackRefAtomID = 1;

  static final int kQTVRObjectHotSpotTrackRefAtomID = 1;


  //
  // direct atom container keyframe constants
  //

  static final int kQTVRImageTrackRefType = 0x696D6774;                              //  'imgt' - image track

  /**
   * Track reference types are four-character codes like the atom types and sit in the same int
   * range.
   */
  static final int kQTVRHotSpotTrackRefType = 0x686F7474;                            //  'hott' - hot spot track

  //
  // direct atom container keyframe flag constants
  //

  static final int kQTVRHotSpotNavigableType = 0x6E617667;                           //  'navg' - navigable

  //
  // validity flags for pan, tilt, field of view and view center
  //

  static final int kQTVRValidPan = 1 << 0;

  /**
   * Validity flags are single bits; e.g. a valid pan and field of view give 1 | 4 = 5.
   */
  static final int kQTVRValidTilt = 1 << 1;

  static final int kQTVRValidFOV = 1 << 2;

  static final int kQTVRValidViewCenter = 1 << 3;

  //
  // panorama flags
  //

  static final int kQTVRPanoFlagHorizontal = 1 << 0;

  /**
   * The last panorama flag is the sign bit, far from the horizontal flag at bit 0.
   */
  static final int kQTVRPanoFlagLast = 0x80000000;

  /**
   * Same value, 0, as kQTVRDefault, kQTVRPan and several other constants.
   */
  static final int kQTVRSameFile = 0;


} /* interface */

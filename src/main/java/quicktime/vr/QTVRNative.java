/*
 * Holds no members of its own; loading the class passes it to JDirectLinker for native linking,
 * but only when the session reports Win32.
 */
package quicktime.vr;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeVRLib;

final class QTVRNative implements QuickTimeVRLib {
  // static linking
  
  static { 
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods
	(QTVRNative.class);
  }
}

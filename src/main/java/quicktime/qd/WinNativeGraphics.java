/*
 * Ties a Windows drawing surface's window handle to a native graphics port. A static list holds
 * one entry per live instance. The constructor reads the handle under the surface lock, creates
 * the port association only when the handle is not yet listed, and adds an entry. Finalization
 * removes one entry and destroys the association once no entry for that handle remains.
 * `_destroyPorts` destroys the port for every listed entry and empties the list.
 */
package quicktime.qd;

import java.util.Enumeration;
import java.util.Vector;

import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;

import sun.awt.DrawingSurfaceInfo;
import sun.awt.Win32DrawingSurface;

final class WinNativeGraphics extends NativeGraphics implements QuickTimeLib {
  private final static boolean debug=false;
  
  private static native int CreatePortAssociation(int hWnd,int deviceContext,int flags);
  private static native void DestroyPortAssociation(int port);
  private static native int GetNativeWindowPort(int hWnd);
  
  private static Vector hWndVector;
  int hWnd;
  
  static {
    if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(WinNativeGraphics.class);
    hWndVector=new Vector();
  }
  
  private static final void _destroyPorts() {
    for (Enumeration e=hWndVector.elements();e.hasMoreElements();) DestroyPortAssociation(GetNativeWindowPort(((Integer)e.nextElement()).intValue()));
    hWndVector.removeAllElements();
  }
  
  WinNativeGraphics(DrawingSurfaceInfo info) {
    super(info);
    Win32DrawingSurface wds=(Win32DrawingSurface)dsi.getSurface();
    // The surface lock is held only while the handle is read.
    dsi.lock();
    hWnd=wds.getHWnd();
    dsi.unlock();
    // a port association is created only once per window handle
    synchronized (hWndVector) {
      // Every instance adds its own entry, so the list counts how many instances share each
      // handle.
      for (int i=0;i<hWndVector.size();i++) if (((Integer)hWndVector.elementAt(i)).intValue()==hWnd) { hWndVector.addElement(new Integer(hWnd)); return; }
      // A zero result aborts construction before any entry is added, so nothing needs undoing.
      if(CreatePortAssociation(hWnd,0,2)==0) throw new QTRuntimeException("No Port for HWnd");
      hWndVector.addElement(new Integer(hWnd));
    }
  }
  
  public final QDGraphics getGWorld() throws NativeGraphicsException {
    return QDGraphics.fromNativeGraphics(this);
  }
  
  private void removeContext() {
    synchronized (hWndVector) {
      if (hWnd!=0) {
        // After `_destroyPorts` has emptied the list, the handle is only cleared and nothing is
        // destroyed.
        if (hWndVector.isEmpty()) { hWnd=0; return; }
        for (int i=0;i<hWndVector.size();i++) if (((Integer)hWndVector.elementAt(i)).intValue()==hWnd) {
          hWndVector.removeElementAt(i);
          // Exactly one entry is removed per call. For example, with two instances on the same
          // handle, the first finalize leaves one entry, and the second destroys the association.
          if (!hWndVector.contains(new Integer(hWnd))) DestroyPortAssociation(GetNativeWindowPort(hWnd));
          break;
        }
        // Zeroing the handle makes any later call a no-op.
        hWnd=0;
      }
    }
  }
  
  int _getWindow() throws NativeGraphicsException {
    return 0;
  }
  
  /** @exclude */
  protected void finalize() throws Throwable {
    removeContext();
    super.finalize();
  }
  
  public String toString() {
    return new StringBuffer().append(getClass().getName()).
           append("[vector=").append(hWndVector).
           append(",hWnd=").append(hWnd).append("]").toString();
  }
}

/*
 * Wraps the native BeginFullScreen/EndFullScreen pair so that each instance holds at most one
 * full-screen session at a time. Every begin-style method first calls end to close any earlier
 * session. It then passes width and height through one-element arrays that the native call fills
 * in, keeps the returned restore token in restoreState, and returns the size that was reported.
 * end hands that token back and clears it, and finalize calls end. On Win32 the static block links
 * the natives, and under a security manager it creates a Frame whose presence makes the
 * constructor check a window permission.
 */
package quicktime.std.movies;

import java.awt.Dimension;
import java.awt.Frame;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.GDevice;
import quicktime.std.StdQTException;

public final class FullScreen implements QuickTimeLib{
  /**
   * Set only when a security manager existed at class load; the constructor treats non-null as the
   * signal to check the permission.
   */
  private static Frame frame;
  
  static {
    if(QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(FullScreen.class);
    if(System.getSecurityManager() != null)
      frame = new Frame();
  }

  /**
   * Token from the last successful BeginFullScreen; zero means no session is open, so end skips
   * the native call.
   */
  private int restoreState;
  
  public FullScreen(){
    // checkPermission throws SecurityException if the caller lacks the permission, so no instance
    // is created.
    if(frame != null)
      System.getSecurityManager().checkPermission(new java.awt.AWTPermission("showWindowWithoutWarningBanner"));
  }
  
  /**
   * Device 0 and a zero requested size let the native call report the size it uses; this also
   * opens a session with flags 8 that stays open until end.
   */
  public Dimension getMainScreenSize() throws StdQTException{
    end();
    int[] restoreState = new int[1];
    short[] width = new short[1];
    short[] height = new short[1];
    width[0] = 0; height[0] = 0;
    // If checkError throws, restoreState stays 0 from the preceding end, so no token is kept.
    StdQTException.checkError(BeginFullScreen (restoreState, 0, width, height, 0, 0, 8));
    this.restoreState = restoreState[0];
    return new Dimension(width[0], height[0]);
  }
  
  public Dimension getScreenSize(GDevice gdh) throws StdQTException{
    end();
    int[] restoreState = new int[1];
    short[] width = new short[1];
    short[] height = new short[1];
    width[0] = 0; height[0] = 0;
    StdQTException.checkError(BeginFullScreen (restoreState, QTObject.ID(gdh), width, height, 0, 0, 8));
    this.restoreState = restoreState[0];
    return new Dimension(width[0], height[0]);
  }
  
  public Dimension preflightSize(GDevice gdh, int requestedWidth, int requestedHeight) throws StdQTException{
    end();
    int[] restoreState = new int[1];
    short[] width = new short[1];
    short[] height = new short[1];
    // The short casts truncate values outside -32768..32767; for example, 70000 becomes 4464.
    width[0] = (short)requestedWidth; height[0] = (short)requestedHeight;
    StdQTException.checkError(BeginFullScreen (restoreState, QTObject.ID(gdh), width, height, 0, 0, 8));
    this.restoreState = restoreState[0];
    return new Dimension(width[0], height[0]);
  }
  
  public Dimension begin(int flags) throws StdQTException{
    end();
    int[] restoreState = new int[1];
    short[] width = new short[1];
    short[] height = new short[1];
    width[0] = 0; height[0] = 0;
    StdQTException.checkError(BeginFullScreen (restoreState, 0, width, height, 0, 0, flags));
    this.restoreState = restoreState[0];
    return new Dimension(width[0], height[0]);
  }
  
  public Dimension begin(GDevice gdh, int requestedWidth, int requestedHeight, int flags) throws StdQTException{
    end();
    int[] restoreState = new int[1];
    short[] width = new short[1];
    short[] height = new short[1];
    width[0] = (short)requestedWidth; height[0] = (short)requestedHeight;
    StdQTException.checkError(BeginFullScreen (restoreState, QTObject.ID(gdh),
    width, height, 0, 0, flags));
    this.restoreState = restoreState[0];
    return new Dimension(width[0], height[0]);
  }
  
  /**
   * If EndFullScreen reports an error, checkError throws before the reset, so the token is kept
   * and a later end tries it again.
   */
  public void end() throws StdQTException{
    if(restoreState != 0)
      StdQTException.checkError(EndFullScreen(restoreState, 0));
    restoreState = 0;
  }
  
  /**
   * Closes a session the caller left open when the object is collected.
   */
  protected void finalize() throws Throwable{
    end();
    super.finalize();
  }
  
  private static native short BeginFullScreen
  (int[] restoreState, int whichGD, short[] desiredWidth,
  short[] desiredHeight, int f1, int f2, int flags);
  private static native short EndFullScreen
  (int restoreState, int flags);
}

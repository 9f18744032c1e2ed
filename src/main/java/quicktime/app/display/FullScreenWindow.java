package quicktime.app.display;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.InterfaceLib;
import quicktime.qd.GDevice;
import quicktime.qd.QDRect;
import quicktime.std.movies.FullScreen;

/**Use instances of FullScreenWindow to place a full screen on the desktop.
   <p>
   An empty Frame is cached as a static application classloader lifetime
   singleton. fullScreenWindow uses this Frame as its 'parent'.
   </p>
   <p>
   Additionally the QuickTime FullScreen class is usable in the contained
   context of a FullScreenWindow. That is, the FullScreen class
   itself could be used in the normal way. However, in order to 
   enjoy the full benefits of the FullScreenWindow it is best to use
   show|hide methods available directly on the FullScreenWindow.
   </p>
   An example:<br>
   <pre>
   FullScreenWindow win = new FullScreenWindow();
   // set any parameters e.g. win.setPreferredSize(width,height);
   win.show();
   //eventually
   win.hide();
   </pre>
   @see quicktime.std.movies.FullScreen
   @see java.awt.Window
 */
public class FullScreenWindow extends Window {

  /**
   * Created on first use and shared as owner by every window built without an explicit Frame.
   */
  private static Frame fr = null;

  private static Frame _getFrame(){
    if(fr == null) fr = new Frame();
    return fr;
  }

  private FullScreen fs;
  private int w,h,f;
  private GDevice gd;

	/**Instantiate a FullScreenWindow.
 * @exception QTException
	*/
	public FullScreenWindow() throws QTException {
		this(new FullScreen());
	}

	public FullScreenWindow(FullScreen fs) throws QTException {
		this(fs,_getFrame());
	}

  /**Instantiate a FullScreenWindow passing your own FullScreen
    instance.
    @param fs The FullScreen instance to use.
	@param owner The Frame given as the logical parent of this FullScreenWindow.
	The default implementation provides a Frame instance.
 * @exception QTException
  */
  public FullScreenWindow(FullScreen fs,Frame owner) throws QTException {
    super(owner);
	this.fs = fs;
  }

  /**
   * Gates addNotify and pack. Peer creation and sizing happen only inside show, so the window is
   * not realised before full screen begins.
   */
  protected boolean doNotify = false;

  /**Get the FullScreen instance being used.
    @return The FullScreen instance that owns the full screen.
  */
  public FullScreen getFullScreen(){ return fs; }

  /**Get the preferred size for this Window.
     This, initially the current size of the screen.
    @return The preferred or current size of the Window.
  */
  public Dimension getPreferredSize(){
    try{
      // If either dimension is zero, the size is asked of FullScreen for the chosen device. A
      // failure is ignored and the zero dimension is returned.
      if(w==0 || h==0){
        Dimension tmp = fs.preflightSize(gd,w,h);
        w = tmp.width; h = tmp.height;
      }
    }catch(QTException e){}
    return new Dimension(w,h);
  }



  /**Set the preferred size for this Window.
    @param width Preferred width.
    @param height Preferred height.
  */
  public void setPreferredSize(int width,int height){
    w = width; h = height;
  }

  /**Get the flags being used.
	 @return The flags set to be used.
  */
  public int getFlags(){ return f; }

  /**Set the flags to use.
	 @param flags The flags to set.
  */
  public void setFlags(int flags){ f = flags; }

  /**Set the GDevice to use.
	 @param dev The GDevice to set.
  */
  public void setGDevice(GDevice dev){ gd = dev; }

  /**Get the GDevice being used.
  @return The GDevice set.
  */
  public GDevice getGDevice(){ return gd; }

  /**Enter the full screen state.
	The FullScreenWindow can be re-opened after it has been closed.
  */
  public void show(){
    // On Mac OS the peer is created and given a short pause before full screen begins. Elsewhere
    // the window is packed after full screen begins and it has been positioned.
    if(QTSession.isCurrentOS(QTSession.kMacOS)){
      doNotify = true; pack();
      try{ Thread.sleep(100L); }catch(InterruptedException e){}
    }
    try{
      Dimension fsDim = fs.begin(gd,w,h,f);
      setSize(fsDim);
      // Records the size actually granted, so getPreferredSize reports it afterwards.
      w = fsDim.width; h = fsDim.height;
      if(QTSession.isCurrentOS(QTSession.kMacOS)){
        if(gd!=null && !gd.equals(GDevice.getMain())){
          QDRect gdR = gd.getBounds();
          // Mac OS positions use a fixed offset from the device origin, or from the screen origin
          // on the main device.
          setLocation(gdR.getX()-5,gdR.getY()-20);
        }else{
          setLocation(-5,-40);
        }
      }else{
        if(gd!=null){
          QDRect gdR = gd.getBounds();
          setLocation(gdR.getX(),gdR.getY());
        }else{
          setLocation(0,0);
        }
        doNotify = true; pack();
      }
      super.show(); toFront();
    }catch(QTException e){
      QTRuntimeException.handleOrThrow(new QTRuntimeException(e),fs,"begin");
    }
  }

  /**Leave the full screen state and close the Window.
  */
  public void hide(){
    // Disabled first, so pack or addNotify calls do nothing until the next show.
    doNotify = false;
    try{
      fs.end();
    }catch(QTException e){
      QTRuntimeException.handleOrThrow(new QTRuntimeException(e),fs,"end");
    }finally{
      // Runs in finally, so the window closes even if ending full screen fails. On Mac OS the menu
      // bar is redrawn after a short pause.
      super.hide();
      if(QTSession.isCurrentOS(QTSession.kMacOS)){
        try{ Thread.sleep(100L); }catch(InterruptedException e){}
        QTM.DrawMenuBar();
      }
    }
  }

  /**Override of the peerable method to allow for the 'bootstrapping' of the
     full screen.
     @see java.awt.Component
  */
  public void addNotify(){ if(doNotify) super.addNotify(); }

  /**Override of the pack() method preventing the unwanted sizing of
     the full screen.
     @see java.awt.Component
  */
  public void pack(){ if(doNotify) super.pack(); }

  /**Provide Insets of zero.
  */
  public Insets getInsets(){
    // Zero insets let the content cover the whole screen.
    return new Insets(0,0,0,0);
  }

  private static final class QTM implements InterfaceLib {
    private static native void DrawMenuBar();
  }

}

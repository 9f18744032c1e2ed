package quicktime.qd;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;

/**
 * Saves the current graphics port and device, makes a given QDGraphics
 * the current port and restores the saved state on <code>reset</code>.
 */
public final class SetGWorld implements QuickTimeLib {
  /**
   * -1 marks that nothing was saved, so reset does nothing unless the constructor switched ports.
   */
  private int[] savedPort={-1};
  private int[] savedDevice=new int[1];

  static {
    if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(SetGWorld.class);
  }
  
  /**
   * Make the given QDGraphics the current graphics port to draw into.
   * @param qdGraphics the new QDGraphics to draw into.
   * @exception QDException if the native identifier of <code>qdGraphics</code> is zero.
   */
  public SetGWorld(QDGraphics qdGraphics) throws QDException {
    this(qdGraphics,null);
  }
  
  public SetGWorld(QDGraphics qdGraphics,GDevice gDevice) throws QDException {
    int address=QTObject.ID(qdGraphics);
    if (address==0) throw new QDException(-50);
    // an identifier of -1 leaves the current port unchanged
    else if (address==-1) return;
    // The current state is saved before switching, so that reset can restore it.
    GetGWorld(savedPort,savedDevice);
    SetGWorld(address,QTObject.ID(gDevice));
  }
  
  /**
   * Reset the drawing port to the one current before <code>this</code> was created.
   */
  public final void reset() {
    // Restores at most once; the marker is set back to -1, so repeated calls are no-ops.
    if (savedPort[0]!=-1) {
      SetGWorld(savedPort[0],savedDevice[0]);
      savedPort[0]=-1;
    }
  }

  private static native void GetGWorld(int[] port,int[] gDevice);
  private static native void SetGWorld(int port,int gDevice);
}

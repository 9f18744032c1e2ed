/*
 * Represents one compression sequence begun on an ImageCompressionDialog. The constructor starts
 * the sequence from a source graphics world and wraps the image description the native call
 * returns. compressFrame hands each frame to QTHandleRef. end, or finalization, closes the
 * sequence, and the ended flag keeps the Java side from issuing the native end call twice.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.util.QTHandleRef;

public final class SCSequence implements QuickTimeLib{
  private ImageDescription desc;
  private ImageCompressionDialog dialog;
  private boolean ended = false;
   
  SCSequence(ImageCompressionDialog dialog, QDGraphics src
            ,QDRect cropRect)
  throws QTException
  {
    int[] dref = new int[1];
    // The source world is made current only for the begin call. It is reset before the status is
    // checked, so the previous world is restored even on error.
    SetGWorld gWorld = new SetGWorld(src);
    int err = SCCompressSequenceBegin(QTObject.ID(dialog),QTObject.ID(src.getPixMap()),
              (cropRect!=null)?cropRect.getRect():null,dref);
    gWorld.reset();
    StdQTException.checkError(err);

    this.dialog = dialog;
    // The description wraps the native ID with this sequence as its owner.
    desc = new LocalDesc(dref[0],this);
  }
   
  private class LocalDesc extends ImageDescription{
    LocalDesc(int id,Object o){super(id,o);}
  }

  public ImageDescription getDescription(){return desc;}

  public ImageCompressionDialog getDialog(){return dialog;}

  public SCInfo compressFrame(QDGraphics src, QDRect cropRect) throws QTException
  {
     return QTHandleRef.fromSCSequence(this,src, cropRect);
  }
   
  /** Ends the sequence (SCCompressSequenceEnd); one ended is not ended again when collected. */
  public void end() throws StdQTException
  {
    if (ended) return;
    // ended is set before the native call, so an end that fails is not retried by finalize.
    ended = true;
    StdQTException.checkError(SCCompressSequenceEnd(QTObject.ID(dialog)));
  }

  protected final void finalize() throws Throwable
  {
    if (!ended) SCCompressSequenceEnd(QTObject.ID(dialog));
    super.finalize();
  }


// ---- native method stuff ----

private static native int SCCompressSequenceBegin(int DlgComp, int src, byte[] cropRect, int[] dref);
private static native int SCCompressSequenceEnd(int DlgComp);


// ---- static blocks, init etc ----

static{
  if (QTSession.isCurrentOS(QTSession.kWin32))
    JDirectLinker.linkNativeMethods(SCSequence.class);
}

} // end of class SCSequence

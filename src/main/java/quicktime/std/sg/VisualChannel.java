/*
 * Provides the bounds, clip and matrix calls shared by visual sequence grabber channels. A
 * subclass only picks a constructor, either wrapping an existing channel id or creating a channel
 * of a given type.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.image.Matrix;

/**
 * Base class for visual sequence grabber channels such as <code>SGVideoChannel</code>.
 *
 * @see SGChannel
 */

public abstract class VisualChannel extends SGChannel implements QuickTimeLib {

   static {
      if (QTSession.isCurrentOS(QTSession.kWin32))
         JDirectLinker.linkNativeMethods(VisualChannel.class);
   }

   /**
    * Wraps an existing channel id under the given grabber.
    */
   VisualChannel(int channel, SequenceGrabber sg) throws StdQTException
   { super(channel, sg); } 

   /**
    * Creates a new channel of channelType under the grabber.
    */
   VisualChannel(SequenceGrabber sg, int channelType) throws StdQTException
   { super(sg, channelType); }
   
   public void setBounds(QDRect rect) throws StdQTException
   { StdQTException.checkError(SGSetChannelBounds(_ID(), rect.getRect())); }

   public QDRect getBounds()  throws StdQTException
   { QDRect rect = new QDRect();
     // Native code fills the fresh QDRect's byte array, and that rect is returned after the status
     // check.
     StdQTException.checkError(SGGetChannelBounds(_ID(), rect.getRect()));
     return rect; 
   }

   public void setClip(Region clipRgn)  throws StdQTException
   { StdQTException.checkError(SGSetChannelClip(_ID(), ID(clipRgn))); }

   /**
    * Reading the clip is delegated to Region.fromVideoChannel, so it may throw the wider
    * QTException.
    */
   public Region getClip() throws QTException
   { return Region.fromVideoChannel(this); }

   /**
    * A null matrix passes null to the native call rather than failing in Java.
    */
   public void setMatrix(Matrix matrix) throws StdQTException
   { StdQTException.checkError(SGSetChannelMatrix(_ID(), matrix == null ? null : matrix.getBytes())); }
       
   public Matrix getMatrix() throws StdQTException
   { Matrix matrix = new Matrix();
     // The new Matrix's bytes are filled in place, and the object is returned.
     StdQTException.checkError(SGGetChannelMatrix(_ID(), matrix.getBytes()));
     return matrix;
   }

   
   // ================  native methods ================
  
   private static native int SGSetChannelBounds(int id, byte[] bounds);
   private static native int SGGetChannelBounds(int id, byte[] bounds);
   private static native int SGSetChannelClip(int id, int clipRgn);
   private static native int SGSetChannelMatrix(int id, byte[] matrix);
   private static native int SGGetChannelMatrix(int id, byte[] matrix);
}

package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDColor;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

/**
 * Sequence grabber channel for text.
 */

public final class SGTextChannel extends VisualChannel implements QuickTimeLib{

	static{
		if(QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(SGTextChannel.class);
	}
    
    /**
     * Wraps an existing channel ID; the public constructor creates a new one.
     */
    SGTextChannel(int ID,SequenceGrabber sg)throws StdQTException{
      super(ID, sg);
    }    

    public SGTextChannel(SequenceGrabber sg) throws StdQTException{
  	  super(sg,1952807028); // 'text'
    }
  
  /**
   * Set the font of the channel
   * @param fontname font name to be set for the channel
   * @throws StdQTException when error occurs
   */
   public void setFontName(String fontname)throws StdQTException{
    // The font name is sent as a Pascal string capped at 255 characters.
    StdQTException.checkError(SGSetFontName(_ID(), QTUtils.String2PString(fontname,255)));
  }  
  
  /**
   * Set the font size of the channel
   * @param size font size to be set
   * @throws StdQTException when error occurs
   */
   public void setFontSize(int size)throws StdQTException{
    // Size is truncated to a short, so values past 32767 wrap.
    StdQTException.checkError(SGSetFontSize(_ID(),(short)size));
  }

  /**
   * Set the fore color of the channel
   * @param color foreground color that will be used for drawing text in the channel
   * @throws StdQTException when error occurs
   */
   public void setForeColor(QDColor color)throws StdQTException{
    // The color is passed in its RGB byte form; a null color throws NullPointerException before
    // the native call.
    StdQTException.checkError(SGSetTextForeColor(_ID(), color.getRGBColor()));
  }  

  /**
   * Set the back color of the channel
   * @param color background color that will be used for drawing text in the channel
   * @throws StdQTException when error occurs
   */
  public void setBackColor(QDColor color)throws StdQTException{
    StdQTException.checkError(SGSetTextBackColor(_ID(), color.getRGBColor()));
  }

  /**
   * Set the justification value, specifies how text will be justified
   * @param justification text justification value
   * @throws StdQTException when error occurs  
   */
  public void setJustification(int justification)throws StdQTException{
    // Truncated to a short; only the low 16 bits reach the channel.
    StdQTException.checkError(SGSetJustification(_ID(),(short)justification));
  }

  /**
   * Returns the data return to space text channel attribute
   * @throws StdQTException when error occurs
   * @return int dataReturnToSpaceValue attribute value
   */
  public int getReturnToSpaceValue()throws StdQTException{
    short returntospaceval[] = new short[1];
    StdQTException.checkError(SGGetTextReturnToSpaceValue(_ID(),returntospaceval));
    // The short is sign-extended to int, so a negative native value stays negative.
    return returntospaceval[0];
  }

  /**
   * Set the data return to space text channel attribute
   * @throws StdQTException when error occurs
   * @param returntospaceval dataReturnToSpaceValue attribute value to set
   */
  public void setReturnToSpaceValue(int returntospaceval)throws StdQTException{
    // Truncated to a short; only the low 16 bits reach the channel.
    StdQTException.checkError(SGSetTextReturnToSpaceValue(_ID(),(short)returntospaceval));
  }
  
  private native static int SGSetFontName(int chan,byte[] fontname);
  private native static int SGSetFontSize(int chan,short size);
  private native static int SGSetTextForeColor(int chan,byte[] forecolor);
  private native static int SGSetTextBackColor(int chan,byte[] backcolor);
  private native static int SGSetJustification(int chan,short justification);
  private native static int SGGetTextReturnToSpaceValue(int chan,short[] rtsval);
  private native static int SGSetTextReturnToSpaceValue(int chan,short rtsval);
}

package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.sound.SPBDevice;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

/**
 * Defines what to do with input sound.
 */

public final class SGSoundChannel extends AudioChannel implements QuickTimeLib{

	static{
		if(QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(SGSoundChannel.class);
	}
	
    /**
     * Wraps an existing channel ID; the public constructor creates a new one.
     */
    SGSoundChannel(int sgChannelID,SequenceGrabber sg)throws StdQTException{
      super(sgChannelID,sg);
    }   

    /**
     * SGSoundChannel constructor
     * @param sg SequenceGrabber object
     * @throws StdQTException when error occurs 
     */
    public SGSoundChannel(SequenceGrabber sg) throws StdQTException{
  	  super(sg,1936684398); // 'soun'
    }

    /**
     * Set Sound Input Parameters
     * @param sampleSize integer describing sample size
     * @param numChannels integer describing number of audio channels
     * @param sampleRate integer describing sample rate
     * @throws StdQTException when error occurs 
     */
    public void setSoundInputParameters(int sampleSize,int numChannels,int sampleRate) throws StdQTException{
        // sampleSize and numChannels are truncated to shorts, so values past 32767 wrap.
        StdQTException.checkError(SGSetSoundInputParameters(_ID(), (short)sampleSize, (short)numChannels, sampleRate)); 
    }    

    /**
     * Get Sound Input Parameters
     * @throws StdQTException when error occurs
     * @return SGChannelInfo object describing the sound input
     */
    public SGChannelInfo getSoundInputParameters() throws StdQTException{
        short sampleSize[] = new short[1];
        short numChannels[] = new short[1];
        int compressionType[] = new int[1];

        // Each value comes back through a one-element array.
        StdQTException.checkError(SGGetSoundInputParameters(_ID(), sampleSize, numChannels, compressionType)); 
        return new SGChannelInfo(sampleSize[0], numChannels[0], compressionType[0]);
    }
    
    /**
     *Set Sound Input Rate<br> 
     *@throws StdQTException when error occurs
     *@param rate float number with new rate
     */
    public void setSoundInputRate(float rate) throws StdQTException{
        // The rate is converted to fixed-point before the call.
        StdQTException.checkError(SGSetSoundInputRate(_ID(), QTUtils.X2Fix(rate)));
    }
   
    /**
     * Get Sound Input Rate
     * @throws StdQTException when error occurs
     * @return  float number with current sound input rate
     */
    public float getSoundInputRate() throws StdQTException{
    	// The native call returns the rate itself, not an error code, so nothing is checked. It is
    	// read as unsigned fixed-point, so rates of 32768 and up, such as 44100, stay positive.
    	return QTUtils.UFix2X(SGGetSoundInputRate(_ID()));
    }
    
    /**
     * Get Sound Input Driver
     * @throws StdQTException when error occurs
     * @return  SPBDevice describing the sound input device driver
     */
    public SPBDevice getInputDriver() throws StdQTException{
        // Device lookup is delegated to SPBDevice.
        return SPBDevice.fromSoundChannel(this);
    }

    /**
     * Set the number of bytes to record at a time.
     * @param size size value in bytes. 
     * @throws StdQTException when error occurs
     */
    public void setRecordChunkSize(int size)throws StdQTException{
      StdQTException.checkError(SGSetSoundRecordChunkSize(_ID(),size));
    }

    /**
     * Get the bytes per record chunk <br> 
     * @throws StdQTException when error occurs
     */
    public int getRecordChunkSize()throws StdQTException{
      // The native call returns the size directly, so there is no error code to check.
      return SGGetSoundRecordChunkSize(_ID());
    }
    
    /**
     * Set Sound Input Driver
     * @throws StdQTException when error occurs
     * @param deviceName sound input driver name
     */
    public void setInputDriver(String deviceName) throws StdQTException{
    	// The driver name is sent as a Pascal string of at most 255 characters.
    	StdQTException.checkError(SGSetSoundInputDriver(_ID(), QTUtils.String2PString(deviceName, 255)));	
        // Tells the channel the driver changed. This runs only if setting the driver succeeded,
        // since checkError throws first.
        StdQTException.checkError(SGSoundInputDriverChanged(_ID()));	
        return;
    }
    
    private native static int SGSetSoundInputParameters(int chan,short sampleSize, short numChannels, int compressionType);
    private native static int SGGetSoundInputParameters(int chan,short[] sampleSize,short[] numChannels, int[] compressionType);
    private native static int SGSetSoundInputRate(int chan,int rate);
    private native static int SGGetSoundInputRate(int chan);
    private native static int SGSetSoundInputDriver(int chan,byte[] driver);
    private native static int SGSoundInputDriverChanged(int chan);
    private native static int SGSetSoundRecordChunkSize(int chan, int i);
    private native static int SGGetSoundRecordChunkSize(int chan);
}

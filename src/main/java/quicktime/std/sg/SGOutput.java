package quicktime.std.sg;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;

/**
 * A sequence grabber output is the mechanism by which the
 * sequence grabber delivers data captured from its channels.
 * @see SequenceGrabber
 * @see SGChannel
 */

public final class SGOutput extends QTObject implements QuickTimeLib{
    
    static{
    	if(QTSession.isCurrentOS(QTSession.kWin32))
    		JDirectLinker.linkNativeMethods(SGOutput.class);
    }
    /**
     * The grabber that owns this output; its ID is passed to every native call.
     */
    private SequenceGrabber owner;

    /**
     * Outputs are created only inside the package.
     */
    SGOutput(SequenceGrabber sg,int dataRef,int dataRefType,int flags) throws StdQTException{
        // allocate runs first; if the native call fails, the exception propagates and no object is
        // built.
        super(allocate(sg,dataRef,dataRefType,flags), sg);
        setOwner(sg);
    }
     
    private static int allocate(SequenceGrabber sg,int dataRef,int dataRefType,int flags) throws StdQTException{
      int ret[] = new int[1];

        StdQTException.checkError(SGNewOutput(ID(sg),dataRef,dataRefType,flags,ret));
        return ret[0];
    }

    private void setOwner(SequenceGrabber grabber)throws StdQTException{
        // A null grabber is rejected with -50 after the superclass constructor has run.
        if(grabber==null)
            throw new StdQTException(-50);
        this.owner = grabber;
    }

    /**
    * Sets the maximum byte offset for this output.
    * @see #getMaximumOffset()
    * @throws StdQTException when an error occurs
    * @param max out byte offset desired
    */
    public void setMaximumOffset(long max) throws StdQTException{
        // The 64-bit offset is passed as an 8-byte buffer rather than a Java long; setLongInArray
        // fills it in the layout the native side reads.
        byte[] ret = new byte[8];
        setLongInArray(ret, 0, max);
        StdQTException.checkError(SGSetOutputMaximumOffset(ID(owner), _ID(), ret));
    }
    
    /**
     *
     * This will retrieve the maximum value set by <a href="#setMaximumOffset(long)">setMaximumOffset</a>
     * @see #setMaximumOffset(long)
     * @throws StdQTException when an error occurs
     * @return the maximum value set by <a href="#setMaximumOffset(long)">setMaximumOffset</a>
     */
    public long getMaximumOffset() throws StdQTException{
        byte[] ret = new byte[8];
        StdQTException.checkError(SGGetOutputMaximumOffset(ID(owner), _ID(), ret));
        // Read back from the same 8-byte layout used by setMaximumOffset.
        return getLongFromArray(ret, 0);
    }
    
    /**
	* Sets the Output flags for the SequenceGrabber Output.
	*
	* @throws StdQTException when an error occurs
	* @param flags output flags to be set
    */
    public void setOutputFlags(int flags) throws StdQTException{
        StdQTException.checkError(SGSetOutputFlags(ID(owner), _ID(), flags));
    }
    
    
    /**
	* Delivers the output of a channel to this output.
	*
	 * @param channel channel to be associated with this output
	 *@throws StdQTException when an error occurs
	*/
    public void setChannel(SGChannel channel) throws StdQTException{
        // Links a channel to this output under the owning grabber.
        StdQTException.checkError(SGSetChannelOutput(ID(owner), ID(channel), _ID()));
    }
    
    /**
     * Checks the remaining available space on the storage specified by this output 
     
     * @throws StdQTException when an error occurs
     * @return amount of space remaining
     */
    public int getDataStorageSpaceRemaining() throws StdQTException{
        int[] ret = new int[1];
        StdQTException.checkError(SGGetDataOutputStorageSpaceRemaining(ID(owner), _ID(), ret));
        // Reported as an int, so the value is limited to the int range.
        return ret[0];
    }
    
    /**
     * Returns the next output in the chain of outputs.
     * @throws StdQTException when an error occurs
     * @return ptr to the next output
     */
    public int getNextOutput() throws StdQTException{
        int[] ret = new int[1];
        StdQTException.checkError(SGGetOutputNextOutput(ID(owner), _ID(), ret));
        // A raw native reference, not wrapped in an SGOutput.
        return ret[0];
    }
    
    /**
     * Sets the next output in the chain of outputs.
     * @throws StdQTException when an error occurs
     * @param nextOutput next output in the list
     */
    public void setNextOutput(SGOutput nextOutput) throws StdQTException{
        StdQTException.checkError(SGSetOutputNextOutput(ID(owner), _ID(), ID(nextOutput)));
    }
    
    /**
     * Returns the data reference and the data reference type
     * @throws StdQTException when an error occurs
     * @return data reference for the output
     * @see SGOutputInfo 
     */
    public SGOutputInfo getDataReference()throws StdQTException{
      	int dataRef[] = new int[1];
        int dataRefType[] = new int[1];
        StdQTException.checkError(SGGetOutputDataReference(ID(owner), _ID(), dataRef,dataRefType));
        // Both values are raw reference numbers, not wrapped objects.
        return new SGOutputInfo(dataRef[0],dataRefType[0]);
    }

    private native static int SGNewOutput(int seqgrab,int dataRef,int dataRefType,int flags,int[] output);
    private native static int SGSetOutputMaximumOffset(int seqgrab,int output,byte[] max);
    private native static int SGGetOutputMaximumOffset(int seqgrab,int output,byte[] max);
    private native static int SGSetOutputFlags(int seqgrab,int output,int flags);
    private native static int SGSetChannelOutput(int seqgrab,int channel,int output);
    private native static int SGGetDataOutputStorageSpaceRemaining(int seqgrab,int output,int[] i);
    private native static int SGGetOutputNextOutput(int seqgrab,int output,int[] no);
    private native static int SGSetOutputNextOutput(int seqgrab,int output,int no);
    private native static int SGGetOutputDataReference(int seqgrab,int output,int[] data,int[] type);
    
    private native static void setLongInArray(byte[] b,int offset, long i);
    private native static long getLongFromArray(byte[] b,int offset);
}

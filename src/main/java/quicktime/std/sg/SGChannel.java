package quicktime.std.sg;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.media.UserData;
import quicktime.util.QTUtils;

/**
 * <p> 
 * A channel of a sequence grabber. Channels are components
 * owned by a <code>SequenceGrabber</code>.
 *
 * @see VideoChannel	
 * @see AudioChannel
 * @see SGSoundChannel
 * @see SGMusicChannel
 * @see SGTextChannel
 */
public abstract class SGChannel extends Component implements QuickTimeLib{

  /**
   * Set once during construction and never null afterward; every call that needs the grabber's ID
   * goes through it.
   */
  private SequenceGrabber owner;
	  static{
		if(QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(SGChannel.class);
	  }	

    /**
     * Wraps an existing channel ID.
     */
    SGChannel(int ID,SequenceGrabber sg)throws StdQTException{
  	super(ID, sg);
  	setOwner(sg);
  }    

  SGChannel(SequenceGrabber sg,int type)throws StdQTException{
  	// allocate runs before the superclass constructor, so the native channel exists before this
  	// object does; a failed allocation throws and no object is built.
  	super(allocate(sg,type),sg);
  	setOwner(sg);
  }
  
  private static int allocate(SequenceGrabber sg,int type) throws StdQTException{
    int out[] = new int[1];
    StdQTException.checkError(SGNewChannel(ID(sg),type,out));
    return out[0];
  }
  
  private void setOwner(SequenceGrabber grabber)throws StdQTException{
  	// A null grabber is rejected with error -50, but only after the superclass constructor has
  	// already run.
  	if(grabber==null)
  	  throw new StdQTException(-50);
    this.owner = grabber;
  }

  /**
   * Get the sequence grabber which is the source of this data channel
   * @return owner a <code>SequenceGrabber</code> that is the source of this channel 
   */
  public SequenceGrabber getSequenceGrabber(){
    return owner;
  }

  /**
   * Display a dialog box for configuring the channel's component.
   * @throws StdQTException when an error occurs
   */
  public void settingsDialog()throws StdQTException{
    // No extra panels: a count of 0, a null list, and no callback or reference value.
    StdQTException.checkError(SGSettingsDialog(ID(owner), _ID(),(short)0,null,0,0,0));
  }
  
  /**
   * Display a dialog box for configuring the channel's component, with the
   * given flags and panel components.
   * @throws StdQTException when an error occurs
   */
  public void settingsDialog(int flags,Component items[])throws StdQTException{
    // The callback and its reference value are always 0 here.
    int count=0,ref=0,reserved=0;
    int array[] = null;
    // Null items means no panels, the same as the no-argument form.
    if(items!=null){
      count = items.length;
      array = new int[count];
      for(int i=0;i<count;i++){
        array[i] = quicktime.QTObject.ID(items[i]);
      }
    }
    // The count is truncated to a short, so more than 32767 items would wrap.
    StdQTException.checkError(SGSettingsDialog(ID(owner), _ID(),(short)count,array,flags,ref,reserved));
  }
  
  /** 
   * Set the source name and device type.
   * @param name name of the source
   * @param deviceType type of the device
   * @throws StdQTException when an error occurs
   */
   public void setDataSourceName(String name,int deviceType)throws StdQTException{
    // The name is converted to a Pascal string limited to 255 characters.
    StdQTException.checkError(SGChannelSetDataSourceName(_ID(),QTUtils.String2PString(name, 255),deviceType));
  }  
  
  /** 
   * Gets the the source name and device type<BR>
   * @return SGDataSourceInfo object containing the data source name and device type
   * @throws StdQTException when an error occurs
   */
   public SGDataSourceInfo getDataSourceName()throws StdQTException{
    int scriptTag[] = new int[1]; 
    // 256 bytes holds a Pascal string's length byte plus up to 255 characters.
    byte bname[] = new byte[256];
    StdQTException.checkError(SGChannelGetDataSourceName(_ID(), bname,scriptTag));
    return new SGDataSourceInfo(QTUtils.PString2String(bname, 0),scriptTag[0]);
  }  

  
  /**
   * Set the channel settings from the given user data.
   * @param userdata a <code>UserData</code> object to be applied to the channel
   * @throws StdQTException when an error occurs
   */
  public void setSettings(UserData userdata)throws StdQTException{
    // Flags are always 0.
    StdQTException.checkError(SGSetChannelSettings(ID(owner), _ID(), quicktime.QTObject.ID(userdata),0));
  }

  /**
   * Returns the channel settings as user data.
   * @return UserData object for this channel
   * @throws StdQTException when an error occurs
   */
  public UserData getSettings()throws StdQTException{
    // Reading the settings is delegated to UserData.
    return UserData.fromSGChannel(this);
  }

  /**
   * Set the usage of the channel.
   * @param usage integer constant for the usage
   * @throws StdQTException when an error occurs
   */
  public void setUsage(int usage)throws StdQTException{
    StdQTException.checkError(SGSetChannelUsage(_ID(), usage));
  }
  
  /**
   * Returns the usage of the channel.
   * @throws StdQTException when an error occurs
   * @return Usage of the channel
   */
  public int getUsage()throws StdQTException{
    int usage[] = new int[1];
    StdQTException.checkError(SGGetChannelUsage(_ID(), usage));
    return usage[0];
  }
  
  /**
   * Set the play Flags<br>
   * @param flags the play flags
   * @throws StdQTException when an error occurs
   */
  public void setPlayFlags(int flags)throws StdQTException{
    StdQTException.checkError(SGSetChannelPlayFlags(_ID(), flags));
  }
  
  /**
   * Get the playback flags of the object
   * @see #setPlayFlags(int)
   * @throws StdQTException when an error occurs
   * @return playback flags of the object
   */
  public int getPlayFlags()throws StdQTException{
    int flags[] = new int[1];
    StdQTException.checkError(SGGetChannelPlayFlags(_ID(), flags));
    return flags[0];  
  }

  private native static int SGNewChannel(int seqgrab,int type,int[] ch);
  private native static int SGSettingsDialog(int seqgrab, int channel,short numPanels,int[] panelList,int flags,int proc,int procRefNum);
  private native static int SGChannelSetDataSourceName(int c, byte[] b,int scriptTag);
  private native static int SGChannelGetDataSourceName(int c, byte[] b,int[] scriptTag);
  private native static int SGSetChannelSettings(int seqgrab, int channel, int ud,int flags);
  private native static int SGInitChannel(int seqgrab, int channel);
  private native static int SGSetChannelUsage(int channel, int usage);
  private native static int SGGetChannelUsage(int channel, int[] usage);
  private native static int SGSetChannelPlayFlags(int channel, int playFlags);
  private native static int SGGetChannelPlayFlags(int channel, int[] playFlags);
}

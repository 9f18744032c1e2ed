package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.GDevice;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.comp.Component;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.UserData;

/**
 * QuickTime-for-Java wrapper for <code>SeqGrab</code>.<p>
 *
 * To use the sequence grabbing services, you create an instance of this class,
 * and then, using that instance, you create entities like SequenceGrabber channel
 * instances, and SequenceGrabber data output instances.  Once you've set up the digitizer
 * hardware, created a grab channel, and created the desired data output, you prepare the
 * sequence grabber for capture and then start it capturing. At that time, your sequence
 * grabber connects to the appropriate digitizer hardware, sets the input source using
 * the requested value, and prepares the digitizer and compression devices for capturing. 
 * When you start actual recording, the sequence grabber creates a movie as it
 * captures, compresses, and saves data.
 */

public final class SequenceGrabber extends Component implements QuickTimeLib {

  static {
    // The natives are linked here at class load only when running on Win32.
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(SequenceGrabber.class);
  }

    // ================  constructors ================

    /**
     * Creates a <code>SequenceGrabber</code> object.
     * @throws QTException
     */
  public SequenceGrabber() throws QTException
     { this(0); }

    /**
     * Creates a <code>SequenceGrabber</code> with suggested id.
     * @throws QTException
     */
  public SequenceGrabber(int id) throws QTException
     { 
       super(1650553447, id);
       initialize();
     }

    /**
     * Creates a <code>SequenceGrabber</code> with suggested id and componentType
     * @throws QTException
     */
  public SequenceGrabber(int type, int id) throws QTException
     { 
       // The caller chooses the component type; initialization then runs exactly as for the other
       // constructors.
       super(type, id);
       initialize();
     }

     /**
      * Runs SGInitialize with the scratch graphics world current and, on success, makes that world
      * the grabber's target.
      */
     private void initialize() throws QTException 
     {
        // Makes the scratch graphics world current for SGInitialize; the previously current one is
        // saved so it can be restored.
        SetGWorld setWorld = new SetGWorld(QDGraphics.scratch);
        int ret = SGInitialize(_ID()); 
        // After a successful init the grabber gets the scratch GWorld.
        if (ret == 0) setGWorld(QDGraphics.scratch, null);
        // The previous graphics world is restored before any error is thrown, so a failed
        // initialization still leaves the current world as it was.
        setWorld.reset(); 
        // Only a negative result is treated as failure. The component is finalized, and anything
        // thrown by that is swallowed so the SGInitialize code is what reaches the caller. A
        // positive result neither installs the GWorld nor throws.
        if (ret < 0) { try { finalize(); } catch (Throwable e) {} StdQTException.checkError(ret); } 
     }


    /**
     * Sets a <code>QDGraphics</code> to be this movie target.
     * @throws StdQTException
     */
    public void setGWorld(QDGraphics graphics, GDevice device) throws StdQTException
    {
       // A null graphics fails with error -50 before any native call. device may be null, as
       // initialize passes it.
       if (graphics == null) throw new StdQTException(-50);
       StdQTException.checkError(SGSetGWorld(_ID(), ID(graphics), ID(device)));
    }

    /**
     * gets the <code>QDGraphics</code> from a <code>SequenceGrabber</code>.
     * @throws StdQTException
     */
    public QDGraphics getGWorld() throws StdQTException { return QDGraphics.fromSequenceGrabber(this); }


    /**
     * gets the <code>GDevice</code> from a <code>SequenceGrabber</code>.
     * @throws StdQTException
     */
    public GDevice getGWorldDevice() throws StdQTException { return GDevice.fromSequenceGrabber(this); }


    /**
     * SGDisposeChannel 
     * @throws StdQTException 
     */
    public void disposeChannel(SGChannel channel) throws StdQTException
    { StdQTException.checkError(SGDisposeChannel(_ID(), ID(channel))); }

    /**
     * SGDisposeOutput
     * @throws StdQTException 
     */
    public void disposeOutput(SGOutput outputInfo) throws StdQTException
    { StdQTException.checkError(SGDisposeOutput(_ID(), ID(outputInfo))); }

    
    /**
     * SGWriteExtendedMovieData
     * @throws StdQTException 
     */
    public void writeExtendedMovieData(SGChannel channel, int buffer, int length, long offset, SGOutput output) throws StdQTException
 { 
      // The 64-bit offset crosses to native code as an 8-byte array, which setLongInArray fills.
      byte[] mOffset = new byte[8];
      setLongInArray(mOffset, 0, offset);
      StdQTException.checkError(SGWriteExtendedMovieData(_ID(), ID(channel), buffer, length, mOffset, ID(output))); }

    /**
     * SGStartPreview 
     * @throws StdQTException 
     */
    public void startPreview() throws StdQTException
    { StdQTException.checkError(SGStartPreview(_ID())); }

    /**
     * SGStartRecord
     * @throws StdQTException 
     */
    public void startRecord() throws StdQTException
    { StdQTException.checkError(SGStartRecord(_ID())); }

    /**
     * SGIdle
     * @throws StdQTException 
     */
    public void idle() throws StdQTException
    { StdQTException.checkError(SGIdle(_ID())); }

    /**
     * SGUpdate
     * @throws StdQTException 
     */
    public void update(Region updateRgn) throws StdQTException
    { StdQTException.checkError(SGUpdate(_ID(), ID(updateRgn))); }

    /**
     * SGStop
     * @throws StdQTException 
     */
    public void stop() throws StdQTException
    { StdQTException.checkError(SGStop(_ID())); }

    /**
     * SGPause
     * @throws StdQTException 
     */
    public void pause(int pause) throws StdQTException
    { StdQTException.checkError(SGPause(_ID(), (byte)pause)); }

    /**
     * SGGetPause 
     * @throws StdQTException 
     */
    public int getPause() throws StdQTException
    { byte[] pause = new byte[1]; 
      StdQTException.checkError(SGGetPause(_ID(), pause)); 
      // The byte is sign-extended, so a stored 0xFF reads back as -1.
      return pause[0];
    }
    
    /**
     * SGPrepare
     * @throws StdQTException 
     */
    public void prepare(boolean prepareForPreview, boolean prepareForRecord) throws StdQTException
    { 
      // The booleans travel to native code as bytes 1 and 0.
      byte bPreview = prepareForPreview ? (byte)1 : (byte)0;
      byte bRecord = prepareForRecord ? (byte)1 : (byte)0;
      StdQTException.checkError(SGPrepare(_ID(), bPreview, bRecord)); 
    }
    
    /**
     * SGRelease
     * @throws StdQTException 
     */
    public void release() throws StdQTException
    { StdQTException.checkError(SGRelease(_ID())); }

    /**
     * get's the movie that has been recorded.
     */
    public Movie getMovie()
        { return quicktime.std.movies.Movie.fromSequenceGrabber(this); }

    /**
     * SGSetSettings
     */
     public void setSettings(UserData settings) throws StdQTException
    { StdQTException.checkError(SGSetSettings(_ID(), ID(settings), 0)); }
    
    /**
     * SGGetSettings
     */
    public UserData getSettings() throws StdQTException
    { return quicktime.std.movies.media.UserData.fromSequenceGrabber(this); }
    

    public Pict grabPict(QDRect bounds, int offscreenDepth, int grabPictFlags) throws QTException
    { return Pict.fromSequenceGrabber(this, bounds, offscreenDepth, grabPictFlags); }

    public void setDataOutput(QTFile file, int flags) throws QTException
    {
      // file must be non-null; it is passed as the FSSpec byte array from getFSSpec.
      StdQTException.checkError(SGSetDataOutput(_ID(), file.getFSSpec(false, QTFile.kReadPermission), flags));
    }

    public QTFile getDataOutputFile() throws QTException
    { return QTFile.fromSequenceGrabber(this); }; 

    public int getDataOutputFlags() throws QTException
    {
      // The buffer for the returned file spec is sized by OS: 70 bytes on Mac OS, 262 elsewhere.
      int fsSpecSize = (QTSession.isCurrentOS(QTSession.kMacOS)) ? 70 : 262;
      byte[] fsSpec = new byte[fsSpecSize];
      int[] flags = { 0 };
      // The file spec is filled but discarded, and only the flags are returned; getDataOutputFile
      // reads the file separately.
      StdQTException.checkError(SGGetDataOutput(_ID(), fsSpec, flags));
      return flags[0];
    }

    /**
     * dataRef must be non-null, since both its id and its type are passed.
     */
    public void setDataRef(DataRef dataRef, int flags) throws StdQTException
    {  StdQTException.checkError(SGSetDataRef(_ID(), ID(dataRef), dataRef.getType(), flags)); }

    public DataRef getDataRef() throws StdQTException
    { return DataRef.fromSequenceGrabber(this); }

    public int getDataRefFlags() throws StdQTException
    {
      int[] dataRef = { 0 };
      int[] dataRefType = { 0 };
      int[] flags = { 0 };
      // The reference and its type are discarded; this call serves only to return the flags.
      StdQTException.checkError(SGGetDataRef(_ID(), dataRef, dataRefType, flags));
      return flags[0];
    }

    public void setMaximumRecordTime(int maxTimeMS) throws StdQTException
    {
      StdQTException.checkError(SGSetMaximumRecordTime(_ID(), maxTimeMS));
    }

    public int getMaximumRecordTime() throws StdQTException
    {
      int[] maxTimeMS = { 0 };
      StdQTException.checkError(SGGetMaximumRecordTime(_ID(), maxTimeMS));
      return maxTimeMS[0];
    }

    public int getStorageSpaceRemaining() throws StdQTException
    {
      int[] bytesLeft = { 0 };
      StdQTException.checkError(SGGetStorageSpaceRemaining(_ID(), bytesLeft));
      return bytesLeft[0];
    }

    public int getTimeRemaining() throws StdQTException
    {
      int[] secondsLeft = { 0 };
      StdQTException.checkError(SGGetTimeRemaining(_ID(), secondsLeft));
      return secondsLeft[0];
    }

    /*
     * Returns true if we are previewing.
     */
    public boolean isPreviewMode() throws StdQTException
    {
      byte[] previewMode = { 0 };
      byte[] recordMode = { 0 };
      // Each call fetches both modes and keeps one, so reading preview and record state takes two
      // native calls. Any nonzero byte counts as true.
      StdQTException.checkError(SGGetMode(_ID(), previewMode, recordMode));
      return (previewMode[0] == 0 ? false : true);
    }
    
    /*
     * Returns true if we are recording.
     */
    public boolean isRecordMode()throws StdQTException
    {
      byte[] previewMode = { 0 };
      byte[] recordMode = { 0 };
      StdQTException.checkError(SGGetMode(_ID(), previewMode, recordMode));
      return (recordMode[0] == 0 ? false : true);
    }

    public TimeBase getTimeBase() throws StdQTException
    { return quicktime.std.clocks.TimeBase.fromSequenceGrabber(this); }
    
   /*
    * Used to enumerate through channels.
    */
   public int getIndChannelType(int chanIndex)  throws StdQTException
   {
      int[] chanType = { 0 };
      // Passing 0 as the channel reference selects the int overload, since only the type is
      // wanted. chanIndex is narrowed to a short.
      StdQTException.checkError(SGGetIndChannel(_ID(), (short)chanIndex, 0, chanType));
      return chanType[0];
   }
    
    public SGChannel getIndChannel(int chanIndex)  throws QTException
    {
	   int[] chanType = { 0 };
	   int[] channel = { 0 };
	   // The reference array here selects the other overload, so the channel id comes back along
	   // with the type.
	   StdQTException.checkError(SGGetIndChannel(_ID(), (short)chanIndex, channel, chanType));
	   // Every call builds a new wrapper around the returned channel id, with the wrapper class
	   // chosen by the type code.
	   switch (chanType[0])
	   {
	   case 1986618469: // 'vide'
        return new SGVideoChannel(channel[0], this);
	   case 1936684398: // 'soun'
        return new SGSoundChannel(channel[0], this);
	   case 1836413801: // 'musi'
        return new SGMusicChannel(channel[0], this);
	   case 1952807028: // 'text'
        return new SGTextChannel(channel[0], this);
	   default:
	   }
	   // Any channel type not listed above ends in a QTException, never in null.
	   throw new QTException("Unknown SGChannel - please report bug");
    }

    /*
    * ================================ Native methods here ================================
    */
    private static native int SGInitialize(int id);
    private static native int SGSetGWorld(int id, int port, int gDevice);
    private static native int SGDisposeChannel(int id, int c);
    private static native int SGDisposeOutput(int id, int out);

    private static native int SGWriteExtendedMovieData(int id, int c, int p, int len, byte[] offset, int sgOut);
    private static native int SGStartPreview(int id );
    private static native int SGStartRecord(int id);
    private static native int SGIdle(int id);
    private static native int SGUpdate(int id, int updateRgn);
    private static native int SGStop(int id);
    private static native int SGPause(int id, byte pauseState);
    private static native int SGGetPause(int id, byte[] pauseState);
    private static native int SGPrepare(int id, byte prepareForPreview, byte prepareForRecord);
    private static native int SGRelease(int id);
    private static native int SGSetSettings(int id, int ud, int flags);
    private static native int SGSetDataOutput(int id, byte[] fSSpec, int flags);
    private static native int SGGetDataOutput(int id, byte[] fSSpec, int[] flags);
    private static native int SGSetDataRef(int id, int dataRef, int dataRefType, int flags); 
    private static native int SGGetDataRef(int id, int[] dataRef, int[] dataRefType, int[] flags);
    private static native int SGSetMaximumRecordTime(int id, int maxTimeMS);
    private static native int SGGetMaximumRecordTime(int id, int[] maxTimeMS);
    private static native int SGGetStorageSpaceRemaining(int id, int[] bytesLeft);
    private static native int SGGetTimeRemaining(int id, int[] secondsLeft);
    private static native int SGGetMode(int id, byte[] previewMode, byte[] recordMode);
    private static native int SGGetGWorld(int id, int[] gWorld, int[] gDevice);
    private static native int SGGrabPict(int id, int[] p, byte[] bounds, short offscreenDepth, int grabPictFlags);
    private static native int SGGetIndChannel(int id, short index, int ref, int[] chanType);
    private static native int SGGetIndChannel(int id, short index, int[] ref, int[] chanType);
    private static native void setLongInArray(byte[] array, int offset, long value);
}

/*
 * Runs a native compression sequence. The constructor calls begin, which makes the destination
 * graphics world current, starts the sequence with a fresh ImageDescription, restores the previous
 * world, and returns the sequence id. Because begin must run inside super(...), it cannot also
 * return the description, so it leaves it in a ThreadLocal that the constructor reads on the same
 * thread. Each later call that takes a graphics world brackets its native call with SetGWorld and
 * reset, always before checking the error. The remaining setters and getters pass the sequence id
 * straight to native calls, with out-arrays for results.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.ColorTable;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.util.ByteEncodedImage;
import quicktime.util.EncodedImage;
import quicktime.util.IntEncodedImage;
import quicktime.util.RawEncodedImage;

public final class CSequence extends CDSequence implements QuickTimeLib {
    
    static {
	if (QTSession.isCurrentOS(QTSession.kWin32)) {
	    JDirectLinker.linkNativeMethods(CSequence.class);
	}
    }

    public CSequence(QDGraphics destGW, QDRect bounds, 
		int spatialQuality, CodecComponent theCodec, 
		int key, int bufferDepth, int colorDepth, int flags)
    	throws QTException 
    {
	// Delegates with depth 0 and a null color table.
	this(destGW, bounds, 0, spatialQuality, theCodec, 
	                key, bufferDepth, colorDepth, null, flags);
    }
    
    public CSequence(QDGraphics destGW, QDRect r, int depth, 
	                int spatialQuality, CodecComponent theCodec, 
	                int key, int bufferDepth, int colorDepth,
	                ColorTable ct, int flags)
		throws QTException
    {
	// begin runs before the superclass exists, so it cannot store the description in the field.
	// The description is picked up from the ThreadLocal on the next line instead.
	super(begin(destGW, r, depth, spatialQuality, theCodec, 
	                key, bufferDepth, colorDepth, ct, flags));
	mImageDescription = id.get();
    }

    // the description that begin made, for the constructor on the same thread
    private static final ThreadLocal<ImageDescription> id = new ThreadLocal<ImageDescription>();

    private static int begin(QDGraphics destGW, QDRect bounds, 
		int depth, int spatialQuality, CodecComponent codecID, 
		int key, int bufferDepth, int colorDepth,
		ColorTable ct, int flags)
		throws QTException
    {
	// SetGWorld makes destGW the current graphics world for the native call.
	SetGWorld sgw = new SetGWorld(destGW);
	int[] sequenceID = new int[1];
	// The new description is stored in the ThreadLocal and passed to the native call by its id as
	// the last argument.
	id.set(new ImageDescription(0));
	// The user data is 0 and the matrix is null. depth and flags are narrowed to short, so values
	// outside the short range lose their high bits.
	short err = CompressSequenceBegin(sequenceID,
		ID(destGW.getPixMap()), 0, bounds.getRect(), null, 
		(short)depth, spatialQuality, 
		ID(codecID), key, bufferDepth, colorDepth,
		ID(ct), (short)flags, ID(id.get()));
	// reset runs before checkError, so the previous graphics world is restored even when err is a
	// failure and an exception follows.
	sgw.reset();
	StdQTException.checkError(err);
	return sequenceID[0];
    }

    // Intentionally does nothing.
    private void setFlushProc(Object targetObject, int methodID) {
    }

    public CompressedFrameInfo compressFrame(QDGraphics gWorld, 
		QDRect r, int proflags, EncodedImage data)
            throws StdQTException, QDException
    {
	// The call picks an overload by the runtime type of the image. A null or any other
	// EncodedImage type falls through to StdQTException with code -50, before any native call.
	if (data instanceof RawEncodedImage) {
	    return compressFrame(gWorld, r, proflags, 
		            (RawEncodedImage)data);
	} else if (data instanceof IntEncodedImage) {
	    return compressFrame(gWorld, r, proflags, 
		            (IntEncodedImage)data);
	} else if (data instanceof ByteEncodedImage) {
	    return compressFrame(gWorld, r, proflags,
		            (ByteEncodedImage)data); 
	}
	throw new StdQTException(-50);
    }

    public CompressedFrameInfo compressFrame(QDGraphics gWorld, 
		QDRect r, int proflags, 
		IntEncodedImage data)  
	    throws StdQTException, QDException
    {
        // dataSize and frameType are out-parameters filled by the native call and returned
        // together in CompressedFrameInfo.
        int[] dataSize = new int[1];
        byte[] frameType = new byte[1];
        SetGWorld sgw = new SetGWorld(gWorld);
        // The int overload of CompressSequenceFrame receives the image's int array.
        short err = CompressSequenceFrame(_ID(), 
	                            ID(gWorld.getPixMap()), r.getRect(), 
	                            (short)proflags, data.getInts(), 
	                            dataSize, frameType, 0);
        sgw.reset();
        StdQTException.checkError(err);
        return new CompressedFrameInfo(dataSize[0], frameType[0]);
    }
    
    public CompressedFrameInfo compressFrame(QDGraphics gWorld, 
		QDRect r, int proflags, 
		ByteEncodedImage data)  
	    throws StdQTException, QDException
    {
        int[] dataSize = new int[1];
        byte[] frameType = new byte[1];
        SetGWorld sgw = new SetGWorld(gWorld);
        // The byte overload receives the image's byte array. Otherwise the steps match the int
        // version.
        short err = CompressSequenceFrame(_ID(), 
	                            ID(gWorld.getPixMap()), r.getRect(), 
	                            (short)proflags, data.getBytes(), 
	                            dataSize, frameType, 0);
        sgw.reset();
        StdQTException.checkError(err);
        return new CompressedFrameInfo(dataSize[0], frameType[0]);
    }

    public CompressedFrameInfo compressFrame(QDGraphics gWorld, QDRect r, 
		int proflags, RawEncodedImage data)
            throws StdQTException, QDException
    {
        int[] dataSize = new int[1];
        byte[] frameType = new byte[1]; 
        SetGWorld sgw = new SetGWorld(gWorld);
        // A raw image is passed by its native id rather than as a Java array.
        short err = CompressSequenceFrame(_ID(), 
	                            ID(gWorld.getPixMap()), r.getRect(), 
	                            (short)proflags, ID(data), 
	                            dataSize, frameType, 0);
        sgw.reset(); 
        StdQTException.checkError(err);
        return new CompressedFrameInfo(dataSize[0], frameType[0]);
    }
    
    public int getMaxCompressionSize(QDGraphics gWorld) 
                  throws StdQTException, QDException
    {
        int[] maxSize = new int[1];
        SetGWorld sgw = new SetGWorld(gWorld);
        // The result depends on the pixmap of the given graphics world, which is made current for
        // the call.
        short err = GetCSequenceMaxCompressionSize(_ID(), 
	                            ID(gWorld.getPixMap()), maxSize);
        sgw.reset();
        StdQTException.checkError(err);
        return maxSize[0];
    }

    public void setQuality(int spatialQuality, int temporalQuality) 
    		throws StdQTException
    {
        StdQTException.checkError(
            SetCSequenceQuality(_ID(), spatialQuality, temporalQuality));
    }

    public void setKeyFrameRate(int rate) throws StdQTException {
        StdQTException.checkError(SetCSequenceKeyFrameRate(_ID(), rate));
    }
    
    public int getKeyFrameRate() throws StdQTException {
        int[] rate = new int[1];
        StdQTException.checkError(GetCSequenceKeyFrameRate(_ID(), rate));
        return rate[0];
    }
    
    public void setFrameNumber(int number) throws StdQTException {
        StdQTException.checkError(SetCSequenceFrameNumber(_ID(), number));
    }
    
    public int getFrameNumber() throws StdQTException {
        int[] number = new int[1];
        StdQTException.checkError(GetCSequenceFrameNumber(_ID(), number));
        return number[0];
    }
    
    public void setPrev (QDGraphics gWorld, QDRect r) 
	            throws StdQTException, QDException
    {
	SetGWorld sgw = new SetGWorld(gWorld);
        // A null rectangle is passed to native code as null bounds rather than being rejected.
        short err = SetCSequencePrev(_ID(), ID(gWorld.getPixMap()), 
	                            (r != null) ? r.getRect() : null);
	sgw.reset();
        StdQTException.checkError(err);
    }
    
    public QDGraphics prevBuffer() 
    		throws StdQTException
    {
        // The previous-frame buffer is obtained through QDGraphics, which takes this sequence.
        return QDGraphics.fromCSequence(this);
    }
    
    public void setDataRateParams(DataRateParams drp) 
    		throws StdQTException
    {
        StdQTException.checkError(SetCSequenceDataRateParams(_ID(), drp.getBytes()));
    }
    
    public DataRateParams getDataRateParams() 
    		throws StdQTException
    {
        // A new DataRateParams is filled in place through its byte array.
        DataRateParams params = new DataRateParams();
        StdQTException.checkError(GetCSequenceDataRateParams(_ID(), params.getBytes()));
        return params;
    }
    
    public void setPreferredPacketSize(int size) 
    		throws StdQTException
    {
        StdQTException.checkError(SetCSequencePreferredPacketSize(_ID(), size));
    }
    
    /**
     * The first argument receives the new sequence id. The last is the id of the ImageDescription
     * to fill.
     */
    private static native short CompressSequenceBegin(int[] idID, int pixmapID,
	        int userData, byte[] bounds, byte[] matrix, 
		short depth, int spatialQuality, 
		int codecID, int key, int bufferDepth, 
		int colorDepth, int colorTableID, short flags, int idID2);
    
    /**
     * The three CompressSequenceFrame overloads differ only in how the frame data is passed: as a
     * byte array, a native id, or an int array.
     */
    private static native short CompressSequenceFrame(int csequenceID, int pixmapID, 
		byte[] bounds, short proflags, byte[] data, 
		int[] dataSize, byte[] frameType, int userData);
    
    private static native short CompressSequenceFrame(int csequenceID, int pixmapID, 
	    	byte[] bounds, short proflags, int handle_data, 
	    	int[] dataSize, byte[] frameType, int userData);
    
    private static native short CompressSequenceFrame(int csequenceID, int pixmapID, 
	    	byte[] bounds, short proflags, int[] data, 
	    	int[] dataSize, byte[] frameType, int userData);
    
    private static native short GetCSequenceMaxCompressionSize(int csequenceID, int pixmapID, 
		int[] maxCompSize);
    
    private static native short SetCSequenceQuality(int csequenceID, 
	                int spatialQuality, int temporalQuality);
    
    private static native short SetCSequenceKeyFrameRate(int csequenceID, int key);
    
    private static native short GetCSequenceKeyFrameRate(int csequenceID, int[] key);
    
    private static native short SetCSequenceFrameNumber(int csequenceID, int frameNumber);
    
    private static native short GetCSequenceFrameNumber(int csequenceID, int[] frameNumber);
    
    private static native short SetCSequencePrev(int csequenceID, int pixmapID, byte[] bounds);
    
    private static native short SetCSequenceDataRateParams(int csequenceID, byte[] drp);
    
    private static native short GetCSequenceDataRateParams(int csequenceID, byte[] drp);
    
    private static native short SetCSequencePreferredPacketSize(int csequenceID, int size);
}

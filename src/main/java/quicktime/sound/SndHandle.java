package quicktime.sound;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.jdirect.SoundLib;
import quicktime.util.QTHandle;
import quicktime.util.QTPointerRef;
import quicktime.util.QTUtils;

/**
	SndHandle corresponds to the SoundHeader, SndListHandle and Pointer types.
	It offers convenience methods like setupHeader() and parseSndHeader()
	which should make it easy to create and use sounds in QuickTime more
	conveniently.
*/
  
public final class SndHandle extends QTHandle implements QuickTimeLib, SoundLib {
  static {
    if(QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(SndHandle.class);
  }

	/** 
		Wraps an existing handle.
		@param consume If true, the underlying QuickTime handle will be disposed when this java object gets destroyed.
	*/
	public SndHandle(int h, boolean consume) throws QTException {
		super(h, consume);
	}
	SndHandle(int h) throws QTException {
		super(h, null, false);
	}	
	public SndHandle(int numChannels, float sampleRate, int bitsPerSample, int compressionType, int baseFrequency) throws QTException {
		// The handle starts at 100 bytes. It is then resized to the header length that setupHeader
		// reports for 0 data bytes.
		super(100, false);
		setSize(setupHeader(numChannels, sampleRate, bitsPerSample, compressionType, baseFrequency, 0));
	}

	public int setupHeader(int numChannels, float sampleRate, int bitsPerSample, int compressionType, int baseFrequency, int numBytes) throws SoundException {
		short[] retval = new short[1];
		// The rate is sent as unsigned fixed point, and the 16-bit arguments are truncated. The
		// header length comes back in retval.
		SoundException.checkError(SetupSndHeader(_ID(), (short)numChannels, QTUtils.X2UFix(sampleRate), (short)bitsPerSample, compressionType, (short)baseFrequency, numBytes, retval));
		return retval[0];
	}
	// return the offset at which, the sound data starts
	public final int getSoundHeaderOffset() throws SoundException {
		int[] retval = new int[1];
		SoundException.checkError(GetSoundHeaderOffset(_ID(), retval));
		return retval[0];
	}
	
	public QTPointerRef getSoundData() throws QTException {
		int offset = getSoundHeaderOffset();
		// Error -50 is thrown when no data follows the header, e.g. an offset of 42 in a 42-byte
		// handle.
		if (offset >= getSize()) throw new SoundException(-50);
		return toQTPointer(offset, getSize() - offset);
	}

	/**
	Resizes the handle to the header plus the given data and copies the data after the header.
	With null data the handle is cut back to the header.
	*/
	public void appendSoundData(QTPointerRef data) throws QTException {
		int offset = getSoundHeaderOffset();
    if (data != null) {
  		// The handle is resized before the destination address is taken, since the copy targets
  		// the resized block.
  		setSize(offset + data.getSize());
	  	BlockMove(QTObject.ID(data), lockAndDeref(offset), data.getSize());
	  	if (!isLocked()) unlock();
    } else {
      setSize(offset);
    }
	}

	// resizes the handle to the header plus length bytes of sound data
	public void appendSoundBuffer(int length) throws QTException {
		int offset = getSoundHeaderOffset();
		// length counts sound-data bytes only. The header size is added here.
		setSize(offset + length);
	}

	public final SndInfo parseSndHeader() throws SoundException {
		int[] samples = new int[1];
		int[] cmprType = new int[1];
    SoundComponentData data = new SoundComponentData();
		// The native call fills the SoundComponentData bytes and returns the sample count and
		// compression type through the arrays.
		SoundException.checkError(ParseSndHeader(_ID(), data.getBytes(), samples, cmprType));
		return new SndInfo(data, samples[0], cmprType[0]);
	}
	
	
	// Now, the native methods
	private static native short SetupSndHeader(int sndHandle, short numChans, int sampleRate, short sampleSize, int compressionType, short baseFreq, int numBytes, short[] headerLen);
	private static native short GetSoundHeaderOffset(int sndHandle, int[] offset);
	private static native void BlockMove(int source, int dest, int count);
	private static native short ParseSndHeader(int sndHandle, byte[] soundData, int[] samples, int[] cmprType);
}

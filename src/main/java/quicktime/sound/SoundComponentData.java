package quicktime.sound;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.QTPointer;
import quicktime.util.QTUtils;

/**
*<i>[Mac OS only]</i> This can be thought of as a simple version of an
*AudioStreamBasicDescription
*/
public final class SoundComponentData extends QTByteObject implements PrimitivesLib
{
	/**
	 * Byte size of the native record: ints at 0 and 4, shorts at 8 and 10, then ints at 12, 16, 20
	 * and 24.
	 */
	public final static int kNativeSize = 28;
	/**
	 * Keeps a reference to the buffer given to setBuffer, because the record itself stores only
	 * its ID at offset 20.
	 */
	private QTPointer buff;

	private static final long serialVersionUID = -7514870412490785051L;

	public SoundComponentData()
	{
		super(kNativeSize);
	}

	private void readObject(ObjectInputStream in) throws IOException
	{
		bytes = new byte[kNativeSize];
		in.readFully(bytes);
		
		// The stream holds every field big-endian. Each one is flipped back to native order at the
		// same offsets that writeObject uses.
		for(int i = 0; i < 8; i+=4)
		   setIntInArray(bytes,i,EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes,i)));
		for(int i = 8; i < 12; i+=2)
		   setShortInArray(bytes,i,EndianOrder.flipBigEndianToNative16(getShortFromArray(bytes,i)));
		for(int i = 12; i < 28; i+=4)
		   setIntInArray(bytes,i,EndianOrder.flipBigEndianToNative32(getIntFromArray(bytes,i)));
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		byte[] netBytes = new byte[kNativeSize];
				
		for(int i = 0; i < 8; i+=4)
		   setIntInArray(netBytes,i,EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(),i)));
		for(int i = 8; i < 12; i+=2)
		   setShortInArray(netBytes,i,EndianOrder.flipNativeToBigEndian16(getShortFromArray(getBytes(),i)));
		for(int i = 12; i < 28; i+=4)
		   setIntInArray(netBytes,i,EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(),i)));
		
		// The buffer ID is written as 0 and buff is not serialized. After readObject the record
		// has no buffer until setBuffer is called again.
		setIntInArray(netBytes,20,0);
		out.write(netBytes);
	}

	/**
	*Returns the flags that describe the sound data.
	*/
	public final int getFlags()
	{
		return getIntAt(0);
	}

	/**
	*Sets the flags that describe the sound data.
	*/
	public final void setFlags(int flags)
	{
		setIntAt(0,flags);
	}

	/**
	*Returns the encoding format of the sound data.
	*/
	public final int getFormat()
	{
		return getIntAt(4);
	}

	/**
	*Sets the encoding format of the sound data.
	*/
	public final void setFormat(int format)
	{
		setIntAt(4,format);
	}

	/**
	*Returns the number of interleaved sound channels
	*represented by the sound buffer.
	*/
	public final int getNumChannels()
	{
		return getShortAt(8);
	}

	/**
	*Sets the number of interleaved sound channels
	*represented by the sound buffer.
	*/
	public final void setNumChannels(int numChannels)
	{
		setShortAt(8,(short)numChannels);
	}

	/**
	*Returns the sample size in bits.
	*/
	public final int getSampleSize()
	{
		return getShortAt(10);
	}

	/**
	*Sets the sample size in bits.
	*/
	public final void setSampleSize(int sampleSize)
	{
		setShortAt(10,(short)sampleSize);
	}

	/**
	*Returns the playback rate in hertz of the sound data.
	*/
	public final float getSampleRate()
	{
		// The rate is stored as 16.16 fixed point, so 44100 Hz is held as 0xAC440000, the same
		// value as rate44khz.
		return QTUtils.UFix2X(getIntAt(12));
	}

	/**
	*Sets the playback rate in hertz of the sound data.
	*/
	public final void setSampleRate(float sampleRate)
	{
		setIntAt(12,QTUtils.X2UFix(sampleRate));
	}

	/**
	*Returns the number of samples in the sound buffer.
	*/
	public final int getSampleCount()
	{
		return getIntAt(16);
	}

	/**
	*Sets the number of samples in the sound buffer.
	*/
	public final void setSampleCount(int sampleCount)
	{
		setIntAt(16,sampleCount);
	}

	/**
	*Returns the sound data buffer.
	*/
	public final QTPointer getBuffer()
	{
		return QTPointer.fromSCData(this);
	}

	/**
	*Sets the sound data buffer.
	*/
	public final void setBuffer(QTPointer buff) throws SoundException
	{
		// Sample size and count must be set before this check. Integer division applies, so 16
		// bits and 1000 samples need 2000 bytes, while sizes under 8 bits need 0. A short buffer
		// throws -50 and changes nothing.
		if(buff.getSize() < getSampleSize()/8 * getSampleCount())
			throw new SoundException(-50);
		else
			setIntAt(20,QTObject.ID(buff));
		this.buff = buff;
	}

	public String toString()
	{
		return new StringBuffer().append(getClass().getName())
			.append("[flags=")
			.append(getFlags())
			.append(",format=")
			.append(QTUtils.fromOSType(getFormat()))
			.append(",numChannels=")
			.append(getNumChannels())
			.append(",sampleSize=")
			.append(getSampleSize())
			.append(",sampleRate=")
			.append(getSampleRate())
			.append(",sampleCount=")
			.append(getSampleCount())
			.append("]").toString();
	}

	private static native short getShortFromArray(byte[] b, int offset);
	private static native int getIntFromArray(byte[] b, int offset);

	private static native void setShortInArray(byte[] b, int offset, short data);
	private static native void setIntInArray(byte[] b, int offset, int data);

	static {
		if(QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods (SoundComponentData.class);
	}

}

/*
 * Extends the sample description record to 36 bytes with sound fields. Version and revision level
 * are shorts at 16 and 18, and the vendor is an int at 20. Channels, sample size, compression ID
 * and packet size are shorts at 24 to 30, followed by an unsigned fixed-point sample rate at 32.
 * Its byte-swap descriptor starts from the base one and adds specs for these offsets. Extensions
 * are added and removed by native calls on this handle and read back through QTHandle.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;

public final class SoundDescription extends SampleDescription implements QuickTimeLib
{
	/**
	 * Separate from the base class field, so each class caches its own descriptor.
	 */
	private static EndianDescriptor ed;
	public static final int kNativeSize = 36;

	static
	{
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(SoundDescription.class);
		}
	}

	/**
	 * The base specs come first; the four added here start at offsets 16, 20, 24 and 32, matching
	 * the accessors below.
	 */
	protected static EndianDescriptor makeED()
	{
		EndianDescriptor endianDescriptor = SampleDescription.makeED();
		endianDescriptor.addFlipSpec(new EndianFlipSpec(16, 2, 2));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(20, 4, 1));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(24, 2, 4));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(32, 4, 1));

		return endianDescriptor;
	}

	public static EndianDescriptor getEndianDescriptor()
	{
		if (ed == null) ed = makeED();
		return ed;
	}

	/**
	 * Only size and format are written here; the sound fields are left to the setters.
	 */
	public SoundDescription(int format) throws QTException
	{
		super(kNativeSize, true, format);
	}

	/**
	 * Wraps an existing handle with no owner and owned set to false; clone uses this.
	 */
	private SoundDescription(int h, Object toHang)
	{
		super(h, null, false);

	}

	public Object clone()
	{
		return new SoundDescription(makeAndCopyHandle(), null);
	}

	public void setVersion(int version)
	{
		setShortAt(16, (short) version);
	}

	public int getVersion()
	{
		return getShortAt(16);
	}

	public void setRevLevel(int revLevel)
	{
		setShortAt(18, (short) revLevel);
	}

	public int getRevLevel()
	{
		return getShortAt(18);
	}

	public void setVendor(int vendor)
	{
		setIntAt(20, vendor);
	}

	public int getVendor()
	{
		return getIntAt(20);
	}

	/**
	 * Both channel-count names read and write the same short at offset 24.
	 */
	public void setNumberOfChannels(int numberOfChannels)
	{
		setNumChannels(numberOfChannels);
	}

	public int getNumberOfChannels()
	{
		return getNumChannels();
	}

	public void setNumChannels(int numChannels)
	{
		setShortAt(24, (short) numChannels);
	}

	public int getNumChannels()
	{
		return getShortAt(24);
	}

	public void setSampleSize(int sampleSize)
	{
		setShortAt(26, (short) sampleSize);
	}

	public int getSampleSize()
	{
		return getShortAt(26);
	}

	public void setCompressionID(int compressionID)
	{
		setShortAt(28, (short) compressionID);
	}

	public int getCompressionID()
	{
		return getShortAt(28);
	}

	public void setPacketSize(int packetSize)
	{
		setShortAt(30, (short) packetSize);
	}

	public int getPacketSize()
	{
		return getShortAt(30);
	}

	public void setSampleRate(float sampleRate)
	{
		setIntAt(32, QTUtils.X2UFix(sampleRate));
	}

	public float getSampleRate()
	{
		return QTUtils.UFix2X(getIntAt(32));
	}

	/**
	 * Adds 0.5 before the cast truncates, so a rate of 11025.5 gives 11026 and 22049.4 gives
	 * 22049.
	 */
	public int getSampleRateRounded()
	{
		return (int) (QTUtils.UFix2X(getIntAt(32)) + 0.5);
	}

	public String toString()
	{
		return getClass().getName() + "[format=" + QTUtils.fromOSType(getDataFormat()) + ",numChannels=" + getNumberOfChannels() + ",sampleSize=" + getSampleSize() + ",sampleRate=" + getSampleRate() + "]";
	}

	/**
	 * Adds a sound description extension to this SoundDescription.
	 *
	 * @param handle
	 *            The sound extension data.
	 * @param type
	 *            The type of the sound description extension.
	 * @see quicktime.util.QTHandle#fromSoundDescription(quicktime.std.movies.media.SoundDescription,
	 *      int)
	 */
	public void addExtension(QTHandleRef handle, int type) throws QTException
	{
		// The extension is passed by its native ID; checkError throws when the native call returns
		// a nonzero status.
		StdQTException.checkError(AddSoundDescriptionExtension(_ID(), QTObject.ID(handle), type));
	}

	private static native short AddSoundDescriptionExtension(int id, int added, int type);

	/**
	 * Removes a sound description extension from the current SoundDescription
	 */
	public void removeExtension(int type) throws QTException
	{
		// A nonzero status from the native call becomes a thrown exception through checkError.
		StdQTException.checkError(RemoveSoundDescriptionExtension(_ID(), type));
	}

	private static native short RemoveSoundDescriptionExtension(int id, int type);

	public QTHandle getExtension(int type) throws QTException
	{
		return QTHandle.fromSoundDescription(this, type);
	}
}

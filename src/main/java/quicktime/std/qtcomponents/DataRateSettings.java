package quicktime.std.qtcomponents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;

/**
 * This class describes common information used to negotiate data rate
 * issues when compressing a sequence of images.
 *
 * @param dataRate data rate in bytes/second
 * @param frameDuration data rate measured over this number of milliseconds
 * @param minSpatialQuality the minimum spatial quality setting the codec
 * should accept
 * @param minTemporalQuality - The minimum temporal quality setting the codec
 * should accept in order to meet the specified data rate.
 */
public final class DataRateSettings extends QTByteObject implements PrimitivesLib
{
	/**
	 * Fixed so that serialized instances stay readable as long as the 16-byte field layout is
	 * unchanged.
	 */
	static final long	serialVersionUID = 6877811007326112776L;

	static
	{
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(DataRateSettings.class);
	}

	public DataRateSettings(int dataRate, int frameDuration, int minSpatialQ, int minTemporalQ)
	{
		this();
		setDataRate(dataRate);
		setFrameDuration(frameDuration);
		setMinSpatialQuality(minSpatialQ);
		setMinTemporalQuality(minTemporalQ);
	}

	/*
	 * DataRateSettings holds all its properties natively in this
	 * structure.
	 */
	public static final int kNativeSize = 16;

	/**
	 * Package-private constructor for a zeroed 16-byte buffer, which the dialog's getInfo call
	 * fills in place.
	 */
	DataRateSettings()
	{
		super(kNativeSize);
	}

	private void readObject(ObjectInputStream stream) throws IOException
	{
		// The stream holds the fields in big-endian order on every host; each field is flipped to
		// native order as it is copied into a fresh buffer.
		bytes = new byte[kNativeSize];
		byte[]	tmp = new byte[kNativeSize];

		stream.readFully(tmp);

		// Stepping by 4 over 16 bytes converts exactly four ints, at offsets 0, 4, 8 and 12; an
		// added field needs kNativeSize raised as well.
		for (int i = 0; i < kNativeSize; i += 4)
			setIntInArray(getBytes(), i, EndianOrder.flipBigEndianToNative32(getIntFromArray(tmp, i)));
	}

	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		byte[]	tmp = new byte[kNativeSize];

		// Fields are flipped to big-endian into a temporary copy, so the live buffer stays in
		// native order for the native calls.
		for (int i = 0; i < kNativeSize; i += 4)
			setIntInArray(tmp, i, EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(), i)));

		stream.write(tmp);
	}

	/**
	 * Layout: data rate at offset 0, frame duration at 4, minimum spatial quality at 8, minimum
	 * temporal quality at 12.
	 */
	public int getDataRate()
	{
		return getIntAt(0);
	}

	public void setDataRate(int data)
	{
		setIntAt(0, data);
	}

	public int getFrameDuration()
	{
		return getIntAt(4);
	}

	public void setFrameDuration(int data)
	{
		setIntAt(4, data);
	}

	public int getMinSpatialQuality()
	{
		return getIntAt(8);
	}

	public void setMinSpatialQuality(int data)
	{
		setIntAt(8, data);
	}

	public int getMinTemporalQuality()
	{
		return getIntAt(12);
	}

	public void setMinTemporalQuality(int data)
	{
		setIntAt(12, data);
	}

	private static native int getIntFromArray(byte[] buf, int offset);

	private static native void setIntInArray(byte[] buf, int offset, int data);
}

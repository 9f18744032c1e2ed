package quicktime.std.qtcomponents;

import quicktime.util.QTHandleRef;

/**
 * The result of compressing a frame of an SCSequence: the compressed data,
 * its size, and whether the frame is not a key (sync) frame.
 *
 * @see SCSequence#compressFrame
 */
public final class SCInfo
{
	private QTHandleRef data;
	private int dataSize, notSyncFlag;

	/**
	 * Creates the record of a compressed frame.
	 *
	 * @param data
	 *            Handle that holds the compressed data; it belongs to the
	 *            compression dialog.
	 * @param dataSize
	 *            Number of bytes of compressed data.
	 * @param notSyncFlag
	 *            Non-zero if the frame is not a key frame.
	 */
	public SCInfo(QTHandleRef data, int dataSize, int notSyncFlag)
	{
		this.data = data;
		this.dataSize = dataSize;
		this.notSyncFlag = notSyncFlag;
	}

	/** Returns the handle that holds the compressed data. */
	public QTHandleRef getData()
	{
		return data;
	}

	/** Returns the number of bytes of compressed data. */
	public int getDataSize()
	{
		return dataSize;
	}

	/** Returns non-zero if the frame is not a key frame. */
	public int getNotSyncFlag()
	{
		return notSyncFlag;
	}
}

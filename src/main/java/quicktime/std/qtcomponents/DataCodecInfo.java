package quicktime.std.qtcomponents;

/**
 * The result of a DataCodecCompressor's compress: the size of the
 * compressed data and the flags the codec returned.
 *
 * @see DataCodecCompressor#compress
 */
public final class DataCodecInfo
{
	private int compressedSize, flags;

	DataCodecInfo(int compressedSize, int flags)
	{
		this.compressedSize = compressedSize;
		this.flags = flags;
	}

	/** Returns the number of bytes of compressed data. */
	public int getCompressedSize()
	{
		return compressedSize;
	}

	/** Returns the flags the codec returned. */
	public int getFlags()
	{
		return flags;
	}
}

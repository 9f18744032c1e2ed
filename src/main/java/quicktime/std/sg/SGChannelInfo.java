package quicktime.std.sg;

/**
 * The sound input parameters of a sound channel.
 *
 * @see SGSoundChannel#getSoundInputParameters
 */
public final class SGChannelInfo
{
	private int sampleSize, numChannels, compressionType;

	SGChannelInfo(int sampleSize, int numChannels, int compressionType)
	{
		this.sampleSize = sampleSize;
		this.numChannels = numChannels;
		this.compressionType = compressionType;
	}

	/** Returns the number of bits in each sample. */
	public int getSampleSize()
	{
		return sampleSize;
	}

	/** Returns the number of channels. */
	public int getNumChannels()
	{
		return numChannels;
	}

	/** Returns the compression type of the sound (an OSType). */
	public int getCompressionType()
	{
		return compressionType;
	}
}

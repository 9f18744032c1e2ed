/*
 * Records where a run of media samples sits and how it is described. Time and duration come from
 * TimeInfo; the other values are public fields, set by the package-private constructor and open to
 * change afterwards.
 */
package quicktime.std.movies.media;

import quicktime.std.movies.TimeInfo;

public class SampleInfo extends TimeInfo
{
	public int offset;
	public int size;
	public int numberOfSamples;
	public SampleDescription description;
	public int flags;
	public int descriptionIndex;

	/**
	 * The argument order takes descriptionIndex before flags, the reverse of the field
	 * declarations.
	 */
	SampleInfo(int time, int duration, int offset, int size, int numberOfSamples, SampleDescription description,
		int descriptionIndex, int flags)
	{
		super(time, duration);
		this.offset = offset;
		this.size = size;
		this.numberOfSamples = numberOfSamples;
		this.description = description;
		this.flags = flags;
		this.descriptionIndex = descriptionIndex;
	}

	public String toString()
	{
		return getClass().getName() + "[time=" + time + 
			",duration=" + duration + 
			",offset=" + offset + 
			",size=" + size + 
			",numSamples=" + numberOfSamples + 
			",flags=" + flags + 
			",description=" + description + 
			",descriptionIndex=" + descriptionIndex + "]";
	}
}

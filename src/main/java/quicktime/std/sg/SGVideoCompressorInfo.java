/*
 * Carries the five values read by SGVideoChannel.getCompressor in public fields that callers may
 * read or change.
 */
package quicktime.std.sg;

/**
 * To be used for storing reply arguments.
 *
 */

public class SGVideoCompressorInfo 
{
  public int mDepth;            
  public int mCompressor;       
  public int mSpatialQuality;   
  public int mTemporalQuality;  
  public int mKeyFrameRate;     

  /**
   * Package-private, so only this package creates instances; arguments are stored unchanged.
   */
  SGVideoCompressorInfo(int depth, int compressor, int spatialQuality, int temporalQuality, int keyFrameRate)
  {
    this.mDepth = depth;           
    this.mCompressor = compressor;       
    this.mSpatialQuality = spatialQuality;   
    this.mTemporalQuality = temporalQuality;  
    this.mKeyFrameRate = keyFrameRate;     
  }  
}

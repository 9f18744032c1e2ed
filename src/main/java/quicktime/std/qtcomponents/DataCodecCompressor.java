package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.util.QTPointerRef;

/**
 * This encapsulates a stateless, in-place, error free data codec.
 *
 * This class wraps the component which compresses a particular data format.
 * If a session of the data codec is to be compressed/decompressed in chunks
 * all chunks except possibly the first must begin with a 2-byte unsigned
 * big-endian sequence number which increments by one with each chunk.
 * Since some data types (ASCII text data, for example) are not binary-safe,
 * a data codec may escape or encode the entire buffer in ways that can't be represented by
 * a single set of flags, making in-place operation impossible. Because of these
 * two restrictions, some codecs may not operate on data in independent chunks.
 *
 * Some data codecs, notably those which compress with PPP stateful compression
 * protocols, are stateful, which means that they must decompress data in the
 * same order it was compressed.  Parallel processing of such data codecs is
 * probably not a good idea.
 *
 * Note: Since data for compression and decompression are presented to the data
 * codec in place and data buffers are likely to be different from chunk to
 * chunk, the data codec must be "reset" between each decompress operation for
 * the codec. Every call to DataCodecDecompress/DCompress must reset the state
 * of the data codec.
 */
public class DataCodecCompressor extends Component implements QuickTimeLib
{
	static
	{
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(DataCodecCompressor.class);
	}

	/**
	   Instantiates a <code>DataCodecCompressor</code> object.
	*/
	public DataCodecCompressor(int type) throws QTException
	{
		// The type code comes first and the subtype second here; the ComponentIdentifier
		// constructor takes its two arguments in the opposite order.
		super(1684238189 /* 'dcom' */, type);
	}

	/**
	   Instantiates a <code>DataCodecCompressor</code> object.
	*/
	public DataCodecCompressor(ComponentIdentifier componentID) throws QTException
	{
		super(componentID, 1684238189 /* 'dcom' */);
	}

	/**
	   Compresses data.
	   @param dataIn a QTPointerRef which holds the data to compress.
	   @param dataOutPtr a QTPointerRef which receives the compressed data.
	   @return a DataCodecInfo object which describes the result of compression.
	*/
	public DataCodecInfo compress(QTPointerRef dataIn, QTPointerRef dataOutPtr) throws StdQTException
	{
		// One-element arrays serve as out parameters, and they are read only after checkError
		// passes, so a failed call never yields a DataCodecInfo.
		int[]	compressedSize = new int[1];
		int[]	flagsOut = new int[1];

		// Both buffer sizes come from the pointer refs, so dataOutPtr must already be allocated
		// for the output; getCompressBufferSize gives that size for a given input size.
		StdQTException.checkError(DataCodecCompress(_ID(), ID(dataIn), dataIn.getSize(), ID(dataOutPtr), dataOutPtr.getSize(), compressedSize, flagsOut));
		return new DataCodecInfo(compressedSize[0], flagsOut[0]);
	}

	/**
	   Returns the maximum buffer size used by the compressor.
	   @param dataSize the size of the uncompressed data buffer
	   @return the size of buffer required for compression
	 */
	public int getCompressBufferSize(int dataSize) throws StdQTException
	{
		// The native call fills slot zero with the required size; a failing call throws before the
		// default of zero could be returned.
		int[]	compressionBufferSizep	= new int[1];
		StdQTException.checkError(DataCodecGetCompressBufferSize(_ID(), dataSize, compressionBufferSizep));
		return compressionBufferSizep[0];
	}

	private static native int DataCodecCompress(int id, int dataIn, int dataInSize, int dataOut, int dataOutDSize, int[] compressSizePtr, int[] flagsOut);

	private static native int DataCodecGetCompressBufferSize(int id, int dataSize, int[] compressionBufferSizePtr);
}

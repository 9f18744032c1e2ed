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
 * This class wraps the component which decompresses a particular data format.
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
public class DataCodecDecompressor extends Component implements QuickTimeLib
{
	static
	{
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(DataCodecDecompressor.class);
	}

	/**
	   Instantiates a <code>DataCodecDecompressor</code> object.
	*/
	public DataCodecDecompressor(int type) throws QTException
	{
		// Same type code as the ComponentIdentifier constructor below, but passed first here and
		// second there.
		super(1684301155 /* 'ddec' */, type);
	}

	/**
	   Instantiates a <code>DataCodecDecompressor</code> object.
	 */
	public DataCodecDecompressor(ComponentIdentifier componentID) throws QTException
	{
		super(componentID, 1684301155 /* 'ddec' */);

	}

	/**
	   Decompresses data.
	   @param compressedDataIn a QTPointerRef which holds the data to decompress.
	   @param decompressedDataOut a QTPointerRef which will hold the decompressed data.
	   The buffer must be large enough to receive the decompressed data.
	*/
	public void decompress(QTPointerRef compressedDataIn, QTPointerRef decompressedDataOut) throws StdQTException
	{
		// Sizes are taken from the refs, so the whole output ref is the space offered to the
		// codec; this method does not report how many bytes were written.
		StdQTException.checkError(DataCodecDecompress(_ID(), ID(compressedDataIn), compressedDataIn.getSize(),
		                                              ID(decompressedDataOut), decompressedDataOut.getSize()));
	}

	private static native int DataCodecDecompress(int id, int dataIn, int dataInSize, int dataOut, int dataOutSize);
}

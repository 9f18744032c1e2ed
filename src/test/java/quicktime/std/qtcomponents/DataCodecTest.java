/*
 * Compresses 4000 bytes of a repeating pattern with the 'zlib' data codec, decompresses them into
 * a buffer of the original size, and checks that the bytes match. It then gives the decompressor
 * uncompressed bytes and expects error -8969.
 */
package quicktime.std.qtcomponents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import quicktime.InSession;
import quicktime.std.StdQTException;
import quicktime.util.QTPointer;
import quicktime.util.QTUtils;

/** The 'zlib' data codec. */
public class DataCodecTest extends InSession {
	@Test
	public void zlibRoundTrip() throws Exception {
		byte[] data = new byte[4000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i % 7);
		DataCodecCompressor c = new DataCodecCompressor(QTUtils.toOSType("zlib"));
		QTPointer packed = new QTPointer(c.getCompressBufferSize(data.length), true);
		DataCodecInfo info = c.compress(new QTPointer(data), packed);
		assertTrue(info.getCompressedSize() < data.length / 10);

		// Only the compressed bytes are copied into a pointer of exactly that size, so the
		// decompressor sees none of the spare space in packed.
		QTPointer in = new QTPointer(info.getCompressedSize(), false), out = new QTPointer(data.length, true);
		in.copyFromArray(0, packed.getBytes(), 0, info.getCompressedSize());
		DataCodecDecompressor d = new DataCodecDecompressor(QTUtils.toOSType("zlib"));
		d.decompress(in, out);
		assertArrayEquals(data, out.getBytes());
		try {
			// Plain data is not a zlib stream, so decompressing it fails.
			d.decompress(new QTPointer(data), out);
			fail();
		} catch (StdQTException e) {
			assertEquals(-8969, e.errorCode());
		}
	}
}

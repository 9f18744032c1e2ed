/*
 * Tests still-image compression through the QTImage static calls, checking that each codec type
 * round-trips its pixels, that buffers must hold the compressed data, and that convert, trim and
 * matrix-driven decompression keep the right area. Source images come from shapes(), and results
 * are checked pixel by pixel with differing(). The color, shapes and differing helpers are public
 * static, so ImageSequenceTest reuses them along with the codec type constants. Each test builds
 * its own GWorlds, so tests share no state beyond the session that InSession provides.
 */
package quicktime.std.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.qd.ColorTable;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd3d.camera.CameraDataTest;
import quicktime.util.ByteEncodedImage;
import quicktime.util.EncodedImage;
import quicktime.util.IntEncodedImage;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

/** Still images through the Image Compression Manager's codecs. */
public class ImageCompressionTest extends InSession {
	/**
	 * Codec types passed as cType; codecsAreFoundByTypeAndAnUnregisteredTypeIsNoCodecErr asserts
	 * that the codec name list holds exactly these three, in this order.
	 */
	static final int RAW = 0x72617720, JPEG = 0x6a706567, PNG = 0x706e6720;
	/**
	 * Rectangles here are built as (x, y, width, height), so this is a 64 x 48 area at the origin,
	 * and every buffer size below is 64 * 48 * 4 = 12288 bytes at 32 bits per pixel.
	 */
	private final QDRect bounds = new QDRect(0, 0, 64, 48);

	/** An RGBColor of 8-bit components. */
	public static QDColor color(int r, int g, int b) {
		// Multiplying by 257 stretches 0..255 onto 0..65535, because r * 257 = r * 256 + r and so
		// both bytes of the 16-bit component equal r; for example 160 gives 0xA0A0. That makes the
		// byte order of each pair irrelevant, and the six bytes are the red, green and blue
		// components in turn.
		byte[] c = { (byte)(r * 257), (byte)(r * 257 >> 8), (byte)(g * 257), (byte)(g * 257 >> 8), (byte)(b * 257), (byte)(b * 257 >> 8) };
		return QDColor.fromArray(c, 6);
	}

	/** A 64 x 48 GWorld with a red rectangle, a blue oval and a green line on white. */
	public static QDGraphics shapes(QDRect bounds) throws QTException {
		QDGraphics g = new QDGraphics(bounds);
		g.setForeColor(color(255, 0, 0));
		g.paintRect(new QDRect(4, 4, 30, 20));
		g.setForeColor(color(0, 0, 255));
		g.paintOval(new QDRect(20, 10, 40, 30));
		g.setForeColor(color(0, 160, 0));
		// A line from the bottom-left pixel (0, 47) to the top-right pixel (63, 0) crosses both
		// earlier shapes, so the image has diagonal edges as well as straight ones.
		g.moveTo(0, 47);
		g.lineTo(63, 0);
		return g;
	}

	/** Counts the pixels of an area that differ between two ports. */
	public static int differing(QDGraphics a, int ax, int ay, QDGraphics b, int bx, int by, int w, int h) throws QTException {
		int n = 0;
		// Each pixel (ax + x, ay + y) of a is compared with (bx + x, by + y) of b, so the two
		// areas may sit at different offsets, as in the trim and matrix tests; all six bytes of
		// the RGB color must match for the pixel to count as equal.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (!java.util.Arrays.equals(a.getCPixel(ax + x, ay + y).getRGBColor(), b.getCPixel(bx + x, by + y).getRGBColor()))
					n++;
		return n;
	}

	/**
	 * Compresses the whole 64 x 48 source at quality 1023 into data, decompresses it into a fresh
	 * GWorld, and then checks either an exact copy (lossless) or a lossy one that differs
	 * somewhere, stays above 0.8 similarity and is smaller than 12288 bytes.
	 */
	private void roundTrip(QDGraphics src, int cType, EncodedImage data, boolean lossless) throws QTException {
		ImageDescription desc = QTImage.compress(src, bounds, 1023, cType, data);
		assertEquals(cType, desc.getCType());
		assertEquals(64, desc.getWidth());
		// The size that QTImage reports for the compressed bytes must match the data size that the
		// description records.
		assertEquals(desc.getDataSize(), QTImage.getCompressedSize(desc, data));
		QDGraphics dst = new QDGraphics(bounds);
		QTImage.decompress(data, desc, dst, bounds, 0);
		int differing = differing(src, 0, 0, dst, 0, 0, 64, 48);
		// For lossless codecs the similarity must be exactly 1; for the lossy case it must lie
		// strictly between 0.8 and 1.
		float similarity = QTImage.getSimilarity(src, bounds, desc, data);
		if (lossless) {
			assertEquals(0, differing);
			assertEquals(1f, similarity, 0f);
		} else {
			assertTrue(differing > 0);
			assertTrue(similarity < 1f && similarity > 0.8f);
			assertTrue(desc.getDataSize() < 64 * 48 * 4);
		}
	}

	@Test
	public void rawAndPngGiveTheSamePixelsBackAndJpegSmallerDataOfLessSimilarity() throws QTException {
		QDGraphics src = shapes(bounds);
		// The PNG upper bound sizes the PNG buffer and the JPEG buffer, while the RAW bound must
		// equal exactly 4 bytes for each of the 3072 pixels.
		int max = QTImage.getMaxCompressionSize(src, bounds, 32, 1023, PNG, CodecComponent.anyCodec);
		assertEquals(64 * 48 * 4, QTImage.getMaxCompressionSize(src, bounds, 32, 1023, RAW, CodecComponent.anyCodec));
		roundTrip(src, RAW, RawEncodedImage.fromQTHandle(new QTHandle(64 * 48 * 4, true)), true);
		roundTrip(src, PNG, new ByteEncodedImage(max), true);
		// IntEncodedImage is sized in ints, so max / 4 + 1 rounds the byte count up; for example a
		// max of 12290 gives 3073 ints, which is 12292 bytes.
		roundTrip(src, JPEG, new IntEncodedImage(max / 4 + 1), false);
	}

	@Test
	public void anIntCopyOfRawDataDecompressesTheSame() throws QTException {
		QDGraphics src = shapes(bounds), dst = new QDGraphics(bounds);
		RawEncodedImage raw = RawEncodedImage.fromQTHandle(new QTHandle(64 * 48 * 4, true));
		// Compresses at quality 0, then copies the RAW bytes into an int-backed image of the same
		// byte size; decompressing that copy must give the source pixels back unchanged.
		ImageDescription desc = QTImage.compress(src, bounds, 0, RAW, raw);
		IntEncodedImage ints = new IntEncodedImage(raw);
		assertEquals(raw.getSize(), ints.getSize());
		QTImage.decompress(ints, desc, dst, bounds, 0);
		assertEquals(0, differing(src, 0, 0, dst, 0, 0, 64, 48));
	}

	@Test
	public void compressedDataMustFitItsBuffer() throws QTException {
		try {
			// The buffer is one byte smaller than the 12288 bytes that RAW needs, so the
			// compression is expected to fail with error code -50 rather than write past the
			// buffer.
			QTImage.compress(shapes(bounds), bounds, 1023, RAW, new ByteEncodedImage(64 * 48 * 4 - 1));
			fail();
		} catch (QTException e) {
			assertEquals(-50, e.errorCode());
		}
	}

	@Test
	public void convertAndTrimKeepThePixelsOfTheirArea() throws QTException {
		QDGraphics src = shapes(bounds);
		ByteEncodedImage raw = new ByteEncodedImage(64 * 48 * 4), png = new ByteEncodedImage(64 * 48 * 4), trimmed = new ByteEncodedImage(64 * 48 * 4);
		ImageDescription rawDesc = QTImage.compress(src, bounds, 0, RAW, raw);
		// Converts the RAW data to PNG at depth 32 and quality 1023, with no color table, and the
		// new description must carry the PNG type.
		ImageDescription pngDesc = QTImage.convert(rawDesc, raw, 32, null, 0, 1023, PNG, CodecComponent.anyCodec, png);
		assertEquals(PNG, pngDesc.getCType());
		// Trims the PNG data to the 30 x 20 area at (10, 8); the assertions show that the call
		// rewrites the width and height held in pngDesc itself.
		QTImage.trim(pngDesc, png, trimmed, new QDRect(10, 8, 30, 20));
		assertEquals(30, pngDesc.getWidth());
		assertEquals(20, pngDesc.getHeight());
		QDGraphics dst = new QDGraphics(new QDRect(0, 0, 30, 20));
		// The trimmed image is decompressed at the origin of a 30 x 20 port, so its pixel (0, 0)
		// must equal source pixel (10, 8).
		QTImage.decompress(trimmed, pngDesc, dst, new QDRect(0, 0, 30, 20), 0);
		assertEquals(0, differing(src, 10, 8, dst, 0, 0, 30, 20));
	}

	@Test
	public void fDecompressDrawsThroughItsMatrix() throws QTException {
		QDGraphics src = shapes(bounds);
		ByteEncodedImage png = new ByteEncodedImage(64 * 48 * 4);
		ImageDescription desc = QTImage.fCompress(src, bounds, 32, 1023, PNG, CodecComponent.anyCodec, null, 0, png);
		QDGraphics dst = new QDGraphics(new QDRect(0, 0, 100, 100));
		Matrix m = new Matrix();
		m.translate(20, 30);
		// The matrix shifts the image by (20, 30) inside a 100 x 100 port, so the 64 x 48 image
		// ends at (84, 78) and fits entirely; the source is then compared with the port area
		// starting at (20, 30).
		QTImage.fDecompress(png, desc, dst, null, m, 0, null, null, null, 0, null);
		assertEquals(0, differing(src, 0, 0, dst, 20, 30, 64, 48));
	}

	@Test
	public void codecsAreFoundByTypeAndAnUnregisteredTypeIsNoCodecErr() throws QTException {
		// The list must hold three codecs; for each one, a compressor search by its type must
		// return the list's own component, and a decompressor must be found for the same type.
		CodecNameList list = new CodecNameList(1);
		assertEquals(3, list.getCount());
		int[] types = new int[3];
		for (int i = 0; i < 3; i++) {
			types[i] = list.getNth(i).getCType();
			Compressor c = Compressor.findCodec(types[i], CodecComponent.anyCodec);
			assertEquals(list.getNth(i).getCodecComponent(), c);
			assertTrue(Decompressor.findCodec(types[i], CodecComponent.anyCodec) != null);
		}
		assertArrayEquals(new int[] { RAW, JPEG, PNG }, types);
		assertEquals("PNG", new CodecInfo(PNG, CodecComponent.anyCodec).getTypeName());
		try {
			// A type that no codec is registered for fails with error -8961, both from the direct
			// codec search and from compress.
			Compressor.findCodec(0x78787878, CodecComponent.anyCodec);
			fail();
		} catch (QTException e) {
			assertEquals(-8961, e.errorCode());
		}
		try {
			QTImage.compress(shapes(bounds), bounds, 0, 0x78787878, new ByteEncodedImage(16));
			fail();
		} catch (QTException e) {
			assertEquals(-8961, e.errorCode());
		}
	}

	@Test
	public void aCodecInfoReadsBackFromAnObjectStreamWithItsMinimumSize() throws Exception {
		// The CodecInfo is passed through CameraDataTest.throughAStream, and the minimum width and
		// height of 1 must survive the trip.
		CodecInfo back = (CodecInfo)CameraDataTest.throughAStream(new CodecInfo(PNG, CodecComponent.anyCodec));
		assertEquals(1, back.getMinimumHeight());
		assertEquals(1, back.getMinimumWidth());
	}

	@Test
	public void imageDescriptionMakesItsGWorldOfItsDepthKeepsAColorTableAndKnowsItsPixelFormat() throws QTException {
		ImageDescription desc = ImageDescription.getJavaDefaultPixelDescription(40, 30);
		// The GWorld built from the description at depth 32 takes the description's 40 x 30 size
		// and a pixel size of 32.
		QDGraphics g = desc.newGWorld(32);
		assertEquals(40, g.getPortRect().getWidth());
		assertEquals(30, g.getPortRect().getHeight());
		assertEquals(32, g.getPixMap().getPixelSize());
		desc.setDepth(1);
		// Once the depth is 1, a GWorld built from the description gets a color table whose ctSize
		// is 1; that table is then stored in the description, and a clone must still carry it.
		ColorTable table = new QDGraphics(desc, 0).getPixMap().getColorTable();
		assertEquals(1, table.getCtSize());
		desc.setCTable(table);
		assertEquals(1, ((ImageDescription)desc.clone()).getCTable().getCtSize());
		assertTrue(ICMPixelFormatInfo.isValidPixelFormat(QDGraphics.kDefaultPixelFormat));
		assertTrue(!ICMPixelFormatInfo.isValidPixelFormat(0x78787878));
		ICMPixelFormatInfo info = ICMPixelFormatInfo.getPixelFormatInfo(QDGraphics.kDefaultPixelFormat);
		// Registers the default pixel format's info under another format code; reading that code
		// back must give identical bytes.
		ICMPixelFormatInfo.setPixelFormatInfo(0x61626364, info);
		assertArrayEquals(info.getBytes(), ICMPixelFormatInfo.getPixelFormatInfo(0x61626364).getBytes());
	}
}

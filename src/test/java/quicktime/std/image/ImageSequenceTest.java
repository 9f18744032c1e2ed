/*
 * Tests frame sequences: a CSequence compresses successive frames and a DSequence decompresses
 * them into a destination port. The tests cover key frames against difference frames, concurrent
 * sequence creation, matrix and mask placement, frames scheduled on a time base, and the lifetime
 * of a data source. They reuse the color, shapes, differing and codec constants from
 * ImageCompressionTest. Each DSequence is built from the ImageDescription that its compressor or
 * QTImage.compress produced, so the description must exist before the decompressor.
 */
package quicktime.std.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.qd.SetGWorld;
import quicktime.std.clocks.TimeBase;
import quicktime.std.movies.Movie;
import quicktime.util.ByteEncodedImage;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

/** Frames compressed by a CSequence and decompressed by a DSequence. */
public class ImageSequenceTest extends InSession {
	private final QDRect bounds = new QDRect(0, 0, 64, 48);

	@Test
	public void eachFrameComesBackInTurn() throws QTException {
		QDGraphics src = new QDGraphics(bounds), dst = new QDGraphics(bounds);
		// The arguments give depth 32, PNG, spatial and temporal quality 1023, a key frame rate of
		// 2, no color table and no flags.
		CSequence cs = new CSequence(src, bounds, 32, ImageCompressionTest.PNG, CodecComponent.anyCodec, 1023, 1023, 2, null, 0);
		// The buffer is sized by the sequence's own maximum compression size for src, and it is
		// reused for every frame.
		RawEncodedImage data = RawEncodedImage.fromQTHandle(new QTHandle(cs.getMaxCompressionSize(src), true));
		DSequence ds = new DSequence(cs.getDescription(), dst, null, null, null, 0, 768, CodecComponent.anyCodec);
		int[][] colors = { { 255, 0, 0 }, { 0, 255, 0 }, { 0, 0, 255 } };
		int[] similarities = new int[3];
		for (int i = 0; i < 3; i++) {
			src.setForeColor(ImageCompressionTest.color(colors[i][0], colors[i][1], colors[i][2]));
			// Rectangles in a new color are painted onto the same source each time, so each frame
			// contains the previous one plus a new area; a difference frame therefore has
			// something to build on.
			src.paintRect(new QDRect(i * 10, i * 5, 20, 20));
			CompressedFrameInfo info = cs.compressFrame(src, bounds, 0, data);
			assertEquals(cs.getDescription().getDataSize(), info.getDataSize());
			// Frames 0 and 2 must report similarity 0 and frame 1 a nonzero value, matching the
			// key frame rate of 2 given above.
			similarities[i] = info.getSimilarity();
			ds.decompressFrameS(data, 0);
			assertEquals(0, ImageCompressionTest.differing(src, 0, 0, dst, 0, 0, 64, 48));
		}
		assertEquals(3, cs.getFrameNumber());
		// After three frames, the compressor's previous buffer must hold exactly the last source
		// image.
		assertEquals(0, ImageCompressionTest.differing(src, 0, 0, cs.prevBuffer(), 0, 0, 64, 48));
		assertEquals(0, similarities[0]);
		assertTrue(similarities[1] != 0);
		assertEquals(0, similarities[2]);
	}

	@Test
	public void sequencesBegunOnTwoThreadsAtOnceEachKeepTheirOwnDescription() throws Exception {
		QDGraphics src = new QDGraphics(bounds);
		// Makes src the current GWorld for the test and restores the earlier one at the end
		// through reset().
		SetGWorld current = new SetGWorld(src);
		int[] mismatched = new int[2];
		Throwable[] failed = new Throwable[2];
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			// A per-thread copy of t for the lambda; thread 0 uses width 16 and thread 1 width 32,
			// so each thread can detect a description carrying the other thread's width.
			int i = t;
			threads[t] = new Thread(() -> {
				try {
					QDRect r = new QDRect(0, 0, 16 + 16 * i, 16);
					for (int n = 0; n < 300; n++)
						if (new CSequence(src, r, 32, ImageCompressionTest.RAW, CodecComponent.anyCodec, 512, 512, 1, null, 0).getDescription()
								.getWidth() != r.getWidth())
							mismatched[i]++;
				} catch (Throwable e) {
					// An exception thrown inside a thread would not fail the test, so it is stored
					// and asserted on the main thread after both joins.
					failed[i] = e;
				}
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		current.reset();
		// Both threads must have finished without any exception and without any of their 300
		// descriptions having the wrong width.
		assertArrayEquals(new Throwable[2], failed);
		assertArrayEquals(new int[2], mismatched);
	}

	@Test
	public void matrixScalesAFrameWithinTheMask() throws QTException {
		QDGraphics src = ImageCompressionTest.shapes(bounds);
		ByteEncodedImage data = new ByteEncodedImage(64 * 48 * 4);
		ImageDescription desc = QTImage.compress(src, bounds, 0, ImageCompressionTest.RAW, data);
		QDGraphics dst = new QDGraphics(new QDRect(0, 0, 128, 96));
		DSequence ds = new DSequence(desc, dst, null, null, null, 0, 768, CodecComponent.anyCodec);
		Matrix m = new Matrix();
		m.setSx(2);
		m.setSy(2);
		ds.setMatrix(m);
		// The matrix doubles the 64 x 48 frame to 128 x 96, but the mask lets only the top 128 x
		// 48 be drawn, which corresponds to source rows 0 through 23.
		ds.setMask(new Region(new QDRect(0, 0, 128, 48)));
		ds.decompressFrame(data, 0);
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 64; x++)
				assertArrayEquals(src.getCPixel(x, y).getRGBColor(), dst.getCPixel(2 * x + 1, 2 * y + 1).getRGBColor());
		// (20, 60) lies below the mask, so it must still be white, that is all six color bytes
		// 0xFF.
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1 }, dst.getCPixel(20, 60).getRGBColor());
		assertTrue(ds.ptInData(data, new QDPoint(100, 40)));
		// (100, 60) is inside the scaled image but outside the mask, so the data is not reported
		// as covering it, while (100, 40) inside the mask is.
		assertFalse(ds.ptInData(data, new QDPoint(100, 60)));
		assertTrue(ds.equivalentImageDescription(desc));
	}

	@Test
	public void aFrameWaitsUntilItsTimeBaseReachesItsTime() throws QTException {
		QDGraphics src = ImageCompressionTest.shapes(bounds), dst = new QDGraphics(bounds);
		ByteEncodedImage data = new ByteEncodedImage(64 * 48 * 4);
		DSequence ds = new DSequence(QTImage.compress(src, bounds, 0, ImageCompressionTest.RAW, data), dst, null, null, null, 0, 768,
				CodecComponent.anyCodec);
		TimeBase tb = new TimeBase();
		ds.setTimeBase(tb);
		ICMFrameTime when = new ICMFrameTime();
		when.setValue(300);
		// A frame time of 300 at scale 600, which is half a second on the time base.
		when.setScale(600);
		ds.decompressFrameWhen(data, 0, when);
		Movie.taskAll(0);
		// The time base is still at its start, so after tasking the frame must remain pending and
		// the destination must not match the source yet.
		assertTrue(ds.busy());
		assertTrue(ImageCompressionTest.differing(src, 0, 0, dst, 0, 0, 64, 48) > 0);
		// Moving the time base to the frame's time and tasking again lets the frame draw, which
		// clears the busy state.
		tb.setValue(300, 600);
		Movie.taskAll(0);
		assertFalse(ds.busy());
		assertEquals(0, ImageCompressionTest.differing(src, 0, 0, dst, 0, 0, 64, 48));
		dst.eraseRect(bounds);
		// The time base already stands at the frame's time, so this second request draws at once,
		// without any tasking.
		ds.decompressFrameWhen(data, 0, when);
		assertEquals(0, ImageCompressionTest.differing(src, 0, 0, dst, 0, 0, 64, 48));
	}

	@Test
	public void aDataSourceTakesDataUntilDisposed() throws QTException {
		QDGraphics src = ImageCompressionTest.shapes(bounds);
		ByteEncodedImage data = new ByteEncodedImage(64 * 48 * 4);
		DSequence ds = new DSequence(QTImage.compress(src, bounds, 0, ImageCompressionTest.RAW, data), new QDGraphics(bounds), null, null,
				null, 0, 768, CodecComponent.anyCodec);
		ImageSequenceDataSource source = new ImageSequenceDataSource(ds, 0x696d6167, 1, null);
		// Creating a source with the same sequence, type and number again must yield the same
		// underlying object, as compared by ID.
		assertEquals(QTObject.ID(source), QTObject.ID(new ImageSequenceDataSource(ds, 0x696d6167, 1)));
		source.setSourceData(data);
		source.changedSourceData();
		// After dispose, creating that same source again fails with error -50.
		source.dispose();
		try {
			new ImageSequenceDataSource(ds, 0x696d6167, 1);
			fail();
		} catch (QTException e) {
			assertEquals(-50, e.errorCode());
		}
	}
}

/*
 * Records QuickDraw drawing into a Pict and checks that playing it back, at the same size or twice
 * the size, gives the same pixels as drawing directly, that it survives a file write and read, and
 * that a trimmed draw keeps to its region. The second test checks the error codes for drawing an
 * open picture, opening two at once and drawing an empty one, along with thumbnails and
 * compression. drawings is the shared script, scaled by s so the doubled playback can be compared
 * pixel for pixel.
 */
package quicktime.qd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

import quicktime.QTException;

public class PictTest extends QDTest {
	/** Draws a red rect, a framed oval, a line, a round rect, an arc, a polygon and a region, each scaled by s. */
	static void drawings(QDGraphics g, int s) throws QTException {
		// The pen grows with the scale so that lines and frames at s = 2 match the picture scaled
		// up.
		g.penSize(s, s);
		g.setForeColor(color(RED));
		g.paintRect(new QDRect(2 * s, 2 * s, 10 * s, 6 * s));
		g.setForeColor(color(BLACK));
		g.frameOval(new QDRect(15 * s, 4 * s, 20 * s, 12 * s));
		g.moveTo(0, 29 * s);
		g.lineTo(39 * s, 20 * s);
		g.frameRoundRect(new QDRect(2 * s, 10 * s, 10 * s, 8 * s), 4 * s, 4 * s);
		g.paintArc(new QDRect(30 * s, 0, 10 * s, 10 * s), 90, 180);
		// The polygon records the moveTo and lineTo calls made until close, and paintPoly then
		// fills that outline.
		Polygon p = new Polygon(g);
		g.moveTo(20 * s, 20 * s);
		g.lineTo(25 * s, 25 * s);
		g.lineTo(15 * s, 25 * s);
		p.close();
		g.paintPoly(p);
		// Two 2 x 2 squares overlapping by one pixel, joined into one region.
		g.paintRgn(new Region(new QDRect(36 * s, 26 * s, 2 * s, 2 * s)).union(new QDRect(37 * s, 25 * s, 2 * s, 2 * s)));
	}

	@Test
	public void aPictureWrittenToAFileAndReadBackDrawsTheSameShapesAtTwiceTheSize() throws QTException, IOException {
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 40, 30));
		Pict pict = Pict.open(g, new OpenCPicParams(new QDRect(0, 0, 40, 30)));
		assertTrue(pict.isOpen());
		drawings(g, 1);
		pict.close();
		assertFalse(pict.isOpen());
		// While the picture records, nothing reaches the port, so all 1200 pixels stay white.
		assertEquals("the pen is hidden while the picture is open", 40 * 30, count(pixels(g), WHITE));
		assertEquals(40, pict.getPictFrame().getWidth());
		File f = File.createTempFile("pict", ".pict");
		f.deleteOnExit();
		pict.writeToFile(f);
		// The file holds 512 bytes ahead of the picture data.
		assertEquals(512 + pict.getSize(), f.length());
		Pict read = Pict.fromFile(f);
		QDGraphics big = new QDGraphics(new QDRect(0, 0, 80, 60)), direct = new QDGraphics(new QDRect(0, 0, 80, 60));
		read.draw(big, new QDRect(0, 0, 80, 60));
		drawings(direct, 2);
		int[][] p = pixels(big);
		// The 10 x 6 red rect doubled is 20 x 12 = 240 pixels.
		assertEquals(20 * 12, count(p, RED));
		assertArrayEquals(pixels(direct), p);
		// g was left blank by the recording, so playing the picture into it must match a fresh
		// port drawn directly.
		pict.draw(g, new QDRect(0, 0, 40, 30));
		g.penNormal();
		QDGraphics same = new QDGraphics(new QDRect(0, 0, 40, 30));
		drawings(same, 1);
		assertArrayEquals(pixels(same), pixels(g));
		QDGraphics trimmed = new QDGraphics(new QDRect(0, 0, 40, 30));
		// The region keeps x 0 to 9 of the port.
		read.drawTrimmed(trimmed, new QDRect(0, 0, 40, 30), new Region(new QDRect(0, 0, 10, 30)), 0);
		p = pixels(trimmed);
		// The red rect covers x 2 to 11, so 8 of its columns and all 6 rows fall in the region.
		assertEquals(8 * 6, count(p, RED));
		for (int y = 0; y < 30; y++)
			for (int x = 10; x < 40; x++)
				assertEquals("trimmed", WHITE, p[y][x]);
	}

	@Test
	public void aPictureIsDrawnOnlyWhenClosedAndWhole() throws QTException, IOException {
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 10, 10));
		Pict pict = Pict.open(g, new OpenCPicParams(new QDRect(0, 0, 10, 10)));
		try {
			// Drawing a picture that is still open fails with the asserted error code.
			pict.draw(g, new QDRect(0, 0, 10, 10));
			fail("drawn while open");
		} catch (QDException e) {
			assertEquals(-9, e.errorCode());
		}
		try {
			// A second picture cannot be opened while one is open.
			Pict.open(g, new OpenCPicParams(new QDRect(0, 0, 10, 10)));
			fail("two open");
		} catch (QDException e) {
			assertEquals(-9, e.errorCode());
		}
		// null paints the whole port rect, which is recorded as a black fill.
		g.paintRect(null);
		pict.close();
		Pict small = pict.makeThumbnail(5);
		assertEquals(5, small.getPictFrame().getWidth());
		Pict raw = pict.compress(0, 0), fraw = pict.fCompress(0, 0, 0, 32, 0, 0);
		// Compressing the one-fill picture into pixel data makes it larger than the recorded
		// command.
		assertTrue(raw.getSize() > pict.getSize());
		raw.draw(g, new QDRect(0, 0, 10, 10));
		assertEquals(100, count(pixels(g), BLACK));
		// compress and fCompress with these arguments yield the same bytes.
		assertArrayEquals(raw.getBytes(), fraw.getBytes());
		assertEquals(pict.getSize(), pict.toEncodedImage().getSize());
		File f = File.createTempFile("empty", ".pict");
		f.deleteOnExit();
		// A file of the 512-byte header and ten zero bytes, which drawing must reject with the
		// asserted code.
		java.nio.file.Files.write(f.toPath(), new byte[512 + 10]);
		try {
			Pict.fromFile(f).draw(g, new QDRect(0, 0, 10, 10));
			fail("an empty picture drawn");
		} catch (QDException e) {
			assertEquals(-11005, e.errorCode());
		}
	}
}

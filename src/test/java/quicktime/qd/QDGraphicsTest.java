/*
 * Checks QuickDraw drawing into offscreen ports pixel by pixel with the pixels, count and rgb
 * helpers of QDTest: filled and framed shapes, pen size and position, erase and invert, clipping,
 * arcs, polygons, port formats and making a port current. Each test builds a fresh port, draws,
 * and compares counts of black, white or red pixels with values worked out from the shapes'
 * geometry. A change in how edges or pens are rasterised therefore shows up as a count off by a
 * few pixels.
 */
package quicktime.qd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import quicktime.QTException;
import quicktime.QTObject;

public class QDGraphicsTest extends QDTest {
	@Test
	public void aRedRectAFramedOvalAndALineSetTheirPixelsAndNothingElse() throws QTException {
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 100, 80));
		assertTrue(g.isOffscreen());
		assertEquals(32, g.getPixMap().getPixelSize());
		assertEquals(100, g.getPortRect().getWidth());
		g.setForeColor(color(RED));
		// QDRect takes x, y, width, height here, so the rect covers x 10 to 29 and y 10 to 24.
		g.paintRect(new QDRect(10, 10, 20, 15));
		assertEquals(RED, rgb(g.getForeColor()));
		g.setForeColor(color(BLACK));
		g.frameOval(new QDRect(40, 20, 40, 30));
		g.moveTo(0, 79);
		g.lineTo(30, 49);
		int[][] p = pixels(g);
		assertEquals(20 * 15, count(p, RED));
		for (int y = 10; y < 25; y++)
			assertEquals(RED, rgb(g.getCPixel(29, y)));
		// The right edge is exclusive: x 30 is outside the 20-wide rect.
		assertEquals(WHITE, rgb(g.getCPixel(30, 10)));
		int oval = 0;
		for (int y = 20; y < 50; y++)
			for (int x = 40; x < 80; x++)
				if (p[y][x] == BLACK) {
					oval++;
					// The oval spans x 40 to 79 and y 20 to 49, so x mirrors to 119 - x and y to
					// 69 - y.
					assertEquals("mirrored left-right", BLACK, p[y][119 - x]);
					assertEquals("mirrored top-bottom", BLACK, p[69 - y][x]);
				}
		for (int i = 0; i < 30; i++) {
			// From (0, 79) to (30, 49) the line rises one row per column, 31 pixels with both
			// ends.
			assertEquals("one pixel per step of the line", BLACK, p[79 - i][i]);
			assertEquals(WHITE, p[79 - i][i + 1]);
		}
		// The oval's leftmost pixel is in row 34 and its topmost in column 59.
		assertEquals(BLACK, p[34][40]);
		assertEquals(BLACK, p[20][59]);
		// The line and the oval share no pixel, so their counts add up.
		assertEquals(31 + oval, count(p, BLACK));
		// Every pixel is red, black or white: 8000 less the 300 red and the black.
		assertEquals(100 * 80 - 300 - 31 - oval, count(p, WHITE));
	}

	@Test
	public void framesHangThePenInsideAndEraseAndInvertUseTheBackColourAndFlip() throws QTException {
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 30, 20));
		g.penSize(3, 2);
		// A 3 x 2 pen hangs inside the 10 x 8 frame and leaves a 4 x 4 hole: 80 - 16 = 64 black
		// pixels.
		g.frameRect(new QDRect(5, 5, 10, 8));
		assertEquals(10 * 8 - 4 * 4, count(pixels(g), BLACK));
		g.penNormal();
		g.frameRect(new QDRect(20, 0, 5, 5));
		// A 5 x 5 frame with a 1-pixel pen has 25 - 9 = 16 pixels.
		assertEquals(16, count(pixels(g), BLACK) - 64);
		g.moveTo(25, 15);
		g.move(2, 2);
		// A zero-length line still sets the pixel under the pen, which move had shifted to (27,
		// 17).
		g.line(0, 0);
		assertEquals(BLACK, rgb(g.getCPixel(27, 17)));
		assertEquals(64 + 16 + 1, count(pixels(g), BLACK));
		g.setBackColor(color(RED));
		// eraseRect fills with the back colour: 4 x 2 = 8 red pixels.
		g.eraseRect(new QDRect(0, 15, 4, 2));
		assertEquals(8, count(pixels(g), RED));
		g.invertOval(new QDRect(0, 0, 30, 20));
		// Inverting the same oval twice leaves the port as it was.
		g.invertOval(new QDRect(0, 0, 30, 20));
		// null inverts the whole port's round rect: black turns white, white black, red its
		// complement 0x00ffff, and the rounded corner at (0, 0) stays white.
		g.invertRoundRect(null, 8, 8);
		int[][] p = pixels(g);
		assertEquals(BLACK, p[10][0]);
		assertEquals(WHITE, p[6][6]);
		assertEquals(0x00ffff, p[16][1]);
		assertEquals(WHITE, p[0][0]);
		g.setCPixel(3, 3, color(RED));
		assertEquals(RED, rgb(g.getCPixel(3, 3)));
	}

	@Test
	public void nothingIsDrawnOutsideTheClip() throws QTException {
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 40, 40));
		// Only the 10 x 5 rect at (10, 10) can be drawn, so three overlapping fills give 50 black
		// pixels.
		g.clipRect(new QDRect(10, 10, 10, 5));
		g.paintRect(null);
		g.paintOval(null);
		g.paintArc(null, 0, 360);
		assertEquals(50, count(pixels(g), BLACK));
		assertEquals(50, g.getVisClipRgn().getBounds().getWidth() * g.getVisClipRgn().getBounds().getHeight());
		Region clip = g.getClip();
		// clipRect with no argument clips to the whole port, as the 40-wide bounds show.
		g.clipRect();
		assertEquals(40, g.getClip().getBounds().getWidth());
		g.setClip(new Region(new QDRect(0, 0, 2, 2)));
		// Within the 2 x 2 clip, the round rect with corners of 10 covers only one pixel.
		g.paintRoundRect(null, 10, 10);
		assertEquals(50 + 1, count(pixels(g), BLACK));
		g.setClip(clip);
		// Back on the earlier clip, erasing clears the 50 pixels but not the one pixel outside it.
		g.eraseRect(null);
		assertEquals(1, count(pixels(g), BLACK));
	}

	@Test
	public void arcsStartAtTwelveOClockAndGoClockwise() throws QTException {
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 20, 20));
		// Angles run in degrees clockwise from 12 o'clock, so 0 for 90 fills the top-right
		// quarter.
		g.paintArc(null, 0, 90);
		int[][] p = pixels(g);
		assertEquals(BLACK, p[2][12]);
		assertEquals(WHITE, p[2][7]);
		assertEquals(WHITE, p[17][12]);
		g.eraseArc(null, 0, 90);
		// From 180 for 90 degrees frames the bottom-left quarter with its curve alone: (2, 15) is
		// on the curve and (3, 15) inside it.
		g.frameArc(null, 180, 90);
		p = pixels(g);
		assertEquals(BLACK, p[15][2]);
		assertEquals(WHITE, p[15][3]);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 20; x++)
				assertTrue("only from 6 to 9 o'clock", p[y][x] == WHITE || y >= 10 && x < 10);
	}

	@Test
	public void aPolygonIsTheLinesDrawnWhileItIsOpen() throws QTException {
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 30, 30));
		Polygon poly = new Polygon(g);
		g.moveTo(0, 0);
		g.lineTo(10, 0);
		g.lineTo(10, 10);
		g.lineTo(0, 10);
		g.lineTo(0, 0);
		poly.close();
		// Lines drawn while the polygon is open are recorded, not painted.
		assertEquals(0, count(pixels(g), BLACK));
		// The size is 10 plus 4 for each of the five points.
		assertEquals(10 + 5 * 4, poly.getSize());
		assertEquals(10, poly.getBounds().getWidth());
		Polygon moved = poly.copy();
		moved.offset(15, 15);
		assertEquals(15, moved.getPolyBBox().getX());
		assertEquals(0, poly.getPolyBBox().getX());
		// Painting fills the 10 x 10 interior: 100 pixels.
		g.paintPoly(poly);
		assertEquals(100, count(pixels(g), BLACK));
		g.framePoly(moved);
		// The outline at (15, 15) covers 11 x 11 pixels at its edge, 40 in all.
		assertEquals(100 + 40, count(pixels(g), BLACK));
		g.invertPoly((Polygon)moved.clone());
		// Inverting the filled area of moved clears the 19 outline pixels of its top row and left
		// column and blackens the other 81.
		assertEquals(100 + 40 - 19 + 81, count(pixels(g), BLACK));
	}

	@Test
	public void portsAreMadeAndMadeCurrentAsAsked() throws QTException {
		QDGraphics mono = new QDGraphics(1, new QDRect(0, 0, 20, 10), 0);
		PixMap pm = mono.getPixMap();
		assertEquals(1, pm.getPixelSize());
		assertEquals(1, pm.getPixelFormat());
		// 20 one-bit pixels need 3 bytes, and the row is 4 bytes long.
		assertEquals(4, pm.getRowBytes());
		assertTrue(pm.isOffscreen());
		assertEquals(2, pm.getColorTable().getCtSize() + 1);
		assertEquals(32, QDGraphics.getPixelSize(QDGraphics.kDefaultPixelFormat));
		try {
			// A pixel format QuickDraw lacks fails with the asserted error code.
			new QDGraphics(0x41424344, new QDRect(0, 0, 5, 5));
			fail("a pixel format QuickDraw does not have");
		} catch (QDException e) {
			assertEquals(-157, e.errorCode());
		}
		QDGraphics g = new QDGraphics(new QDRect(5, 5, 10, 10));
		assertEquals(5, g.getBounds().getX());
		int before = QTObject.ID(QDGraphics.getPort());
		// SetGWorld makes g current, and reset restores the port that was current before.
		SetGWorld set = new SetGWorld(g);
		assertEquals(QTObject.ID(g), QTObject.ID(QDGraphics.getPort()));
		set.reset();
		assertEquals(before, QTObject.ID(QDGraphics.getPort()));
		// A thumbnail 4 wide of the 10 x 5 area keeps its 2:1 shape, so it is 2 high.
		Pict thumb = g.makeThumbnail(new QDRect(5, 5, 10, 5), 4);
		assertEquals(4, thumb.getPictFrame().getWidth());
		assertEquals(2, thumb.getPictFrame().getHeight());
	}
}

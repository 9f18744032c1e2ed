/*
 * Checks region set operations, bounds, sizes and hit tests against pixel counts. A region's
 * pixels are counted by testing each point of a 40 x 40 grid, so every expected count can be
 * worked out by hand from the rectangles or ovals involved. The oval test also paints regions into
 * a 32-bit port and reads its pixels back through QDTest.
 */
package quicktime.qd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;

import org.junit.Test;

import quicktime.QTException;

public class RegionTest extends QDTest {
	/** Counts the pixels of a region inside 0,0 .. 40,40. */
	static int pixels(Region r) {
		int n = 0;
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++)
				if (r.pointIn(new QDPoint(x, y)))
					n++;
		return n;
	}

	static void assertBounds(int x, int y, int w, int h, Region r) {
		QDRect b = r.getBounds();
		assertEquals(x + "," + y + " " + w + "x" + h, b.getX() + "," + b.getY() + " " + b.getWidth() + "x" + b.getHeight());
	}

	@Test
	public void setOperationsOnOverlappingRectsGiveTheirPixels() throws QTException {
		Region a = new Region(new QDRect(0, 0, 10, 10)), b = new Region();
		b.setRect(5, 5, new Dimension(10, 10));
		assertBounds(5, 5, 10, 10, b);
		// a spans 0..10 and b spans 5..15 on both axes, and they overlap in a 5 x 5 square: union
		// 100 + 100 - 25 = 175, xor 175 - 25 = 150, diff 100 - 25 = 75.
		Region union = a.union(b), sect = a.sect(b), xor = a.xor(b), diff = a.diff(b);
		assertBounds(0, 0, 15, 15, union);
		assertEquals(175, pixels(union));
		assertBounds(5, 5, 5, 5, sect);
		assertEquals(25, pixels(sect));
		assertBounds(0, 0, 15, 15, xor);
		assertEquals(150, pixels(xor));
		assertBounds(0, 0, 10, 10, diff);
		assertEquals(75, pixels(diff));
		assertEquals(10, sect.getSize());
		assertEquals(44, union.getSize());
		assertTrue(union.equalRgn(a.union(new QDRect(5, 5, 10, 10))));
		assertTrue(sect.equalRgn(a.sect(new QDRect(5, 5, 20, 20))));
		assertFalse(union.equalRgn(xor));
		assertTrue(union.diff(xor).equalRgn(sect));
		assertTrue(xor.rectIn(new QDRect(0, 0, 6, 6)));
		// This rectangle covers 6..9 on both axes, which lies inside the overlap that xor leaves
		// out.
		assertFalse(xor.rectIn(new QDRect(6, 6, 3, 3)));
		assertTrue(sect.xor(sect).empty());
	}

	@Test
	public void regionsOfOvalsArePaintedPixelForPixel() throws QTException {
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 40, 40));
		g.paintOval(new QDRect(0, 0, 20, 20));
		int oval = count(pixels(g), BLACK);
		try {
			new Region(g.getPixMap());
			fail("a region of 32-bit pixels");
		} catch (QDException e) {
			assertEquals(-148, e.errorCode());
		}
		// A 1-bit port is needed, because building a region from the 32-bit PixMap above fails.
		QDGraphics mono = new QDGraphics(1, new QDRect(0, 0, 40, 40));
		mono.paintOval(new QDRect(0, 0, 20, 20));
		Region disc = new Region(mono.getPixMap());
		assertEquals(oval, pixels(disc));
		assertBounds(0, 0, 20, 20, disc);
		g.eraseRect(null);
		g.paintRgn(disc);
		assertEquals(oval, count(pixels(g), BLACK));
		Region moved = (Region)disc.clone();
		moved.offset(10, 0);
		Region both = disc.union(moved);
		// The shifted copy overlaps the disc, so the union counts the overlap once: 2 * oval minus
		// the intersection.
		assertEquals(2 * oval - pixels(disc.sect(moved)), pixels(both));
		assertBounds(0, 0, 30, 20, both);
		assertEquals(pixels(disc.xor(moved)), pixels(both) - pixels(disc.sect(moved)));
		g.eraseRect(null);
		g.penNormal();
		g.frameRgn(both);
		g.eraseRgn(disc.diff(moved));
		Region inner = both.copy();
		inner.inset(1, 1);
		// Framing paints a one-pixel border, which is both minus its inset; erasing then clears
		// the border pixels lying in disc minus moved.
		assertEquals(pixels(both) - pixels(inner) - pixels(disc.diff(moved).diff(inner)),
				count(pixels(g), BLACK));
		// Mapping 40 x 40 onto 20 x 20 halves the coordinates, so 30 x 20 becomes 15 x 10.
		both.map(new QDRect(0, 0, 40, 40), new QDRect(0, 0, 20, 20));
		assertBounds(0, 0, 15, 10, both);
		both.setEmpty();
		assertTrue(both.empty());
		assertEquals(10, both.getSize());
	}
}

/*
 * Builds a sprite world that draws into a 64 x 48 port with a white background, and checks
 * layering, hit tests, moving sprites by matrix and removing them through the port's pixels. Each
 * sprite is a 16 x 16 square painted in a port, compressed to image data and placed by a
 * translation matrix.
 */
package quicktime.std.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.std.image.QTImage;
import quicktime.util.ByteEncodedImage;

/** Sprites drawn by layer through their matrices by a sprite world. */
public class SpriteWorldTest extends InSession {
	private static final byte[] RED = color(255, 0, 0), BLUE = color(0, 0, 255), WHITE = color(255, 255, 255);
	private QDGraphics dest;
	private SpriteWorld world;

	@Before
	public void open() throws QTException {
		QDRect r = new QDRect(0, 0, 64, 48);
		dest = new QDGraphics(r);
		world = new SpriteWorld(dest, new QDGraphics(r), QDColor.white, null);
	}

	private static byte[] color(int r, int g, int b) {
		// Each 8-bit component times 257 spreads over 16 bits, so 255 becomes 65535; both bytes of
		// a full or empty component are therefore equal, as in the colours read back.
		return new byte[] { (byte)(r * 257), (byte)(r * 257 >> 8), (byte)(g * 257), (byte)(g * 257 >> 8), (byte)(b * 257), (byte)(b * 257 >> 8) };
	}

	/** A sprite of a 16 x 16 square of a colour at x, y. */
	private Sprite square(byte[] color, int x, int y, int layer) throws QTException {
		QDRect r = new QDRect(0, 0, 16, 16);
		QDGraphics g = new QDGraphics(r);
		g.setForeColor(QDColor.fromArray(color, 6));
		g.paintRect(r);
		// 16 x 16 pixels of 4 bytes each fill 1024 bytes.
		ByteEncodedImage data = new ByteEncodedImage(16 * 16 * 4);
		ImageDescription desc = QTImage.compress(g, r, 0, 0x72617720, data);
		Matrix m = new Matrix();
		m.translate(x, y);
		return new Sprite(world, desc, data, m, true, layer);
	}

	private byte[] at(int x, int y) throws QTException {
		return dest.getCPixel(x, y).getRGBColor();
	}

	@Test
	public void frontLayerShowsWhereSpritesOverlapAndHitTestsFindEach() throws QTException {
		// Layer 2 is behind layer 1; the squares cover 10..26 and 18..34, so 12,12 is red only and
		// 20,20 lies in both.
		Sprite back = square(RED, 10, 10, 2), front = square(BLUE, 18, 18, 1);
		// Nothing shows until the world idles, so before that the port is still white.
		assertArrayEquals(WHITE, at(12, 12));
		assertTrue(world.idle(0) != 0);
		assertArrayEquals(RED, at(12, 12));
		assertArrayEquals(BLUE, at(20, 20));
		assertArrayEquals(WHITE, at(40, 40));
		assertEquals(QTObject.ID(front), QTObject.ID(world.hitTest(0, new QDPoint(20, 20))));
		assertEquals(QTObject.ID(back), QTObject.ID(world.hitTest(0, new QDPoint(12, 12))));
		assertNull(world.hitTest(0, new QDPoint(60, 45)));
		// A sprite's own hit test finds it even where another sprite covers it.
		assertTrue(back.hitTest(0, new QDPoint(20, 20)));
		assertFalse(front.hitTest(0, new QDPoint(12, 12)));
		// Layer 0 is in front of layer 1, so red now shows in the overlap.
		back.setLayer(0);
		world.idle(0);
		assertArrayEquals(RED, at(20, 20));
	}

	@Test
	public void spritesMoveWithTheirMatrixAndLeaveTheBackgroundWhenRemoved() throws QTException {
		Sprite a = square(RED, 10, 10, 1), b = square(BLUE, 40, 10, 1);
		world.idle(0);
		// With nothing changed since the last idle, idle returns 0.
		assertEquals(0, world.idle(0));
		Matrix m = new Matrix();
		// The new matrix replaces the old placement rather than adding to it, so the square moves
		// to 30..46 across and 28..44 down.
		m.translate(30, 28);
		a.setMatrix(m);
		world.idle(0);
		assertArrayEquals(WHITE, at(12, 12));
		assertArrayEquals(RED, at(32, 30));
		b.remove();
		world.idle(0);
		assertArrayEquals(WHITE, at(42, 12));
		assertEquals(16, a.getImageDescription().getWidth());
		assertFalse(a.setImageDataIfDifferent(a.getImageData()));
	}

	@Test
	public void aSpriteNeedsImageData() throws QTException {
		try {
			new Sprite(world, ImageDescription.getJavaDefaultPixelDescription(4, 4), null, new Matrix(), true, 0);
			fail();
		} catch (QTException e) {
			assertEquals(-50, e.errorCode());
		}
	}
}

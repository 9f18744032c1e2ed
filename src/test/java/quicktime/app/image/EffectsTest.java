/*
 * Helpers build a 20 x 10 two-coloured image, an atom container describing an effect, and a reader
 * for 8-bit RGB, and they show clients in a canvas. Tests run QTFilter, QTTransition and QTEffect
 * through these helpers and check colours at points in the port. They cover crossfades and wipes
 * at frame 5 of 10, filter parameters, clearing an effect with null, and refusing an effect type
 * that no component draws. Some helpers are package level and ImageDrawingTest uses them.
 */
package quicktime.app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static quicktime.std.image.ImageCompressionTest.color;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Robot;

import org.junit.After;
import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.app.anim.Compositor;
import quicktime.app.display.Drawable;
import quicktime.app.display.QTCanvas;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.util.EndianOrder;
import quicktime.util.QTUtils;
import quicktime.util.RawEncodedImage;

/** Effects, filters and transitions drawing through the effect components. */
public class EffectsTest extends InSession {
	private Frame frame;

	@After
	public void closeFrame() {
		if (frame != null)
			frame.dispose();
	}

	/** An image of 20 x 10 pixels: its left half one colour, its right half another. */
	static ImagePresenter image(QDColor left, QDColor right) throws QTException {
		QDRect r = new QDRect(20, 10);
		QDGraphics g = new QDGraphics(r);
		g.setForeColor(left);
		// Paints x 0..10. The second rectangle starts at x 10, so each half is 10 pixels wide.
		g.paintRect(new QDRect(10, 10));
		g.setForeColor(right);
		g.paintRect(new QDRect(10, 0, 10, 10));
		// Four bytes per pixel for all 20 x 10 pixels.
		RawEncodedImage data = new RawEncodedImage(20 * 10 * 4, true);
		ImageDescription desc = QTImage.compress(g, r, 512, QTUtils.toOSType("raw "), data);
		return ImagePresenter.fromQTImage(data, desc);
	}

	/** An effect description: its 'what' atom and parameters, each {type, value}. */
	static AtomContainer effect(String what, Object... parameters) throws QTException {
		AtomContainer c = new AtomContainer();
		// Atom data is stored big-endian, so the 'what' type and every parameter value are flipped
		// from native order.
		c.insertChild(Atom.kParentIsContainer, QTUtils.toOSType("what"), 1, 0, EndianOrder.flipNativeToBigEndian32(QTUtils.toOSType(what)));
		// Parameters alternate between a type string and an Integer value, and each pair becomes
		// one child atom.
		for (int i = 0; i < parameters.length; i += 2)
			c.insertChild(Atom.kParentIsContainer, QTUtils.toOSType((String)parameters[i]), 1, 0,
					EndianOrder.flipNativeToBigEndian32(((Integer)parameters[i + 1]).intValue()));
		return c;
	}

	/** The 8-bit red, green and blue of a pixel. */
	static int rgb(QDGraphics g, int x, int y) throws QTException {
		byte[] c = g.getCPixel(x, y).getRGBColor();
		// Keeps the odd-indexed byte of each two-byte channel and packs them as 0xRRGGBB.
		return (c[1] & 0xff) << 16 | (c[3] & 0xff) << 8 | c[5] & 0xff;
	}

	/** Shows a client in a canvas of its initial size in a new frame, and waits until AWT is idle. */
	static Frame show(Drawable client) throws Exception {
		QTCanvas canvas = new QTCanvas(QTCanvas.kInitialSize, 0, 0);
		Frame frame = new Frame();
		frame.add(canvas);
		canvas.setClient(client, true);
		frame.pack();
		frame.setVisible(true);
		new Robot().waitForIdle();
		return frame;
	}

	private static QTFilter filter(AtomContainer effect, QDGraphics g) throws QTException {
		QTFilter f = new QTFilter();
		f.setSourceImage(image(color(255, 0, 0), color(0, 0, 255)));
		f.setEffect(effect);
		f.setGWorld(g);
		f.setDisplayBounds(new QDRect(20, 10));
		return f;
	}

	private static QTTransition transition(AtomContainer effect, QDGraphics g) throws QTException {
		QTTransition t = new QTTransition();
		t.setSourceImage(image(color(255, 0, 0), color(255, 0, 0)));
		t.setDestinationImage(image(color(0, 0, 255), color(0, 0, 255)));
		t.setEffect(effect);
		t.setGWorld(g);
		t.setDisplayBounds(new QDRect(20, 10));
		// With 10 frames, frame 5 is halfway, so the dissolve below mixes red and blue into
		// 0x800080.
		t.setFrames(10);
		return t;
	}

	@Test
	public void aCrossFadeHalfWayIsTheMeanOfItsSourcesAndATransitionEndsOnItsDestination() throws Exception {
		QDGraphics g = new QDGraphics(new QDRect(20, 10));
		QTTransition t = transition(effect("dslv"), g);
		t.setCurrentFrame(5);
		t.redraw(null);
		assertEquals(0x800080, rgb(g, 3, 3));
		t.doTime(false);
		t.doTransition();
		assertEquals(0x0000ff, rgb(g, 3, 3));
		// the sources swapped: the next transition goes back to red
		t.doTransition();
		assertEquals(0xff0000, rgb(g, 3, 3));
	}

	@Test
	public void aWipeShowsTheDestinationUpToItsTimeFromTheSideItsParameterNames() throws Exception {
		QDGraphics g = new QDGraphics(new QDRect(20, 10));
		// At frame 5 the wipe with wpID 1 shows blue at 8, 8 and red at 12, 1. With wpID 2 the two
		// points swap colours.
		QTTransition t = transition(effect("smpt", "wpID", 1), g);
		t.setCurrentFrame(5);
		t.redraw(null);
		assertEquals(0x0000ff, rgb(g, 8, 8));
		assertEquals(0xff0000, rgb(g, 12, 1));
		t.setEffect(effect("smpt", "wpID", 2));
		t.redraw(null);
		assertEquals(0x0000ff, rgb(g, 12, 1));
		assertEquals(0xff0000, rgb(g, 8, 8));
	}

	@Test
	public void aFilterChangesItsSourceAsItsEffectAndParametersSay() throws Exception {
		QDGraphics g = new QDGraphics(new QDRect(20, 10));
		QTFilter f = filter(effect("colr"), g);
		f.redraw(null);
		assertEquals(0x4c4c4c, rgb(g, 3, 3));
		assertEquals(0x1c1c1c, rgb(g, 15, 3));
		// Brightness 20 and contrast -50 are applied to the red half and give 0xd35454 at 3, 3.
		f.setEffect(effect("brco", "brit", 20, "cont", -50));
		f.redraw(null);
		assertEquals(0xd35454, rgb(g, 3, 3));
		// its effect, copied with the source atom it was given, set again
		f.setEffect(f.getEffect());
		f.redraw(null);
		assertEquals(0xd35454, rgb(g, 3, 3));
	}

	@Test
	public void anEffectClearedWithNullDrawsNoMore() throws Exception {
		QDGraphics g = new QDGraphics(new QDRect(20, 10));
		QTEffect e = new QTEffect(1, new Dimension(20, 10));
		e.setGWorld(g);
		e.setEffect(effect("colr"));
		e.setEffect(null);
		// A null effect drops the decompression sequence, and redraw then returns without drawing.
		assertNull(e.getDSequence());
		e.redraw(null);
		QTFilter f = filter(effect("colr"), g);
		f.redraw(null);
		f.setEffect(null);
		f.redraw(null);
		// Neither the filter nor the transition, once cleared, draws anything, so the grey that
		// the first filter drew at 3, 3 stays.
		assertEquals(0x4c4c4c, rgb(g, 3, 3));
		QTTransition t = transition(effect("dslv"), g);
		t.setEffect(null);
		t.redraw(null);
		t.doTransition();
		assertEquals(0x4c4c4c, rgb(g, 3, 3));
	}

	@Test
	public void aFilterShowsInACanvasAtItsSourcesSize() throws Exception {
		QTFilter f = new QTFilter();
		f.setSourceImage(image(color(0, 255, 0), color(0, 255, 0)));
		f.setEffect(effect("colr"));
		frame = show(f);
		// A canvas of kInitialSize sizes the filter to its 20-pixel-wide source.
		assertEquals(20, f.getDisplayBounds().getWidth());
		f.redraw(null);
		assertEquals(0x969696, rgb(f.getGWorld(), 5, 5));
	}

	@Test
	public void anEffectPresenterShowsItsEffectAsACompositorMember() throws Exception {
		QTFilter f = new QTFilter();
		f.setSourceImage(image(color(255, 0, 0), color(0, 0, 255)));
		f.setEffect(effect("colr"));
		f.setDisplayBounds(new QDRect(20, 10));
		QDGraphics g = new QDGraphics(new QDRect(40, 40));
		Compositor c = new Compositor(g, color(255, 255, 255), 10, 1);
		c.addMember(new QTEffectPresenter(f));
		c.setGWorld(g);
		c.redraw(null);
		assertEquals(0x4c4c4c, rgb(g, 3, 3));
		assertEquals(0x1c1c1c, rgb(g, 15, 3));
		assertEquals(0xffffff, rgb(g, 30, 30));
		c.getTimer().setActive(false); // its timer counts in TaskAllMovies, which outlives the session
	}

	@Test
	public void anEffectThatNoComponentDrawsIsRefused() throws Exception {
		QTFilter f = new QTFilter();
		// checkForEffect accepts a type that a component draws and throws a QTException for one
		// that none does. setEffect fails later with a different error code.
		f.checkForEffect(QTUtils.toOSType("colr"));
		try {
			f.checkForEffect(QTUtils.toOSType("none"));
			fail();
		} catch (QTException e) {
			assertEquals(-50, e.errorCode());
		}
		f.setSourceImage(image(color(255, 0, 0), color(255, 0, 0)));
		f.setGWorld(new QDGraphics(new QDRect(20, 10)));
		f.setDisplayBounds(new QDRect(20, 10));
		try {
			f.setEffect(effect("none"));
			fail();
		} catch (QTException e) {
			assertEquals(-8961, e.errorCode());
		}
	}
}

/*
 * Tests paint with Java into QuickTime through QTImageDrawer and ImageDrawer, shown in a canvas or
 * as a Compositor member. They read QuickTime pixels back into AWT through QTImageProducer, using
 * PixelGrabber or the Consumer below, which tracks the pixel at 3, 3. The producer tests compare a
 * changing transition, which stays open for redraws, with a still image, which ends production and
 * is sent regions only on request.
 */
package quicktime.app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static quicktime.std.image.ImageCompressionTest.color;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import quicktime.InSession;
import quicktime.app.anim.Compositor;
import quicktime.app.display.QTCanvas;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.util.RawEncodedImage;

/** Java painting into QuickTime (QTImageDrawer, ImageDrawer) and QuickTime's pixels back into AWT (QTImageProducer). */
public class ImageDrawingTest extends InSession {
	private Frame frame;

	@After
	public void closeFrame() {
		if (frame != null)
			frame.dispose();
	}

	/** Paints its area green. */
	static final class Green implements Paintable {
		/**
		 * Paints a fixed 40 x 30 area whatever size it is notified of.
		 */
		public void newSizeNotified(QTImageDrawer drawer, Dimension size) {
		}

		public Rectangle[] paint(Graphics g) {
			g.setColor(Color.green);
			g.fillRect(0, 0, 40, 30);
			return new Rectangle[] { new Rectangle(0, 0, 40, 30) };
		}
	}

	@Test
	public void aPaintablesPaintingShowsInACanvasAndIsTheDrawersImageData() throws Exception {
		QTImageDrawer drawer = new QTImageDrawer(new Green(), new Dimension(40, 30), 1);
		frame = EffectsTest.show(drawer);
		assertEquals(0x00ff00, EffectsTest.rgb(drawer.getGWorld(), 20, 20));
		// Pixel 20, 20 in rows of 40 four-byte pixels starts at byte 4 * (40 * 20 + 20) = 3280 and
		// holds opaque green.
		assertEquals(0xff00ff00, ((RawEncodedImage)drawer.getImage()).getInt(4 * (40 * 20 + 20)));
		assertEquals(40, drawer.toImagePresenter().getDescription().getWidth());
	}

	@Test
	public void aDrawersPaintingShowsAsACompositorMember() throws Exception {
		QTImageDrawer drawer = new QTImageDrawer(new Green(), new Dimension(40, 30), 1);
		frame = new Frame();
		// addNotify gives the frame a peer without showing it, so the drawer can be told it was
		// added to a frame.
		frame.addNotify();
		drawer.addedTo(frame);
		QDGraphics g = new QDGraphics(new QDRect(60, 60));
		Compositor c = new Compositor(g, color(255, 255, 255), 10, 1);
		c.setGWorld(g);
		c.addMember(drawer);
		c.redraw(null);
		assertEquals(0x00ff00, EffectsTest.rgb(g, 20, 20));
		// 50, 50 lies outside the drawer's 40 x 30, so it shows the compositor's white.
		assertEquals(0xffffff, EffectsTest.rgb(g, 50, 50));
		c.getTimer().setActive(false); // its timer counts in TaskAllMovies, which outlives the session
	}

	/** A producer of an 8x6 black PNG with one pixel of the colour given. */
	private QTImageProducer producer(int x, int y, int rgb) throws Exception {
		BufferedImage picture = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(x, y, rgb);
		// The temporary folder name is used once per test.
		File f = folder.newFile("p.png");
		ImageIO.write(picture, "png", f);
		return new QTImageProducer(new GraphicsImporterDrawer(new QTFile(f)), new Dimension(8, 6));
	}

	@Test
	public void aProducerGivesAnAWTImageWithTheDrawablesPixels() throws Exception {
		QTImageProducer producer = producer(2, 3, 0x123456);
		Image image = Toolkit.getDefaultToolkit().createImage(producer);
		int[] pixels = new int[48];
		new PixelGrabber(image, 0, 0, 8, 6, pixels, 0, 8).grabPixels();
		// Pixel 2, 3 sits at index 3 * 8 + 2 = 26 in rows of 8.
		assertEquals(0xff123456, pixels[3 * 8 + 2]);
		assertEquals(0xff000000, pixels[0]);
	}

	/** Keeps the last pixel that it was given at (3, 3), the last status and the hints. */
	static final class Consumer implements ImageConsumer {
		int pixel, status, hints;

		public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
			// Turns a block at x, y into the index of pixel 3, 3, assuming the block covers it.
			// For example, a block at 2, 2 with scansize 2 gives off + 2 + 1.
			pixel = model.getRGB(pixels[off + (3 - y) * scansize + 3 - x]);
		}

		/**
		 * Byte pixels are ignored, so only int pixel data updates the pixel field.
		 */
		public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
		}

		public void imageComplete(int status) {
			this.status = status;
		}

		public void setDimensions(int width, int height) {
		}

		public void setProperties(Hashtable props) {
		}

		public void setColorModel(ColorModel model) {
		}

		public void setHints(int hints) {
			this.hints = hints;
		}
	}

	@Test
	public void aProducerOfAChangingEffectUpdatesItsConsumersAfterARedraw() throws Exception {
		QTTransition t = new QTTransition();
		t.setSourceImage(EffectsTest.image(color(255, 0, 0), color(255, 0, 0)));
		t.setDestinationImage(EffectsTest.image(color(0, 0, 255), color(0, 0, 255)));
		t.setEffect(EffectsTest.effect("dslv"));
		// With 2 frames, frame 0 is the red source and frame 2 the blue destination.
		t.setFrames(2);
		t.setCurrentFrame(0);
		QTImageProducer producer = new QTImageProducer(t, new Dimension(20, 10));
		// A producer of a changing transition is not single-frame. It reports SINGLEFRAMEDONE
		// without the SINGLEFRAME hint and keeps its consumer.
		assertFalse(producer.isSingleFrame());
		Consumer c = new Consumer();
		producer.startProduction(c);
		assertEquals(0xffff0000, c.pixel);
		assertEquals(ImageConsumer.SINGLEFRAMEDONE, c.status);
		assertEquals(0, c.hints & ImageConsumer.SINGLEFRAME);
		t.setCurrentFrame(2);
		producer.redraw(null);
		assertEquals(0xff0000ff, c.pixel);
		// Once c is removed, the redraw at frame 1 does not reach it and its pixel stays blue.
		producer.removeConsumer(c);
		t.setCurrentFrame(1);
		producer.redraw(null);
		assertEquals(0xff0000ff, c.pixel);
	}

	@Test
	public void aProducerOfAStillImageEndsItAndSendsAnUpdatedRegionInPlace() throws Exception {
		QTImageProducer producer = producer(3, 3, 0x123456);
		assertTrue(producer.isSingleFrame());
		Consumer c = new Consumer();
		producer.startProduction(c);
		assertEquals(ImageConsumer.SINGLEFRAME, c.hints & ImageConsumer.SINGLEFRAME);
		assertEquals(ImageConsumer.STATICIMAGEDONE, c.status);
		// A still image is sent with the SINGLEFRAME hint and STATICIMAGEDONE, after which the
		// consumer is dropped.
		assertFalse(producer.isConsumer(c));
		c.pixel = 0;
		producer.addConsumer(c);
		// After being re-added, the consumer receives only the region containing 3, 3, which
		// carries the set colour.
		producer.updateConsumers(new Region(new QDRect(2, 2, 4, 4)));
		assertEquals(0xff123456, c.pixel);
	}

	@Test
	public void aPresenterGivenItsPortBeforeItsImageDrawsIt() throws Exception {
		ImagePresenter source = EffectsTest.image(color(255, 0, 0), color(0, 0, 255));
		ImagePresenter p = new ImagePresenter(new QDRect(20, 10));
		QDGraphics g = new QDGraphics(new QDRect(20, 10));
		// The port is set before the image data, and setting the data still draws it.
		p.setGWorld(g);
		p.setImageData(source.getImage(), source.getDescription());
		assertEquals(0xff0000, EffectsTest.rgb(g, 3, 3));
		assertEquals(0x0000ff, EffectsTest.rgb(g, 15, 3));
	}

	@Test
	public void theQuickTimeLogoLoadsAndAnImageDrawerDrawsAtItsDisplayBoundsInACanvas() throws Exception {
		ImageDrawer logo = ImageDrawer.getQTLogo();
		assertNotNull(logo);
		assertNotNull(logo.getImage());

		BufferedImage red = new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 50, 40);
		ImageDrawer drawer = new ImageDrawer(new Dimension(50, 40), red);
		// kInitialSize keeps the drawer at 50 x 40, and the 0.5 alignment centres it in the 300 x
		// 300 frame, so its x ends up beyond 50.
		QTCanvas canvas = new QTCanvas(QTCanvas.kInitialSize, 0.5f, 0.5f);
		frame = new Frame();
		frame.add(canvas);
		canvas.setClient(drawer, true);
		frame.setSize(300, 300);
		frame.setVisible(true);
		Robot robot = new Robot();
		robot.waitForIdle();
		QDRect b = drawer.getDisplayBounds();
		assertTrue(b.getX() > 50);
		Point at = canvas.getLocationOnScreen();
		// Redraws at most 200 times until the screen shows red inside the drawer. 5, 5 of the
		// canvas lies outside it.
		for (int i = 0; i < 200 && !Color.red.equals(robot.getPixelColor(at.x + b.getX() + 5, at.y + b.getY() + 5)); i++)
			drawer.redraw(null);
		assertEquals(Color.red, robot.getPixelColor(at.x + b.getX() + 5, at.y + b.getY() + 5));
		assertNotEquals(Color.red, robot.getPixelColor(at.x + 5, at.y + 5));
	}
}

/*
 * A test moves one QTCanvas with a GraphicsImporterDrawer client from a frame into a
 * FullScreenWindow and back. It checks that the window, the canvas and the drawer's display bounds
 * each match the default screen while shown, and that the canvas returns to its windowed size
 * afterwards. Cleanup disposes both windows and then closes the QuickTime session.
 */
package quicktime.app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.app.image.GraphicsImporterDrawer;
import quicktime.io.QTFile;
import quicktime.qd.GDevice;
import quicktime.qd.QDRect;

/** Full screen: a window over the whole screen. */
public class FullScreenWindowTest {
	private Frame frame;
	private FullScreenWindow win;

	@After
	public void closeAll() {
		if (win != null)
			win.dispose();
		if (frame != null)
			frame.dispose();
		// Closes the session repeatedly until it reports that it is no longer initialized.
		while (QTSession.isInitialized())
			QTSession.close();
	}

	@Test
	public void showsACanvasAndItsClientOverTheScreenAndHidesBack() throws Exception {
		QTSession.open();
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(39, 29, 0x00ff00);
		File f = File.createTempFile("fullscreen", ".png");
		f.deleteOnExit();
		ImageIO.write(img, "png", f);
		GraphicsImporterDrawer drawer = new GraphicsImporterDrawer(new QTFile(f));
		// kFreeResize lets the canvas, and with it the drawer, take whatever size its container
		// gives.
		QTCanvas canvas = new QTCanvas(QTCanvas.kFreeResize, 0, 0);
		frame = new Frame();
		frame.add(canvas);
		canvas.setClient(drawer, true);
		frame.pack();
		frame.setVisible(true);
		// The windowed size is kept so that the restore at the end can be checked against it.
		Dimension windowed = canvas.getSize();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getBounds();
		Robot robot = new Robot();
		win = new FullScreenWindow();
		win.setGDevice(GDevice.getMain());
		win.add(canvas);
		// Shows and hides twice, so that showing again after hiding is checked as well.
		for (int shown = 0; shown < 2; shown++) {
			win.setVisible(true);
			// Lets AWT finish laying out the window before its bounds are compared.
			robot.waitForIdle();
			assertEquals(screen, win.getBounds());
			assertEquals(screen.getSize(), canvas.getSize());
			assertEquals(new QDRect(screen.width, screen.height), drawer.getDisplayBounds());
			win.setVisible(false);
			assertFalse(win.isVisible());
		}
		// Adding the canvas back to the frame takes it out of the full screen window.
		frame.add(canvas);
		frame.validate();
		assertTrue(canvas.isShowing());
		assertEquals(windowed, canvas.getSize());
		assertEquals(new QDRect(windowed.width, windowed.height), drawer.getDisplayBounds());
	}
}

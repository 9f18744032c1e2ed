package quicktime.app.sg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Robot;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.app.display.QTCanvas;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

/** An SGDrawer in a canvas: its tasker idles the grabber and the preview shows in the canvas's port. */
public class SGDrawerTest extends InSession {
	private Frame frame;

	@After
	public void closeFrame() {
		if (frame != null)
			frame.dispose();
	}

	/** The colors of the pixels of a row of a port from x, width wide. */
	private static byte[][] row(QDGraphics g, int x, int y, int width) throws QTException {
		byte[][] r = new byte[width][];
		for (int i = 0; i < width; i++)
			r[i] = g.getCPixel(x + i, y).getRGBColor();
		return r;
	}

	/** Waits, for at most 500 looks, until the row of the port changes from what it was. */
	private static byte[][] changed(QDGraphics g, int x, int y, int width) throws Exception {
		// Both rows start the same. Each further look waits 20 ms, about 10 seconds in all, and a
		// row that never changes fails the test.
		byte[][] before = row(g, x, y, width), now = before;
		for (int i = 0; i < 500 && Arrays.deepEquals(before, now); i++) {
			Thread.sleep(20);
			now = row(g, x, y, width);
		}
		assertFalse(Arrays.deepEquals(before, now));
		return now;
	}

	@Test
	public void showsThePreviewInACanvasWhereItIsMovedAndStopsWhenRemoved() throws Exception {
		SequenceGrabber sg = new SequenceGrabber();
		SGVideoChannel v = new SGVideoChannel(sg);
		QDRect src = v.getSrcVideoBounds();
		// The channel is given half the source size before the preview starts.
		v.setBounds(new QDRect(0, 0, src.getWidth() / 2, src.getHeight() / 2));
		v.setUsage(2); // seqGrabPreview
		sg.startPreview();
		SGDrawer drawer = new SGDrawer(v);
		// The drawer's initial size is still the full source width, not the channel's half.
		assertEquals(src.getWidth(), drawer.getInitialSize().width);
		QTCanvas canvas = new QTCanvas(QTCanvas.kInitialSize, 0, 0);
		frame = new Frame("grab");
		frame.add(canvas);
		canvas.setClient(drawer, true);
		frame.pack();
		frame.setVisible(true);
		new Robot().waitForIdle();
		QDGraphics port = drawer.getGWorld();
		assertEquals(src.getWidth(), drawer.getDisplayBounds().getWidth());
		// The live preview must change the top row within the wait.
		changed(port, 0, 10, src.getWidth());

		// moved to the bottom right quarter, at half size: it draws there and no longer in the top left
		drawer.setDisplayBounds(new QDRect(0, 0, src.getWidth() / 2, src.getHeight() / 2));
		drawer.setLocation(src.getWidth() / 2, src.getHeight() / 2);
		changed(port, src.getWidth() / 2, src.getHeight() * 3 / 4, src.getWidth() / 2);
		// Taken after a change in the new place; the same after the next change, so nothing draws
		// in the top left any more.
		byte[][] topLeft = row(port, 0, 10, src.getWidth() / 2);
		changed(port, src.getWidth() / 2, src.getHeight() * 3 / 4, src.getWidth() / 2);
		assertArrayEquals(topLeft, row(port, 0, 10, src.getWidth() / 2));

		canvas.removeClient();
		// Removed from the canvas, the drawer stops the preview and leaves the grabber on the
		// scratch port.
		assertFalse(sg.isPreviewMode());
		assertTrue(QDGraphics.scratch.equals(sg.getGWorld()));
	}
}

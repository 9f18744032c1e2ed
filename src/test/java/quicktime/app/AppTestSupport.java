package quicktime.app;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.app.display.Drawable;
import quicktime.app.display.QTCanvas;
import quicktime.app.display.QTDrawable;
import quicktime.app.image.ImagePresenter;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.ImageCompressionTest;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;
import quicktime.util.RawEncodedImage;

/** A base of the app framework's tests: images of a colour, a client shown in a canvas, mouse events given to the canvas. */
public abstract class AppTestSupport extends InSession {
	protected Frame frame;
	protected QTCanvas canvas;
	/**
	 * Drawables given an offscreen port, each set back to the scratch port after the test.
	 */
	private final List offscreen = new ArrayList();

	/** A colour from 8-bit components. */
	protected static QDColor color(int r, int g, int b) {
		return ImageCompressionTest.color(r, g, b);
	}

	/** An ImagePresenter of a w x h image of one colour. */
	protected static ImagePresenter square(QDColor c, int w, int h) throws QTException {
		QDRect r = new QDRect(0, 0, w, h);
		QDGraphics g = new QDGraphics(r);
		g.setForeColor(c);
		g.paintRect(r);
		// Room for four bytes per pixel, so a 10 x 10 square takes 400 bytes.
		RawEncodedImage data = new RawEncodedImage(w * h * 4, true);
		ImageDescription desc = QTImage.compress(g, r, 0, 0x72617720, data);
		return ImagePresenter.fromQTImage(data, desc);
	}

	/** Shows a client in a canvas of a frame with a native peer (not made visible). */
	protected void show(Drawable client) throws QTException {
		frame = new Frame();
		canvas = new QTCanvas(QTCanvas.kInitialSize, 0f, 0f);
		frame.add(canvas);
		canvas.setClient(client, true);
		// Packing gives the frame and canvas native peers, and a size, without showing the frame.
		frame.pack();
	}

	/** Gives a drawable an offscreen port of w x h; it is set back to the scratch port after the test, which stops a space's timer. */
	protected void offscreen(QTDrawable d, int w, int h) throws QTException {
		d.setGWorld(new QDGraphics(new QDRect(0, 0, w, h)));
		offscreen.add(d);
	}

	/** The colour of the pixel of a port at x, y, as 16-bit components. */
	protected static byte[] at(QDGraphics g, int x, int y) throws QTException {
		return g.getCPixel(x, y).getRGBColor();
	}

	/** Gives the canvas a mouse event of a type at x, y, with the first button down for a press or drag. */
	protected void mouse(int id, int x, int y) {
		// A press or drag carries the first button's down mask; a move or release carries none.
		int mods = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0;
		canvas.dispatchEvent(new MouseEvent(canvas, id, 0, mods, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** Presses at x, y, drags by dx, dy in steps and releases there. */
	protected void drag(int x, int y, int dx, int dy) {
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		// Integer steps at quarters of the way: with dx 30 they land 7, 15, 22 and 30 past x, so
		// the last drag ends where the release is.
		for (int i = 1; i <= 4; i++)
			mouse(MouseEvent.MOUSE_DRAGGED, x + dx * i / 4, y + dy * i / 4);
		mouse(MouseEvent.MOUSE_RELEASED, x + dx, y + dy);
	}

	@org.junit.After
	public void disposeFrame() throws QTException {
		// Setting the scratch port back stops a space's timer before the canvas and frame go.
		for (int i = 0; i < offscreen.size(); i++)
			((QTDrawable)offscreen.get(i)).setGWorld(QDGraphics.scratch);
		// A test that never called show leaves the canvas and frame null.
		if (canvas != null)
			canvas.removeClient();
		if (frame != null)
			frame.dispose();
	}
}

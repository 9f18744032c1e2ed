/*
 * Puts each of three movie players into a QTCanvas in a window and checks that it is sized from
 * its movie, draws the frame at a chosen time, plays, and gets the scratch port back when removed
 * from the canvas. Further tests send mouse and key events to the canvas to reach a QTPlayer's
 * movie controller, and show a sound-only movie as a controller bar with no picture. Each test
 * opens its window through show, which disposes any earlier window, and the After method disposes
 * the last one.
 */
package quicktime.app.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.app.display.QTCanvas;
import quicktime.app.display.QTDrawable;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieEditTest;

/** Players in a canvas: a QTPlayer over a movie's controller, a MoviePlayer and a MoviePresenter. */
public class PlayersTest extends InSession {
	/**
	 * Colours as 0xRRGGBB, the form that colour returns.
	 */
	private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;
	/**
	 * The window of the latest show call, kept so it can be disposed.
	 */
	private Frame frame;

	@After
	public void disposeFrame() {
		if (frame != null)
			frame.dispose();
	}

	/** A movie (time scale 1000) of a red, a green and a blue 80x60 frame, a second each. */
	private static Movie movie() throws QTException {
		return MovieEditTest.movie(new int[] { RED, GREEN, BLUE }, 1000, 80, 60);
	}

	/** Shows the drawable in a QTCanvas of its initial size in a window. */
	private QTCanvas show(QTDrawable d) throws Exception {
		if (frame != null)
			frame.dispose();
		frame = new Frame();
		// kInitialSize makes the canvas take the drawable's initial size, which the size
		// assertions in the tests depend on.
		QTCanvas canvas = new QTCanvas(QTCanvas.kInitialSize, 0, 0);
		frame.add(canvas);
		canvas.setClient(d, true);
		frame.pack();
		frame.setVisible(true);
		// Waits until the AWT event queue is idle, so the window is shown and the canvas laid out
		// before its size is read.
		new Robot().waitForIdle();
		return canvas;
	}

	private static int colour(QDGraphics g, int h, int v) throws QTException {
		byte[] c = g.getCPixel(h, v).getRGBColor();
		// Bytes 0, 2 and 4 are the high bytes of the 16-bit red, green and blue, joined into one
		// 0xRRGGBB int; green 0000 ffff 0000 reads as 0x00ff00.
		return (c[0] & 0xff) << 16 | (c[2] & 0xff) << 8 | c[4] & 0xff;
	}

	private static void press(QTCanvas c, int x, int y) {
		// Sends only a press, button 1 with a click count of 1, at canvas coordinates (x, y).
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void eachPlayerShowsItsMovieAtItsTimeInACanvasAndPlaysItUntilTakenOut() throws Exception {
		QTDrawable[] players = { new QTPlayer(new MovieController(movie())), new MoviePlayer(movie()), new MoviePresenter(movie()) };
		for (int i = 0; i < players.length; i++) {
			QTDrawable d = players[i];
			Playable p = (Playable)d;
			QTCanvas canvas = show(d);
			assertEquals(80, canvas.getWidth());
			// The QTPlayer's canvas is 16 pixels taller than the 60-pixel movie, leaving room for
			// the controller bar; the other two show the picture alone.
			assertEquals(i == 0 ? 76 : 60, canvas.getHeight());
			// 1500 ms falls in the second second of the movie's three one-second frames, so the
			// green frame shows.
			p.setTime(1500);
			d.redraw(null);
			// (40, 30) is the centre of the 80 x 60 picture.
			assertEquals(GREEN, colour(d.getGWorld(), 40, 30));
			p.setRate(1);
			assertEquals(1, p.getRate(), 0);
			// Spins until playback moves the time off 1500, which shows the rate took effect.
			while (p.getTime() == 1500)
				Thread.yield();
			canvas.removeClient();
			// Once out of the canvas, the drawable's port is the scratch port again.
			assertTrue(QDGraphics.scratch.equals(d.getGWorld()));
		}
	}

	@Test
	public void clicksOnThePlayButtonAndTheSliderAndTheSpaceKeyReachTheController() throws Exception {
		QTPlayer player = new QTPlayer(new MovieController(movie()));
		QTCanvas canvas = show(player);
		MovieController mc = player.getMovieController();
		// (4, 72) lies in the bar below the 60-pixel picture, where the test expects the play
		// button; the second press stops playback.
		press(canvas, 4, 72);
		assertEquals(1, player.getRate(), 0);
		press(canvas, 4, 72);
		assertEquals(0, player.getRate(), 0);
		QDRect slider = mc.getTimeSliderRect();
		press(canvas, slider.getX() + slider.getWidth() / 2, slider.getY());
		// Half of the 3000 ms movie, allowing an error of the time one slider pixel covers: a
		// 100-pixel slider allows 30 ms.
		assertEquals(1500, player.getTime(), 3000 / slider.getWidth());
		// Keys reach the controller only once enabled; space then starts playback.
		mc.setKeysEnabled(true);
		canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
		assertEquals(1, player.getRate(), 0);
		player.setMuted(true);
		assertTrue(player.isMuted());
		// Muting leaves the volume setting at 1.
		assertEquals(1, player.getVolume(), 0);
	}

	@Test
	public void aPlayerOfAMovieWithNoVideoIsTheControllerBarAlone() throws Exception {
		File f = folder.newFile("sound.mov");
		// The resource is copied to a real file because the movie is opened from a QTFile.
		try (InputStream in = getClass().getResourceAsStream("/quicktime/app/sound.mov"); FileOutputStream out = new FileOutputStream(f)) {
			in.transferTo(out);
		}
		MovieController mc = new MovieController(Movie.fromFile(OpenMovieFile.asRead(new QTFile(f))));
		QTCanvas canvas = show(new QTPlayer(mc));
		// A natural height of 0 means the movie has no picture, so the canvas must match the
		// controller's required size alone.
		assertEquals(0, mc.getMovie().getNaturalBoundsRect().getHeight());
		assertEquals(mc.getRequiredSize().height, canvas.getHeight());
		assertEquals(mc.getRequiredSize().width, canvas.getWidth());
		assertTrue(canvas.getWidth() > 16);
	}
}

/*
 * Runs the ShowFile example through its main method and checks the window it opens: an image file
 * is drawn with its own pixels, and a movie is shown at its width, taller than its natural height,
 * and already playing. Closing that window must both dispose the frame and close the session. The
 * other tests call QTFactory directly for a file it refuses, a stream read in two parts and a
 * search of the class path. After each test, closeAll disposes the frame that show found and
 * closes every session that is still open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.QTFactory;
import quicktime.app.display.QTCanvas;
import quicktime.app.image.GraphicsImporterDrawer;
import quicktime.app.players.QTPlayer;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/** The start: the example shows a file in a window; closing the window closes the session. */
public class ShowFileTest {
	/**
	 * Set by show and disposed by closeAll; it stays null in tests that never call show.
	 */
	private Frame frame;

	@After
	public void closeAll() {
		if (frame != null)
			frame.dispose();
		// Session opens nest, so one close may leave the session open; looping until it is closed
		// also closes sessions opened directly by tests such as
		// aFileThatIsNeitherImageNorMovieIsRefused.
		while (QTSession.isInitialized())
			QTSession.close();
	}

	/**
	 * Finds the window by its title, which must equal the file's path; if several visible frames
	 * match, the one earliest in getFrames is kept, because the backward loop overwrites frame
	 * with each match.
	 */
	private QTCanvas show(File f) throws Exception {
		ShowFile.main(new String[] { f.getPath() });
		Frame[] frames = Frame.getFrames();
		for (int i = frames.length - 1; i >= 0; i--)
			if (frames[i].isVisible() && f.getPath().equals(frames[i].getTitle()))
				frame = frames[i];
		// Waits until the AWT event queue is empty, so the layout and sizing that main requested
		// are finished before the canvas sizes are read.
		new Robot().waitForIdle();
		// Expects the canvas to be the frame's first component.
		return (QTCanvas)frame.getComponent(0);
	}

	private void closeWindow() throws Exception {
		// dispatchEvent delivers the event to the window listeners on this thread, so the
		// assertions right after it already see the result of the close.
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		assertFalse(frame.isDisplayable());
		assertFalse(QTSession.isInitialized());
	}

	@Test
	public void showsAnImageWithItsPixels() throws Exception {
		// Left half (x below 20) red, right half blue, so the samples at x 5 and x 35 fall one in
		// each half.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				img.setRGB(x, y, x < 20 ? 0xff0000 : 0x0000ff);
		File f = File.createTempFile("show", ".png");
		f.deleteOnExit();
		ImageIO.write(img, "png", f);
		QTCanvas canvas = show(f);
		assertTrue(canvas.getClient() instanceof GraphicsImporterDrawer);
		assertEquals(40, canvas.getWidth());
		assertEquals(30, canvas.getHeight());
		// Gives the canvas time to paint before the screen is captured.
		Thread.sleep(300);
		Point p = canvas.getLocationOnScreen();
		BufferedImage shot = new Robot().createScreenCapture(new java.awt.Rectangle(p.x, p.y, 40, 30));
		assertEquals(new Color(0xff0000), new Color(shot.getRGB(5, 15)));
		assertEquals(new Color(0x0000ff), new Color(shot.getRGB(35, 15)));
		closeWindow();
	}

	@Test
	public void showsAMovieOfItsSizeWithItsControllerAndPlaysIt() throws Exception {
		File f = File.createTempFile("show", ".mov");
		f.deleteOnExit();
		// Copies the bundled movie to a real file, because main takes a path.
		try (InputStream in = getClass().getResourceAsStream("/quicktime/small.mov"); FileOutputStream out = new FileOutputStream(f)) {
			in.transferTo(out);
		}
		QTCanvas canvas = show(f);
		QTPlayer player = (QTPlayer)canvas.getClient();
		Movie movie = player.getMovieController().getMovie();
		// 840 units at a scale of 600 is 1.4 seconds.
		assertEquals(600, movie.getTimeScale());
		assertEquals(840, movie.getDuration());
		assertEquals(64, movie.getNaturalBoundsRect().getWidth());
		assertEquals(48, movie.getNaturalBoundsRect().getHeight());
		assertEquals(64, canvas.getWidth());
		// Only the width matches the movie; the height must exceed its 48 pixels, leaving room for
		// the controller.
		assertTrue(canvas.getHeight() > 48);
		assertTrue(movie.getRate() > 0);
		closeWindow();
	}

	@Test
	public void aFileThatIsNeitherImageNorMovieIsRefused() throws Exception {
		File f = File.createTempFile("show", ".txt");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("neither an image nor a movie".getBytes());
		}
		QTSession.open();
		try {
			QTFactory.makeDrawable(new QTFile(f));
			throw new AssertionError("made a drawable");
		} catch (QTException e) {
			// The refusal must arrive as a QTException with code -2003, not as a drawable or
			// another exception.
			assertEquals(-2003, e.errorCode());
		}
	}

	@Test
	public void anImageIsMadeFromAllOfAStreamThatHasOnlyPartOfItAvailable() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] b = png.toByteArray();
		// available() of a SequenceInputStream reports only its current part, here 20 bytes, so
		// the factory must read past that to get the whole PNG.
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(b, 0, 20), new ByteArrayInputStream(b, 20, b.length - 20));
		QTSession.open();
		assertTrue(QTFactory.makeDrawable(in, 0x65787420, "png") instanceof GraphicsImporterDrawer);
	}

	@Test
	public void aFileIsFoundInAClassPathFolderGivenWithItsTrailingSeparator() throws Exception {
		File dir = Files.createTempDirectory("classes").toFile();
		File f = File.createTempFile("found", ".png", dir);
		dir.deleteOnExit();
		f.deleteOnExit();
		String classPath = System.getProperty("java.class.path");
		// QTFactory reads the class path on its first search: no other test searches it
		System.setProperty("java.class.path", dir.getPath() + File.separator);
		try {
			// Canonical files are compared because the temporary folder's path may differ in form
			// from the one the search returns.
			assertEquals(f.getCanonicalFile(), QTFactory.findInSystemPaths(f.getName()));
		} finally {
			// Restored even on failure, so later code sees the real class path.
			System.setProperty("java.class.path", classPath);
		}
	}
}

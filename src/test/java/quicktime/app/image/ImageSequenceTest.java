/*
 * Checks that frames compressed one by one into memory can be drawn back in order, gathered into
 * an image sequence and written into a movie, shown through a compositor, or loaded from numbered
 * image files in a folder. The helper frames builds the compressed sequence that the first two
 * tests share. Each test then draws a chosen frame into an offscreen port and reads one pixel back
 * through EffectsTest.rgb to compare it with the expected colour. Frames are numbered from 1 when
 * set as current, while the colour array is indexed from 0.
 */
package quicktime.app.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static quicktime.std.image.ImageCompressionTest.color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

import quicktime.InSession;
import quicktime.app.anim.Compositor;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.CodecComponent;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;
import quicktime.util.QTUtils;

/** Image sequences in memory: compressed with CSequenceToMemory, played by DSequenceFromMemory, kept in an ImageDataSequence. */
public class ImageSequenceTest extends InSession {
	/**
	 * Red, green and blue as 0xRRGGBB; frame i, counted from 1, is expected to show colors[i - 1].
	 */
	private final int[] colors = { 0xff0000, 0x00ff00, 0x0000ff };

	/** Solid 16 x 16 frames of the colours given, compressed to memory. */
	private static CSequenceToMemory frames(int[] colors) throws Exception {
		// One 16 x 16 rectangle is both the painted area and the compressed bounds, so each frame
		// covers the whole source port.
		QDRect r = new QDRect(16, 16);
		QDGraphics src = new QDGraphics(r);
		CSequenceToMemory memory = new CSequenceToMemory(src, r, 32, QTUtils.toOSType("raw "), CodecComponent.anyCodec, 512, 512, 0, null, 0);
		for (int i = 0; i < colors.length; i++) {
			// Splits 0xRRGGBB into its three bytes: for 0x00ff00, >> 16 gives 0, >> 8 & 0xff gives
			// 255 and & 0xff gives 0. The red part needs no mask because these colours never
			// exceed 24 bits.
			src.setForeColor(color(colors[i] >> 16, colors[i] >> 8 & 0xff, colors[i] & 0xff));
			src.paintRect(r);
			// Each call appends one frame, so after the loop the sequence holds colors.length
			// frames in the same order.
			memory.compressFrame(src, r, 0);
		}
		return memory;
	}

	@Test
	public void framesCompressedToMemoryPlayBackInTurnAndMakeAMovie() throws Exception {
		CSequenceToMemory memory = frames(colors);
		DSequenceFromMemory player = new DSequenceFromMemory(memory);
		QDGraphics dst = new QDGraphics(new QDRect(32, 32));
		// The 16 x 16 frames are drawn at (8, 8) in a 32 x 32 port, so pixel (12, 12) falls inside
		// the frame and (4, 4) outside it.
		player.setDisplayBounds(new QDRect(8, 8, 16, 16));
		player.setGWorld(dst);
		// The image sequence takes the description of the compressed frames, which is the format
		// of the images added below.
		ImageDataSequence images = new ImageDataSequence(memory.getDescription());
		for (int i = 1; i <= 3; i++) {
			player.setCurrentFrame(i);
			player.redraw(null);
			// Frames are set from 1 and the colour array starts at 0, hence i - 1.
			assertEquals(colors[i - 1], EffectsTest.rgb(dst, 12, 12));
			images.addMember(player.getImage());
		}
		// The area above and left of the display bounds stays white, showing the player draws only
		// inside its bounds.
		assertEquals(0xffffff, EffectsTest.rgb(dst, 4, 4));

		// Setting the sequencer to frame 2 must yield the very object stored as the second member,
		// as assertSame requires.
		ImageSequencer sequencer = images.sequence();
		sequencer.setCurrentFrame(2);
		assertSame(images.getNth(2), sequencer.getImage());
		Movie movie = new Movie();
		// The test expects three samples of one time-scale unit each, so the movie lasts three
		// times its time scale.
		images.addToMovie(movie, 1f);
		assertEquals(1, movie.getTrackCount());
		assertEquals(3, Media.getTrackMedia(movie.getIndTrack(1)).getSampleCount());
		assertEquals(3 * movie.getTimeScale(), movie.getDuration());
	}

	@Test
	public void aSequenceInACompositorShowsEachFrameInTurn() throws Exception {
		CSequenceToMemory memory = frames(colors);
		DSequenceFromMemory player = new DSequenceFromMemory(memory);
		QDGraphics g = new QDGraphics(new QDRect(32, 32));
		Compositor c = new Compositor(g, color(255, 255, 255), 10, 1);
		c.addMember(player);
		c.setGWorld(g);
		for (int i = 1; i <= 3; i++) {
			player.setCurrentFrame(i);
			// tickle passes rate 1 and the frame number as time; redraw then puts the current
			// frame into g, where the test expects pixel (4, 4) to show its colour.
			c.tickle(1f, i);
			c.redraw(null);
			assertEquals(colors[i - 1], EffectsTest.rgb(g, 4, 4));
		}
		c.getTimer().setActive(false); // its timer counts in TaskAllMovies, which outlives the session
	}

	@Test
	public void theNumberedImagesOfAFolderMakeASequenceThatPlays() throws Exception {
		File dir = folder.newFolder("frames");
		for (int i = 0; i < 3; i++) {
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			// Only pixel (4, 4) gets the colour and the rest stays black, so the check further
			// down reads that pixel.
			img.setRGB(4, 4, colors[i]);
			ImageIO.write(img, "png", new File(dir, "frame" + (i + 1) + ".png"));
		}
		// frame.png has no number and notes.txt another stem, so the filter must leave both out.
		new File(dir, "frame.png").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		FileFilter filter = new FileFilter();
		// The filter takes its prefix and suffix from one example name; dir.list then keeps only
		// the numbered names that match, as the assertion shows.
		filter.extractPrefixAndSuffix("frame1.png");
		String[] names = dir.list(filter);
		// File.list returns names in no fixed order, so they are sorted before comparing.
		Arrays.sort(names);
		assertArrayEquals(new String[] { "frame1.png", "frame2.png", "frame3.png" }, names);
		// frame7 has the prefix and a number but no suffix.
		new File(dir, "frame7").createNewFile();
		// The filter built with false yields the same three names, so frame7 is left out here too.
		FileFilter anySuffix = new FileFilter(false);
		anySuffix.extractPrefixAndSuffix("frame1.png");
		String[] unsuffixed = dir.list(anySuffix);
		Arrays.sort(unsuffixed);
		assertArrayEquals(names, unsuffixed);
		ImageDataSequence images = new ImageDataSequence();
		for (int i = 0; i < names.length; i++) {
			GraphicsImporterDrawer drawer = new GraphicsImporterDrawer(new QTFile(new File(dir, names[i])));
			// The sequence's description is set from each importer before that importer's image is
			// added.
			images.setDescription(drawer.getDescription());
			images.addMember(drawer.getImage());
		}
		// Here the player plays the image sequence directly, not a compressed sequence as in the
		// first test.
		DSequenceFromMemory player = new DSequenceFromMemory(images);
		QDGraphics dst = new QDGraphics(new QDRect(8, 8));
		player.setGWorld(dst);
		for (int i = 1; i <= 3; i++) {
			player.setCurrentFrame(i);
			player.redraw(null);
			assertEquals(colors[i - 1], EffectsTest.rgb(dst, 4, 4));
		}
	}
}

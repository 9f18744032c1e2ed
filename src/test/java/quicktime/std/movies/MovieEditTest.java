/*
 * Tests editing a movie built in memory and reading back what it draws. The movie helper makes one
 * video track of solid-colour frames. The frames helper tasks the movie at the middle of each
 * 500-unit span and reads one pixel, and edits lists the edit spans. The tests compare those
 * strings after cuts, pastes, scales, edit-state restores and a flatten to a file, and check the
 * box, clip, pictures, regions and the errors of out-of-range edits.
 */
package quicktime.std.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;

/** Editing a movie (its tracks' edit lists) and drawing the frame at its time. */
public class MovieEditTest extends InSession {
	/**
	 * RAW and JPEG are the formats given to each ImageDescription; the colours are 0xRRGGBB, as
	 * colour() returns them.
	 */
	private static final int RAW = 0x72617720, JPEG = 0x6a706567, RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, GREY = 0x808080, YELLOW = 0xffff00;
	/**
	 * edits() passes EDGE only on its first query from time 0; each later query starts at the time
	 * just found and leaves it out, so it moves on to the next edit.
	 */
	private static final int EDGE = 0x4000, EDIT = 2;

	/**
	 * Makes a movie (time scale 1000) of one 4x2 video track: a frame of each colour,
	 * each lasting the duration, in 24-bit 'raw ' pixels; a colour below 0 is a
	 * 'jpeg' frame: of the colour in its low 24 bits, coded by javax.imageio, or, for
	 * -1, of bytes that are no JPEG.
	 */
	private static Movie movie(int[] colours, int duration) throws QTException {
		// The default 4x2 size matches the 4x2 GWorld that frames() draws into.
		return movie(colours, duration, 4, 2);
	}

	/** Makes a movie as above, its frames of a size. */
	public static Movie movie(int[] colours, int duration, int width, int height) throws QTException {
		Movie m = new Movie();
		// The movie and the media both use scale 1000, so a sample duration is the same number in
		// movie time.
		m.setTimeScale(1000);
		Track t = m.addTrack(width, height, 0);
		VideoMedia v = new VideoMedia(t, 1000);
		for (int i = 0; i < colours.length; i++) {
			// A negative colour selects the JPEG format for that sample only; each sample gets its
			// own description.
			ImageDescription d = new ImageDescription(colours[i] < 0 ? JPEG : RAW);
			d.setWidth(width);
			d.setHeight(height);
			d.setDepth(24);
			// Three bytes per pixel; j % 3 picks the channel and shifts by 16, 8 or 0, so for
			// GREEN 0x00ff00 byte 1 is 0xff and bytes 0 and 2 are 0; for -1 every shift gives
			// 0xff, bytes that are no JPEG.
			byte[] b = new byte[width * height * 3];
			for (int j = 0; j < b.length; j++)
				b[j] = (byte)(colours[i] >> (16 - j % 3 * 8));
			// Only colours below -1, such as YELLOW | 0x80000000, are really JPEG-coded; -1 keeps
			// the filled bytes.
			if (colours[i] < -1)
				b = jpeg(colours[i], width, height);
			v.addSample(new QTHandle(b), 0, b.length, duration, d, 1, 0);
		}
		// One edit at movie time 0 covers the whole media at rate 1, so n frames give n *
		// duration.
		t.insertMedia(0, 0, v.getDuration(), 1);
		return m;
	}

	/** A JPEG image of a size in one colour. */
	private static byte[] jpeg(int colour, int width, int height) {
		// TYPE_INT_RGB has no alpha, so the high bit that marks a JPEG frame does not change the
		// pixels setRGB writes.
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				img.setRGB(x, y, colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpeg", out);
		} catch (IOException e) {
			// Unchecked, as the calling method declares only QTException.
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** The colour the movie shows at a point of its GWorld at a time. */
	private static int colourAt(Movie m, QDGraphics g, int time, int h, int v) throws QTException {
		m.setTimeValue(time);
		// task(0) makes the movie draw the frame at the new time before the pixel is read.
		m.task(0);
		return colour(g, h, v);
	}

	/** The colour of a pixel of a port. */
	private static int colour(QDGraphics g, int h, int v) throws QTException {
		byte[] c = g.getCPixel(h, v).getRGBColor();
		// Bytes 0, 2 and 4 are one byte from each 16-bit channel of the RGB colour, packed here as
		// 0xRRGGBB.
		return (c[0] & 0xff) << 16 | (c[2] & 0xff) << 8 | c[4] & 0xff;
	}

	/** The colours the movie shows at the middle of each span of 500. */
	private static String frames(Movie m) throws QTException {
		QDGraphics g = new QDGraphics(new QDRect(4, 2));
		m.setGWorld(g, null);
		StringBuilder s = new StringBuilder();
		// For a duration of 2000 this samples 250, 750, 1250 and 1750; toHexString drops leading
		// zeros, so GREEN reads "ff00" and BLUE "ff".
		for (int t = 250; t < m.getDuration(); t += 500)
			s.append(Integer.toHexString(colourAt(m, g, t, 1, 1))).append(' ');
		return s.toString().trim();
	}

	/** The edits of the movie as start+duration, as getNextInterestingTime finds them. */
	private static String edits(Movie m) throws QTException {
		StringBuilder s = new StringBuilder();
		// getNextInterestingTime gives a negative time when no edit is left, which ends the loop.
		for (TimeInfo e = m.getNextInterestingTime(EDGE | EDIT, null, 0, 1); e.time >= 0; e = m.getNextInterestingTime(EDIT, null, e.time, 1))
			s.append(e.time).append('+').append(e.duration).append(' ');
		return s.toString().trim();
	}

	@Test
	public void cutPasteScaleUndoAndSaveKeepTheEdits() throws Exception {
		Movie m = movie(new int[] { RED, GREEN, BLUE, GREY }, 500);
		// Saved before any edit, so it can bring back the red, green, blue, grey order.
		MovieEditState first = m.newEditState();
		// Cuts the green frame at 500..1000, leaving 1500.
		m.setSelection(500, 500);
		Movie cut = m.cutSelection();
		assertEquals(1500, m.getDuration());
		assertEquals(500, cut.getDuration());
		// An empty selection at 0 makes the paste an insertion in front of red.
		m.setSelection(0, 0);
		m.pasteSelection(cut);
		assertEquals(2000, m.getDuration());
		assertEquals("ff00 ff0000 ff 808080", frames(m));
		// Blue and grey stay one edit, 1000+1000, as they were contiguous in the media.
		assertEquals("0+500 500+500 1000+1000", edits(m));
		MovieEditState pasted = m.newEditState();
		// Stretching 0..1000 to 2000 adds 1000, so 2000 becomes 3000.
		m.scaleSegment(0, 1000, 2000);
		assertEquals(3000, m.getDuration());
		m.useEditState(first);
		assertEquals(2000, m.getDuration());
		assertEquals("ff0000 ff00 ff 808080", frames(m));
		// The pasted state is restored before flattening, so the saved file must hold the pasted
		// edits, not the scaled ones.
		m.useEditState(pasted);
		File f = folder.newFile("edited.mov");
		m.flatten(0, new QTFile(f), 0x54564f44, 0, 0x80000000, 0, null);
		Movie saved = Movie.fromFile(OpenMovieFile.asRead(new QTFile(f)));
		assertEquals("0+500 500+500 1000+1000", edits(saved));
		assertEquals("ff00 ff0000 ff 808080", frames(saved));
	}

	@Test
	public void drawsTheFrameAtItsTimeInItsBoxThroughItsClip() throws Exception {
		// Five frames of 100: red, green, blue, the bytes that are no JPEG, and a JPEG of yellow.
		Movie m = movie(new int[] { RED, GREEN, BLUE, -1, YELLOW | 0x80000000 }, 100);
		QDGraphics g = new QDGraphics(new QDRect(20, 10));
		// Erased to white, so pixels outside the box or the clip read 0xffffff.
		g.eraseRect(null);
		m.setGWorld(g, null);
		// The box covers x 2..9, y 2..5; the clip region covers x 0..5.
		m.setBox(new QDRect(2, 2, 8, 4));
		m.setClipRgn(new Region(new QDRect(0, 0, 6, 10)));
		assertEquals(RED, colourAt(m, g, 50, 2, 2));
		// (5,5) is inside both the box and the clip; (7,5) lies in the box but outside the clip,
		// and (1,1) outside the box, so both stay white.
		assertEquals(GREEN, colourAt(m, g, 150, 5, 5));
		assertEquals(0xffffff, colourAt(m, g, 150, 7, 5));
		assertEquals(0xffffff, colourAt(m, g, 150, 1, 1));
		m.start();
		// Plays until the time reaches 200, the start of the blue frame.
		while (m.getTime() < 200)
			m.task(0);
		m.stop();
		assertEquals(BLUE, colourAt(m, g, m.getTime(), 3, 3));
		// At 350 the frame of bytes that are no JPEG leaves the pixel 0.
		assertEquals(0, colourAt(m, g, 350, 3, 3));
		assertEquals(YELLOW, colourAt(m, g, 450, 3, 3));
	}

	@Test
	public void aPictureOfTheMovieOrATrackIsTheFrameAtTheTimeInTheBox() throws Exception {
		Movie m = movie(new int[] { RED, GREEN, BLUE }, 100);
		m.setBox(new QDRect(2, 2, 8, 4));
		// 250 falls in the third frame, so the poster picture is blue.
		m.setPosterTime(250);
		Pict[] picts = { m.getPict(50), m.getIndTrack(1).getPict(150), m.getPosterPict() };
		int[] colours = { RED, GREEN, BLUE };
		QDGraphics g = new QDGraphics(new QDRect(20, 10));
		for (int i = 0; i < picts.length; i++) {
			g.eraseRect(null);
			// Each picture keeps the box offset: (9,5) is the box's last pixel and (1,1) lies
			// outside it.
			picts[i].draw(g, picts[i].getPictFrame());
			assertEquals(colours[i], colour(g, 9, 5));
			assertEquals(0xffffff, colour(g, 1, 1));
		}
	}

	@Test
	public void theRegionsAreTheTracksBoundsThroughTheMatrixClipsAndSegment() throws Exception {
		// Two frames of 100: green covers 100..200, and nothing comes after 200.
		Movie m = movie(new int[] { RED, GREEN }, 100);
		m.setBox(new QDRect(2, 2, 8, 4));
		m.setDisplayClipRgn(new Region(new QDRect(0, 0, 6, 10)));
		// The box (x 2..9) clipped to x 0..5 leaves x 2..5, a 4x2 region at (2,2).
		Region shown = new Region(new QDRect(2, 2, 4, 4));
		// The bounds region is the 4x2 track bounds before the box moves it.
		assertTrue(m.getBoundsRgn().equalRgn(new Region(new QDRect(4, 2))));
		assertTrue(m.getDisplayBoundsRgn().equalRgn(shown));
		assertTrue(Region.fromTrackDisplay(m.getIndTrack(1)).equalRgn(shown));
		assertTrue(m.getSegmentDisplayBoundsRgn(150, 100).equalRgn(shown));
		// A segment starting at the movie's end, 200, shows nothing.
		assertTrue(m.getSegmentDisplayBoundsRgn(200, 100).empty());
	}

	@Test
	public void durationsFollowEachEditAndEditStatesBringThemBack() throws Exception {
		Movie m = movie(new int[] { RED, GREEN }, 1000);
		// Cleared so hasChanged reports only the edits below.
		m.clearChanged();
		MovieEditState start = m.newEditState();
		Track t = m.getIndTrack(1);
		TrackEditState track = t.newEditState();
		// 250 empty at 500: 2000 + 250 = 2250.
		m.insertEmptySegment(500, 250);
		assertTrue(m.hasChanged());
		assertEquals(2250, m.getDuration());
		// Deleting 0..750 leaves 1500.
		m.deleteSegment(0, 750);
		assertEquals(1500, m.getDuration());
		// 500..1500 squeezed to 500 removes 500, leaving 1000.
		m.scaleSegment(500, 1000, 500);
		assertEquals(1000, m.getDuration());
		// All three edits were on this one track, so its edit state brings the 2000 back.
		t.useEditState(track);
		assertEquals(2000, m.getDuration());
		// Copies the movie's own 0..1000 to its end at 2000, giving 3000.
		m.insertSegment(m, 0, 1000, 2000);
		assertEquals(3000, m.getDuration());
		m.setSelection(1000, 1500);
		// Clearing 1000..2500 leaves 1500 and collapses the selection to its start with duration
		// 0.
		m.clearSelection();
		assertEquals(1500, m.getDuration());
		assertEquals("1000+0", m.getSelection().time + "+" + m.getSelection().duration);
		// addSelection puts the other movie's track in parallel at the selection time: 1000 + 800
		// = 1800, and a second track.
		m.addSelection(movie(new int[] { BLUE }, 800));
		assertEquals(2, m.getTrackCount());
		assertEquals(1800, m.getDuration());
		m.useEditState(start);
		assertEquals(1, m.getTrackCount());
		assertEquals(2000, m.getDuration());
		// Even after the track is removed, the earlier edit state brings it and its 2000 back.
		m.removeTrack(t);
		assertEquals(0, m.getDuration());
		m.useEditState(start);
		assertEquals(2000, m.getDuration());
		assertEquals("ff0000 ff0000 ff00 ff00", frames(m));
	}

	@Test
	public void segmentsOfOtherMoviesBringTheirFrames() throws Exception {
		Movie m = movie(new int[] { RED }, 500), other = movie(new int[] { GREEN, BLUE }, 500);
		// Inserts the other movie's blue frame at 0: blue, red.
		m.insertSegment(other, 500, 500, 0);
		other.putOnScrap(0);
		m.setSelection(1000, 0);
		// An empty selection at the end appends the scrap: blue, red, green, blue.
		m.pasteSelection(Movie.fromScrap(0));
		QTHandle h = new QTHandle();
		other.putIntoHandle(h);
		m.setSelection(0, 500);
		// The handle's green and blue replace the selection 0..500, the first blue, giving 2500 in
		// five frames.
		m.pasteHandle(h, 0, 0, null);
		assertEquals(2500, m.getDuration());
		assertEquals("ff00 ff ff0000 ff00 ff", frames(m));
	}

	@Test
	public void editsPastTheEndOrWithAnotherMoviesStateFail() throws Exception {
		Movie m = movie(new int[] { RED, GREEN }, 1000), other = movie(new int[] { RED }, 1000);
		// Each segment runs past 2000, starts below 0, or starts past the end even with zero
		// duration.
		int[][] segments = { { 1500, 600 }, { -1, 10 }, { 2001, 0 } };
		for (int i = 0; i < segments.length; i++) {
			m.setSelection(segments[i][0], segments[i][1]);
			try {
				m.cutSelection();
				fail();
			} catch (QTException e) {
				assertEquals(-2015, e.errorCode());
			}
			try {
				m.deleteSegment(segments[i][0], segments[i][1]);
				fail();
			} catch (QTException e) {
				assertEquals(-2015, e.errorCode());
			}
		}
		try {
			m.useEditState(other.newEditState());
			fail();
		} catch (QTException e) {
			assertEquals(-2030, e.errorCode());
		}
		// The failed calls leave the movie unchanged.
		assertEquals(2000, m.getDuration());
	}
}

/*
 * Imports a small PNG into movies through MovieImporter and exports movies and single frames
 * through MovieExporter. The checks cover track counts, durations, box sizes and the exported
 * pixels. png writes PIXELS as a 3x2 image, pixels reads an image file back, and twoFrames builds
 * a 1200-unit movie in memory. Unknown kinds and bad inputs are expected to fail with specific
 * error codes.
 */
package quicktime.std.qtcomponents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

/** Importing images and movies into movies, exporting movies and their frames. */
public class ImportExportTest extends InSession {
	/**
	 * Six opaque ARGB values, laid out row by row for a 3x2 image. The RGB image drops alpha and
	 * getRGB reports it as opaque again, so a read-back can equal this array.
	 */
	private static final int[] PIXELS = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000, 0xff808040 };

	/** Writes a 3x2 PNG of PIXELS. */
	private File png() throws IOException {
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 3, 2, PIXELS, 0, 3);
		File f = folder.newFile("pic.png");
		ImageIO.write(img, "png", f);
		return f;
	}

	private static int[] pixels(File f) throws IOException {
		BufferedImage img = ImageIO.read(f);
		// Returns every pixel row by row, in the same order and scan width that setRGB used.
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/** A movie of one 4x2 track of two raw 24-bit frames of 600 units each. */
	private static Movie twoFrames() throws QTException {
		Movie m = new Movie();
		Track t = m.addTrack(4, 2, 0);
		VideoMedia v = new VideoMedia(t, 600);
		ImageDescription d = new ImageDescription(QTUtils.toOSType("raw "));
		d.setWidth(4);
		d.setHeight(2);
		d.setDepth(24);
		v.beginEdits();
		// Each 4x2 frame at 24 bits is 24 bytes, so 48 zero bytes hold the two samples of 600
		// units each, 1200 in total.
		v.addSample(new QTHandle(new byte[48]), 0, 24, 600, d, 2, 0);
		v.endEdits();
		t.insertMedia(0, 0, v.getDuration(), 1);
		return m;
	}

	@Test
	public void importedImageExportsItsPixels() throws Exception {
		File in = png(), out = folder.newFile("out.png");
		final List messages = new ArrayList();
		MovieImporter mi = new MovieImporter(QTUtils.toOSType("PNGf"));
		// Records every progress message code the importer sends.
		mi.setProgressProc(new MovieProgress() {
			public int execute(Movie m, int message, int operation, float done) {
				messages.add(Integer.valueOf(message));
				return 0;
			}
		});
		Movie m = new Movie();
		// With no target track given, the import makes a new track, and info reports that track.
		MovieImportInfo info = mi.fromFile(new QTFile(in), m, null, 0, 1);
		assertEquals(1, m.getTrackCount());
		assertEquals(m.getIndTrack(1), info.track());
		assertEquals(m.getDuration(), info.getDuration());
		assertEquals(3, m.getBox().getWidth());
		assertEquals(2, m.getBox().getHeight());
		assertEquals(0, ((Integer)messages.get(0)).intValue());
		// The first message reported is 0 and the last is 2.
		assertEquals(2, ((Integer)messages.get(messages.size() - 1)).intValue());

		new MovieExporter(QTUtils.toOSType("PNGf")).toFile(new QTFile(out), m, null, 0, m.getDuration());
		assertArrayEquals(PIXELS, pixels(out));
	}

	@Test
	public void exportedMovieReopensWithItsTracksAndSpan() throws Exception {
		Movie m = twoFrames();
		MovieExporter ex = new MovieExporter(QTUtils.toOSType("MooV"));
		assertTrue(ex.validate(m, null));
		// Exporting the whole span keeps one track, two samples and 1200 units. Starting at 300
		// with a length of 600 gives a 600-unit movie.
		Movie whole = Movie.fromHandle(ex.toHandle(m, null, 0, m.getDuration()));
		assertEquals(1, whole.getTrackCount());
		assertEquals(1200, whole.getDuration());
		assertEquals(2, Media.getTrackMedia(whole.getIndTrack(1)).getSampleCount());
		assertEquals(600, Movie.fromHandle(ex.toHandle(m, null, 300, 600)).getDuration());

		QTFile f = new QTFile(new File(folder.getRoot(), "conv.mov"));
		// Writes the movie to a file, which is reopened through a data reference to the same file.
		m.convertToFile(f, QTUtils.toOSType("MooV"), QTUtils.toOSType("TVOD"), 0);
		assertEquals(1200, Movie.fromDataRef(new DataRef(f), 1).getDuration());
	}

	@Test
	public void imageImportedIntoATrackAtATimeAddsItsFrame() throws Exception {
		Movie m = twoFrames();
		Track t = m.getIndTrack(1);
		MovieImporter mi = new MovieImporter(QTUtils.toOSType("PNGf"));
		mi.setDuration(300);
		// Inserting the 300-unit image at time 600 of the existing track makes it 1200 + 300 =
		// 1500 units long with a third sample.
		MovieImportInfo info = mi.fromFile(new QTFile(png()), m, t, 600, 0);
		assertEquals(t, info.track());
		assertEquals(300, info.getDuration());
		assertEquals(1, m.getTrackCount());
		assertEquals(1500, m.getDuration());
		assertEquals(3, Media.getTrackMedia(t).getSampleCount());
		File out = folder.newFile("at.png");
		// Time 700 falls inside the inserted frame (600 to 900), so the exported image is the
		// PNG's pixels.
		new MovieExporter(QTUtils.toOSType("PNGf")).toFile(new QTFile(out), m, t, 700, 1);
		assertArrayEquals(PIXELS, pixels(out));
	}

	@Test
	public void importerSettingsGoThroughAContainerToAnotherImporter() throws Exception {
		MovieImporter a = new MovieImporter(QTUtils.toOSType("PNGf"));
		a.setDuration(300);
		a.setDimensions(6, 4);
		MovieImporter b = new MovieImporter(QTUtils.toOSType("PNGf"));
		// The duration and dimensions reach b only through the atom container, and the imported
		// movie shows them.
		b.setImportSettingsFromAtomContainer(a.getImportSettingsFromAtomContainer());
		Movie m = new Movie();
		b.fromFile(new QTFile(png()), m, null, 0, 0);
		assertEquals(300, m.getDuration());
		assertEquals(6, m.getBox().getWidth());
		assertEquals(4, m.getBox().getHeight());
	}

	@Test
	public void theScrapsMovieHasTheMovieImporter() throws Exception {
		Movie m = twoFrames();
		// The movie put on the scrap yields an importer whose file type is the movie type.
		m.putOnScrap(0);
		assertEquals(QTUtils.toOSType("MooV"), MovieImporter.fromTrack(m.getIndTrack(1)).getFileType());
	}

	@Test
	public void unknownKindsFail() throws Exception {
		try {
			new MovieImporter(QTUtils.toOSType("zzzz"));
			fail();
		} catch (StdQTException e) {
			assertEquals(-2003, e.errorCode());
		}
		File text = folder.newFile("notes.txt");
		java.nio.file.Files.write(text.toPath(), "not an image".getBytes());
		MovieImporter mi = new MovieImporter(QTUtils.toOSType("PNGf"));
		// Text bytes fail validation, while the real PNG bytes in a handle pass it.
		assertFalse(mi.validate(new QTFile(text)));
		assertTrue(mi.validate(new QTHandle(java.nio.file.Files.readAllBytes(png().toPath()))));
		try {
			mi.fromFile(new QTFile(text), new Movie(), null, 0, 1);
			fail();
		} catch (StdQTException e) {
			assertEquals(-8969, e.errorCode());
		}
		Movie m = twoFrames();
		try {
			// Time 1200 is the end of the 1200-unit movie, so exporting one unit from there fails
			// with -2015.
			new MovieExporter(QTUtils.toOSType("JPEG")).toHandle(m, null, 1200, 1);
			fail();
		} catch (StdQTException e) {
			assertEquals(-2015, e.errorCode());
		}
	}
}

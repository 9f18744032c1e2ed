/*
 * Checks that an alias made from a file, or taken from a data reference to that file, resolves to
 * the same path. It also converts a PNG into a movie file and checks that the progress callback
 * ends at a fraction of 1, that the movie has the image's size, and that deleting the file removes
 * it.
 */
package quicktime.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.media.DataRef;

/** Files: aliases, converting an image to a movie file, deleting. */
public class QTFileTest extends InSession {
	@Test
	public void anAliasResolvesToItsFile() throws Exception {
		QTFile f = new QTFile(folder.newFile("a.mov"));
		// Made with true, the alias reports itself minimal.
		AliasHandle alias = f.newAlias(true);
		assertTrue(alias.isMinimal());
		assertEquals(f.getPath(), alias.resolve().getPath());
		assertEquals(f.getPath(), AliasHandle.fromDataRef(new DataRef(f)).resolve().getPath());
	}

	@Test
	public void convertsAnImageToAMovieFileOfItsSizeCallingTheProgressProc() throws Exception {
		File png = folder.newFile("pic.png");
		// A blank 40 x 30 image; only its size is checked later.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		QTFile mov = new QTFile(new File(folder.getRoot(), "pic.mov"));
		final List done = new ArrayList();
		// The callback records each progress fraction and returns 0.
		new QTFile(png).convertToMovieFile(mov, 0x4d6f6f56, 0x80000000, null, new MovieProgress() {
			public int execute(Movie m, int message, int operation, float fraction) {
				done.add(Float.valueOf(fraction));
				return 0;
			}
		});
		// The last progress call reports the conversion complete.
		assertEquals(Float.valueOf(1), done.get(done.size() - 1));
		Movie m = Movie.fromFile(OpenMovieFile.asRead(mov));
		assertEquals(40, m.getBox().getWidth());
		assertEquals(30, m.getBox().getHeight());
		assertTrue(mov.delete());
		assertFalse(mov.exists());
	}
}

package quicktime.std.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

/** A graphics importer draws an image file into a GWorld and exports it. */
public class GraphicsImporterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File png;

	@Before
	public void open() throws QTException, IOException {
		QTSession.open();
		BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++)
				img.setRGB(x, y, x < 4 ? 0xff0000 : 0x0000ff);
		png = folder.newFile("pic.png");
		ImageIO.write(img, "png", png);
	}

	@After
	public void closeAll() {
		while (QTSession.isInitialized())
			QTSession.close();
	}

	private static byte[] rgb(int r, int g, int b) {
		return ImageCompressionTest.color(r, g, b).getRGBColor();
	}

	@Test
	public void drawsScaledIntoItsBoundsAndThroughItsMatrixAndExportsJpeg() throws QTException, IOException {
		GraphicsImporter gi = new GraphicsImporter(new QTFile(png));
		assertEquals(8, gi.getNaturalBounds().getWidth());
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 40, 30));
		gi.setGWorld(g, null);
		gi.setBoundsRect(new QDRect(0, 0, 16, 12));
		gi.draw();
		assertArrayEquals(rgb(255, 0, 0), g.getCPixel(2, 5).getRGBColor());
		assertArrayEquals(rgb(0, 0, 255), g.getCPixel(13, 5).getRGBColor());
		assertArrayEquals(rgb(255, 255, 255), g.getCPixel(17, 5).getRGBColor());
		Matrix m = gi.getMatrix();
		m.translate(20, 15);
		gi.setMatrix(m);
		assertEquals(20, gi.getBoundsRect().getX());
		gi.draw();
		assertArrayEquals(rgb(0, 0, 255), g.getCPixel(33, 20).getRGBColor());
		File jpeg = new File(folder.getRoot(), "out.jpg");
		gi.exportImageFile(0x4a504547, 0, new QTFile(jpeg), 0);
		BufferedImage back = ImageIO.read(jpeg);
		assertEquals(8, back.getWidth());
		assertEquals(6, back.getHeight());
	}

	@Test
	public void readsAnImageInAHandleAndRefusesAFileThatIsNoImage() throws QTException, IOException {
		byte[] bytes = Files.readAllBytes(png.toPath());
		QTHandle h = new QTHandle(bytes.length, true);
		h.copyFromArray(0, bytes, 0, bytes.length);
		GraphicsImporter gi = new GraphicsImporter(new DataRef(h));
		assertEquals(6, gi.getNaturalBounds().getHeight());
		assertEquals(QTObject.ID(h), QTObject.ID(gi.getDataHandle()));
		assertEquals(ImageCompressionTest.PNG, gi.getImageDescription().getCType());
		File text = folder.newFile("notes.txt");
		Files.write(text.toPath(), "no image".getBytes());
		try {
			new GraphicsImporter(new QTFile(text));
			fail();
		} catch (QTException e) {
			assertEquals(-2003, e.errorCode());
		}
	}
}
